/*
 * Loads the MDevice for a MAC through the RDeviceGetByMac request. On error the failure is logged
 * and the callback is never called.
 */
package ru.brinetia.ktotam.controllers.call

import com.sup.dev.java.classes.loaders.Loader
import com.sup.dev.java.libs.debug.err

import ru.brinetia.ktotam.controllers.api.device.RDeviceGetByMac
import ru.brinetia.ktotam.model.entities.MDevice

class LoaderDevice(private val deviceMac:String) : Loader<MDevice>() {

    public override fun load(callback: (MDevice?) -> Unit) {
        RDeviceGetByMac(deviceMac)
                .onResponse { callback(it.mDevice) }
                .onError{ err(it) }
                .send()
    }
}
