/*
 * Lets the user pick a vegetable for one probe, following the same pattern as the bread screen.
 * The probe arrives as an ordinal under "sensor". The single potatos option records its name and
 * opens CookingProcessFragment, and quick start opens CookingTypeTemperatureFragment. Both bundles
 * carry FoodType.Vegetables, the probe ordinal and the current name.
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

class VegetableTypeFragment : BaseFragment() {

    private var currentMeatType: String? = null

    private lateinit var mSensor: Sensors

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Throws if no arguments were set on this fragment.
        val bundle = arguments!!
        // Reads the ordinal back into a Sensors constant; an absent key gives index 0, and an
        // out-of-range index throws.
        mSensor = Sensors.values()[bundle.getInt("sensor")]

        return inflater.inflate(R.layout.fragment_vegetable_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RelativeLayout>(R.id.quickStart)
            .setOnClickListener {
                goToTemperaturePickerFragment()
            }

        requireView().findViewById<RelativeLayout>(R.id.potatos)
            .setOnClickListener {
                currentMeatType = "potatos"
                goToCookingTypeFragment()
            }
    }

    private fun goToTemperaturePickerFragment(){
        val bundle = Bundle()
        bundle.putInt("sensor", mSensor.ordinal)
        bundle.putSerializable("foodType", FoodType.Vegetables)
        // Quick start never sets currentMeatType, so this is null unless potatos was tapped
        // earlier in this fragment's life.
        bundle.putString("meatType", currentMeatType)

        val newFragment = CookingTypeTemperatureFragment()
        newFragment.arguments = bundle
        goToFragment(newFragment,"cookingTypeTemperatureFragment" )
    }

    private fun goToCookingTypeFragment(){
        val bundle = Bundle()
        bundle.putSerializable("foodType", FoodType.Vegetables)
        bundle.putString("meatType", currentMeatType)
        bundle.putInt("sensor", mSensor.ordinal)
        val newFragment = CookingProcessFragment()
        newFragment.arguments = bundle
        goToFragment(newFragment,"cookingTypeFragment" )
    }

}
