/*
 * After boot, registers the alarm again with the saved frequency, but only if the "Switch"
 * preference in "AutoDelete" is true.
 */
package com.obvenia.uchida001tmhr.gcdelete2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action.equals("android.intent.action.BOOT_COMPLETED")) {
            val settings = context?.getSharedPreferences("AutoDelete", Context.MODE_PRIVATE)
            val isCheck = settings?.getBoolean("Switch",false)
            if (isCheck!!) {
                // Frequency is 1 when unset, as in AutoDeleteIntentService.
                val dialogInInt  = settings!!.getInt("Frequency",1)
                CommonFunc().registerAlarm(context!!,dialogInInt)
            }
        }
    }

}
