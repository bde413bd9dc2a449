/*
 * Connects the capture logic to a VideoControlView. Time widgets come from its video view, stream
 * parameters from its device, the player from the player view, and input audio from the track.
 * Output audio is never connected, so only the track's frames reach the muxer.
 */
package ru.brinetia.ktotam.screens._views.player.video_control_view;

import android.view.View;

import com.sup.dev.java.classes.callbacks.Callback1;

import ru.brinetia.bewardmediaplayer.BrinetiaMediaPlayer;
import ru.brinetia.ktotam.R;
import ru.brinetia.ktotam.model.entities.MDevice;

public class LogicVideoCaptureIp  extends LogicVideoCapture{

    private final VideoControlView vVideoController;

    public LogicVideoCaptureIp(VideoControlView vController) {
        super(vController);
        this.vVideoController = vController;
    }

    @Override
    public void onPlayerStart(MDevice device) {
        // Looked up on every player start, because init can bind a different video view. The
        // container stays hidden until recording shows it.
        vTimeIcon = vVideoController.getVideoView().findViewById(R.id.time_icon);
        vTimeContainer = vVideoController.getVideoView().findViewById(R.id.container_time);
        vTime = vVideoController.getVideoView().findViewById(R.id.time);
        vTimeContainer.setVisibility(View.GONE);

        // The listener is set before super enables the button.
        vCapture.setOnClickListener(v -> toggleStart());


        super.onPlayerStart(device);
    }

    @Override
    protected void startCapture(Callback1<VideoInfo> callback) {
        // Calls back synchronously, so start builds the recorder immediately.
        callback.callback(new VideoInfo(
                vVideoController.getDevice().bitrate,
                vVideoController.getDevice().frameRate,
                vVideoController.getDevice().keyInterval));
    }

    @Override
    protected BrinetiaMediaPlayer getPlayer() {
        return vVideoController.getVideoView().getPlayerView().getBrinetiaMediaPlayer();
    }

    @Override
    protected void setOutputAudioCallback(Callback1<byte[]> audioOutStream) {

    }

    @Override
    protected void setInputAudioCallback(Callback1<byte[]> audioInStream) {
        vVideoController.getVideoView().getPlayerView().getTrack().setOnFrame(audioInStream);
    }
}
