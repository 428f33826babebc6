/*
 * Shows the food types as a paged carousel for one sensor, with neighbouring pages visible and
 * scaled. The adapter is built in onCreate from mSensor, so the sensor must be set before the
 * fragment is created. The quick start button opens the temperature picker with the sensor and the
 * current page's FoodType.
 */
package dk.rallara.Fragments

import adapters.FoodTypeAdapter

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.viewpager.widget.ViewPager

import dk.rallara.R

import kotlin.math.abs

import models.FoodType
import models.Sensors

class FoodTypeFragment : BaseFragment() {

    var foodTypeAdapter: FoodTypeAdapter? = null

    var mSensor: Sensors = Sensors.Sensor1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built once with mSensor as it is now; a later change to mSensor reaches only the bundle
        // sent to the picker.
        foodTypeAdapter = FoodTypeAdapter(childFragmentManager, mSensor)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_food_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val viewPager = view.findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = foodTypeAdapter

        // 40 dp in pixels, used as padding on every side and, halved, as the page margin; at
        // density 2.0 that is 80 px and 40 px.
        val oneEm = dp2px(requireContext(), 40)

        viewPager.clipToPadding = false
        viewPager.clipChildren = false
        viewPager.overScrollMode = View.OVER_SCROLL_NEVER
        viewPager.setPadding(oneEm, oneEm, oneEm, oneEm)
        viewPager.setPageMargin(oneEm / 2)

        var maxScale = 0f

        // The first position strictly between 0 and 1 becomes maxScale, the resting offset of the
        // centred page. With maxScale 0.25, a page at 0.25 gets scaleY 1.25, a page at 0.5 gets 1
        // + 0.25 * 0.5 = 1.125, and pages at -0.75 or at 1 keep their last scale.
        viewPager.setPageTransformer(true) { page, position ->
            if (maxScale == 0f && position > 0 && position < 1) {
                // keep scale
                maxScale = position
            }
            val offset = position - maxScale
            val scaleFactor = 1 - abs(position)
            if (offset <= -1 || position >= 1) {
                // pages out of range keep their scale
            } else
                if (offset == 0f) {
                    page.scaleY = maxScale + 1
                } else {
                    page.scaleY = 1 + maxScale * scaleFactor
                }
        }




        view.findViewById<Button>(R.id.btnQuickStart).setOnClickListener {
            val foodTypes = FoodType.values()

            // The page index is used directly as the FoodType ordinal, so the pages must follow
            // the enum's declaration order.
            goToTemperaturePickerFragment(foodTypes.get(viewPager.currentItem))
        }

    }

    private fun goToTemperaturePickerFragment(
        foodType: FoodType
    ) {

        val temperatureSelectionFragment = CookingTypeTemperatureFragment()

        val bundle = Bundle()
        bundle.putInt("sensor", mSensor.ordinal)
        bundle.putSerializable("foodType", foodType)


        temperatureSelectionFragment.arguments = bundle


        goToFragment(temperatureSelectionFragment, "cookingTypeTemperatureFragment")

    }


    private fun dp2px(context: Context, dip: Int): Int {
        val r = context.resources
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dip.toFloat(),
            r.displayMetrics
        )
        return px.toInt()
    }


}
