// Stand-in for the com.sup.dev support library: starting activities, web/phone/mail intents and FileProvider shares.
package com.sup.dev.android.tools

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.sup.dev.android.app.SupAndroid
import java.io.File
import java.io.Serializable

object ToolsIntent {

    /** The FileProvider the app declares: authority "<app id given to SupAndroid.init>.provider", paths over the cache and external files dirs. */
    private fun uriOf(context: Context, file: File): Uri = FileProvider.getUriForFile(context, SupAndroid.appId + ".provider", file)

    fun startMailLog(email: String, subject: String, text: String, fileName: String, bytes: ByteArray?, onActivityNotFound: () -> Unit) {
        val context = SupAndroid.appContext!!
        val intent = Intent(Intent.ACTION_SEND)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text)
        if (bytes != null && fileName.isNotEmpty()) {
            val file = File(File(context.cacheDir, "mail"), fileName)
            ToolsFilesAndroid.writeFile(file.path, bytes)
            intent.putExtra(Intent.EXTRA_STREAM, uriOf(context, file)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startIntent(intent, onActivityNotFound)
    }

    fun shareFile(path: String, onActivityNotFound: () -> Unit) {
        val file = File(path)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        startIntent(Intent(Intent.ACTION_SEND)
                .setType(type)
                .putExtra(Intent.EXTRA_STREAM, uriOf(SupAndroid.appContext!!, file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), onActivityNotFound)
    }

    fun startWeb(url: String, onActivityNotFound: () -> Unit) = startIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), onActivityNotFound)

    fun startPhone(phone: String, onActivityNotFound: () -> Unit) = startIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")), onActivityNotFound)

    /** Starts from the current activity, else from the application context in a new task. */
    fun startIntent(intent: Intent, onActivityNotFound: () -> Unit) {
        val context: Context = SupAndroid.activity ?: SupAndroid.appContext!!
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            onActivityNotFound()
        }
    }

    fun startActivity(context: Context, activityClass: Class<*>) {
        val intent = Intent(context, activityClass)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** [extras] are key/value pairs. */
    fun startActivityFlag(context: Context, activityClass: Class<*>, flags: Int, vararg extras: Any?) {
        val intent = Intent(context, activityClass).addFlags(flags)
        for (i in 0 until extras.size - 1 step 2) {
            val key = extras[i] as String
            when (val v = extras[i + 1]) {
                is Long -> intent.putExtra(key, v)
                is Int -> intent.putExtra(key, v)
                is Boolean -> intent.putExtra(key, v)
                is String -> intent.putExtra(key, v)
                is Parcelable -> intent.putExtra(key, v)
                is Serializable -> intent.putExtra(key, v)
            }
        }
        context.startActivity(intent)
    }
}
