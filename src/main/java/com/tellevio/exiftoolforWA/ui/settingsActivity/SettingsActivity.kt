/*
 * Settings screen that wires buttons to outside actions and to an app reset. Review, FAQ and
 * contact buttons each hand off to another app: the store listing, a custom tab, or an email app
 * with a prefilled support request that includes device details. The version label shows this
 * package's version name and code. Repair asks for confirmation first, then runs in order: cancel
 * background work, prune it, clear the index table, delete the cache directory, and restart on the
 * main activity.
 */
package com.tellevio.exiftoolforWA.ui.settingsActivity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkManager
import androidx.work.await
import com.tellevio.exiftoolforWA.R
import com.tellevio.exiftoolforWA.databinding.SettingsActivityBinding
import com.tellevio.exiftoolforWA.db.IndexedFilesDatabase
import com.tellevio.exiftoolforWA.ui.mainActivity.MainActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding: SettingsActivityBinding = DataBindingUtil.setContentView(this, R.layout.settings_activity)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.reviewButton.setOnClickListener {
            Log.d("SettingsActivity", "review button clicked")
            // The market scheme addresses this app's own store listing through its package name,
            // so the same code fits any build variant.
            val uri=Uri.parse("market://details?id=$packageName")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        binding.faqButton.setOnClickListener {
            CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse("https://www.vendor.example/faq-date-exiftool-for-whatsapp"))
        }
        binding.contactEmailButton.setOnClickListener {
            // Three leading blank lines leave space at the top for the user's own text, above the
            // hint text and device details.
            var content = ""
            content = content + "\n\n\n"
            content = content + getString(R.string.email_content_support_hints)
            content = content + "\n" + "Device information:"+"\n"
            content = content + "Manufacturer: " + Build.MANUFACTURER + "\n"
            content = content + "Model: " + Build.MODEL + "\n"
            content = content + "Brand: " + Build.BRAND + "\n"
            content = content + "DeviceID: " + Build.ID  + "\n"
            content = content + "Build-User: " + Build.USER + "\n"
            // Device details go into the body so support can tell which platform version and
            // hardware the request comes from.
            content = content + "SDK-Version: " + Build.VERSION.SDK_INT  + "\n"

            // SENDTO with a bare mailto URI narrows the chooser to email apps, while recipient,
            // subject and body travel as extras.
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@vendor.example"))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Support-Request for DATE: ExifTool for WhatsApp")
            emailIntent.putExtra(Intent.EXTRA_TEXT, content)
            emailIntent.data = Uri.parse("mailto:")
            startActivity(Intent.createChooser(emailIntent, null))
        }
        // Reading this app's own package info fills the version format string with the version
        // name and the long version code.
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        binding.versionText.text = getString(R.string.version_text, pInfo.versionName, pInfo.longVersionCode)
        binding.appRepairButton.setOnClickListener {
            // Show dialog
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.repair_app_dialog_title)
                .setMessage(R.string.repair_app_dialog_msg)
                .setPositiveButton(R.string.settings_repair) { _,_ ->
                    lifecycleScope.launch {
                        // Running in lifecycleScope ties the reset to this activity, and each
                        // await holds the next step until the previous one completes, so the index
                        // is cleared only after work is cancelled and pruned.
                        val workManager = WorkManager.getInstance(this@SettingsActivity)
                        // Stop all pending work
                        workManager.cancelAllWork().result.await()
                        // Prune finished and cancelled work
                        workManager.pruneWork().result.await()
                        // Reset database
                        // Room refuses queries on the main thread
                        withContext(Dispatchers.IO) {
                            IndexedFilesDatabase.getInstance(this@SettingsActivity).indexDAO().clearIndex()
                        }
                        // Delete cache
                        cacheDir.deleteRecursively()
                        // Close all activities of this task and start the main activity again
                        finishAffinity()
                        // Starting MainActivity after finishAffinity reopens the app on a fresh
                        // main screen once the old activities of the task have been closed.
                        startActivity(Intent(this@SettingsActivity, MainActivity::class.java))
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show()
        }
    }
}
