/*
 * Gives access to the KClass of EventBluetoothScoStateChanged through a plain function call.
 */
package ru.brinetia.ktotam.app.migrator

import com.sup.dev.android.models.EventBluetoothScoStateChanged

object KOTLIN_MIGRATOR {


    fun kclass_EventBluetoothScoStateChanged ()= EventBluetoothScoStateChanged::class

}
