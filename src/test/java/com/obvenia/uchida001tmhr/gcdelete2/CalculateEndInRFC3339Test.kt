/*
 * Checks the end that CalculateEndInRFC3339.calcEnd reports, in the default time zone: a single
 * event's own end, the end implied by a recurring event's rules, and null where no end can be
 * found.
 */
package com.obvenia.uchida001tmhr.gcdelete2

import com.google.api.client.util.DateTime
import com.google.api.services.calendar.model.Event
import com.google.api.services.calendar.model.EventDateTime

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

import java.util.TimeZone

class CalculateEndInRFC3339Test {
    private fun end(event: Event) = CalculateEndInRFC3339().calcEnd(event, TimeZone.getDefault())

    /**
     * Builds an all-day event starting 2024-01-31 that has only a start and rules, so any end must
     * come from the rules.
     */
    private fun recurring(vararg rules: String) = Event()
        .setStart(EventDateTime().setDate(DateTime.parseRfc3339("2024-01-31")))
        .setRecurrence(rules.toList())

    @Test
    fun singleEventEndsAtItsOwnEnd() {
        assertEquals("2024-05-01T10:00:00.000Z",
            end(Event().setEnd(EventDateTime().setDateTime(DateTime.parseRfc3339("2024-05-01T10:00:00Z")))))
        assertEquals("2024-05-01", end(Event().setEnd(EventDateTime().setDate(DateTime.parseRfc3339("2024-05-01")))))
        assertNull(end(Event()))
    }

    @Test
    fun recurringEventEndsAtItsLastRule() {
        assertEquals("2024-03-01", end(recurring("RRULE:FREQ=WEEKLY;UNTIL=20240301T000000Z")))
        // These expectations equal the start plus COUNT times INTERVAL periods. For example, 31
        // January plus 3 × 2 days is 6 February, and plus 2 × 2 weeks is 28 February. For the
        // monthly and yearly rules, 3 × 2 months and 1 × 2 years give 31 July and 2026-01-31.
        assertEquals("2024-02-06", end(recurring("RRULE:FREQ=DAILY;COUNT=3;INTERVAL=2")))
        assertEquals("2024-02-28", end(recurring("RRULE:FREQ=WEEKLY;COUNT=2;INTERVAL=2")))
        assertEquals("2024-07-31", end(recurring("RRULE:FREQ=MONTHLY;INTERVAL=3;COUNT=2")))
        assertEquals("2026-01-31", end(recurring("RRULE:FREQ=YEARLY;COUNT=1;INTERVAL=2")))
        // The expected date is the UNTIL of the second rule; the EXDATE line after it does not
        // change the result.
        assertEquals("2024-03-01", end(recurring("RRULE:FREQ=DAILY;COUNT=2;INTERVAL=1", "RRULE:FREQ=DAILY;UNTIL=20240301", "EXDATE:20240201")))
    }

    @Test
    fun recurringEventWithoutEndHasNone() {
        // COUNT without INTERVAL, a rule with neither COUNT nor UNTIL, and an EXDATE alone are all
        // expected to give null.
        assertNull(end(recurring("RRULE:FREQ=WEEKLY;COUNT=5")))
        assertNull(end(recurring("RRULE:FREQ=WEEKLY")))
        assertNull(end(recurring("EXDATE;VALUE=DATE:20240207")))
    }
}
