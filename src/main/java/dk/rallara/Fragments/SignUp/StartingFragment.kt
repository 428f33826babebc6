/*
 * Hosts the sign-up start screen and, each time it resumes, restores any saved cooking sessions
 * before deciding where the user goes next. onResume resets the Cooker and Connector singletons,
 * then restarts the session for each of the two sensors, and only after that checks the location
 * permissions and location services. A user who is signed in with a verified email is redirected
 * at once. Otherwise the three buttons lead to sign-up, sign-in or anonymous guest login, and each
 * one first checks that the device is online.
 */
package dk.rallara.Fragments.SignUp

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.facebook.CallbackManager
import com.google.firebase.auth.FirebaseAuth

import dk.rallara.Fragments.LocationDisclosureFragment
import dk.rallara.R

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

import models.FoodType
import models.Sensors
import models.structs.CookingSession

import services.CookingService

import utilities.Cloud
import utilities.Connector
import utilities.Cooker
import utilities.Utilities

class StartingFragment : BaseSignUpFragment() {

    private lateinit var auth: FirebaseAuth
    private lateinit var mFacebookCallbackManager: CallbackManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        auth = FirebaseAuth.getInstance()
        mFacebookCallbackManager = CallbackManager.Factory.create()
    }

    override fun onResume() {
        super.onResume()
        // The singletons are reset before the sessions are restored, so restartCookingSession
        // rebuilds their state from stored sessions and not from earlier screens.
        Cooker.resetInstance()
        Connector.resetInstance()

        // Sessions are restored before the permission and location checks, so cooking resumes even
        // when the user is sent to the disclosure screen or stopped by the location dialog.
        restartCookingSession(Sensors.Sensor1)
        restartCookingSession(Sensors.Sensor2)

        if (ContextCompat.checkSelfPermission(
                requireContext(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                requireContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            // Both coarse and fine location must be granted. If either is missing, the user goes
            // to the disclosure screen and nothing below runs on this resume.
            this.goToFragment(LocationDisclosureFragment.newInstance(), "LocationDisclosureFragment")
            return
        }

        // When no location services are enabled, we cannot proceed
        if (!checkLocationServices()) return

        // The redirect depends only on the signed-in, verified state. The offline toast appears
        // only when that redirect does not happen.
        val deviceOnline = Utilities.isDeviceOnline(context)
        if (currentUserId != null && isEmailVerified) redirectAndFinish() else if (!deviceOnline) Toast.makeText(
            context,
            getString(R.string.no_internet_connection),
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Restarts cooking for one sensor from its stored session and does nothing when none is
     * stored. FoodType.valueOf and ConnectionType.valueOf throw IllegalArgumentException if the
     * stored names do not match an enum constant.
     */
    private fun restartCookingSession(sensor: Sensors) {
        val context = this.requireContext()
        val session = CookingSession.getCookingSession(context, sensor) ?: return

        Cooker.getInstance().startCooking(
            this.requireContext(),
            sensor,
            FoodType.valueOf(session.foodCategory),
            session.foodSubcategory,
            session.sensorTitle,
            session.sensorTemperature,
            session.iconSensor,
            session.startDate,
            false
        )

        // The service learns which sensor to handle from its ordinal, so it must map the "sensor"
        // extra back using the same order as the Sensors enum.
        val startingIntent = Intent(activity, CookingService::class.java)
        startingIntent.putExtra("sensor", sensor.ordinal)
        requireActivity().startService(startingIntent)

        //reconnect to cloud if the connection is cloud wifi
        if (Connector.ConnectionType.valueOf(session.connectionType) == Connector.ConnectionType.WIFI) {
            // Only sessions saved with a WIFI connection reconnect to the cloud, using the probe
            // id stored with the session.
            Cloud.instance.startTheCloudWifi(requireContext(), session.probeId)
        }
    }

    /**
     * Returns true at once when a location provider is on. Otherwise it shows a dialog and returns
     * false. After the user comes back from the settings screen, onResume runs again and repeats
     * this check.
     */
    private fun checkLocationServices(): Boolean {
        if (areLocationServicesEnabled())
            return true

        AlertDialog.Builder(context)
            .setTitle(getString(R.string.location_services_not_enabled))
            .setMessage(getString(R.string.location_services_not_eabled_message))
            .setPositiveButton("Enable") { d, _ ->
                d.cancel()
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            .setNegativeButton("Cancel") { d, _ -> d.cancel() }
            .create()
            .show()
        return false
    }

    private fun areLocationServicesEnabled(): Boolean {
        // Returns false if the location service cannot be obtained as a LocationManager.
        val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false

        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val netEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        // Either provider is enough: GPS off with network on still returns true.
        return gpsEnabled || netEnabled
    }

    /**
     * Reads the raw resource into memory, then turns each row into ten floats taken from columns
     * 0–9. Column 6 is always replaced by 0.0f.
     */
    private fun getData(): List<List<Float>>{
        val outputStream = ByteArrayOutputStream()

        //Raw file
        val inputStream: InputStream = resources.openRawResource(R.raw.algo)
        try {
            val buf = ByteArray(1024)
            var len: Int
            while (inputStream.read(buf).also { len = it } != -1) {
                outputStream.write(buf, 0, len)
            }
            // The streams are closed only on the success path. If reading fails, the catch is
            // empty and whatever bytes were already read are still parsed.
            outputStream.close()
            inputStream.close()
        } catch (e: IOException) {
        }

        //split and create dataset
        val dataset = ArrayList<List<Float>>()
        for (line in outputStream.toString().split(*charArrayOf())) {
            val cache = line.split(*charArrayOf())
            // Rows whose first field is "time" or empty are skipped. Any other row needs at least
            // ten fields, or indexing throws.
            if (cache[0] != "time" && cache[0] != "") {
                dataset.add(listOf(
                    cache[0].toFloat(),
                    cache[1].toFloat(),
                    cache[2].toFloat(),
                    cache[3].toFloat(),
                    cache[4].toFloat(),
                    cache[5].toFloat(),
                    0.0f,
                    cache[7].toFloat(),
                    cache[8].toFloat(),
                    cache[9].toFloat()))
            }
        }

        return dataset
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_starting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Connectivity is checked when the button is tapped, not when the view is created.
        view.findViewById<Button>(R.id.btnSignUp).setOnClickListener {
            if (!Utilities.isDeviceOnline(context)) {
                Toast.makeText(
                    context,
                    getString(R.string.no_internet_connection),
                    Toast.LENGTH_LONG
                )
                    .show()
                return@setOnClickListener
            }
            else
                goToFragment(ChooseSignUpFragment(), "chooseSignUpFragment")
        }
        view.findViewById<Button>(R.id.btnLogIn).setOnClickListener {
            if (!Utilities.isDeviceOnline(context)) {
                Toast.makeText(context, getString(R.string.no_internet_connection), Toast.LENGTH_LONG)
                    .show()
                return@setOnClickListener
            } else {
                goToFragment(SignInFragment(), "signInFragment")
            }
        }
        // A guest sign-in creates an anonymous FirebaseAuth user and then follows the same
        // redirect as a signed-in user.
        requireView().findViewById<Button>(R.id.btnGuestLogIn).setOnClickListener {
            if (!Utilities.isDeviceOnline(context)) {
                Toast.makeText(
                    context,
                    getString(R.string.no_internet_connection),
                    Toast.LENGTH_LONG
                )
                    .show()
                return@setOnClickListener
            } else {
                logInAsGuest()
            }
        }
    }

    /**
     * The completion callback can arrive after the fragment is detached. isAdded blocks the
     * redirect then, and that case falls into the else branch, where the warning is logged with a
     * null exception.
     */
    private fun logInAsGuest() {
        auth.signInAnonymously()
            .addOnCompleteListener { task ->
                if (isAdded && task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    this.redirectAndFinish()
                } else {
                    Log.w("Sing in", "signInAnonymously:failure", task.exception)
                }
            }
    }
}
