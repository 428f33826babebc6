/*
 * Binds one alert sound row. The adapter sets the name text and calls setSelected to mark the
 * chosen sound, which shows a checked box only on that row.
 */
package viewholders

import android.view.View
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.rallara.R

/**
 * ViewHolder for the alert sound list item
 * (with an integrated checkbox which can be made visible/invisible)
 */
class AlertSoundViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val name: TextView = itemView.findViewById(R.id.txtAlertName)
    val container: RelativeLayout = itemView.findViewById(R.id.container)
    private val checkBoxIndicator: CheckBox = itemView.findViewById(R.id.checkboxIndicator)

    private var selected: Boolean = false

    /**
     * Keeps the flag, the checkbox state and its visibility in step. For example,
     * setSelected(false) unchecks and hides the box.
     */
    fun setSelected(isSelected: Boolean) {
        selected = isSelected
        checkBoxIndicator.isChecked = isSelected
        // INVISIBLE rather than GONE keeps the checkbox's space, so the row layout doesn't shift
        // when the selection changes.
        checkBoxIndicator.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
    }
}
