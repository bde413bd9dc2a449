/*
 * Plays camera audio as 8 kHz mono 16-bit PCM through an AudioTrack in stream mode. The media
 * player pushes sample frames into onAudioFrameReceive. Each frame feeds the echo canceller as its
 * far-end reference, is passed to onFrame as bytes on the main thread if one is set, and is
 * written to the AudioTrack only when not muted and playing. Bluetooth SCO events switch the
 * stream type between voice call and music and rebuild a running track. Creating, releasing and
 * writing the track all lock this object.
 */
package ru.brinetia.ktotam.screens._views.player.player_view;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.dev.support.media.audio.ControllerAudio;
import com.sup.dev.android.models.EventBluetoothScoStateChanged;
import com.sup.dev.java.classes.callbacks.Callback1;
import com.sup.dev.java.libs.eventBus.EventBusSubscriber;
import com.sup.dev.java.tools.ToolsMapper;
import com.sup.dev.java.tools.ToolsThreads;

import kotlin.Unit;

import ru.brinetia.bewardmediaplayer.BrinetiaMediaPlayer;
import ru.brinetia.ktotam.app.migrator.KOTLIN_MIGRATOR;
import ru.brinetia.libaecm.AEC;

/**
 * Воспроизводит аудиопоток с камеры.
 * <br>
 * Используется {@link Player}.
 */
public class Track implements BrinetiaMediaPlayer.OnAudioFrameListener {

    /**
     * Receives Bluetooth SCO state changes for the lifetime of this Track.
     */
    private final EventBusSubscriber eventBus = new EventBusSubscriber();
    private final AEC echoCanceller;
    private AudioTrack track;
    private boolean muted;
    private Callback1<byte[]> onFrame;
    /**
     * nextStreamType follows the latest SCO state, and currentStreamType is the type the current
     * AudioTrack was built with.
     */
    private int nextStreamType;
    private int currentStreamType;

    public Track() {
        nextStreamType = AudioManager.STREAM_MUSIC;
        currentStreamType = 0;
        // The sample rate and aggressiveness come from ControllerAudio, not from the 8 kHz
        // playback format used below.
        echoCanceller = new AEC(ControllerAudio.INSTANCE.getEchoSampleRate(), ControllerAudio.INSTANCE.getEchoAggressiveness());

        eventBus.subscribe(KOTLIN_MIGRATOR.INSTANCE.kclass_EventBluetoothScoStateChanged(), (EventBluetoothScoStateChanged e) -> {
            if (e.getActive()) nextStreamType = AudioManager.STREAM_VOICE_CALL;
            else nextStreamType = AudioManager.STREAM_MUSIC;
            // A playing track is recreated only when the stream type actually changes. A stopped one
            // takes the new type at its next play().
            if (track != null && nextStreamType != currentStreamType) play();
            return Unit.INSTANCE;
        });
    }

    /**
     * Воспроизводит аудиопоток устройства. Если на воспроизведении был запущен другой, то он останавливается.
     */
    public void play() {
        // The pending type is taken before the rebuild, so the SCO handler's comparison sees this
        // value from now on.
        currentStreamType = nextStreamType;
        stop();
        synchronized (this) {
            // The buffer is the minimum size the platform reports for this same rate and format.
            track = new AudioTrack(currentStreamType, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
            track.play();
        }
    }

    /**
     * Останавливает воспроизведение. Освобождает ресурсы {@link #track}.
     */
    public void stop() {
        synchronized (this) {
            if (track != null) {
                track.release();
                track = null;
            }
        }
    }


    @Override
    public void onAudioFrameReceive(short[] samples) {
        // Null or empty frames are dropped entirely and do not reach the echo canceller either.
        if (samples == null || samples.length == 0) return;
        // Every frame feeds the canceller, even when muted or stopped, so the echo reference does
        // not depend on playback.
        echoCanceller.farendBuffer(samples, samples.length);
        if (onFrame != null) {
            ToolsThreads.INSTANCE.main(() -> {
                // onFrame is read again inside the posted task, so a callback cleared before the
                // task runs is not called.
                Callback1<byte[]> onFrame = this.onFrame;
                if (onFrame != null) onFrame.callback(ToolsMapper.INSTANCE.toBytes(samples));
                return Unit.INSTANCE;
            });
        }
        synchronized (this) {
            // A frame that arrives after stop() or before play() finds no playing track and is
            // discarded instead of queued.
            if (!muted && track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                track.write(samples, 0, samples.length);
            }
        }
    }

    public void setOnFrame(Callback1<byte[]> onFrame) {
        this.onFrame = onFrame;
    }

    /**
     * Only the write to the AudioTrack depends on this flag. The canceller and onFrame still
     * receive every frame.
     */
    public void setMute(boolean muted) {
        this.muted = muted;
    }

    public AEC getEchoCanceller() {
        return echoCanceller;
    }

    public boolean isMuted() {
        return muted;
    }
}
