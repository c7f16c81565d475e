/*
 * Room access methods for indexTable rows: add, remove, wipe and read all.
 */
package com.tellevio.exiftoolforWA.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tellevio.exiftoolforWA.WhatsAppImage

@Dao
interface IndexDAO {
    /**
     * A row whose dbId already exists is overwritten, while dbId 0 adds a new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(whatsAppImage: WhatsAppImage)

    @Delete
    fun delete(whatsAppImage: WhatsAppImage)

    @Query("DELETE FROM indexTable")
    fun clearIndex()

    @Query("SELECT * FROM indexTable")
    fun getAllIndexedFiles(): List<WhatsAppImage>
}
