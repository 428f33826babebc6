/*
 * One card in the food-type carousel; the caller sets foodType and mSensor before the view is
 * created. onViewCreated fills the title, icon, background and description for the type and
 * creates the matching detail fragment. A tap on the card gives that fragment the sensor ordinal
 * and opens it.
 */
package dk.rallara.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import dk.rallara.Fragments.FoodType.BreadTypeFragment
import dk.rallara.Fragments.FoodType.MeatTypeFragment
import dk.rallara.Fragments.FoodType.VegetableTypeFragment
import dk.rallara.R

import models.FoodType
import models.Sensors

class FoodTypeItemFragment : BaseFragment() {

    var foodType: FoodType = FoodType.Meat

    var mSensor: Sensors = Sensors.Sensor1

    /**
     * Assigned in onViewCreated, only by the Meat, Bakery and Vegetables branches, and read by the
     * tap handler.
     */
    lateinit var foodTypeFragment: Fragment

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_food_type_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set before foodTypeFragment is assigned; this works because a tap can only arrive after
        // this method returns.
        view.setOnClickListener {
            goToFoodTypeFragment()
        }

        // Any other FoodType falls to the empty branch, which leaves the layout's defaults and
        // foodTypeFragment unset.
        when (foodType) {
            FoodType.Meat -> {
                requireView().findViewById<TextView>(R.id.title).text = getString(R.string.meat)
                requireView().findViewById<ImageView>(R.id.icon)
                    .setImageResource(R.drawable.icon_food_type_meat)
                requireView().findViewById<ImageView>(R.id.bgView)
                    .setImageResource(R.drawable.bg_meat)
                requireView().findViewById<TextView>(R.id.description).text = getString(R.string.meat_short_info)
                foodTypeFragment = MeatTypeFragment()
            }
            FoodType.Bakery -> {
                requireView().findViewById<TextView>(R.id.title).text = getString(R.string.bakery)
                requireView().findViewById<ImageView>(R.id.icon)
                    .setImageResource(R.drawable.icon_bread)
                requireView().findViewById<ImageView>(R.id.bgView)
                    .setImageResource(R.drawable.bg_bread)
                requireView().findViewById<TextView>(R.id.description).text = getString(R.string.bakery_short_info)
                foodTypeFragment = BreadTypeFragment()
            }
            FoodType.Vegetables -> {
                requireView().findViewById<TextView>(R.id.title).text = getString(R.string.vegetables)
                requireView().findViewById<ImageView>(R.id.icon)
                    .setImageResource(R.drawable.icon_vegetables)
                requireView().findViewById<ImageView>(R.id.bgView)
                    .setImageResource(R.drawable.bg_vegatables)

                    requireView().findViewById<TextView>(R.id.description).text = getString(R.string.vegetables_short_info)
                foodTypeFragment = VegetableTypeFragment()
            }
            else -> {

            }
        }


    }

    private fun goToFoodTypeFragment() {
        val bundle = Bundle()
        bundle.putInt("sensor", mSensor.ordinal)

        // The destination's arguments carry only the sensor ordinal; the food type follows from
        // which fragment class was chosen.
        foodTypeFragment.arguments = bundle

        // The tag is the enum name plus "Fragment", for example "MeatFragment".
        goToFragment(foodTypeFragment, foodType.name + "Fragment")
    }
}
