/*
 * Exposes four boolean flags kept in the private "MyPref" shared preferences file, which
 * CookingSession also writes. A null context leaves preferences null, so every getter returns
 * false and every setter does nothing.
 */
package models

import android.content.Context

class UserPreferences(var context: Context?) {

    /**
     * Resolved once at construction, so assigning context later does not change which file is
     * used.
     */
    private val preferences = this.context?.getSharedPreferences("MyPref", Context.MODE_PRIVATE)

    /**
     * Setters use apply, which updates the in-memory value at once and writes to disk in the
     * background.
     */
    var resetingWifi: Boolean get() = preferences?.getBoolean("resetingWifi", false) ?: false
        set(reseting) { preferences?.edit()?.putBoolean("resetingWifi", reseting)?.apply() }

    var wifiConfigured: Boolean get() = preferences?.getBoolean("wifiConfigured", false) ?: false
        set(configured) { preferences?.edit()?.putBoolean("wifiConfigured", configured)?.apply() }

    var hideWirelessInfoPages: Boolean get() = preferences?.getBoolean("hideWirelessInfoPages", false) ?: false
        set(hide) { preferences?.edit()?.putBoolean("hideWirelessInfoPages", hide)?.apply() }

    var shouldSendToCloud: Boolean get() = preferences?.getBoolean("shouldSendToCloud", false) ?: false
        set(shouldSend) { preferences?.edit()?.putBoolean("shouldSendToCloud", shouldSend)?.apply() }
}
