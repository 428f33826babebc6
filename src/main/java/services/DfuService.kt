/*
 * Configures the DFU library's base service: debug output is off and notification taps open
 * UpgradeActivity.
 */
package services

import android.app.Activity

import androidx.core.app.NotificationCompat

import dk.rallara.UpgradeActivity

import no.nordicsemi.android.dfu.DfuBaseService

class DfuService : DfuBaseService() {

    override fun isDebug() : Boolean {
        return false
    }

    override fun getNotificationTarget(): Class<out Activity> {

        return UpgradeActivity::class.java

    }

    /**
     * Left empty, so the builder's foreground notification is used as it is passed in.
     */
    override fun updateForegroundNotification(builder: NotificationCompat.Builder) {

    }
    
}
