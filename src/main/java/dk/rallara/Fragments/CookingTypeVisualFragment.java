/*
 * Shows the doneness choices for one meat type as pages in a ViewPager, fed by a
 * VisualPagerAdapter. The set button sends the current page's finish type and raw temperature on
 * to a StartInfoFragment. onCreateView reads the arguments and builds the item list, and
 * onViewCreated hands that list to the adapter. onResume then rebuilds the list into the adapter.
 * backPressed and forwardPressed, from IViewPagerEvents, move the pager one page at a time.
 */
package dk.rallara.Fragments;

import adapters.VisualPagerAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import dk.rallara.R;

import interfaces.IViewPagerEvents;

import java.util.ArrayList;
import java.util.List;

import models.FoodType;
import models.Sensors;
import models.VisualAdapterItem;

import utilities.Configuration;
import utilities.Utilities;

public class CookingTypeVisualFragment extends BaseFragment implements IViewPagerEvents {

    private String meatType;
    private String meatFinishType;
    private int temperature;
    private int mIconId;
    /**
     * Built in onCreateView and indexed by pager position when the set button is tapped.
     */
    public List<VisualAdapterItem> mItems;
    private Sensors mSensor;
    private FoodType foodType;

    private ViewPager viewPager;
    private VisualPagerAdapter visualPagerAdapter;

    public CookingTypeVisualFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle extras = getArguments();
        meatType = extras.getString("meatType");
        mIconId = extras.getInt("icon");
        mItems = getItems(meatType);
        // An ordinal outside the range of Sensors.values() throws; a missing key reads as 0 and
        // selects the first constant.
        mSensor = Sensors.values()[extras.getInt("sensor")];
        foodType = (FoodType) extras.getSerializable("foodType");

        return inflater.inflate(R.layout.fragment_cooking_type_visual, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        visualPagerAdapter = new VisualPagerAdapter(getChildFragmentManager(), mItems);
        viewPager.setAdapter(visualPagerAdapter);

        // bringToFront raises the button above its siblings, such as the pager, in drawing order.
        view.findViewById(R.id.btnSet).bringToFront();
        view.findViewById(R.id.btnSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This indexes the list built in onCreateView, not the adapter's list. Both come
                // from getItems with the same meat type, so they have the same order and length
                // and the positions match.
                redirectToStartInfo(mItems.get(viewPager.getCurrentItem()));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the items on each resume, so the degree texts and the C/F letter follow the
        // current Configuration.getCelsius result when the fragment returns.
        visualPagerAdapter.mItems = getItems(meatType);
        visualPagerAdapter.notifyDataSetChanged();
        viewPager.destroyDrawingCache();
    }

    /**
     * Forwards the meat type, icon, sensor ordinal and food type from the arguments, together with
     * the page's finish type and raw temperature.
     */
    private void redirectToStartInfo(VisualAdapterItem item) {
        Bundle bundle = new Bundle();
        bundle.putString("meatFinishType", item.MeatFinishType);
        bundle.putString("meatType", meatType);
        bundle.putInt("temperature", item.Temperature);
        bundle.putInt("sensor", mSensor.ordinal());
        bundle.putInt("icon", mIconId);
        bundle.putSerializable("foodType", foodType);

        StartInfoFragment startInfoFragment = new StartInfoFragment();
        startInfoFragment.setArguments(bundle);
        goToFragment(startInfoFragment, "startInfoFragment");
    }

    @Override
    public void backPressed() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
    }

