/*
 * Supplies a ViewPager with one FoodTypeItemFragment per page, each given the adapter's sensor and
 * the FoodType at that index.
 */
package adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import dk.rallara.Fragments.FoodTypeItemFragment
import models.FoodType
import models.Sensors

class FoodTypeAdapter(fm: FragmentManager, val sensor: Sensors) : FragmentPagerAdapter(fm) {

    val foodTypes = FoodType.values()

    override fun getItem(position: Int): Fragment {
        val foodType = foodTypes[position]
        return FoodTypeItemFragment().apply {
            mSensor = sensor
            this.foodType = foodType
        }
    }

    override fun getCount(): Int {
        // getItem indexes foodTypes directly, so FoodType needs at least three values; any values
        // beyond the third are never shown.
        return 3
    }
}
