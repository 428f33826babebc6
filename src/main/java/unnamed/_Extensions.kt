/*
 * Extension helpers for org.json: iterate a JSONArray as JSONObjects, read keys with defaults when
 * absent, and serialize any object through Gson.
 */
package unnamed

import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each element is cast to JSONObject, so a non-object element throws ClassCastException during
 * iteration.
 */
operator fun JSONArray.iterator(): Iterator<JSONObject>
        = (0 until length()).asSequence().map { get(it) as JSONObject }.iterator()

fun JSONObject.getStringOrEmpty(key : String) : String = if (this.has(key)) getString(key) else ""

fun JSONObject.getIntOrZero(key : String) : Int = if (this.has(key)) getInt(key) else 0

fun JSONObject.getBooleanOrFalse(key : String) : Boolean = if (this.has(key)) getBoolean(key) else false

fun JSONObject.getJSONArrayOrEmpty(key : String) : JSONArray = if (this.has(key)) getJSONArray(key) else JSONArray()

fun Any.toJson() : String  = Gson().toJson(this)
