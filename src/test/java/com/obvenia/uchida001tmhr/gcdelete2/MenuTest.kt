package com.obvenia.uchida001tmhr.gcdelete2

import android.content.Intent
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun menuItemsStartTheirIntents() {
        val activity = startMain()
        assertEquals(5, activity.findViewById<Toolbar>(R.id.toolbar).menu.size())
        // Each call consumes the next started intent from the shadow, so every click must be
        // followed by exactly one started activity.
        fun choose(id: Int): Intent {
            shadowOf(activity).clickMenuItem(id)
            return shadowOf(activity).nextStartedActivity
        }

        // Two of these URIs come from string resources and one is written out, so changing the
        // package name changes the expected value.
        for ((id, uri) in listOf(R.id.privacy_policy to app.getString(R.string.privacy_policy_url),
                R.id.evaluation to "market://details?id=com.obvenia.uchida001tmhr.gcdelete2",
                R.id.manual to app.getString(R.string.manual_url))) {
            val view = choose(id)
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(uri, view.dataString)
        }
        val opinion = choose(R.id.opinion)
        assertEquals(Intent.ACTION_SENDTO, opinion.action)
        assertEquals("mailto:" + app.getString(R.string.my_address), opinion.dataString)
        assertEquals(app.getString(R.string.opinion_subject), opinion.getStringExtra(Intent.EXTRA_SUBJECT))
        // The version item starts VersionActivity by class name rather than by a URI.
        assertEquals(VersionActivity::class.java.name, choose(R.id.version).component!!.className)
    }

    @Test
    fun versionScreenShowsNameVersionAndCopyright() {
        val activity = Robolectric.buildActivity(VersionActivity::class.java).setup().get()

        // The expected text puts the version label directly after the app name and a line break
        // after "1.0".
        assertEquals(app.getString(R.string.app_name) + app.getString(R.string.version) + "1.0\n" + app.getString(R.string.copyright),
            activity.findViewById<TextView>(R.id.textViewVersionCopyrights).text.toString())
    }
}
