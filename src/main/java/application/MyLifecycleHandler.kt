package application

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts the app's activities being started and stopped, so services and the connector can tell
 * whether any screen is visible and notify the user instead when none is.
 */
class MyLifecycleHandler : Application.ActivityLifecycleCallbacks {

    companion object {
        private var started = 0
        private var stopped = 0

        /**
         * True while no activity is visible, including before the first one starts.
         */
        @JvmStatic
        fun isApplicationInBackground(): Boolean {
            return started <= stopped
        }
    }

    override fun onActivityStarted(activity: Activity) {
        ++started
    }

    override fun onActivityStopped(activity: Activity) {
        ++stopped
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
