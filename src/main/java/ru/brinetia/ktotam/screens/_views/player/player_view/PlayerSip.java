package ru.brinetia.ktotam.screens._views.player.player_view;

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
public class PlayerSip {

    private BrinetiaMediaPlayer player;
    private boolean isPlay = false;
    private MDevice device;
    private String localSDPVideo;

    private final Callback onPlay;
    private final Callback onError;

    public PlayerSip( Callback onPlay, Callback onError) {
        this.onPlay = onPlay;
        this.onError = onError;
    }

    /**
     * Воспроизводит видеопоток устройства. Если на воспроизведении был запущен другой, то он останавливается.
     */
    public void play(MDevice device, String localSDPVideo) {
        // At most one BrinetiaMediaPlayer is active. The previous one is released before a new one
        // is created.
        stop();
        this.device = device;
        // Kept so that a restart triggered from onCallback can reuse the same SDP.
        this.localSDPVideo = localSDPVideo;
        player = new BrinetiaMediaPlayer();
        player.setCustomAudioProcession();
        player.setConnectTimeout(6000);
        player.setReciveTimeout(10000);
        player.setOnErrorListener(this::onCallback);
        player.setOnInfoListener(this::onCallback);
        // Unlike Player, there is no audio listener, no mute and no URL here. The stream is
        // described by the SDP.
        player.setPrimaryProtocol(BrinetiaMediaPlayer.UDP);
        player.setSdp(localSDPVideo);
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

    /**
     * Does nothing when not playing. The player field stays set until the capture finishes. The
     * captured player is released in both outcomes, and the field is cleared only if it still
     * holds that player.
     */
    public void captureSnapshotAndRelease() {
        if (isPlay) {
            // Cleared right away, so isPlay() reports false while the capture is still running.
            isPlay = false;
            BrinetiaMediaPlayer capturedPlayer = player;
            ControllerArchive.INSTANCE.captureSnapshot(device, capturedPlayer, false ,
                    (SnapshotEntity entity) -> {
                        capturedPlayer.release();
                        if (player == capturedPlayer) player = null;
                        return Unit.INSTANCE;
                    },
                    e -> {
                        capturedPlayer.release();
                        if (player == capturedPlayer) player = null;
                        return Unit.INSTANCE;
                    });
        }
    }

    private void onCallback(BrinetiaMediaPlayer player, int extra) {
        // Events from instances other than the current one are dropped.
        if (this.player != player) return;
        if (extra == BrinetiaMediaPlayer.MEDIA_INFO_RENDERING_STOP || extra == BrinetiaMediaPlayer.MEDIA_ERROR_DISCONNECT) {
            // Codes 4 and 102 recreate the player with the stored device and SDP.
            play(device, localSDPVideo);
        } else if (extra == BrinetiaMediaPlayer.MEDIA_ERROR_CONNECT) {
            stop();
            if (onError != null) onError.callback();
        } else if (extra == BrinetiaMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            isPlay = true;
            if (onPlay != null) onPlay.callback();
        }
    }

    public BrinetiaMediaPlayer getBrinetiaMediaPlayer() {
        return player;
    }

    public boolean isPlay() {
        return isPlay;
    }
}
