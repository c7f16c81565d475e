/*
 * Rebuilds the media index as a foreground WorkManager job. It empties the index table, runs
 * MediaQueryingHelper.queryItems, and gives it a callback object that inserts each found image and
 * reports progress. Progress counts go to both the scanner notification and WorkManager progress
 * data under one key, and the final output reuses that key. After queryItems returns, the count is
 * read back from the database, so it reflects the rows the finished callback has inserted by then.
 */
package com.tellevio.exiftoolforWA.service

import android.content.Context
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
import com.tellevio.exiftoolforWA.service.helper.MediaQueryingHelper

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class IndexingWorker(
    val context: Context,
    private val workerParameters: WorkerParameters
) : Worker(context, workerParameters), KoinComponent {
    private val LOGTAG = "IndexingWorker"

    /**
     * Resolved lazily from Koin, so the first access happens when doWork builds the foreground
     * notification.
     */
    private val notificationHelper: ExifServiceNotificationHelper by inject()

    override fun doWork(): Result {
        Log.d(LOGTAG, "starting INdexingWorker...")
        // Promotes the job to a foreground service with the scanner notification before any
        // database work starts; the returned future is not awaited.
        setForegroundAsync(
            ForegroundInfo(
                AutoExifApp.IMAGE_PROCESSING_NOTIFICATION_ID,
                notificationHelper.getScannerNotification()
            )
        )
        return try {
            // get rid of the old index
            val db = IndexedFilesDatabase.getInstance(applicationContext)
            // Runs before the query so the table holds only files found in this run.
            db.indexDAO().clearIndex()
            // query whatsapp's media files
            val mediaQueryingHelper = MediaQueryingHelper()
            mediaQueryingHelper.callback = object : MediaQueryingHelper.Callback {
                override fun onMediaQueryFinished(imageList: ArrayList<WhatsAppImage>, finalCount: Int) {
                    Log.d("AutoExif", "mediaQuery done!")
                    // store the results
                    val indexDAO = IndexedFilesDatabase.getInstance(applicationContext).indexDAO()
                    for (wai in imageList) {
                        indexDAO.insert(wai)
                    }
                    notificationHelper.notifyMediaQueryFinished()
                }

                override fun onMediaCountUpdated(count: Int) {
                    notificationHelper.updateScannerNotification(count)
                    // Uses the same key as the success output, so observers read one key for both
                    // running and final counts.
                    val data = Data.Builder()
                        .putInt(Constant.IndexingWorker.PROG_PARAMETER_INDEXED_IMGS_COUNT, count)
                        .build()
                    setProgressAsync(data)
                }
            }
            Log.d(LOGTAG, "starting query...")
            mediaQueryingHelper.queryItems(applicationContext)
            Log.d(LOGTAG, "query done...")
            val count = db.indexDAO().getAllIndexedFiles().size
            val data = Data.Builder()
                .putInt(Constant.IndexingWorker.PROG_PARAMETER_INDEXED_IMGS_COUNT, count)
                .build()

            // return success
            Result.success(data)
        } catch (e: Exception) {
            Log.e(LOGTAG, "error while indexing: ${e.message}", e)
            // Any exception thrown on this thread while clearing, querying or inserting ends here
            // with no output data.
            Result.failure()
        } finally {
            Log.d(LOGTAG, "IndexingWorker is done with work.")
        }
    }
}
