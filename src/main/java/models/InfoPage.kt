/*
 * Serializable info page with a title, body text and a drawable resource id.
 */
package models

import java.io.Serializable

class InfoPage(
        var title: String,
        var text: String,
        var imageDrawableId: Int) : Serializable
