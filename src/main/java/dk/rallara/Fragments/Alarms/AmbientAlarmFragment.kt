/*
 * Shows an ambient-temperature alarm screen that keeps its inflated layout unless isLow is set, in
 * which case it switches to a low-temperature colour, title and icon. Its settings button sends a
 * local "cp" broadcast carrying "goToSettings", clears the application's ambientAlertShown flag
 * and pops the screen. The alarm sound starts once the view is set up.
 */
package dk.rallara.Fragments.Alarms

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import application.MyApplication

import dk.rallara.Fragments.BaseFragment
import dk.rallara.R

class AmbientAlarmFragment : BaseFragment() {

    private var lowColor: String = "#59c2c6"
    /**
     * Read only in onViewCreated, so it must be set before the view is built; changing it
     * afterwards does not restyle the screen.
     */
    var isLow = false
    private lateinit var mtxtTitle: TextView
    private lateinit var mView: RelativeLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ambient_alarm, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mtxtTitle = view.findViewById(R.id.title)
        mView = view.findViewById(R.id.view)

        // When isLow is false, nothing here changes the inflated layout.
        if (isLow) {
            mView.setBackgroundColor(Color.parseColor(lowColor))
            mtxtTitle.setText(R.string.temp_too_low)
            view.findViewById<ImageView>(R.id.imageHigh).setVisibility(View.GONE)
            view.findViewById<ImageView>(R.id.imageLow).setVisibility(View.VISIBLE)
        }

        val btnSet = view.findViewById<Button>(R.id.btnSet)
        btnSet.setOnClickListener {
            val intent = Intent("cp")
            intent.putExtra("key", "goToSettings")
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent)
            // The flag is cleared before popFragment, so it is already false by the time this
            // screen is removed.
            MyApplication.ambientAlertShown = false
            popFragment()
        }

        // The base class is called only after the views and the click listener are set up, and
        // playSound follows it.
        super.onViewCreated(view, savedInstanceState)
        playSound()
    }

}
