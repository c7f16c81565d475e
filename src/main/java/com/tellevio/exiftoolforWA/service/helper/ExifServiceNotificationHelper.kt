/*
 * Builds and updates one status notification that follows the image pipeline through scanning,
 * waiting for approval, backup and optimization. Every method edits the same Notification.Builder
 * and reposts it under one notification ID, so each state replaces the previous one on screen. Any
 * setting a method does not touch carries over from the earlier call. Calling setActions() with no
 * arguments removes the cancel button that the optimization-progress state adds.
 */
package com.tellevio.exiftoolforWA.service.helper

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import com.tellevio.exiftoolforWA.Constant
import com.tellevio.exiftoolforWA.R
import com.tellevio.exiftoolforWA.WhatsAppImage
import com.tellevio.exiftoolforWA.app.AutoExifApp
import com.tellevio.exiftoolforWA.ui.mainActivity.MainActivity

/**
 * Contains logic for foreground notification used when indexing and optimization of WhatsApp images take place.
 */
class ExifServiceNotificationHelper(private val context: Context) {
    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Kept as a field rather than rebuilt, so that successive calls share title, text, icon and
     * progress state; it posts on the active-processing channel.
     */
    private val imageScannerNotification: Notification.Builder =
        Notification.Builder(context, AutoExifApp.NOTIFICATION_CHANNEL_ACTIVE_PROCESSING)
    /**
     * Cancel button shown only during optimization; tapping it sends an immutable broadcast whose
     * Intent action is "cancel", under the cancel-optimization request code.
     */
    private val cancelOptimizationAction: Notification.Action = Notification.Action.Builder(
        Icon.createWithResource(context, R.drawable.ic_twotone_close_24),
        context.getString(android.R.string.cancel),
        PendingIntent.getBroadcast(
            context,
            Constant.NotificationActions.REQUEST_CODE_CANCEL_OPTIMIZATION,
            Intent("cancel"),
            PendingIntent.FLAG_IMMUTABLE
        )
    ).build()

    /**
     * Returns the built notification without posting it. Progress (0, 0, true) draws an
     * indeterminate bar for work with no known total, and ongoing keeps the user from swiping it
     * away.
     */
    fun getScannerNotification(): Notification {
        return imageScannerNotification.setContentTitle(context.getString(R.string.scanning))
            .setProgress(0, 0, true)
            .setActions()
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_twotone_image_search_24)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Only the content text changes and everything else comes from the shared builder; for
     * example, a count of 12 is formatted into the images-found string and reposted.
     */
    fun updateScannerNotification(imageCount: Int) {
        imageScannerNotification.setContentText(
            context.getString(
                R.string.images_found_count_info,
                imageCount
            )
        )
        notificationManager.notify(
            AutoExifApp.IMAGE_PROCESSING_NOTIFICATION_ID,
            imageScannerNotification.build()
        )
    }

    /**
     * Cancels the notification first, then posts again under the same ID. The content intent opens
     * MainActivity, and progress (0, 0, false) removes the bar.
     */
    fun notifyMediaQueryFinished() {
        notificationManager.cancel(AutoExifApp.IMAGE_PROCESSING_NOTIFICATION_ID)
        imageScannerNotification.setSmallIcon(R.drawable.ic_baseline_done_24)
            .setContentTitle(context.getString(R.string.waiting))
            .setContentText(context.getString(R.string.waiting_for_approval_notif_message))
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE
                )
            ).setProgress(0, 0, false)
            .setOnlyAlertOnce(true)

        notificationManager.notify(
            AutoExifApp.IMAGE_PROCESSING_NOTIFICATION_ID,
            imageScannerNotification.build()
        )
    }

    /**
     * setProgress takes the maximum first, so 3 files added out of 10 draws a bar at 30 percent.
     * The null content text clears any text left from an earlier state.
     */
    fun notifyBackupInProgressAddingFiles(filesAdded: Int, allFilesToBeAddedCount: Int) {
        imageScannerNotification.setSmallIcon(R.drawable.ic_baseline_file_copy_24)
            .setContentTitle(context.getString(R.string.backup_in_progress))
            .setContentText(null)
            .setOnlyAlertOnce(true)
            .setProgress(allFilesToBeAddedCount, filesAdded, false)

        notificationManager.notify(
            AutoExifApp.IMAGE_PROCESSING_NOTIFICATION_ID,
            imageScannerNotification.build()
        )
    }

    fun notifyOptimizationProgressChanged(
        currentImage: WhatsAppImage,
        optimizedCount: Int,
        allFilesToBeOptimized: Int
    ) {
        // Attaches the cancel action, shows the current image's name, and sets the bar to
        // optimizedCount out of allFilesToBeOptimized.
        imageScannerNotification.setContentTitle(context.getString(R.string.optimizing))
            .setActions(cancelOptimizationAction)
            .setContentText(currentImage.name)
            .setSmallIcon(R.drawable.ic_baseline_find_replace_24)
            .setOnlyAlertOnce(true)
            .setProgress(allFilesToBeOptimized, optimizedCount, false)
        notificationManager.notify(
            AutoExifApp.IMAGE_PROCESSING_NOTIFICATION_ID,
            imageScannerNotification.build()
        )
    }

    fun notifyOptimizationFinished(optimizedImagesCount: Int, failedImagesCount: Int) {
        notificationManager.cancel(AutoExifApp.IMAGE_PROCESSING_NOTIFICATION_ID)
        // Final state: actions are cleared, ongoing is turned off so the notification can be
        // dismissed, and the bar is removed. For example, counts of 8 and 2 give the text "8
        // optimized successfully, 2 failed".
        imageScannerNotification.setContentTitle("Optimization finished")
            .setContentText("$optimizedImagesCount optimized successfully, $failedImagesCount failed")
            .setActions()
            .setSmallIcon(R.drawable.ic_baseline_done_24)
            .setOnlyAlertOnce(true)
            .setOngoing(false)
            .setProgress(0, 0, false)

        notificationManager.notify(
            AutoExifApp.IMAGE_PROCESSING_NOTIFICATION_ID,
            imageScannerNotification.build()
        )
    }
}
