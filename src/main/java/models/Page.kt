package models

import java.io.Serializable
import java.util.ArrayList
import org.json.JSONObject
import unnamed.getStringOrNull
import unnamed.iterator

class Page : Serializable {

    var Id: String = ""
    var Tag: String = ""
    var PageUrl: String = ""
    var Images = ArrayList<String>()
    var Title: String = ""
    var Text: String = ""
    var Pages = ArrayList<Page>()

    constructor()

    /**
     * Images and Pages are required here, because org.json getJSONArray throws JSONException when
     * a key is absent.
     */
    constructor(json: JSONObject) {
        Id = json.getStringOrNull("Id")
        Tag = json.getStringOrNull("Tag") ?: ""
        PageUrl = json.getStringOrNull("PageUrl")
        Title = json.getStringOrNull("Title")
        Text = json.getStringOrNull("Text")

        val imgs = json.getJSONArray("Images")
        for (i in 0 until imgs.length()) {
            Images.add(imgs.getString(i))
        }

        val subPages = json.getJSONArray("Pages")
        for (p in subPages) {
            // Sub-pages are read one level deep only. Their own Pages array is ignored, so each
            // sub-page's Pages list stays empty.
            val page = Page()

            page.Id = p.getStringOrNull("Id")
            page.Tag = p.getStringOrNull("Tag") ?: ""
            page.PageUrl = p.getStringOrNull("PageUrl")
            page.Title = p.getStringOrNull("Title")
            page.Text = p.getStringOrNull("Text")

            val subImgs = p.getJSONArray("Images")
            for (i in 0 until subImgs.length()) {
                page.Images.add(subImgs.getString(i))
            }

            Pages.add(page)
        }
    }
}
