/*
 * Drives the door-open buttons of the video controller. The main button either opens door 0
 * directly or, in multi-door mode, toggles a panel of three door buttons that hides itself 10
 * seconds after being shown. A door click sends RDeviceOpenDoor to the device's URL. The door icon
 * stays selected while the request runs and for 2 seconds after success, and Door.onClick ignores
 * clicks while it is selected, so repeated taps do not send duplicate requests. Errors clear the
 * selection at once and show a snack message chosen by the exception type.
 */
package ru.brinetia.ktotam.screens._views.player.video_control_view;

import android.view.View;

import com.sup.dev.android.tools.ToolsToast;
import com.sup.dev.android.tools.ToolsView;
import com.sup.dev.android.views.views.ViewIcon;
import com.sup.dev.java.classes.Subscription;
import com.sup.dev.java.libs.debug.Debug;
import com.sup.dev.java.tools.ToolsThreads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import kotlin.Unit;

import ru.brinetia.ktotam.R;
import ru.brinetia.ktotam.controllers.api.device.RDeviceOpenDoor;
import ru.brinetia.ktotam.model.entities.MDevice;

public class LogicOpen {

    private static final int HIDE_DELAY = 10000;
    private final VideoController videoController;
    private final ViewIcon openMain;
    private final List<Door> doors = new ArrayList<>();
    private boolean isMultiDoor = false;
    /**
     * Auto-hide deadline; each showButtons moves it forward, so older timers find it not yet
     * reached. For example, shown at 0 and again at 5000 ms, the deadline is 15000: the 10000 ms
     * timer does nothing and the 15000 ms timer hides the panel.
     */
    private long hideTime;
    /**
     * Pending 2-second deselect timer; a new request cancels it so the old timer cannot clear the
     * new selection.
     */
    Subscription selectionSubscription = null;

    public LogicOpen(VideoController videoController, View vid) {
        this.videoController = videoController;
        openMain = vid.findViewById(R.id.open_main);
        doors.add(new Door(0, vid.findViewById(R.id.open_1)));
        doors.add(new Door(1, vid.findViewById(R.id.open_2)));
        doors.add(new Door(2, vid.findViewById(R.id.open_3)));
        openMain.setOnClickListener(view -> onMainButtonClicked());
    }

    public void onDeviceChanged() {
        // The main button is faded out for any device type other than DOORSTATION.
        if (videoController.getDevice().type != MDevice.Type.DOORSTATION)
            ToolsView.INSTANCE.toAlpha(openMain);
        else
            ToolsView.INSTANCE.fromAlpha(openMain);
        openMain.setEnabled(!videoController.isOnlySnapshotAndVideoButtons());
    }

    public void stop() {
        openMain.setEnabled(false);
        hideButtons();
    }

    //region Doors
    private void onMainButtonClicked() {
        if (isMultiDoor) switchButtonsVisible();
        else doors.get(0).onClick();
    }

    private void switchButtonsVisible() {
        //Визуально проверим - видно ли хоть одну дверь?
        boolean btVisible = false;
        // If any door view is currently VISIBLE, the whole panel is hidden; otherwise it is shown.
        for (Door btn : doors)
            if (btVisible || btn.view.getVisibility() == View.VISIBLE) {
                btVisible = true;
                break;
            }
        if (btVisible) hideButtons();
        else showButtons();
    }

    public void hideButtons() {
        if (!isMultiDoor) return;
        for (Door btn : doors)
            ToolsView.INSTANCE.toAlpha(btn.view, () -> {
                // The view is set to GONE only after the fade finishes, so it stops taking touches
                // only then.
                btn.view.setVisibility(View.GONE);
                return Unit.INSTANCE;
            });
    }

    private void showButtons() {
        if (!isMultiDoor) return;
        for (Door btn : doors) {
            if (btn.enable)
                ToolsView.INSTANCE.fromAlpha(btn.view);
            else
                ToolsView.INSTANCE.toAlpha(btn.view, () -> {
                    btn.view.setVisibility(View.GONE);
                    return Unit.INSTANCE;
                });
        }
        // установим задержку автоматического скрытия для панели кнопок дверей
        hideTime = System.currentTimeMillis() + HIDE_DELAY;
        ToolsThreads.INSTANCE.main(HIDE_DELAY, () -> {
            if (hideTime <= System.currentTimeMillis())
                hideButtons();
            return Unit.INSTANCE;
        });
    }

    private void sendOpenRequest(Door door) {
        MDevice device = videoController.getDevice();

        if (selectionSubscription != null) selectionSubscription.unsubscribe();
        door.setIconSelected(true);

        // With a null or empty URL no request is sent, and the icon selected just above is cleared
        // immediately.
        if (device.openDoorUrl != null && !device.openDoorUrl.isEmpty()) {
            new RDeviceOpenDoor(device.openDoorUrl)
                    .onComplete(r -> {
                        selectionSubscription = ToolsThreads.INSTANCE.main(2000, () -> {
                            door.setIconSelected(false);
                            return Unit.INSTANCE;
                        });
                        ToolsToast.INSTANCE.showSnackIfLocked(openMain, R.string.widgets_toast_open);
                        return Unit.INSTANCE;
                    })
                    .onError(e -> {
                        door.setIconSelected(false);
                        Debug.INSTANCE.logPrint(e);
                        // A TimeoutException shows the device-unavailable message; every other
                        // error shows the network-error message.
                        if (e instanceof TimeoutException)
                            ToolsToast.INSTANCE.showSnackIfLocked(openMain, R.string.app_error_not_available_device);
                        else
                            ToolsToast.INSTANCE.showSnackIfLocked(openMain, R.string.widgets_toast_error_network);
                        return Unit.INSTANCE;
                    })
                    .send();
        } else door.setIconSelected(false);
    }

    private class Door {
        private final ViewIcon view;
        private String name;
        private int icon;
        private int position;
        private int delay = 2;
        private boolean enable;

        private Door(int position, ViewIcon view) {
            this.view = view;
            this.position = position;
            // Door views start hidden, and showButtons reveals them later.
            view.setVisibility(View.GONE);
            view.setOnClickListener(v -> onClick());
        }

        public void onClick() {
            if (!isIconSelected()) {
                sendOpenRequest(this);
            }
        }


        /**
         * Door 0 in single-door mode keeps its selected state on the main button, because its own
         * view stays hidden.
         */
        private boolean isIconSelected() {
            if (position == 0 && !isMultiDoor) {
                return openMain.isIconSelected();
            } else {
                return view.isIconSelected();
            }
        }

        private void setIconSelected(boolean b) {
            if (position == 0 && !isMultiDoor) {
                openMain.setIconSelected(b);
            } else {
                view.setIconSelected(b);
            }

        }
    }
    //endregion Doors

}
