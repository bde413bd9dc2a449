/*
 * Caches the device list as one JSON array string in ToolsStorage and rebuilds MDevice objects
 * from it. replaceCash overwrites the whole cache and then posts EventDevicesCashUpdate. getCash,
 * getNameByMac and isOwner each read and parse storage again on every call, so they see whatever
 * the last replaceCash wrote. The getAddress overloads format an address with language-dependent
 * word order.
 */
package ru.brinetia.ktotam.controllers

import com.sup.dev.android.tools.ToolsAndroid
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.tools.ToolsStorage
import com.sup.dev.java.libs.eventBus.EventBus
import com.sup.dev.java.libs.json.Json
import com.sup.dev.java.libs.json.JsonArray

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.model.entities.MApartment
import ru.brinetia.ktotam.model.entities.MDevice
import ru.brinetia.ktotam.model.events.EventDevicesCashUpdate

object ControllerDevices {


    /**
     * Storage key for the whole array; the keys below name fields inside each device's JSON
     * object.
     */
    private const val KEY_CASH = "ControllerDevices_KEY_CASH"
    private const val KEY_CASH_ID = "KEY_CASH_ID"
    private const val KEY_CASH_MAC = "KEY_CASH_MAC"
    private const val KEY_CASH_NAME = "KEY_CASH_NAME"
    private const val KEY_CASH_IS_OWNER = "KEY_CASH_IS_OWNER"
    private const val KEY_CASH_STREET = "KEY_CASH_STREET"
    private const val KEY_CASH_BUILDING = "KEY_CASH_BUILDING"

    fun replaceCash(devices: ArrayList<MDevice>) {
        val array = JsonArray()
        for (d in devices)
            array.put(
                Json()
                    .put(KEY_CASH_ID, d.id)
                    .put(KEY_CASH_MAC, d.mac)
                    .put(KEY_CASH_NAME, d.name)
                    .put(KEY_CASH_IS_OWNER, d.isOwner)
                    .put(KEY_CASH_STREET, d.streetName)
                    .put(KEY_CASH_BUILDING, d.buildingNumber)
            )

        // Stored before the event is posted, so listeners that call getCash already get the new
        // list.
        ToolsStorage.put(KEY_CASH, array.toString())

        EventBus.post(EventDevicesCashUpdate())
    }

    fun getCash(): ArrayList<MDevice> {
        val devices = ArrayList<MDevice>()

        val text = ToolsStorage.getString(KEY_CASH, "")
        val array = JsonArray(text!!)
        for (j in array.jsons) {
            val d = MDevice()
            // A missing field falls back to an empty string, or false for the owner flag.
            d.id = j!!.getString(KEY_CASH_ID, "")
            d.mac = j.getString(KEY_CASH_MAC, "")
            d.name = j.getString(KEY_CASH_NAME, "")
            d.isOwner = j.getBoolean(KEY_CASH_IS_OWNER, false)
            d.streetName = j.getString(KEY_CASH_STREET, "")
            d.buildingNumber = j.getString(KEY_CASH_BUILDING, "")
            devices.add(d)
        }

        return devices
    }


    /**
     * Returns the name of the first cached device whose mac matches; a null mac or no match gives
     * null.
     */
    fun getNameByMac(mac: String?): String? {
        if (mac == null) return null
        for (d in getCash())
            if (d.mac != null && d.mac == mac)
                return d.name
        return null
    }

    /**
     * True if at least one cached device is marked as owned.
     */
    fun isOwner(): Boolean {
        for (d in getCash())
            if (d.isOwner)
                return true
        return false
    }

    fun getAddress(device: MDevice): String {
        // The language code is compared to "EN" ignoring case; English passes building then street
        // to the same format string, other languages pass street then building.
        return if(ToolsAndroid.getLanguageCode().equals("EN",true))
            ToolsResources.s(R.string.devices_address, device.buildingNumber, device.streetName)
        else
            ToolsResources.s(R.string.devices_address, device.streetName, device.buildingNumber)
    }

    /**
     * Same ordering rule as the device overload, with the apartment number always passed last.
     */
    fun getAddress(apartment: MApartment): String {
        return if (ToolsAndroid.getLanguageCode().equals("EN",true))
            ToolsResources.s(
                R.string.devices_address_apartment,
                apartment.buildingNumber,
                apartment.streetName,
                apartment.apartmentNumber
            )
        else
            ToolsResources.s(
                R.string.devices_address_apartment,
                apartment.streetName,
                apartment.buildingNumber,
                apartment.apartmentNumber
            )
    }

}
