/*
 * Fills in missing EXIF capture dates on WhatsApp images reached through content uris.
 * optimizeFiles walks the batch: it asks every registered callback for permission, then copies
 * each image into a backup file under the app's external files directory. If that copy has no
 * DateTimeOriginal, a date is built from the file name with FileNameReader. optimizeFile writes
 * the date into the copy and streams the copy's bytes back over the uri. Per-image outcomes go to
 * the callbacks and to shared failed and succeeded lists, whose sizes are reported when the batch
 * ends.
 */
package com.tellevio.exiftoolforWA.optimizer

import android.app.RecoverableSecurityException
import android.content.Context
import android.content.IntentSender
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.tellevio.exiftoolforWA.WhatsAppImage
import com.tellevio.exiftoolforWA.util.FileNameReader
import extensioneer.io.toFile
import java.io.File
import java.io.IOException
import java.util.Calendar

class OptimizingTool (val context: Context) {
    private val LOGTAG = "OptimizingTool"
    /**
     * Images of the running batch that are not yet finished; on abort, everything still here is
     * counted as failed.
     */
    private val list = ArrayList<WhatsAppImage>()
    /**
     * These lists are never cleared, so the counts reported by onOptimizationFinished add up
     * across calls on the same instance.
     */
    private val failedImages = ArrayList<WhatsAppImage>()
    private val succeededImages = ArrayList<WhatsAppImage>()

    /**
     * Intent senders taken from RecoverableSecurityException, kept for images whose uri could not
     * be written without user consent.
     */
    private val failedImagesIntents = ArrayList<IntentSender>()

    var callbackList = ArrayList<OptimizerCallback>()
    private val contentResolver = context.contentResolver

    interface OptimizerCallback {
        /**
         * @param image currently optimized image
         * @return returns true if optimization can be executed that time
         * for some reason it may return false,
         * after which optimization process is aborted
         */
        fun onStartImageOptimization(image: WhatsAppImage): Boolean
        fun onImageOptimizationFailed(image: WhatsAppImage)
        fun onImageOptimized(image: WhatsAppImage)
        fun onOptimizationFinished(optimizedImagesCount: Int, failedImagesCount: Int)
    }

