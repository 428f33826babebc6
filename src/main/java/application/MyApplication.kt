package application

import android.app.Application
import android.content.Context
import android.os.Build

import com.facebook.FacebookSdk

import dk.rallara.R

/**
 * The manifest's application class. It keeps the application context for helpers that have none,
 * registers MyLifecycleHandler, and sets up the Facebook SDK, whose own init provider does not run.
 */
class MyApplication : Application() {

    companion object {
        var appContext: Context? = null

        // Set while an ambient alarm screen is up, so the probe list does not push it again, and
        // cleared by that screen when it closes. ambientAlertIsLow tells which alarm is up.
        @JvmField
        var ambientAlertShown = false
        @JvmField
        var ambientAlertIsLow = false
        @JvmField
        var ambientHighAlertShown = false

        /**
         * True on the SDK's emulator images, which have no Bluetooth, so the callers fake the
         * readings. Real devices (and Robolectric, whose build is "robolectric") give false.
         */
        fun isEmulator(): Boolean {
            return (Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.startsWith("unknown")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || "google_sdk" == Build.PRODUCT)
        }
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        registerActivityLifecycleCallbacks(MyLifecycleHandler())

        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id))
        FacebookSdk.setClientToken(getString(R.string.facebook_client_token))
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(applicationContext)
    }
}
