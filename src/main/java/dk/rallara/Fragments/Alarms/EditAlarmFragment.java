/*
 * Shows one saved alarm and lets the user delete it. The arguments give the sensor and alarm type
 * as ordinals and the alarm's index in that sensor's list. onCreateView loads the list and
 * onViewCreated picks the entry at that index. After a yes/no dialog, deleting clears that slot
 * and saves the whole list back. It then tells every IAlarmCallbacks fragment in the fragment
 * manager and pops this screen.
 */
package dk.rallara.Fragments.Alarms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dk.rallara.Fragments.BaseFragment;
import dk.rallara.R;

import interfaces.IAlarmCallbacks;

import java.util.List;

import models.Alarm;
import models.AlarmTypes;
import models.Sensors;

import utilities.Utilities;

public class EditAlarmFragment extends BaseFragment {

    Sensors mSensor;
    AlarmTypes mAlarmType;
    int mCurrentIndex;
    List<Alarm> mAlarms;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        // Bundle.getInt gives 0 for a missing key, so a missing index or ordinal falls back to the
        // first alarm, sensor or type.
        this.mCurrentIndex = bundle.getInt("currentIndex");
        this.mSensor = Sensors.values()[bundle.getInt("sensor")];
        this.mAlarmType = AlarmTypes.values()[bundle.getInt("alarmtype")];
        mAlarms = Utilities.getAlarmsForSensor(getActivity(), mSensor, mAlarmType);
        return inflater.inflate(R.layout.fragment_edit_alarm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Final so the dialog listener can change this same object, which belongs to mAlarms and
        // so is written out by saveAlarms; get throws if the index is past the end of the list.
        final Alarm alarm = mAlarms.get(mCurrentIndex);
        ((TextView) view.findViewById(R.id.txtName)).setText(alarm.getTitle(getActivity(), mAlarmType));
        ((TextView) view.findViewById(R.id.txtDescription)).setText(alarm.Title + "\n" + alarm.Description);

        // Only the icon for the current alarm type is shown, and INVISIBLE keeps the other icon's
        // space in the layout.
        view.findViewById(R.id.imageAlarmTime).setVisibility(mAlarmType == AlarmTypes.AlarmTypeTime ? (View.VISIBLE) : (View.INVISIBLE));
        view.findViewById(R.id.imageAlarmTemperature).setVisibility(mAlarmType == AlarmTypes.AlarmTypeTemperature ? (View.VISIBLE) : (View.INVISIBLE));

        view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.delete_dialog));
                builder.setCancelable(true);
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // The slot is reset in place, not removed, so the list keeps its length
                        // and the add screen can later fill it again as an unset entry.
                        alarm.IsSet = false;
                        alarm.Title = null;
                        alarm.Description = null;
                        alarm.Value = 0;
                        // Saving comes before the callbacks, so any listener that reads the stored
                        // alarms sees the cleared slot.
                        Utilities.saveAlarms(getActivity(), mAlarms, mSensor, mAlarmType);
                        for (Fragment fragment : getFragmentManager().getFragments()) {
                            if (fragment instanceof IAlarmCallbacks) {
                                ((IAlarmCallbacks)fragment).OnAlarmDeleted();
                            }
                        }
                        popFragment();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }
}
