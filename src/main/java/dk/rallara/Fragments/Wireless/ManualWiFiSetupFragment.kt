package dk.rallara.Fragments.Wireless

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import dk.rallara.Fragments.BaseFragment
import dk.rallara.R

/**
 * The fallback when the app could not join the holder's access point: the user joins it in the
 * system Wi-Fi settings, comes back and goes on to the holder's set-up page.
 */
class ManualWiFiSetupFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): ManualWiFiSetupFragment {
            return ManualWiFiSetupFragment().apply {
                arguments = Bundle()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_manual_wifi_setup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btnOpenWifiSettings).setOnClickListener {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }
        view.findViewById<Button>(R.id.btnContinue).setOnClickListener {
            goToFragment(ConnectWifiFragment(), "ConnectWifiFragment")
        }
    }
}
