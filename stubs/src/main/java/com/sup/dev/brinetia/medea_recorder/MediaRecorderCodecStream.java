// Stand-in for com.sup.dev's medea_recorder MediaRecorderCodecStream: encodes raw input (PCM to AAC) with a MediaCodec encoder.
package com.sup.dev.brinetia.medea_recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class MediaRecorderCodecStream extends MediaRecorderStream {

    private static final long INPUT_TIMEOUT_US = 10_000;
    private MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public MediaRecorderCodecStream(MediaFormat format) {
        super(format);
    }

    @Override
    void start() throws Exception {
        codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    @Override
    void addFrame(byte[] data, boolean keyFrame, long ptsUs) {
        int offset = 0;
        while (offset < data.length) {
            int index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
            if (index < 0) break;
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            int size = Math.min(input.remaining(), data.length - offset);
            input.put(data, offset, size);
            codec.queueInputBuffer(index, 0, size, ptsUs, 0);
            offset += size;
        }
        drain();
    }

    private void drain() {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) recorder.onOutputFormat(this, codec.getOutputFormat());
            else if (index < 0) return;
            else {
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer output = codec.getOutputBuffer(index);
                    byte[] bytes = new byte[info.size];
                    output.position(info.offset);
                    output.get(bytes);
                    write(bytes, info.presentationTimeUs, info.flags);
                }
                codec.releaseOutputBuffer(index, false);
            }
        }
    }

    @Override
    void release() {
        if (codec == null) return;
        try {
            drain();
            codec.stop();
        } finally {
            codec.release();
            codec = null;
        }
    }
}
