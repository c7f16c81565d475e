/*
 * Reads image rows from the primary external volume of MediaStore, sorted by display name, and
 * turns each row into a WhatsAppImage. Rows are deduplicated by content URI, and only images that
 * NameValidator accepts are kept in imageList. The optional Callback receives a running count per
 * row and then the final list. The query runs on whichever thread calls queryItems, which also
 * records the count and a timestamp as Crashlytics custom keys.
 */
package com.tellevio.exiftoolforWA.service.helper

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import com.tellevio.exiftoolforWA.WhatsAppImage
import com.tellevio.exiftoolforWA.util.NameValidator
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Contains logic required for MediaStore query for whatsapp images
 */
class MediaQueryingHelper {
    /**
     * Only these four columns are read; queryItems looks each one up by name and throws if a
     * column is absent.
     */
    val projection = arrayOf(
        MediaStore.Images.ImageColumns._ID,
        MediaStore.Images.ImageColumns.DISPLAY_NAME,
        MediaStore.Images.ImageColumns.SIZE,
        MediaStore.Images.ImageColumns.DATE_MODIFIED
    )

    /**
     * Holds the accepted images; queryItems fills it and hands it to the callback.
     */
    val imageList: MutableList<WhatsAppImage> = ArrayList()

    val selection = ""

    val selectionArgs = arrayOf<String>()

    val sortOrder = "${MediaStore.Images.ImageColumns.DISPLAY_NAME} ASC"

    /**
     * When null, progress and the result are simply not reported.
     */
    var callback: Callback? = null

    fun queryItems(context: Context) {

        val query = context.contentResolver.query(
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            projection,
            selection,
            selectionArgs,
            sortOrder
        )
        // Content URI strings already seen, used to skip repeated rows.
        val uris = arrayListOf<String>()
        // use closes the cursor afterwards. A null cursor skips the loop, so the callback still
        // receives the finished call with the current list.
        query?.use { cursor ->
            Log.d("AutoExifQuery", "use called")
            // Cache column indices.
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID)
            val nameColumn =
                cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE)
            val dateModifiedColumn =
                cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED)

            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                val name = cursor.getString(nameColumn)
                val size = cursor.getInt(sizeColumn)
                // DATE_MODIFIED is stored in seconds; multiplying by 1000 gives milliseconds, so
                // 1,600,000,000 becomes 1,600,000,000,000.
                val fileLastModifiedDate = cursor.getLong(dateModifiedColumn) * 1000

                Log.d("MediaQueriyngHelper", "fileLastModifiedDate: $fileLastModifiedDate")

                val contentUri: Uri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    id
                )
                if (uris.contains(contentUri.toString())) {
                    //There is a possibility for duplicates
                    continue
                }
                uris.add(contentUri.toString())
                Log.d("AutoExif", "name of image :" + name + "; uri=" + contentUri.path + "; size = "+size)
                val image = WhatsAppImage(contentUri, name, size, fileLastModifiedDate)
                if (NameValidator.isValidWhatsAppImage(image)) {
                    imageList.add(image)
                }
                // Called for every new row, accepted or not, with the number accepted so far, so
                // the count can stay the same between calls.
                callback?.onMediaCountUpdated(imageList.size)
            }
        }
        // The cast holds because imageList is created as an ArrayList.
        callback?.onMediaQueryFinished(imageList as ArrayList<WhatsAppImage>, imageList.size)
        FirebaseCrashlytics.getInstance().setCustomKey("imageCount", imageList.size)
        FirebaseCrashlytics.getInstance()
            .setCustomKey("lastImageCountProcessTime", System.currentTimeMillis())
    }

    interface Callback {
        fun onMediaQueryFinished(imageList: ArrayList<WhatsAppImage>, finalCount: Int)
        fun onMediaCountUpdated(count: Int)
    }
}
