/*
 * Android layout that shows a camera through a Player for video and a Track for audio. The Track
 * is passed to the Player as its audio frame listener, so audio decoded by the media player flows
 * straight into it. play() starts both and puts in a fresh SurfaceView, whose surface is handed to
 * the Player once it exists. The Player's play and error events pass through this view, which
 * first sizes itself from the video and then forwards them to the callbacks given to setCallbacks.
 */
package ru.brinetia.ktotam.screens._views.player.player_view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sup.dev.android.views.views.layouts.LayoutAspectRatio;
import com.sup.dev.java.classes.callbacks.Callback;

import ru.brinetia.bewardmediaplayer.BrinetiaMediaPlayer;
import ru.brinetia.ktotam.model.entities.MDevice;
import ru.brinetia.libaecm.AEC;

/**
 * Специализированное View для просмотра видео камеры. Отображает {@link #player} и {@link #track} в свой интерфейс.
 */
public class PlayerView extends LayoutAspectRatio {

    public PlayerView(Context context) {
        this(context, null);
    }

    private final Player player;
    private final Track track;
    private Callback onError;
    private Callback onPlay;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor no Player or Track is created, and a 16:9 ratio stands in for the
        // preview.
        if (isInEditMode()) setRatio(16, 9);
        else setRatio(0, 0);
        if (!isInEditMode()) {
            track = new Track();
            this.player = new Player(track,
                    () -> {
                        onPlay();
                    },
                    () -> {
                        onError();
                    });
        } else {
            track = null;
            player = null;
        }
    }

    /**
     * Воспроизводит {@link Player} и {@link Track}
     */
    public void play(MDevice device) {
        // Mute is applied only to the Track, which stops writing frames while muted. The Player's
        // own mute flag is left as it is.
        setMute(device.isMute);
        // The ratio is reset until onPlay sets it from the real video size of the new stream.
        setRatio(0, 0);
        player.play(device);
        track.play();
        // Every play() replaces the old SurfaceView, so the new player gets its own surface.
        removeAllViews();
        SurfaceView surfaceView = new SurfaceView(getContext());
        addView(surfaceView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // The surface only exists after this callback, so it is attached after
                // player.play() has already started. Player.setSurface does nothing if no instance
                // is current by then.
                player.setSurface(surfaceView.getHolder().getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }


    /**
     * Останавливает {@link Track} и вызывает {@link Player#captureSnapshotAndRelease()}.
     */
    public void captureSnapshotAndRelease(){
        // The audio stops at once, while the Player keeps its media instance until the snapshot
        // capture finishes.
        track.stop();
        player.captureSnapshotAndRelease();
    }

    private void onPlay() {
        // Runs only for the current player's event, so getBrinetiaMediaPlayer() is not null here.
        // Its video size then sets the view's aspect ratio.
        setRatio(player.getBrinetiaMediaPlayer().getVideoWidth(), player.getBrinetiaMediaPlayer().getVideoHeight());
        if (onPlay != null) onPlay.callback();
    }

    private void onError() {
        if (onError != null) onError.callback();
    }

    /**
     * Включает или выключает звук {@link Track}.
     */
    public void setMute(boolean mute) {
        track.setMute(mute);
    }

    /**
     * Вызывает {@link Player#setAlternateVideoStream()}
     */
    public void setAlternateVideoStream() {
        player.setAlternateVideoStream();
    }

    /**
     * Either callback may be null; onPlay and onError check before calling them.
     */
    public void setCallbacks(Callback onPlay, Callback onError) {
        this.onPlay = onPlay;
        this.onError = onError;
    }

    public AEC getEchoCanceller() {
        return track.getEchoCanceller();
    }

    public Player getPlayer() {
        return player;
    }

    public BrinetiaMediaPlayer getBrinetiaMediaPlayer() {
        return player.getBrinetiaMediaPlayer();
    }

    public boolean isMuted() {
        return track.isMuted();
    }

    public boolean isPlay() {
        return player.isPlay();
    }

    public Bitmap getSnapshot(int width) {
        return player.getSnapshot(width);
    }

    public Track getTrack() {
        return track;
    }
}
