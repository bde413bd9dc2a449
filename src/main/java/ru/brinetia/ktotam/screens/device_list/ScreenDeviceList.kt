package ru.brinetia.ktotam.screens.device_list

import android.view.View
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.views.screens.SLoadingRecycler
import com.sup.dev.android.views.splash.SplashMenu
import com.sup.dev.java.libs.eventBus.EventBus

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.ControllerDevices
import ru.brinetia.ktotam.controllers.api.device.RDeviceGetList
import ru.brinetia.ktotam.model.entities.MDevice
import ru.brinetia.ktotam.model.events.EventDeviceAdd
import ru.brinetia.ktotam.screens.add_address.ScreenAddNewAddress
import ru.brinetia.ktotam.screens.receive_invite.ScreenReceiveInvite
import ru.brinetia.ktotam.screens.video.ScreenVideo

/**
 * The home tab: the resident's devices, each opening the video screen, and the button that adds an
 * address (by its activation key or by an invitation QR).
 */
class ScreenDeviceList() : SLoadingRecycler<CardDevice, MDevice>() {

    private val eventBus = EventBus.subscribe(EventDeviceAdd::class) { reload() }

    /**
     * The last loaded list; the video screen pages through it.
     */
    private var devices = ArrayList<MDevice>()

    init {

        setHasToolbarBackIcon(false)
        setTitle(R.string.devices_title)
        setTextErrorNetwork(R.string.app_error_internet)
        setTextRetry(R.string.app_repeat)

        vFab!!.visibility = View.VISIBLE
        vFab!!.setImageResource(R.drawable.ic_add_white_24dp)
        vFab!!.setOnClickListener {
            SplashMenu()
                    .add(ToolsResources.s(R.string.add_address)) { Navigator.to(ScreenAddNewAddress()) }
                    .add(ToolsResources.s(R.string.auth_receive_invite)) { Navigator.to(ScreenReceiveInvite()) }
                    .asSheetShow()
        }

        adapter.showLoadingCard = false
        adapter.setBottomLoader { onLoad, _ ->
            reloadDevices(onLoad)
            // The whole list arrives in one request.
            adapter.lockBottom()
        }

    }

    override fun classOfCard() = CardDevice::class

    override fun map(item: MDevice) = CardDevice(item) { Navigator.to(ScreenVideo(item, devices)) }

    private fun reloadDevices(onLoad: (Array<MDevice>?) -> Unit) {
        RDeviceGetList()
                .onResponse { response ->
                    // Duplicate ids are merged as in ScreenWidgets: owned if any copy is owned.
                    val list = ArrayList<MDevice>()
                    for (d in response.devicesList) {
                        val dub = list.find { it.id == d.id }
                        if (dub == null) list.add(d) else if (d.isOwner) dub.isOwner = true
                    }
                    list.sortBy { ControllerDevices.getAddress(it) }
                    ControllerDevices.replaceCash(list)
                    devices = list
                    onLoad(list.toTypedArray())
                }
                .onError { onLoad(null) }
                .send()
    }
}
