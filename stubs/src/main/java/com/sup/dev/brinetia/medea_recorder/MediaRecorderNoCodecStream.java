// Stand-in for com.sup.dev's medea_recorder MediaRecorderNoCodecStream: writes already encoded H.264 (Annex-B) access units as they come.
package com.sup.dev.brinetia.medea_recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class MediaRecorderNoCodecStream extends MediaRecorderStream {

    private byte[] sps, pps;

    public MediaRecorderNoCodecStream(MediaFormat format) {
        super(format);
    }

    @Override
    void start() {
        if (format.containsKey("csd-0")) recorder.onOutputFormat(this, format);
    }

    @Override
    void addFrame(byte[] data, boolean keyFrame, long ptsUs) {
        if (outputFormat == null) {
            // Without csd in the format, the SPS and PPS come from the stream, and writing starts at a key frame.
            findParameterSets(data);
            if (sps == null || pps == null || !keyFrame) return;
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
            recorder.onOutputFormat(this, format);
        }
        write(data, ptsUs, keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    /** Keeps the SPS (NAL type 7) and PPS (type 8) units of the frame, each with its start code. */
    private void findParameterSets(byte[] data) {
        int start = nextStart(data, 0);
        while (start >= 0) {
            int payload = start + 3;
            int next = nextStart(data, payload);
            int end = next < 0 ? data.length : (next > 0 && data[next - 1] == 0 ? next - 1 : next);
            int type = payload < data.length ? data[payload] & 0x1F : 0;
            if (type == 7 || type == 8) {
                byte[] unit = new byte[end - payload + 4];
                unit[3] = 1;
                System.arraycopy(data, payload, unit, 4, end - payload);
                if (type == 7) sps = unit;
                else pps = unit;
            }
            start = next;
        }
    }

    /** Index of the next 00 00 01 start code from the given position, or -1. */
    private static int nextStart(byte[] data, int from) {
        for (int i = from; i + 2 < data.length; i++)
            if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1) return i;
        return -1;
    }

    @Override
    void release() {
    }
}
