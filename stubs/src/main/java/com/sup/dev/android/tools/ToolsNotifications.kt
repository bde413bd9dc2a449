// Stand-in for the com.sup.dev support library: notification channels and posting.
package com.sup.dev.android.tools

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.sup.dev.android.app.SupAndroid

object ToolsNotifications {

    enum class Importance(val value: Int) { HIGH(NotificationManager.IMPORTANCE_HIGH) }

    /** SINGLE: each post replaces the channel's previous notification. */
    enum class GroupingType { SINGLE }

    fun instanceChanel(id: Int) = Chanel(id)

    class Chanel(private val number: Int) {

        val id = "chanel_$number"
        private var name = 0
        private var importance = Importance.HIGH
        private var sound = true
        private var vibration = true

        private val context: Context get() = SupAndroid.appContext!!
        private val manager get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        fun setName(name: Int) = apply { this.name = name }
        fun setImportance(importance: Importance) = apply { this.importance = importance }
        fun setSound(sound: Boolean) = apply { this.sound = sound }
        fun setVibration(vibration: Boolean) = apply { this.vibration = vibration }
        fun setGroupingType(groupingType: GroupingType) = this  // SINGLE, the only type: one notification id per channel

        fun init(): Chanel {
            val channel = NotificationChannel(id, if (name == 0) id else context.getString(name), importance.value)
            if (!sound) channel.setSound(null, null)
            channel.enableVibration(vibration)
            manager.createNotificationChannel(channel)
            return this
        }

        fun post(icon: Int, title: String, text: String, intent: Intent, tag: String) =
                post(NotificationX().setIcon(icon).setTitle(title).setText(text).setIntent(intent).setTag(tag))

        fun post(n: NotificationX) {
            val builder = NotificationCompat.Builder(context, id)
                    .setSmallIcon(n.icon)
                    .setContentTitle(n.title)
                    .setContentText(n.text)
                    .setAutoCancel(true)
                    .setSilent(!sound)
            if (n.bigText != null) builder.setStyle(NotificationCompat.BigTextStyle().bigText(n.bigText))
            val intent = n.intent
            if (intent != null) builder.setContentIntent(PendingIntent.getActivity(context, number, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            manager.notify(n.tag, number, builder.build())
        }
    }

    class NotificationX {
        internal var icon = 0
        internal var title = ""
        internal var text = ""
        internal var bigText: String? = null
        internal var intent: Intent? = null
        internal var tag: String? = null

        fun setIcon(icon: Int) = apply { this.icon = icon }
        fun setTitle(title: String) = apply { this.title = title }
        fun setText(text: String) = apply { this.text = text }
        fun setBigText(bigText: String) = apply { this.bigText = bigText }
        fun setIntent(intent: Intent) = apply { this.intent = intent }
        fun setTag(tag: String) = apply { this.tag = tag }
    }
}
