/*
 * Stores the user's chosen alert sound as JSON in the "MyPref" shared preferences and returns it
 * again. The all array lists the built-in sounds by display name and raw resource id, and its
 * first entry, Beep, is the fallback. setAlertSound writes the value, and getAlertSound reads it
 * back.
 */
package models

import android.content.Context

import com.google.gson.GsonBuilder

import dk.rallara.R

class AlertSound private constructor(var name: String, var fileName: Int) {
    companion object {
        @JvmStatic
        fun getAlertSound(context: Context): AlertSound {
            val prefs = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
            val stringAlertSound = prefs.getString("alertsound", "")
            // A missing or unparsable value, or a parse result of null, returns all[0], so callers
            // always get a sound.
            return try {
                GsonBuilder().create().fromJson(
                        stringAlertSound,
                        AlertSound::class.java) ?: all[0]

            } catch (ex: Exception) {
                all[0]
            }

        }

        fun setAlertSound(context: Context, sound: AlertSound?) {
            val prefs = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
            // Both the name and the resource id are serialized, so the stored id is used as is
            // when read back.
            val stringAlertSound = GsonBuilder().create().toJson(sound)
            prefs.edit().putString("alertsound", stringAlertSound).apply()
        }

        val all: Array<AlertSound> = arrayOf(
                AlertSound("Beep", R.raw.beep),
                AlertSound("Door Bell", R.raw.door_bell),
                AlertSound("Alarm", R.raw.alarm),
                AlertSound("Analog Watch", R.raw.analog_watch),
                AlertSound("Railroad", R.raw.railroad),
                AlertSound("Fire Pager", R.raw.fire_pager),
                AlertSound("School Bell", R.raw.school_bell),
                AlertSound("Submarine", R.raw.submarine))
    }
}
