/*
 * Plays one device's stream over TCP with a single BrinetiaMediaPlayer at a time: play() builds
 * and starts a new instance, onCallback reacts to its info and error codes by restarting, stopping
 * or reporting, and stop() or captureSnapshotAndRelease() give the instance up. Only the instance
 * held in player counts as current, and events from any other instance are dropped. isPlay turns
 * true on the first rendered video frame and false whenever the instance is released or detached.
 * Decoded audio frames go to the listener given in the constructor.
 */
package ru.brinetia.ktotam.screens._views.player.player_view;

import android.graphics.Bitmap;
import android.view.Surface;

import com.sup.dev.java.classes.callbacks.Callback;

import kotlin.Unit;

import ru.brinetia.bewardmediaplayer.BrinetiaMediaPlayer;
import ru.brinetia.ktotam.controllers.archive.ControllerArchive;
import ru.brinetia.ktotam.model.entities.MDevice;
import ru.brinetia.ktotam.model.entities.SnapshotEntity;

/**
 * Воспроизводит видеопоток с камеры и сохраняет данные полученного видеопотока.
 */
public class Player {

    private BrinetiaMediaPlayer player;

    private boolean alternateVideoStream = false;
    private boolean muted;
    private boolean isPlay = false;
    private final BrinetiaMediaPlayer.OnAudioFrameListener audioFrameListener;
    private final Callback onPlay;
    private final Callback onError;
    private MDevice device;

    public Player(BrinetiaMediaPlayer.OnAudioFrameListener audioFrameListener, Callback onPlay, Callback onError) {
        this.audioFrameListener = audioFrameListener;
        this.onPlay = onPlay;
        this.onError = onError;
    }

    /**
     * Воспроизводит видеопоток устройства. Если на воспроизведении был запущен другой, то он останавливается.
     */
    public void play(MDevice device) {
        // Releases the previous instance first, so at most one BrinetiaMediaPlayer belongs to this
        // object at a time.
        stop();
        // Kept so that onCallback can restart the same device and captureSnapshotAndRelease can
        // name it in the archive.
        this.device = device;
        player = new BrinetiaMediaPlayer();
        player.setCustomAudioProcession();
        player.setConnectTimeout(6000);
        player.setReciveTimeout(10000);

        player.setOnAudioFrameListener(audioFrameListener);
        player.setOnErrorListener(this::onCallback);
        player.setOnInfoListener(this::onCallback);
        // The stored mute flag is reapplied here, so a restart from onCallback keeps the last
        // value passed to setMute.
        player.setMute(muted);
        player.setPrimaryProtocol(BrinetiaMediaPlayer.TCP);
        player.setUrl(device.getPlaybackUrl());

        player.play();
    }

    /**
     * Останавливает воспроизведение.
     */
    public void stop() {
        if (player != null) {
            isPlay = false;
            player.release();
            player = null;
        }
    }

    public void setSurface(Surface surface) {
        if (player != null) player.setSurface(surface);
    }

    public void captureSnapshotAndRelease() {
        // A snapshot is taken only after the first video frame has rendered; before that the
        // instance is simply released through stop().
        if (isPlay) {
            player.setMute(true);
            BrinetiaMediaPlayer capturedPlayer = player;
            isPlay = false;
            // The field is cleared before the capture starts, so a later play() or stop() will not
            // release this instance, and onCallback ignores its events. The capture code owns it
            // from here and releases it in both the success and the error callback.
            player = null;
            ControllerArchive.INSTANCE.captureSnapshot(device, capturedPlayer, false,
                    (SnapshotEntity entity) -> {
                        capturedPlayer.release();
                        return Unit.INSTANCE;
                    },
                    e -> {
                        capturedPlayer.release();
                        return Unit.INSTANCE;
                    });
        } else {
            stop();
        }
    }

    private void onCallback(BrinetiaMediaPlayer player, int extra) {
        // Events from an instance that was released or detached for a snapshot arrive with a
        // different player and are ignored.
        if (this.player != player) return;
        if (extra == BrinetiaMediaPlayer.MEDIA_INFO_RENDERING_STOP || extra == BrinetiaMediaPlayer.MEDIA_ERROR_DISCONNECT) {
            // A stopped render or a dropped connection restarts playback with a fresh instance for
            // the same device. A failed connect stops instead and reports through onError. Other
            // codes are ignored.
            play(device);
        } else if (extra == BrinetiaMediaPlayer.MEDIA_ERROR_CONNECT) {
            stop();
            if (onError != null) onError.callback();
        } else if (extra == BrinetiaMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            isPlay = true;
            if (onPlay != null) onPlay.callback();
        }
    }

    public void setAlternateVideoStream() {
        alternateVideoStream = true;
    }

    public void setMute(boolean muted) {
        this.muted = muted;
        if (player != null) player.setMute(muted);
    }

    public BrinetiaMediaPlayer getBrinetiaMediaPlayer() {
        return player;
    }


    public boolean isMuted() {
        return muted;
    }

    public boolean isPlay() {
        return isPlay;
    }

    public Bitmap getSnapshot(int width) {
        return getSnapshot(player, width);
    }

    public Bitmap getSnapshot(BrinetiaMediaPlayer player, int width) {
        if (player.getVideoHeight() <= 0 || player.getVideoWidth() <= 0 ) return null;
        // The height keeps the video's aspect ratio with integer division; for example, width 320
        // on a 1920x1080 video gives 320 * 1080 / 1920 = 180.
        int height = width * player.getVideoHeight() / player.getVideoWidth();
        return player.getSnapshot(width, height);
    }

    public boolean isAlternateVideoStream(){
        return alternateVideoStream;
    }
}
