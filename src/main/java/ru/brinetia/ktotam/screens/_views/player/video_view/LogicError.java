/*
 * Controls the error overlay inside VideoView: a no-video container with a message and a retry
 * button, plus a fog view. The three show methods differ only in the message. Each sets it and
 * passes both views to ToolsView.fromAlpha, while hide passes them to toAlpha. The constructor
 * needs the layout already inflated into VideoView, and it starts both views GONE.
 */
package ru.brinetia.ktotam.screens._views.player.video_view;

import android.view.View;
import android.widget.TextView;

import com.sup.dev.android.tools.ToolsView;
import com.sup.dev.java.classes.callbacks.Callback;

import ru.brinetia.ktotam.R;

public class LogicError {

    private final View noVideoContainer;
    private final TextView vErrorText;
    private final View fogView;
    /**
     * Tracks the last show or hide call, not the views' real state; VideoView.setOnError reads it
     * to call a newly set callback at once when an error is up.
     */
    private boolean visible = false;

    public LogicError(VideoView videoView, Callback retry) {
        noVideoContainer = videoView.findViewById(R.id.no_video);
        fogView = videoView.findViewById(R.id.fog_view);
        vErrorText = videoView.findViewById(R.id.vErrorText);
        videoView.findViewById(R.id.retry).setOnClickListener(v -> retry.callback());
        noVideoContainer.setVisibility(View.GONE);
        fogView.setVisibility(View.GONE);
    }

    public void showRequestError() {
        visible = true;
        vErrorText.setText(R.string.app_error_video_request);
        ToolsView.INSTANCE.fromAlpha(noVideoContainer);
        ToolsView.INSTANCE.fromAlpha(fogView);
    }

    public void showNetworkError() {
        visible = true;
        vErrorText.setText(R.string.app_error_internet);
        ToolsView.INSTANCE.fromAlpha(noVideoContainer);
        ToolsView.INSTANCE.fromAlpha(fogView);
    }

    public void showNoVideo() {
        visible = true;
        vErrorText.setText(R.string.app_error_no_video);
        ToolsView.INSTANCE.fromAlpha(noVideoContainer);
        ToolsView.INSTANCE.fromAlpha(fogView);
    }

    public void hide() {
        visible = false;
        ToolsView.INSTANCE.toAlpha(noVideoContainer);
        ToolsView.INSTANCE.toAlpha(fogView);
    }

    public boolean isVisible() {
        return visible;
    }
}
