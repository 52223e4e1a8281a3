// Host launcher, not part of the app: Robolectric plays the phone, starts the launcher activity
// that the manifest names and prints what its main screen shows.
// Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.obvenia.uchida001tmhr.gcdelete2.R

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<AppCompatActivity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val frequency = activity.findViewById<EditText>(R.id.EditTextFrequency)
        val autoDelete = activity.findViewById<Switch>(R.id.SwitchAutoDelete)
        println("[${activity.supportActionBar!!.title}]")
        println("${autoDelete.text}: ${if (autoDelete.isChecked) "on" else "off"}")
        println("${frequency.hint}: ${frequency.text}")
        println("[${activity.findViewById<Button>(R.id.ButtonDelete).text}]  [+ ${activity.findViewById<View>(R.id.fab).contentDescription}]")
        val list = activity.findViewById<ListView>(R.id.ListView)
        if (list.childCount == 0) println("(no accounts saved)")
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            val deletable = row.findViewById<CheckBox>(R.id.CheckBoxDeletable)
            val shelfLife = row.findViewById<EditText>(R.id.ListShelfLife)
            println("[${if (deletable.isChecked) "x" else " "}] ${deletable.text}  ${row.findViewById<TextView>(R.id.ListAccount).text}  " +
                "${shelfLife.hint}: ${shelfLife.text}  [${activity.getString(R.string.RemoveAccount)}]")
        }
    }
}
