/*
 * Reads a video's id, title and high-resolution thumbnail URL from nested JSON objects; any
 * missing object or key makes the constructor throw JSONException.
 */
package models

import org.json.JSONException
import org.json.JSONObject

class Video @Throws(JSONException::class) constructor(json: JSONObject) {
    var id: String = ""
    var title: String = ""
    var image: String = ""

    init {
        id = json.getJSONObject("contentDetails").getString("videoId")
        title = json.getJSONObject("snippet").getString("title")
        image = json.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high").getString("url")
    }
}
