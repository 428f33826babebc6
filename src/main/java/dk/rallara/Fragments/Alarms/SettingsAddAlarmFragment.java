/*
 * Collects a new alarm for one sensor and alarm type and stores it in the first unused slot. The
 * arguments give the sensor and type as ordinals. onViewCreated sets up the name and description
 * fields and scroll wheels for hours, minutes and temperature. It shows the hour row only for
 * non-temperature alarms and the temperature wheel only for non-time alarms. Wheel listeners copy
 * each selection into the hours, minutes and temperature fields. Done then runs saveAlarm, which
 * saves, notifies IAlarmCallbacks fragments and pops back.
 */
package dk.rallara.Fragments.Alarms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dk.rallara.Fragments.BaseFragment;
import dk.rallara.R;

import interfaces.IAlarmCallbacks;

import io.blackbox_vision.wheelview.LoopScrollListener;
import io.blackbox_vision.wheelview.view.WheelView;

import java.util.ArrayList;
import java.util.List;

import models.Alarm;
import models.AlarmTypes;
import models.Sensors;

import utilities.TypefaceUtil;
import utilities.Utilities;

public class SettingsAddAlarmFragment extends BaseFragment {

    AlarmTypes alarmType;
    int currentIndex;
    Sensors sensor;
    int hours;
    int minutes;
    int temperature;

    EditText txtName;
    EditText txtDescription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defaults match the wheels' start positions of hour 0, minute 1 and temperature 3, so
        // saving without touching a wheel stores these values.
        hours = 0;
        minutes = 1;
        temperature = 3;
        Bundle bundle = this.getArguments();
        this.currentIndex = bundle.getInt("currentIndex");
        this.sensor = Sensors.values()[bundle.getInt("sensor")];
        this.alarmType = AlarmTypes.values()[bundle.getInt("alarmtype")];
        return inflater.inflate(R.layout.fragment_settings_add_alarm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFontForTextView(R.id.title, TypefaceUtil.Fonts.getRoboto(getActivity()));
        setFontForButton(R.id.btnDone, TypefaceUtil.Fonts.getRobotoMedium(getActivity()));

        TextView subTitle = ((TextView) view.findViewById(R.id.subTitle));
        if (alarmType == AlarmTypes.AlarmTypeTemperature) {
            subTitle.setText(getString(R.string.remaining_cooking_temperature_for_the_meat_to_reach_it_s_target_temperature));
        }

        view.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAlarm();
            }
        });
        txtName = ((EditText) view.findViewById(R.id.txtName));
        txtDescription = ((EditText) view.findViewById(R.id.txtDescription));

        int textSize = 26;

        LinearLayout hoursContainer = ((LinearLayout) view.findViewById(R.id.hoursContainer));
        hoursContainer.setVisibility(alarmType == AlarmTypes.AlarmTypeTemperature ? (View.GONE) : (View.VISIBLE));

        WheelView wheelHours = (WheelView) view.findViewById(R.id.hours);
        wheelHours.setInitPosition(hours);
        wheelHours.setCanLoop(false);
        wheelHours.setLoopListener(new LoopScrollListener() {
            @Override
            public void onItemSelect(int i) {
                // Hour items are "0" to "12", so index i gives the value i.
                hours = Integer.valueOf(getHours().get(i));
            }
        });
        wheelHours.setTextSize(textSize);
        wheelHours.setItems(getHours());

        WheelView wheelMinutes = (WheelView) view.findViewById(R.id.minutes);
        // Minute items start at 1, so the position is the value minus one: the default 1 sits at
        // index 0, and selecting index i gives i + 1.
        wheelMinutes.setInitPosition(minutes - 1);
        wheelMinutes.setCanLoop(false);
        wheelMinutes.setLoopListener(new LoopScrollListener() {
            @Override
            public void onItemSelect(int i) {
                minutes = Integer.valueOf(getMinutes().get(i));
            }
        });
        wheelMinutes.setTextSize(textSize);
        wheelMinutes.setItems(getMinutes());

        WheelView wheelTemperature = (WheelView) view.findViewById(R.id.numbers);
        wheelTemperature.setVisibility(alarmType == AlarmTypes.AlarmTypeTime ? View.GONE : View.VISIBLE);
        // Temperature items are "0" to "350", so position 3 shows the default 3. This wheel loops,
        // running from 350 back round to 0.
        wheelTemperature.setInitPosition(temperature);
        wheelTemperature.setCanLoop(true);
        wheelTemperature.setLoopListener(new LoopScrollListener() {
            @Override
            public void onItemSelect(int i) {
                temperature = Integer.valueOf(getTemperatures().get(i));
            }
        });
        wheelTemperature.setTextSize(textSize);
        wheelTemperature.setItems(getTemperatures());
    }

    /**
     * Builds the 351 labels "0" through "350" for the temperature wheel.
     */
    private List<String> getTemperatures() {
        List<String> temperatures = new ArrayList<>();
        for (int i = 0; i <= 350; i++) {
            temperatures.add(Integer.toString(i));
        }
        return temperatures;
    }

    private void saveAlarm() {
        // Reloads the stored list and fills the first entry whose IsSet is false. If every slot is
        // set, nothing changes, but the list is still saved and the listeners are still told.
        List<Alarm> alarms = Utilities.getAlarmsForSensor(getActivity(), sensor, alarmType);
        for (Alarm alarm : alarms) {
            if (!alarm.IsSet) {
                alarm.IsSet = true;
                alarm.Title = txtName.getText().toString();
                alarm.Description = txtDescription.getText().toString();
                // Time alarms store seconds, so 2 hours 30 minutes gives 2*3600 + 30*60 = 9000.
                // Temperature alarms store the wheel value as it is.
                alarm.Value = alarmType == AlarmTypes.AlarmTypeTime ? hours * 60 * 60 + minutes * 60 : temperature;
                break;
            }
        }
        Utilities.saveAlarms(getActivity(), alarms, sensor, alarmType);
        // Every fragment in the manager that implements IAlarmCallbacks, such as AlarmsFragment,
        // is told so it can reload its list.
        for (Fragment fragment : getFragmentManager().getFragments()) {
            if (fragment instanceof IAlarmCallbacks) {
                ((IAlarmCallbacks)fragment).OnAlarmAdded();
            }
        }
        popFragment();
    }

    /**
     * Thirteen items, hours 0 to 12.
     */
    private List<String> getHours() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i <= 12; i++) {
            items.add(String.valueOf(i));
        }
        return items;
    }

    /**
     * Minutes 1 to 59 with zero absent, so a time alarm always stores at least 60 seconds.
     */
    private List<String> getMinutes() {
        List<String> items = new ArrayList<>();
        for (int i = 1; i <= 59; i++) {
            items.add(String.valueOf(i));
        }
        return items;
    }
}
