/*
 * Keeps one cooking session per sensor as Gson JSON in the "MyPref" shared preferences. Sessions
 * are saved with updateCookingSession, read with getCookingSession and removed with
 * endCookingSession, and all three build the key as name plus the sensor's string form, so they
 * must stay in step.
 */
package models.structs

import android.content.Context
import com.google.gson.GsonBuilder
import java.util.Date
import models.Sensors

class CookingSession {
    var id: String = ""
    var sensorTitle: String = ""
    var startDate = Date()
    var sensorTemperature: Int = 0
    var iconSensor = -1
    var foodCategory: String = ""
    var foodSubcategory: String = ""
    var email = ""
    var connectionType = ""
    var probeId = ""

    fun updateCookingSession(context: Context, sensor: Sensors) {
        val json = GsonBuilder().create().toJson(this)
        context.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                .edit().putString(name + sensor, json).apply()
    }

    companion object {
        val name = "CookingSessionVer3"

        fun endCookingSession(context: Context, sensor: Sensors) {
            context.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                    .edit().remove(name + sensor).apply()
        }

        fun getCookingSession(context: Context, sensor: Sensors): CookingSession? {
            var cookingSession: CookingSession? = null
            val json = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                    .getString(name + sensor, "")

            try {
                cookingSession = GsonBuilder().create().fromJson(json, CookingSession::class.java)
            } catch (ex: Exception) {
            }
            return cookingSession
        }
    }
}
