/*
 * Wraps the PlayerView found in VideoView: it forwards play, stop and stream switching, and makes
 * the player visible before passing its start on to VideoView. getFrame gives VideoView a snapshot
 * of the current picture so that stop can leave it in the preview.
 */
package ru.brinetia.ktotam.screens._views.player.video_view;

import android.graphics.Bitmap;
import android.view.View;

import com.sup.dev.java.classes.callbacks.Callback;

import ru.brinetia.ktotam.R;
import ru.brinetia.ktotam.model.entities.MDevice;
import ru.brinetia.ktotam.screens._views.player.player_view.PlayerView;

public class LogicPlayer {

    private final PlayerView playerView;
    private final Callback onPlayerStart;

    public LogicPlayer(VideoView videoView, Callback onPlayerStart, Callback onErrorConnection) {
        this.onPlayerStart = onPlayerStart;
        playerView = videoView.findViewById(R.id.player);
        // Start goes through the private onPlayerStart so the player is shown before VideoView's
        // callback runs; connection errors go straight to VideoView.
        playerView.setCallbacks(this::onPlayerStart, onErrorConnection);
    }

    public void play(MDevice device) {
        playerView.play(device);
    }

    private void onPlayerStart() {
        playerView.setVisibility(View.VISIBLE);
        onPlayerStart.callback();
    }

    public void stop() {
        playerView.captureSnapshotAndRelease();
    }

    public PlayerView getPlayerView() {
        return playerView;
    }

    public boolean isPlay() {
        return playerView.isPlay();
    }

    public Bitmap getFrame() {
        return isPlay() ? playerView.getSnapshot(320) : null;
    }

    public void setAlternateVideoStream() {
        playerView.setAlternateVideoStream();
    }
}
