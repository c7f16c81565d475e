/*
 * Stand-in for Firebase Crashlytics: the real client only starts with the maker's Firebase project
 * configuration, which can't be had. It logs the keys and exceptions it is given.
 */
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun setCustomKey(key: String, value: Int) {
        Log.i(LOGTAG, "key $key=$value")
    }

    fun setCustomKey(key: String, value: Long) {
        Log.i(LOGTAG, "key $key=$value")
    }

    fun recordException(throwable: Throwable) {
        Log.e(LOGTAG, "recorded exception", throwable)
    }

    companion object {
        private const val LOGTAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
