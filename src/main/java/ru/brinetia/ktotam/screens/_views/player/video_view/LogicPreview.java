/*
 * Manages the still preview over the player and sizes its aspect-ratio container to match the
 * bitmap. The preview image is a snapshot that ControllerArchive loads for a device, then decoded
 * here, or the last live frame that VideoView passes to show(Bitmap) when stopping. A ratio of 0,0
 * is used whenever no bitmap is visible.
 */
package ru.brinetia.ktotam.screens._views.player.video_view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.sup.dev.android.tools.ToolsBitmap;
import com.sup.dev.android.tools.ToolsView;
import com.sup.dev.android.views.views.layouts.LayoutAspectRatio;
import com.sup.dev.java.libs.debug.Debug;

import kotlin.Unit;

import ru.brinetia.ktotam.R;
import ru.brinetia.ktotam.controllers.archive.ControllerArchive;
import ru.brinetia.ktotam.model.entities.MDevice;

public class LogicPreview {

    final ImageView image;
    private final VideoView videoView;
    private final LayoutAspectRatio container;

    public LogicPreview(VideoView videoView) {
        this.videoView = videoView;
        image = videoView.findViewById(R.id.preview);
        container = videoView.findViewById(R.id.preview_container);
        container.setRatio(0, 0);
    }

    public void loadPreview(MDevice device) {
        // Cleared first so that a snapshot of the previous device is not shown while the new one
        // loads.
        image.setImageBitmap(null);
        ControllerArchive.INSTANCE.getSnapshotFromDeviceCashOrDevice(device, bs -> {
            // A snapshot that arrives after the live player has started is dropped and the preview
            // hidden, so it never covers running video.
            if (bs != null && (videoView.getPlayerView() == null || !videoView.getPlayerView().isPlay())) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses two bytes per pixel instead of four, which halves the memory for
                // the decoded image.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bitmap = ToolsBitmap.INSTANCE.decode(bs, 320, 320, options, 1920, 1080, false);
                if (bitmap == null) hide();
                else {
                    image.setImageBitmap(bitmap);
                    show(200);
                }
            }else hide();
            return Unit.INSTANCE;
        }, e -> {
            Debug.INSTANCE.err(e);
            hide();
            return Unit.INSTANCE;
        });
    }

    public void hide() {
        hide(200);
    }

    public void show(Bitmap bitmap) {
        // A null frame, as getFrame gives when nothing is playing, keeps whatever image is already
        // set.
        if (bitmap != null) image.setImageBitmap(bitmap);
        show(1);
    }

    private void hide(int duration) {
        // The ratio is updated both before and after the alpha change, so the container follows
        // the visibility and drawable the image has at each point.
        updateRatio();
        ToolsView.INSTANCE.toAlpha(image, duration, () -> {
            updateRatio();
            return Unit.INSTANCE;
        });
    }

    private void show(int duration) {
        updateRatio();
        ToolsView.INSTANCE.fromAlpha(image, duration, () -> {
            updateRatio();
            return Unit.INSTANCE;
        });
    }

    private void updateRatio() {
        // A missing or non-bitmap drawable, or an image that is not VISIBLE, gives ratio 0,0;
        // otherwise the bitmap size is used, e.g. a 320x180 bitmap gives 320,180.
        if (image.getVisibility() != View.VISIBLE || image.getDrawable() == null || !(image.getDrawable() instanceof BitmapDrawable)) {
            container.setRatio(0, 0);
        } else {
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            if (bitmap == null) container.setRatio(0, 0);
            else container.setRatio(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    public void stop() {

    }
}
