/*
 * Shows and hides the loading indicator of VideoView, and keeps asking it to redraw while it is
 * shown.
 */
package ru.brinetia.ktotam.screens._views.player.video_view;

import android.view.View;

import com.sup.dev.android.tools.ToolsView;
import com.sup.dev.java.tools.ToolsThreads;

import kotlin.Unit;

import ru.brinetia.ktotam.R;

public class LogicLoading {

    private final View loadingView;

    public LogicLoading(VideoView videoView) {
        loadingView = videoView.findViewById(R.id.progress);
        loadingView.setVisibility(View.GONE);
    }

    public void toggleVisible(boolean visible) {
        if (visible) show();
        else hide();
    }

    private void hide() {
        ToolsView.INSTANCE.toAlpha(loadingView);
    }

    private void show() {
        // The redraw loop starts from the callback given to fromAlpha, not straight from show.
        ToolsView.INSTANCE.fromAlpha(loadingView, () -> {
            startInvalidate();
            return Unit.INSTANCE;
        });
    }

    private void startInvalidate() {
        // Every 30 ms postInvalidate, which may be called off the UI thread, requests a redraw;
        // the first tick that finds the view not VISIBLE ends the subscription, so hiding stops
        // the loop.
        ToolsThreads.INSTANCE.timerThread(30L, sub -> {
            if (loadingView != null && loadingView.getVisibility() == View.VISIBLE)
                loadingView.postInvalidate();
            else
                sub.unsubscribe();
            return Unit.INSTANCE;
        });
    }
}
