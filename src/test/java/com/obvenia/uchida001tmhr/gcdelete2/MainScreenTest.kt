package com.obvenia.uchida001tmhr.gcdelete2

import android.os.Looper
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun mainScreenShowsSettingsAndSavedAccount() {
        val db = DatabaseManager()
        db.openDatabaseAll(RuntimeEnvironment.getApplication())
        db.insertAccountDatabase("user@example.com", db.DB_TRUE, 3, "")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertNotNull(activity.supportActionBar)
        assertNotNull(activity.findViewById(R.id.fab))
        assertEquals("1", activity.findViewById<EditText>(R.id.EditTextFrequency).text.toString())
        assertFalse(activity.findViewById<Switch>(R.id.SwitchAutoDelete).isChecked)
        val row = activity.findViewById<ListView>(R.id.ListView).getChildAt(0)
        assertEquals("user@example.com", row.findViewById<TextView>(R.id.ListAccount).text.toString())
        assertEquals("3", row.findViewById<EditText>(R.id.ListShelfLife).text.toString())
        assertTrue(row.findViewById<CheckBox>(R.id.CheckBoxDeletable).isChecked)
    }
}
