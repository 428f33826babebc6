/*
 * Shows a high ambient-temperature warning with two ways to dismiss it. The set button only clears
 * the application's ambientHighAlertShown flag and pops the screen. The ignore button first asks
 * for confirmation in a dialog; on yes it also sets the cooker's ignoreHighTemperatureWarning flag
 * before dismissing. A sound plays once the view is ready.
 */
package dk.rallara.Fragments.Alarms

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import application.MyApplication

import dk.rallara.Fragments.BaseFragment
import dk.rallara.R

import utilities.Cooker

class AmbientHighTemperatureFragment : BaseFragment() {

    private lateinit var mtxtTitle: TextView
    private lateinit var mView: RelativeLayout
    private lateinit var btnIgnore: Button

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ambient_high_temperature, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mtxtTitle = view.findViewById(R.id.title)
        mView = view.findViewById(R.id.view)
        btnIgnore = view.findViewById(R.id.btnIgnore)

        val btnSet = view.findViewById<Button>(R.id.btnSet)
        btnSet.setOnClickListener {
            MyApplication.ambientHighAlertShown = false
            popFragment()
        }

        btnIgnore.setOnClickListener {
            // Answering no, or cancelling the dialog with back, only closes the dialog and leaves
            // both flags unchanged.
            AlertDialog.Builder(activity)
                .setMessage(getString(R.string.ambient_high_warning_ignore))
                .setCancelable(true)
                .setNegativeButton(R.string.no) { dialog, _ -> dialog.cancel() }
                .setPositiveButton(R.string.yes) { dialog, _ ->
                    Cooker.getInstance().ignoreHighTemperatureWarning = true
                    // The order here is: clear the shown flag, pop the warning screen, then close
                    // the dialog.
                    MyApplication.ambientHighAlertShown = false
                    popFragment()
                    dialog.cancel()
                }
                .show()
        }

        // The base class is called after both listeners are attached, and playSound follows it.
        super.onViewCreated(view, savedInstanceState)
        playSound()
    }



}
