/*
 * Starts the background work behind the main screen through WorkManager: one indexing job, and
 * optimization with an optional backup step before it. Each job is enqueued as unique work with
 * REPLACE, so starting again cancels and replaces the job already queued or running under that
 * name. It also checks once, at construction, whether the Google Photos package is installed.
 */
package com.tellevio.exiftoolforWA.ui.mainActivity

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import androidx.lifecycle.ViewModel
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.tellevio.exiftoolforWA.Constant
import com.tellevio.exiftoolforWA.service.BackupWorker
import com.tellevio.exiftoolforWA.service.IndexingWorker
import com.tellevio.exiftoolforWA.service.OptimizationWorker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.runBlocking

/**
 * Contains core Indexing and Optimization start methods
 */
class MainActivityViewModel(private val applicationContext: Application) : ViewModel() {

    /**
     * Result of tryIndexing; BATTERY_TOO_LOW means nothing was enqueued.
     */
    enum class ServiceStartType {
        START_POSSIBLE,
        BATTERY_TOO_LOW,
    }

    private val workManager: WorkManager = WorkManager.getInstance(applicationContext)

    /**
     * Starts false and becomes true only when the package lookup in init succeeds; nothing here
     * resets it.
     */
    val googlePhotosInstallFlow = MutableStateFlow(false)

    init {
        val packageManager = applicationContext.packageManager
        try {
            // The exception for a missing package is caught, which leaves the flow at false.
            packageManager.getPackageInfo("com.google.android.apps.photos", PackageManager.GET_ACTIVITIES)
            googlePhotosInstallFlow.tryEmit(true)
        } catch (e: PackageManager.NameNotFoundException) { }
    }

    /**
     * Try to start indexing
     * Start is possible unless battery capacity is below 5% and the device is not charging.
     * @param ignoreBatteryLevel skips the battery level check
     */
    fun tryIndexing(ignoreBatteryLevel: Boolean): ServiceStartType {
        val batteryManager = applicationContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        if(!ignoreBatteryLevel) {
            // Both conditions must hold to block the start: 4 percent while unplugged blocks it,
            // while 4 percent on a charger or 5 percent unplugged goes ahead.
            if (batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) < 5 && !batteryManager.isCharging) {
                return ServiceStartType.BATTERY_TOO_LOW
            }
        }
        // runBlocking holds the calling thread until pruneWork has removed finished work records,
        // and only then enqueues the new indexing request.
        runBlocking {
            workManager.pruneWork().result.await()
            val workRequest = OneTimeWorkRequestBuilder<IndexingWorker>().build()
            workManager.enqueueUniqueWork(Constant.IndexingWorker.TAG, ExistingWorkPolicy.REPLACE, workRequest)
        }
        return ServiceStartType.START_POSSIBLE
    }

    /**
     * Always start optimization; with a backup uri, the backup into that file runs first, and the
     * optimization only after it succeeded.
     */
    fun runOptimization(backupZipUri: Uri? = null) {
        // The tag lets observers find this request by tag as well as by its unique name.
        val workRequest = OneTimeWorkRequestBuilder<OptimizationWorker>().addTag(
            Constant.OptimizationWorker.TAG).build()
        if (backupZipUri == null) {
            workManager.enqueueUniqueWork(Constant.OptimizationWorker.TAG, ExistingWorkPolicy.REPLACE, workRequest)
            return
        }
        val backupRequest = OneTimeWorkRequestBuilder<BackupWorker>().addTag(Constant.BackupWorker.TAG)
            .setInputData(workDataOf(Constant.BackupWorker.PARAMETER_BACKUP_URI to backupZipUri.toString()))
            .build()
        // The chain uses the optimization's unique name, so the whole backup-then-optimize
        // sequence replaces any earlier one. If the backup fails, the dependent optimization does
        // not run.
        workManager.beginUniqueWork(Constant.OptimizationWorker.TAG, ExistingWorkPolicy.REPLACE, backupRequest)
            .then(workRequest).enqueue()
    }
}
