/*
 * Builds a serializable page from a JSON object: five text fields, a list of image strings and a
 * list of child pages. Child pages are filled by repeating the same reads inline rather than by
 * calling this constructor, so nesting stops at one level.
 */
package models

import java.io.Serializable
import java.util.ArrayList
import org.json.JSONObject
import unnamed.getStringOrEmpty
import unnamed.iterator

class Page : Serializable {

    var id: String = ""
    var tag: String = ""
    var pageUrl: String = ""
    var images = ArrayList<String>()
    var title: String = ""
    var text: String = ""
    var pages = ArrayList<Page>()

    constructor()

    constructor(json: JSONObject) {
        id = json.getStringOrEmpty("Id")
        tag = json.getStringOrEmpty("Tag")
        pageUrl = json.getStringOrEmpty("PageUrl")
        title = json.getStringOrEmpty("Title")
        text = json.getStringOrEmpty("Text")

        // getJSONArray throws JSONException when the key is absent or not an array, so "Images"
        // and "Pages" are required.
        val imgs = json.getJSONArray("Images")
        for (i in 0 until imgs.length()) {
            images.add(imgs.getString(i))
        }

        val subPages = json.getJSONArray("Pages")
        // A child's own "Pages" array is never read, so any grandchild in the JSON is dropped.
        for (p in subPages) {
            val page = Page()

            page.id = p.getStringOrEmpty("Id")
            page.tag = p.getStringOrEmpty("Tag")
            page.pageUrl = p.getStringOrEmpty("PageUrl")
            page.title = p.getStringOrEmpty("Title")
            page.text = p.getStringOrEmpty("Text")

            val subImgs = p.getJSONArray("Images")
            for (i in 0 until subImgs.length()) {
                page.images.add(subImgs.getString(i))
            }

            pages.add(page)
        }
    }
}
