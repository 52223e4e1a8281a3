/*
 * Works out the end of a Google Calendar API Event as a string. A non-recurring event returns its
 * end dateTime, or its all-day date, in RFC 3339 form. A recurring event takes the yyyy-MM-dd part
 * of its start, and analyzeRRULE derives a yyyy-MM-dd end from each RRULE line. That end comes
 * from UNTIL, or from COUNT times INTERVAL added to the start. One Calendar is shared and changed
 * across RRULE lines, and the last RRULE line decides the result.
 */
package com.obvenia.uchida001tmhr.gcdelete2

import android.util.Log

import com.google.api.services.calendar.model.Event

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Matcher
import java.util.regex.Pattern

class CalculateEndInRFC3339() {
    /**
     * Returns null when a recurring event has no RRULE line, when parsing fails, or when the event
     * has no end at all.
     */
    fun calcEnd(event: Event, timeZone: TimeZone): String? {
        var end: String? = null
        var start: String? = null

        if (event.recurrence != null) {
            val calUntil = Calendar.getInstance(timeZone)
            var mPat: Pattern
            if (event.start != null) {
                // Uses dateTime only when date is absent; otherwise it takes the all-day date.
                if (event.start.dateTime != null && event.start.date == null) {
                    start = event.start.dateTime.toStringRfc3339()
                } else {
                    start = event.start.date.toStringRfc3339()
                }
            }

            // Keeps only the leading yyyy-MM-dd part of the start, dropping any time and offset.
            mPat = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}")
            val m = mPat.matcher(start!!)
            var afterStart: String? = null
            if (m.find()) {
                afterStart = m.group()
            }
            //パースここまで


            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            try {
                // calUntil starts at midnight of the start date in the default time zone, because
                // the pattern has no time part.
                calUntil.time = sdf.parse(afterStart!!)
            } catch (e: ParseException) {
                Log.d("calcEnd", "ParseException")
                return null
            }

            // Each RRULE line overwrites end, and calUntil is not reset between lines, so offsets
            // from earlier lines add up.
            for (recur in event.recurrence) {
                if (isRRULE(recur)) {
                    end = analyzeRRULE(recur,calUntil)
                }
            }
        } else {
            if (event.end != null) {
                if (event.end.dateTime != null && event.end.date == null) {
                    end = event.end.dateTime.toStringRfc3339()
                } else {
                    //終日例外
                    end = event.end.date.toStringRfc3339()
                }
            }
        }
        return end
    }

    /**
     * Returns true only when the line begins with RRULE, so other recurrence lines are skipped.
     */
    private fun isRRULE(recur: String): Boolean {
        val mp: Pattern
        val mc: Matcher
        mp = Pattern.compile("^RRULE")
        mc = mp.matcher(recur)
        return mc.find()
    }

    /**
     * UNTIL sets end first; if both COUNT and INTERVAL are found, the shifted calUntil replaces
     * it. The FREQ flags are checked independently of one another.
     */
    private fun analyzeRRULE(recur: String,calUntil: Calendar): String? {
        var mp: Pattern
        var mc: Matcher
        var end: String? = null
        var untilInDate: Date
        var count = 0
        var interval = 0
        var hitCount = false
        var hitInterval = false
        var isDaily = false
        var isWeekly = false
        var isMonthly = false
        var isYearly = false

        // Only the eight-digit date part of UNTIL is matched, so any time suffix is ignored.
        mp = Pattern.compile("UNTIL=[0-9]{4}[0-9]{2}[0-9]{2}")
        mc = mp.matcher(recur)
        if (mc.find()) {
            val untilInStringWithUNTIL = mc.group()
            mp = Pattern.compile("[0-9]{4}[0-9]{2}[0-9]{2}")
            mc = mp.matcher(untilInStringWithUNTIL)
            if (mc.find()) {
                val untilInStringWithoutUNTIL = mc.group()
                val sdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
                try {
                    untilInDate = sdf.parse(untilInStringWithoutUNTIL)
                } catch (e: ParseException) {
                    Log.d("analyzeRRULE", "ParseException")
                    return null
                }

                // Turns yyyyMMdd into yyyy-MM-dd by reading the fields through a Calendar in
                // calUntil's time zone.
                val combindedCal = Calendar.getInstance(calUntil.timeZone)
                combindedCal.time = untilInDate
                val year = String.format("%04d", combindedCal.get(Calendar.YEAR))
                val month = String.format("%02d", combindedCal.get(Calendar.MONTH) + 1)
                val date = String.format("%02d", combindedCal.get(Calendar.DAY_OF_MONTH))
                end = "$year-$month-$date"
            }
        }

        //COUNTの稼働 スタートは除外
        mp = Pattern.compile("COUNT=[0-9]*")
        mc = mp.matcher(recur)
        if (mc.find()) {
            val countInStringWithCOUNT = mc.group()
            // A bare "COUNT=" matches above but yields no digits here, so hitCount stays false.
            mp = Pattern.compile("[0-9]+")
            mc = mp.matcher(countInStringWithCOUNT)
            if (mc.find()) {
                val countInString = mc.group()
                count = Integer.parseInt(countInString)
                hitCount = true
            }
        }
        mp = Pattern.compile("INTERVAL=[0-9]*")
        mc = mp.matcher(recur)
        if (mc.find()) {
            val intervalInStringWithINTERVAL = mc.group()
            mp = Pattern.compile("[0-9]+")
            mc = mp.matcher(intervalInStringWithINTERVAL)
            if (mc.find()) {
                val intervalInString = mc.group()
                interval = Integer.parseInt(intervalInString)
                hitInterval = true
            }
        }
        val pattern = "FREQ=DAILY"
        val pat = Pattern.compile(pattern)
        val match = pat.matcher(recur)
        isDaily = match.find()

        val pattern_weekly = "FREQ=WEEKLY"
        val pat_weekly = Pattern.compile(pattern_weekly)
        val match_weekly = pat_weekly.matcher(recur)
        isWeekly = match_weekly.find()

        val pattern_monthly = "FREQ=MONTHLY"
        val pat_monthly = Pattern.compile(pattern_monthly)
        val match_monthly = pat_monthly.matcher(recur)
        isMonthly = match_monthly.find()

        val pattern_yearly = "FREQ=YEARLY"
        val pat_yearly = Pattern.compile(pattern_yearly)
        val match_yearly = pat_yearly.matcher(recur)
        isYearly = match_yearly.find()


        // Both COUNT and INTERVAL are required; for example, FREQ=WEEKLY;COUNT=5;INTERVAL=2 adds
        // 10 weeks to the start date. With COUNT alone, only an UNTIL end survives.
        if (hitCount && hitInterval) {
            if (isDaily) {
                calUntil.add(Calendar.DATE, count * interval)
            }
            if (isWeekly) {
                calUntil.add(Calendar.WEEK_OF_YEAR, count * interval)
            }
            if (isMonthly) {
                calUntil.add(Calendar.MONTH, count * interval)
            }
            if (isYearly) {
                calUntil.add(Calendar.YEAR, count * interval)
            }
            // Same yyyy-MM-dd shape as the UNTIL branch, with the zero-based MONTH shifted by one.
            val year = String.format("%04d", calUntil.get(Calendar.YEAR))
            val month = String.format("%02d", calUntil.get(Calendar.MONTH) + 1)
            val date = String.format("%02d", calUntil.get(Calendar.DAY_OF_MONTH))

            end = "$year-$month-$date"
        }

        return end
    }
}
