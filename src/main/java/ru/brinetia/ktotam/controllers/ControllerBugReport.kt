/*
 * Builds a diagnostic log file and hands its bytes to a mail app. collectReport logs user, device
 * and build details, then dumps logcat into a file in the cache directory. After a 3000 ms
 * background delay it clears logcat and writes the user id, push tokens and the Debug log into the
 * file. It then passes the file name and bytes to the callback and deletes the file. sendReport
 * wraps collectReport and opens a mail intent with the result.
 */
package ru.brinetia.ktotam.controllers

import android.os.Environment
import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.tools.ToolsIntent
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.tools.ToolsToast
import com.sup.dev.java.libs.debug.Debug
import com.sup.dev.java.libs.debug.info
import com.sup.dev.java.tools.ToolsFiles
import com.sup.dev.java.tools.ToolsThreads
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import ru.brinetia.ktotam.BuildConfig
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.ForkJPush
import ru.brinetia.ktotam.controllers.push.ControllerPushGoogle

object ControllerBugReport {

    private val appName = ToolsResources.s(R.string.app_name)
    /**
     * This is a compile-time constant built from BuildConfig. For example, version name "1.2" with
     * code 5 gives "1.2.5".
     */
    private const val appVersion = "" + BuildConfig.VERSION_NAME + "." + BuildConfig.VERSION_CODE


    private val appNameAndVersion = "$appName $appVersion"

    /**
     * isJPEnabled is false, so this value is empty and the subject carries no JPush tag.
     */
    private val jPushEnabled = if (ForkJPush.isJPEnabled) " JPush" else ""

    /**
     * The subject is built once, when the object loads, from resources and device build info.
     */
    private val subject = ToolsResources.s(R.string.settings_error_report_subject) + " " + appNameAndVersion + jPushEnabled + " Android " + android.os.Build.VERSION.RELEASE + " " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL

    private val text = ToolsResources.s(R.string.settings_error_report_text) + " "

    private const val fileDateFormat = "dd_MM_yyyy_HH_mm"

    private const val email = "help@mail.example"

    private fun dateToStringFull_FileFormat(time: Long): String {
        return SimpleDateFormat(fileDateFormat).format(Date(time))
    }

    fun cash(): File? {
        // appContext!! throws if the context is unset. External cache is preferred only while
        // external storage is mounted.
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) return SupAndroid.appContext!!.getExternalCacheDir()
        else return SupAndroid.appContext!!.getCacheDir()
    }

    fun collectReport(onComplete: (name: String, data: ByteArray?) -> Unit) {

        // This header lists the user, every cached device and the build details.
        info("ControllerBugReport", "-----------------------------------------------------")
        info("ControllerBugReport", "User id[" + ControllerUser.userId + "] fullName[" + ControllerUser.userFullName + "]")
        for (device in ControllerDevices.getCash()) {
            info("ControllerBugReport", "Device id[" + device.id + "] mac[" + device.mac + "] name[" + device.name + "] streetName[" + device.streetName + "] buildingNumber[" + device.buildingNumber + "]")
        }
        info("ControllerBugReport", "Version code[" + BuildConfig.VERSION_CODE + "] name[" + BuildConfig.VERSION_NAME + "] model[" + android.os.Build.VERSION.RELEASE + " " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "]")
        info("ControllerBugReport", "-----------------------------------------------------")


        // The name is appName_appVersion_date. The date pattern contains no dots, so replace(".",
        // "_") only acts on the name prefix.
        val file = File(cash().toString() + "/" + appName + "_" + appVersion + "_" + dateToStringFull_FileFormat(System.currentTimeMillis()).replace(".", "_"))
        file.createNewFile()

        try {
            // exec launches the logcat dump as a separate process and returns without waiting for
            // it to finish.
            Runtime.getRuntime().exec("logcat -d -f " + file.absolutePath)
        } catch (e: IOException) {
            Debug.err(e)
        }


        // Waits for the logcat dump before appending app details and handing the file over
        ToolsThreads.thread(3000) {

            try {
                // Clears the logcat buffer after the dump, so the next report does not repeat
                // these lines.
                Runtime.getRuntime().exec("logcat -c")
            } catch (e: IOException) {
                Debug.err(e)
            }

            try {
                // If this write throws, the error is logged and the report still goes out with
                // whatever the file already holds.
                ToolsFiles.addLines(file.path, 0,
                        "UserId [" + ControllerUser.userId + "]",
                        "Token FCM [" + ControllerPushGoogle.tokenNow + "]",
                        "Token JPush [" + ForkJPush.tokenNow + "]",
                        "-----------------------------------------------------",
                        "-----------------------------------------------------",
                        "-----------------------------------------------------",
                        "-----------------------------------------------------",
                        *Debug.log.toTypedArray())
            } catch (e: IOException) {
                Debug.err(e)
            }

            // A missing or empty file yields ("", null), so callers must accept null data.
            if (file.exists() && file.length() > 0)
                onComplete(file.name, ToolsFiles.readFile(file))
            else
                onComplete("", null)
            // The file is removed after onComplete returns. The bytes already passed to the
            // callback are unaffected.
            ToolsFiles.delete(file)
        }
    }

    fun sendReport(onReportCollected: () -> Unit) {
        // onReportCollected runs inside collectReport's delayed block, before the mail intent is
        // started.
        collectReport { fileName, bs ->
            onReportCollected()
            // The trailing lambda shows the app_error_appropriate_app toast.
            ToolsIntent.startMailLog(email, subject, text, fileName, bs) { ToolsToast.show(R.string.app_error_appropriate_app) }
        }
    }

}
