/*
 * Feeds a list view with the alarm rows for one sensor, showing its time alarms and then its
 * temperature alarms as a single list, both read through Utilities. Each row is either an add
 * prompt for an unset alarm slot or a set alarm with edit and remove buttons. Add and edit push a
 * settings fragment through the hosting MainActivity's navigation controller, passing sensor,
 * alarm type and index in a Bundle. Removing clears the alarm in memory, saves that type's whole
 * list and notifies the callbacks, and refreshAlarms rereads both lists from storage.
 */
package adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import dk.rallara.Fragments.Alarms.EditAlarmFragment;
import dk.rallara.Fragments.Alarms.SettingsAddAlarmFragment;
import dk.rallara.MainActivity;
import dk.rallara.R;

import interfaces.IAlarmCallbacks;

import java.util.List;

import models.Alarm;
import models.AlarmTypes;
import models.Sensors;

import utilities.Utilities;

public class AlarmsAdapter extends BaseAdapter {
    /**
     * Both lists are loaded in the constructor and again by refreshAlarms; the remove dialog edits
     * these Alarm objects in place before saving them.
     */
    private List<Alarm> mTimeAlarms;
    private List<Alarm> mTempAlarms;
    private Context mContext;
    private IAlarmCallbacks mCallbacks;
    private Sensors mSensor;

    public AlarmsAdapter(Context context, Sensors sensor, FragmentManager fragmentManager, IAlarmCallbacks iAlarmCallbacks) {
        mContext = context;
        mSensor = sensor;
        mCallbacks = iAlarmCallbacks;
        mTimeAlarms = Utilities.getAlarmsForSensor(context, mSensor, AlarmTypes.AlarmTypeTime);
        mTempAlarms = Utilities.getAlarmsForSensor(mContext, mSensor, AlarmTypes.AlarmTypeTemperature);
    }

    /**
     * The count is the sum of both lists, but getItem and getView split positions at the fixed
     * value 4, so rows line up with their alarms only when the time list holds exactly four
     * entries.
     */
    public int getCount() {
        return mTimeAlarms.size() + mTempAlarms.size();
    }

