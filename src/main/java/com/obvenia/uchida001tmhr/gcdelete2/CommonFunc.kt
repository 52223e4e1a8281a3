/*
 * Deletes old calendar events for the accounts stored in the local account table, and schedules or
 * cancels an alarm aimed at AlarmReceiver. deleteCalendarEvent reads every account row through
 * DatabaseManager. For each row marked checked, it builds an authorized Calendar API client, pages
 * through the events listed with the current moment as timeMax, and removes those whose end lies
 * more than shelf_life months back. isDeletable makes that decision, with CalculateEndInRFC3339
 * giving the event end and toRfc3339 giving the cutoff. The account database must already be
 * opened with openDatabaseAll before deleteCalendarEvent runs, because DatabaseManager
 * dereferences its shared handle with !!.
 */
package com.obvenia.uchida001tmhr.gcdelete2

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.CalendarContract
import android.util.Log
import android.widget.ProgressBar

import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.client.util.DateTime
import com.google.api.client.util.ExponentialBackOff
import com.google.api.services.calendar.model.Event
import com.google.api.services.calendar.model.Events

import java.io.IOException
import java.util.TimeZone

class CommonFunc {
    /**
     * This is the only scope passed to usingOAuth2 for every account, so it must cover deleting
     * events as well as listing them.
     */
    private val SCOPES = "https://www.googleapis.com/auth/calendar"

    // Initialize credentials and service object.
    var mCredential: GoogleAccountCredential? = null

    /**
     * Tells observers of the calendar provider's events URI that its content changed; the null
     * observer argument means no observer is excluded from the notification.
     */
    fun notifyCalendarChange(context: Context) {
        context.contentResolver.notifyChange(CalendarContract.Events.CONTENT_URI, null)
    }

    fun cancelAlarm(context: Context) {
        val intent = Intent(context, AlarmReceiver::class.java)
        // Uses the same receiver, request code 1 and Intent as registerAlarm, so this
        // PendingIntent matches the registered one and cancel removes that alarm.
        val sender = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)

