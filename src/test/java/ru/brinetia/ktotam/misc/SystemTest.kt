/*
 * Checks app behaviour at process start and around the session under Robolectric. It covers the
 * server address, the cookie migration flag and the installed cookie jar, and restoring a session
 * from cookies kept in the older preferences format. It also covers syncing with the push server's
 * clock and sending a refreshed push token on logout. Tests that need the servers start them
 * through AppHost.startServers and keep the handle in server, which tearDown stops. Sessions come
 * from MiscHost.signIn, which fetches the SMS code from the server and waits until a user is
 * returned.
 */
package ru.brinetia.ktotam.misc

import android.view.View
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsStorage
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.brinetia.ktotam.AppHost
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.Constants
import ru.brinetia.ktotam.app.migrator.MigratorHttpCookies
import ru.brinetia.ktotam.controllers.push.ControllerPush
import ru.brinetia.ktotam.controllers.push.ControllerPushGoogle
import ru.brinetia.ktotam.controllers.push.GoogleNotificationsService
import ru.brinetia.ktotam.misc.MiscHost.dialog
import ru.brinetia.ktotam.misc.MiscHost.s
import ru.brinetia.ktotam.misc.MiscHost.tap
import ru.brinetia.ktotam.screens.auth.ScreenAuth
import ru.brinetia.ktotam.screens.device_list.ScreenDeviceList
import stubs.server.Main
import kotlin.math.abs
import java.net.CookieHandler
import java.net.CookieManager
import com.google.firebase.FirebaseApp
import org.json.JSONArray
import org.json.JSONObject

/** J58–J60: push token refresh, the push server's clock, the process start. */
@RunWith(RobolectricTestRunner::class)
class SystemTest {

    /**
     * Nullable because it holds nothing until a test calls AppHost.startServers; the first test
     * makes its jar checks before that call.
     */
    private var server: Main? = null

    @After
    fun tearDown() {
        // Stops the servers only if the test got as far as starting them.
        server?.stop()
    }

    @Test
    fun processStartSetsServerStorageAndCookieJar() {
        assertEquals("https://server.example", Constants.SERVER)
        val app = RuntimeEnvironment.getApplication()
        // Application start must already have set the migration's done flag in the app's own
        // preference file.
        assertTrue(app.getSharedPreferences("APP_PREF_ru.brinetia.ktotam", 0).getBoolean("CookiesMigrator_done", false))
        // Re-reads the default handler's store on each call, so the same check works before and
        // after signing in; the cast requires the default CookieHandler to be a CookieManager.
        val jar = { (CookieHandler.getDefault() as CookieManager).cookieStore.cookies.any { it.name == "sessionid" } }
        assertFalse(jar())
        server = AppHost.startServers()
        MiscHost.signIn()
        // The sessionid cookie set on sign-in lands in the jar, so the app's HTTP calls go through
        // the installed CookieManager.
        assertTrue(jar())
    }

    @Test
    fun anUpgradedInstallOpensWithTheOldInstallsSession() {
        server = AppHost.startServers()
        MiscHost.signIn()
        val store = (CookieHandler.getDefault() as CookieManager).cookieStore
        val session = store.cookies.single { it.name == "sessionid" }.value
        // Empties the jar so the session can only come back through the migration below.
        store.removeAll()
        // The old install's one cookie: its name with its value, version and max age, kept for the server's address.
        val cookies = JSONObject().put("sessionid", JSONArray().put(session).put(0).put(-1))
        RuntimeEnvironment.getApplication().getSharedPreferences("ktotam_preferences", 0).edit()
                .putString("cookies_data", JSONObject().put("cookies_uri", JSONArray().put(Constants.SERVER)).put("cookies", cookies).toString()).commit()
        // Sets the flag back to false, as on an install that has not migrated yet.
        ToolsStorage.put("CookiesMigrator_done", false)
        MigratorHttpCookies.migrate()

        AppHost.startApp()
        // Waits for either screen, so a session that did not carry over ends the wait at
        // ScreenAuth instead of after the full 20 s; the assert then tells which screen it was.
        AppHost.idle(20000) { Navigator.getCurrent() is ScreenDeviceList || Navigator.getCurrent() is ScreenAuth }
        assertTrue(Navigator.getCurrent() is ScreenDeviceList)
    }

    @Test
    fun startSyncsThePushServerClock() {
        server = AppHost.startServers()
        // Stores a one-day difference (86,400,000 ms) under ControllerPush's key before start. The
        // check below allows under 60,000 ms, so it passes only if start replaced this value by
        // syncing with the push server's clock.
        ToolsStorage.put("ControllerPush.PushServerTimeDif", 86_400_000L)
        MiscHost.signIn()
        AppHost.startApp()
        AppHost.idle(8000) { Navigator.getCurrent() is ScreenDeviceList }
        assertTrue(abs(ControllerPush.pushServerTimeDif) < 60_000)
    }

    @Test
    fun refreshedPushTokenIsSentWithLogout() {
        server = AppHost.startServers()
        // Signs in as OWNER and opens Settings; the activity is kept to reach vExit.
        val activity = MiscHost.startOnMenu(R.id.vSettings)
        val old = ControllerPushGoogle.tokenNow
        // Firebase issues a new token (the stand-in keeps its token in the preferences of the context it was given).
        FirebaseApp.getInstance()!!.applicationContext.getSharedPreferences("firebase_instance_id", 0).edit().clear().commit()
        // Calls onTokenRefresh directly on a created service, as Firebase would after issuing the
        // new token.
        Robolectric.buildService(GoogleNotificationsService::class.java).create().get().onTokenRefresh()
        val token = ControllerPushGoogle.tokenNow!!
        assertNotEquals(old, token)
        // Marks the log so the check below sees only what logout wrote.
        val logged = Main.log().size
        activity.findViewById<View>(R.id.vExit).performClick()
        tap(dialog(), s(R.string.app_yes))
        AppHost.idle(5000) { Navigator.getCurrent() is ScreenAuth }
        // The logout must have unsubscribed exactly the refreshed token.
        assertTrue(Main.log().drop(logged).contains("push tokens [\"$token\"] unsubscribed"))
    }
}
