/*
 * Records the live player stream to an MP4 file in the app cache, and drives the capture button
 * and a blinking elapsed-time display while it does. toggleStart treats a non-null recorder as
 * "recording" and picks stopCapture or start. start asks the subclass for bitrate, frame rate and
 * key interval through startCapture. It then builds a recorder with one AAC audio stream and one
 * AVC video stream, routes the player's encoded video frames and the subclass's audio callbacks
 * into it, and switches the player into encode mode. stopCapture resets the UI, cancels the timer,
 * and on recorder stop passes a clip longer than two seconds to the archive, deleting it
 * otherwise.
 */
package ru.brinetia.ktotam.screens._views.player.video_control_view;

import android.media.MediaFormat;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.sup.dev.android.app.SupAndroid;
import com.sup.dev.android.tools.ToolsToast;
import com.sup.dev.android.tools.ToolsView;
import com.sup.dev.android.utils.UtilsMetadata;
import com.sup.dev.android.views.views.ViewCircleImage;
import com.sup.dev.android.views.views.ViewIcon;
import com.sup.dev.brinetia.medea_recorder.MediaAudioMuxer;
import com.sup.dev.brinetia.medea_recorder.MediaRecorder;
import com.sup.dev.brinetia.medea_recorder.MediaRecorderCodecStream;
import com.sup.dev.brinetia.medea_recorder.MediaRecorderNoCodecStream;
import com.sup.dev.brinetia.medea_recorder.MediaRecorderStream;
import com.sup.dev.java.classes.Subscription;
import com.sup.dev.java.classes.callbacks.Callback1;
import com.sup.dev.java.classes.items.Switcher;
import com.sup.dev.java.libs.debug.Debug;
import com.sup.dev.java.tools.ToolsText;
import com.sup.dev.java.tools.ToolsThreads;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;

import kotlin.Unit;

import ru.brinetia.bewardmediaplayer.BrinetiaMediaPlayer;
import ru.brinetia.ktotam.R;
import ru.brinetia.ktotam.controllers.ControllerCrashlytics;
import ru.brinetia.ktotam.controllers.archive.ControllerArchive;
import ru.brinetia.ktotam.model.entities.MDevice;

public abstract class LogicVideoCapture {

    public static final int DEF_FRAME_RATE = 60;
    public static final int DEF_BIT_RATE = 1600;
    public static final int DEF_I_FRAME_INTERVAL = 20;
    /**
     * Capture button found in the constructor; its selected state, drawable and padding switch
     * between the recording and idle looks.
     */
    protected final ViewIcon vCapture;
    private MDevice deviceEntity;

    /**
     * Time widgets are assigned by subclasses, so they may still be null before the player starts;
     * stopCapture checks vTimeContainer for that reason.
     */
    protected TextView vTime;
    protected View vTimeContainer;
    protected ViewCircleImage vTimeIcon;

    /**
     * Non-null only between a successful start and the next stopCapture; toggleStart uses it as
     * the recording flag.
     */
    private MediaRecorder recorder;
    private Subscription subscriptionTimer;

    public LogicVideoCapture(View vVideoController) {
        this.vCapture = vVideoController.findViewById(R.id.video_capture);
    }

    /**
     * Stores the device that stopCapture later passes to the archive when saving, and enables the
     * button.
     */
    public void onPlayerStart(MDevice device) {
        this.deviceEntity = device;
        vCapture.setEnabled(true);
    }

