/*
 * Drives the app's sign-in, registration and session-ending flows end to end under Robolectric,
 * checking the screen shown, ControllerUser's id, toasts, dialogs and the server's log from
 * Main.log(). setUp resets the navigator, the in-memory user and the cookie store, so each test
 * starts like a new process, and tearDown stops the server. The helpers build on each other.
 * start() launches AppActivity, waitFor checks which screen ends up current, and toSmsScreen and
 * enterCode type the phone and the code. The code is read back from the server's /_stub/sms
 * endpoint, and logIn chains these steps to reach ScreenDeviceList.
 */
package ru.brinetia.ktotam.auth

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.Status
import com.sup.dev.android.libs.http.ToolsHttpCookieAndroid
import com.sup.dev.android.libs.screens.Screen
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsStorage
import com.sup.dev.java.libs.json.Json
import org.json.JSONObject
import com.sup.dev.java.libs.eventBus.EventBus
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config
import ru.brinetia.ktotam.AppHost
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.AppActivity
import ru.brinetia.ktotam.controllers.ControllerUser
import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.ApiExceptionKtoTam
import ru.brinetia.ktotam.screens.app_settings.ScreenSettings
import ru.brinetia.ktotam.screens.auth.*
import ru.brinetia.ktotam.screens.device_list.ScreenDeviceList
import ru.brinetia.ktotam.model.events.EventSmsReader
import ru.brinetia.ktotam.screens.menu.ScreenMenu
import ru.brinetia.ktotam.screens.receive_invite.ScreenReceiveInvite
import ru.brinetia.ktotam.screens.splash.ScreenPrivatePolicy
import stubs.server.Main
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.time.Duration

