// Stand-in for com.sup.dev's event classes posted by the library through EventBus.
package com.sup.dev.android.models

/** Posted when Bluetooth SCO audio connects (active) or disconnects. */
class EventBluetoothScoStateChanged(val active: Boolean)

/** Posted by SActivity when the configuration (e.g. orientation) changes. */
class EventConfigurationChanged

/** Posted when a headset/media button is pressed. */
class EventMediaButtonPress
