/*
 * Runs the sound toggle icon of VideoView, where a selected icon means sound on, the inverse of
 * the device's isMute flag.
 */
package ru.brinetia.ktotam.screens._views.player.video_view;

import android.view.View;

import com.sup.dev.android.tools.ToolsView;
import com.sup.dev.android.views.views.ViewIcon;

import ru.brinetia.ktotam.R;

public class LogicSound {

    final ViewIcon tbVolume;
    private final VideoView videoView;

    public LogicSound(VideoView videoView) {
        this.videoView = videoView;
        tbVolume = videoView.findViewById(R.id.sound);
        // The click passes the state from before the click: a selected icon means the sound was
        // on, so the device becomes muted, and the reverse.
        tbVolume.setOnClickListener(v -> onChecked(tbVolume.isIconSelected()));
        tbVolume.setVisibility(View.INVISIBLE);
    }

    public void hide() {
        ToolsView.INSTANCE.toAlpha(tbVolume);
    }

    public void show() {
        tbVolume.setIconSelected(!videoView.getDevice().isMute);
        ToolsView.INSTANCE.fromAlpha(tbVolume);
    }

    private void onChecked(boolean isMute) {
        videoView.getDevice().isMute = isMute;
        // updateIcon is false because the next line sets the icon itself.
        videoView.setPlayerMute(isMute, false);
        tbVolume.setIconSelected(!isMute);
    }

    public void setActive(boolean active) {
        tbVolume.setIconSelected(!active);
    }

}
