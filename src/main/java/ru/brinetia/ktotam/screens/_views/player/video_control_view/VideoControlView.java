/*
 * Overlay that hosts the open, snapshot and video-capture controls on top of a VideoView. init
 * binds a video view and hooks its play and error events. onPlay forwards the player start to the
 * three logic helpers, and stop stops all of them. onMeasure sizes and places the buttons for
 * portrait or landscape, then measures again so the new layout params apply.
 */
package ru.brinetia.ktotam.screens._views.player.video_control_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sup.dev.android.tools.ToolsAndroid;
import com.sup.dev.android.tools.ToolsView;
import com.sup.dev.java.tools.ToolsMath;

import ru.brinetia.ktotam.R;
import ru.brinetia.ktotam.model.entities.MDevice;
import ru.brinetia.ktotam.screens._views.player.video_view.VideoView;

public class VideoControlView extends FrameLayout implements VideoController {

    /**
     * Full-area view whose touches are used only to detect taps outside the open buttons.
     */
    private final View touch;

    private final LogicSnapshot logicSnapshot;
    private final LogicOpen logicOpen;
    private final ViewGroup openContainer;
    private final LogicVideoCaptureIp logicVideoCapture;
    private VideoView videoView;

    /**
     * Exposed to the helpers through VideoController.
     */
    private boolean onlySnapshotAndVideoButtons = false;

    public VideoControlView(Context context) {
        this(context, null);
    }

