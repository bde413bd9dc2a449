/*
 * Runs one incoming SIP intercom call from its push to its teardown. Construction registers the
 * SIP account from cached settings, shows the call screen or a notification, and asks the server
 * for fresh settings, registering again if they differ. The listener's invite goes to handleCall,
 * which redirects video and sets up audio. accept() marks the call accepted and answers once the
 * local video SDP is ready, possibly later from the video callback. release() runs at most once
 * and tears down the SIP call, registration, UI, bell and the ControllerCall entry; cancel(), the
 * invite timeout, accept errors and the audio timeout all end there.
 */
package ru.brinetia.ktotam.controllers.call

import android.os.Build

import com.dev.media.entities.sdp.SdpInEntity
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.logic.call.`in`.SipInCall
import com.dev.support.BewardSip
import com.dev.support.CallListener
import com.dev.support.media.audio.ControllerAudio
import com.dev.support.media.video.ControllerVideo
import com.dev.support.settings.SipSettings
import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.models.EventMediaButtonPress
import com.sup.dev.android.tools.ToolsMediaButton
import com.sup.dev.android.tools.ToolsToast
import com.sup.dev.java.libs.debug.err
import com.sup.dev.java.libs.debug.info
import com.sup.dev.java.libs.eventBus.EventBus
import com.sup.dev.java.tools.ToolsThreads

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.ControllerDebug
import ru.brinetia.ktotam.controllers.api.users.RUsersGetSipAccount
import ru.brinetia.ktotam.controllers.notifications.ControllerNotifications
import ru.brinetia.ktotam.controllers.push.ControllerPush
import ru.brinetia.ktotam.screens.call.ActivityCall

/**
 * One instance per incoming call: sip picks the cached settings and the server request, mac keys
 * the device loaders, and time is the push's server timestamp used for the missed-call
 * notification.
 */
