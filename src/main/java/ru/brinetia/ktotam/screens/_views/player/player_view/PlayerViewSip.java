/*
 * Android layout that shows a SIP video stream through a PlayerSip, which receives over UDP using
 * a local SDP description. This view has no Track, so it plays no audio itself. Like PlayerView,
 * it puts in a new SurfaceView on each play(), hands over the surface once it is created, and
 * sizes itself from the video when the first frame renders.
 */
package ru.brinetia.ktotam.screens._views.player.player_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sup.dev.android.views.views.layouts.LayoutAspectRatio;
import com.sup.dev.java.classes.callbacks.Callback;

import ru.brinetia.bewardmediaplayer.BrinetiaMediaPlayer;
import ru.brinetia.ktotam.model.entities.MDevice;

/**
 * Специализированное View для просмотра видео камеры. Отображает {@link #player} в свой интерфейс.
 */
public class PlayerViewSip extends LayoutAspectRatio {

    public PlayerViewSip(Context context) {
        this(context, null);
    }

    private final PlayerSip player;
    private Callback onError;
    private Callback onPlay;

    public PlayerViewSip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor no PlayerSip is created, and a 16:9 ratio stands in for the
        // preview.
        if (isInEditMode()) setRatio(16, 9);
        else setRatio(0, 0);
        if (!isInEditMode()) {
            this.player = new PlayerSip(
                    () -> {
                        onPlay();
                    },
                    () -> {
                        onError();
                    });
        } else {
            player = null;
        }
    }

    /**
     * Воспроизводит {@link PlayerSip}
     */
    public void play(MDevice device, String localSDPVideo) {
        // The ratio is cleared until onPlay sets it from the incoming video's size.
        setRatio(0, 0);
        player.play(device, localSDPVideo);
        // The previous SurfaceView is dropped, so each call shows a newly created surface.
        removeAllViews();
        SurfaceView surfaceView = new SurfaceView(getContext());
        addView(surfaceView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // The surface is attached after playback has started. PlayerSip ignores it if it
                // has no current instance at this point.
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
     * Вызывает {@link PlayerSip#captureSnapshotAndRelease()}.
     */
    public void captureSnapshotAndRelease(){
        // The player stays set while the capture runs and is released when the capture finishes,
        // whether it succeeds or fails.
        player.captureSnapshotAndRelease();
    }

    private void onPlay() {
        // Called only for the current player, so getBrinetiaMediaPlayer() is not null here.
        setRatio(player.getBrinetiaMediaPlayer().getVideoWidth(), player.getBrinetiaMediaPlayer().getVideoHeight());
        if (onPlay != null) onPlay.callback();
    }

    private void onError() {
        if (onError != null) onError.callback();
    }

    /**
     * onPlay and onError may stay null, since both are checked before use.
     */
    public void setOnPlay(Callback onPlay) {
        this.onPlay = onPlay;
    }

    public void setOnError(Callback onError) {
        this.onError = onError;
    }

    public BrinetiaMediaPlayer getBrinetiaMediaPlayer() {
        return player.getBrinetiaMediaPlayer();
    }

    public boolean isPlay() {
        return player.isPlay();
    }

}