    public VideoControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(ToolsView.INSTANCE.inflate(this, R.layout.view_video_control));
        openContainer = findViewById(R.id.open_container);
        touch = findViewById(R.id.touch);
        logicSnapshot = new LogicSnapshot(this, this);
        logicOpen = new LogicOpen(this, this);
        logicVideoCapture = new LogicVideoCaptureIp(this);
        // Returning false leaves the event unconsumed, so views below still receive it.
        touch.setOnTouchListener((view, event) -> {
            onScreenTouch(event.getX(), event.getY());
            return false;
        });
    }

    /**
     * Converts the touch to screen coordinates; a touch outside openContainer hides the open
     * buttons.
     */
    public void onScreenTouch(float tx, float ty) {
        Integer[] point = ToolsView.INSTANCE.viewPointAsScreenPoint(touch, (int) tx, (int) ty);
        if (!ToolsView.INSTANCE.checkHit(openContainer, point[0], point[1]))
            logicOpen.hideButtons();
    }

    /**
     * Stops all helpers first, so a recording bound to the previous video view is finalized before
     * the swap.
     */
    public void init(VideoView videoView) {
        stop();
        this.videoView = videoView;
        logicOpen.onDeviceChanged();
        videoView.setOnPlay(this::onPlay);
        // A playback error stops snapshot, open and any running capture.
        videoView.setOnError(this::stop);
    }

    public void stop() {
        logicSnapshot.stop();
        logicOpen.stop();
        logicVideoCapture.stop();
    }

    /**
     * Runs on each play event; it passes the current device so a later capture is saved under it.
     */
    public void onPlay() {
        logicOpen.onDeviceChanged();
        logicSnapshot.onPlayerStart();
        logicVideoCapture.onPlayerStart(videoView.getDevice());
    }

    @Override
    public VideoView getVideoView() {
        return videoView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass gives vOpenMain a measured size, which the offset below uses.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        View vContainer = findViewById(R.id.controls_container);
        View vOpenMain = findViewById(R.id.open_main);
        View vSnapshot = findViewById(R.id.snapshot_capture);
        View vVideo = findViewById(R.id.video_capture);
        View vOpen1 = findViewById(R.id.open_1);
        View vOpen2 = findViewById(R.id.open_2);
        View vOpen3 = findViewById(R.id.open_3);

        boolean isPortrait = ToolsAndroid.INSTANCE.isScreenPortrait();

        ((FrameLayout.LayoutParams) vContainer.getLayoutParams()).gravity = 0
                | Gravity.CENTER
                | (isPortrait ? Gravity.BOTTOM : Gravity.RIGHT);

        ((FrameLayout.LayoutParams) vContainer.getLayoutParams()).setMargins(
                0,
                0,
                isPortrait ? 0 : (int) ToolsView.INSTANCE.dpToPx(16),
                isPortrait ? (int) ToolsView.INSTANCE.dpToPx(32) : 0);

        // Smaller of 13% of the screen's short side in the current layout and 64dp. On a 1080 px
        // wide portrait screen at density 3 this is min(140.4, 192), so 140.
        int captureSize = (int) ToolsMath.INSTANCE.min(((isPortrait ? ToolsAndroid.INSTANCE.getScreenW() : ToolsAndroid.INSTANCE.getScreenH()) / 100f) * 13, ToolsView.INSTANCE.dpToPx(64));

        vSnapshot.getLayoutParams().width = captureSize;
        vSnapshot.getLayoutParams().height = captureSize;
        vVideo.getLayoutParams().width = captureSize;
        vVideo.getLayoutParams().height = captureSize;

        if (isPortrait) {
            ((LinearLayout.LayoutParams) vVideo.getLayoutParams()).gravity = 0
                    | Gravity.CENTER_HORIZONTAL
                    | Gravity.BOTTOM;
            ((LinearLayout.LayoutParams) vSnapshot.getLayoutParams()).gravity = 0
                    | Gravity.CENTER_HORIZONTAL
                    | Gravity.BOTTOM;

        } else {
            ((LinearLayout.LayoutParams) vVideo.getLayoutParams()).gravity = 0
                    | Gravity.CENTER_VERTICAL
                    | Gravity.RIGHT;
            ((LinearLayout.LayoutParams) vSnapshot.getLayoutParams()).gravity = 0
                    | Gravity.CENTER_VERTICAL
                    | Gravity.RIGHT;
        }

        // Same rule at 20% and 96dp; the same screen gives min(216, 288), so 216.
        int buttonSize = (int) ToolsMath.INSTANCE.min(((isPortrait ? ToolsAndroid.INSTANCE.getScreenW() : ToolsAndroid.INSTANCE.getScreenH()) / 100f) * 20, ToolsView.INSTANCE.dpToPx(96));
        // Half the open button's measured extent minus half a capture button, which centers the
        // capture buttons on it. A height of 216 with size 140 gives 108 - 70 = 38.
        int offset = (isPortrait ? vOpenMain.getMeasuredHeight() : vOpenMain.getMeasuredWidth()) / 2 - captureSize / 2;

        ((ViewGroup.MarginLayoutParams) vVideo.getLayoutParams()).setMargins(
                isPortrait ? (int) ToolsView.INSTANCE.dpToPx(24) : 0,
                isPortrait ? 0 : (int) ToolsView.INSTANCE.dpToPx(24),
                isPortrait ? (int) ToolsView.INSTANCE.dpToPx(24) : offset,
                isPortrait ? offset : (int) ToolsView.INSTANCE.dpToPx(24));

        ((ViewGroup.MarginLayoutParams) vSnapshot.getLayoutParams()).setMargins(
                isPortrait ? (int) ToolsView.INSTANCE.dpToPx(24) : 0,
                isPortrait ? 0 : (int) ToolsView.INSTANCE.dpToPx(24),
                isPortrait ? (int) ToolsView.INSTANCE.dpToPx(24) : offset,
                isPortrait ? offset : (int) ToolsView.INSTANCE.dpToPx(24));

        vOpenMain.getLayoutParams().width = buttonSize;
        vOpenMain.getLayoutParams().height = buttonSize;
        vOpen1.getLayoutParams().width = buttonSize;
        vOpen1.getLayoutParams().height = buttonSize;
        vOpen2.getLayoutParams().width = buttonSize;
        vOpen2.getLayoutParams().height = buttonSize;
        vOpen3.getLayoutParams().width = buttonSize;
        vOpen3.getLayoutParams().height = buttonSize;

        // Measures again so the changed sizes, gravities and margins take effect in this pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnlySnapshotAndVideoButtons(boolean onlySnapshotAndVideoButtons) {
        this.onlySnapshotAndVideoButtons = onlySnapshotAndVideoButtons;
    }

    @Override
    public boolean isOnlySnapshotAndVideoButtons() {
        return onlySnapshotAndVideoButtons;
    }

    @Override
    public MDevice getDevice() {
        return videoView.getDevice();
    }
}
