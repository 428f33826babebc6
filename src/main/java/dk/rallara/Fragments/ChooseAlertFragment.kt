/*
 * Lets the user pick an alert sound from AlertSound.all in a RecyclerView, play a preview on tap
 * and store the pick. When the view is created, the stored sound is looked up to mark the
 * adapter's selected row. Each tap comes through the adapter's onCellSelected stream and drives
 * one shared MediaPlayer. The pick is written back through AlertSound.setAlertSound each time the
 * fragment pauses, and the player lasts from construction until onDestroy.
 */
package dk.rallara.Fragments

import adapters.AlertSoundAdapter
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dk.rallara.R
import models.AlertSound
import rx.Subscription

class ChooseAlertFragment : BaseFragment() {
    private val allSounds = AlertSound.all
    private var mediaPlayer = MediaPlayer()
    private var cellSelected: Subscription? = null

    val adapter = AlertSoundAdapter(allSounds)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_choose_alert, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val alertSound = AlertSound.getAlertSound(requireContext())

        // Matches the stored sound by name and fileName, not by reference; the first entry equal
        // in both becomes the selected row.
        this.adapter.selectedIndex = allSounds.indexOfFirst {
            it.name == alertSound.name && it.fileName == alertSound.fileName
        }

        this.mediaPlayer.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        // Any preview still playing is stopped and the player is released and replaced by a new
        // one for the tapped sound, so only one preview plays at a time. The adapter outlives the
        // view, so this view's subscription ends with it.
        cellSelected = this.adapter.onCellSelected.subscribe { alertSound ->
            if (mediaPlayer.isPlaying) {
                mediaPlayer.stop()
            }
            mediaPlayer.release()
            mediaPlayer = MediaPlayer.create(context, alertSound.fileName)
            mediaPlayer.start()
        }

        val recyclerSounds = requireView().findViewById<RecyclerView>(R.id.sounds)
        recyclerSounds.adapter = adapter
    }

    override fun onPause() {
        super.onPause()

        // Saving on every pause keeps the last selection however the screen is left; a null
        // selectedIndex falls back to the first sound.
        AlertSound.setAlertSound(requireContext(), AlertSound.all[adapter.selectedIndex ?: 0])

        this.mediaPlayer.stop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cellSelected?.unsubscribe()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Released only here because the player in this field is kept across view recreations,
        // while onPause only stops it.
        this.mediaPlayer.release()
    }
}
