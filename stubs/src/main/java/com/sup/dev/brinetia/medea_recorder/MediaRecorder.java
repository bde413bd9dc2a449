// Stand-in for com.sup.dev's medea_recorder MediaRecorder: muxes its streams into an MP4 file with android.media.MediaMuxer.
package com.sup.dev.brinetia.medea_recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import com.sup.dev.java.classes.callbacks.Callback1;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Frames carry no timestamps: each gets the time since start(). The muxer starts once every stream knows its
 * final format; samples that come before are kept until then.
 */
public class MediaRecorder {

    private final File output;
    private final ArrayList<MediaRecorderStream> streams = new ArrayList<>();
    private final ArrayList<Object[]> pending = new ArrayList<>();
    private Callback1<Throwable> onError;
    private Callback1<File> onStop;
    private MediaAudioMuxer audioMuxer;
    private MediaMuxer muxer;
    private boolean started, muxerStarted, failed;
    private long startNanos;
    private int written;

    public MediaRecorder(File output) {
        this.output = output;
    }

    public void setOnError(Callback1<Throwable> onError) {
        this.onError = onError;
    }

    public void setOnStop(Callback1<File> onStop) {
        this.onStop = onStop;
    }

    public int addStream(MediaRecorderStream stream) {
        stream.recorder = this;
        streams.add(stream);
        return streams.size() - 1;
    }

    /** The recorder clocks the audio mixer while it runs. */
    public void setAudioMuxer(MediaAudioMuxer audioMuxer) {
        this.audioMuxer = audioMuxer;
    }

    public synchronized void start() throws Exception {
        muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        startNanos = System.nanoTime();
        started = true;
        for (MediaRecorderStream stream : streams) stream.start();
        if (audioMuxer != null) audioMuxer.start();
    }

    public boolean isStarted() {
        return started;
    }

    public synchronized void addFrame(int streamId, byte[] data, boolean keyFrame) {
        if (!started || failed) return;
        try {
            streams.get(streamId).addFrame(data, keyFrame, (System.nanoTime() - startNanos) / 1000);
        } catch (Exception e) {
            // Frames come on player and mixer threads; the error goes to the main thread once.
            failed = true;
            new Handler(Looper.getMainLooper()).post(() -> onError.callback(e));
        }
    }

    synchronized void onOutputFormat(MediaRecorderStream stream, MediaFormat format) {
        if (stream.outputFormat != null) return;
        stream.outputFormat = format;
        for (MediaRecorderStream s : streams) if (s.outputFormat == null) return;
        for (MediaRecorderStream s : streams) s.track = muxer.addTrack(s.outputFormat);
        muxer.start();
        muxerStarted = true;
        for (Object[] sample : pending) writeSample((MediaRecorderStream) sample[0], (byte[]) sample[1], (MediaCodec.BufferInfo) sample[2]);
        pending.clear();
    }

    synchronized void writeSample(MediaRecorderStream stream, byte[] data, MediaCodec.BufferInfo info) {
        if (!muxerStarted) {
            pending.add(new Object[]{stream, data, info});
            return;
        }
        muxer.writeSampleData(stream.track, ByteBuffer.wrap(data), info);
        written++;
    }

    /** Finishes the file and hands it to onStop; with no frame written the file is deleted and onError gets ERROR_NO_FRAMES. */
    public void stopAndRelease() {
        Throwable error = null;
        synchronized (this) {
            if (!started) return;
            started = false;
            if (audioMuxer != null) audioMuxer.stop();
            for (MediaRecorderStream stream : streams) {
                try {
                    stream.release();
                } catch (Exception e) {
                    error = e;
                }
            }
            try {
                if (muxerStarted && written > 0) muxer.stop();
            } catch (Exception e) {
                error = e;
            }
            muxer.release();
            if (written == 0) {
                output.delete();
                if (error == null) error = new IllegalStateException("ERROR_NO_FRAMES");
            }
        }
        if (error != null) {
            if (onError != null) onError.callback(error);
        } else if (onStop != null) onStop.callback(output);
    }
}
