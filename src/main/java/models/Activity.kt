package models

import com.google.firebase.firestore.DocumentSnapshot

import java.io.Serializable
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

class Activity : Serializable {
    var id = ""
    var startDate = Date()
    var title = ""
    var type = ""
    var foodCategory = ""
    var foodSubcategory = ""
    var cookingType = ""
    var subType = ""
    var duration = ""
    var date = Date()
    var userId = ""
    var images: List<String> = ArrayList()
    var text: String? = null
    var temperature: Long = 0
    var ambientTemperature: Long = 0
    var celsius = false
    var avgAmbientTemperature: Long = 0

    constructor()

    constructor(doc: DocumentSnapshot) {
        id = doc.id
        images = ArrayList()
        title = doc.getString("title") ?: ""
        text = doc.getString("text")
        type = doc.getString("type") ?: ""
        subType = doc.getString("subType") ?: ""
        // The `!!` here and on the next two required fields throws NullPointerException when the
        // document lacks them, so the whole read fails.
        temperature = doc.getLong("temperature")!!
        duration = doc.getString("duration") ?: ""
        ambientTemperature = doc.getLong("ambientTekmperature")!!
        celsius = doc.getBoolean("temperatureIsCelsius")!!
        userId = doc.getString("userId") ?: ""
        date = doc.getDate("date") ?: Date()
        startDate = doc.getDate("startDate") ?: Date()
        // avgAmbientTemperature is stored under the "peakTemperature" key and falls back to 0 when
        // that key is absent.
        avgAmbientTemperature = doc.getLong("peakTemperature") ?: 0
        foodCategory = doc.getString("foodCategory") ?: ""
        foodSubcategory = doc.getString("foodSubcategory") ?: ""
        cookingType = doc.getString("cookingType") ?: ""
        // The stored list is cast without checking its element types, and it replaces the empty
        // list set above only when the field exists.
        doc.get("images")?.let { images = it as MutableList<String> }
    }

    fun ToDocumentSnapshot() : HashMap<String, Any> {
        return hashMapOf(
            "date" to date,
                "type" to type,
                "subType" to subType,
                "ambientTekmperature" to ambientTemperature,
                "duration" to duration,
                "temperature" to temperature,
                "peakTemperature" to avgAmbientTemperature,
                "temperatureIsCelsius" to celsius,
                "text" to (text ?: ""),
                "title" to title,
                "userId" to userId,
                "startDate" to startDate,
                "platform" to "android",
                "foodCategory" to foodCategory,
                "foodSubcategory" to foodSubcategory,
                "cookingType" to cookingType,
                "peakTemperature" to avgAmbientTemperature,
                "images" to images
        )
    }
}
