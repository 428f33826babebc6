/*
 * Shows AlertSound names as a single-selection list whose chosen row is tracked in selectedIndex.
 * On a tap, the handler records the new index and asks the previously selected row to rebind so
 * its mark clears. It then marks the tapped holder directly and emits the sound on onCellSelected.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dk.rallara.R
import models.AlertSound
import rx.subjects.PublishSubject
import viewholders.AlertSoundViewHolder

class AlertSoundAdapter(private val sounds: Array<AlertSound>) : RecyclerView.Adapter<AlertSoundViewHolder>() {

    var selectedIndex: Int? = null
    var onCellSelected: PublishSubject<AlertSound> = PublishSubject.create<AlertSound>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlertSoundViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_alert_sound, parent, false)
        return AlertSoundViewHolder(view)
    }

    override fun getItemCount(): Int {
        return sounds.size
    }

    override fun onBindViewHolder(holder: AlertSoundViewHolder, position: Int) {
        val sound = sounds[position]
        holder.setSelected(selectedIndex != null && selectedIndex == position)
        holder.name.text = sound.name

        holder.container.setOnClickListener {
            // With nothing selected yet, row 0 is rebound instead; it shows as selected afterwards
            // only if it is the tapped row.
            val i = selectedIndex ?: 0
            selectedIndex = position
            notifyItemChanged(i)

            holder.setSelected(true)

            onCellSelected.onNext(sound)
        }
    }
}
