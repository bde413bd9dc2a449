/*
 * Receives Firebase push messages and passes each RemoteMessage to ControllerPushGoogle.onPush,
 * run through ToolsThreads.main.
 */
package ru.brinetia.ktotam.controllers.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.sup.dev.java.tools.ToolsThreads

class GoogleNotificationsReceiver : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        ToolsThreads.main { ControllerPushGoogle.onPush(remoteMessage) }
    }

}
