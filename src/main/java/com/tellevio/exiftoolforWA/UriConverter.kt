/*
 * Converts Uri values to their string form and back so Room can store them as TEXT columns.
 */
package com.tellevio.exiftoolforWA

import android.net.Uri
import androidx.room.TypeConverter

class UriConverter {

    @TypeConverter
    fun uriToString(uri: Uri): String {
        return uri.toString()
    }

    @TypeConverter
    fun stringToUri(uriString: String) : Uri? {
        return Uri.parse(uriString)
    }
}
