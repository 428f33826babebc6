// Stands in for Firebase Crashlytics (com.google.firebase.crashlytics), a reporting service not
// served here: recorded exceptions and log lines go to the Android log under the tag "Crashlytics".
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun recordException(throwable: Throwable) {
        Log.e("Crashlytics", "Recorded exception", throwable)
    }

    fun log(message: String) {
        Log.i("Crashlytics", message)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