    fun optimizeFiles(inputList: List<WhatsAppImage>) {
        this.list.addAll(inputList)
        for (image in inputList) {
            for (callback in callbackList) {
                // A single callback returning false stops the whole batch; the remaining images
                // are marked failed and onOptimizationFinished is not called.
                if (!callback.onStartImageOptimization(image)) {
                    failedImages.addAll(this.list)
                    return
                }
            }
            // The backup lives at <external files>/AutoExifBackup/<image name>; an existing file
            // with that name is reused instead of being copied again.
            val imageExifSourceFile = context.getExternalFilesDir(null)!!.path.let {
                createFileBackup(File("$it/AutoExifBackup/${image.name}"), image)
            }

            // Checks that the uri can still be opened; a null stream fails the image and returns
            // from optimizeFiles without the finish callback.
            context.contentResolver.openInputStream(image.uri)?.also { it.close() } ?: run {
                list.remove(image)
                failedImages.add(image)
                callbackList.forEach { it.onImageOptimizationFailed(image) }
                return
            }
            val ei = ExifInterface(imageExifSourceFile)
            if (ei.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) == null) {
                val finalDateTimeOriginalCal: Calendar = FileNameReader.interpret(image.name)

                // Builds an EXIF-style date at noon, zero-padding month and day; Calendar months
                // start at 0, so March 5 2021 gives MONTH 2 and the string 2021:03:05 12:00:00.
                val newDateTimeOriginal = "${finalDateTimeOriginalCal.get(Calendar.YEAR)}:${
                    if(finalDateTimeOriginalCal.get(Calendar.MONTH) + 1 < 10)
                        "0" + (finalDateTimeOriginalCal.get(Calendar.MONTH) + 1)
                    else
                        (finalDateTimeOriginalCal.get(Calendar.MONTH) + 1)
                }:${
                    if (finalDateTimeOriginalCal.get(Calendar.DAY_OF_MONTH) < 10)
                        "0" + finalDateTimeOriginalCal.get(Calendar.DAY_OF_MONTH)
                    else
                        finalDateTimeOriginalCal.get(Calendar.DAY_OF_MONTH)
                } 12:00:00"

                optimizeFile(image, imageExifSourceFile,newDateTimeOriginal,finalDateTimeOriginalCal)
                imageExifSourceFile.delete()
            } else {
                // The image already has a capture date, so only the backup is removed, and the
                // image still counts as succeeded.
                imageExifSourceFile.delete()
            }
            list.remove(image)
            // optimizeFile may have marked the image failed without throwing, so it is counted as
            // succeeded only if it is absent from failedImages.
            if (!failedImages.contains(image)) succeededImages.add(image)
        }
        callbackList.forEach { it.onOptimizationFinished(succeededImages.size, failedImages.size) }
    }

    /**
     * Creates backup file from contentUri, will return the passed file if already exists
     */
    private fun createFileBackup(target: File, fileToBackup: WhatsAppImage): File {
        // mkdir creates only the direct parent folder; the result is whatever toFile returns for
        // the uri's stream and the target path.
        val retFile = if (!target.exists()) {
            target.let {
                it.parentFile!!.mkdir()
                it.createNewFile()
                contentResolver.openInputStream(fileToBackup.uri)!!.toFile(it.path)
            }
        } else {
            target
        }
        return retFile
    }

    private fun optimizeFile(
        image: WhatsAppImage,
        imageExifSourceFile: File,
        newDateTimeOriginal: String,
        dateTimeOriginalCalendar: Calendar) {

        val ei = ExifInterface(imageExifSourceFile)
        //EXIF_DATA_SET
        ei.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, newDateTimeOriginal)
        ei.setAttribute(ExifInterface.TAG_DATETIME, newDateTimeOriginal)
        //EXIF_DATA_TO_STORAGE
        try {
            ei.saveAttributes()
            // A false return from setLastModified is only printed; it does not fail the image.
            if (!imageExifSourceFile.setLastModified(dateTimeOriginalCalendar.timeInMillis)) {
                println("SET LAST MODIFIED NOT WORKING")
            }
        } catch (ex: IOException) {
            Log.e(LOGTAG, "Failed to save image data into backup file.", ex)
            // A save failure fails the image, and nothing is written to the uri.
            failedImages.add(image)
            callbackList.forEach { it.onImageOptimizationFailed(image) }
            return
        }
        Log.wtf(LOGTAG, ("Last modified date: file: ${imageExifSourceFile.lastModified()}; cal:" +
                dateTimeOriginalCalendar.timeInMillis)
            .replace("\r", ""))
        //WRITE IMAGE TO URI
        try {
            // The edited backup's bytes replace the uri's content; a null output stream fails the
            // image.
            contentResolver.openOutputStream(image.uri)?.also { outputStream ->
                outputStream.flush()
                outputStream.write(imageExifSourceFile.readBytes())
                // onImageOptimized fires once the bytes are written, before the stream is closed.
                callbackList.forEach { it.onImageOptimized(image) }
                // reads the written date back from the uri
                contentResolver.openInputStream(image.uri)!!
                    .use { ExifInterface(it).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) }

                outputStream.close()
            } ?: run {
                failedImages.add(image)
                callbackList.forEach { it.onImageOptimizationFailed(image) }
            }
        } catch (ex: Exception) {
            failedImages.add(image)
            callbackList.forEach { it.onImageOptimizationFailed(image) }
            (ex as? RecoverableSecurityException)?.let {
                failedImagesIntents.add(it.userAction.actionIntent.intentSender)
            } ?: run {
                throw RuntimeException(ex.message, ex)
            }
        }

    }
}
