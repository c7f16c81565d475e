/*
 * Maps an image to a file in the app cache directory named after the image, and creates or deletes
 * that file.
 */
package com.tellevio.exiftoolforWA.util

import android.content.Context

import com.tellevio.exiftoolforWA.WhatsAppImage

import java.io.File

class CacheUtil(private val context: Context) {

    companion object {
        fun generatePathString(context: Context, whatsAppImage: WhatsAppImage): String {
            // For example, IMG-20151012-WA0178.jpg maps to the cache directory path followed by
            // /IMG-20151012-WA0178.jpg.
            return context.cacheDir.path + File.separator + whatsAppImage.name
        }
    }

    fun generatePathString(whatsAppImage: WhatsAppImage): String {
        return Companion.generatePathString(context, whatsAppImage)
    }

    /**
     * interface to generate files within the local app cache directory on device
     *
     */
    fun createEmptyImageCacheFile(whatsAppImage: WhatsAppImage): File {
        val f = File(generatePathString(whatsAppImage))
        // If the file already exists, createNewFile leaves it as is, and the existing file is
        // returned.
        f.createNewFile()
        return f
    }


    fun deleteImageCacheFile(whatsAppImage: WhatsAppImage): Boolean {
        val f = File(generatePathString(whatsAppImage))
        // Returns false if there was no file to delete.
        return f.delete()
    }

}
