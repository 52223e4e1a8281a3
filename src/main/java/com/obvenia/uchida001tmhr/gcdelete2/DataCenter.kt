package com.obvenia.uchida001tmhr.gcdelete2

import android.app.Activity
import android.view.View

class DataCenter {
    companion object {
        //Main, CalendarList Activityのコンテキスト
        var listActivity: Activity? = null

        //CalendarList ActivityのView
        var listView: View? = null

        //CalendarList ActivityのAccount
        var listAccount: String? = null

        //CalendarList ActivityのListViewPosition
        var listPosition: Int = 0
    }
}