    @Override
    public void forwardPressed() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    /**
     * Returns one page per doneness for the meat type, in rising temperature order; an unknown
     * type gives an empty list. Of the two boolean arguments, the first is true only on the first
     * item and the second only on the last, so a list with one item sets both.
     */
    private List<VisualAdapterItem> getItems(String meatType) {
        List<VisualAdapterItem> items = new ArrayList<>();

        if (meatType.equals("beef")) {

            // Example with Celsius: "49 degrees C" becomes 49, the localized degrees word and "C",
            // and then "49" is replaced by the converted value; the int 49 stays raw for
            // StartInfoFragment.
            VisualAdapterItem item = new VisualAdapterItem("Rare", "rare", translateDegrees("49 degrees " + (Configuration.getCelsius(getActivity()) ? "C" : "F")).replace("49", String.valueOf(Utilities.convertTemeperature(getActivity(), 49f))), 49, true, false, "#691920", R.drawable.beef_rare);
            items.add(item);

            item = new VisualAdapterItem("Medium rare", "medium-rare", translateDegrees("54 degrees " + (Configuration.getCelsius(getActivity()) ? "C" : "F")).replace("54", String.valueOf(Utilities.convertTemeperature(getActivity(), 54f))), 54, false, false, "#91282d", R.drawable.beef_medium_rare);
            items.add(item);

            item = new VisualAdapterItem("Medium", "medium", translateDegrees("59 degrees " + (Configuration.getCelsius(getActivity()) ? "C" : "F")).replace("59", String.valueOf(Utilities.convertTemeperature(getActivity(), 59f))), 59, false, false, "#b43232", R.drawable.beef_medium);
            items.add(item);

            item = new VisualAdapterItem("Medium done", "medium-done", translateDegrees("64 degrees " + (Configuration.getCelsius(getActivity()) ? "C" : "F")).replace("64", String.valueOf(Utilities.convertTemeperature(getActivity(), 64f))), 64, false, false, "#af4b46", R.drawable.beef_medium_done);
            items.add(item);

            item = new VisualAdapterItem("Well done", "well-done", translateDegrees("70 degrees " + (Configuration.getCelsius(getActivity()) ? "C" : "F")).replace("70", String.valueOf(Utilities.convertTemeperature(getActivity(), 70f))), 70, false, true, "#cd8c6e", R.drawable.beef_well_done);
            items.add(item);
        }

        if (meatType.equals("pork")) {
            VisualAdapterItem item = new VisualAdapterItem("Medium", "medium", translateDegrees("63 degrees " + (Configuration.getCelsius(getActivity()) ? "C" : "F")).replace("63", String.valueOf(Utilities.convertTemeperature(getActivity(), 63f))), 63, true, false, "#b43232", R.drawable.pork_medium);
            items.add(item);

            item = new VisualAdapterItem("Well done", "well-done", translateDegrees("70 degrees " + (Configuration.getCelsius(getActivity()) ? "C" : "F")).replace("70", String.valueOf(Utilities.convertTemeperature(getActivity(), 70f))), 70, false, true, "#cd8c6e", R.drawable.pork_well_done);
            items.add(item);
        }

        if (meatType.equals("poultry")) {
            VisualAdapterItem item = new VisualAdapterItem("Well done", "well-done", translateDegrees("75 degrees " + (Configuration.getCelsius(getActivity()) ? "C" : "F")).replace("75", String.valueOf(Utilities.convertTemeperature(getActivity(), 75f))), 75, true, true, "#cd8c6e", R.drawable.poultry);
            items.add(item);
        }

        if (meatType.equals("seafood")) {
            VisualAdapterItem item = new VisualAdapterItem("Well done", "well-done", translateDegrees("63 degrees " + (Configuration.getCelsius(getActivity()) ? "C" : "F")).replace("63", String.valueOf(Utilities.convertTemeperature(getActivity(), 63f))), 63, true, true, "#cd8c6e", R.drawable.seafood);
            items.add(item);
        }

        if (meatType.equals("lamb")) {
            VisualAdapterItem item = new VisualAdapterItem("Medium", "medium", translateDegrees("63 degrees " + (Configuration.getCelsius(getActivity()) ? "C" : "F")).replace("63", String.valueOf(Utilities.convertTemeperature(getActivity(), 63f))), 63, true, false, "#b43232", R.drawable.lamb_medium);
            items.add(item);

            item = new VisualAdapterItem("Medium done", "medium-done", translateDegrees("67 degrees " + (Configuration.getCelsius(getActivity()) ? "C" : "F")).replace("67", String.valueOf(Utilities.convertTemeperature(getActivity(), 67f))), 67, false, false, "#af4b46", R.drawable.lamb_medium_done);
            items.add(item);

            item = new VisualAdapterItem("Well done", "well-done", translateDegrees("71 degrees " + (Configuration.getCelsius(getActivity()) ? "C" : "F")).replace("71", String.valueOf(Utilities.convertTemeperature(getActivity(), 71f))), 71, false, true, "#cd8c6e", R.drawable.lamb_well_done);
            items.add(item);
        }

        return items;
    }

    /**
     * Replaces only the word "degrees" with R.string.degrees, leaving the number and the unit
     * letter for the caller.
     */
    private String translateDegrees(String value) {
        return value.replace("degrees", getActivity().getString(R.string.degrees));
    }
}
