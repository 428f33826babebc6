/*
 * Runs the main probe screen: it shows each of two probes as not connected, connected and idle, or
 * connected and cooking, along with temperatures, battery warnings and remaining cooking time. The
 * fragment sets itself as the shared Connector's delegate, so connection, status and temperature
 * callbacks flow into updateValues, statusUpdatedImpl and adjustView, which rebuild layout rules
 * and visibility from the Device and Cooker state. A local broadcast receiver on the "cp" action
 * turns alarm, remaining-time, finished-cooking and ambient events into updates or navigation. On
 * each resume a release check runs until the user answers an upgrade prompt; accepting it starts
 * an OTA upgrade for the Comfort model or a DFU for the WiFi model. While isUpgrading is set, the
 * normal refresh methods do nothing.
 */
package dk.rallara.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import application.MyApplication;

import dk.rallara.Fragments.Alarms.AmbientAlarmFragment;
import dk.rallara.Fragments.Alarms.AmbientHighTemperatureFragment;
import dk.rallara.Fragments.Alarms.ViewAlarmFragment;
import dk.rallara.Fragments.Cloud.CloudFragment;
import dk.rallara.Fragments.Cooking.BatteryStatusFragment;
import dk.rallara.Fragments.Wireless.ChooseSetupFragment;
import dk.rallara.R;

import interfaces.DummyConnectorCallback;
import interfaces.ICallback;
import interfaces.IConnectorCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;

import models.AlarmTypes;
import models.Device;
import models.Sensors;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONException;
import org.json.JSONObject;

import ota.OtaNoSecureUpgrader;
import ota.OtaUpgrader;

import services.DfuService;

import utilities.AlertHelper;
import utilities.Configuration;
import utilities.Connector;
import utilities.Cooker;
import utilities.DownloadRetriever;
import utilities.JsonRequest;
import utilities.TimeFormatter;
import utilities.Utilities;

/**
 * The Connector keeps a single delegate. onCreate and onResume install this fragment as that
 * delegate, and onDestroy hands it to a DummyConnectorCallback only if this fragment still holds
 * it.
 */
public class ProbeListFragment extends BaseFragment implements IConnectorCallback {

    /**
     * connector and mConnector are both assigned Connector.getInstance() in onCreate; the code
     * uses them interchangeably.
     */
    private Connector connector;
    private Cooker cooker;
    private Connector mConnector;
    /**
     * Request code sent with the Bluetooth enable intent. onActivityResult does not compare it and
     * reacts to any RESULT_OK.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Battery buttons are shown only when a WiFi-model device is connected; updateBatteryStatus
     * and modelDetected set their visibility.
     */
    ImageView btnBatteryStatus;
    RelativeLayout btnBatteryStatus2;
    RelativeLayout btnBatteryStatusCritical;

    /**
     * Static, so it is shared by every instance in the process. It is set only when the user
     * answers the upgrade dialog, and from then on firmwareLoaded skips the release check, even
     * for newly created fragments.
     */
    private static boolean upgradeChecked = false;
    /**
     * Registered in onResume and unregistered in onPause, so DFU progress updates the screen only
     * while it is in the foreground.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            super.onDeviceConnecting(deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            super.onDfuProcessStarting(deviceAddress);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            super.onDfuCompleted(deviceAddress);
            // When a DFU finishes successfully, the fragment calls the inherited restart(false);
            // the DFU path has no separate failure handling here.
            restart(false);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
            // The label becomes the updating string, a space, the percent and a "%" sign. For
            // example, 42 reads as the updating text followed by " 42%".
            txtUpdating.setText(getString(R.string.updating) + " " + percent + "%");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The delegate and receiver are set up before any view exists, so events that arrive early
        // still reach the fragment. The null checks on views in the handlers cover that window.
        super.onCreate(savedInstanceState);

         connector = Connector.getInstance();
         cooker = Cooker.getInstance();

        mConnector = Connector.getInstance();
        mConnector.delegate = this;
        // Listens for the "cp" action; mMessageReceiver dispatches on the intent's "key" extra. It
        // is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("cp"));
    }

    /**
     * Entry point from the "remainingtime" broadcast. It returns when no cook is running or the
     * view is gone, and picks the matching TextView and loader. A sensor that is neither Sensor1
     * nor Sensor2 is ignored.
     */
    private void updateRemainingTime(Sensors sensor){
        if (cooker == null || !cooker.isCooking){ return; }

        if (getView() == null) { return; }

        if (sensor == Sensors.Sensor1){
            updateRemainingTime(Sensors.Sensor1, (TextView)getView().findViewById(R.id.sensor1RemainingTime), (ProgressBar)getView().findViewById(R.id.loaderSensor1));
        }
        else if (sensor == Sensors.Sensor2){
            updateRemainingTime(Sensors.Sensor2, (TextView)getView().findViewById(R.id.sensor2RemainingTime), (ProgressBar)getView().findViewById(R.id.loaderSensor2));
        }
    }

    /**
     * Computes the finish time as the sensor's start date plus mRemainingCookingTime seconds, not
     * now plus the remaining time. Example: a start of 12:00:00 with 900 remaining gives 12:15:00.
     * Every update is posted to the views, so the broadcast thread never touches them directly.
     */
    private void updateRemainingTime(Sensors sensor, final TextView txtRemainingTime, final ProgressBar loader) {
        // Does nothing when this particular sensor is not cooking, even if the other one is.
        if(!cooker.isCookingOnSensor(sensor)){ return; }

        // A remaining time of zero or less means no estimate yet, so the loader spins in place of
        // a time.
        if (mRemainingCookingTime > 0){
            TimeFormatter formatter = new TimeFormatter(getActivity());
            final Date futureDate = new Date(cooker.getStartDateForSensor(sensor).getTime() + (mRemainingCookingTime * 1000));
            txtRemainingTime.post(() -> txtRemainingTime.setText(formatter.format(futureDate)));
            txtRemainingTime.post(() -> txtRemainingTime.setVisibility(View.VISIBLE));
            loader.post(() -> loader.setVisibility(View.INVISIBLE));
        }
        else{
            txtRemainingTime.post(() -> txtRemainingTime.setVisibility(View.INVISIBLE));
            loader.post(() -> loader.setVisibility(View.VISIBLE));
        }
    }

