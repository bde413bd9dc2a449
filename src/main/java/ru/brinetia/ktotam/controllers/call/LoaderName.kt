/*
 * Gives the device name from ControllerDevices when it is known, otherwise from LoaderDevice,
 * passing null if the loaded device is null. A failed request leaves the callback uncalled.
 */
package ru.brinetia.ktotam.controllers.call

import com.sup.dev.java.classes.loaders.Loader

import ru.brinetia.ktotam.controllers.ControllerDevices

class LoaderName(private val deviceMac:String, private val loaderDevice: LoaderDevice) : Loader<String>() {

    override fun load(callback: (String?) -> Unit) {
        val name = ControllerDevices.getNameByMac(deviceMac)
        if(name != null) {
            callback(name)
        }else {
            loaderDevice.load {
                callback(it?.name)
            }
        }
    }

}
