/*
 * Shows a meat-type choice for one probe and moves on to the next setup step. The probe arrives as
 * an ordinal int under "sensor" and leaves the same way, together with FoodType.Meat and the
 * chosen meat name, in the next fragment's arguments. Tapping one of the five meat tiles records
 * its name and opens CookingProcessFragment at once. The Next button skips that step and opens
 * CookingTypeTemperatureFragment. Both paths navigate through BaseFragment.goToFragment, each with
 * its own tag.
 */
package dk.rallara.Fragments.FoodType;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.rallara.Fragments.BaseFragment;
import dk.rallara.Fragments.CookingProcessFragment;
import dk.rallara.Fragments.CookingTypeTemperatureFragment;
import dk.rallara.R;

import models.FoodType;
import models.Sensors;

import utilities.TypefaceUtil;

public class MeatTypeFragment extends BaseFragment {
    private Sensors mSensor;
    /**
     * Name of the last tile tapped, such as "beef". It is null until a tile is tapped, so pressing
     * Next first passes a null meatType.
     */
    private String currentMeatType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        // Arguments must exist and hold "sensor" as an ordinal in range: 1 gives Sensor2, and a
        // value outside 0 to 1 throws. A missing key reads as 0, which gives Sensor1. This runs
        // before any click handler can read mSensor.
        mSensor = Sensors.values()[args.getInt("sensor")];

        return inflater.inflate(R.layout.fragment_meat_type, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFontForTextView(R.id.quickStartTitle, TypefaceUtil.Fonts.getPodkova(getActivity()));
        setFontForTextView(R.id.porkTitle, TypefaceUtil.Fonts.getPodkova(getActivity()));
        setFontForTextView(R.id.poultryTitle, TypefaceUtil.Fonts.getPodkova(getActivity()));
        setFontForTextView(R.id.beefTitle, TypefaceUtil.Fonts.getPodkova(getActivity()));
        setFontForTextView(R.id.seafoodTitle, TypefaceUtil.Fonts.getPodkova(getActivity()));
        setFontForTextView(R.id.lambTitle, TypefaceUtil.Fonts.getPodkova(getActivity()));

        getView().findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToTemperaturePickerFragment();
            }
        });

        getView().findViewById(R.id.pork).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tile sets the name before navigating, because goToCookingTypeFragment reads
                // this field.
                currentMeatType = "pork";
                goToCookingTypeFragment();
            }
        });

        getView().findViewById(R.id.poultry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentMeatType = "poultry";
                goToCookingTypeFragment();
            }
        });

        getView().findViewById(R.id.beef).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentMeatType = "beef";
                goToCookingTypeFragment();
            }
        });

        getView().findViewById(R.id.seafood).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentMeatType = "seafood";
                goToCookingTypeFragment();
            }
        });

        getView().findViewById(R.id.lamb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentMeatType = "lamb";
                goToCookingTypeFragment();
            }
        });
    }

    private void goToTemperaturePickerFragment(){
        Bundle bundle = new Bundle();
        // The ordinal round-trips: Sensor2 is stored as 1, and the next fragment can turn it back
        // through Sensors.values().
        bundle.putInt("sensor", mSensor.ordinal());
        bundle.putSerializable("foodType", FoodType.Meat);
        bundle.putString("meatType", currentMeatType);

        CookingTypeTemperatureFragment cookingTypeTemperatureFragment = new CookingTypeTemperatureFragment();
        cookingTypeTemperatureFragment.setArguments(bundle);
        goToFragment(cookingTypeTemperatureFragment, "cookingTypeTemperatureFragment");
    }

    /**
     * Builds the same three arguments as goToTemperaturePickerFragment, but opens
     * CookingProcessFragment under a different tag.
     */
    private void goToCookingTypeFragment(){
        Bundle bundle = new Bundle();
        bundle.putSerializable("foodType", FoodType.Meat);
        bundle.putString("meatType", currentMeatType);
        bundle.putInt("sensor", mSensor.ordinal());

        CookingProcessFragment cookingTypeFragment = new CookingProcessFragment();
        cookingTypeFragment.setArguments(bundle);
        goToFragment(cookingTypeFragment, "cookingTypeFragment");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach(){
        super.onDetach();
    }
}
