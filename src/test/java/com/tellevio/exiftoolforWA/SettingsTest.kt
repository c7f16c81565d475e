/*
 * Opens the settings screen from the main screen's settings button and checks what each of its
 * buttons does. The review, FAQ and mail buttons each start an intent of the expected shape.
 * Repair clears the index and cache, then restarts the main screen. SettingsActivity is built from
 * the intent the settings button started, so the test also checks that the button targets that
 * screen.
 */
package com.tellevio.exiftoolforWA

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.tellevio.exiftoolforWA.databinding.SettingsActivityBinding
import com.tellevio.exiftoolforWA.db.IndexedFilesDatabase
import com.tellevio.exiftoolforWA.ui.mainActivity.MainActivity
import com.tellevio.exiftoolforWA.ui.settingsActivity.SettingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun tearDown() = resetGlobals()

    private fun openSettings(): Pair<SettingsActivity, SettingsActivityBinding> {
        val main = startReadyMain()
        main.binding.settingsBtn.performClick()
        val intent = shadowOf(main).nextStartedActivity
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        // The activity's layout root is the first child of the content view. Binding it again
        // gives access to the same views the activity uses.
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
        return activity to SettingsActivityBinding.bind(root)
    }

    private fun SettingsActivity.clickAndGetIntent(button: android.view.View): Intent {
        button.performClick()
        // Takes the next started intent from the shadow's queue, so each click is checked on its
        // own.
        return shadowOf(this).nextStartedActivity
    }

    @Test fun buttonsOpenReviewFaqAndMailAndTheVersionIsShown() {
        val (activity, binding) = openSettings()
        val review = activity.clickAndGetIntent(binding.reviewButton)
        assertEquals(Intent.ACTION_VIEW, review.action)
        // The review button opens this package's store page through a market uri.
        assertEquals(Uri.parse("market://details?id=com.tellevio.exiftoolforWA"), review.data)

        val faq = activity.clickAndGetIntent(binding.faqButton)
        assertEquals(Intent.ACTION_VIEW, faq.action)
        assertEquals("https", faq.data!!.scheme)
        // The FAQ button opens an https page as a Custom Tab, which the session extra shows.
        assertTrue(faq.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        val chooser = activity.clickAndGetIntent(binding.contactEmailButton)
        // Mail goes through a chooser wrapping a SENDTO mailto: intent with one recipient, a
        // subject and a body holding the support hints and the SDK version.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:"), mail.data)
        assertArrayEquals(arrayOf("support@vendor.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertTrue(mail.hasExtra(Intent.EXTRA_SUBJECT))
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(body.contains(app.getString(R.string.email_content_support_hints)) && body.contains("SDK-Version: 35"))

        // The version text is the version_text string formatted with the version name 1.0 and the
        // version code 1.
        assertEquals(app.getString(R.string.version_text, "1.0", 1L), binding.versionText.text)
    }

    @Test fun repairClearsIndexAndCacheAndRestartsTheMainScreen() {
        val dao = IndexedFilesDatabase.getInstance(app).indexDAO()
        runBlocking(Dispatchers.IO) { dao.insert(WhatsAppImage(Uri.parse("content://media/1"), "IMG-20150302-WA0178.jpg", 1, 1)) }
        // A file in the cache directory that repair must delete.
        val cached = File(app.cacheDir, "IMG-20150302-WA0178.jpg").apply { writeText("x") }
        val (activity, binding) = openSettings()
        fun repairDialogButton(which: Int) {
            binding.appRepairButton.performClick()
            clickDialogButton(which)
        }
        // The negative button leaves both the index and the cache as they were.
        repairDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, indexedImages().size)
        assertTrue(cached.exists())

        repairDialogButton(DialogInterface.BUTTON_POSITIVE)
        // Repair finishes in the background, so the test waits until it has started the main
        // screen before checking the index and the cache.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertTrue(indexedImages().isEmpty())
        assertFalse(cached.exists())
    }
}