    /**
     * Holds the last value from a "remainingtime" broadcast. The field is shared by both sensors
     * and is overwritten by whichever sensor reported most recently.
     */
    private int mRemainingCookingTime;
    private ProgressBar progressView, progressViewSensor1, progressViewSensor2;
    private View progressViewTextSensor1, progressViewTextSensor2;
    private TextView txtUpdating;
    private TextView txtUpdatingDesc;

    @Override
    public void onResume() {
        super.onResume();

        // The WiFi model depends on internet access, so a missing connection is reported on every
        // resume. Other models skip the check.
        if ((connector.model == Connector.Model.WiFi) && !Utilities.isDeviceOnline(requireContext())) {
            AlertHelper.Companion.showAlert(requireContext(), R.string.no_internet_connection);
        }

        ((TextView)getView().findViewById(R.id.txtProbe1AmbientDegrees)).setText(Configuration.getCelsius(getActivity()) ? "C" : "F");
        ((TextView)getView().findViewById(R.id.txtProbe2AmbientDegrees)).setText(Configuration.getCelsius(getActivity()) ? "C" : "F");

        ((TextView)getView().findViewById(R.id.txtProbe1AmbientDegrees2)).setText(Configuration.getCelsius(getActivity()) ? "C" : "F");
        ((TextView)getView().findViewById(R.id.txtProbe2AmbientDegrees2)).setText(Configuration.getCelsius(getActivity()) ? "C" : "F");

        ((TextView)getView().findViewById(R.id.txtProbe1CoreDegrees2)).setText(Configuration.getCelsius(getActivity()) ? "C" : "F");
        ((TextView)getView().findViewById(R.id.txtProbe2CoreDegrees2)).setText(Configuration.getCelsius(getActivity()) ? "C" : "F");

        // Refreshes values and visibility straight from the current Device and Cooker state, since
        // callbacks delivered while the fragment was away may have been missed.
        updateValues();
        ProbeListFragment.this.statusUpdatedImpl();
        // Reclaims the delegate because another screen may have replaced it while this one was
        // paused.
        mConnector.delegate = this;
        // Starts the release check on every resume until upgradeChecked becomes true.
        firmwareLoaded(Device.Companion.getFirmwareVersion());
        DfuServiceListenerHelper.registerProgressListener(getContext(), dfuProgressListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so DFU listener registrations do not pile up.
        DfuServiceListenerHelper.unregisterProgressListener(getContext(), dfuProgressListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_probe_list, container, false);
    }

    private boolean isLowAlarm;
    /**
     * The low-battery alert does not block navigation; it only informs the user. A cooking sensor
     * opens its running cook. An idle sensor opens food selection, except for cloud sessions,
     * where nothing happens.
     */
    private void probeConnectedClicked(Sensors sensor){
        showLowLevelAlertIfNeeded();
        if (cooker.isCookingOnSensor(sensor)) {
            goToStartedFragment(sensor);
        }
        else {
            if (!cooker.isFromCloud) {
                goToFoodType(sensor);
            }
        }
    }

    private LinearLayout probe1ConnectedCookingView;
    private LinearLayout probe2ConnectedCookingView;
    private RelativeLayout probe1ConnectedNotCookingView;
    private RelativeLayout probe2ConnectedNotCookingView;
    private RelativeLayout probe1NotConnected;
    private RelativeLayout probe2NotConnected;

    private Button btnReconnect, btnContinue;

    /**
     * Returns true when an alert was shown; the upgrade paths use this to stop. A level of 0
     * counts as no reading and never alerts. The Comfort model compares the level in millivolts,
     * inclusively: 2200 alerts, 2201 does not. Other models check the holder first, then each
     * connected probe, and show at most one alert.
     */
    private Boolean showLowLevelAlertIfNeeded(){
        Boolean didShown = false;
        int mV = Device.Companion.getBatteryLevel();

        if (mV == 0){ return didShown; }

        if (connector.model == Connector.Model.Comfort){
            if(mV <= 2200) {
                didShown = showLowBatteryAlert();
            }
        }
        else{
            if (Device.Companion.holderBatteryCritical()) {
                didShown = showLowBatteryAlert();
            }
            else if (Device.Companion.getProbe1Connected() && Device.Companion.probe1BatteryCritical()) {
                didShown =  showLowBatteryAlert();
            }
            else if (Device.Companion.getProbe2Connected() && Device.Companion.probe2BatteryCritical()) {
                didShown =  showLowBatteryAlert();
            }
        }

        return didShown;
    }

    /**
     * The dialog is not cancelable, so it must be dismissed with OK. The method always returns
     * true so callers can record that an alert appeared.
     */
    private boolean showLowBatteryAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getString(R.string.low_battery));
        builder.setCancelable(false);

        builder.setPositiveButton(getActivity().getString(R.string.ok),
                (dialog, which) -> dialog.cancel()
        );

        AlertDialog alert = builder.create();
        alert.show();
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // With no activity, the method returns before unregistering the receiver.
        if (getActivity() == null){ return; }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        // The delegate is replaced only while it is still this fragment, so a registration made by
        // a newer screen is kept. The dummy stops callbacks from reaching a destroyed fragment.
        if (mConnector.delegate == this) mConnector.delegate = new DummyConnectorCallback();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cooking and idle views start hidden; adjustView later chooses which of them to show.
        probe1ConnectedCookingView = view.findViewById(R.id.probe1_connected_cooking);
        probe1ConnectedCookingView.setVisibility(View.GONE);

        probe2ConnectedCookingView = view.findViewById(R.id.probe2_connected_cooking);
        probe2ConnectedCookingView.setVisibility(View.GONE);

        probe1ConnectedNotCookingView = view.findViewById(R.id.probe1_connected_not_cooking);
        probe1ConnectedNotCookingView.setVisibility(View.GONE);

        probe2ConnectedNotCookingView = view.findViewById(R.id.probe2_connected_not_cooking);
        probe2ConnectedNotCookingView.setVisibility(View.GONE);

