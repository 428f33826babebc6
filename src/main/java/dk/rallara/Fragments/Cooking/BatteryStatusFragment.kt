/*
 * Fills a bottom sheet with battery readings taken from the shared Device object. onCreateView
 * inflates the layout. onViewCreated then shows or hides each probe's row by its connection flag
 * and writes the holder and both probe values with a " %" suffix. It also turns a value red when
 * the matching critical check returns true. The values are read once each time the view is created
 * and are not refreshed afterwards.
 */
package dk.rallara.Fragments.Cooking

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import dk.rallara.R

import models.Device
import models.Sensors

class BatteryStatusFragment : BottomSheetDialogFragment() {

    companion object {
        /**
         * @return A new instance of fragment BatteryStatusFragment.
         */
        @JvmStatic
        fun newInstance() =
            BatteryStatusFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_battery_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // GONE also takes the row out of the layout, so a disconnected probe leaves no blank gap;
        // the text of a hidden row is still set below.
        requireView().findViewById<LinearLayout>(R.id.probe1Battery).visibility =
            if (Device.probe1Connected) View.VISIBLE else View.GONE

        requireView().findViewById<LinearLayout>(R.id.probe2Battery).visibility =
            if (Device.probe2Connected) View.VISIBLE else View.GONE

        requireView().findViewById<TextView>(R.id.holderBatteryValue).text = Device.holderBatteryPercentage.toString() + " %"
        requireView().findViewById<TextView>(R.id.probe1BatteryValue).text = Device.getSensorBatteryPercentage(Sensors.Sensor1).toString() + " %"
        requireView().findViewById<TextView>(R.id.probe2BatteryValue).text = Device.getSensorBatteryPercentage(Sensors.Sensor2).toString() + " %"

        // Only the red case is set; otherwise the freshly inflated view keeps the color from its
        // layout.
        if(Device.holderBatteryCritical()) {
            requireView().findViewById<TextView>(R.id.holderBatteryValue).setTextColor(Color.RED)
        }

        if(Device.probe1BatteryCritical()) {
            requireView().findViewById<TextView>(R.id.probe1BatteryValue).setTextColor(Color.RED)
        }

        if(Device.probe2BatteryCritical()) {
            requireView().findViewById<TextView>(R.id.probe2BatteryValue).setTextColor(Color.RED)
        }
    }
}
