/*
 * Describes one indexTable row: a file's Uri, name, size and original last-modified time.
 */
package com.tellevio.exiftoolforWA

import android.net.Uri
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "indexTable")
data class WhatsAppImage(
    @ColumnInfo(name = "uri")
    val uri: Uri,
    @ColumnInfo(name = "name")
    val name: String,
    @ColumnInfo(name = "size")
    val size: Int,
    @ColumnInfo(name = "originalFileLastModifiedDate")
    val originalFileLastModifiedDate: Long,
    @PrimaryKey(autoGenerate = true)
    var dbId: Int = 0
)
