/*
 * Robolectric tests of MainActivity's account list: adding an account through the floating button,
 * the chooser result, the token request and its consent, refused permissions, editing a row's
 * shelf life and deletable flag, and removing a row. Each test sets up the host with the Host.kt
 * helpers, drives the activity, then checks the account table through rows() and the list views.
 * MainActivity.snackBar and MainActivity.pendingAccount are kept outside any single activity, so
 * clearAccountState resets them after every test.
 */
package com.obvenia.uchida001tmhr.gcdelete2

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccountManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Both fields outlast the activity, so a snackbar or pending account left by one test would
     * still be set in the next, where its assertNull checks would see it.
     */
    @After
    fun clearCompanionState() {
        idle() // a dismissed snackbar finishes hiding, or the next one would wait behind it
        MainActivity.snackBar = null
        MainActivity.pendingAccount = null
    }

    /**
     * Uses the ListView's current children, so the result is valid only after startMain has laid
     * the list out.
     */
    private fun row(activity: MainActivity, position: Int): View =
        activity.findViewById<ListView>(R.id.ListView).getChildAt(position)

    // The account picker, answered by the host with the chosen name.
    private fun pick(activity: MainActivity, name: String) {
        // With permissions granted, the click is expected to show the processing snackbar and
        // start the account chooser for a result. The idle after the answer lets the result
        // handling, token fetch and snackbar dismissal finish.
        activity.findViewById<View>(R.id.fab).performClick()
        assertTrue(MainActivity.snackBar!!.isShown)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.action)
        assertEquals(1001, picker.requestCode)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name))
        idle()
    }

    /**
     * Joins columns 1 to 4 of each row: name, deletable flag, shelf life and token, in the order
     * saveAccount writes them. For example, saveAccount(b, true, 5) reads as "b 1 5 ", ending in a
     * space while the row has no token.
     */
    private fun rows(): List<String> {
        val cursor = DatabaseManager().queryAccountDatabase()
        val rows = ArrayList<String>()
        while (cursor.moveToNext()) {
            rows.add((1..4).joinToString(" ") { cursor.getString(it) })
        }
        cursor.close()
        return rows
    }

    @Test
    fun fabAddsPickedAccountWithItsToken() {
        grantPermissions()
        holdAccount("a@example.com", "token-a")
        saveAccount("b@example.com", true, 5)
        val activity = startMain()

        pick(activity, "a@example.com")

        // The picked account is expected with flag 1, shelf life 1 and its held token. The account
        // saved beforehand keeps shelf life 5 and no token, and the picked one is listed first
        // although it was saved later.
        assertEquals(listOf("a@example.com 1 1 token-a", "b@example.com 1 5 "), rows())
        assertEquals("a@example.com", row(activity, 0).findViewById<TextView>(R.id.ListAccount).text.toString())
        assertNull(MainActivity.snackBar)
    }

    @Test
    fun pickingSavedAccountAddsNoSecondRow() {
        grantPermissions()
        holdAccount("a@example.com", "token-a")
        saveAccount("a@example.com", false, 5)

        pick(startMain(), "a@example.com")

        // The existing row keeps its flag 0 and shelf life 5; only the token is filled in.
        assertEquals(listOf("a@example.com 0 5 token-a"), rows())
    }

    @Test
    fun refusedPermissionsTurnAutoDeleteOff() {
        val prefs = app.getSharedPreferences("AutoDelete", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("Switch", true).commit()
        // Arms an alarm so the test can see that refusing the permissions cancels it.
        CommonFunc().registerAlarm(app, 1)
        val activity = startMain()

        activity.findViewById<View>(R.id.fab).performClick()
        val asked = arrayOf(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CALENDAR)
        // Without grantPermissions, the click asks for exactly these two permissions in this
        // order.
        assertArrayEquals(asked, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.onRequestPermissionsResult(1000, asked,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))

        assertFalse(activity.findViewById<Switch>(R.id.SwitchAutoDelete).isChecked)
        // The default of true makes this pass only if false was actually written.
        assertFalse(prefs.getBoolean("Switch", true))
        assertNull(shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).peekNextScheduledAlarm())
        assertNull(MainActivity.snackBar)
    }

    @Test
    fun consentIsAskedBeforeTheTokenIsSaved() {
        grantPermissions()
        holdAccount("a@example.com", null)
        // With no token held and a com.google authenticator present, the app is expected to start
        // a second activity for consent, with request code 1004, instead of saving the row at
        // once.
        shadowOf(AccountManager.get(app)).addAuthenticator("com.google")
        val activity = startMain()
        pick(activity, "a@example.com")
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1004, consent.requestCode)

        // Stands in for the user granting consent: the token exists before the consent result
        // arrives.
        AccountManager.get(app).setAuthToken(Account("a@example.com", "com.google"), TOKEN_TYPE, "token-a")
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        idle()

        assertEquals(listOf("a@example.com 1 1 token-a"), rows())
        assertNull(MainActivity.snackBar)
    }

    // A phone whose token requests fail with an I/O error, as when it is offline.
    @Implements(AccountManager::class)
    class OfflineAccountManager : ShadowAccountManager() {
        /**
         * Every token request under this shadow throws IOException.
         */
        @Implementation
        override fun blockingGetAuthToken(account: Account, authTokenType: String, notifyAuthFailure: Boolean): String =
            throw IOException("offline")
    }

    @Test
    @Config(shadows = [OfflineAccountManager::class])
    fun failedTokenRequestDismissesProcessingSnackbar() {
        grantPermissions()
        holdAccount("a@example.com", null)

        pick(startMain(), "a@example.com")

        // The row is still added, with no token, and the snackbar is still dismissed.
        assertEquals(listOf("a@example.com 1 1 "), rows())
        assertNull(MainActivity.snackBar)
    }

    @Test
    fun shelfLifeFieldSavesDigitsOnly() {
        saveAccount("a@example.com", true, 1)
        val shelfLife = row(startMain(), 0).findViewById<EditText>(R.id.ListShelfLife)

        // setText fires the field's text listener, so each edit is saved at once without any other
        // action.
        shelfLife.setText("6")
        assertEquals(listOf("a@example.com 1 6 "), rows())

        // Text that is not digits shows the toast and leaves the saved 6 as it was.
        shelfLife.setText("six")
        assertEquals(app.getString(R.string.InputCorrectShelfLife), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("a@example.com 1 6 "), rows())
    }

    @Test
    fun checkBoxSavesDeletable() {
        saveAccount("a@example.com", true, 1)
        val deletable = row(startMain(), 0).findViewById<CheckBox>(R.id.CheckBoxDeletable)

        deletable.performClick()
        assertEquals(listOf("a@example.com 0 1 "), rows())
        deletable.performClick()
        assertEquals(listOf("a@example.com 1 1 "), rows())
    }

    @Test
    fun removeButtonInvalidatesTokenAndDeletesRowAfterConfirming() {
        holdAccount("a@example.com", "token-a")
        saveAccount("a@example.com", true, 1)
        saveAccount("b@example.com", true, 2)
        saveAccount("c@example.com", true, 3)
        // saveAccount stores no token, so account a's token is set separately to give the remove
        // button something to invalidate.
        DatabaseManager().replaceAccountDatabaseAuthToken("a@example.com", "token-a")
        val activity = startMain()
        val account = Account("a@example.com", "com.google")

        row(activity, 0).findViewById<ImageButton>(R.id.ListBatsuButton).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Cancelling keeps all three rows and leaves the token in AccountManager.
        idle()
        assertEquals(3, rows().size)
        assertEquals("token-a", AccountManager.get(app).peekAuthToken(account, TOKEN_TYPE))

        row(activity, 0).findViewById<ImageButton>(R.id.ListBatsuButton).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming is expected to remove the token from AccountManager, so peekAuthToken gives
        // null, and to delete account a's row.
        assertNull(AccountManager.get(app).peekAuthToken(account, TOKEN_TYPE))
        // The rows' views are reused for the accounts below, b's for c, and keep their own shelf lives.
        assertEquals(listOf("b@example.com 1 2 ", "c@example.com 1 3 "), rows())
        // The adapter shrinks along with the table.
        assertEquals(2, activity.findViewById<ListView>(R.id.ListView).adapter.count)
    }
}
