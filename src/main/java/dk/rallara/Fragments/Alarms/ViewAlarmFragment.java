/*
 * Displays one stored alarm for a sensor and alarm type. onCreateView loads the sensor's list and
 * onViewCreated picks the entry at the argument index. The heading comes from getTitle, the body
 * from the alarm's title and description, and only the icon for its alarm type is visible.
 * playSound runs once the view is built, and OK pops the screen.
 */
package dk.rallara.Fragments.Alarms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.rallara.Fragments.BaseFragment;
import dk.rallara.R;

import java.util.List;

import models.Alarm;
import models.AlarmTypes;
import models.Sensors;

import utilities.Utilities;

public class ViewAlarmFragment extends BaseFragment {

    Sensors mSensor;
    AlarmTypes mAlarmType;
    int mCurrentIndex;
    List<Alarm> mAlarms;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        this.mCurrentIndex = bundle.getInt("currentindex");
        this.mSensor = Sensors.values()[bundle.getInt("sensor")];
        this.mAlarmType = AlarmTypes.values()[bundle.getInt("alarmtype")];
        mAlarms = Utilities.getAlarmsForSensor(getActivity(), mSensor, mAlarmType);
        return inflater.inflate(R.layout.fragment_view_alarm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get throws if the index is past the end of the list.
        Alarm alarm = mAlarms.get(mCurrentIndex);
        ((TextView) view.findViewById(R.id.txtName)).setText(getTitle(alarm));
        ((TextView) view.findViewById(R.id.txtDescription)).setText(alarm.Title + "\n" + alarm.Description);

        view.findViewById(R.id.imageAlarmTime).setVisibility(mAlarmType == AlarmTypes.AlarmTypeTime ? (View.VISIBLE) : (View.INVISIBLE));
        view.findViewById(R.id.imageAlarmTemperature).setVisibility(mAlarmType == AlarmTypes.AlarmTypeTemperature ? (View.VISIBLE) : (View.INVISIBLE));

        view.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popFragment();
            }
        });

        playSound();
    }

    /**
     * Builds the heading from the alarm's Value. Time alarms store seconds and show whole minutes,
     * so 3900 puts "65" into the %x% slot of x_mins_before. Temperature alarms use the singular
     * string only when Value is 1 and the plural one otherwise, 0 included. Returns an empty
     * string when the fragment has no activity.
     */
    private String getTitle(Alarm alarm) {
        if (getActivity() == null) {
            return "";
        }
        return mAlarmType == AlarmTypes.AlarmTypeTime ?
                getActivity().getString(R.string.x_mins_before).replace("%x%", String.valueOf(alarm.Value / 60)) :
                (alarm.Value == 1 ?
                        getActivity().getString(R.string.x_degrees_before).replace("%x%", String.valueOf(alarm.Value)) :
                        getActivity().getString(R.string.x_degrees_before_plural).replace("%x%", String.valueOf(alarm.Value)));
    }
}
