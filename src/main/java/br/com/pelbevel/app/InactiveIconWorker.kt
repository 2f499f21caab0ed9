/*
 * WorkManager job that hands the app icon change after inactivity to
 * AppIconManager.updateIconAfterInactivity, using the application context.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class InactiveIconWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
    override fun doWork(): Result {
        AppIconManager.updateIconAfterInactivity(applicationContext)
        // Success is reported once the icon update returns, so WorkManager does not retry the job.
        return Result.success()
    }
}
