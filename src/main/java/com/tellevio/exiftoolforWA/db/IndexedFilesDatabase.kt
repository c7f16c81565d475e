/*
 * Declares the Room database for indexTable and keeps one shared instance, built on the first
 * getInstance call and returned by every later one. Its only migration, from version 1, recreates
 * the table empty.
 */
package com.tellevio.exiftoolforWA.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.tellevio.exiftoolforWA.UriConverter
import com.tellevio.exiftoolforWA.WhatsAppImage

@Database(entities = [WhatsAppImage::class], version = 2, exportSchema = false)
@TypeConverters(UriConverter::class)
abstract class IndexedFilesDatabase : RoomDatabase() {

    abstract fun indexDAO() : IndexDAO

    companion object {
        private var INSTANCE: IndexedFilesDatabase? = null

        fun getInstance(context: Context) : IndexedFilesDatabase {
            if (INSTANCE == null) {
                // Dropping and recreating the table discards every indexed row, so the index must
                // be rebuilt after an upgrade from version 1.
                val MIGRATION_1_2 = object : Migration(1, 2) {
                    override fun migrate(database: SupportSQLiteDatabase) {
                        database.execSQL("DROP TABLE indexTable")
                        // This schema has to match what Room derives from WhatsAppImage, or Room
                        // rejects the migrated table when it opens.
                        database.execSQL(
                            "CREATE TABLE `indexTable` (" +
                                "`uri` TEXT NOT NULL, " +
                                "`name` TEXT NOT NULL, " +
                                "`size` INTEGER NOT NULL, " +
                                "`originalFileLastModifiedDate` INTEGER NOT NULL, " +
                                "`dbId` INTEGER NOT NULL, " +
                                "PRIMARY KEY(`dbId`))"
                        )
                    }
                }

                // The database file is also named indexTable; later calls reuse this object and
                // ignore their context argument.
                INSTANCE = Room
                    .databaseBuilder(context, IndexedFilesDatabase::class.java, "indexTable")
                    .addMigrations(MIGRATION_1_2)
                    .build()
                return INSTANCE!!
            } else {
                return INSTANCE!!
            }
        }
    }
}
