/*
 * Feeds a grid with Video items, each cell showing the video's title and an image that Picasso
 * loads from video.image into the cell's ImageView.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import dk.rallara.R
import models.Video

class VideosAdapter(private val mContext: Context, private val videos: ArrayList<Video>) : BaseAdapter() {

    override fun getCount(): Int {
        return videos.size
    }

    override fun getItem(position: Int): Any {
        return videos[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // The local val shadows the parameter, so a new cell is inflated on every call and
        // recycled views are never reused.
        val convertView: View = LayoutInflater.from(mContext).inflate(R.layout.grid_item_video, null)
        val video = getItem(position) as Video

        Picasso.get().load(video.image).into(convertView.findViewById<ImageView>(R.id.image))
        convertView.findViewById<TextView>(R.id.title).text = video.title

        return convertView
    }
}
