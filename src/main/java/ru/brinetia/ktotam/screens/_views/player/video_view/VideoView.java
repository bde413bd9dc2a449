/*
 * Hosts one camera stream and coordinates five helpers, each owning part of the inflated layout:
 * preview, loading indicator, error overlay, sound toggle and player. play first stops any earlier
 * session and shows the snapshot and loading indicator. It then either starts the player with the
 * device's playback URL, or requests the device and plays again with the result. The player's
 * start hides the preview and the error and may start the one-minute countdown. Each failure runs
 * stop, clears the playback URL and shows an error whose retry calls play again.
 */
package ru.brinetia.ktotam.screens._views.player.video_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sup.dev.android.tools.ToolsAndroid;
import com.sup.dev.android.tools.ToolsView;
import com.sup.dev.java.classes.Subscription;
import com.sup.dev.java.classes.callbacks.Callback;
import com.sup.dev.java.tools.ToolsMath;
import com.sup.dev.java.tools.ToolsText;
import com.sup.dev.java.tools.ToolsThreads;

import java.net.UnknownHostException;

import kotlin.Unit;

import ru.brinetia.bewardmediaplayer.BrinetiaMediaPlayer;
import ru.brinetia.ktotam.R;
import ru.brinetia.ktotam.controllers.api.device.RDeviceGet;
import ru.brinetia.ktotam.model.entities.MDevice;
import ru.brinetia.ktotam.screens._views.player.player_view.PlayerView;
import ru.brinetia.ktotam.screens.video.ScreenVideo;

public class VideoView extends FrameLayout {

    private final View videoRoot;
    private final LinearLayout containerTimer;
    private final TextView vTimeout;

    private final LogicSound logicSound;
    private final LogicPreview logicPreview;
    private final LogicError logicError;
    private final LogicLoading logicLoading;
    private final LogicPlayer logicPlayer;

    private MDevice device;
    private Callback onError;
    private Callback onPlay;
    /**
     * True from play until stop; late request callbacks and the start handling check it so that
     * events from a stopped session are ignored.
     */
    private boolean play = false;
    /**
     * Non-null while the countdown runs; onPlayerStart also checks it so a running countdown is
     * not restarted.
     */
    private Subscription timeoutSubscription;
    private boolean hasTimer;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(LayoutInflater.from(context).inflate(R.layout.view_video, this, false));
        videoRoot = findViewById(R.id.video_root);

        containerTimer = findViewById(R.id.container_timeout);
        vTimeout = findViewById(R.id.timeout);

        logicSound = new LogicSound(this);
        logicPreview = new LogicPreview(this);
        // Retry replays the device held at click time; onError has cleared its playback URL, so a
        // fresh device request is made.
        logicError = new LogicError(this, () -> play(device));
        logicLoading = new LogicLoading(this);
        logicPlayer = new LogicPlayer(this, this::onPlayerStart, this::onErrorConnection);

