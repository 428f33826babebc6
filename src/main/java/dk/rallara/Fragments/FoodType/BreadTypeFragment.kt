/*
 * Lets the user pick a bakery item for one probe and then moves on to the next setup screen.
 * onCreateView reads the probe from the "sensor" argument, and each option's click listener
 * records a type name in currentMeatType. Two helpers pack the probe ordinal, FoodType.Bakery and
 * that name into a new Bundle, then pass the next fragment and a tag to goToFragment. Quick start
 * skips choosing a type and opens the temperature picker.
 */
package dk.rallara.Fragments.FoodType

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import dk.rallara.Fragments.BaseFragment
import dk.rallara.Fragments.CookingProcessFragment
import dk.rallara.Fragments.CookingTypeTemperatureFragment
import dk.rallara.R

import models.FoodType
import models.Sensors

class BreadTypeFragment : BaseFragment() {

    /**
     * Stays null until an option is tapped; quick start passes whatever value it holds at that
     * moment.
     */
    private var currentMeatType: String? = null

    private lateinit var mSensor: Sensors

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Throws if the fragment was created without arguments.
        val bundle = arguments!!
        // The int is an enum ordinal carried through the Bundle: a missing key reads as 0, which
        // gives the first constant, and an index past the last constant throws.
        mSensor = Sensors.values()[bundle.getInt("sensor")]

        return inflater.inflate(R.layout.fragment_bread_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RelativeLayout>(R.id.quickStart)
            .setOnClickListener {
                goToTemperaturePickerFragment()
            }

        requireView().findViewById<RelativeLayout>(R.id.ryeBread)
            .setOnClickListener {
                // Set before navigating, because goToCookingTypeFragment copies it into the
                // bundle.
                currentMeatType = "rye bread"
                goToCookingTypeFragment()
            }

        requireView().findViewById<RelativeLayout>(R.id.whiteBread)
            .setOnClickListener {
                currentMeatType = "white bread"
                goToCookingTypeFragment()
            }

        requireView().findViewById<RelativeLayout>(R.id.cake)
            .setOnClickListener {
                currentMeatType = "cake"
                goToCookingTypeFragment()
            }
    }

    private fun goToTemperaturePickerFragment(){
        val bundle = Bundle()
        bundle.putInt("sensor", mSensor.ordinal)
        bundle.putSerializable("foodType", FoodType.Bakery)
        bundle.putString("meatType", currentMeatType)
        val newFragment = CookingTypeTemperatureFragment()
        newFragment.arguments = bundle
        goToFragment(newFragment,"cookingTypeTemperatureFragment" )
    }

    private fun goToCookingTypeFragment(){
        val bundle = Bundle()
        bundle.putSerializable("foodType", FoodType.Bakery)
        bundle.putString("meatType", currentMeatType)
        bundle.putInt("sensor", mSensor.ordinal)
        val newFragment = CookingProcessFragment()
        newFragment.arguments = bundle
        goToFragment(newFragment,"cookingTypeFragment" )
    }
}
