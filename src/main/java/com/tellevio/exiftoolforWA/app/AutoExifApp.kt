/*
 * Sets up process-wide services when the app starts: onCreate starts Koin with appModule and the
 * application context, then registers the notification channel for active processing. It also
 * hands WorkManager a configuration that logs at INFO and above.
 */
package com.tellevio.exiftoolforWA.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.util.Log
import androidx.work.Configuration
import com.tellevio.exiftoolforWA.di.appModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class AutoExifApp : Application(), Configuration.Provider {
    companion object {
        /**
         * Posting a notification again under this same id replaces the earlier one rather than
         * adding another.
         */
        val IMAGE_PROCESSING_NOTIFICATION_ID = 101
        val NOTIFICATION_CHANNEL_ACTIVE_PROCESSING =
            "notification_channel_active_optimization"
    }

    /**
     * WorkManager initialises on demand through this configuration; the manifest declares no
     * startup InitializationProvider.
     */
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build()

    override fun onCreate() {
        super.onCreate()
        // Koin must be running before any component asks it for dependencies, so this runs first
        // in onCreate.
        startKoin {
            modules(listOf(appModule))
            androidContext(this@AutoExifApp)
        }
        createNotificationChannels()
    }

    /**
     * Re-creating an existing channel with the same id does not reset its importance once the user
     * has changed it.
     */
    private fun createNotificationChannels() {
        val foregroundProgressNotification = NotificationChannel(
            NOTIFICATION_CHANNEL_ACTIVE_PROCESSING,
            "Running optimization",
            NotificationManager.IMPORTANCE_HIGH
        )

        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(foregroundProgressNotification)
    }
}