        probe1NotConnected = view.findViewById(R.id.probe1_not_connected);
        probe2NotConnected = view.findViewById(R.id.probe2_not_connected);

        progressView = view.findViewById(R.id.loader);
        progressViewSensor1 = view.findViewById(R.id.sensor1progress);
        progressViewSensor2 = view.findViewById(R.id.sensor2progress);

        progressViewTextSensor1 = view.findViewById(R.id.txtSensor1NotConnected2);
        progressViewTextSensor2 = view.findViewById(R.id.txtSensor2NotConnected2);

        // The main spinner and per-sensor spinners are skipped when connecting already finished,
        // such as after returning from the back stack, or when a probe is already connected.
        if (connectingFinished || Device.Companion.getProbe1Connected() || Device.Companion.getProbe2Connected()) {
            progressView.setVisibility(View.GONE);
            hideProgressForSensors();
        }

        txtUpdating = view.findViewById(R.id.txtUpdating);
        txtUpdating.setVisibility(View.GONE);
        // Resets the progress text to 0% for an upgrade that may start later.
        txtUpdating.setText(getString(R.string.updating) + " 0%");

        txtUpdatingDesc = view.findViewById(R.id.txtUpdatingDesc);
        txtUpdatingDesc.setVisibility(View.GONE);

        String sensor1Color = Device.Companion.getProbeColorFor(Sensors.Sensor1);
        String sensor2Color = Device.Companion.getProbeColorFor(Sensors.Sensor2);

        // Probe colors come from Device as strings, which Color.parseColor turns into ints. A
        // malformed string throws IllegalArgumentException.
        probe1ConnectedCookingView.setBackgroundColor(Color.parseColor(sensor1Color));
        probe2ConnectedCookingView.setBackgroundColor(Color.parseColor(sensor2Color));

        probe1ConnectedNotCookingView.setBackgroundColor(Color.parseColor(sensor1Color));
        probe2ConnectedNotCookingView.setBackgroundColor(Color.parseColor(sensor2Color));

        // Each probe view ignores taps while its probe is disconnected. A real probe tap clears
        // continueAnyway, which only the Continue button sets.
        probe1ConnectedCookingView.setOnClickListener(view1 -> {
            if (!Device.Companion.getProbe1Connected()){ return; }
            Companion.setContinueAnyway(false);
            probeConnectedClicked(Sensors.Sensor1);
        });

        probe1ConnectedNotCookingView.setOnClickListener(view1 -> {
            if (!Device.Companion.getProbe1Connected()){ return; }
            Companion.setContinueAnyway(false);
            probeConnectedClicked(Sensors.Sensor1);
        });

        probe2ConnectedCookingView.setOnClickListener(view1 -> {
            if (!Device.Companion.getProbe2Connected()){ return; }
            Companion.setContinueAnyway(false);
            probeConnectedClicked(Sensors.Sensor2);
        });

        probe2ConnectedNotCookingView.setOnClickListener(view1 -> {
            if (!Device.Companion.getProbe2Connected()){ return; }
            Companion.setContinueAnyway(false);
            probeConnectedClicked(Sensors.Sensor2);
        });

