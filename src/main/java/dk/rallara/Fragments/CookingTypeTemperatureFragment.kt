/*
 * Lets the user pick a temperature on a wheel from 30 to 350, then either starts cooking with it
 * or, in edit mode, reports it back. The arguments give the food, sensor, icon, starting
 * temperature and the isEdit flag. onCreateView settles the temperature in display units,
 * onViewCreated fills the wheel and wires the set button, and onResume moves the wheel to the
 * current value. The wheel's listener keeps currentTemparature in step with scrolling. The set
 * button passes that value through Utilities.convertToCelsius before sending it on.
 */
package dk.rallara.Fragments

import adapters.TemperaturesAdapter
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dk.rallara.R
import io.blackbox_vision.wheelview.view.WheelView
import java.util.ArrayList
import models.FoodType
import models.Sensors
import utilities.Configuration
import utilities.Utilities

class CookingTypeTemperatureFragment : BaseFragment() {
    private var meatType: String? = null
    private var currentTemparature: Int = 0
    private var mIcon: Int = 0
    private var mSensor: Sensors? = null
    private var meatFinishType: String? = null
    private var temperatureWheel: WheelView? = null
    private var temperaturesAdapter: TemperaturesAdapter? = null
    private val temperatures = ArrayList<String>()
    private val startTemperature = 30
    private var savedTemperature = 0
    private var foodType: FoodType? = null
    private var isEdit = false


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val argumetns = arguments!!
        meatType = argumetns.getString("meatType")
        foodType = argumetns.get("foodType") as FoodType
        meatFinishType = argumetns.getString("meatFinishType")
        // Defaults to 70 when the caller passes no temperature.
        currentTemparature = argumetns.getInt("mTemperature", 70)
        mSensor = Sensors.values()[argumetns.getInt("sensor")]
        mIcon = argumetns.getInt("icon")
        isEdit = argumetns.getBoolean("isEdit")

        // savedTemperature is an instance field, so a value the user scrolled to is kept when this
        // fragment's view is created again. Edit mode always uses the passed temperature. With
        // Fahrenheit configured, the passed value (Celsius) is converted here, once, since the
        // wheel shows display units; a scrolled value is in display units already.
        if (!isEdit && savedTemperature > 0) {
            currentTemparature = savedTemperature
        } else if (currentTemparature > 0 && !Configuration.getCelsius(requireActivity())) {
            currentTemparature = Utilities.convertToFahrenheit(currentTemparature)
        }

        return inflater.inflate(R.layout.fragment_cooking_type_temperature, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Items are "30" to "350", so a temperature's wheel index is temperature minus
        // startTemperature. For example, 70 is index 40. The list is kept by the instance, so it is
        // filled anew when the view is created again.
        temperatures.clear()
        for (i in startTemperature..350) {
            temperatures.add("" + i)
        }


        this.temperatureWheel = requireView().findViewById(R.id.temperatureWheel) as WheelView
        // Looping is off, so the wheel stops at 30 and 350 instead of wrapping around.
        this.temperatureWheel!!.setCanLoop(false)
        // The listener gets the index of the item the wheel settles on; index 40 reads "70", and
        // that value goes into both fields.
        this.temperatureWheel!!.setLoopListener {
            val currentItem = Integer.valueOf(temperatures[it])
            savedTemperature = currentItem
            currentTemparature = currentItem
        }
        this.temperatureWheel!!.setTextSize(40f)
        this.temperatureWheel!!.setItems(temperatures)

        // Only the background picture depends on the food type here; the non-null assertion throws
        // if no foodType was read.
        when (foodType!!) {
            FoodType.Meat -> {
                requireView().findViewById<ImageView>(R.id.imageView)
                    .setImageResource(R.drawable.bg_meat)
            }
            FoodType.Bakery -> {
                requireView().findViewById<ImageView>(R.id.imageView)
                    .setImageResource(R.drawable.bg_bread)
            }
            FoodType.Vegetables -> {
                requireView().findViewById<ImageView>(R.id.imageView)
                    .setImageResource(R.drawable.bg_vegatables)
            }
        }

        // Outside edit mode the value goes to StartedFragment. In edit mode it is broadcast
        // locally under action "cp", with key "temperatureSet" and the food type, and then this
        // fragment is popped.
        requireView().findViewById<View>(R.id.btnSet).setOnClickListener {
            if(!isEdit) {
                this.goToStartCooking()
            } else {
                val t = Utilities.convertToCelsius(activity, currentTemparature.toFloat())
                val intent = Intent("cp")
                intent.putExtra("key", "temperatureSet")
                intent.putExtra("temperature", t)
                intent.putExtra("foodType", foodType)
                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent)
                popFragment()
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // Places the wheel using index = temperature - 30; the value is in display units already.
        temperatureWheel!!.setInitPosition(currentTemparature - startTemperature)
    }

    /**
     * Builds a new bundle rather than forwarding the arguments, so only the title, the converted
     * temperature, the sensor ordinal, the icon and the food type reach StartedFragment. meatType
     * only decides whether " - Quick start" is appended.
     */
    private fun goToStartCooking() {
        val b = Bundle()
        val name = (when (this.foodType) {
            FoodType.Bakery -> getString(R.string.bakery)
            FoodType.Meat -> getString(R.string.meat)
            FoodType.Vegetables -> getString(R.string.vegetables)
            else -> ""
        }) + if (meatType == null) " - Quick start" else ""

        b.putString("mStrTitle", name)
        val cTemp = Utilities.convertToCelsius(activity, currentTemparature.toFloat())
        b.putInt("mTemperature", cTemp)
        b.putInt("sensor", mSensor!!.ordinal)
        b.putInt("icon", mIcon)
        b.putSerializable("foodType", this.foodType)
        val nextFragment = StartedFragment()
        nextFragment.arguments = b
        goToFragment(nextFragment, "startedFragment")
    }

}
