/*
 * Shows the cooking options for one food type, and optionally one specific food, then opens the
 * next screen for the row the user taps. onCreateView reads meatType, the sensor ordinal and
 * foodType from the arguments. onViewCreated sets the icon and background, hides rows that don't
 * apply and sets the bake-at temperature. Each navigation builds a fresh argument bundle from
 * these fields through the bundle getter. The bake-at row also adds a temperature and a title and
 * goes to StartedFragment, while the other rows pass the bundle on as built.
 */
package dk.rallara.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TableRow
import android.widget.TextView
import dk.rallara.R
import models.FoodType
import models.Sensors
import utilities.Utilities

class CookingProcessFragment : BaseFragment() {
    private var meatType: String? = null
    private var mSensor: Sensors? = null
    /**
     * Drawable id of the white icon for the specific food; it stays 0 when meatType matches none
     * of the known names, so the food-type icon is kept.
     */
    private var mSelectedDrawableIconId = 0
    private var currentCookingType: String? = null
    private var foodType: FoodType? = null
    /**
     * Set only for Bakery (97) and Vegetables (96); Meat keeps 0, but its bake-at row is hidden.
     */
    private var bakeAtTemp: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Arguments are required: a missing bundle or foodType throws here. The sensor arrives as
        // an ordinal, so 2 selects Sensors.values()[2].
        val argumetns = arguments!!
        meatType = argumetns.getString("meatType")
        mSensor = Sensors.values()[argumetns.getInt("sensor")]
        foodType = argumetns.get("foodType") as FoodType
        return inflater.inflate(R.layout.fragment_cooking_process, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val iconView = view.findViewById(R.id.icon) as ImageView
        val temperature = view.findViewById<TableRow>(R.id.setTemperature)
        val preselect = view.findViewById<TableRow>(R.id.preselect)
        val visual = view.findViewById<TableRow>(R.id.visual)
        val bakeAt = view.findViewById<TableRow>(R.id.bakeAt)

        // Sets the icon and background for the food type and hides rows that don't apply: Meat
        // hides bake-at, while Bakery and Vegetables hide preselect and visual and get a bake-at
        // temperature.
        when (this.foodType!!) {
            FoodType.Meat -> {
                iconView.setImageResource(R.drawable.icon_food_type_meat)
                requireView().findViewById<ImageView>(R.id.image)
                    .setImageResource(R.drawable.bg_meat)
                bakeAt.visibility = View.GONE
            }
            FoodType.Bakery -> {
                iconView.setImageResource(R.drawable.icon_bread)
                requireView().findViewById<ImageView>(R.id.image)
                    .setImageResource(R.drawable.bg_bread)
                preselect.visibility = View.GONE
                visual.visibility = View.GONE

                this.bakeAtTemp = 97
            }
            FoodType.Vegetables -> {
                iconView.setImageResource(R.drawable.icon_vegetables)
                requireView().findViewById<ImageView>(R.id.image)
                    .setImageResource(R.drawable.bg_vegatables)
                preselect.visibility = View.GONE
                visual.visibility = View.GONE

                this.bakeAtTemp = 96
            }
        }

        // A known meatType replaces the background chosen above; for example "beef" sets the beef
        // background and icon_beef_white. An unknown or null meatType leaves the food-type picture
        // and icon in place.
        if (meatType == "pork") {
            mSelectedDrawableIconId = R.drawable.icon_pork_white
            requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.pork)
        } else if (meatType == "poultry") {
            mSelectedDrawableIconId = R.drawable.icon_paultry_white
            requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.poultry)
        } else if (meatType == "beef") {
            mSelectedDrawableIconId = R.drawable.icon_beef_white
            requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.beef)
        } else if (meatType == "seafood") {
            mSelectedDrawableIconId = R.drawable.icon_seafood_white
            requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.seafood)
        } else if (meatType == "lamb") {
            mSelectedDrawableIconId = R.drawable.icon_lamb_white
            requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.lamb)
        } else if (meatType == "rye bread") {
            mSelectedDrawableIconId = R.drawable.icon_bread_rye_white
            requireView().findViewById<ImageView>(R.id.image)
                .setImageResource(R.drawable.ryebread)
        } else if (meatType == "white bread") {
            mSelectedDrawableIconId = R.drawable.icon_bread_white_white
            requireView().findViewById<ImageView>(R.id.image)
                .setImageResource(R.drawable.whitebread)
        } else if (meatType == "cake") {
            mSelectedDrawableIconId = R.drawable.icon_bread_cake_white
            requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.cake)
        } else if (meatType == "potatos") {
            mSelectedDrawableIconId = R.drawable.icon_potato_white
            requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.potatos)
        }

        // Resource ids are positive, so 0 means no specific food was matched and the food-type
        // icon stays.
        if (mSelectedDrawableIconId > 0) iconView.setImageResource(mSelectedDrawableIconId)
        val bakeAtText = bakeAt.findViewById<TextView>(R.id.bakeAtTitle)
        // For Bakery this reads the bake_at string, then 97, then the degrees_c string, joined by
        // spaces.
        bakeAtText.text =
            getString(R.string.bake_at) + " " + this.bakeAtTemp + " " + getString(R.string.degrees_c)


        bakeAt.setOnClickListener { goToStartFragment() }
        temperature.setOnClickListener { goToTemperatureFragment() }
        preselect.setOnClickListener { goToPreselectFragment() }
        visual.setOnClickListener { goToVisualFragment() }
    }

    private fun goToStartFragment() {
        val nextFragment = StartedFragment()
        val bundle = bundle
        // bakeAtTemp is already Celsius (the row shows it with degrees_c), so it is sent as is.
        bundle.putInt("mTemperature", this.bakeAtTemp)
        // For Vegetables with a null meatType the title becomes the vegetables string followed by
        // " - Quick start".
        val name = (when (this.foodType) {
            FoodType.Meat -> getString(R.string.meat)
            FoodType.Bakery -> getString(R.string.bakery)
            FoodType.Vegetables -> getString(R.string.vegetables)
            else -> ""
        }) + if (meatType == null) " - Quick start" else ""
        bundle.putString("mStrTitle", name)
        nextFragment.arguments = bundle
        goToFragment(nextFragment, "startedFragment2")
    }

    private fun goToVisualFragment() {
        val nextFragment = CookingTypeVisualFragment()
        nextFragment.arguments = bundle
        goToFragment(nextFragment, "cookingTypeVisualFragment")
    }

    private fun goToPreselectFragment() {
        val nextFragment = CookingTypePreselectFragment()
        nextFragment.arguments = bundle
        goToFragment(nextFragment, "cookingTypePreselectFragment")
    }

    private fun goToTemperatureFragment() {
        val nextFragment = CookingTypeTemperatureFragment()
        nextFragment.arguments = bundle
        goToFragment(nextFragment, "cookingTypeTemperatureFragment")
    }

    /**
     * Builds a new Bundle on every read, so keys added in goToStartFragment never reach the
     * bundles the other rows send. The sensor is stored as its ordinal, which
     * CookingTypeTemperatureFragment maps back through Sensors.values(). mSensor must already be
     * set, or the !! throws.
     */
    private val bundle: Bundle
        get() {
            val bundle = Bundle()
            bundle.putString("meatType", meatType)
            bundle.putString("cookingType", currentCookingType)
            bundle.putInt("sensor", mSensor!!.ordinal)
            bundle.putInt("icon", mSelectedDrawableIconId)
            bundle.putSerializable("foodType", this.foodType)
            return bundle
        }

}
