/*
 * Tests the scan that fills the index: media rows are filtered by name, deduplicated and stored
 * with their uri, name, size and date, after which the main screen asks for approval. Other tests
 * cover a scan that finds nothing and the low-battery prompt. They also cover the name rules of
 * NameValidator and FileNameReader, the per-row count callback of MediaQueryingHelper, and
 * rebuilding an index left at database version 1.
 */
package com.tellevio.exiftoolforWA

import android.app.NotificationManager
import android.content.DialogInterface
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.BatteryManager
import androidx.work.WorkManager
import com.tellevio.exiftoolforWA.app.AutoExifApp
import com.tellevio.exiftoolforWA.db.IndexedFilesDatabase
import com.tellevio.exiftoolforWA.service.helper.MediaQueryingHelper
import com.tellevio.exiftoolforWA.ui.mainActivity.MainActivity
import com.tellevio.exiftoolforWA.ui.mainActivity.MainActivityViewModel
import com.tellevio.exiftoolforWA.util.FileNameReader
import com.tellevio.exiftoolforWA.util.NameValidator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun tearDown() = resetGlobals()

    private fun MainActivity.state() = binding.statusText.text.toString()

    /**
     * True once unique work named indexing_worker has been enqueued, in any state.
     */
    private fun indexingStarted() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("indexing_worker").get().isNotEmpty()

    @Test fun scanIndexesTheWhatsAppImagesAndAsksForApproval() {
        val media = FakeMediaStore.install()
        // The date is given in seconds and indexed in milliseconds, so 1_700_000_000 becomes
        // 1_700_000_000_000. Images added without a date are indexed with 1_600_000_000_000.
        media.add(2, "IMG-20200101-WA0001.jpeg", ByteArray(20), 1_700_000_000)
        media.add(1, "IMG-20151012-WA0178.jpg", ByteArray(10))
        // Adds image 1's row a second time, yet the index still holds only one entry for it.
        media.rows += media.rows[1]
        // A screenshot name is not a valid WhatsAppImage name, so it is not indexed.
        media.add(3, "Screenshot_20200101.png", ByteArray(5))
        val activity = startReadyMain()
        activity.binding.actionButton.performClick()
        idleUntil { activity.state() == app.getString(R.string.approval_required) }

        assertEquals(app.getString(R.string.start_optimization), activity.binding.actionButton.text)
        assertTrue(activity.binding.actionButton.isEnabled)
        // Sorted by name because the index order is not asserted. dbId is copied from the result
        // because the database assigns it.
        val images = indexedImages().sortedBy { it.name }
        assertEquals(listOf(
            WhatsAppImage(media.uri(1), "IMG-20151012-WA0178.jpg", 10, 1_600_000_000_000, images[0].dbId),
            WhatsAppImage(media.uri(2), "IMG-20200101-WA0001.jpeg", 20, 1_700_000_000_000, images[1].dbId)
        ), images)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(AutoExifApp.IMAGE_PROCESSING_NOTIFICATION_ID)
        // After the scan, the shared processing notification shows the waiting title.
        assertEquals(app.getString(R.string.waiting), shadowOf(notification).contentTitle)
    }

    @Test fun scanWithoutWhatsAppImagesEndsInTheNoImagesDialog() {
        FakeMediaStore.install().add(3, "Screenshot_20200101.png", ByteArray(5))
        val activity = startReadyMain()
        activity.binding.actionButton.performClick()
        idleUntil { activity.state() == app.getString(R.string.done) }
        assertEquals(app.getString(R.string.no_imgs_found_title),
            activity.dialogTitle)
    }

    @Test fun lowBatteryWithoutChargingAsksFirstAndIgnoreScansAnyway() {
        val activity = startReadyMain()
        val battery = shadowOf(app.getSystemService(BatteryManager::class.java))
        // At 4 percent and not charging, the click asks first and enqueues nothing. The negative
        // button then starts the scan anyway.
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 4)
        activity.binding.actionButton.performClick()
        assertFalse(indexingStarted())
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(indexingStarted())

        val viewModel = MainActivityViewModel(app)
        battery.setIsCharging(true)
        // Charging, or a level of 5 while discharging, is enough for tryIndexing to report
        // START_POSSIBLE.
        assertEquals(MainActivityViewModel.ServiceStartType.START_POSSIBLE, viewModel.tryIndexing(false))
        battery.setIsCharging(false)
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 5)
        assertEquals(MainActivityViewModel.ServiceStartType.START_POSSIBLE, viewModel.tryIndexing(false))
    }

    @Test fun onlyFullWhatsAppImageNamesAreValidAndTheirDateIsRead() {
        fun valid(name: String) = NameValidator.isValidWhatsAppImage(WhatsAppImage(Uri.EMPTY, name, 0, 0))
        assertTrue(valid("IMG-20151012-WA0178.jpg"))
        assertTrue(valid("IMG-20151012-WA0178.jpeg"))
        // Each rejected name breaks one rule: the extension, the prefix case, the type prefix, the
        // date length, a trailing suffix or the counter length.
        for (name in listOf("IMG-20151012-WA0178.png", "img-20151012-WA0178.jpg", "VID-20151012-WA0178.jpg",
                "IMG-2015101-WA0178.jpg", "IMG-20151012-WA0178.jpg.bak", "IMG-20151012-WA01789.jpg")) {
            assertFalse(name, valid(name))
        }
        // Calendar months are zero-based, hence Calendar.OCTOBER for the 10 in the name.
        val date = FileNameReader.interpret("IMG-20151012-WA0178.jpg")
        assertEquals(listOf(2015, Calendar.OCTOBER, 12),
            listOf(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)))
        // A name too short for its fields throws, and non-digit date characters throw
        // NumberFormatException.
        assertThrows(RuntimeException::class.java) { FileNameReader.interpret("IMG-2015") }
        assertThrows(NumberFormatException::class.java) { FileNameReader.interpret("IMG-2015AB12-WA0178.jpg") }
    }

    @Test fun mediaQueryReportsTheAcceptedCountForEveryRow() {
        val media = FakeMediaStore.install()
        media.add(1, "IMG-20151012-WA0178.jpg", ByteArray(1))
        media.add(2, "other.jpg", ByteArray(1))
        media.add(3, "IMG-20151013-WA0001.jpg", ByteArray(1))
        val counts = mutableListOf<Int>()
        var finished = -1
        MediaQueryingHelper().apply {
            callback = object : MediaQueryingHelper.Callback {
                override fun onMediaQueryFinished(imageList: ArrayList<WhatsAppImage>, finalCount: Int) { finished = finalCount }
                override fun onMediaCountUpdated(count: Int) { counts += count }
            }
        }.queryItems(app)
        // onMediaCountUpdated fires once per row with the count of accepted names so far: 1 after
        // row 1, still 1 after other.jpg, 2 after row 3.
        assertEquals(listOf(1, 1, 2), counts)
        assertEquals(2, finished)
    }

    @Test fun anIndexOfVersion1IsRebuiltEmptyAndTakesNewImages() {
        // Creates a version 1 database with an older table layout before the app opens it, so
        // opening the index must rebuild it.
        app.getDatabasePath("indexTable").apply { parentFile!!.mkdirs() }.let { SQLiteDatabase.openOrCreateDatabase(it, null) }.use {
            it.execSQL("CREATE TABLE indexTable (uri TEXT, name TEXT)")
            it.version = 1
        }
        assertTrue(indexedImages().isEmpty())
        val image = WhatsAppImage(Uri.parse("content://media/external/images/media/1"), "IMG-20151012-WA0178.jpg", 1, 2)
        runBlocking(Dispatchers.IO) { IndexedFilesDatabase.getInstance(app).indexDAO().insert(image) }
        // The rebuilt table starts empty, so the first insert gets dbId 1.
        assertEquals(listOf(image.copy(dbId = 1)), indexedImages())
    }
}
