/*
 * Lets the user pick Wi-Fi or Bluetooth LE as the connection to the device. It first detours to
 * the info pages unless the user chose to hide them. The Wi-Fi button uses stored preferences and
 * Device state to either start Wi-Fi configuration or switch the shared Connector to Wi-Fi, start
 * the cloud link and return. The BLE button only sets the connection type and returns.
 */
package dk.rallara.Fragments.Wireless

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import dk.rallara.Fragments.BaseFragment
import dk.rallara.R
import models.Device
import utilities.Cloud
import utilities.Connector

class ChooseSetupFragment : BaseFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
        if (!userPreferences.hideWirelessInfoPages) {
            goToFragment(WirelessInfoPages.newInstance(), "WirelessInfoPages")
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_choose_setup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
        view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

        view.findViewById<RelativeLayout>(R.id.btnWifi).setOnClickListener {
            // Cases are tried in order. A pending Wi-Fi reset always goes to configuration and
            // clears its flag, so it applies once. An unconfigured setup whose holder is off the
            // network first resets the device's Wi-Fi. Anything else reuses the existing Wi-Fi.
            if (userPreferences.resetingWifi) {
                userPreferences.resetingWifi = false
                this.goToFragment(ConfigureWifiFragment.newInstance(), "ConfigureWifiFragment")
            } else if (!userPreferences.wifiConfigured && !Device.holderConnectedToNetwork) {
                Connector.getInstance().resetWifi()
                this.goToFragment(ConfigureWifiFragment.newInstance(), "ConfigureWifiFragment")
            } else {
                startWiFi()
                popFragment()
            }
        }
        view.findViewById<RelativeLayout>(R.id.btnBLE).setOnClickListener {
            Connector.getInstance().selectedConnectionType = Connector.ConnectionType.BLE
            popFragment()
        }
    }

    /**
     * Enables Wi-Fi on the Connector and marks it as the selected type, then starts the cloud
     * Wi-Fi link once for each of the two probe ids.
     */
    private fun startWiFi() {
        Connector.getInstance().setWifiEnabled(true)
        Connector.getInstance().selectedConnectionType = Connector.ConnectionType.WIFI

        Cloud.instance.startTheCloudWifi(requireContext(), Device.probe1Id)
        Cloud.instance.startTheCloudWifi(requireContext(), Device.probe2Id)

    }
}
