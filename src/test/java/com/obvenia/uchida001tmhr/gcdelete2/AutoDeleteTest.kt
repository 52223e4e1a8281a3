/*
 * Robolectric tests of automatic deletion: the switch and frequency field that store the "Switch"
 * and "Frequency" preferences and arm an alarm for 03:00, a number of days ahead. The alarm firing
 * enqueues a job whose service deletes old events through CalendarApiStub and re-arms the alarm,
 * and a boot broadcast re-arms it when the switch is on. alarmTime and threeAm turn the shadow
 * AlarmManager's next alarm and the expected trigger time into comparable milliseconds.
 */
package com.obvenia.uchida001tmhr.gcdelete2

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.Switch

import androidx.core.app.NotificationCompat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import stubs.CalendarApiStub

import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AutoDeleteTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reads the same preferences file the app writes; Robolectric resets it between tests.
     */
    private val prefs = app.getSharedPreferences("AutoDelete", Context.MODE_PRIVATE)

    /**
     * Gives null when no alarm is scheduled, which the tests use to check that an alarm was
     * cancelled.
     */
    private fun alarmTime() =
        shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()?.triggerAtMs

    /**
     * Gives local 03:00:00.000 that many days from today; for example, threeAm(3) on a Monday is
     * Thursday at 03:00.
     */
    private fun threeAm(daysAhead: Int) = Calendar.getInstance().apply {
        add(Calendar.DATE, daysAhead)
        set(Calendar.HOUR_OF_DAY, 3)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun frequencyFieldSavesDaysAndRearmsTheAlarm() {
        grantPermissions()
        prefs.edit().putBoolean("Switch", true).commit()
        val frequency = startMain().findViewById<EditText>(R.id.EditTextFrequency)

        // A frequency of 3 is saved and the alarm moves to three days ahead.
        frequency.setText("3")
        assertEquals(3, prefs.getInt("Frequency", 0))
        assertEquals(threeAm(3), alarmTime())

        // 0 is replaced in the field by 1, which is saved and puts the alarm on the next day.
        frequency.setText("0")
        assertEquals("1", frequency.text.toString())
        assertEquals(1, prefs.getInt("Frequency", 0))
        assertEquals(threeAm(1), alarmTime())

        // Non-digits show the toast and keep the saved 1.
        frequency.setText("x")
        assertEquals(app.getString(R.string.InputCorrectFrequemcy), ShadowToast.getTextOfLatestToast())
        assertEquals(1, prefs.getInt("Frequency", 0))
    }

    @Test
    fun switchTurnsTheAlarmOnAndOff() {
        grantPermissions()
        prefs.edit().putInt("Frequency", 2).commit()
        val autoDelete = startMain().findViewById<Switch>(R.id.SwitchAutoDelete)

        // Turning the switch on uses the stored frequency of 2 for the alarm; turning it off
        // cancels the alarm.
        autoDelete.performClick()
        assertTrue(prefs.getBoolean("Switch", false))
        assertEquals(threeAm(2), alarmTime())

        autoDelete.performClick()
        assertFalse(prefs.getBoolean("Switch", true))
        assertNull(alarmTime())
    }

    @Test
    fun switchWithoutPermissionsTurnsItselfOff() {
        // No permissions are granted here, so the click is expected to undo itself.
        val autoDelete = startMain().findViewById<Switch>(R.id.SwitchAutoDelete)

        autoDelete.performClick()

        assertFalse(autoDelete.isChecked)
        assertFalse(prefs.getBoolean("Switch", true))
        assertNull(alarmTime())
        assertEquals(app.getString(R.string.NotAllPermission), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun firedAlarmDeletesOldEventsAndSetsTheNextAlarm() {
        holdAccount("a@example.com", "token-a")
        saveAccount("a@example.com", true, 1)
        prefs.edit().putInt("Frequency", 2).commit()
        // The shelf life of 1 saved above puts the cutoff one month back. "old" ends a day before
        // it and "recent" a day after.
        val cutoff = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }.timeInMillis
        val day = 24 * 3600000L
        val stub = CalendarApiStub(mapOf("a@example.com" to listOf(event("old", cutoff - day), event("recent", cutoff + day))))
        // The app is expected to read the Calendar API root from this property, so its requests
        // reach the stub.
        System.setProperty("calendar.root.url", stub.rootUrl)
        try {
            // Arms the alarm one day ahead; after it fires, the next alarm should instead follow
            // the stored frequency of 2.
            CommonFunc().registerAlarm(app, 1)
            // The host fires the alarm, and the job it enqueued reaches the service.
            shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!.send()
            idle()
            // The shadow scheduler only stores the job, so the test checks its service class, then
            // creates that service and calls onHandleWork by reflection.
            val job = app.getSystemService(JobScheduler::class.java).getPendingJob(1001)!!
            assertEquals(AutoDeleteIntentService::class.java.name, job.service.className)
            val service = Robolectric.buildService(AutoDeleteIntentService::class.java).create().get()
            AutoDeleteIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
                .apply { isAccessible = true }.invoke(service, Intent())

            // The service is expected to run in the foreground under the auto-delete notification
            // channel.
            val notification = shadowOf(service).lastForegroundNotification
            assertEquals(app.getString(R.string.app_name), notification.extras.getString(NotificationCompat.EXTRA_TITLE))
            assertEquals(app.getString(R.string.AutoDeleteChannel),
                app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId).name)
            assertEquals(listOf("recent"), stub.events("a@example.com").map { it.id })
            // Re-armed for the stored frequency of 2 days, not the 1 used to arm it.
            assertEquals(threeAm(2), alarmTime())
        } finally {
            // Clearing the property keeps later tests from pointing at the stopped server.
            stub.stop()
            System.clearProperty("calendar.root.url")
        }
    }

    @Test
    fun bootRearmsTheAlarmOnlyWhenSwitchIsOn() {
        // With the switch off, a boot leaves no alarm. With the switch on and a frequency of 4,
        // the alarm is armed four days ahead.
        app.sendBroadcast(Intent("android.intent.action.BOOT_COMPLETED"))
        idle()
        assertNull(alarmTime())

        prefs.edit().putBoolean("Switch", true).putInt("Frequency", 4).commit()
        app.sendBroadcast(Intent("android.intent.action.BOOT_COMPLETED"))
        idle()
        assertEquals(threeAm(4), alarmTime())
    }
}
