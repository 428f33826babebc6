/*
 * Holds the container and title views of one page row, so an adapter can reach them without
 * repeated lookups.
 */
package viewholders

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.rallara.R

class PageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val container: RelativeLayout = itemView.findViewById(R.id.container)
    val txtTitle: TextView = itemView.findViewById(R.id.title)

}