        view.findViewById(R.id.sensor1RemainingTime).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.sensor2RemainingTime).setVisibility(View.INVISIBLE);

        // Looks up the cloud container, then the view with the same id inside it, and attaches the
        // tap handler to that inner view.
        View cloudView = view.findViewById(R.id.cloud).findViewById(R.id.cloud);
        cloudView.setOnClickListener(view1 -> {
            // Guest users get an alert in place of the cloud screen.
            if (getLoggedInAsGuest()) {
                AlertHelper.Companion.showAlert(requireContext(), R.string.restricted_access);
            } else {
                goToCloudFragment();
            }
        });

        btnReconnect = view.findViewById(R.id.btnReconnect);
        btnReconnect.setVisibility(View.GONE);

        // Clearing connectingFinished and showing every spinner mirrors the first connection
        // attempt. connected or connectedWithError hides them again.
        btnReconnect.setOnClickListener(view1 -> {
            connectingFinished = false;
            connector.startConnecting(getContext());
            progressView.setVisibility(View.VISIBLE);

            view.findViewById(R.id.txtSensor1NotConnected2).setVisibility(View.GONE);
            view.findViewById(R.id.txtSensor2NotConnected2).setVisibility(View.GONE);

            progressViewSensor1.setVisibility(View.VISIBLE);
            progressViewSensor2.setVisibility(View.VISIBLE);

            btnReconnect.setVisibility(View.GONE);
        });

        btnContinue = view.findViewById(R.id.btnContinue);
        // Lets the user go on with no probe connected: the flag is set and food selection opens
        // for Sensor1.
        btnContinue.setOnClickListener(view1 -> {
            Companion.setContinueAnyway(true);
            goToFoodType(Sensors.Sensor1);
        });

        btnBatteryStatus = view.findViewById(R.id.btnBatteryStatus);
        btnBatteryStatus2 = view.findViewById(R.id.btnBatteryStatus2);
        btnBatteryStatusCritical = view.findViewById(R.id.btnBatteryStatusCritical);
        btnBatteryStatusCritical.setVisibility(View.GONE);

        btnBatteryStatus.setVisibility(View.GONE);
        // Opens the battery dialog as a child fragment of this screen.
        btnBatteryStatus.setOnClickListener(view1 -> BatteryStatusFragment.newInstance().show(getChildFragmentManager(), "BatteryStatusFragment"));

        // startedConnecting lives on the instance, so recreating the view, such as after a back
        // navigation, does not start a second connection attempt.
        if (!startedConnecting){
            startedConnecting = true;
            mConnector.startConnecting(getContext());
        }
    }

    /**
     * Swaps each sensor's spinner for its not-connected text. The null check covers callbacks that
     * arrive before onViewCreated has bound the views.
     */
    private void hideProgressForSensors() {
        if (progressViewSensor1 == null) { return; }

        progressViewSensor1.setVisibility(View.GONE);
        progressViewSensor2.setVisibility(View.GONE);

        progressViewTextSensor1.setVisibility(View.VISIBLE);
        progressViewTextSensor2.setVisibility(View.VISIBLE);
    }

    private void goToCloudFragment(){
        if (getActivity() == null){ return; }
        getActivity().runOnUiThread(() -> goToFragment(new CloudFragment(), "cloudFragment"));
    }

    /**
     * MyApplication keeps static flags, so the ambient alarm opens only when none has been shown
     * yet or when its low/high type differs from the last one shown. Example: low shown, then high
     * arrives, so it opens; a second high is ignored. The flags are set at once, not when the
     * posted navigation runs.
     */
    private void goToAmbientAlarm(){
        if (getActivity() == null){ return; }
        if ((!MyApplication.ambientAlertShown || isLowAlarm != MyApplication.ambientAlertIsLow)) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AmbientAlarmFragment fragment = new AmbientAlarmFragment();
                    fragment.setLow(isLowAlarm);
                    goToFragment(fragment, "ambientFragment");
                }
            });
            MyApplication.ambientAlertShown = true;
            MyApplication.ambientAlertIsLow = isLowAlarm;
        }

    }

    private void goToHighAmbientAlarm(){
        if (getActivity() == null) {
            return;
        }

        // The high-temperature warning opens at most once while
        // MyApplication.ambientHighAlertShown stays true.
        if ((!MyApplication.ambientHighAlertShown)) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AmbientHighTemperatureFragment fragment = new AmbientHighTemperatureFragment();
                    goToFragment(fragment, "ambientHighAlarmFragment");
                }
            });
            MyApplication.ambientHighAlertShown = true;
        }
    }

    /**
     * Broadcast handlers can run off the UI thread, so navigation is posted to it. The sensor is
     * passed as its enum ordinal under the "sensor" key.
     */
    private void goToFinishedFragment(final Sensors sensor){
        if (getActivity() == null){ return; }

        getActivity().runOnUiThread(()-> {
            Bundle b = new Bundle();
            b.putInt("sensor", sensor.ordinal());

            FinishedFragment fragment = new FinishedFragment();
            fragment.setArguments(b);
            goToFragment(fragment, "finishedFragment");
        });
    }
    /**
     * Called from click handlers that already run on the UI thread, so nothing is posted here.
     */
    private void goToFoodType(Sensors sensor){
        FoodTypeFragment fragment = new FoodTypeFragment();
        fragment.setMSensor(sensor);
        goToFragment(fragment, "foodTypeFragment");
    }

    private void goToStartedFragment(Sensors sensor) {
        Bundle b = new Bundle();
        b.putInt("sensor", sensor.ordinal());

        StartedFragment fragment = new StartedFragment();
        fragment.setArguments(b);
        goToFragment(fragment, "startedFragment");
    }

    /**
     * Passes the alarm index, sensor ordinal and alarm type ordinal under the keys
     * ViewAlarmFragment reads.
     */
    private void goToAlarm(final int currentIndex, final Sensors sensor, final AlarmTypes alarmType) {
        if (getActivity() == null){ return; }

        getActivity().runOnUiThread(() -> {
            Bundle b = new Bundle();
            b.putInt("currentindex", currentIndex);
            b.putInt("sensor", sensor.ordinal());
            b.putInt("alarmtype", alarmType.ordinal());

            ViewAlarmFragment fragment = new ViewAlarmFragment();
            fragment.setArguments(b);
            goToFragment(fragment, "viewAlarmFragment");
        });
    }

    /**
     * Updates stop during an upgrade so the progress views stay on screen. Callbacks may arrive on
     * any thread, so all view work is posted to the UI thread. The work rearranges layout rules,
     * writes temperatures and sets the reconnect and continue buttons.
     */
    private void updateValues() {
        
        if (isUpgrading){ return; }

        final Connector connection = Connector.getInstance();


        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {

            if (probe1ConnectedCookingView == null){ return; }
            if (probe2ConnectedCookingView == null){ return; }

            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) probe1ConnectedCookingView.getLayoutParams();
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) probe2ConnectedCookingView.getLayoutParams();
            RelativeLayout.LayoutParams notCookingParams1 = (RelativeLayout.LayoutParams) probe1ConnectedNotCookingView.getLayoutParams();
            RelativeLayout.LayoutParams notCookingParams2 = (RelativeLayout.LayoutParams) probe2ConnectedNotCookingView.getLayoutParams();

            // If only probe 1 is connected, its views move to the center and probe 2's are placed
            // below the center view, where adjustView hides them. The next branch mirrors this for
            // probe 2.
            if (Device.Companion.getProbe1Connected() && !Device.Companion.getProbe2Connected()) {                
                params2.addRule(RelativeLayout.BELOW, R.id.centerView);

                params1.removeRule(RelativeLayout.ABOVE);
                params1.addRule(RelativeLayout.CENTER_IN_PARENT);

                notCookingParams2.addRule(RelativeLayout.BELOW, R.id.centerView);

                notCookingParams1.removeRule(RelativeLayout.ABOVE);
                notCookingParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
            }
            else if (Device.Companion.getProbe2Connected() && !Device.Companion.getProbe1Connected()) {                
                params1.addRule(RelativeLayout.ABOVE, R.id.centerView);

                params2.removeRule(RelativeLayout.BELOW);
                params2.addRule(RelativeLayout.CENTER_IN_PARENT);

                notCookingParams1.addRule(RelativeLayout.ABOVE, R.id.centerView);

                notCookingParams2.removeRule(RelativeLayout.BELOW);
                notCookingParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
            }
            else if (Device.Companion.getProbe1Connected() && Device.Companion.getProbe2Connected()) {                
                params1.removeRule(RelativeLayout.CENTER_IN_PARENT);
                params1.addRule(RelativeLayout.ABOVE, R.id.centerView);

                params2.addRule(RelativeLayout.BELOW, R.id.centerView);
                params2.removeRule(RelativeLayout.CENTER_IN_PARENT);

                notCookingParams1.removeRule(RelativeLayout.CENTER_IN_PARENT);
                notCookingParams1.addRule(RelativeLayout.ABOVE, R.id.centerView);

                notCookingParams2.addRule(RelativeLayout.BELOW, R.id.centerView);
                notCookingParams2.removeRule(RelativeLayout.CENTER_IN_PARENT);
            }

            // Rules are set before visibility is toggled, and adjustView posts its work, so it
            // runs after these layout changes.
            adjustView();

            if (getView() == null) {
                return;
            }

            // Each probe's core and ambient values are written to both the cooking and the idle
            // layouts, so whichever one is visible is current.
            float probe1Temp = Device.Companion.getProbe1AmbientTemperature();
            float probe1Core = Device.Companion.getProbe1CoreTemperature();
            float probe2Temp = Device.Companion.getProbe2AmbientTemperature();
            float probe2Core = Device.Companion.getProbe2CoreTemperature();

            ((TextView)getView().findViewById(R.id.txtProbe1Degrees)).setText(String.valueOf(Utilities.convertTemeperature(getActivity(), probe1Core)));
            ((TextView)getView().findViewById(R.id.txtProbe2Degrees)).setText(String.valueOf(Utilities.convertTemeperature(getActivity(), probe2Core)));

            ((TextView)getView().findViewById(R.id.txtProbe1Ambient)).setText(String.valueOf(Utilities.convertTemeperature(getActivity(), probe1Temp)));
            ((TextView)getView().findViewById(R.id.txtProbe2Ambient)).setText(String.valueOf(Utilities.convertTemeperature(getActivity(), probe2Temp)));

            ((TextView)getView().findViewById(R.id.txtProbe1Ambient2)).setText(String.valueOf(Utilities.convertTemeperature(getActivity(), probe1Temp)));
            ((TextView)getView().findViewById(R.id.txtProbe2Ambient2)).setText(String.valueOf(Utilities.convertTemeperature(getActivity(), probe2Temp)));

            ((TextView)getView().findViewById(R.id.txtProbe1Core2)).setText(String.valueOf(Utilities.convertTemeperature(getActivity(), probe1Core)));
            ((TextView)getView().findViewById(R.id.txtProbe2Core2)).setText(String.valueOf(Utilities.convertTemeperature(getActivity(), probe2Core)));

            // One icon, chosen by connection type, is used both in the not-connected labels and in
            // the probe images.
            int icon = connection.selectedConnectionType == Connector.ConnectionType.WIFI ? R.drawable.icon_wifi : R.drawable.icon_bluetooth_probe_list;
            ((TextView)getView().findViewById(R.id.txtSensor1NotConnected2)).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(requireContext(), icon), null);
            ((TextView)getView().findViewById(R.id.txtSensor2NotConnected2)).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(requireContext(), icon), null);

            ((ImageView)getView().findViewById(R.id.imgBluetoothProbe1)).setImageDrawable(ContextCompat.getDrawable(requireContext(), icon));
            ((ImageView)getView().findViewById(R.id.imgBluetoothProbe2)).setImageDrawable(ContextCompat.getDrawable(requireContext(), icon));

            // A connected probe makes reconnecting and continuing without a probe meaningless, so
            // both buttons are hidden.
            if (Device.Companion.getProbe1Connected() || Device.Companion.getProbe2Connected()) {
                btnReconnect.setVisibility(View.GONE);
                btnContinue.setVisibility(View.GONE);
            }

            // The buttons appear only when no probe is connected and the main spinner is gone,
            // meaning the attempt has ended. Reconnect is offered only while the connection itself
            // is down.
            if (!Device.Companion.getProbe1Connected() && !Device.Companion.getProbe2Connected() && progressView.getVisibility() == View.GONE) {

                if (!connection.connected) {
                    btnReconnect.setVisibility(View.VISIBLE);
                }

                btnContinue.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void probe1TemperatureUpdated() {
        // A temperature change on either probe triggers the same full refresh.
        updateValues();
    }

    @Override
    public void probe2TemperatureUpdated() {
        updateValues();
    }

    @Override
    public void statusUpdated() {
        // A status update means the connector has an answer, so the per-sensor spinners give way
        // to the not-connected text.
        statusUpdatedImpl();
        hideProgressForSensors();
    }

    /**
     * Probe colors are reapplied because they can change with device status. The method then
     * refreshes values, visibility and the battery indicators in that order, and does nothing
     * during an upgrade or before the view exists.
     */
    private void statusUpdatedImpl(){
        if (isUpgrading){ return; }

        if (probe1ConnectedCookingView == null){ return; }

        String sensor1Color = Device.Companion.getProbeColorFor(Sensors.Sensor1);
        String sensor2Color = Device.Companion.getProbeColorFor(Sensors.Sensor2);

        probe1ConnectedCookingView.setBackgroundColor(Color.parseColor(sensor1Color));
        probe2ConnectedCookingView.setBackgroundColor(Color.parseColor(sensor2Color));

        probe1ConnectedNotCookingView.setBackgroundColor(Color.parseColor(sensor1Color));
        probe2ConnectedNotCookingView.setBackgroundColor(Color.parseColor(sensor2Color));

        updateValues();
        adjustView();
        updateBatteryStatus();
    }

    private void adjustView() {
        if (isUpgrading){ return; }

        if (getView() == null){ return; }

        // A fragment that is being removed or is detached skips the posted work, since its views
        // are about to go.
        if (isRemoving()){ return; }
        if (isDetached()) { return; }

        // The posted block checks getView again because the fragment can lose its view between
        // posting and running.
        getView().post(() -> {
            if (getView() == null){ return; }
            // All six probe views are hidden first, so each branch below only needs to show what
            // applies.
            probe1NotConnected.setVisibility(View.GONE);
            probe2NotConnected.setVisibility(View.GONE);

            probe1ConnectedNotCookingView.setVisibility(View.GONE);
            probe2ConnectedNotCookingView.setVisibility(View.GONE);

            probe1ConnectedCookingView.setVisibility(View.GONE);
            probe2ConnectedCookingView.setVisibility(View.GONE);

            // The not-connected placeholders show only when neither probe is connected. With one
            // probe, the connected probe's view fills the centered slot.
            if (!Device.Companion.getProbe1Connected() && !Device.Companion.getProbe2Connected()){
                probe1NotConnected.setVisibility(View.VISIBLE);
                probe2NotConnected.setVisibility(View.VISIBLE);
            }

            if (!Device.Companion.getProbe1Connected()) {
                probe1ConnectedCookingView.setVisibility(View.GONE);
                probe1ConnectedNotCookingView.setVisibility(View.GONE);
            }
            else {
                // A cooking probe shows its food type when one is set and the icon Cooker picks
                // for that sensor.
                if (cooker.isCookingOnSensor(Sensors.Sensor1)) {
                    probe1ConnectedNotCookingView.setVisibility(View.GONE);

                    probe1ConnectedCookingView.setVisibility(View.VISIBLE);
                    if (cooker.sensor1FoodType != null) {
                        ((TextView)getView().findViewById(R.id.txtType1)).setText(cooker.sensor1FoodType.name());
                    }

                    ImageView iconSensor1 = getView().findViewById(R.id.iconSensor1);
                    iconSensor1.setImageResource(cooker.getIconForSensor(Sensors.Sensor1));
                }
                else{
                    probe1ConnectedNotCookingView.setVisibility(View.VISIBLE);
                    probe1ConnectedCookingView.setVisibility(View.GONE);
                }
            }

            if (!Device.Companion.getProbe2Connected()) {
                probe2ConnectedCookingView.setVisibility(View.GONE);
                probe2ConnectedNotCookingView.setVisibility(View.GONE);
            }
            else {
                if (cooker.isCookingOnSensor(Sensors.Sensor2)) {
                    probe2ConnectedNotCookingView.setVisibility(View.GONE);

                    probe2ConnectedCookingView.setVisibility(View.VISIBLE);
                    if (cooker.sensor2FoodType != null) {
                        ((TextView)getView().findViewById(R.id.txtType2)).setText(cooker.sensor2FoodType.name());
                    }

                    ImageView iconSensor2 = getView().findViewById(R.id.iconSensor2);
                    iconSensor2.setImageResource(cooker.getIconForSensor(Sensors.Sensor2));
                }
                else{
                    probe2ConnectedCookingView.setVisibility(View.GONE);
                    probe2ConnectedNotCookingView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void connectedWithError(String error) {
        // connectingFinished is set before the other guards, so a later onViewCreated skips the
        // spinner even when this callback ends early.
        if (isUpgrading){ return; }
        connectingFinished = true;

        if (getActivity() == null) { return; }

        if (getActivity().isFinishing()){ return; }

        // A null error means there is nothing to show.
        if (error == null) {
            return;
        }

        if (getView() == null){ return; }

        // A timeout, matched in any letter case, is not shown as an error. It runs connected() to
        // hide the spinner and show the info dialog, then offers reconnect and continue and shows
        // each sensor's not-connected text.
        if (error.equalsIgnoreCase("timeout")) {
            connected();
            btnReconnect.setVisibility(View.VISIBLE);
            btnContinue.setVisibility(View.VISIBLE);

            progressViewSensor1.setVisibility(View.GONE);
            progressViewSensor2.setVisibility(View.GONE);

            getView().findViewById(R.id.txtSensor1NotConnected2).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.txtSensor2NotConnected2).setVisibility(View.VISIBLE);
        }
        else {
            // Any other error text is shown as given, in a dialog that needs OK to close.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(error);
            builder.setCancelable(false);

            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.cancel());

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Read in onViewCreated so a recreated view does not show the connecting spinner again.
     */
    private boolean connectingFinished = false;

    @Override
    public void connected() {
        connectingFinished = true;

        if (progressView == null){ return; }

        // Posting to the spinner keeps the change on the UI thread when the connector calls from
        // elsewhere.
        progressView.post(() -> progressView.setVisibility(View.GONE));

        try {
            // The info dialog is tracked per app versionName. Once either button is pressed,
            // Configuration records that version and the dialog stays hidden until the version
            // changes.
            final String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;

            if (!Configuration.getIgnoreInstructionMessageForVersion(getActivity(), version)) {
                getActivity().runOnUiThread(() -> new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.information)
                        .setMessage(R.string.visit_site_info_message)
                        .setCancelable(false)
                        .setNegativeButton(R.string.close, (dialog, which) -> {
                            Configuration.setIgnoreInstructionMessageForVersion(getActivity(), version);
                            dialog.dismiss();
                        })
                        .setPositiveButton(R.string.visit_site, (dialog, which) -> {
                            Configuration.setIgnoreInstructionMessageForVersion(getActivity(), version);
                            // Records the version before opening the support page through an
                            // ACTION_VIEW intent.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/support")));
                            dialog.dismiss();
                        })
                        .show());
            }
        } catch (Exception e) {
            // Also catches a missing package name or a null activity, so a failed lookup only
            // skips the dialog.
            e.printStackTrace();
        }
    }

    @Override
    public void modelDetected(Connector.Model model) {
        // Only the WiFi model shows battery buttons and enters the setup flow; every other model
        // returns here.
        if (model != Connector.Model.WiFi) {
            return;
        }
        btnBatteryStatus.setVisibility(View.VISIBLE);
        btnBatteryStatus2.setVisibility(View.VISIBLE);

        startSetup();
    }

    private void startSetup() {
        // Switches to the first tab before pushing the setup chooser.
        switchTab(0);
        goToFragment(new ChooseSetupFragment(), "ChooseSetupFragment");
    }

    private void updateBatteryStatus() {
        // Battery indicators apply only to a connected WiFi-model device.
        boolean isWifi = Device.Companion.getConnected() && (Connector.getInstance().model == Connector.Model.WiFi);
        btnBatteryStatus.setVisibility(isWifi ? View.VISIBLE : View.GONE);
        btnBatteryStatus2.setVisibility(isWifi ? View.VISIBLE : View.GONE);

        boolean holderCritical = Device.Companion.holderBatteryCritical();

        // A probe's critical flag counts only while that probe is connected. Example: on a
        // connected WiFi device, a disconnected probe 2 that still reports critical does not raise
        // the badge.
        boolean probe1Critical = Device.Companion.getProbe1Connected() && Device.Companion.probe1BatteryCritical();
        boolean probe2Critical =  Device.Companion.getProbe2Connected() && Device.Companion.probe2BatteryCritical();
        boolean anyCriticals = (holderCritical || probe1Critical || probe2Critical) && isWifi;

        btnBatteryStatusCritical.setVisibility(anyCriticals ? View.VISIBLE : View.GONE);
    }

    @Override
    public void bluetoothNotEnabled() {
        // Asks the system to turn on Bluetooth; onActivityResult starts connecting when the user
        // agrees.
        Intent enableBtIntent = new Intent(
                BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    @Override
    public void firmwareLoaded(String version) {
        // The version argument is not used. The check runs once per resume until upgradeChecked is
        // true, and does nothing without an activity.
        if (upgradeChecked){ return; }
        if (getActivity() == null) {
            return;
        }
        // The model picks both the endpoint name and which upgrade routine the dialog triggers.
        // Models other than Comfort and WiFi do nothing.
        switch (Connector.getInstance().model) {
            case Comfort: {
                new GetReleaseTask(this, "GetRelease", this::startUpgrade).execute(false);
                break;
            }
            case WiFi: {
                new GetReleaseTask(this, "GetWirelessRelease", this::startUpgradeForWifi).execute(false);
                break;
            }
        }
    }

    private void startUpgradeForWifi(String url) {
        // Stops if a low-battery alert appeared or the phone is offline, so no upgrade starts on a
        // weak battery or without a download path.
        if (showLowLevelAlertIfNeeded()){ return; }
        if (!Utilities.isDeviceOnline(getContext())) { return; }

        // Keeps the screen awake so the transfer is not interrupted by the device sleeping.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        updateUiForUpgrade();

        // The device drops and re-forms its connection during DFU, so the lost-connection notice
        // is suppressed.
        connector.preventLostConnectionNotification = true;

        final Connector con = Connector.getInstance();
        // The callback is given to enableDFU before startConnecting runs. It downloads the package
        // and then starts the DFU service against con.dfuDevice.
        con.enableDFU(() -> {
            if (getActivity() == null){ return; }
            DownloadRetriever downloader = new DownloadRetriever(getActivity());
            downloader.downloadContent(url, "cookp.wireless.bin", path -> {
                // keepBond keeps the Bluetooth pairing through the update, and the DFU library's
                // own notification is turned off.
                DfuServiceInitiator starter = new DfuServiceInitiator(con.dfuDevice.getAddress())
                        .setDeviceName(con.dfuDevice.getName())
                        .setKeepBond(true)
                        .setDisableNotification(true);

                starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                // Adds a 300 ms delay before each data object is prepared, as the DFU library
                // allows.
                starter.setPrepareDataObjectDelay(300L);
                starter.setZip(Uri.fromFile(new File(path)));

                // Android 8 and later need a notification channel before a service can post
                // notifications, so the DFU channel is created first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    DfuServiceInitiator.createDfuNotificationChannel(getContext());
                }

                starter.start(getActivity(), DfuService.class);
            });
        });

        con.startConnecting(getContext());
    }

    /**
     * Once set by updateUiForUpgrade, it stops updateValues, statusUpdatedImpl, adjustView and
     * connectedWithError. Nothing in this class clears it.
     */
    private boolean isUpgrading = false;
    /**
     * OTA path for the Comfort model. It stops on a low-battery alert or no internet, keeps the
     * screen on, downloads the image and runs OtaNoSecureUpgrader against the connected device's
     * address.
     */
    private void startUpgrade(String url) {
        if (showLowLevelAlertIfNeeded()){ return; }

        if (!Utilities.isDeviceOnline(requireContext())) { return; }

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        updateUiForUpgrade();

        DownloadRetriever downloader = new DownloadRetriever(activity);
        downloader.downloadContent(url, "cookp.ota.bin", path -> {
            connector.preventLostConnectionNotification = true;
            // The delegate is cleared so connector callbacks no longer reach this screen while the
            // OTA owns the link.
            Connector.getInstance().delegate = null;

            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            probe1ConnectedCookingView.setVisibility(View.GONE);
            probe2ConnectedCookingView.setVisibility(View.GONE);
            probe1ConnectedNotCookingView.setVisibility(View.GONE);
            probe2ConnectedNotCookingView.setVisibility(View.GONE);

            txtUpdating.setVisibility(View.VISIBLE);
            txtUpdatingDesc.setVisibility(View.VISIBLE);

            final OtaNoSecureUpgrader upgrader = new OtaNoSecureUpgrader(activity, Connector.getInstance().device.getAddress(), path, new OtaUpgrader.Callback() {
                @Override
                public void onProgress(int realSize, int percent) {
                    // Shows one less than the reported percent, floored at 0. Example: 100 shows
                    // 99 and 0 stays 0, so 100% never appears before onFinish.
                    int p = percent - 1;
                    if (p < 0) { p = 0; }
                    Log.d("Upgrade", p + " " + "realsize:" + realSize);
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    // Progress that arrives after the activity is gone or finishing is dropped.
                    if (activity.isFinishing()) { return; }
                    int finalP = p;
                    activity.runOnUiThread(() -> txtUpdating.post(() -> txtUpdating.setText(getString(R.string.updating) + " " + finalP + "%")));
                }

                @Override
                public void onFinish(final int status) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    if (activity.isFinishing()) { return; }

                    activity.runOnUiThread(() -> {
                        Log.d("Finished with status ", String.valueOf(status));
                        // A non-zero status is a failure: the dialog shows the failure text with
                        // the status number appended, and OK restarts. show() is wrapped in a try
                        // block so a failed show does not crash the callback.
                        if (status != 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getString(R.string.upgrade_failed) + status);
                            builder.setCancelable(true);
                            builder.setPositiveButton(
                                    activity.getString(R.string.ok),
                                    (dialog, id) -> {
                                        dialog.cancel();
                                        restart(false);
                                    });
                            try {
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                            catch(Exception ignored) {}
                        }
                        else {
                            // Success waits 5000 ms, then ends any cook on both sensors, shows the
                            // spinner and restarts.
                            activity.runOnUiThread(() -> new Handler().postDelayed(() -> {
                                Cooker.getInstance().finishCookingOnSensor(activity, Sensors.Sensor1);
                                Cooker.getInstance().finishCookingOnSensor(activity, Sensors.Sensor2);
                                progressView.setVisibility(View.VISIBLE);
                                restart(false);
                            }, 5000));
                        }
                    });
                }
            });
            upgrader.start();
        });
    }

    /**
     * isUpgrading is set first so refreshes that run at the same moment back off. Since it is then
     * true, every conditional below hides the probe views and shows the description.
     */
    private void updateUiForUpgrade() {
        if (getActivity() == null){ return; }
        isUpgrading = true;
        txtUpdating.setVisibility(View.VISIBLE);
        txtUpdatingDesc.setVisibility(isUpgrading ? View.VISIBLE : View.GONE);
        probe2ConnectedNotCookingView.setVisibility(View.GONE);
        probe1ConnectedNotCookingView.setVisibility(View.GONE);

        probe1NotConnected.setVisibility(View.GONE);
        probe2NotConnected.setVisibility(View.GONE);

        probe1ConnectedCookingView.setVisibility(!isUpgrading ? View.VISIBLE : View.GONE);
        probe2ConnectedCookingView.setVisibility(!isUpgrading ? View.VISIBLE : View.GONE);

        probe1ConnectedNotCookingView.setVisibility(!isUpgrading ? View.VISIBLE : View.GONE);
        probe2ConnectedNotCookingView.setVisibility(isUpgrading ? View.GONE : View.VISIBLE);

        btnContinue.setVisibility(View.GONE);

    }

    /**
     * Set in onViewCreated after the first connection attempt, so later view creations on this
     * instance do not start another one.
     */
    private boolean startedConnecting = false;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request that returns RESULT_OK restarts connecting, including the Bluetooth enable
        // request.
        if (resultCode == Activity.RESULT_OK) {
            mConnector.startConnecting(getActivity());
        }
    }

    /**
     * Static, with a weak reference to the fragment, so a pending request does not keep a closed
     * fragment reachable. The url field holds the endpoint name passed to JsonRequest.
     */
    private static class GetReleaseTask extends AsyncTask<Boolean, Void, JSONObject> {

        private String url;
        private ICallback<String> callback;

        GetReleaseTask(ProbeListFragment fragment, String url, ICallback<String> callback) {
            this.fragmentReference = new WeakReference<>(fragment);
            this.callback = callback;
            this.url = url;
        }

        private WeakReference<ProbeListFragment> fragmentReference;

        @Override
        protected JSONObject doInBackground(Boolean... arg) {
            // Posts with no body to the endpoint name given at construction and returns the JSON
            // reply or null.
            return new JsonRequest(fragmentReference.get().getActivity(), url).Post(null);
        }

        @Override
        protected void onPostExecute(JSONObject resultJson) {
            // Drops the result when the fragment was collected, the request failed or the screen
            // is not visible.
            ProbeListFragment fragment = fragmentReference.get();

            if (fragment == null) { return; }
            if (resultJson == null){ return; }
            if (!fragment.isVisible()){ return; }

            try {
                String version = resultJson.getString("version");
                String deviceVersion = Device.Companion.getFirmwareVersion();

                // Without a known device firmware there is nothing to compare, so no prompt
                // appears.
                if (deviceVersion == null) {
                    return;
                }
                final String url = resultJson.getString("url");

                // Any difference in the version strings triggers the prompt, whichever is newer.
                // Example: server "1.2" against device "1.3" still asks.
                if (!version.equals(deviceVersion)) {

                    new AlertDialog.Builder(fragment.getActivity())
                            .setMessage(fragment.getString(R.string.upgrade_alert))
                            .setCancelable(false)
                            .setNegativeButton(fragment.getString(R.string.no), (dialog, id) -> {
                                upgradeChecked = true; // don't offer the upgrade again
                                dialog.cancel();
                            })
                            .setPositiveButton(fragment.getString(R.string.yes), (dialog, id) -> {
                                upgradeChecked = true; // not offered again while it upgrades
                                dialog.cancel();
                                // Passes the download url to the model-specific upgrade routine
                                // chosen in firmwareLoaded.
                                callback.onDone(url);
                            }).create().show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches on the "key" extra; unrecognized keys are ignored. Sensor and alarm type arrive
     * as enum ordinals that default to 0, so a missing "sensor" extra resolves to
     * Sensors.values()[0].
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("key");
            switch(action) {
                case "alarm": {
                    Sensors sensor = Sensors.values()[intent.getIntExtra("sensor", 0)];
                    int index = intent.getIntExtra("index", 0);
                    AlarmTypes type = AlarmTypes.values()[intent.getIntExtra("type", 0)];
                    goToAlarm(index, sensor, type);
                    break;
                }
                case "remainingtime": {
                    // Stores the remaining time before updating the view, since
                    // updateRemainingTime reads the field and not the intent.
                    mRemainingCookingTime = intent.getIntExtra("remainingtime", 0);
                    Sensors sensor = Sensors.values()[intent.getIntExtra("sensor", 0)];
                    updateRemainingTime(sensor);
                    break;
                }
                case "finished-cooking": {
                    Sensors sensor = Sensors.values()[intent.getIntExtra("sensor", 0)];
                    // Ends the cook for that sensor before the finished screen opens.
                    cooker.finishCookingOnSensor(getActivity(),sensor);
                    goToFinishedFragment(sensor);
                    break;
                }
                case "cloud-connected": {
                    // A cloud connection replaces the Bluetooth connection step, so the spinner is
                    // hidden here as well.
                    progressView.post(() -> progressView.setVisibility(View.GONE));
                    break;
                }
                case "low-ambient-alarm": {
                    // isLowAlarm must be set before goToAmbientAlarm, which reads it to decide
                    // whether to show the alarm and which kind.
                    isLowAlarm = true;
                    goToAmbientAlarm();
                    break;
                }
                case "high-ambient-alarm": {
                    isLowAlarm = false;
                    goToAmbientAlarm();
                    break;
                }
                case "ambient-close-to-max": {
                    // The high-temperature warning is skipped while Cooker's ignore flag is set.
                    if (!Cooker.getInstance().ignoreHighTemperatureWarning) {
                        goToHighAmbientAlarm();
                    }
                    break;
                }
            }
        }
    };
}