    /**
     * Below API 18 only a toast is shown; otherwise a running recorder is stopped, and with none a
     * new capture starts.
     */
    public void toggleStart() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            ToolsToast.INSTANCE.show(R.string.app_error_not_support_on_device);
        else if (recorder != null)
            stopCapture();
        else
            start();
    }

    /**
     * Disables the button as well as stopping, so it stays unusable until the next onPlayerStart
     * enables it.
     */
    public void stop() {
        if (vCapture != null) {
            vCapture.setIconSelected(false);
            vCapture.setEnabled(false);
        }
        stopCapture();
    }

    /**
     * Stops, and so finalizes, the current recording. A message containing ERROR_NO_FRAMES is
     * logged without a toast, while a null message still shows the generic error.
     */
    protected void onCaptureError(Throwable throwable) {
        Debug.INSTANCE.logPrint(throwable);
        stopCapture();
        if (throwable.getMessage() == null || !throwable.getMessage().contains("ERROR_NO_FRAMES"))
            ToolsToast.INSTANCE.show(R.string.app_error_unknown);
    }

    /**
     * Any previous recorder is finalized first. The recorder is only built once the subclass
     * delivers VideoInfo, and every exception during setup goes to onCaptureError.
     */
    public void start() {
        stopCapture();
        startCapture(info -> {
            try {

                // Finalizes any recorder created between the outer call and this callback, so the
                // field is never overwritten while a recorder is live.
                stopCapture();

                File outputFile = new File(SupAndroid.INSTANCE.getAppContext().getCacheDir(), System.currentTimeMillis() + ".mp4");
                recorder = new MediaRecorder(outputFile);
                recorder.setOnError(this::onCaptureError);

                vCapture.setIconSelected(true);
                vCapture.setImageResource(R.drawable.ic_stop_red_900_24dp);
                // Padding is 8dp for the stop icon, while stopCapture restores 12dp for the idle
                // circle.
                vCapture.setPadding((int) ToolsView.INSTANCE.dpToPx(8), (int) ToolsView.INSTANCE.dpToPx(8), (int) ToolsView.INSTANCE.dpToPx(8), (int) ToolsView.INSTANCE.dpToPx(8));
                ToolsView.INSTANCE.fromAlpha(vTimeContainer);
                startTimer();

                // For MJPEG streams a warning is shown, but recording still continues.
                if(getPlayer().getVideoStreamFormat().toLowerCase().equals("mjpeg")){
                    ToolsToast.INSTANCE.show(R.string.app_error_capture_mjpeg);
                }

                // A one-element array lets the lambdas below set it. It stays false until the
                // first key frame, and both audio and video frames are dropped until then, so the
                // file begins on a key frame.
                boolean isKey[] = new boolean[]{false};
                int videoStreamId;
                // Mixes the two audio inputs created below into one stream, which is delivered
                // through setOnFrame.
                MediaAudioMuxer muxer = new MediaAudioMuxer(640, 50, 40, 32);

                int audioStreamId = recorder.addStream(new MediaRecorderCodecStream(MediaRecorderStream.instanceAudio("audio/mp4a-latm", 8000, 128000, 1)));

                // MediaTek devices get a video format with fixed SPS/PPS headers
                if(isMediaTekCpu()){
                    // Written as codec-specific data under the standard AVC keys csd-0 (SPS) and
                    // csd-1 (PPS), instead of passing bitrate, frame rate and key interval as the
                    // other branch does.
                    byte[] header_sps = {0, 0, 0, 1, 103, 66, -64, 10, -90, 17, 17, -24, 64, 0, 0, -6, 64, 0, 58, -104, 35, -60, -119, -124, 96};
                    byte[] header_pps = {0, 0, 0, 1, 104, -56, 66, 15, 19, 32};
                    MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", getPlayer().getVideoWidth(), getPlayer().getVideoHeight());
                    videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
                    videoFormat.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
                    videoStreamId = recorder.addStream(new MediaRecorderNoCodecStream(videoFormat));
                }else {
                    videoStreamId = recorder.addStream(new MediaRecorderNoCodecStream(MediaRecorderStream.instanceVideo("video/avc", getPlayer().getVideoWidth(), getPlayer().getVideoHeight(), info.bitrate, info.frameRate, info.keyInterval, 0)));
                }
                // Effectively-final copy for the lambda, because videoStreamId is assigned in two
                // branches.
                int finalVideoStreamId = videoStreamId;

                MediaAudioMuxer.Stream audioInStream = muxer.addStream();
                MediaAudioMuxer.Stream audioOutStream = muxer.addStream();

                // The muxer is attached before start so the recorder has it from its first frame.
                recorder.setAudioMuxer(muxer);
                recorder.start();

                // The recorder null check matters because stopCapture nulls the field while muxer
                // and player callbacks can still fire.
                muxer.setOnFrame((bb) -> {
                    if (isKey[0] && recorder != null && recorder.isStarted())
                        recorder.addFrame(audioStreamId, bb, false);
                });

                setInputAudioCallback(b ->
                    audioInStream.addFrame(b)
                );
                setOutputAudioCallback(b ->
                    audioOutStream.addFrame(b)
                );

                // Once a key frame arrives, isKey latches to true and every later frame, key or
                // not, is written.
                getPlayer().setOnVideoEncodeFrameListener((bb, size, key) -> {
                    isKey[0] = isKey[0] || key;
                    if (isKey[0] && recorder != null && recorder.isStarted()){
                        recorder.addFrame(finalVideoStreamId, bb, key);
                    }
                });

                // Encoding is enabled only after the listener is set, so no encoded frame is
                // produced without a consumer.
                getPlayer().setEncodeVideoProcession(true);

            } catch (Exception e) {
                onCaptureError(e);
            }
        });
    }

    /**
     * Concatenates every line of /proc/cpuinfo and looks for a "Hardware\t: MT" entry. An
     * IOException propagates to the catch in start.
     */
    private boolean isMediaTekCpu() throws IOException {
        FileReader inputStreamReader = null;
        try {
            inputStreamReader = new FileReader("/proc/cpuinfo");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        BufferedReader vInput = new BufferedReader(inputStreamReader, 8192);
        String s;
        String result = null;
        while ((s = vInput.readLine()) != null)
            result = result + s;
        vInput.close();
        return result.contains("Hardware\t: MT");
    }

    /**
     * Implementations must invoke the callback with a VideoInfo for recording to begin; if it is
     * never called, nothing is recorded.
     */
    protected abstract void startCapture(Callback1<VideoInfo> callback);

    protected abstract BrinetiaMediaPlayer getPlayer();

    /**
     * Receives a consumer that feeds the muxer's second audio stream.
     */
    protected abstract void setOutputAudioCallback(Callback1<byte[]> audioOutStream);

    /**
     * Receives a consumer that feeds the muxer's first audio stream.
     */
    protected abstract void setInputAudioCallback(Callback1<byte[]> audioInStream);

    /**
     * Can be called repeatedly: with no recorder it only resets the UI and timer.
     */
    public void stopCapture() {
        if (vCapture != null) {
            vCapture.setIconSelected(false);
            vCapture.setImageResource(R.drawable.shape_circle_red_900);
            vCapture.setPadding((int) ToolsView.INSTANCE.dpToPx(12), (int) ToolsView.INSTANCE.dpToPx(12), (int) ToolsView.INSTANCE.dpToPx(12), (int) ToolsView.INSTANCE.dpToPx(12));
        }
        if (vTimeContainer != null)
            ToolsView.INSTANCE.toAlpha(vTimeContainer);
        if (subscriptionTimer != null) {
            subscriptionTimer.unsubscribe();
            subscriptionTimer = null;
        }

        if (recorder != null) {
            // The stop handler is registered before stopAndRelease so it is in place when the
            // recorder delivers the finished file.
            recorder.setOnStop((f) -> {
                try {
                    // Only non-empty files longer than 2000 ms are archived, so a 1.5 s clip is
                    // deleted. After a successful save the cache copy is deleted; a failed save
                    // goes to onCaptureError, which finds the recorder already null and only
                    // resets the UI.
                    if (f.exists() && f.length() > 0 && new UtilsMetadata(f.getPath()).getDurationMs() > 2 * 1000) {
                        ControllerArchive.INSTANCE.saveVideo(deviceEntity, f, () -> {
                            f.delete();
                            return Unit.INSTANCE;
                        }, (throwable) -> {
                            onCaptureError(throwable);
                            return Unit.INSTANCE;
                        });
                    } else
                        f.delete();
                } catch (Exception e) {
                    ControllerCrashlytics.sendError("Error while saving video:" + e.getMessage());
                    onCaptureError(e);
                }
            });
            recorder.stopAndRelease();
            // Cleared so toggleStart sees no recording and the in-flight callbacks stop writing
            // frames.
            recorder = null;
        }
    }

    /**
     * Ticks every 500 ms on the main thread. The icon alternates between toAlpha and fromAlpha on
     * each tick, and the text shows time since this call, so 61500 ms elapsed is passed to toTime.
     */
    private void startTimer() {
        long time = System.currentTimeMillis();
        Switcher<Boolean> switcher = new Switcher<>(true, false);
        if (subscriptionTimer != null) subscriptionTimer.unsubscribe();
        subscriptionTimer = ToolsThreads.INSTANCE.timerMain(500, s -> {
            if (switcher.switcher())
                ToolsView.INSTANCE.toAlpha(vTimeIcon);
            else
                ToolsView.INSTANCE.fromAlpha(vTimeIcon);
            vTime.setText(ToolsText.INSTANCE.toTime(System.currentTimeMillis() - time));
            return Unit.INSTANCE;
        });
    }

    /**
     * Stream parameters the subclass passes to start; they are used only on the non-MediaTek path.
     */
    protected class VideoInfo {
        public int bitrate, frameRate, keyInterval;

        public VideoInfo(int bitrate, int frameRate, int keyInterval) {
            this.bitrate = bitrate;
            this.frameRate = frameRate;
            this.keyInterval = keyInterval;
        }
    }

}
