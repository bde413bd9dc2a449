/*
 * Binds one device card: it shows the device address, name and a camera or door-station icon, and
 * loads a preview snapshot through ControllerArchive. The snapshot is loaded asynchronously, so
 * the image starts as the empty-photo placeholder and goes back to it when the callback gets a
 * null bitmap or the error callback fires. The screenshot container's weight depends on
 * orientation, and a click on the whole card calls the supplied onClick.
 */
package ru.brinetia.ktotam.screens.device_list

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.sup.dev.android.tools.ToolsAndroid
import com.sup.dev.android.views.cards.Card
import com.sup.dev.java.libs.debug.err
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.ControllerDevices
import ru.brinetia.ktotam.controllers.archive.ControllerArchive
import ru.brinetia.ktotam.model.entities.MDevice

class CardDevice(val device: MDevice, val onClick: () -> Unit) : Card(R.layout.screen_device_list_card_device) {

    override fun bindView(view: View) {
        val image = view.findViewById<ImageView>(R.id.image)
        val type = view.findViewById<ImageView>(R.id.type)
        val name = view.findViewById<TextView>(R.id.name)
        val vScreenshotContainer = view.findViewById<View>(R.id.vScreenshotContainer)

        view.findViewById<TextView>(R.id.text).text = ControllerDevices.getAddress(device)

        val lp = vScreenshotContainer.layoutParams as LinearLayout.LayoutParams
        // The weight is 1 in portrait and 4 in landscape, so in landscape the screenshot container
        // gets a larger share of the row.
        lp.weight =
            if (ToolsAndroid.isScreenPortrait()) 1f else 4f


        view.setOnClickListener { onClick.invoke() }
        // The placeholder is set before the asynchronous load, so the image never keeps an earlier
        // bitmap while the snapshot callback is pending.
        image.setImageResource(R.drawable.img_empty_photo_background)

        name.text = device.name

        // Any type other than CAMERA gets the door-station icon.
        if (device.type == MDevice.Type.CAMERA)
            type.setImageResource(R.drawable.ic_camera_36dp)
        else
            type.setImageResource(R.drawable.ic_door_station_36dp)

        ControllerArchive.getSnapshotFromDeviceCashOrDeviceMini(device, { bitmap ->
            if (bitmap != null)
                image.setImageBitmap(bitmap)
            else
                image.setImageResource(R.drawable.img_empty_photo_background)
        }, {
            err(it)
            image.setImageResource(R.drawable.img_empty_photo_background)
        })
    }

}