        findViewById(R.id.container_time).setVisibility(GONE);
    }

    public void loadPreview(MDevice device) {
        logicPreview.loadPreview(device);
    }

    public void play(MDevice device) {
        // Stopping first releases the previous player and countdown before any state for the new
        // device is set.
        stop();
        play = true;
        this.device = device;
        logicPreview.loadPreview(device);
        logicLoading.toggleVisible(true);
        logicSound.show();

        // With a stored playback URL the player starts directly; otherwise the device is fetched
        // and play runs again with the result, which also restarts the session.
        if (device.getPlaybackUrl() != null && device.getPlaybackUrl().length() > 0) {
            logicPlayer.play(device);
        } else {
            new RDeviceGet(device.id)
                    .onResponse(r -> {
                        if (!this.play) return Unit.INSTANCE;
                        // A reference comparison: a response for a device that a later play call
                        // replaced is ignored.
                        if (this.device != device) return Unit.INSTANCE;
                        r.getMDevice().isMute = this.device.isMute;
                        play(r.getMDevice());
                        return Unit.INSTANCE;
                    })
                    .onError(e -> {
                        // Dropped like the response when stop() ran or another device was set.
                        if (!this.play || this.device != device) return Unit.INSTANCE;
                        if (e instanceof UnknownHostException) onNetworkError();
                        else onRequestError();
                        return Unit.INSTANCE;
                    })
                    .send();
        }
    }

    public void stop() {
        play = false;

        stopTimeout();
        vTimeout.setText("00:00");
        containerTimer.setVisibility(INVISIBLE);
        // getFrame needs the player still playing, so this runs before logicPlayer.stop.
        logicPreview.show(logicPlayer.getFrame());
        logicPreview.stop();
        logicPlayer.stop();
        logicLoading.toggleVisible(false);
        logicError.hide();
        logicSound.hide();
    }

    public void onPlayerStart() {
        logicPreview.hide();
        logicError.hide();
        // While the countdown runs, or after stop, a repeated start skips the timer and onPlay;
        // with no timer set, onPlay runs on each start while playing.
        if (timeoutSubscription == null && play) {
            startTimeout();
            if (onPlay != null) onPlay.callback();
        }
        logicLoading.toggleVisible(false);
    }

    private void startTimeout() {
        stopTimeout();
        if (!play || !hasTimer) return;

        containerTimer.setVisibility(VISIBLE);
        // The session limit is one minute from start, re-checked on a 500 ms timer.
        long time = System.currentTimeMillis() + (1000L * 60L);
        timeoutSubscription = ToolsThreads.INSTANCE.timerMain(500L, sub -> {
            long currentTime = time - System.currentTimeMillis();
            vTimeout.setText(ToolsText.INSTANCE.toTime(currentTime));
            // Integer division ends the session once under a second remains, e.g. 999 ms / 1000 =
            // 0, or once a late tick finds the time already over.
            if ((int) (currentTime / 1000L) <= 0) {
                stopTimeout();

                ScreenVideo.Companion.removeAll();
            }
            return Unit.INSTANCE;
        });
    }

    private void stopTimeout() {
        if (timeoutSubscription != null) timeoutSubscription.unsubscribe();
        timeoutSubscription = null;
    }


    private void onRequestError() {
        onError();
        logicError.showRequestError();
    }

    private void onNetworkError() {
        onError();
        logicError.showNetworkError();
    }

    private void onErrorConnection() {
        onError();
        logicError.showNoVideo();
    }

    private void onError() {
        // stop also hides the error overlay, which is why each caller shows its error only after
        // onError returns.
        stop();
        logicLoading.toggleVisible(false);
        // Clearing the URL makes the next play of this device request it again through RDeviceGet.
        if (device != null) device.setPlaybackUrl(null);
        if (onError != null) onError.callback();
    }

    //
    //  Setters
    //

    public void setOnPlay(Callback onPlay) {
        this.onPlay = onPlay;
        // Called at once when the player is already playing, so a callback set late still learns
        // of it.
        if (logicPlayer.isPlay()) onPlay.callback();
    }

    public void setOnError(Callback onError) {
        this.onError = onError;
        if (logicError.isVisible()) onError.callback();
    }

    public void setPlayerMute(boolean mute, boolean updateIcon) {
        logicPlayer.getPlayerView().setMute(mute);
        if (updateIcon) logicSound.setActive(mute);
    }

    public void setMuteIcon(boolean mute) {
        logicSound.setActive(mute);
    }

    public void setTimer(boolean  hasTimer) {
        // Read only when the countdown starts, so it must be set before the player reports its
        // start to apply to that session.
        this.hasTimer = hasTimer;
    }

    public void setAlternateVideoStream(){
        logicPlayer.setAlternateVideoStream();
    }

    //
    //  Getters
    //

    public boolean isPlay() {
        return logicPlayer.isPlay();
    }

    public PlayerView getPlayerView() {
        return logicPlayer.getPlayerView();
    }

    public MDevice getDevice() {
        return device;
    }

    public BrinetiaMediaPlayer getBrinetiaPlayer() {
        return logicPlayer.getPlayerView().getBrinetiaMediaPlayer();
    }

    //
    //  Points
    //

    public int getPlayerPointL() {
        // The four point getters assume PlayerView is centred in videoRoot: with root width 1080
        // and player width 960, left is 60 and right is 1020; top and bottom work the same on
        // heights.
        return (videoRoot.getWidth() - getPlayerView().getWidth()) / 2;
    }

    public int getPlayerPointT() {
        return (videoRoot.getHeight() - getPlayerView().getHeight()) / 2;
    }

    public int getPlayerPointR() {
        return (videoRoot.getWidth() + getPlayerView().getWidth()) / 2;
    }

    public int getPlayerPointB() {
        return (videoRoot.getHeight() + getPlayerView().getHeight()) / 2;
    }

    public int getVideoRootW() {
        return videoRoot.getWidth();
    }

    public int getVideoRootH() {
        return videoRoot.getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean isPortrait = ToolsAndroid.INSTANCE.isScreenPortrait();
        // Landscape leaves a right margin equal to the smaller of 20% of screen height and
        // dpToPx(96); e.g. a screen height of 1000 gives 200 as the first value. Portrait uses 0.
        int margin = isPortrait ? 0 : (int) ToolsMath.INSTANCE.min(ToolsAndroid.INSTANCE.getScreenH() / 100f * 20f, ToolsView.INSTANCE.dpToPx(96));
        ((ViewGroup.MarginLayoutParams)videoRoot.getLayoutParams()).setMargins(0,0,margin, 0);

        // The margin is set before super.onMeasure so this measure pass already uses it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public View getPreview() {
        return logicPreview.image;
    }
}
