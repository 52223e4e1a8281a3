/*
 * Robolectric tests of the delete button: the permission check, the confirmation dialog, and the
 * deletion that runs off the main thread against CalendarApiStub while a snackbar with a progress
 * bar is shown. confirmAndWait polls until the app clears MainActivity.snackBar. stopStub then
 * stops the server, clears the root URL property and resets the companion fields for the next
 * test.
 */
package com.obvenia.uchida001tmhr.gcdelete2

import android.content.DialogInterface
import android.database.ContentObserver
import android.provider.CalendarContract
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog

import com.google.android.material.snackbar.Snackbar

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import stubs.CalendarApiStub

import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DeleteEventsTest {
    private val day = 24 * 3600000L
    private var stub: CalendarApiStub? = null

    /**
     * The idle first lets any pending snackbar animation end before the companion fields are
     * cleared.
     */
    @After
    fun stopStub() {
        idle()
        stub?.stop()
        System.clearProperty("calendar.root.url")
        MainActivity.snackBar = null
        MainActivity.progressBar = null
    }

    private fun pressDelete(activity: MainActivity) {
        activity.findViewById<Button>(R.id.ButtonDelete).performClick()
        idle()
    }

    // Confirms the deletion, then waits for its worker to finish and dismiss the snackbar.
    private fun confirmAndWait() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The worker runs on another thread, so the loop sleeps and idles the main looper to run
        // what it posts there. It stops when the snackbar is cleared or after 30 seconds, at which
        // point the assertions that follow fail.
        val deadline = System.currentTimeMillis() + 30000
        while (MainActivity.snackBar != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle()
        }
    }

    @Test
    fun deleteButtonDeletesEventsPastShelfLifeOfCheckedAccounts() {
        grantPermissions()
        holdAccount("checked@example.com", "token-1")
        holdAccount("unchecked@example.com", "token-2")
        saveAccount("checked@example.com", true, 2)
        saveAccount("unchecked@example.com", false, 2)
        // With a shelf life of 2, the cutoff is two months back; "old" and "other" end a day
        // before it and "recent" a day after.
        val cutoff = Calendar.getInstance().apply { add(Calendar.MONTH, -2) }.timeInMillis
        // Ends before the cutoff but is marked as having no specified end time; the test expects
        // it to survive.
        val unspecified = event("unspecified", cutoff - day).setEndTimeUnspecified(true)
        // Two events a page, so "old" is listed on the second page.
        stub = CalendarApiStub(mapOf(
            "checked@example.com" to listOf(event("recent", cutoff + day), unspecified, event("old", cutoff - day)),
            "unchecked@example.com" to listOf(event("other", cutoff - day))), pageSize = 2)
        System.setProperty("calendar.root.url", stub!!.rootUrl)
        var changes = 0
        // Counts the change notifications sent for the calendar events URI during the deletion.
        RuntimeEnvironment.getApplication().contentResolver.registerContentObserver(
            CalendarContract.Events.CONTENT_URI, true, object : ContentObserver(null) {
                override fun onChange(selfChange: Boolean) { changes++ }
            })

        pressDelete(startMain())
        confirmAndWait()

        assertNull(MainActivity.snackBar)
        // After the snackbar is gone, the progress bar is expected to still be inside a snackbar
        // layout, with a maximum of 3.
        assertTrue(MainActivity.progressBar!!.parent is Snackbar.SnackbarLayout)
        assertEquals(3, MainActivity.progressBar!!.max)
        // Only "old", listed on the second page, is deleted, so the app must follow nextPageToken.
        // The unchecked account keeps its old event.
        assertEquals(listOf("recent", "unspecified"), stub!!.events("checked@example.com").map { it.id })
        assertEquals(listOf("other"), stub!!.events("unchecked@example.com").map { it.id })
        // Exactly two change notifications are expected from this run.
        assertEquals(2, changes)
    }

    @Test
    fun deleteWhileAccountPickerSnackbarIsShownStillDeletes() {
        grantPermissions()
        holdAccount("checked@example.com", "token-1")
        saveAccount("checked@example.com", true, 2)
        val cutoff = Calendar.getInstance().apply { add(Calendar.MONTH, -2) }.timeInMillis
        stub = CalendarApiStub(mapOf("checked@example.com" to listOf(event("old", cutoff - day))))
        System.setProperty("calendar.root.url", stub!!.rootUrl)
        val activity = startMain()
        activity.findViewById<View>(R.id.fab).performClick() // the picker stays open, its snackbar shown

        pressDelete(activity)
        confirmAndWait()

        // The picker's snackbar does not block the deletion, and the snackbar field still ends up
        // null.
        assertNull(MainActivity.snackBar)
        assertEquals(emptyList<String>(), stub!!.events("checked@example.com").map { it.id })
    }

    @Test
    fun deleteButtonWithoutPermissionsOnlyShowsToast() {
        pressDelete(startMain())
        // Without permissions, no confirmation dialog is shown at all, only the toast.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.NotAllPermission), ShadowToast.getTextOfLatestToast())
    }
}
