/*
 * Koin module that provides one shared ExifServiceNotificationHelper built on the Android context
 * and a MainActivityViewModel built on the application.
 */
package com.tellevio.exiftoolforWA.di

import com.tellevio.exiftoolforWA.service.helper.ExifServiceNotificationHelper
import com.tellevio.exiftoolforWA.ui.mainActivity.MainActivityViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val appModule = module {
    single { ExifServiceNotificationHelper(androidContext()) }
    viewModel { MainActivityViewModel(androidApplication()) }
}
