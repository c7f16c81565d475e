/*
 * Covers what a first launch needs: accepting the terms in the intro, granting the media
 * permissions, and the dialogs or notices that depend on which other packages are installed.
 * Packages are installed through Robolectric's package manager shadow. Each main screen is built
 * fresh, so checks it makes at start see the current state.
 */
package com.tellevio.exiftoolforWA

import android.Manifest
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.tellevio.exiftoolforWA.ui.introActivity.IntroActivity
import com.tellevio.exiftoolforWA.ui.mainActivity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The main screen must request exactly these permissions in this order; the test compares the
     * requested list to it.
     */
    private val permissions = arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.POST_NOTIFICATIONS
    )

    @After fun tearDown() = resetGlobals()

    private fun install(vararg packages: String) = packages.forEach {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it })
    }

    private fun startMain(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idleUntil { true } }

    /**
     * Takes started intents until the queue is empty, so the intro counts wherever it appears
     * among them.
     */
    private fun introStarted(activity: MainActivity) = generateSequence { shadowOf(activity).nextStartedActivity }
        .any { it.component?.className == IntroActivity::class.java.name }

    @Test fun introNeedsTheTermsAcceptedAndIsShownUntilThen() {
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        intro.findViewById<View>(R.id.finishIntro).performClick()
        idleUntil { true }
        // Finishing with the box unchecked only shows the snackbar, and a back press does not
        // close the intro either.
        assertEquals(app.getString(R.string.terms_acceptance_req), intro.findViewById<TextView>(R.id.snackbar_text).text)
        intro.onBackPressed()
        assertFalse(intro.isFinishing)
        // Until the terms are accepted, every new main screen starts the intro again.
        assertTrue(introStarted(startMain()))

        intro.findViewById<CheckBox>(R.id.termsAcceptedCheckBox).isChecked = true
        intro.findViewById<View>(R.id.finishIntro).performClick()
        assertTrue(intro.isFinishing)
        // Accepting stores firstLaunch as true, after which a new main screen no longer opens the
        // intro.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("firstLaunch", false))
        assertFalse(introStarted(startMain()))
    }

    @Test fun actionButtonIsEnabledOncePermissionsAreGranted() {
        val activity = startMain()
        assertEquals(permissions.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertFalse(activity.binding.actionButton.isEnabled)
        // Only two of four permissions are granted, and the result array marks the two media
        // permissions as denied, so the button stays disabled.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(800, permissions, intArrayOf(-1, -1, 0, 0))
        assertFalse(activity.binding.actionButton.isEnabled)
        shadowOf(app).grantPermissions(*permissions)
        // With all four granted the button turns on, and a main screen built afterwards starts
        // with it enabled.
        activity.onRequestPermissionsResult(800, permissions, IntArray(4) { PackageManager.PERMISSION_GRANTED })
        assertTrue(activity.binding.actionButton.isEnabled)
        assertTrue(startMain().binding.actionButton.isEnabled)
    }

    @Test fun noWhatsAppDialogWhenWhatsAppIsInstalled() {
        // Once this package is installed, no dialog is shown at start.
        install("com.whatsapp")
        startMain()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test fun googlePhotosNoticeOpensTheInfoSheetOnlyWhenPhotosIsInstalled() {
        // The notice is hidden while the photos package is absent and visible once it is
        // installed. A click shows BottomSheetInfoDialogue, tagged with its class name.
        assertEquals(View.GONE, startMain().binding.noticeLayout.visibility)
        install("com.google.android.apps.photos")
        val activity = startMain()
        assertEquals(View.VISIBLE, activity.binding.noticeLayout.visibility)
        activity.binding.noticeLayout.performClick()
        idleUntil { true }
        val sheet = activity.supportFragmentManager.findFragmentByTag("BottomSheetInfoDialogue")!!
        assertEquals(app.getString(R.string.google_photos_info), sheet.requireView().findViewById<TextView>(R.id.infoText).text)
    }
}