        // アラーム解除
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(sender)
    }

    /**
     * Returns local time 03:00:00.000 that many days ahead: called at 22:15 with days = 1 it gives
     * 03:00 of the next day, and with days = 0 it gives 03:00 of today, which has already passed.
     */
    private fun calculateAlarmTime(days: Int): java.util.Calendar {
        val calendar = java.util.Calendar.getInstance(TimeZone.getDefault())
        calendar.add(java.util.Calendar.DATE, days)
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 3)
        calendar.set(java.util.Calendar.MINUTE, 0)
        calendar.set(java.util.Calendar.SECOND, 0)
        calendar.set(java.util.Calendar.MILLISECOND, 0)
        return calendar
    }

    fun registerAlarm(context: Context, days: Int) {
        val calendar = calculateAlarmTime(days)
        val intent = Intent(context, AlarmReceiver::class.java)
        // Because the request code and Intent match, FLAG_UPDATE_CURRENT reuses the existing
        // PendingIntent, and setting the alarm again replaces the earlier alarm instead of adding
        // a second one.
        val sender = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)

        // アラーム登録
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // From API 23, setExactAndAllowWhileIdle lets the alarm fire at the exact time even while
        // the device is idle; older releases use setExact, and RTC_WAKEUP wakes the device at that
        // wall-clock time.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, sender)
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, sender)
        }
    }

    fun deleteCalendarEvent(context: Context, progressBar: ProgressBar?) {
        var service: com.google.api.services.calendar.Calendar
        //---------アカウントデータベースから読み出し--------
        val myDb = DatabaseManager()
        val cr = myDb.queryAccountDatabase()
        if (cr.moveToFirst()) {
            do {
                // A failure on one account is logged and the next account is processed
                try {
                    val checked = cr.getLong(cr.getColumnIndex("checked"))
                    // Rows whose checked value is not DB_TRUE are skipped without any network
                    // call.
                    if(checked == myDb.DB_TRUE) {
                        val account = cr.getString(cr.getColumnIndex("account"))
                        // A fresh credential with exponential back-off is built for each account,
                        // and the stored account name is selected on it.
                        mCredential = GoogleAccountCredential.usingOAuth2(
                                context, listOf(SCOPES))
                                .setBackOff(ExponentialBackOff())
                        mCredential!!.selectedAccountName = account
                        val transport = AndroidHttp.newCompatibleTransport()
                        val jsonFactory = JacksonFactory.getDefaultInstance()
                        // When the system property calendar.root.url is set, it replaces the API's
                        // default root URL.
                        service = com.google.api.services.calendar.Calendar.Builder(
                                transport, jsonFactory, mCredential)
                                .setRootUrl(System.getProperty("calendar.root.url",
                                        com.google.api.services.calendar.Calendar.DEFAULT_ROOT_URL))
                                .build()
                        // The number of months an event is kept after it ends; isDeletable
                        // subtracts it from the current time.
                        val shelflife = cr.getInt(cr.getColumnIndex("shelf_life"))
                        val tz = TimeZone.getDefault()
                        val calendar = java.util.Calendar.getInstance(tz)
                        val year = calendar.get(java.util.Calendar.YEAR)
                        val month = calendar.get(java.util.Calendar.MONTH)
                        val day = calendar.get(java.util.Calendar.DATE)
                        val hour = calendar.get(java.util.Calendar.HOUR_OF_DAY)
                        val min = calendar.get(java.util.Calendar.MINUTE)
                        val sec = calendar.get(java.util.Calendar.SECOND)
                        val strYear = String.format("%04d", year)
                        // Calendar.MONTH is zero-based, so 1 is added: MONTH 0 becomes "01".
                        val strMonth = String.format("%02d", month + 1)
                        val strDay = String.format("%02d", day)
                        val strHour = String.format("%02d", hour)
                        val strMin = String.format("%02d", min)
                        val strSec = String.format("%02d", sec)
                        // Local wall-clock time in the form yyyy-MM-ddTHH:mm:ss with no offset; it
                        // is parsed into the DateTime used as timeMax.
                        val dateZuluString = "$strYear-$strMonth-${strDay}T$strHour:$strMin:$strSec"
                        val upperBound = DateTime.parseRfc3339(dateZuluString)

                        // List the events of the account's calendar up to the current time, page by
                        // page, following each page token until the last page.
                        val items = ArrayList<Event>()
                        var pageToken: String? = null
                        do {
                            // The account name is passed as the calendar id.
                            val events: Events = service.events().list(account)
                                    .setTimeMax(upperBound)
                                    .setPageToken(pageToken)
                                    .execute()
                            items.addAll(events.getItems())
                            pageToken = events.getNextPageToken()
                        } while (pageToken != null)

                        if(progressBar != null) {
                            // The bar's maximum is the number of listed events, and counter runs
                            // from 1 up to that number, so the last event fills the bar.
                            progressBar.max = items.size
                        }
                        var counter = 1
                        for (event in items) {
                            if(progressBar != null) {
                                progressBar.setProgress(counter)
                            }
                            // Every event of the account is judged against the same calendar,
                            // captured before listing, so all of them share one cutoff.
                            if( isDeletable(event, shelflife, calendar, tz)) {
                                val id = event.getId()
                                service.events().delete(account, id).execute()
                            }
                            counter++
                        }
                    }
                }catch (e: UserRecoverableAuthIOException) {
                    Log.d("CommonFunc" , "UserRecoverableAuthIOException")
                }catch (e: IOException) {
                    Log.d("CommonFunc" , "IOException")
                }

            }while(cr.moveToNext())
        }
        // The cursor is closed only after all rows have been handled.
        cr.close()
    }

    /**
     * Returns true only when the event's end from CalculateEndInRFC3339 sorts before the cutoff
     * string; events with an unspecified end or with no computable end are kept.
     */
    private fun isDeletable(event: Event, shelflife: Int, calendar: java.util.Calendar, tz: TimeZone): Boolean {
        //現在時刻を取得
        val targetDate = calendar.clone() as java.util.Calendar

        //保存期間(月数)を差し引いた日時を計算
        targetDate.set(java.util.Calendar.MILLISECOND, 0)
        // Calendar.add clamps the day when the target month is shorter, so going back one month
        // from the 31st into a 30-day month lands on the 30th.
        targetDate.add(java.util.Calendar.MONTH, -shelflife)

        //イベント終了時刻をString型で取得
        var strEventEnd: String?
        if(event.endTimeUnspecified != null && event.endTimeUnspecified) return false
        val calcEnd = CalculateEndInRFC3339() //クラスのインスタンス化
        strEventEnd = calcEnd.calcEnd(event, tz)
        if(strEventEnd == null) {
            Log.d("GCDelete:strEventEnd", "null")
            return false
        }

        // Plain string comparison: for strings in the same RFC 3339 layout, lexicographic order
        // follows time order, so an end earlier than the cutoff sorts first.
        return strEventEnd < toRfc3339(targetDate)
    }

    /**
     * Formats the calendar's local fields without milliseconds or offset, then parses and
     * re-renders the result through DateTime so the cutoff takes the library's RFC 3339 text form.
     */
    private fun toRfc3339(calendar: java.util.Calendar): String {
        val year = calendar.get(java.util.Calendar.YEAR)
        val month = calendar.get(java.util.Calendar.MONTH)
        val day = calendar.get(java.util.Calendar.DATE)
        val hour = calendar.get(java.util.Calendar.HOUR_OF_DAY)
        val min = calendar.get(java.util.Calendar.MINUTE)
        val sec = calendar.get(java.util.Calendar.SECOND)

        val strYear = String.format("%04d", year)
        val strMonth = String.format("%02d", month + 1)
        val strDay = String.format("%02d", day)
        val strHour = String.format("%02d", hour)
        val strMin = String.format("%02d", min)
        val strSec = String.format("%02d", sec)
        val dateZuluString =
                "$strYear-$strMonth-${strDay}T$strHour:$strMin:$strSec"
        return DateTime.parseRfc3339(dateZuluString).toStringRfc3339()
    }
}
