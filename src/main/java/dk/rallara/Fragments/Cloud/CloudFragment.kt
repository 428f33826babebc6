/*
 * Shows a cloud device list through CloudAdapter and, while the fragment is resumed, watches the
 * user's Firebase node to decide which device the adapter should show. onViewCreated builds the
 * adapter, onResume refreshes it and registers a value listener, and onPause removes that
 * listener. A snapshot names a device only if its "updated" time is under 60 seconds old and a
 * cooking sensor is still below its target; otherwise the adapter gets null.
 */
package dk.rallara.Fragments.Cloud

import adapters.CloudAdapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import com.facebook.CallbackManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import dk.rallara.Fragments.BaseFragment
import dk.rallara.R

import java.util.Date

import utilities.Cloud
import utilities.Utilities

class CloudFragment : BaseFragment() {

    private var database: FirebaseDatabase? = null
    private var mFacebookCallbackManager: CallbackManager? = null
    var mAdapter: CloudAdapter? = null
    /**
     * Last value passed to the adapter: null means no device, otherwise "RallaRa - " plus the
     * snapshot's title.
     */
    private var device: String? = ""
    private var userReference: DatabaseReference? = null
    /**
     * Both fields are replaced on each call to checkForListOfDevices, and onPause removes the
     * listener they hold.
     */
    private var devicesListener: ValueEventListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mFacebookCallbackManager = CallbackManager.Factory.create()
        database = FirebaseDatabase.getInstance()

        return inflater.inflate(R.layout.fragment_cloud, container, false)
    }

    override fun onResume() {
        super.onResume()

        if (mAdapter != null)
            mAdapter!!.notifyDataSetChanged()

        // Each resume registers a value listener on the user's node; onPause removes it.
        checkForListOfDevices()
    }

    override fun onPause() {
        super.onPause()
        devicesListener?.let { userReference?.removeEventListener(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A signed-in email is required here, because the non-null assertion throws if
        // currentUserEmail is null.
        val userName = currentUserEmail!!
        val userPreferences = userPreferences

        mAdapter = CloudAdapter(userName, userPreferences, requireContext(), this)
        val lv = view.findViewById<ListView>(R.id.listView)
        lv.adapter = mAdapter
    }

    // Listen to the user's device status in Firebase and show the device while it is cooking
    fun checkForListOfDevices() {

        // The early returns for a missing context or no network add no listener, so the adapter
        // keeps its current device.
        if (context == null) return
        if (!Utilities.isDeviceOnline(context)) return

        // Get user name
        val userName = currentUserEmail
        // Go to Firebase and get the device status for this user
        val userKey = Utilities.replaceString(userName, '_')
        userReference = database?.getReference(userKey)

        devicesListener = userReference?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Snapshots with no value, no "updated" field, or an "updated" of literally "null"
                // are dropped without touching the adapter.
                if (dataSnapshot.value == null) return
                val data = dataSnapshot.value as HashMap<String, Any>? ?: return
                if (data["updated"] == null) return
                if (data["updated"].toString() == "null") return
                // Get time and date
                val formatter = Cloud.instance.getFormatter()
                var dateFromFirebase: Date? = null
                try {
                    // A timestamp the shared formatter cannot parse also leaves the adapter
                    // unchanged.
                    dateFromFirebase = formatter.parse(data["updated"]!!.toString())!!
                } catch (ex: Exception) {
                    return
                }
                val today = Date()
                // Elapsed whole seconds since the device's last update: an update 45 s old gives
                // 45 and is treated as live, while one 90 s old clears the device. A timestamp in
                // the future gives a negative value and counts as live.
                val seconds = (today.time - dateFromFirebase!!.time) / 1000

                if (seconds < 60) {
                    // Show the device only if a sensor is cooking and its temp is below the set value
                    val sensor1Cooking = data["sensor1cooking"].toString().toBoolean()
                    val sensor2Cooking = data["sensor2cooking"].toString().toBoolean()

                    // Missing or non-numeric fields leave the adapter unchanged, as an
                    // unparseable timestamp does; a missing cooking flag reads "null" and parses
                    // as false.
                    val sensor1Preheat = data["sensor1target"].toString().toIntOrNull() ?: return
                    val sensor2Preheat = data["sensor2target"].toString().toIntOrNull() ?: return
                    val sensor1Core = data["sensor1core"].toString().toFloatOrNull() ?: return
                    val sensor2Core = data["sensor2core"].toString().toFloatOrNull() ?: return
                    // Example: sensor1 cooking with target 60 and core 55.5, and sensor2 not
                    // cooking, makes all three terms false, so the device is shown. Once core
                    // reaches 60, the second term is true and the device is cleared. Nothing is
                    // shown when neither sensor is cooking.
                    val noPreheat = !(sensor1Cooking || sensor2Cooking)
                            || (sensor1Cooking && sensor1Core >= sensor1Preheat)
                            || (sensor2Cooking && sensor2Core >= sensor2Preheat)

                    device = if (noPreheat) {
                        null
                    } else "RallaRa - " + data["title"]
                } else {
                    device = null
                }

                // The adapter is created in onViewCreated, which runs before onResume registers
                // the listener, so it is normally present here.
                if (mAdapter != null)
                    mAdapter!!.setDevice(device)
            }
            // Cancellation is ignored, and the adapter keeps whatever device it last received.
            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }
}
