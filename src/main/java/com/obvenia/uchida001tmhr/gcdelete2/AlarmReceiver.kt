/*
 * Hands each received broadcast to AutoDeleteIntentService as JobIntentService work, passing an
 * empty Intent.
 */
package com.obvenia.uchida001tmhr.gcdelete2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

class AlarmReceiver : BroadcastReceiver() {
    /**
     * The same ID is used for every enqueue, so all work joins one job.
     */
    private val JOB_ID = 1001

    override fun onReceive(context: Context?, intent: Intent?) {
        JobIntentService.enqueueWork(context!!,
                AutoDeleteIntentService::class.java,
                JOB_ID, Intent())
    }
}
