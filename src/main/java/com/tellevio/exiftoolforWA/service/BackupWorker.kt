/*
 * Runs as a WorkManager job that writes every image in the index into the backup file whose uri
 * arrives in its input data. It first asks to run in the foreground with the scanner notification,
 * then hands the indexed list to BackupUtil. After each image, BackupUtil's callback updates both
 * the notification and the work progress. The result is failure when startBackup returns an error,
 * otherwise success.
 */
package com.tellevio.exiftoolforWA.service

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.tellevio.exiftoolforWA.Constant
import com.tellevio.exiftoolforWA.WhatsAppImage
import com.tellevio.exiftoolforWA.app.AutoExifApp
import com.tellevio.exiftoolforWA.db.IndexedFilesDatabase
import com.tellevio.exiftoolforWA.service.helper.ExifServiceNotificationHelper
import com.tellevio.exiftoolforWA.util.BackupUtil

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Zips every indexed image into the file at the uri given as input; fails when BackupUtil
 * returns an exception, so an optimization chained after it does not run.
 */
class BackupWorker(
    val context: Context,
    private val workerParameters: WorkerParameters
) : Worker(context, workerParameters), KoinComponent {
    private val LOGTAG = "BackupWorker"

    private val notificationHelper: ExifServiceNotificationHelper by inject()

    override fun doWork(): Result {
        // The returned future is not awaited, so the backup starts while the foreground request is
        // still being handled.
        setForegroundAsync(
            ForegroundInfo(
                AutoExifApp.IMAGE_PROCESSING_NOTIFICATION_ID,
                notificationHelper.getScannerNotification()
            )
        )
        val backupFileUri = Uri.parse(inputData.getString(Constant.BackupWorker.PARAMETER_BACKUP_URI))
        // Reads the whole index on the worker thread; its size is the total shown in every
        // progress notification.
        val images = IndexedFilesDatabase.getInstance(context).indexDAO().getAllIndexedFiles()
        val backupUtil = BackupUtil(applicationContext, backupFileUri, images)
        backupUtil.addCallback(object : BackupUtil.Callback {
            override fun onImageBackedUp(whatsAppImage: WhatsAppImage, index: Int) {
                // index is the image's position in the list, so 1 is added for display. After a
                // skipped image the count jumps: with three images and the second skipped, the
                // notification shows 1 of 3, then 3 of 3.
                notificationHelper.notifyBackupInProgressAddingFiles(index + 1, images.size)
                val data = Data.Builder()
                    .putInt(Constant.BackupWorker.PROG_PARAMETER_BACKED_UP_IMGS_COUNT, index + 1)
                    .build()
                setProgressAsync(data)
            }
        })
        // startBackup hands the error back instead of throwing. BackupTest shows it returns null
        // even when single images could not be read.
        val error = backupUtil.startBackup()
        if (error != null) {
            Log.e(LOGTAG, "error while creating backup: ${error.message}", error)
            // Work chained after this one does not run after a failure; BackupTest checks this for
            // the optimization.
            return Result.failure()
        }
        return Result.success()
    }
}
