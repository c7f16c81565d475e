/*
 * Starts the app the way the launcher would, by resolving the package's launch intent and building
 * that activity through Robolectric, then checks the first screen of a fresh install. With no
 * permissions granted and no other packages installed, the main screen shows the app name, a count
 * of 0, a disabled scan button, the not-installed dialog and a started intro.
 */
package com.tellevio.exiftoolforWA

import android.app.Activity
import android.app.NotificationManager
import com.tellevio.exiftoolforWA.app.AutoExifApp
import com.tellevio.exiftoolforWA.ui.introActivity.IntroActivity
import com.tellevio.exiftoolforWA.ui.mainActivity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric creates AutoExifApp from the manifest and this launches the launcher
 * activity as Android would, then prints what the first screen shows.
 * Run it alone with: mvn -B test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @After fun tearDown() = resetGlobals()

    @Test fun startShowsMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launch intent's component class is loaded by name and cast to MainActivity, so the
        // test also fails if the manifest's launcher is another activity.
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch)
            .setup().get() as MainActivity
        idleUntil { true }
        val binding = activity.binding
        val dialogTitle = activity.dialogTitle
        // generateSequence keeps taking started intents until the queue returns null, so an intro
        // started at any point during setup is found, not only the last intent.
        val introStarted = generateSequence { shadowOf(activity).nextStartedActivity }
            .any { it.component?.className == IntroActivity::class.java.name }
        println("""
            |== ${app.getString(R.string.app_name)} (${app.javaClass.simpleName}) ==
            |status: ${binding.statusText.text}
            |count: ${binding.count.text}
            |button: ${binding.actionButton.text} (enabled: ${binding.actionButton.isEnabled})
            |dialog: $dialogTitle
            |intro started: $introStarted
        """.trimMargin())

        assertEquals(AutoExifApp::class.java, app.javaClass)
        assertNotNull(GlobalContext.getOrNull())
        // The notification channel must already exist right after app start, before any work is
        // enqueued.
        assertNotNull(app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(AutoExifApp.NOTIFICATION_CHANNEL_ACTIVE_PROCESSING))
        assertEquals(app.getString(R.string.app_name), binding.statusText.text)
        assertEquals("0", binding.count.text)
        assertEquals(app.getString(R.string.start_scan), binding.actionButton.text)
        // Disabled because a fresh Robolectric app has none of the media permissions; FirstRunTest
        // shows the button turning on once all are granted.
        assertFalse(binding.actionButton.isEnabled)
        assertEquals(app.getString(R.string.whatsapp_not_installed), dialogTitle)
        assertTrue(introStarted)
    }
}
