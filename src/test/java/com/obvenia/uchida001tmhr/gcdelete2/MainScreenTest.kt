/*
 * Checks what MainActivity shows on launch with one saved account: the action bar, the floating
 * button, a frequency of "1" and the switch off when no preferences are stored, and the row's
 * name, shelf life and checkbox taken from the table.
 */
package com.obvenia.uchida001tmhr.gcdelete2

import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun mainScreenShowsSettingsAndSavedAccount() {
        saveAccount("user@example.com", true, 3)

        val activity = startMain()

        assertNotNull(activity.supportActionBar)
        assertNotNull(activity.findViewById(R.id.fab))
        // No frequency is stored here, so "1" is what the screen shows by default.
        assertEquals("1", activity.findViewById<EditText>(R.id.EditTextFrequency).text.toString())
        assertFalse(activity.findViewById<Switch>(R.id.SwitchAutoDelete).isChecked)
        val row = activity.findViewById<ListView>(R.id.ListView).getChildAt(0)
        assertEquals("user@example.com", row.findViewById<TextView>(R.id.ListAccount).text.toString())
        assertEquals("3", row.findViewById<EditText>(R.id.ListShelfLife).text.toString())
        assertTrue(row.findViewById<CheckBox>(R.id.CheckBoxDeletable).isChecked)
    }
}
