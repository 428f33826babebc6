package models

import android.content.Context

class UserPreferences(var context: Context?) {

    /**
     * With a null context every getter returns false and every setter does nothing. The MyPref
     * file is shared with CookingSession. apply() writes to disk in the background.
     */
    private val preferences = this.context?.getSharedPreferences("MyPref", Context.MODE_PRIVATE)

    fun getResetingWifi() = preferences?.getBoolean("resetingWifi", false) ?: false
    fun setResetingWifi(reseting: Boolean) { preferences?.edit()?.putBoolean("resetingWifi", reseting)?.apply() }

    fun getWifiConfigured() = preferences?.getBoolean("wifiConfigured", false) ?: false
    fun setWifiConfigured(configured: Boolean) { preferences?.edit()?.putBoolean("wifiConfigured", configured)?.apply() }

    fun getHideWirelessInfoPages() = preferences?.getBoolean("hideWirelessInfoPages", false) ?: false
    fun setHideWirelessInfoPages(hide: Boolean) { preferences?.edit()?.putBoolean("hideWirelessInfoPages", hide)?.apply() }

    fun getShouldSendToCloud() = preferences?.getBoolean("shouldSendToCloud", false) ?: false
    fun setShouldSendToCloud(shouldSend: Boolean) { preferences?.edit()?.putBoolean("shouldSendToCloud", shouldSend)?.apply() }
}
