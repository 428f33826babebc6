/*
 * Joins the phone to the device's access point and, once joined, moves to the Wi-Fi connection
 * screen. On Android 10 and later it asks ConnectivityManager for that network through a specifier
 * and reacts in a callback. On older versions it adds and enables a WifiConfiguration, then polls
 * the connected SSID on timers. A local "network" broadcast carrying "connected" releases the
 * callback, and the progress bar with its touch block is shown when an attempt starts and cleared
 * when the attempt leads away from this screen.
 */
package dk.rallara.Fragments.Wireless

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dk.rallara.Fragments.BaseFragment
import dk.rallara.R
import utilities.AlertHelper
import utilities.Utilities
import java.util.Timer
import java.util.TimerTask

class ConfigureWifiFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): ConfigureWifiFragment {
            return ConfigureWifiFragment().apply {
                arguments = Bundle()
            }
        }
    }

    /**
     * Counts failed SSID polls on the pre-Android-10 path and is compared against
     * MAX_CONNECTION_CHECKS.
     */
    var connectionCheckIndex = 0
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * The quotes are there because WifiConfiguration.SSID expects a quoted name and WifiInfo
     * reports a UTF-8 SSID in quotes, so one value serves both adding and comparing.
     */
    val networkSSID = "\"RallaRa AP\""
    private val networkPass = "\"Cook1234\""
    val MAX_CONNECTION_CHECKS = 10

    /**
     * Unregistering releases the request made in the click handler. The null check ignores
     * broadcasts that arrive before any request or on the older path.
     */
    private val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra("key") == "connected" && networkCallback != null) {
                val connectivityManager = requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                connectivityManager.unregisterNetworkCallback(networkCallback!!)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super.onCreate and removed in onDetach, so the receiver is active from
        // creation until detach.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(mBroadcastReceiver, IntentFilter("network"))
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }
    override fun onDetach() {
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mBroadcastReceiver)
        super.onDetach()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_configure_wifi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        inspectNetworks()
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

        requireView().findViewById<RelativeLayout>(R.id.btnConfigureWifi).setOnClickListener {
            Utilities.isMobileDataEnabled(context)
            val wifi = context?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Both checks return before any request is made, leaving the progress bar hidden
            // because showProgressBar runs only at the end of the handler.
            if (!wifi.isWifiEnabled) {
                AlertHelper.showAlert(requireContext(), R.string.wireless_off)
                return@setOnClickListener
            }

            if (!Utilities.isDeviceOnline(context)) {
                AlertHelper.showAlert(requireContext(), R.string.no_internet_connection)
                return@setOnClickListener
            }

            // WifiNetworkSpecifier exists from API 29. Its SSID is passed unquoted, unlike
            // networkSSID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val specifier = WifiNetworkSpecifier.Builder()
                        .setSsid("RallaRa AP")
                        .setWpa2Passphrase("Cook1234")
                        .build()

                val request = NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .setNetworkSpecifier(specifier)
                        .build()

                val connectivityManager = requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                networkCallback = object: ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        // Binding makes this process's later connections use the requested network
                        // rather than the system default.
                        connectivityManager.bindProcessToNetwork(network)
                        hideProgressBar()
                        this@ConfigureWifiFragment.goToFragment(ConnectWifiFragment(), "ConnectWifiFragment")
                    }

                    // Fires when the 60000 ms timeout given to requestNetwork passes without a
                    // match, and falls back to manual setup.
                    override fun onUnavailable() {
                        super.onUnavailable()
                        connectivityManager.unregisterNetworkCallback(this)
                        hideProgressBar()
                        this@ConfigureWifiFragment.goToFragment(ManualWiFiSetupFragment.newInstance(), "ManualWiFiSetupFragment")
                    }
                }
                connectivityManager.requestNetwork(request, networkCallback!!, 60000)
            } else {
                val conf = WifiConfiguration()
                conf.SSID = networkSSID
                conf.preSharedKey = networkPass
                // Disconnecting, then enabling the added network with attemptConnect set and
                // reconnecting, makes the device move to it.
                val netId = wifi.addNetwork(conf)
                wifi.disconnect()
                wifi.enableNetwork(netId, true)
                wifi.reconnect()

                checkConnectionAndNavigate(context)
            }

            // Reached after either branch starts its attempt.
            showProgressBar()
        }
    }

    /**
     * Logs each known network with its capabilities at info level and changes no state.
     */
    fun inspectNetworks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val connectivityManager = requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.allNetworks.forEach { network ->
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                Log.i("connectivity", "inspectNetworks: network=$network capabilities=$capabilities")
            }
        }
    }

    /**
     * Each call checks once after 1000 ms. On a mismatch it increments the counter and calls
     * itself again, so with a limit of 10 the eleventh failure (index 11 > 10) hides the bar and
     * pops back, about 11 seconds after the tap. On a match it waits a further 4000 ms before
     * moving on.
     */
    internal fun checkConnectionAndNavigate(context: Context?) {
        val wifiManager = context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // We wait one second before we check if we are connected
        val timer = Timer("check connection", false)
        timer.schedule(object: TimerTask() {
            override fun run() {
                // One check per timer: its thread ends after this task.
                timer.cancel()
                if (wifiManager.connectionInfo.ssid == networkSSID) {
                    // Wait four seconds before navigating
                    Timer("navigate with delay", false).schedule(object: TimerTask() {
                        override fun run() {
                            this@ConfigureWifiFragment.hideProgressBar()
                            this@ConfigureWifiFragment.goToFragment(ConnectWifiFragment(), "ConnectWifiFragment")
                        }
                    }, 4000)
                } else {
                    connectionCheckIndex++
                    if (connectionCheckIndex > this@ConfigureWifiFragment.MAX_CONNECTION_CHECKS) {
                        this@ConfigureWifiFragment.hideProgressBar()
                        this@ConfigureWifiFragment.popFragment()
                    } else {
                        this@ConfigureWifiFragment.checkConnectionAndNavigate(context)
                    }
                }
            }
        }, 1000)
    }

    private fun showProgressBar() {
        activity?.runOnUiThread {
            this.requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            // FLAG_NOT_TOUCHABLE makes the window ignore touches, so no second tap can start an
            // attempt until hideProgressBar clears it.
            activity?.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }
    /**
     * Wrapped in runOnUiThread because callers include Timer threads and ConnectivityManager
     * callbacks, which are not the main thread.
     */
    internal fun hideProgressBar() {
        activity?.runOnUiThread {
            this@ConfigureWifiFragment.requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            activity?.window?.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }
}
