/*
 * Lets the user pick one of two sensors and opens the alarms screen for that sensor, after
 * applying the Podkova font to the container's direct TextView children.
 */
package dk.rallara.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dk.rallara.Fragments.Alarms.AlarmsFragment;
import dk.rallara.R;

import models.AlarmTypes;
import models.Sensors;

import utilities.TypefaceUtil;

public class SettingsSelectSensorFragment extends BaseFragment {

    public SettingsSelectSensorFragment() {}

    private AlarmTypes mAlarmType = AlarmTypes.AlarmTypeTime;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_select_sensor, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout layout = getView().findViewById(R.id.view);
        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++){
            View v = layout.getChildAt(i);
            if (v instanceof TextView) {
                ((TextView) v).setTypeface(TypefaceUtil.Fonts.getPodkova(getActivity()));
            }
        }

        // Each row maps to a fixed Sensors value, and only Sensor1 and Sensor2 are offered on this
        // screen.
        view.findViewById(R.id.sensor1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToAlarmsFragment(Sensors.Sensor1);
            }
        });
        view.findViewById(R.id.sensor2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToAlarmsFragment(Sensors.Sensor2);
            }
        });

    }

    private void goToAlarmsFragment(Sensors sensor) {
        Bundle bundle = new Bundle();
        // The sensor is passed as its enum ordinal under the key sensor. The receiving screen has
        // to decode it with the same Sensors order, so reordering the enum changes which sensor is
        // meant.
        bundle.putInt("sensor", sensor.ordinal());

        AlarmsFragment fragment = new AlarmsFragment();
        fragment.setArguments(bundle);

        goToFragment(fragment, "alarmsFragment");
    }
}
