/*
 * Gives control helpers the hosted video view, its device, and a snapshot-and-video-only button
 * flag.
 */
package ru.brinetia.ktotam.screens._views.player.video_control_view;

import ru.brinetia.ktotam.model.entities.MDevice;
import ru.brinetia.ktotam.screens._views.player.video_view.VideoView;

public interface VideoController {

    boolean isOnlySnapshotAndVideoButtons();

    VideoView getVideoView();

    MDevice getDevice();

}
