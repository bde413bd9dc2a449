// Stand-in for com.sup.dev's medea_recorder MediaAudioMuxer: mixes PCM16 streams into fixed-size frames on its own clock.
package com.sup.dev.brinetia.medea_recorder;

import com.sup.dev.java.classes.callbacks.Callback1;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every frame period one frame of frameSize bytes goes to onFrame: the sum of what each stream holds, clipped,
 * and silence where a stream has nothing, so the audio track keeps time even with no input.
 */
public class MediaAudioMuxer {

    private final int frameSize, maxFrames, frameMs;
    private final ArrayList<Stream> streams = new ArrayList<>();
    private Callback1<byte[]> onFrame;
    private Timer timer;

    /** The last argument's meaning is not known from the callers; it is kept for the signature. */
    public MediaAudioMuxer(int frameSize, int maxFrames, int frameMs, int unused) {
        this.frameSize = frameSize;
        this.maxFrames = maxFrames;
        this.frameMs = frameMs;
    }

    public synchronized Stream addStream() {
        Stream stream = new Stream();
        streams.add(stream);
        return stream;
    }

    public void setOnFrame(Callback1<byte[]> onFrame) {
        this.onFrame = onFrame;
    }

    synchronized void start() {
        if (timer != null) return;
        timer = new Timer("MediaAudioMuxer", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                byte[] frame = mix();
                Callback1<byte[]> callback = onFrame;
                if (callback != null) callback.callback(frame);
            }
        }, frameMs, frameMs);
    }

    synchronized void stop() {
        if (timer != null) timer.cancel();
        timer = null;
    }

    private synchronized byte[] mix() {
        int[] sum = new int[frameSize / 2];
        for (Stream stream : streams) {
            byte[] data = stream.take();
            for (int i = 0; i + 1 < data.length; i += 2) sum[i / 2] += (short) ((data[i] & 0xFF) | (data[i + 1] << 8));
        }
        byte[] frame = new byte[frameSize];
        for (int i = 0; i < sum.length; i++) {
            int v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum[i]));
            frame[2 * i] = (byte) v;
            frame[2 * i + 1] = (byte) (v >> 8);
        }
        return frame;
    }

    /** One PCM16 little-endian input; it keeps at most maxFrames frames, dropping the oldest. */
    public class Stream {

        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        public void addFrame(byte[] data) {
            synchronized (MediaAudioMuxer.this) {
                buffer.write(data, 0, data.length);
                int over = buffer.size() - maxFrames * frameSize;
                if (over > 0) keepFrom(over + (over & 1));
            }
        }

        private byte[] take() {
            byte[] all = buffer.toByteArray();
            byte[] frame = new byte[Math.min(frameSize, all.length)];
            System.arraycopy(all, 0, frame, 0, frame.length);
            keepFrom(frame.length);
            return frame;
        }

        private void keepFrom(int offset) {
            byte[] all = buffer.toByteArray();
            buffer.reset();
            buffer.write(all, offset, all.length - offset);
        }
    }
}
