package ru.brinetia.ktotam.tmpsmoke

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.Status
import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.java.libs.eventBus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.brinetia.ktotam.app.AppActivity
import ru.brinetia.ktotam.controllers.ControllerSmsReader
import ru.brinetia.ktotam.model.events.EventSmsReader
import ru.brinetia.ktotam.screens._views.ViewPinchImage
import ru.brinetia.ktotam.screens.archive.views.ViewVideo
import ru.brinetia.ktotam.screens.device_list.ScreenDeviceList

@RunWith(RobolectricTestRunner::class)
class TmpTargetAppSmokeTest {
    @Test
    fun smoke() {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = ScreenDeviceList()
        Navigator.set(screen)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        println("SMOKE fab=" + screen.vFab.visibility + " current=" + Navigator.getCurrent())

        val v = ViewVideo(activity)
        v.init("/nonexistent.mp4")
        assertTrue(v.onKeyPressed(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertFalse(v.onKeyPressed(KeyEvent.KEYCODE_A))
        v.pause(); v.stop()
        val p = ViewPinchImage(activity)
        p.setImageBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))
        p.reset()

        var code: String? = null
        val sub = EventBus.subscribe(EventSmsReader::class) { code = it.smsCode }
        ControllerSmsReader.startSmsReader()
        shadowOf(Looper.getMainLooper()).idle()
        val consent = Intent("consent.ACTION")
        activity.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(0)).putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        println("SMOKE started=" + started?.intent + " rc=" + started?.requestCode)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 123456 for login"))
        shadowOf(Looper.getMainLooper()).idle()
        println("SMOKE code=$code")
        ControllerSmsReader.stopSmsReader()
        assertEquals("123456", code)
    }
}
