/*
 * Helpers that play the device's part for the tests: granting the two permissions, holding Google
 * accounts with or without a token, saving rows to the app's account table, starting MainActivity
 * and running its looper, and building Calendar events from an end time.
 */
package com.obvenia.uchida001tmhr.gcdelete2

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.os.Looper

import com.google.api.client.util.DateTime
import com.google.api.services.calendar.model.Event
import com.google.api.services.calendar.model.EventDateTime

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

// What the phone does for the app in these tests: permissions, Google accounts and their tokens.
const val TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/calendar"

/**
 * Grants both permissions the app requests; tests that skip this see the refused-permission paths.
 */
fun grantPermissions() = shadowOf(RuntimeEnvironment.getApplication())
    .grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CALENDAR)

/**
 * A null token leaves the account without a token, as the consent and offline tests need.
 */
fun holdAccount(name: String, token: String?) {
    val accountManager = AccountManager.get(RuntimeEnvironment.getApplication())
    val account = Account(name, "com.google")
    shadowOf(accountManager).addAccount(account)
    if (token != null) accountManager.setAuthToken(account, TOKEN_TYPE, token)
}

/**
 * Opens a new DatabaseManager on each call and inserts the row with no token; checked is stored as
 * DB_TRUE or DB_FALSE.
 */
fun saveAccount(name: String, checked: Boolean, shelfLife: Long) {
    val db = DatabaseManager()
    db.openDatabaseAll(RuntimeEnvironment.getApplication())
    db.insertAccountDatabase(name, if (checked) db.DB_TRUE else db.DB_FALSE, shelfLife, "")
}

// Runs the main looper with a second passing, so that snackbar animations also end.
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

/**
 * setup() runs the activity through create, start and resume; the idle then lets posted work and
 * animations settle before the test looks at views.
 */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

/**
 * Starts the event an hour before its end, at endMillis minus 3600000 milliseconds.
 */
fun event(id: String, endMillis: Long) = Event().setId(id)
    .setStart(EventDateTime().setDateTime(DateTime(endMillis - 3600000L)))
    .setEnd(EventDateTime().setDateTime(DateTime(endMillis)))
