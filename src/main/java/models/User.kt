package models

import com.google.firebase.firestore.DocumentSnapshot
import java.io.Serializable
import java.util.HashMap

class User : Serializable {
    /**
     * Every field defaults to an empty string, so the no-argument constructor gives a user with no
     * id.
     */
    var id: String = ""
    var name: String = ""
    var city: String = ""
    var email: String = ""
    var phone: String = ""
    var image: String = ""
    var state: String = ""

    constructor()

    constructor(doc: DocumentSnapshot) {
        id = doc.id
        name = doc.getString("name") ?: ""
        city = doc.getString("city") ?: ""
        email = doc.getString("email") ?: ""
        phone = doc.getString("phone") ?: ""
        image = doc.getString("profilePicturePath") ?: ""
        state = doc.getString("state") ?: ""
    }

    /**
     * The map omits id, and stores the picture under profilePicturePath, where the constructor
     * reads it.
     */
    fun toDocumentSnapshot(): HashMap<String, Any> {
        val map = HashMap<String, Any>()

        map["name"] = name
        map["city"] = city
        map["email"] = email
        map["phone"] = phone
        map["profilePicturePath"] = image
        map["state"] = state

        return map
    }
}
