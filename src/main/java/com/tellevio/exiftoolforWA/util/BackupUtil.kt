/*
 * Builds a backup archive of the given images and writes it to a caller-chosen URI. startBackup
 * copies each image from its content URI into a cache file, adds that file to a temporary zip in
 * the cache directory, deletes the copy and notifies every registered Callback. After all images
 * are archived, the whole zip is streamed to the backup URI and the temporary zip is deleted.
 * Callbacks must be added before startBackup runs to receive progress for every image.
 */
package com.tellevio.exiftoolforWA.util

import android.content.Context
import android.net.Uri
import android.util.Log

import com.tellevio.exiftoolforWA.WhatsAppImage

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod

/**
 * backupFileUri is the destination opened for writing; uriList is archived in list order.
 */
class BackupUtil(
    private val context: Context,
    private val backupFileUri: Uri,
    private val uriList: List<WhatsAppImage>
) {

    private val LOGTAG = BackupUtil::class.simpleName

    /**
     * Callbacks are invoked in the order they were added, on the thread that runs startBackup.
     */
    private val callbackList: ArrayList<Callback> = arrayListOf()

    /**
     * callback interface for frequent backup progress updates
     */
    interface Callback {
        // index is the image's position in uriList, so a skipped image leaves a gap, e.g. 0, 2.
        fun onImageBackedUp(whatsAppImage: WhatsAppImage, index: Int)
    }

    /**
     * Add a callback to provide most up-to-date
     * information about backup progress.
     */
    fun addCallback(callback: Callback): Boolean {
        // The list allows duplicates, so a callback added twice is called twice per image.
        return callbackList.add(callback)
    }

    /**
     * Removes only one occurrence of a callback that was added more than once.
     */
    fun removeCallback(callback: Callback): Boolean {
        return callbackList.remove(callback)
    }

    /**
     * Blocks until done and returns the first exception caught, or null otherwise.
     */
    fun startBackup(): Exception? {

        // hold reference to contentResolver
        val cr = context.contentResolver

        // open internal zipfile
        val cacheZip = ZipFile(context.cacheDir.path + File.separator + "backup.zip")
        // drop an archive that a failed run left behind
        cacheZip.file.delete()


        // initialize parameters for writing zipfile
        val zipParams = ZipParameters()
        // Images are stored without compression.
        zipParams.compressionMethod= CompressionMethod.STORE
        zipParams.compressionLevel= CompressionLevel.FASTEST

        // open up output stream to zip file in external storage
        val descriptor = cr.openAssetFileDescriptor(backupFileUri, "wt")
        // If no descriptor is returned, nothing is written and the method still returns null.
        descriptor?.use {
            FileOutputStream(it.fileDescriptor).use { fos ->

                try {
                    // An exception from any image ends the loop, and the method returns it before
                    // anything is written to the backup URI.
                    uriList.forEachIndexed { index, wai ->

                        // attempt to copy file to internal storage
                        val imageDescriptor = cr.openAssetFileDescriptor(wai.uri, "r")
                        // If an image's descriptor is null, that image is skipped without a
                        // callback.
                        imageDescriptor?.use { imgDesc ->
                            FileInputStream(imgDesc.fileDescriptor).use { fis ->

                                Log.d(LOGTAG,"adding file to backup " + wai.name)
                                // The cache file is named after the image, so images with the same
                                // name reuse one path.
                                val cacheFile = CacheUtil(context).createEmptyImageCacheFile(wai)
                                Log.d(LOGTAG, "writing cache file...")
                                Log.d(LOGTAG, "lastModifiedDate: " + wai.originalFileLastModifiedDate)
                                // Reads the whole image into memory before writing it.
                                cacheFile.writeBytes(fis.readBytes())
                                // The copy gets the original's modification time before it is
                                // archived.
                                cacheFile.setLastModified(wai.originalFileLastModifiedDate)

                                // add cached file to the zip archive in the cache directory
                                Log.d(LOGTAG, "adding cached file to zip archive")
                                cacheZip.addFile(
                                    cacheFile,
                                    zipParams
                                )
                                // The archive now holds its own copy of the entry, so the cache
                                // copy is no longer needed.
                                Log.d(LOGTAG, "deleting cached image: "+ cacheFile.delete())

                                Log.d(LOGTAG, "closing input stream")
                                fis.close()

                                Log.d(LOGTAG, "file sucessfully written!")

                                // announce progress
                                callbackList.forEach { callback ->
                                    callback.onImageBackedUp(wai, index)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    return e
                }

                cacheZip.fileHeaders.forEach { header ->
                    Log.d(LOGTAG, "FH: " + header.fileName)
                }

                // write zip file to external storage
                try {
                    // The zip is copied only after all entries were added, because the archive is
                    // built in the cache directory and not on the output stream.
                    BufferedInputStream(
                        cacheZip.file.inputStream(),
                        8192
                    ).use { input ->
                        fos.use { output ->
                            val buffer = ByteArray(1024)
                            var length = input.read(buffer)
                            // read returns -1 at the end of the stream, which ends the loop.
                            while (length > 0) {
                                output.write(buffer, 0, length)
                                length = input.read(buffer)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(
                        LOGTAG,
                        "Error while writing to external backup file",
                        e
                    )
                    // On a write failure, the temporary zip stays in the cache directory until the
                    // next run deletes it.
                    return e
                } finally {
                    fos.close()
                    Log.d(LOGTAG, "saved backup...")
                }
            }
        }

        // delete temp zip file in cacheDir
        Log.d(
            LOGTAG,
            "Deleting cached backup zip file: " + cacheZip.file.delete()
        )

        return null
    }
}