class Call(
        private val sip: String,
        val mac: String,
        val time: Long) {

    var sipCall: SipInCall? = null
    var localSDPVideo: String? = null
    var remoteSDP: SdpInEntity? = null
    /**
     * Creation time in ms, used to tag logs and passed to ActivityCall.start.
     */
    val callKey = System.currentTimeMillis()
    val loaderDevice = LoaderDevice(mac)
    val loaderSnapshot = LoaderSnapshot(loaderDevice)
    val loaderName = LoaderName(mac, loaderDevice)

    var callActivity: ActivityCall? = null
    var callNotification: CallNotification? = null
    /**
     * Starts as ControllerCall's cached settings and may be null; requestSipSettings replaces it
     * only when the server returns different values.
     */
    var sipSettings: SipSettings? = ControllerCall.getSipSettingsFor(sip)
        private set

    private val callListener = CallListener()

    var isCallAccepted = false
        private set
    var isCallStarted = false
        private set

    /**
     * Set once onCall fires, so the invite timeout can tell "no invite arrived" from "invite
     * arrived but was not answered".
     */
    private var inviteWasAccepted = false
    private var isCallCanceled = false
    private var isMissedCallShowed = false
    /**
     * Makes acceptFromNotification run once, so repeated taps or button presses cannot start a
     * second activity.
     */
    private var isCallAcceptedFromNotification = false
    /**
     * Set when the server returned new settings; after the last registration retry fails, the
     * server error is shown at once only if this is true.
     */
    private var sipSettingsWasReload = false
    /**
     * Otherwise the error is deferred here until the server response shows the settings were
     * unchanged.
     */
    private var willShowRegistrationError = false
    private var released = false

    private var sipAccount: SipAccountEntity? = null

    /**
     * Stays 0 for a second call, whose bell is never played; stopBell receives it either way.
     */
    private var bellKey: Long = 0

    /**
     * Timestamp of the latest sipRegistration; each attempt's callbacks compare their captured
     * key, so retries and timeouts of a superseded registration do nothing.
     */
    private var sipRegistrationKey = 0L

    var sipCallStartTime = 0L

    /**
     * Lives until release unsubscribes; on Android P and later, presses are ignored until an
     * activity is attached.
     */
    private val eventBus = EventBus.subscribe(EventMediaButtonPress::class) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && callActivity == null ) return@subscribe
        if (!isCallAccepted) {
            info("XCall Call[$callKey] accept by media button sip[$sip] mac[$mac]")
            // A second call, or a call shown only as a notification, has no activity yet, so it
            // goes through acceptFromNotification, which starts one before accepting.
            if (ControllerCall.isSecondCall(this) || callActivity == null) {
                acceptFromNotification()
            } else {
                accept()
            }
        }
    }

    /**
     * The listener is set before registering so the invite has a handler; registration starts only
     * when cached settings exist, otherwise it waits for requestSipSettings.
     */
    init {
        info("XCall Call[$callKey] start sip[$sip] mac[$mac]")
        initCallListener()
        // Called with an empty callback, so its result is not used here.
        loaderSnapshot.get { }
        if(sipSettings != null) sipRegistration()
        showGui()
        requestSipSettings()
    }

    fun getSip() = sip

    private fun showGui(){
        info("XCall Call[$callKey] showGui")
        // A second call never starts the activity, so it needs no wait and goes straight to the
        // notification.
        var delay = 1000L
        if(!ControllerCall.isSecondCall(this)) {
            bellKey = ControllerCall.playBell(this)
            ActivityCall.start(callKey) {
                if (it.call == this) callActivity = it
            }
        }else delay = 0

        ToolsThreads.main(delay) {
            // The media-button listener is started once across calls and needs Lollipop and an app
            // context.
            if (!ToolsMediaButton.isStarted() && SupAndroid.appContext != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ToolsMediaButton.start(SupAndroid.activity ?: SupAndroid.appContext!!)
            }
        }
        // The first call waits 1000 ms for its activity to attach. The notification is shown only
        // if none did and the call was not released meanwhile.
        ToolsThreads.main(delay) {
            if (callActivity == null && !released) {
                info("XCall Call[$callKey] show call notification")
                callNotification = CallNotification(this).apply { show() }
            }
        }
    }

    //
    //  SIP
    //

    private fun initCallListener() {
        //
        //  SIP Call Listener
        //
        callListener.setOnCall {
            info("XCall Call[$callKey] onCall")
            handleCall(it)
            inviteWasAccepted = true
            // Time the invite arrived, not when the call was answered.
            sipCallStartTime = System.currentTimeMillis()
        }
        callListener.setOnCallCancel {
            info("XCall Call[$callKey] onCancel")
            release()
            // A remote cancel releases first and then reports a missed call; showMissedCall guards
            // against showing it twice.
            showMissedCall()
        }
        callListener.setOnCallFinish {
            info("XCall Call[$callKey] onFinish")
            release()
        }
    }

    /**
     * With the default of 3, there are up to four attempts, 1000 ms apart. Each attempt also
     * schedules its own invite timeout, and the new key makes only the latest one count.
     */
    private fun sipRegistration(retryCount: Int = 3) {
        if(released) return
        val registrationKey = System.currentTimeMillis()
        sipRegistrationKey = registrationKey

        // Both callers reach this only with sipSettings set: init checks it and onResponse assigns
        // it first.
        sipAccount = sipSettings!!.asSipAccountEntity()
        info("XCall Call[$callKey] sipRegistration uri: ${sipAccount?.uri}")

        BewardSip.registrate(
                sipAccount!!,
                callListener,
                error = { acc, ex ->
                    if(registrationKey != sipRegistrationKey || released) return@registrate

                    info("XCall Call[$callKey] onError acc: ${acc.uri}; ex[$ex]")
                    err(ex)
                    if(retryCount == 0){
                        // Retries are exhausted here, but the call is not released; the invite
                        // timeout still ends it later.
                        if(sipSettingsWasReload) {
                            ControllerNotifications.showSipServerError()
                        }else{
                            willShowRegistrationError = true
                        }
                    }else ToolsThreads.main(1000){
                        if(registrationKey != sipRegistrationKey || released) return@main
                        sipRegistration(retryCount-1)
                    }
                })

        //
        //  Give up if no invite arrives in time
        //
        ToolsThreads.main(WAIT_FOR_INVITE_TIME) {
            // No invite means error and release; an invite that was neither accepted nor canceled
            // leaves the call open and shows a missed-call notification.
            if(registrationKey != sipRegistrationKey || released) return@main
            if (!inviteWasAccepted) {
                info("XCall Call[$callKey] timeout")
                ControllerNotifications.showAcceptError()
                release()
            }else if(!isCallAccepted && !isCallCanceled){
                showMissedCall()
            }
        }
    }

    private fun handleCall(_sipCall: SipInCall) {
        sipCall = _sipCall
        // The remote SDP is taken before video redirection starts.
        remoteSDP = _sipCall.sipSubscriber.sdp

        ControllerVideo.startRedirectVideo(_sipCall) {
            localSDPVideo = it
            callActivity?.startEarlyMedia()
            info("XCall Call[$callKey] handleCall startRedirectVideo isCallAccepted[$isCallAccepted]")
            // If the user accepted before the local video SDP existed, answering happens here.
            if(isCallAccepted) acceptNow()
        }

        // Does nothing until an activity is attached; accept() calls it again.
        initAudio()
    }

    private fun requestSipSettings() {
        info("XCall Call[$callKey] requestSipSettings")
        RUsersGetSipAccount(sip)
                .onNotAuthorizedError {
                    info("XCall Call[$callKey] requestSipSettings: onNotAuthorizedError ex[$it]")
                    // Not authorized marks the call canceled and releases it, which also stops the
                    // missed-call path.
                    cancel()
                }
                .onResponse { response ->
                    val new = response.mSip
                    // All four fields equal means the current registration is kept and nothing is
                    // re-registered.
                    if(sipSettings != null && sipSettings!!.login == new.username &&
                                                sipSettings!!.password == new.password &&
                                                sipSettings!!.address == new.host &&
                                                sipSettings!!.port == new.port) {
                        // Shows a server error deferred by sipRegistration, since reloading could
                        // not fix it.
                        if(willShowRegistrationError) ControllerNotifications.showSipServerError()
                        return@onResponse
                    }
                    info("XCall Call[$callKey] requestSipSettings: new settings!")
                    sipSettingsWasReload = true
                    sipSettings = SipSettings()
                    sipSettings!!.login = new.username
                    sipSettings!!.password = new.password
                    sipSettings!!.address = new.host
                    sipSettings!!.port = new.port

                    // The debug override replaces the server values before they are cached.
                    if (ControllerDebug.SIP_DEBUG_ENABLED) sipSettings = ControllerDebug.getDebugSipSettings()

                    ControllerCall.addSipSettings(sip, sipSettings!!)

                    // Registering again renews the key, cancelling the previous attempt's retries
                    // and timeout.
                    sipRegistration()
                }
                .onError {
                    info("XCall Call[$callKey] requestSipSettings: error ex[$it]")
                    // Without cached settings there is no registration, so no invite can come.
                    if (sipSettings == null) {
                        ControllerNotifications.showAcceptError()
                        release()
                    }
                }
                .send()
    }

    /**
     * Blocks any later missed-call notification without showing one.
     */
    fun lockMissCallNotification() {
        isMissedCallShowed = true
    }

    /**
     * Shown at most once per call, and never after lockMissCallNotification.
     */
    fun showMissedCall() {
        if (isMissedCallShowed) return
        isMissedCallShowed = true

        loaderDevice.get {
            var deviceName = ""
            if (it != null) deviceName = it.name ?: ""

            // The push's server time is moved onto the local clock by the offset. An unknown device
            // gets an empty name.
            ControllerNotifications.showMissedCall(deviceName, time + ControllerPush.pushServerTimeDif)
        }
    }

    //
    //  Lifecycle
    //

    fun cancel() {
        // Marks the call canceled before the shared teardown; a second call returns at once.
        if (isCallCanceled) return
        isCallCanceled = true
        release()
    }

    fun release() {
        // release is reached from many callbacks, so this guard makes teardown run once.
        if (released) return
        released = true
        eventBus.unsubscribe()
        info("XCall Call[$callKey] release")

        // When a SIP call exists, the registration is removed only after its cancel completes,
        // whether it succeeded or failed; otherwise it is removed at once.
        if(sipCall == null){
            removeRegistration()
        }else{
            sipCall!!.cancel(
                    {
                        info("XCall Call[$callKey] canceled")
                        removeRegistration()
                    },{
                        info("XCall Call[$callKey] cancel error [$it]")
                        removeRegistration()
                    })
        }

        //
        //  Release and remove all objects
        //
        if (callActivity != null) callActivity!!.releaseAndFinish()
        if (callNotification != null) callNotification!!.cancel()
        if (sipCall != null) ControllerAudio.onCallEnd(sipCall!!)
        if (sipCall != null) ControllerVideo.onCallEnd(sipCall!!)
        // For a second call this receives 0, as no bell was played.
        ControllerCall.stopBell(bellKey)
        ControllerCall.clearCall(this)
        sipCall = null.also { info("XCall Call[$callKey] release sipCall = null") }
        callNotification = null
    }

    private fun removeRegistration(){
        sipAccount?.also {
            BewardSip.removeRegistration(
                    it,
                    {
                        info("XCall Call[$callKey] registration removed; acc: ${it.uri}")
                    },
                    { acc, ex ->
                        info("XCall Call[$callKey] registration NOT REMOVED; acc: ${acc.uri}")
                        err(ex)
                    })
        }
    }

    fun acceptFromNotification() {
        if (isCallAcceptedFromNotification) return
        isCallAcceptedFromNotification = true
        info("XCall Call[$callKey] acceptFromNotification")

        if (callActivity == null) {
            // Other calls are released before this call's activity is started.
            ControllerCall.releaseOthers(this)
            info("XCall Call[$callKey] start activity")
            ActivityCall.start(callKey) {
                // Activities started for other calls are ignored.
                if (it.call != this) return@start
                callActivity = it
                accept()
            }
        } else {
            accept()
        }
    }

    /**
     * Needs both the SIP call and the activity window. It is called from handleCall and from
     * accept, so whichever comes second sets the audio up; a failure releases the call.
     */
    private fun initAudio() {
        if(sipCall == null || callActivity == null) return
        try {
            ControllerAudio.onCall(sipCall!!, callActivity!!.window)
        } catch (e: Exception) {
            onErrorAccept(e)
        }
    }

    /**
     * Callers reach this only with an activity attached, as callActivity is dereferenced with !!.
     */
    fun accept() {

        initAudio()

        info("XCall Call[$callKey] accept")

        ControllerCall.stopBell(bellKey)

        ControllerCall.releaseOthers(this)

        callActivity!!.onCallAccepted()

        isCallAccepted = true

        if (callNotification != null) callNotification!!.cancel()
        // While the local video SDP of a call with video is not ready, the video-ready callback in
        // handleCall accepts.
        if (sipCall != null && (localSDPVideo != null || sipCall!!.videoSocket == null)) {
            acceptNow()
        }else{
            info("XCall Call[$callKey] can't acceptNow sipCall or localSDPVideo is null")
        }
    }

    /**
     * On success the call is marked started and audio begins; its receive-audio timeout callback
     * releases the call.
     */
    private fun acceptNow(){
        info("XCall Call[$callKey] acceptNow")
        sipCall!!.accept(
                {
                    isCallStarted = true
                    ControllerAudio.onCallAccept(sipCall!!) {
                        onErrorRecvAudioTimeout()
                    }
                    info("XCall Call[$callKey] call accepted")
                    if (callActivity != null) callActivity!!.onCallStarted()
                }
        ) {
            onErrorAccept(it)
        }
    }

    /**
     * Each accept failure logs the error, shows the same toast and releases the call.
     */
    private fun onErrorAccept(error: Exception) {
        err(error)
        info("XCall Call[$callKey] accept error [$error]")
        ToolsToast.show(R.string.call_error_accept)
        release()
    }

    /**
     * Shows the accept-error toast, then releases.
     */
    private fun onErrorRecvAudioTimeout() {
        info("XCall Call[$callKey] error [RecvAudioTimeout]")
        ToolsToast.show(R.string.call_error_accept)
        release()
    }

    companion object {

        /**
         * 30000 ms, counted from each registration attempt until an invite must have arrived.
         */
        val WAIT_FOR_INVITE_TIME = 30000L

    }


}
