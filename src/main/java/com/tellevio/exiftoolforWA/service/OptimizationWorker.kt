/*
 * Optimizes every file in the database index with OptimizingTool as a foreground WorkManager job,
 * then clears the index and stores the finish time. doWork registers a cancel receiver, loads the
 * indexed files and attaches one callback. That callback updates notifications, publishes
 * progress, rescans each optimized file and tells the tool whether to continue. It shares
 * optimizerIndex and outputData with doWork, so the counts it writes at the end become the job's
 * output. The receiver is unregistered both on the empty-index return and after optimizeFiles.
 */
package com.tellevio.exiftoolforWA.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaScannerConnection

import androidx.preference.PreferenceManager
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.tellevio.exiftoolforWA.Constant
import com.tellevio.exiftoolforWA.WhatsAppImage
import com.tellevio.exiftoolforWA.app.AutoExifApp
import com.tellevio.exiftoolforWA.db.IndexedFilesDatabase
import com.tellevio.exiftoolforWA.optimizer.OptimizingTool
import com.tellevio.exiftoolforWA.service.helper.ExifServiceNotificationHelper

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class OptimizationWorker(
    val context: Context,
    private val workerParameters: WorkerParameters
) : Worker(context, workerParameters), KoinComponent {

    private val LOGTAG = "OptimizationWorker"

    private val notificationHelper: ExifServiceNotificationHelper by inject()

    override fun doWork(): Result {
        // A broadcast with action "cancel" cancels this work by id. isStopped then becomes true,
        // and onStartImageOptimization checks it.
        // It is unregistered when this run ends.
        val cancelReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                WorkManager.getInstance(this@OptimizationWorker.context).cancelWorkById(id)
            }
        }
        // Registered before the early return below, so that return must unregister it too.
        context.registerReceiver(cancelReceiver, IntentFilter("cancel"))


        setForegroundAsync(
            ForegroundInfo(
                AutoExifApp.IMAGE_PROCESSING_NOTIFICATION_ID,
                notificationHelper.getScannerNotification()
            )
        )
        val db = IndexedFilesDatabase.getInstance(context)
        val dao = db.indexDAO()
        val uris = dao.getAllIndexedFiles()
        val uriCount = uris.size
        // An empty index fails the job without output data or a finished notification.
        if (uriCount == 0) {
            context.unregisterReceiver(cancelReceiver)
            return Result.failure()
        }
        val tool = OptimizingTool(applicationContext)
        // Counts the images started; progress is published before the increment, so with 5 files
        // the notification and progress show 0 through 4 of 5.
        var optimizerIndex = 0
        // Filled only in onOptimizationFinished; if that callback never runs, success returns
        // empty data.
        val outputData = Data.Builder()
        tool.callbackList.add(object : OptimizingTool.OptimizerCallback {
            override fun onOptimizationFinished(
                optimizedImagesCount: Int,
                failedImagesCount: Int
            ) {
                notificationHelper.notifyOptimizationFinished(
                    optimizedImagesCount,
                    failedImagesCount
                )
                outputData
                    .putInt(Constant.OptimizationWorker.PARAMETER_OPTIMIZATION_FAILED_IMAGES_COUNT, failedImagesCount)
                    .putInt(Constant.OptimizationWorker.PARAMETER_OPTIMIZATION_SUCCEEDED_IMAGES_COUNT, optimizedImagesCount)
                // Emptied once the run finishes, so a later run fails at the empty-index check
                // unless indexing runs again first.
                dao.clearIndex()

                saveLastOptimizationDate()
            }

            override fun onImageOptimizationFailed(image: WhatsAppImage) {
            }

            override fun onStartImageOptimization(image: WhatsAppImage): Boolean {
                notificationHelper.notifyOptimizationProgressChanged(image, optimizerIndex, uriCount)
                val data = Data.Builder()
                    .putInt(Constant.OptimizationWorker.PROG_PARAMETER_OPTIMIZED_IMGS_COUNT, optimizerIndex)
                    .build()
                setProgressAsync(data)
                optimizerIndex++
                // returning false stops the optimizer once the work is cancelled
                return !this@OptimizationWorker.isStopped
            }

            override fun onImageOptimized(image: WhatsAppImage) {
                // Asks the media scanner to re-read the changed file, with no MIME type and no
                // completion listener.
                MediaScannerConnection.scanFile(
                    context, arrayOf(image.uri.toString()),
                    null,
                    null
                )
            }
        })
        try {
            // Exceptions from the tool are not caught here; the finally only unregisters the
            // receiver before they leave doWork.
            tool.optimizeFiles(uris)
        } finally {
            context.unregisterReceiver(cancelReceiver)
        }
        // Returns success whether images failed or the work was stopped; the output counts show
        // how many failed.
        return Result.success(outputData.build())
    }

    private fun saveLastOptimizationDate() {
        // Stores wall-clock milliseconds; apply() writes the preference asynchronously.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putLong(
            Constant.SharedPreferences.LAST_OPTIMIZATION_KEY,
            System.currentTimeMillis()
        ).apply()
    }
}
