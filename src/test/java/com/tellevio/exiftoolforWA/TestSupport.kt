package com.tellevio.exiftoolforWA

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.work.impl.WorkManagerImpl
import com.tellevio.exiftoolforWA.db.IndexedFilesDatabase
import com.tellevio.exiftoolforWA.ui.mainActivity.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import javax.imageio.ImageIO

/**
 * Robolectric builds a new Application for every test but keeps static state: stop Koin and
 * forget the WorkManager and database singletons.
 */
fun resetGlobals() {
    stopKoin()
    for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
        val f = WorkManagerImpl::class.java.getDeclaredField(name)
        f.isAccessible = true
        (f.get(null) as WorkManagerImpl?)?.workDatabase?.close()
        f.set(null, null)
    }
    val db = IndexedFilesDatabase::class.java.getDeclaredField("INSTANCE")
    db.isAccessible = true
    (db.get(null) as IndexedFilesDatabase?)?.close()
    db.set(null, null)
}

/** MainActivity as a returning user sees it: terms accepted, permissions granted, battery at 50 %. */
fun startReadyMain(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstLaunch", true).commit()
    shadowOf(app).grantPermissions(
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.POST_NOTIFICATIONS
    )
    shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idleUntil { true } }
}

/** A small real JPEG, without EXIF data. */
fun jpeg(): ByteArray = ByteArrayOutputStream().also {
    ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", it)
}.toByteArray()

val MainActivity.dialogTitle get() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.alertTitle)?.text?.toString()
val MainActivity.dialogMessage get() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/** Scans, approves the write request of every indexed image and answers the system approval. */
fun approve(activity: MainActivity, resultCode: Int = Activity.RESULT_OK) {
    activity.binding.actionButton.performClick()
    idleUntil { activity.binding.actionButton.text == activity.getString(R.string.start_optimization) }
    activity.binding.actionButton.performClick()
    idleUntil { shadowOf(activity).lastIntentSenderRequest != null }
    answer(activity, resultCode)
}

/** Presses a button of the latest dialog. */
fun clickDialogButton(which: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    idleUntil { true }
}

/** Answers the last system approval the activity asked for. */
fun answer(activity: MainActivity, resultCode: Int) {
    activity.activityResultRegistry.dispatchResult(shadowOf(activity).lastIntentSenderRequest.requestCode, resultCode, null)
    idleUntil { true }
}

/** The index as Room holds it, read off the main thread as Room requires. */
fun indexedImages(): List<WhatsAppImage> = runBlocking(Dispatchers.IO) {
    IndexedFilesDatabase.getInstance(RuntimeEnvironment.getApplication()).indexDAO().getAllIndexedFiles()
}

/** Runs the main looper until the condition holds; work runs on WorkManager's own threads. */
fun idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Test stand-in for the device's media store ("media" authority): rows from the test, each
 * backed by a file in a temp folder, and the write-request call answered with a PendingIntent.
 * Like some providers, it truncates a file only when the mode asks for it ("wt").
 */
class FakeMediaStore : ContentProvider() {
    class Row(val id: Long, val name: String, val file: File, val dateModifiedSeconds: Long)

    val rows = mutableListOf<Row>()
    /** Files by the uri's last segment; one mapped to null opens as null, one absent is not found. */
    val files = mutableMapOf<String, File?>()
    val writeRequests = mutableListOf<Int>()
    var onOpen: (Uri, String) -> Unit = { _, _ -> }

    fun add(id: Long, name: String, bytes: ByteArray, dateModifiedSeconds: Long = 1_600_000_000): Row {
        val file = File.createTempFile("media", ".jpg").apply { writeBytes(bytes) }
        files[id.toString()] = file
        return Row(id, name, file, dateModifiedSeconds).also { rows += it }
    }

    fun uri(id: Long): Uri = Uri.parse("content://media/external/images/media/$id")

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(projection).apply {
            for (row in rows) addRow(projection!!.map {
                when (it) {
                    "_id" -> row.id
                    "_display_name" -> row.name
                    "_size" -> row.file.length()
                    "date_modified" -> row.dateModifiedSeconds
                    else -> null
                }
            })
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        onOpen(uri, mode)
        if (uri.lastPathSegment !in files) throw FileNotFoundException(uri.toString())
        return files[uri.lastPathSegment]?.let { ParcelFileDescriptor.open(it, ParcelFileDescriptor.parseMode(mode.replace("w", "rw"))) }
    }

    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
        writeRequests += extras!!.getParcelable<ClipData>("clip_data")!!.itemCount
        putParcelable("result", PendingIntent.getActivity(context, 0, Intent(method), PendingIntent.FLAG_IMMUTABLE))
    }

    override fun getType(uri: Uri) = "image/jpeg"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        fun install(): FakeMediaStore = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
    }
}
