package com.obvenia.uchida001tmhr.gcdelete2

import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class VersionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_version)
        val versionName: String
        try {
            versionName = packageManager.getPackageInfo(this.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            Log.d("VersionActivity", "PackageManager.NameNotFoundException")
            // If the package info cannot be read, the activity returns early and the TextView
            // keeps the text the layout defines.
            return
        }
        val app_name = resources.getString(R.string.app_name)
        val version = resources.getString(R.string.version)
        val copyrights = resources.getString(R.string.copyright)
        val all = app_name + version + versionName + "\n" + copyrights
        val view: TextView = findViewById(R.id.textViewVersionCopyrights)
        view.text = all
    }
}
