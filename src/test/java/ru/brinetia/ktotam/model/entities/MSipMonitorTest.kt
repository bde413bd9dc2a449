/*
 * Checks that MSipMonitor.fromJson turns a lower-case 12-digit mac, such as a1b2c3d4e5f6, into
 * displayMac A1:B2:C3:D4:E5:F6, using a plain Application.
 */
package ru.brinetia.ktotam.model.entities

import com.sup.dev.java.libs.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MSipMonitorTest {

    @Test
    fun macFromServerIsShownAsUpperCasePairs() {
        val monitor = MSipMonitor.fromJson(Json("{\"mac\":\"a1b2c3d4e5f6\",\"apartment_id\":\"7\"}"))
        assertEquals("A1:B2:C3:D4:E5:F6", monitor.displayMac)
    }
}
