/*
 * Forwards Firebase instance-ID token refresh callbacks to ControllerPushGoogle.onTokenRefresh,
 * without touching the token here.
 */
package ru.brinetia.ktotam.controllers.push

import com.google.firebase.iid.FirebaseInstanceIdService

class GoogleNotificationsService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        ControllerPushGoogle.onTokenRefresh()
    }
}
