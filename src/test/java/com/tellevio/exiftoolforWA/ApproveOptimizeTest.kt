/*
 * Drives the approve-and-optimize flow of the main screen against a fake media store holding two
 * images, one without a capture date and one already dated. Each test starts a ready main screen,
 * approves the write request and answers the backup question. It then checks what the optimization
 * work wrote, counted and reported. Further tests cover refused or empty approvals, requests split
 * into chunks, an empty index and cancelling mid-run.
 */
package com.tellevio.exiftoolforWA

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.tellevio.exiftoolforWA.app.AutoExifApp
import com.tellevio.exiftoolforWA.ui.mainActivity.MainActivity
import com.tellevio.exiftoolforWA.ui.mainActivity.MainActivityViewModel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ApproveOptimizeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Installed as a field, so every test gets a fresh store before its images are added.
     */
    private val media = FakeMediaStore.install()
    /**
     * Has no EXIF date, so optimization must take the date from the name: 20150302 becomes
     * 2015:03:02 12:00:00.
     */
    private val undated = media.add(1, "IMG-20150302-WA0178.jpg", jpeg())
    /**
     * Gets an original date before any test runs; its bytes must come out of optimization
     * unchanged.
     */
    private val dated = media.add(2, "IMG-20200305-WA0001.jpg", jpeg()).also {
        ExifInterface(it.file).apply { setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2019:01:01 10:00:00") }.saveAttributes()
    }

    @After fun tearDown() = resetGlobals()

    /**
     * Tests call single() on the result, which also asserts that exactly one optimization was
     * enqueued.
     */
    private fun optimizations() = WorkManager.getInstance(app).getWorkInfosByTag("optimization_worker").get()

    /** Yes to the backup question, then the file picker closed without a file. */
    private fun optimizeWithoutBackup(activity: MainActivity) {
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        // Answering the picker's request code with RESULT_CANCELED and no data lets the flow go on
        // to optimization without a backup.
        activity.activityResultRegistry.dispatchResult(shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, null)
        idleUntil { true }
    }

    @Test fun approvedImagesWithoutADateGetTheDateOfTheirName() {
        val datedBytes = dated.file.readBytes()
        val activity = startReadyMain()
        approve(activity)
        // One write request covered both indexed images.
        assertEquals(listOf(2), media.writeRequests)
        assertEquals(app.getString(R.string.backup_question), activity.dialogMessage)
        optimizeWithoutBackup(activity)
        idleUntil { activity.binding.statusText.text == app.getString(R.string.done) }

        val exif = ExifInterface(undated.file)
        assertEquals("2015:03:02 12:00:00", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
        assertEquals("2015:03:02 12:00:00", exif.getAttribute(ExifInterface.TAG_DATETIME))
        // The already dated image is left byte for byte unchanged, yet it still counts among the 2
        // successes below.
        assertArrayEquals(datedBytes, dated.file.readBytes())
        val output = optimizations().single().outputData
        assertEquals(2, output.getInt(Constant.OptimizationWorker.PARAMETER_OPTIMIZATION_SUCCEEDED_IMAGES_COUNT, -1))
        assertEquals(0, output.getInt(Constant.OptimizationWorker.PARAMETER_OPTIMIZATION_FAILED_IMAGES_COUNT, -1))
        // A successful run empties the index and stores the time of the last optimization.
        assertTrue(indexedImages().isEmpty())
        assertTrue(prefs.contains(Constant.SharedPreferences.LAST_OPTIMIZATION_KEY))
        assertEquals(app.getString(R.string.start_scan), activity.binding.actionButton.text)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(AutoExifApp.IMAGE_PROCESSING_NOTIFICATION_ID)
        assertEquals("2 optimized successfully, 0 failed", shadowOf(notification).contentText)
    }

    @Test fun anImageThatCannotBeWrittenCountsOnlyAsFailed() {
        // Opening image 1 for writing drops its file from the store, so its write fails while
        // image 2 succeeds, giving 1 success and 1 failure.
        media.onOpen = { uri, mode -> if (uri == media.uri(1) && mode.startsWith("w")) media.files["1"] = null }
        val activity = startReadyMain()
        approve(activity)
        optimizeWithoutBackup(activity)
        idleUntil { activity.binding.statusText.text == app.getString(R.string.done) }
        val output = optimizations().single().outputData
        assertEquals(1, output.getInt(Constant.OptimizationWorker.PARAMETER_OPTIMIZATION_SUCCEEDED_IMAGES_COUNT, -1))
        assertEquals(1, output.getInt(Constant.OptimizationWorker.PARAMETER_OPTIMIZATION_FAILED_IMAGES_COUNT, -1))
    }

    @Test fun refusedOrEmptyApprovalsShowTheirDialogs() {
        val activity = startReadyMain()
        // Refusing the approval shows the permission dialog. Its positive button asks again, which
        // is the second write request.
        approve(activity, Activity.RESULT_CANCELED)
        assertEquals(app.getString(R.string.write_perm_required), activity.dialogTitle)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        idleUntil { media.writeRequests.size == 2 }

        // An empty list is an error: no request is made, the count stays at 2 and the status shows
        // the error text.
        activity.createMediaWriteRequest(emptyList())
        idleUntil { true }
        assertEquals(app.getString(R.string.unknown_error), activity.dialogTitle)
        assertEquals(app.getString(R.string.error), activity.binding.statusText.text)
        assertEquals(2, media.writeRequests.size)
    }

    @Test fun over5000ImagesAreApprovedInChunksOf5000() {
        val activity = startReadyMain()
        // 12000 uris are split into requests of 5000, 5000 and 2000, and a dialog first explains
        // that several approvals will follow.
        activity.createMediaWriteRequest((1L..12_000L).map { media.uri(it) })
        idleUntil { true }
        assertEquals(app.getString(R.string.multiple_requests_required_title), activity.dialogTitle)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        // Each RESULT_OK answer sends the next chunk's request. The backup question appears only
        // after the last chunk is answered.
        answer(activity, Activity.RESULT_OK)
        answer(activity, Activity.RESULT_OK)
        assertEquals(listOf(5000, 5000, 2000), media.writeRequests)
        assertNotEquals(app.getString(R.string.backup_question), activity.dialogMessage)
        answer(activity, Activity.RESULT_OK)
        assertEquals(app.getString(R.string.backup_question), activity.dialogMessage)

        // 5001 uris make two chunks. Refusing the first ends the chain and shows the permission
        // dialog.
        activity.createMediaWriteRequest((1L..5001L).map { media.uri(it) })
        idleUntil { true }
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        answer(activity, Activity.RESULT_CANCELED)
        assertEquals(app.getString(R.string.write_perm_required), activity.dialogTitle)
    }

    @Test fun optimizationOfAnEmptyIndexFails() {
        // With nothing indexed, the optimization work fails and no last-optimization time is
        // stored.
        MainActivityViewModel(app).runOptimization()
        idleUntil { optimizations().single().state.isFinished }
        assertEquals(WorkInfo.State.FAILED, optimizations().single().state)
        assertFalse(prefs.contains(Constant.SharedPreferences.LAST_OPTIMIZATION_KEY))
    }

    @Test fun cancelStopsTheOptimizationBeforeTheNextImage() {
        // The latch blocks every media open made during optimization, so the cancel click lands
        // while image 1 is being processed.
        val release = CountDownLatch(1)
        val opened = mutableListOf<String>()
        media.onOpen = { uri, mode ->
            if (optimizations().isNotEmpty()) {
                synchronized(opened) { opened += "${uri.lastPathSegment}$mode" }
                release.await()
            }
        }
        val activity = startReadyMain()
        approve(activity)
        optimizeWithoutBackup(activity)
        // The action button reads cancel while the optimization runs.
        idleUntil { activity.binding.actionButton.text == app.getString(android.R.string.cancel) }
        activity.binding.actionButton.performClick()
        idleUntil { optimizations().single().state == WorkInfo.State.CANCELLED }
        release.countDown()
        // Once released, the blocked write-mode open of image 1 completes. The 500 ms sleep gives
        // the worker time to reach image 2 if it did not stop.
        idleUntil { synchronized(opened) { "1w" in opened } }
        Thread.sleep(500)

        // Image 2 was never opened, no last-optimization time was stored, and both images stay in
        // the index.
        assertFalse(synchronized(opened) { opened.any { it.startsWith("2") } })
        assertFalse(prefs.contains(Constant.SharedPreferences.LAST_OPTIMIZATION_KEY))
        assertEquals(2, indexedImages().size)
    }
}
