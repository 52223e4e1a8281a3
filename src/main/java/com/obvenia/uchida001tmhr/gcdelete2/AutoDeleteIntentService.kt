/*
 * Runs the queued background work in a fixed order. It holds a partial wake lock for up to one
 * minute, shows a minimum-importance foreground notification, and opens databases through
 * DatabaseManager. It then calls CommonFunc.deleteCalendarEvent and registers the alarm again with
 * the saved frequency. It reads the "AutoDelete" preferences, which BootBroadcastReceiver also
 * reads.
 */
package com.obvenia.uchida001tmhr.gcdelete2

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.PowerManager

import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat

class AutoDeleteIntentService : JobIntentService() {

    /**
     * Used as the channel ID both when the channel is created and when the notification is built,
     * so both uses must stay the same.
     */
    val AUTO_DELETE_CHANNEL  = "Automatic Delete Channel"

    override fun onHandleWork(intent: Intent) {
        // WakeLockを取得
        val mgr = getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl: PowerManager.WakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "GC Delete : Wake Lock")
        // WakeLockを獲得(1分間)
        wl.acquire(60000)
        val context = applicationContext

        // Notification channels exist only from API 26; creating an existing channel again just
        // updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(AUTO_DELETE_CHANNEL,
                    getString(R.string.AutoDeleteChannel),
                    NotificationManager.IMPORTANCE_MIN)
            mgr.createNotificationChannel(channel)
        }
        val builder: NotificationCompat.Builder
        val contentIntent: PendingIntent
        // Tapping the notification opens MainActivity; the intent this job received is empty.
        contentIntent = PendingIntent.getActivities(context, 0, arrayOf(Intent(context, MainActivity::class.java)), PendingIntent.FLAG_UPDATE_CURRENT)
        builder = NotificationCompat.Builder(context, AUTO_DELETE_CHANNEL)
        builder.setContentIntent(contentIntent)
        builder.setContentTitle(resources.getString(R.string.app_name))
        builder.setContentText(resources.getString(R.string.AutoDeleteChannel))
        builder.setWhen(System.currentTimeMillis())
        builder.setAutoCancel(false)
        builder.setSmallIcon(R.drawable.ic_notification)
        builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_notification))
        // Notification ID 1; the notification is posted before the work below starts.
        startForeground(1,builder.build())
        val manage = DatabaseManager()
        manage.openDatabaseAll(context)
        val func = CommonFunc()
        func.deleteCalendarEvent(context, null)
        val settings = getSharedPreferences("AutoDelete", Context.MODE_PRIVATE)
        // Frequency is 1 when no value has been saved.
        val frequency = settings.getInt("Frequency", 1)
        // Registering the next alarm closes the cycle, so AlarmReceiver will enqueue this service
        // again.
        func.registerAlarm(context, frequency)
    }
}
