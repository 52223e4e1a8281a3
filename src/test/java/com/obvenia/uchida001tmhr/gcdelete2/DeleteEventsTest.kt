package com.obvenia.uchida001tmhr.gcdelete2

import android.content.DialogInterface
import android.database.ContentObserver
import android.provider.CalendarContract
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

    @After
    fun stopStub() {
        idle()
        stub?.stop()
        System.clearProperty("calendar.root.url")
        MainActivity.snackBar = null
        MainActivity.progressBar = null
    }

    private fun pressDelete(): MainActivity {
        val activity = startMain()
        activity.findViewById<Button>(R.id.ButtonDelete).performClick()
        idle()
        return activity
    }

    @Test
    fun deleteButtonDeletesEventsPastShelfLifeOfCheckedAccounts() {
        grantPermissions()
        holdAccount("checked@example.com", "token-1")
        holdAccount("unchecked@example.com", "token-2")
        saveAccount("checked@example.com", true, 2)
        saveAccount("unchecked@example.com", false, 2)
        val cutoff = Calendar.getInstance().apply { add(Calendar.MONTH, -2) }.timeInMillis
        val unspecified = event("unspecified", cutoff - day).setEndTimeUnspecified(true)
        stub = CalendarApiStub(mapOf(
            "checked@example.com" to listOf(event("old", cutoff - day), event("recent", cutoff + day), unspecified),
            "unchecked@example.com" to listOf(event("other", cutoff - day))))
        System.setProperty("calendar.root.url", stub!!.rootUrl)
        var changes = 0
        RuntimeEnvironment.getApplication().contentResolver.registerContentObserver(
            CalendarContract.Events.CONTENT_URI, true, object : ContentObserver(null) {
                override fun onChange(selfChange: Boolean) { changes++ }
            })

        pressDelete()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val deadline = System.currentTimeMillis() + 30000
        while (MainActivity.snackBar != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle()
        }

        assertNull(MainActivity.snackBar)
        assertTrue(MainActivity.progressBar!!.parent is Snackbar.SnackbarLayout)
        assertEquals(3, MainActivity.progressBar!!.max)
        assertEquals(listOf("recent", "unspecified"), stub!!.events("checked@example.com").map { it.id })
        assertEquals(listOf("other"), stub!!.events("unchecked@example.com").map { it.id })
        assertEquals(2, changes)
    }

    @Test
    fun deleteButtonWithoutPermissionsOnlyShowsToast() {
        pressDelete()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.NotAllPermission), ShadowToast.getTextOfLatestToast())
    }
}
