/*
 * Checks the backup step that runs before optimization. Picking a target document yields a zip of
 * the original images, and a target that cannot be opened fails both the backup and the
 * optimization. Used directly, BackupUtil skips unreadable images and returns errors instead of
 * throwing them. The fake media store maps the backup document to a temporary file, so the zip can
 * be read back.
 */
package com.tellevio.exiftoolforWA

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.tellevio.exiftoolforWA.ui.mainActivity.MainActivity
import com.tellevio.exiftoolforWA.util.BackupUtil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val media = FakeMediaStore.install()
    private val first = media.add(1, "IMG-20150302-WA0178.jpg", jpeg())
    /**
     * jpeg() + 1 appends one byte, so the two images differ and each zip entry can be matched to
     * its own bytes.
     */
    private val second = media.add(2, "IMG-20160101-WA0002.jpg", jpeg() + 1)
    /**
     * Registered under the name backup, so a picked uri ending in backup resolves to this file,
     * while any other name has no file behind it.
     */
    private val target = File.createTempFile("backup", ".zip").also { media.files["backup"] = it }

    @After fun tearDown() = resetGlobals()

    /**
     * Approves, says yes to the backup question, checks that the picker asks to create a document,
     * then returns a uri ending in name as the picked file.
     */
    private fun backUpInto(activity: MainActivity, name: String) {
        approve(activity)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        activity.activityResultRegistry.dispatchResult(picker.requestCode, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://media/external/downloads/$name")))
    }

    private fun work(tag: String) = WorkManager.getInstance(app).getWorkInfosByTag(tag).get().single()

    @Test fun pickedTargetGetsAZipOfTheImagesBeforeTheyAreOptimized() {
        val release = CountDownLatch(1)
        // Blocks the worker when it opens the backup file, so the test can see the in-progress
        // status before the backup ends.
        media.onOpen = { uri, _ -> if (uri.lastPathSegment == "backup") release.await() }
        // Read before optimization changes the files, so the zip is compared with the
        // pre-optimization bytes.
        val originals = listOf(first, second).associate { it.name to it.file.readBytes() }
        val activity = startReadyMain()
        backUpInto(activity, "backup")
        idleUntil { activity.binding.statusText.text == app.getString(R.string.backup_in_progress) }
        release.countDown()
        idleUntil { activity.binding.statusText.text == app.getString(R.string.done) }

        ZipFile(target).use { zip ->
            assertEquals(originals.keys, zip.entries().toList().map { it.name }.toSet())
            for (entry in zip.entries()) {
                assertArrayEquals(originals[entry.name], zip.getInputStream(entry).readBytes())
                // Each entry carries the image date of 1_600_000_000_000 ms, within 2000 ms
                // because zip stores times at two-second resolution.
                assertTrue(Math.abs(entry.time - 1_600_000_000_000) <= 2000)
            }
        }
        assertEquals(WorkInfo.State.SUCCEEDED, work(Constant.OptimizationWorker.TAG).state)
        // After the backup, the optimization ran and dated the first image from its name.
        assertEquals("2015:03:02 12:00:00", ExifInterface(first.file).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
    }

    @Test fun aTargetThatCannotBeWrittenFailsTheBackupAndLeavesTheImages() {
        val original = first.file.readBytes()
        val activity = startReadyMain()
        // No file is registered as missing, so opening the target fails.
        backUpInto(activity, "missing")
        // Waits for the optimization, which only finishes after the backup has failed.
        idleUntil { work(Constant.OptimizationWorker.TAG).state.isFinished }
        assertEquals(WorkInfo.State.FAILED, work(Constant.BackupWorker.TAG).state)
        assertEquals(WorkInfo.State.FAILED, work(Constant.OptimizationWorker.TAG).state)
        assertArrayEquals(original, first.file.readBytes())
    }

    @Test fun backupSkipsUnreadableImagesAndReturnsCopyErrors() {
        // Image 5 has no file behind its uri, so reading it fails and it is skipped.
        media.files["5"] = null
        fun image(id: Long, name: String) = WhatsAppImage(media.uri(id), name, 1, 1_600_000_000_000)
        val images = listOf(image(1, first.name), image(5, "IMG-20170101-WA0005.jpg"), image(2, second.name))
        val announced = mutableListOf<Pair<String, Int>>()
        val backup = BackupUtil(app, Uri.parse("content://media/external/downloads/backup"), images)
        backup.addCallback(object : BackupUtil.Callback {
            override fun onImageBackedUp(whatsAppImage: WhatsAppImage, index: Int) { announced += whatsAppImage.name to index }
        })
        // The target already holds 100000 bytes, yet the zip read back contains only the two
        // entries, so the old content is replaced.
        target.writeBytes(ByteArray(100_000))
        assertNull(backup.startBackup())
        // Indices are positions in the input list, so skipping image 5 makes them 0 and 2.
        assertEquals(listOf(first.name to 0, second.name to 2), announced)
        assertEquals(listOf(first.name, second.name), ZipFile(target).use { zip -> zip.entries().toList().map { it.name } })

        // Here the error comes back as the return value, a FileNotFoundException, rather than
        // being thrown.
        val failing = BackupUtil(app, Uri.parse("content://media/external/downloads/backup"), listOf(image(9, "IMG-20170101-WA0009.jpg")))
        assertTrue(failing.startBackup() is FileNotFoundException)
    }
}