    public Object getItem(int position) {
        // Positions 0 to 3 index the time list directly; a position of 5 maps to temperature alarm
        // 1.
        if (position < 4)
            return mTimeAlarms.get(position);
        return mTempAlarms.get(position-4);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final boolean isTemp = position >= 4;
        final Alarm alarm = isTemp ? mTempAlarms.get(position-4) : mTimeAlarms.get(position);
        // Converts 60 dp to pixels for the current screen, used as the minimum height of both row
        // layouts.
        int height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, mContext.getResources().getDisplayMetrics()));
         // A fresh row is inflated on every call instead of reusing convertView, so no listeners
         // or visibility settings from an earlier row carry over.
         if (!alarm.IsSet) {
             convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_alarm_new, null);
             convertView.findViewById(R.id.imageAlarmTime).setVisibility(isTemp ? View.GONE : View.VISIBLE);
             convertView.findViewById(R.id.imageAlarmTemperature).setVisibility(isTemp ? View.VISIBLE : View.GONE);

             TextView mTxtAddAlarm = ((TextView)convertView.findViewById(R.id.title));
             mTxtAddAlarm.setText(isTemp ? R.string.add_alert_4 : R.string.add_alert_3);

             convertView.setMinimumHeight(height);
             convertView.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     // The add fragment receives the raw list position, not the offset inside the
                     // temperature list.
                     goToAddAlarmFragment(position);
                 }
             });
        } else {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_alarm, null);
            convertView.setMinimumHeight(height);
            convertView.findViewById(R.id.imageAlarmTime).setVisibility(isTemp ? View.GONE : View.VISIBLE);
            convertView.findViewById(R.id.imageAlarmTemperature).setVisibility(isTemp ? View.VISIBLE : View.GONE);

            TextView mTxtTitle = ((TextView)convertView.findViewById(R.id.txtAlertTitle));
            mTxtTitle.setText(getTitle(alarm, isTemp));

            TextView mTxtSubTitle = ((TextView)convertView.findViewById(R.id.txtAlertSubTitle));
            mTxtSubTitle.setText(alarm.Title + " " + alarm.Description);

            convertView.findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToEditAlarmFragment(position);
                }
            });
            convertView.findViewById(R.id.btnRemove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(mContext.getString(R.string.delete_alert));
                    builder.setCancelable(true);
                    builder.setNegativeButton(mContext.getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    // On yes the alarm goes back to unset with no title, description or value, and
                    // then the whole list it belongs to is saved so storage matches memory.
                    builder.setPositiveButton(mContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            alarm.IsSet = false;
                            alarm.Title = null;
                            alarm.Description = null;
                            alarm.Value = 0;

                            // The alarm type is chosen by the same split at 4 that picked the
                            // alarm; the OnAlarmDeleted callback runs only after the save.
                            Utilities.saveAlarms(mContext, position < 4 ? mTimeAlarms : mTempAlarms, mSensor, position < 4 ? AlarmTypes.AlarmTypeTime : AlarmTypes.AlarmTypeTemperature);

                            mCallbacks.OnAlarmDeleted();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

        }
        return convertView;
    }

    /**
     * Time values are divided by 60 to give minutes, so a Value of 300 shows 5 in place of %x%;
     * temperature values are shown as they are, with the singular string only when Value is
     * exactly 1 and line breaks turned into spaces.
     */
    private String getTitle(Alarm alarm, boolean isTemp) {
        if (!isTemp)
            return mContext.getString(R.string.x_mins_before).replace("%x%", String.valueOf(alarm.Value / 60));
        return (alarm.Value == 1) ?  mContext.getString(R.string.x_degrees_before).replace("%x%", String.valueOf(alarm.Value)).replace("\n", " ")
                                  :  mContext.getString(R.string.x_degrees_before_plural).replace("%x%", String.valueOf(alarm.Value)).replace("\n", " ");
    }

    private void goToAddAlarmFragment(int index) {
        Bundle args = new Bundle();
        args.putInt("currentIndex", index);
        args.putInt("sensor", mSensor.ordinal());
        args.putInt("alarmtype",  (index < 4 ? AlarmTypes.AlarmTypeTime.ordinal() : AlarmTypes.AlarmTypeTemperature.ordinal()));

        SettingsAddAlarmFragment fragment = new SettingsAddAlarmFragment();
        fragment.setArguments(args);

        // The context must be a MainActivity, or this cast throws ClassCastException.
        MainActivity activity = (MainActivity) mContext;
        activity.mNavigationController.pushFragment(fragment);
    }
    private void goToEditAlarmFragment(int index) {
        Bundle args = new Bundle();
        // Edit receives the index inside its own list, so position 6 becomes temperature index 2
        // while position 2 stays time index 2.
        args.putInt("currentIndex", index < 4 ? index : index - 4);
        args.putInt("sensor", mSensor.ordinal());
        args.putInt("alarmtype",  (index < 4 ? AlarmTypes.AlarmTypeTime.ordinal() : AlarmTypes.AlarmTypeTemperature.ordinal()));

        EditAlarmFragment editAlarmFragment = new EditAlarmFragment();
        editAlarmFragment.setArguments(args);

        MainActivity activity = (MainActivity) mContext;
        activity.mNavigationController.pushFragment(editAlarmFragment);
    }

    /**
     * Rereads both lists from storage; it does not call notifyDataSetChanged itself.
     */
    public void refreshAlarms() {
        mTimeAlarms = Utilities.getAlarmsForSensor(mContext, mSensor, AlarmTypes.AlarmTypeTime);
        mTempAlarms = Utilities.getAlarmsForSensor(mContext, mSensor, AlarmTypes.AlarmTypeTemperature);
    }
}
