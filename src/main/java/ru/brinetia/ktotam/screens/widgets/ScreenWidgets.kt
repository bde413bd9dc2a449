/*
 * Picks the relays that a door widget being set up will show. A list of devices is loaded and
 * cleaned: duplicates by id are merged, and the rest are sorted by address and cached. Each device
 * is shown as a CardRelay, with address headers when there is more than one address. Selecting and
 * unselecting cards fills selectedList up to a limit kept in ToolsStorage. onEnter writes that
 * selection through ControllerWidgets under App.WIDGETS_MODE_WIDGET_ID, which activateMode must
 * set first, and then returns that id as the activity result.
 */
package ru.brinetia.ktotam.screens.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsStorage
import com.sup.dev.android.views.screens.SLoading
import com.sup.dev.android.views.support.adapters.recycler_view.RecyclerCardAdapter
import com.sup.dev.java.tools.ToolsCollections
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.App
import ru.brinetia.ktotam.controllers.ControllerDevices
import ru.brinetia.ktotam.controllers.api.device.RDeviceGetList
import ru.brinetia.ktotam.model.entities.MDevice

class ScreenWidgets : SLoading(R.layout.screen_widgets) {

    val vRecycler: RecyclerView = findViewById(R.id.vRecycler)
    val vAdd:Button = findViewById(R.id.vAdd)
    val adapter = RecyclerCardAdapter()
    val selectedList = ArrayList<MDevice>()
    /**
     * Read once when the screen is made. With the default 0, nothing can be selected and vAdd
     * stays disabled.
     */
    var MAX_RELAY_ON_WIDGET_COUNT = ToolsStorage.getInt("ControllerWidgets.setWidgetCellsCount", 0)

    init {

        setNavigationAllowed(false)
        setNavigationVisible(false)
        setNavigationShadowAvailable(false)
        setForceBackIcon(true)
        setTitle(R.string.widgets_title)
        setTextEmpty(R.string.widgets_empty)

        vRecycler.layoutManager = LinearLayoutManager(context)
        vRecycler.adapter = adapter


        vAdd.setOnClickListener{ onEnter() }
        updateEnterEnabled()
        reload()

    }

    /**
     * The selection is cleared on every load, so a retry starts from nothing.
     */
    fun reload() {
        selectedList.clear()
        adapter.clear()
        setState(SLoading.State.PROGRESS)

        RDeviceGetList()
                .setIgnoreNowAuthorizedAccessExceptionCallback(false)
                .onResponse { response ->
                    val devices = ArrayList<MDevice>()

                    // Removes duplicates by id and keeps the first one seen. If any copy is an
                    // owner, the kept copy becomes an owner: entries A(owner=false) and
                    // A(owner=true) give one A with owner=true.
                    for (d in response.devicesList) {
                        var contains = false
                        for (dDub in devices)
                            if (dDub.id == d.id) {
                                if (!dDub.isOwner && d.isOwner) dDub.isOwner = true
                                contains = true
                                break
                            }
                        if (!contains)
                            devices.add(d)
                    }

                    // Sorting by address keeps each address's devices next to each other;
                    // addAddressTitles needs this to put one header before each group.
                    ToolsCollections.sort(devices){d1, d2-> ControllerDevices.getAddress(d1).compareTo(ControllerDevices.getAddress(d2))}
                    ControllerDevices.replaceCash(devices)

                    for (d in devices)
                        adapter.add(CardRelay(this, d))

                    addAddressTitles()
                    setState(if (devices.isEmpty()) SLoading.State.EMPTY else SLoading.State.NONE)
                }
                .onError { setState(SLoading.State.ERROR) }
                .send()

    }

    /**
     * A device's place in the selection, which onEnter uses as its relay index on the widget.
     */
    fun getDeviceIndex(m:MDevice): Int? =
            if(selectedList.contains(m)) selectedList.indexOf(m) else null


    //
    //
    // Adapter List
    //
    //

    fun onEnter() {

        if(selectedList.isEmpty()) return

        // Slot i on the widget gets selectedList[i], so the order of selection is the order of the
        // relays.
        ControllerWidgets.setRelaysCount(App.WIDGETS_MODE_WIDGET_ID, selectedList.size)

        for(i in 0 until selectedList.size)
            ControllerWidgets.setRelay(
                App.WIDGETS_MODE_WIDGET_ID, i, selectedList[i].id, selectedList[i].name)

        WidgetDoors1x1.updateAppWidget(App.WIDGETS_MODE_WIDGET_ID)

        val intent = Intent()
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, App.WIDGETS_MODE_WIDGET_ID)
        // A RESULT_OK that carries EXTRA_APPWIDGET_ID is how the widget setup activity reports
        // that the widget was set up.
        SupAndroid.activity?.setResult(Activity.RESULT_OK, intent)
        SupAndroid.activity?.finish()
        Navigator.remove(this)
    }


    fun addAddressTitles() {
        // Old headers are removed first, so running this again does not add them twice.
        adapter.remove(CardAddress::class)

        val addressList = ArrayList<String>()
        for (c in adapter.get(CardRelay::class)) {
            val address = ControllerDevices.getAddress(c.mDevice)
            if (!addressList.contains(address)) {
                addressList.add(address)
                // Inserted at the card's current index, which puts the header just before the
                // first card of each new address.
                adapter.add(adapter.indexOf(c), CardAddress(address))
            }
        }

        // A single address needs no header, so the headers added above are removed again.
        if (addressList.size < 2)
            adapter.remove(CardAddress::class)

    }


    //
    //
    // Adapter Elements
    //
    //

    override fun onReloadClicked() {
        reload()
    }

    fun onSelected(device: MDevice) {
        // At the limit, the tap is ignored, but the cards are still refreshed so they show the
        // selection as it is.
        if(selectedList.size != MAX_RELAY_ON_WIDGET_COUNT) selectedList.add(device)
        adapter.updateAll()
        updateEnterEnabled()
    }

    fun onUnselected(device: MDevice) {
        // Later devices move down one place, so their relay indexes from getDeviceIndex go down by
        // one.
        selectedList.remove(device)
        adapter.updateAll()
        updateEnterEnabled()
    }

    fun updateEnterEnabled() {
        val cells = MAX_RELAY_ON_WIDGET_COUNT
        val devices = selectedList.size
        // The button is enabled for 1 to the limit of selected devices: a limit of 3 allows 1, 2
        // or 3, and a limit of 0 never enables it.
        vAdd.isEnabled = devices in 1..cells
    }

    companion object {
        fun activateMode(widgetId: Int) {
            App.WIDGETS_MODE = true
            App.WIDGETS_MODE_WIDGET_ID = widgetId
        }
    }



}
