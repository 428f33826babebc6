/*
 * Lets the user choose Celsius or Fahrenheit, marks the current choice with a light grey
 * background and swaps the highlight on each click. Each click first converts the stored warnings
 * if the unit differs, then stores the new unit, then broadcasts tempUnitChanged on the cp action.
 * This order matters because the conversion check reads the stored unit, which setCelsius then
 * overwrites.
 */
package dk.rallara.Fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dk.rallara.R;

import utilities.Configuration;
import utilities.TypefaceUtil;
import utilities.Utilities;

/**
 * Unit picker. When the unit actually changes, the stored warnings are converted (a disabled low
 * warning, -999, stays), so they keep the same meaning in the new unit.
 */
public class TemperatureUnitFragment extends BaseFragment {

    public TemperatureUnitFragment() {}

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_temperature_unit, container, false);
    }

    @Override
    public void onViewCreated(final @NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Applies the Podkova font only to direct TextView children of the container.
        LinearLayout layout = getView().findViewById(R.id.view);
        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++){
            View v = layout.getChildAt(i);
            if (v instanceof TextView) {
                ((TextView) v).setTypeface(TypefaceUtil.Fonts.getPodkova(getActivity()));
            }
        }

        // Only the stored unit's row is highlighted at first. The other row keeps its layout
        // background until a click sets it to white.
        if (Configuration.getCelsius(getActivity())) {
            view.findViewById(R.id.celsius).setBackgroundColor(Color.parseColor("#eeeeee"));
        } else {
            view.findViewById(R.id.fahrenheit).setBackgroundColor(Color.parseColor("#eeeeee"));
        }

        view.findViewById(R.id.celsius).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.findViewById(R.id.celsius).setBackgroundColor(Color.parseColor("#eeeeee"));
                view.findViewById(R.id.fahrenheit).setBackgroundColor(Color.parseColor("#ffffff"));
                // Conversion runs only when the stored unit is Fahrenheit. Clicking Celsius while
                // already on Celsius leaves the warnings untouched, but the unit is still stored
                // and broadcast.
                if (!Configuration.getCelsius(getActivity())){
                    int warningHigh = Configuration.getWarningHigh(getActivity());
                    // convertToCelsius also takes the activity, unlike convertToFahrenheit below.
                    Configuration.setWarningHigh(getActivity(), Utilities.convertToCelsius(getActivity(), warningHigh));
                    int warningLow = Configuration.getWarningLow(getActivity());
                    // The -999 marker is checked before conversion, so it is never turned into a
                    // temperature.
                    if (warningLow != -999) Configuration.setWarningLow(getActivity(), Utilities.convertToCelsius(getActivity(), warningLow));
                 }

                Configuration.setCelsius(getActivity(), true);

                // As for Fahrenheit, listeners on "cp" are told after the unit is stored.
                Intent intent = new Intent("cp");
                intent.putExtra("key", "tempUnitChanged");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });

        view.findViewById(R.id.fahrenheit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.findViewById(R.id.celsius).setBackgroundColor(Color.parseColor("#ffffff"));
                view.findViewById(R.id.fahrenheit).setBackgroundColor(Color.parseColor("#eeeeee"));
                // This mirrors the Celsius case: warnings are converted only while the stored unit
                // is still Celsius.
                if (Configuration.getCelsius(getActivity())){
                    int warningHigh = Configuration.getWarningHigh(getActivity());
                    Configuration.setWarningHigh(getActivity(), Utilities.convertToFahrenheit(warningHigh));
                    int warningLow = Configuration.getWarningLow(getActivity());
                    if (warningLow != -999) Configuration.setWarningLow(getActivity(), Utilities.convertToFahrenheit(warningLow));
                }

                Configuration.setCelsius(getActivity(), false);

                // The broadcast is sent even when the unit did not change, so receivers cannot
                // take it to mean a real switch.
                Intent intent = new Intent("cp");
                intent.putExtra("key", "tempUnitChanged");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });
    }
}