/** J1–J8, J11–J13 and the rules they rest on, through the app's screens against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {

    /**
     * Assigned in setUp; http() builds its request URLs from server.url().
     */
    private lateinit var server: Main
    /**
     * Set only by start(). A test that finishes the activity must call start() again before
     * touching it, as j2 does.
     */
    private lateinit var activity: AppActivity

    @Before
    fun setUp() {
        // Runs before any screen exists, because start() and http() both need a running server.
        server = AppHost.startServers()
        // A new process: no screens, no user in memory, no cookies.
        Navigator.removeAll(Screen::class)
        ControllerUser.user = null
        ToolsHttpCookieAndroid.clear()
    }

    @After
    fun tearDown() = server.stop()

    // ---- helpers

    private fun start(acceptedPolicy: Boolean = true) {
        // Storing the flag before startApp makes the app skip the policy screen. j1 passes false
        // to see that screen.
        if (acceptedPolicy) ToolsStorage.put(ScreenPrivatePolicy.KEY_PRIVACY_SHOW, true)
        activity = AppHost.startApp()
        // The bound is 3000 ms and the condition is only "no longer ScreenStart". Callers still
        // use waitFor for the screen they actually expect.
        AppHost.idle(3000) { Navigator.getCurrent() !is ScreenStart }
    }

    /**
     * The reified T lets the `is T` check work at runtime. On failure, the message names the
     * current screen and the latest toast, which shows where a flow stopped.
     */
    private inline fun <reified T> waitFor(millis: Long = 8000): T {
        AppHost.idle(millis) { Navigator.getCurrent() is T }
        val current = Navigator.getCurrent()
        assertTrue("shown: $current, toast: ${ShadowToast.getTextOfLatestToast()}", current is T)
        return current as T
    }

    /**
     * performClick returns true only when a click listener ran, so a view with no handler fails
     * here. It does not fail later on an unrelated assert.
     */
    private fun click(view: View) {
        assertTrue(view.performClick())
        AppHost.idle(300)
    }

    /**
     * The format arguments are spread only when some are given. For example,
     * s(R.string.app_message_single_device, "Sidorov Pyotr Andreevich") fills that name into the
     * string.
     */
    private fun s(res: Int, vararg args: Any): String =
            if (args.isEmpty()) RuntimeEnvironment.getApplication().getString(res) else RuntimeEnvironment.getApplication().getString(res, *args)

    /**
     * Depth-first search that tests the view itself before its children and returns the first
     * match. It returns null if no view in the tree passes.
     */
    private fun find(view: View, test: (View) -> Boolean): View? {
        if (test(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
        return null
    }

    /** The shown dialog's view whose text is [text]. */
    private fun inDialog(text: String): View? = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed()
            .firstNotNullOfOrNull { d -> find(d.window!!.decorView) { it is TextView && it.text.toString() == text } }

    /**
     * A missing text fails the test with an AssertionError naming that text, rather than a
     * NullPointerException.
     */
    private fun clickInDialog(text: String) = click(inDialog(text) ?: throw AssertionError("no dialog with [$text]"))

    /**
     * Talks to the server directly, outside the app's own client and cookies. The body is written
     * only when given. HttpURLConnection throws on an error status when inputStream is read, so a
     * refused request fails the test.
     */
    private fun http(method: String, path: String, body: JSONObject? = null): String {
        val c = URL(server.url() + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        return c.inputStream.use { String(it.readAllBytes()) }
    }

    /** The code the stand-in sent by SMS to the phone. */
    private fun sms(phone: String) = JSONObject(http("GET", "/_stub/sms?phone=" + URLEncoder.encode(phone, "UTF-8"))).getString("code")

    /** From the auth menu: the phone typed as digits after the country code, then the SMS screen. */
    private fun toSmsScreen(digits: String): ScreenSmsInput {
        // Assumes the auth menu is reachable from the current state. The field takes only the
        // digits after the country code.
        click(waitFor<ScreenAuth>().loginByPhoneBtn)
        val screen = waitFor<ScreenPhoneInput>()
        screen.xPhone.vField.setText(digits)
        click(screen.vEnter)
        return waitFor()
    }

    private fun enterCode(code: String) {
        // The cast fails unless the SMS screen is current, so call this only after toSmsScreen or
        // an equivalent step.
        val screen = Navigator.getCurrent() as ScreenSmsInput
        screen.vField.text = code
        click(screen.vEnter)
    }

    private fun logIn(phone: String) {
        start()
        // Strips "+7" because the phone field expects the digits after the default code. For
        // example, "+79161234567" becomes "9161234567".
        toSmsScreen(phone.removePrefix("+7"))
        enterCode(sms(phone))
        waitFor<ScreenDeviceList>()
    }

    private fun openSettings(): ScreenSettings {
        // The extra navigation item on the activity's bar opens ScreenMenu, and the settings entry
        // is found there by id.
        click(activity.type.extraNavigationItem!!.view!!)
        click(waitFor<ScreenMenu>().findViewById(R.id.vSettings))
        return waitFor()
    }

    /** The bottom bar's journal tab (labelled archive_title). */
    private fun openJournalTab() = click(find(activity.type.view) { it is TextView && it.text == s(R.string.archive_title) }!!.parent as View)

    // ---- jobs

    @Test
    fun j1PolicyIsAcceptedOnceThenTheStartGoesOn() {
        start(acceptedPolicy = false)
        val policy = waitFor<ScreenPrivatePolicy>()
        // Pressing the button before ticking the box must leave the policy screen in place.
        click(policy.vButton)
        assertTrue(Navigator.getCurrent() is ScreenPrivatePolicy)
        click(policy.vCheck)
        click(policy.vButton)
        waitFor<ScreenAuth>()
        // Accepting the policy persists the flag that start() would otherwise set up front.
        assertTrue(ToolsStorage.getBoolean(ScreenPrivatePolicy.KEY_PRIVACY_SHOW, false))
    }

    @Test
    fun j2SessionIsRestoredOnTheNextStart() {
        logIn("+79167654321")
        // Simulates a restart without setUp's cookie reset: only the in-memory screens and user
        // are dropped. The session must come back from what the app persisted.
        activity.finish()
        Navigator.removeAll(Screen::class)
        ControllerUser.user = null
        start()
        waitFor<ScreenDeviceList>()
        // "2" is the id the server gives +79167654321, the same account j12 later sees destroyed.
        assertEquals("2", ControllerUser.user?.userId)
    }

    @Test
    fun j3AuthMenuLeadsToEachWayIn() {
        start()
        val auth = waitFor<ScreenAuth>()
        click(auth.loginByPhoneBtn)
        waitFor<ScreenPhoneInput>()
        // Back from each sub-screen must return to ScreenAuth before the next button is tried.
        activity.onBackPressed()
        click(waitFor<ScreenAuth>().registrationBtn)
        waitFor<ScreenRegistration>()
        activity.onBackPressed()
        // Clicked directly, with no idle, and ScreenReceiveInvite is expected to be current at
        // once.
        waitFor<ScreenAuth>().receiveInvite.performClick()
        assertTrue(Navigator.getCurrent() is ScreenReceiveInvite)
    }

    @Test
    fun j4LogInByPhoneAndSmsCode() {
        start()
        toSmsScreen("9161234567")
        enterCode(sms("+79161234567"))
        waitFor<ScreenDeviceList>()
        assertEquals("1", ControllerUser.userId)
        // The server's log confirms the login went through its flow, beyond the app's own state.
        assertTrue(Main.log().contains("resident +79161234567 logged in"))
    }

    @Test
    fun j5KazakhNumberLogsInWithoutCode() {
        start()
        click(waitFor<ScreenAuth>().loginByPhoneBtn)
        val screen = waitFor<ScreenPhoneInput>()
        // Opens the country-code picker and picks the newest dialog's entry ending in "(+77)".
        // Nine digits are then typed after that code.
        click(screen.xPhone.vCodeTouch)
        click(ShadowDialog.getShownDialogs().last().window!!.decorView.let { root -> find(root) { it is TextView && it.text.endsWith("(+77)") }!! })
        screen.xPhone.vField.setText("011234567")
        click(screen.vEnter)
        // No SMS screen comes in between: this number goes straight to the device list, as user
        // "3".
        waitFor<ScreenDeviceList>()
        assertEquals("3", ControllerUser.userId)
    }

    @Test
    fun j6SmsCodeIsReadThroughTheConsentApi() {
        start()
        toSmsScreen("9161234567")
        // Play services' broadcast, sent with the permission the reader requires of its sender.
        activity.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, Status(0))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, Intent("com.google.android.gms.auth.api.phone.USER_CONSENT")), SmsRetriever.SEND_PERMISSION)
        // Gives the SMS receiver time to handle the broadcast and start the consent activity.
        AppHost.idle(300)
        // The consent screen must have been started for a result with request code 4002.
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(4002, consent.requestCode)
        // The returned message carries the code inside other words, so the app must pull the code
        // out of the text.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK,
                Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms("+79161234567") + " is your log-in code"))
        waitFor<ScreenDeviceList>()
        assertEquals("1", ControllerUser.userId)
    }

    @Test
    fun theSmsReadersCodeLeavesNoProgressBehindAndIsIgnoredOnceTheScreenIsLeft() {
        start()
        val screen = toSmsScreen("9161234567")
        val code = sms("+79161234567")
        screen.vField.text = code
        // Submits by hand, then posts the same code as if the SMS reader also caught it, so two
        // confirmations race.
        screen.vEnter.performClick()
        EventBus.post(EventSmsReader(code))
        waitFor<ScreenDeviceList>()
        AppHost.idle(300)
        val showing = { ShadowDialog.getShownDialogs().count { it.isShowing } }
        // After the device list shows, no progress dialog may be left open.
        assertEquals(0, showing())
        // A reader event after the SMS screen is gone must open nothing new.
        EventBus.post(EventSmsReader(code))
        assertEquals(0, showing())
    }

    /** The countdown reads System.currentTimeMillis: its package is instrumented so the clock can be moved on. */
    @Test
    @Config(instrumentedPackages = ["ru.brinetia.ktotam.screens.auth"])
    fun j7CodeCanBeResentAfterTheCountdown() {
        start()
        val screen = toSmsScreen("9161234567")
        val first = sms("+79161234567")
        // Just after the SMS is sent, resend is not clickable and shows the 60-second countdown.
        assertFalse(screen.vSendSms.isClickable)
        assertEquals(String.format(s(R.string.auth_try_to_get_sms_code_again), 60), screen.vSendSms.text.toString())
        // Moves the clock 61 s on, then runs the main looper so the countdown sees that the time
        // has passed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.vSendSms.isClickable)
        assertEquals("Отправить код повторно", screen.vSendSms.text.toString())
        click(screen.vSendSms)
        // The server issues a new code on resend, so waiting for a code different from `first`
        // shows the request reached it.
        AppHost.idle(3000) { sms("+79161234567") != first }
        assertNotEquals(first, sms("+79161234567"))
        // The countdown starts again after a resend, so the button is locked once more.
        assertFalse(screen.vSendSms.isClickable)
        enterCode(sms("+79161234567"))
        waitFor<ScreenDeviceList>()
    }

    /**
     * Fills the registration form; the licence checkbox alone decides whether the register button
     * is enabled. Returns the screen so callers can check that it stayed.
     */
    private fun register(phoneDigits: String, password: String): ScreenRegistration {
        start()
        click(waitFor<ScreenAuth>().registrationBtn)
        val screen = waitFor<ScreenRegistration>()
        screen.xPhone.vField.setText(phoneDigits)
        screen.vLastname.text = "Smirnova"
        screen.vFirstname.text = "Olga"
        screen.vPassword.text = password
        assertFalse(screen.vRegButton.isEnabled)
        screen.vLicenceCheck.performClick()
        assertTrue(screen.vRegButton.isEnabled)
        click(screen.vRegButton)
        return screen
    }

    @Test
    fun j8RegisterAsOwnerWithActivationPassword() {
        // With "2222-3333" registration continues to the SMS step, then the code completes it.
        register("9260000001", "2222-3333")
        waitFor<ScreenSmsInput>()
        enterCode(sms("+79260000001"))
        waitFor<ScreenDeviceList>()
        assertTrue(Main.log().contains("resident +79260000001 registered as " + ControllerUser.userId))
    }

    @Test
    fun j11LogOutFromSettings() {
        logIn("+79161234567")
        // Logs out through settings and confirms with the "yes" dialog.
        click(openSettings().findViewById(R.id.vExit))
        clickInDialog(s(R.string.app_yes))
        waitFor<ScreenAuth>()
        assertNull(ControllerUser.userId)
        // A logout the user asked for must not show the session-killed message, unlike a session
        // the server ended.
        assertNull(inDialog(s(R.string.app_message_session_killed)))
        // Logout also empties the cookie store, so a later start cannot restore the session.
        assertTrue(ToolsHttpCookieAndroid.store.cookies.isEmpty())
    }

    @Test
    fun j12DeleteAccountFromSettings() {
        logIn("+79167654321")
        click(openSettings().findViewById(R.id.vDeleteAccount))
        clickInDialog(s(R.string.settings_delete_account_yes))
        waitFor<ScreenAuth>()
        // The final toast confirms the deletion, and the server logs the account as destroyed.
        assertEquals(s(R.string.settings_delete_account_final), ShadowToast.getTextOfLatestToast())
        assertNull(ControllerUser.userId)
        assertTrue(Main.log().contains("account 2 destroyed"))
    }

    @Test
    fun j13ServerEndingTheSessionLogsOut() {
        logIn("+79161234567")
        // Ends the session on the server with reason=2. The app learns of it only on its next
        // request, which opening the journal tab triggers.
        http("POST", "/_stub/end_session?phone=%2B79161234567&reason=2")
        openJournalTab()
        waitFor<ScreenAuth>()
        assertNull(ControllerUser.userId)
        AppHost.idle(500)
        // The toast may come after the screen switch, so the test idles briefly before reading it.
        assertEquals(s(R.string.app_error_session_removed), ShadowToast.getTextOfLatestToast())
    }

    // ---- rules

    @Test
    fun closedSessionFormsOfTheEnvelope() {
        // The form the stand-in answers in (reason 1, or 0 for errorcode), whether the auth menu says the session was killed, the toast
        for ((form, killed, toast) in listOf(Triple("success1", true, null), Triple("success2", true, null), Triple("http401", false, null),
                Triple("errorcode", false, R.string.app_error_session_end))) {
            // Resetting makes "no toast" mean none in this pass, not one left from the previous
            // form.
            ShadowToast.reset()
            // Each pass logs in again with a new activity, because the end of the previous pass
            // finished it.
            logIn("+79161234567")
            http("POST", "/_stub/end_session?phone=%2B79161234567&reason=" + (if (form == "errorcode") "0" else "1") + "&form=" + form)
            openJournalTab()
            waitFor<ScreenAuth>()
            AppHost.idle(500)
            // The form name is the assert message, so a failure says which envelope broke.
            assertEquals(form, killed, inDialog(s(R.string.app_message_session_killed)) != null)
            assertEquals(form, toast?.let { s(it) }, ShadowToast.getTextOfLatestToast())
            // Dismisses dialogs and clears screens so inDialog and waitFor in the next pass see
            // only that pass's UI.
            ShadowDialog.getShownDialogs().forEach { it.dismiss() }
            Navigator.removeAll(Screen::class)
            activity.finish()
        }
    }

    @Test
    fun showErrorMapsServerCodesAndFailuresToMessages() {
        start()
        for ((e, res) in listOf(ApiExceptionKtoTam("TimeoutLimitSendEnterConfirmationCode", Json("{\"lefttime\":42}")) to s(R.string.auth_try_to_get_sms_code_later, 42),
                ApiExceptionKtoTam("UserForThisPhoneNotFound") to s(R.string.auth_error_user_for_phone_not_found),
                ApiExceptionKtoTam("SomethingNew") to s(R.string.app_error_something_went_wrong),
                UnknownHostException() to s(R.string.app_error_internet),
                SocketTimeoutException() to s(R.string.app_error_service_temporarily_unavailable))) {
            // showError returns false for every case listed.
            assertFalse(ControllerApi.showError(e))
            AppHost.idle(100)
            // Cases: a known code with data fills in lefttime 42; an unknown code falls back to
            // the generic message; UnknownHostException and SocketTimeoutException get their own
            // messages.
            assertEquals(e.toString(), res, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun wrongSmsCodeShowsItsMessageAndStays() {
        start()
        toSmsScreen("9161234567")
        // Picks a code that differs from the real one, whatever the server sent.
        enterCode(if (sms("+79161234567") == "000000") "111111" else "000000")
        AppHost.idle(2000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(s(R.string.auth_error_sms_code_not_valid), ShadowToast.getTextOfLatestToast())
        assertTrue(Navigator.getCurrent() is ScreenSmsInput)
        assertNull(ControllerUser.userId)
    }

    @Test
    fun unknownActivationPasswordShowsItsMessage() {
        val screen = register("9260000002", "0000-0000")
        AppHost.idle(2000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(s(R.string.app_error_invalid_apartment_activation_password), ShadowToast.getTextOfLatestToast())
        // After the refusal, the same screen instance stays current and its button is enabled
        // again for another try.
        assertTrue(Navigator.getCurrent() === screen && screen.vRegButton.isEnabled)
    }

    @Test
    fun confirmEnterRetriesNonStrictWhenTheApartmentWasTakenMeanwhile() {
        // This registration reaches the SMS step before another phone takes the same apartment.
        register("9260000003", "2222-3333")
        waitFor<ScreenSmsInput>()
        // Another phone registers with the same password and confirms first.
        http("POST", "/users/resident/registration/", JSONObject().put("phone", "+79260000004").put("lastName", "Orlov").put("firstName", "Ilya")
                .put("patronymic", "").put("activationPassword", "2222-3333"))
        http("POST", "/users/resident/confirm_enter/", JSONObject().put("phone", "+79260000004").put("code", sms("+79260000004")))
        enterCode(sms("+79260000003"))
        // The app shows the apartment-bind message; OK lets the sign-in continue, and the server
        // logs it as a login.
        AppHost.idle(3000) { inDialog(s(R.string.app_error_apartment_bind_resident_exception)) != null }
        clickInDialog(s(R.string.app_ok))
        waitFor<ScreenDeviceList>()
        assertTrue(Main.log().contains("resident +79260000003 logged in"))
    }

    @Test
    fun confirmEnterAsksBeforeEndingTheOtherDevicesSession() {
        // Account "4" for +79031112233 triggers the single-device question naming the person
        // shown.
        val question = s(R.string.app_message_single_device, "Sidorov Pyotr Andreevich")
        start()
        toSmsScreen("9031112233")
        enterCode(sms("+79031112233"))
        AppHost.idle(3000) { inDialog(question) != null }
        // Answering "no" abandons the sign-in and returns to ScreenAuth. The whole flow is then
        // repeated with "yes".
        clickInDialog(s(R.string.app_no))
        waitFor<ScreenAuth>()
        toSmsScreen("9031112233")
        enterCode(sms("+79031112233"))
        AppHost.idle(3000) { inDialog(question) != null }
        clickInDialog(s(R.string.app_yes))
        waitFor<ScreenDeviceList>()
        assertEquals("4", ControllerUser.userId)
    }
}
