/*
 * Caches the views of one activity row in a RecyclerView, so an adapter can fill in the title,
 * subtitle, duration, date, peak and target temperatures and attach a delete action without
 * looking views up again on each bind.
 */
package viewholders

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.rallara.R

class ActivityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Each lookup runs once, when the holder is built. Because the fields are non-null, a missing
     * id in the inflated layout throws at construction rather than later.
     */
    val container: RelativeLayout = itemView.findViewById(R.id.container)
    val txtTitle: TextView = itemView.findViewById(R.id.title)
    var txtSubtitle: TextView = itemView.findViewById(R.id.subtitle)
    val txtDuration: TextView = itemView.findViewById(R.id.txtDuration)
    val txtDate: TextView = itemView.findViewById(R.id.activityDate)
    val txtPeakTemperature: TextView = itemView.findViewById(R.id.peakTemperature)
    val txtTargetTemperature: TextView = itemView.findViewById(R.id.targetTemperature)
    val btnDelete: LinearLayout = itemView.findViewById(R.id.btnDelete)
}
