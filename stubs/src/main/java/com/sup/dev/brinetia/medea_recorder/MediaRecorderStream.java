// Stand-in for com.sup.dev's medea_recorder MediaRecorderStream: one track of a MediaRecorder, with the format factories.
package com.sup.dev.brinetia.medea_recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public abstract class MediaRecorderStream {

    protected MediaFormat format;
    protected MediaRecorder recorder;
    /** Set once the track's final format (with its codec-specific data) is known. */
    MediaFormat outputFormat;
    int track = -1;
    long lastPtsUs = -1;

    protected MediaRecorderStream(MediaFormat format) {
        this.format = format;
    }

    public static MediaFormat instanceAudio(String mime, int sampleRate, int bitRate, int channels) {
        MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        return format;
    }

    /** The bit rate is in kbit/s; a colour format of 0 leaves the key out. */
    public static MediaFormat instanceVideo(String mime, int width, int height, int bitRate, int frameRate, int iFrameInterval, int colorFormat) {
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate * 1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        if (colorFormat != 0) format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        return format;
    }

    abstract void start() throws Exception;

    abstract void addFrame(byte[] data, boolean keyFrame, long ptsUs);

    abstract void release();

    /** Hands an output sample to the recorder, which writes it or keeps it until the muxer runs. */
    void write(byte[] data, long ptsUs, int flags) {
        // The muxer wants rising timestamps on each track.
        if (ptsUs <= lastPtsUs) ptsUs = lastPtsUs + 1;
        lastPtsUs = ptsUs;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.length, ptsUs, flags);
        recorder.writeSample(this, data, info);
    }
}
