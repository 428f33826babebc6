/*
 * Shows the alarm list for one sensor and keeps it current. onCreateView reads the "sensor"
 * argument as an ordinal into Sensors.values(). onViewCreated builds the adapter for that sensor,
 * passes this fragment as its alarm callback, and wires the Done button to pop back. Adding or
 * deleting an alarm on another screen calls OnAlarmAdded or OnAlarmDeleted, and both reload the
 * adapter's data and redraw the list.
 */
package dk.rallara.Fragments.Alarms;

import adapters.AlarmsAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import dk.rallara.Fragments.BaseFragment;
import dk.rallara.R;

import interfaces.IAlarmCallbacks;

import models.Sensors;

public class AlarmsFragment extends BaseFragment implements IAlarmCallbacks {

    AlarmsAdapter mAlarmsAdapter;
    Sensors sensor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        sensor = Sensors.values()[bundle.getInt("sensor")];
        return inflater.inflate(R.layout.fragment_alarms, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAlarmsAdapter = new AlarmsAdapter(getActivity(), sensor, getFragmentManager(), this);

        ListView listView = (ListView) view.findViewById(R.id.alarmsListView);
        // Empty header and footer rows sit at each end of the list, outside the adapter's items.
        listView.addHeaderView(new View(getActivity()));
        listView.addFooterView(new View(getActivity()));
        listView.setAdapter(mAlarmsAdapter);

        view.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popFragment();
            }
        });
    }

    @Override
    public void OnAlarmAdded() {
        refreshList();
    }

    @Override
    public void OnAlarmDeleted() {
        refreshList();
    }

    /**
     * Reloading comes before the notify, so the redraw uses the fresh alarms and not the adapter's
     * old ones.
     */
    private void refreshList() {
        mAlarmsAdapter.refreshAlarms();
        mAlarmsAdapter.notifyDataSetChanged();
    }
}
