/*
 * Shows a grid of videos described by the "page" argument and opens the tapped one on YouTube.
 * onCreate reads the Page and fills the videos list from its tag. onViewCreated hands that same
 * list to the grid adapter, so grid positions match list indices.
 */
package dk.rallara.Fragments.Support

import adapters.VideosAdapter
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import dk.rallara.Fragments.BaseFragment
import dk.rallara.R
import models.Page
import models.Video
import org.json.JSONObject

class VideosFragment : BaseFragment() {
    lateinit var page: Page
    
    val videos = ArrayList<Video>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = requireArguments().getSerializable("page") as Page

        // Every "videos" substring is removed from the tag, and the rest must be a JSON object
        // with an "items" array, or JSONObject throws and creation fails.
        val items = JSONObject(page.tag.replace("videos", "")).getJSONArray("items")
        for (i in 0 until items.length()) {
            videos.add(Video(items.getJSONObject(i)))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_videos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.toolbarTitle).text = page.title

        val grid = view.findViewById<GridView>(R.id.grid)
        grid.adapter = VideosAdapter(requireContext(), videos)
        grid.setOnItemClickListener { _, _, position, _ ->
            val video = videos[position]
            // ACTION_VIEW leaves opening the watch URL to whichever installed app handles it.
            startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/watch?v=" + video.id)
            ))
        }
    }
}
