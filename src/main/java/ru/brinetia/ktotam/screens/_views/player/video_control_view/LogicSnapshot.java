/*
 * Handles the snapshot button of the video controller. A click flashes the gate view, blocks
 * further clicks and asks ControllerArchive to capture a frame from the player. Success shows a
 * short-lived thumbnail, and errors are logged with a snack message for known types. Both outcomes
 * make the button clickable again. onPlayerStart and stop turn the button on and off around
 * playback.
 */
package ru.brinetia.ktotam.screens._views.player.video_control_view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.sup.dev.android.tools.ToolsBitmap;
import com.sup.dev.android.tools.ToolsToast;
import com.sup.dev.android.tools.ToolsView;
import com.sup.dev.android.views.views.ViewIcon;
import com.sup.dev.java.libs.debug.Debug;
import com.sup.dev.java.tools.ToolsThreads;

import kotlin.Unit;

import ru.brinetia.ktotam.R;
import ru.brinetia.ktotam.controllers.archive.ControllerArchive;
import ru.brinetia.ktotam.controllers.archive.StorageNotFoundException;
import ru.brinetia.ktotam.model.entities.SnapshotEntity;
import ru.brinetia.ktotam.model.exception.OutOfFreeSpaceException;
import ru.brinetia.ktotam.model.exception.TimeOutConnectionServerException;

public class LogicSnapshot {
    private final VideoController videoController;
    private final View vGate;
    private final ViewIcon vCapture;

    public LogicSnapshot(VideoController videoController, View vid) {
        this.videoController = videoController;
        this.vGate = vid.findViewById(R.id.gate);
        this.vCapture = vid.findViewById(R.id.snapshot_capture);

        vCapture.setOnClickListener(v -> captureSnapshot());
        // The gate view starts hidden and only appears as the brief flash during a capture.
        vGate.setVisibility(View.GONE);
    }

    public void onPlayerStart() {
        vCapture.setEnabled(true);
        vCapture.setFocusable(true);
        vCapture.setClickable(true);
    }

    public void stop() {
        vCapture.setEnabled(false);
        vCapture.setFocusable(false);
    }

    private void captureSnapshot() {
        // The flash fades in over 100 ms, starts fading out after 120 ms over 300 ms, and the icon
        // is deselected once the fade ends.
        ToolsView.INSTANCE.fromAlpha(vGate, 100);
        ToolsThreads.INSTANCE.main(120L, () -> {
            ToolsView.INSTANCE.toAlpha(vGate, 300, () -> {
                vCapture.setIconSelected(false);
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
        // Clicks stay off until onArchive or onError restores them, so captures never overlap.
        vCapture.setClickable(false);
        vCapture.setIconSelected(true);
        ControllerArchive.INSTANCE.captureSnapshot(videoController.getDevice(), videoController.getVideoView().getBrinetiaPlayer(), true, (s) -> {
            this.onArchive(s);
            return Unit.INSTANCE;
        }, (e) -> {
            onError(e);
            return Unit.INSTANCE;
        });
    }

    private void onArchive(final SnapshotEntity snapshot) {
        vCapture.setClickable(true);
        ImageView mini = videoController.getVideoView().findViewById(R.id.snapshot_mini);
        // If the layout has no thumbnail view, only the click state is restored.
        if (mini != null) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4, which halves the memory for the
            // thumbnail.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = ToolsBitmap.INSTANCE.decode(snapshot.getData(), 320, 320, opt, 1920, 1080, false);
            mini.setImageBitmap(bitmap);
            ToolsView.INSTANCE.fromAlpha(mini);

            // The thumbnail stays for 600 ms and then fades out, and its bitmap is released when
            // the fade ends.
            ToolsThreads.INSTANCE.main(600L, () -> {
                ToolsView.INSTANCE.toAlpha(mini, () -> {
                    mini.setImageBitmap(null);
                    return Unit.INSTANCE;
                });
                return Unit.INSTANCE;
            });

        }
    }

    private void onError(Exception e) {
        vCapture.setClickable(true);
        Debug.INSTANCE.logPrint(e);
        // Exception types not matched here are only logged, with no message shown to the user.
        if (e instanceof OutOfFreeSpaceException) {
            ToolsToast.INSTANCE.showSnackIfLocked(vGate, R.string.app_error_archive_snapshot_out_of_free_space);
        } else if (e instanceof TimeOutConnectionServerException) {
            ToolsToast.INSTANCE.showSnackIfLocked(vGate, R.string.app_error_snapshot_snapshot_time_out_request);
        } else if (e instanceof StorageNotFoundException) {
            ToolsToast.INSTANCE.showSnackIfLocked(vGate, R.string.app_error_storage_not_found);
        }
    }
}
