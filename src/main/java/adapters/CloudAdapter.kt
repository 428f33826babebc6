/*
 * Backs a three-row cloud settings list. Row 0 shows the email and a switch bound to
 * userPreferences.shouldSendToCloud, row 1 is a section header, and row 2 shows the device name or
 * a placeholder when none is set. Tapping the device name flags the shared Cooker as cloud-driven
 * and starts the cloud connection. Once the connection reports it has started, cooking is
 * restarted and CookingService is started for each active sensor. Finally a local
 * "cloud-connected" broadcast is sent and the fragment is popped.
 */
package adapters

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dk.rallara.Fragments.Cloud.CloudFragment
import dk.rallara.R
import interfaces.ICloudCallbacks
import models.Sensors
import models.UserPreferences
import services.CookingService
import utilities.Cloud
import utilities.Connector
import utilities.Cooker

class CloudAdapter(private val email: String, private val userPreferences: UserPreferences, context: Context, cloudFragment: CloudFragment) : BaseAdapter() {

    /**
     * Shared Cooker singleton, set in init; its isCooking and isFromCloud flags gate the device
     * tap and record that cooking is cloud-driven.
     */
    private val mCooker: Cooker
    private val mConnector: Connector
    private val mContext: Context
    private var mDevice: String? = null
    private val mCloudFragment: CloudFragment

    /**
     * Comparison is by string equality, so setting the same name again, or null twice, causes no
     * redraw.
     */
    fun setDevice(device: String?) {
        val changes = (mDevice != device)
        mDevice = device

        if (changes) {
            notifyDataSetChanged()
        }
    }

    /**
     * getItem returns the position itself and getItemId returns 0 for every row; rows are
     * identified only by position.
     */
    override fun getItem(position: Int): Any? {
        return position
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * A fresh layout is inflated on every call and convertView is ignored; positions past 2 match
     * no branch and return null, which the fixed count of 3 prevents.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var view: View? = null

        when (position) {
            0 -> {
                view = LayoutInflater.from(mContext).inflate(R.layout.list_item_cloud_user, null)
                view.findViewById<TextView>(R.id.txtEmail).setText(email)

                val btnToggle = view.findViewById<SwitchCompat>(R.id.btnToggleCloud)
                btnToggle.setChecked(userPreferences.shouldSendToCloud)
                btnToggle.setOnCheckedChangeListener { buttonView, isChecked -> userPreferences.shouldSendToCloud = isChecked }
            }
            1 -> {
                view = LayoutInflater.from(mContext).inflate(R.layout.list_item_cloud_section, null)
                view.findViewById<TextView>(R.id.txtItem).text = mContext.getString(R.string.list_of_devices)
            }
            2 -> if (mDevice != null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.list_item_cloud_info, null)
                view.findViewById<TextView>(R.id.txtItem).text = mDevice
                view.findViewById<TextView>(R.id.txtItem).setOnClickListener(View.OnClickListener {
                    // A cook already running locally, and not from the cloud, blocks the switch. A
                    // dialog explains this and the listener returns before touching the cloud.
                    if (mCooker.isCooking && !mCooker.isFromCloud) {
                        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(mContext)
                        dialogBuilder.setMessage(mContext.getString(R.string.you_are_cooking_on_this_device))
                            .setPositiveButton(mContext.getString(R.string.ok)) { dialog, which ->
                                if (dialog != null) {
                                    dialog.cancel()
                                }
                            }
                            .setCancelable(true).show()

                        return@OnClickListener
                    }

                    // The flag is set before startTheCloud runs, so it is already true even if
                    // onCloudStarted is never called.
                    mCooker.isFromCloud = true

                    Cloud.instance.startTheCloud(mContext, email, object : ICloudCallbacks {
                        override fun onCloudStarted() {
                            // Each sensor is checked on its own, so zero, one or both are
                            // restarted. The sensor's stored food type, subcategory, title,
                            // temperature, icon and original start time are passed back into
                            // startCooking, with false as the final argument.
                            if (mCooker.isCookingOnSensor(Sensors.Sensor1)) {
                                val sensor = Sensors.Sensor1
                                mCooker.startCooking(
                                    mContext, sensor, mCooker.sensor1FoodType, mCooker.getFoodSubcategoryForSensor(sensor), mCooker.getTitleForSensor(sensor), mCooker.getTemperatureForSensor(sensor),
                                    mCooker.getIconForSensor(sensor), mCooker.sensor1TimeStarted, false
                                )

                                val intent = Intent(mContext, CookingService::class.java)
                                // The service receives the sensor's ordinal under "sensor", so one
                                // start request is made per cooking sensor.
                                intent.putExtra("sensor", sensor.ordinal)

                                mContext.startService(intent)
                            }

                            if (mCooker.isCookingOnSensor(Sensors.Sensor2)) {
                                val sensor = Sensors.Sensor2
                                mCooker.startCooking(
                                    mContext, sensor, mCooker.sensor2FoodType, mCooker.getFoodSubcategoryForSensor(sensor), mCooker.getTitleForSensor(sensor), mCooker.getTemperatureForSensor(sensor),
                                    mCooker.getIconForSensor(sensor), mCooker.sensor2TimeStarted, false
                                )

                                val intent = Intent(mContext, CookingService::class.java)
                                intent.putExtra("sensor", sensor.ordinal)

                                mContext.startService(intent)
                            }

                            // Sent with action "cp". The broadcast is skipped when the fragment
                            // has no activity, but popFragment still runs afterwards.
                            val intent = Intent("cp")
                            intent.putExtra("key", "cloud-connected")

                            val activity = mCloudFragment.activity
                            if (activity != null) {
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                            }

                            mCloudFragment.popFragment()
                        }
                    })
                })
            } else {
                // With no device set, row 2 shows the list_item_cloud_devices layout and has no
                // click handler.
                view = LayoutInflater.from(mContext).inflate(R.layout.list_item_cloud_devices, null)
            }
        }

        return view
    }

    /**
     * The count stays three whether or not a device is set, because row 2 switches layouts rather
     * than disappearing.
     */
    override fun getCount(): Int {
        return 3
    }

    /**
     * Assigns the vals declared without initializers; getView relies on mContext and mCooker being
     * set here.
     */
    init {
        this.mContext = context
        mCloudFragment = cloudFragment

        mCooker = Cooker.getInstance()
        mConnector = Connector.getInstance()
    }
}
