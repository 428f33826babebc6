/*
 * Shows a device's Wi-Fi setup web page in a WebView and, once the page whose URL starts with the
 * wifisave path finishes loading, polls once a second until Device.holderConnectedToNetwork turns
 * true. On success it switches the connection type to WIFI, starts the cloud link for both probes
 * and marks Wi-Fi as configured. It then polls for internet access, popping to the root and tab 0
 * once online. If the device never joins in time, it resets Wi-Fi and opens manual setup instead.
 * onStop cancels the join polling and onDestroy cancels the internet polling.
 */
package dk.rallara.Fragments.Wireless

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import dk.rallara.Fragments.BaseFragment
import dk.rallara.R

import java.util.Timer
import java.util.TimerTask

import models.Device

import utilities.AlertHelper
import utilities.Cloud
import utilities.Connector
import utilities.Utilities

class ConnectWifiFragment : BaseFragment() {

    var timer: Timer? = null
    /**
     * Counts join checks that found no connection; it is not reset here, so it carries across
     * every checkIfConnected call of this instance.
     */
    var checkIndex = 0
    val MAX_TIMES_CHECK = 40
    var internetTimer: Timer? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_connect_wifi, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true

        // Every link is loaded in this same WebView (returning true), so the whole setup flow
        // stays inside the fragment.
        requireView().findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url!!)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (url != null) {
                    // Only the page reached after the form is saved starts polling; other page
                    // loads only display.
                    if (url.startsWith("http://192.168.2.1/wifisave")) {
                        showLoader()
                        checkIfConnected()
                    }
                }
            }
        }
        // The setup flow always starts from the wifi page at this fixed address.
        requireView().findViewById<WebView>(R.id.webView).loadUrl("http://192.168.2.1/wifi")
    }

    override fun onStop() {
        super.onStop()
        // This stops only the join polling; the internet polling started after a successful join
        // keeps running past onStop.
        timer?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The internet checks end with the screen, which a finished set-up pops to the root.
        internetTimer?.cancel()
    }

    private fun checkIfConnected() {
        // Each check is a one-shot task 1000 ms later that schedules the next one. timer always
        // holds the newest, which is the one onStop cancels. The previous check's timer, whose
        // task may be running this, ends with its task rather than keep an idle thread.
        timer?.cancel()
        // The timer is not a daemon, so its thread stays alive until it is cancelled or its task
        // ends.
        timer = Timer("Wireless connected to internet", false)
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                // A detached fragment has no context; the task then does nothing and schedules
                // nothing, which ends the polling.
                if (context != null) {
                    if (Device.holderConnectedToNetwork) {
                        val connectivityManager = requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // On API 23+ this clears any process-wide network binding so later
                            // traffic uses the default network, and a local "network" broadcast
                            // with key "connected" is sent.
                            connectivityManager.bindProcessToNetwork(null)
                            Intent("network").let { intent ->
                                intent.putExtra("key", "connected")
                                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent)
                            }
                        }
                        Connector.getInstance().selectedConnectionType = Connector.ConnectionType.WIFI
                        Cloud.instance.startTheCloudWifi(requireContext(), Device.probe1Id)
                        Cloud.instance.startTheCloudWifi(requireContext(), Device.probe2Id)
                        userPreferences.wifiConfigured = true
                        // Counts only failed online checks of this internet timer; its own task
                        // alone reads and updates it.
                        var numberOfChecks = 0
                        internetTimer = Timer("Has internet connection", false)

                        // The first run is immediate (delay 0) and then repeats every 1000 ms at a
                        // fixed rate.
                        internetTimer!!.scheduleAtFixedRate(object : TimerTask() {
                            override fun run() {
                                val fragment = this@ConnectWifiFragment
                                if (fragment.isAdded) {
                                    if (fragment.activity != null) {
                                        if (Utilities.isDeviceOnline(fragment.context)) {
                                            // The main looper is used because fragment navigation
                                            // has to run on the main thread, and attachment is
                                            // checked again after the 2000 ms wait.
                                            Handler(Looper.getMainLooper()).postDelayed(Runnable {
                                                if (fragment.isAdded && fragment.activity != null) {
                                                    popToRootFragment()
                                                    switchTab(0)
                                                }
                                            }, 2000)
                                        } else {
                                            // Remind the user every 15 failed checks
                                            if (numberOfChecks > 0 && numberOfChecks % 15 == 0) {
                                                AlertHelper.showAlert(requireContext(), R.string.no_internet_connection)
                                            }
                                            numberOfChecks++
                                        }
                                    }
                                }
                            }
                        }, 0, 1000L)
                    } else if (checkIndex > MAX_TIMES_CHECK) {
                        // With checkIndex starting at 0, this branch is reached on the check where
                        // checkIndex is 41. That is the 42nd check, about 42 s after the save page
                        // loaded.
                        Connector.getInstance().resetWifi()
                        val fragment = ManualWiFiSetupFragment.newInstance()
                        goToFragment(fragment, "ManualWiFiSetupFragment")
                    } else {
                        // Each increment is followed by one more one-second check, and the
                        // recursive call replaces timer.
                        checkIndex++
                        checkIfConnected()
                    }
                }
            }
        }, 1000)
    }
}
