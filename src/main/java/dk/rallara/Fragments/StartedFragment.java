/*
 * Shows and controls a cook on one of two probes, Sensor1 or Sensor2, and can switch between them
 * without leaving the screen. State comes from the Cooker and Connector singletons and from the
 * fragment arguments. When the shown sensor is already cooking, the Cooker's per-sensor values
 * replace the arguments. Updates arrive two ways: local broadcasts with action "cp", whose "key"
 * extra picks the handler, and Connector delegate callbacks for probe temperatures, which this
 * fragment claims in onViewCreated and gives back in onDetach. Four time and four temperature
 * alarm markers are laid along processLineView by left margin, scaled by the remaining cooking
 * time, while progressLineView's width shows the elapsed share.
 */
package dk.rallara.Fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import animations.ResizeWidthAnimation;

import application.MyApplication;

import dk.rallara.Fragments.Alarms.AlarmsFragment;
import dk.rallara.Fragments.Alarms.EditAlarmFragment;
import dk.rallara.R;

import interfaces.DummyConnectorCallback;
import interfaces.IAlarmCallbacks;
import interfaces.IConnectorCallback;
import interfaces.IOnBackPressed;

import java.util.Date;
import java.util.List;
import java.util.TimerTask;

import models.Alarm;
import models.AlarmTypes;
import models.Device;
import models.FoodType;
import models.Sensors;

import services.CookingService;

import utilities.Configuration;
import utilities.Connector;
import utilities.Cooker;
import utilities.TimeFormatter;
import utilities.Utilities;

import static models.AlarmTypes.AlarmTypeTemperature;
import static models.AlarmTypes.AlarmTypeTime;

public class StartedFragment extends BaseFragment implements IAlarmCallbacks, IConnectorCallback, IOnBackPressed {

    /**
     * Probe whose cook is on screen; sensor1Clicked and sensor2Clicked change it while the
     * fragment lives, so every lookup keyed on it follows the switch.
     */
    private Sensors mSensor;

    /**
     * Remaining cooking time in seconds, since updateRemainingTime multiplies it by 1000 and adds
     * it to a Date's milliseconds; zero or less means no estimate yet, and the loader is shown
     * instead of the time.
     */
    private int mRemainingCookingTime;
    /**
     * Target temperature: taken from the arguments at first, then from the Cooker when this sensor
     * is cooking, or from a "temperatureSet" broadcast.
     */
    private int mTemperature;

    private String mStrTitle;
    private String mStrDescription;

    private TextView mToolbarTitle;

    private RelativeLayout mBtnSensor1;
    private RelativeLayout mBtnSensor2;

    private FoodType mFoodType;

    private Button mBtnStartCooking;

    /**
     * Full-length track whose width is the scale for both the alarm markers and the progress bar;
     * it reads 0 until laid out, which is why its users are posted.
     */
    private View processLineView;
    private View alarm1View;
    private View alarm2View;
    private View alarm3View;
    private View alarm4View;

    private View alarm1TempView;
    private View alarm2TempView;
    private View alarm3TempView;
    private View alarm4TempView;

    /**
     * Bar whose width is set to the elapsed fraction of processLineView's width.
     */
    private View progressLineView;
    private TextView mRemainingTimeTxt;
    private RelativeLayout timeView;
    private TextView mLblDegrees;
    private ProgressBar mLoader;

    private TextView mCoreTempTxt;
    private TextView mAmbientTempTxt;

    /**
     * Alarms for mSensor, read in onCreateView and again on every sensor switch or alarm change;
     * each list must hold at least four entries, one per marker view, because refreshAlarms and
     * updateAlarmPositions index slots 0 to 3 directly.
     */
    private List<Alarm> mAlarmsTime;
    private List<Alarm> mAlarmsTemp;

    /**
     * Icon resource from the arguments or the Cooker; a value of 0 or less leaves the icon view
     * invisible when the sensor is not cooking.
     */
    private int mIconId;

    private Cooker cooker;

    private Connector mConnector;

    private RelativeLayout coreBackgroundView;
    private RelativeLayout ambientBackgroundView;

    /**
     * Handles the local "cp" broadcasts; the "sensor" extra is an ordinal into Sensors.values()
     * and falls back to index 0 when missing.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getStringExtra("key");
            Sensors fromSensor = Sensors.values()[intent.getIntExtra("sensor", 0)];
            // Keys not listed below are ignored.
            switch (key) {
                case "remainingtime": {
                    // Only the time of the sensor on screen is kept and shown.
                    int time = intent.getIntExtra("remainingtime", 0);
                    if (fromSensor == mSensor) {
                        mRemainingCookingTime = time;
                        updateRemainingTime();
                    }
                    break;
                }
                case "updatefromcloud": {
                    updateFromCloud();
                    break;
                }
                case "pendingintent": {
                    // Switches the screen to the sensor the intent names; any value other than
                    // Sensor1 selects Sensor2.
                    if (fromSensor == Sensors.Sensor1) sensor1Clicked();
                    else sensor2Clicked();
                    break;
                }
                case "temperatureSet": {
                    // A missing extra arrives as -1; the value is passed to the Cooker for the
                    // shown sensor, not for fromSensor.
                    mTemperature = intent.getIntExtra("temperature", -1);
                    cooker.updateTemperature(context, mTemperature, mSensor);
                    updateTemperatureLabel();
                    break;
                }
                case "cancelCooking": {
                    // startOrFinishCooking sends this same broadcast, so finishing from this
                    // screen ends here and pops to the root.
                    if (fromSensor == mSensor) {
                        stopCooking();
                    }
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered first so broadcasts are heard for the fragment's whole life; onDetach
        // unregisters this same receiver instance.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, new IntentFilter("cp"));
        super.onCreate(savedInstanceState);

        // Arguments must be present, since the reads below call methods on the Bundle; "sensor" is
        // an ordinal and "foodType" a serialized FoodType, the same form
        // goToEditTemperatureFragment passes on.
        Bundle extras = getArguments();
        mStrTitle = extras.getString("mStrTitle");
        mStrDescription = extras.getString("mStrDescription");
        mTemperature = extras.getInt("mTemperature");
        mIconId = extras.getInt("icon");
        mSensor = Sensors.values()[extras.getInt("sensor")];

        mFoodType = (FoodType) extras.get("foodType");

        if (MyApplication.Companion.isEmulator()) new Handler().post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Re-reads the title, target and alarms for mSensor from the Cooker and the stored alarms; it
     * writes to the toolbar and alarm views, so those must already be bound.
     */
    private void updateFromCloud() {
        mToolbarTitle.setText(cooker.getTitleForSensor(mSensor));
        mTemperature = cooker.getTemperatureForSensor(mSensor);
        updateTemperatureLabel();
        mAlarmsTime = Utilities.getAlarmsForSensor(getActivity(), mSensor, AlarmTypes.AlarmTypeTime);
        mAlarmsTemp = Utilities.getAlarmsForSensor(getActivity(), mSensor, AlarmTypes.AlarmTypeTemperature);
        refreshAlarms();
    }

    @Override
    public void onDetach() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        // The connector is a singleton: it is let go of this fragment unless another screen took it.
        if (mConnector != null && mConnector.delegate == this) mConnector.delegate = new DummyConnectorCallback();
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Alarms and both singletons are fetched here, before onViewCreated, which reads all of
        // them.
        mAlarmsTime = Utilities.getAlarmsForSensor(getActivity(), mSensor, AlarmTypes.AlarmTypeTime);
        mAlarmsTemp = Utilities.getAlarmsForSensor(getActivity(), mSensor, AlarmTypes.AlarmTypeTemperature);
        cooker = Cooker.getInstance();
        mConnector = Connector.getInstance();
        return inflater.inflate(R.layout.fragment_started, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This button both starts and finishes a cook; its label and action depend on whether
        // mSensor is cooking.
        mBtnStartCooking = view.findViewById(R.id.btnFinishCooking);
        timeView = view.findViewById(R.id.remainingTimeContainer);
        RelativeLayout coreView = view.findViewById(R.id.coreView);

        ambientBackgroundView = view.findViewById(R.id.ambientBackgroundView);
        coreBackgroundView = view.findViewById(R.id.coreBackgroundView);
        final ImageView iconView = view.findViewById(R.id.icon);
        mCoreTempTxt = view.findViewById(R.id.coreTemp);
        mAmbientTempTxt = view.findViewById(R.id.ambientTemp);

        processLineView = view.findViewById(R.id.processLineView);
        progressLineView = view.findViewById(R.id.progressLineView);

        ImageView foodImageView = view.findViewById(R.id.foodImageView);

        alarm1View = view.findViewById(R.id.alarm1View);
        alarm2View = view.findViewById(R.id.alarm2View);
        alarm3View = view.findViewById(R.id.alarm3View);
        alarm4View = view.findViewById(R.id.alarm4View);

        alarm1TempView = view.findViewById(R.id.alarm1TempView);
        alarm2TempView = view.findViewById(R.id.alarm2TempView);
        alarm3TempView = view.findViewById(R.id.alarm3TempView);
        alarm4TempView = view.findViewById(R.id.alarm4TempView);

        mToolbarTitle = view.findViewById(R.id.barTitle);
        // Title from the arguments; replaced below by the Cooker's title when this sensor is
        // already cooking.
        mToolbarTitle.setText(mStrTitle);

        view.findViewById(R.id.btnBackBtn2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // While this sensor cooks, back pops to the root; otherwise only this screen is
                // popped.
                if (cooker.isCookingOnSensor(mSensor)) popToRootFragment();
                else popFragment();
            }
        });

        final Context c = this.getContext();

        // Lets the user rename the cook; empty input is ignored, and the name is stored on the
        // Cooker per sensor, so getTitleForSensor returns it after a sensor switch.
        view.findViewById(R.id.btnSetTitleBtn).setOnClickListener(v -> {

            final EditText text = new EditText(c);

            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setView(text)
                    .setTitle(R.string.set_cooking_title)
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.no), (dialog1, id) -> dialog1.cancel())
                    .setPositiveButton(getString(R.string.set), (dialog1, id) -> {
                        dialog1.cancel();
                        String value = text.getText().toString();
                        if (value.isEmpty()) {
                            return;
                        }

                        if (mSensor == Sensors.Sensor1) {

                            cooker.sensor1Title = value;
                        }
                        if (mSensor == Sensors.Sensor2) {

                            cooker.sensor2Title = value;
                        }
                        mToolbarTitle.setText(value);
                    }).create();
            dialog.show();
        });

        mBtnSensor1 = view.findViewById(R.id.btnSensor1);
        mBtnSensor2 = view.findViewById(R.id.btnSensor2);
        mRemainingTimeTxt = view.findViewById(R.id.remainingTime);
        mLoader = view.findViewById(R.id.loader);
        mLblDegrees = view.findViewById(R.id.degrees);
        final LinearLayout degreesContainer = view.findViewById(R.id.degreesContainer);

        // Starts in the time-showing state; updateRemainingTime swaps to the loader when no
        // estimate exists.
        mRemainingTimeTxt.setVisibility(View.VISIBLE);
        mLoader.setVisibility(View.INVISIBLE);

        // The three panels take the shown probe's colour, while each switch button always carries
        // its own probe's colour.
        String mColorHex = Device.Companion.getProbeColorFor(mSensor);

        timeView.setBackgroundColor(Color.parseColor(mColorHex));
        coreBackgroundView.setBackgroundColor(Color.parseColor(mColorHex));
        ambientBackgroundView.setBackgroundColor(Color.parseColor(mColorHex));

        String mColorHex1 = Device.Companion.getProbeColorFor(Sensors.Sensor1);
        mBtnSensor1.setBackgroundColor(Color.parseColor(mColorHex1));
        String mColorHex2 = Device.Companion.getProbeColorFor(Sensors.Sensor2);
        mBtnSensor2.setBackgroundColor(Color.parseColor(mColorHex2));

        // When this sensor already cooks, the Cooker's state replaces the argument values so the
        // screen shows the running cook.
        if (cooker.isCookingOnSensor(mSensor)) {
            mBtnStartCooking.setText(R.string.finish_cooking);

            mToolbarTitle.setText(cooker.getTitleForSensor(mSensor));

            mTemperature = cooker.getTemperatureForSensor(mSensor);

            iconView.setImageResource(cooker.getIconForSensor(mSensor));

            mFoodType = cooker.getFoodTypeForSensor(mSensor);

            // The remaining time is requested from the Cooker for the full target temperature.
            mRemainingCookingTime = cooker.getRemainingTimeForTemperature(mTemperature, mSensor);

            // Posted so it runs after layout, when processLineView has a width for the markers and
            // the progress bar.
            processLineView.post(new Runnable() {
                @Override
                public void run() {
                    updateRemainingTime();
                }
            });
        } else {
            if (mIconId > 0) {
                iconView.setImageResource(mIconId);
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.INVISIBLE);
            }
        }

        // Only these three food types set a background; any other value or null leaves the
        // layout's own image.
        if (mFoodType != null)
            switch (mFoodType) {
                case Bakery:
                    foodImageView.setImageResource(R.drawable.bg_bread);
                    break;
                case Meat:
                    foodImageView.setImageResource(R.drawable.bg_meat);
                    break;
                case Vegetables:
                    foodImageView.setImageResource(R.drawable.bg_vegatables);
                    break;
            }

        updateValues();

        // Claims the singleton Connector's callbacks; the last screen to set this wins, and
        // onDetach hands it back only if it still points here.
        mConnector.delegate = this;

        refreshAlarms();

        // Switch buttons appear only for probes that are currently cooking.
        mBtnSensor1.setVisibility(cooker.isCookingOnSensor(Sensors.Sensor1) ? View.VISIBLE : View.INVISIBLE);
        mBtnSensor2.setVisibility(cooker.isCookingOnSensor(Sensors.Sensor2) ? View.VISIBLE : View.INVISIBLE);

        degreesContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cooks from the cloud cannot have their target edited from this screen.
                if (cooker.isFromCloud) return;
                goToEditTemperatureFragment();
            }
        });

        // Posted so processLineView has been measured; before layout its width is 0, which would
        // put every set marker at 0 or off screen.
        processLineView.post(new Runnable() {
            @Override
            public void run() {
                updateAlarmPositions(true);
            }
        });

        // Each marker opens its alarm in the editor by slot 0 to 3 and alarm type, matching the
        // list entry it shows.
        alarm1View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToEditAlarmFragment(0, AlarmTypeTime);
            }
        });

        alarm2View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToEditAlarmFragment(1, AlarmTypeTime);
            }
        });

        alarm3View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToEditAlarmFragment(2, AlarmTypeTime);
            }
        });

        alarm4View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToEditAlarmFragment(3, AlarmTypeTime);
            }
        });

        alarm1TempView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToEditAlarmFragment(0, AlarmTypeTemperature);
            }
        });

        alarm2TempView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToEditAlarmFragment(1, AlarmTypeTemperature);
            }
        });

        alarm3TempView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToEditAlarmFragment(2, AlarmTypeTemperature);
            }
        });

        alarm4TempView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToEditAlarmFragment(3, AlarmTypeTemperature);
            }
        });

        mBtnStartCooking.setEnabled(!Companion.getContinueAnyway());
        mBtnStartCooking.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startOrFinishCooking();
            }
        });

        view.findViewById(R.id.btnAddAlert).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToAddAlertFragment();
            }
        });

        view.findViewById(R.id.btnSensor1).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sensor1Clicked();
            }
        });

        view.findViewById(R.id.btnSensor2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sensor2Clicked();
            }
        });

        // The core and ambient panels open the graph with "core" or "ambient" as the view to show.
        coreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToGraphFragment("core");
            }
        });

        timeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTimeRemainingFormat();
            }
        });

        view.findViewById(R.id.ambientTempContainer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToGraphFragment("ambient");
            }
        });
    }

    /**
     * Sets each marker's left margin to where its alarm falls on processLineView. A time alarm's
     * Value is used as a remaining time; a temperature alarm is turned into one by asking the
     * Cooker for the time of the gap between target and alarm temperature and subtracting that
     * from mRemainingCookingTime. Unset alarms, and alarms that would land at or before the start
     * of the line or past its end, get -9999, which moves the marker off screen.
     */
    private void updateAlarmPositions(boolean animate) {
        // Indices 0-3 are the time alarms, 4-7 the temperature alarms
        for (int i = 0; i < 8; i++) {

            boolean tempAlert = i >= 4;

            Alarm alarm = null;
            if (tempAlert) alarm = mAlarmsTemp.get(i - 4);
            else alarm = mAlarmsTime.get(i);

            int remainingTimeValue = alarm.Value;

            if (tempAlert) {
                // Example: target 70 and an alarm at 60 give a gap of 10; if the Cooker returns
                // 300 for that gap and 900 remain, the marker is placed as a time alarm of 600.
                int temperatureGap = (mTemperature - alarm.Value);
                int timeForGap = cooker.getRemainingTimeForTemperature(temperatureGap, mSensor);
                remainingTimeValue = mRemainingCookingTime - timeForGap;
            }

            int x = -9999;
            if (alarm.IsSet) {
                // With no remaining time known, set markers are spread evenly: a width of 850 puts
                // index 0 at 100 and index 7 at 800.
                if (mRemainingCookingTime == 0) x = (int) (processLineView.getWidth() * (i + 1) / 8.5);
                else {

                    double p;

                    // Example: 600 remaining and an alarm value of 150 give p = 450 / 600 = 0.75,
                    // so on a 400 px line x is 300; p exceeds 1 only for a negative value, and x
                    // drops to 0 or below once the value reaches the remaining time.
                    p = (double) (mRemainingCookingTime - remainingTimeValue) / mRemainingCookingTime;
                    if (p > 1) x = -9999;
                    else {

                        x = (int) (processLineView.getWidth() * p);

                        if (x <= 0) x = -9999;
                    }
                }
            }

            // Slots 0 to 3 pick a time marker here; slots 4 to 7 are remapped to the temperature
            // markers just below.
            View currentUsedView = alarm1View;
            switch (i) {
                case 1:
                    currentUsedView = alarm2View;
                    break;
                case 2:
                    currentUsedView = alarm3View;
                    break;
                case 3:
                    currentUsedView = alarm4View;
                    break;
            }

            if (tempAlert) {

                currentUsedView = alarm1TempView;
                switch (i - 4) {
                    case 1:
                        currentUsedView = alarm2TempView;
                        break;
                    case 2:
                        currentUsedView = alarm3TempView;
                        break;
                    case 3:
                        currentUsedView = alarm4TempView;
                        break;
                }
            }

            // Moves from the current margin to the target over 500 ms by rewriting the layout
            // margin on every frame, so the view's laid-out position moves and not only its
            // drawing.
            if (animate) {
                final View finalCurrentUsedView = currentUsedView;
                final int startLeadingConstant = ((ViewGroup.MarginLayoutParams) finalCurrentUsedView.getLayoutParams()).leftMargin;
                final int finalLeadingConstant = x;
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {

                        int newMargin = startLeadingConstant + (int) ((finalLeadingConstant - startLeadingConstant) * interpolatedTime);
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) finalCurrentUsedView.getLayoutParams();
                        mlp.leftMargin = newMargin;
                        finalCurrentUsedView.setLayoutParams(mlp);
                    }
                };
                a.setDuration(500);
                currentUsedView.startAnimation(a);
            } else {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) currentUsedView.getLayoutParams();
                mlp.leftMargin = x;
                currentUsedView.setLayoutParams(mlp);
            }
        }
    }

    /**
     * Re-renders the temperature label and probe readings each time the screen comes back to the
     * foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateTemperatureLabel();
        updateValues();
    }

    /**
     * For a converted value of 70 in Celsius on Sensor2 this builds "70 degrees C - sensor 2",
     * then swaps the English word for the localised R.string.degrees.
     */
    private void updateTemperatureLabel() {
        String title = Utilities.convertTemeperature(getActivity(), mTemperature) + (Configuration.getCelsius(getActivity()) ? " degrees C" : " degrees F") + (mSensor == Sensors.Sensor1 ? " - sensor 1" : " - sensor 2");
        title = title.replace("degrees", getString(R.string.degrees));
        mLblDegrees.setText(title);
    }

    /**
     * Shows Sensor1's cook: recolours the panels, then sensorClicked reloads everything keyed on
     * mSensor. sensor2Clicked does the same for Sensor2; both are reached from the switch buttons
     * and from a "pendingintent" broadcast.
     */
    private void sensor1Clicked() {
        mSensor = Sensors.Sensor1;

        String mColorHex = Device.Companion.getProbeColorFor(Sensors.Sensor1);
        timeView.setBackgroundColor(Color.parseColor(mColorHex));
        coreBackgroundView.setBackgroundColor(Color.parseColor(mColorHex));
        ambientBackgroundView.setBackgroundColor(Color.parseColor(mColorHex));

        sensorClicked();
    }

    private void sensor2Clicked() {
        mSensor = Sensors.Sensor2;

        String mColorHex = Device.Companion.getProbeColorFor(Sensors.Sensor2);
        timeView.setBackgroundColor(Color.parseColor(mColorHex));
        coreBackgroundView.setBackgroundColor(Color.parseColor(mColorHex));
        ambientBackgroundView.setBackgroundColor(Color.parseColor(mColorHex));

        sensorClicked();
    }

    /**
     * Refreshes the screen after mSensor has changed. The degrees label reads the Cooker's
     * temperature for the new sensor directly, whereas mTemperature, mStrTitle, mIconId and
     * mFoodType change only when that sensor is cooking and otherwise keep their earlier values.
     */
    private void sensorClicked() {

        mToolbarTitle.setText(cooker.getTitleForSensor(mSensor));

        String title = "" + Utilities.convertTemeperature(getActivity(), cooker.getTemperatureForSensor(mSensor)) + " " + getString(R.string.degrees) + (Configuration.getCelsius(getActivity()) ? " C" : " F") + (mSensor == Sensors.Sensor1 ? " - sensor 1" : " - sensor 2");
        mLblDegrees.setText(title);

        updateValues();

        mAlarmsTime = Utilities.getAlarmsForSensor(getActivity(), mSensor, AlarmTypeTime);
        mAlarmsTemp = Utilities.getAlarmsForSensor(getActivity(), mSensor, AlarmTypeTemperature);
        refreshAlarms();

        // As in onViewCreated, a cooking sensor's own cook is what change-target and the graph
        // are opened with, and its remaining time is what the time text and the alarm markers show.
        if (cooker.isCookingOnSensor(mSensor)) {
            mStrTitle = cooker.getTitleForSensor(mSensor);
            mTemperature = cooker.getTemperatureForSensor(mSensor);
            mIconId = cooker.getIconForSensor(mSensor);
            mFoodType = cooker.getFoodTypeForSensor(mSensor);
            mRemainingCookingTime = cooker.getRemainingTimeForTemperature(mTemperature, mSensor);
            updateRemainingTime();
            mBtnStartCooking.setText(getString(R.string.finish_cooking));
        } else {
            mBtnStartCooking.setText(getString(R.string.start_ncooking));
        }

        // Animates the markers toward the newly placed positions and reloads the lists once more.
        reloadAlarms();
    }

    /**
     * Whether this starts or finishes depends on whether mSensor is cooking. Finishing sets the
     * Connector's cancel flag for that probe and broadcasts "cancelCooking", which this fragment's
     * own receiver turns into stopCooking; cloud cooks skip the confirmation dialog.
     */
    private void startOrFinishCooking() {
        if (cooker == null) return;
        if (cooker.isCookingOnSensor(mSensor)) {

            if (cooker.isFromCloud) {
                if (mSensor == Sensors.Sensor1) {
                    mConnector.Probe1Canceled = true;
                } else {
                    mConnector.Probe2Canceled = true;
                }
                Intent intent = new Intent("cp");
                intent.putExtra("key", "cancelCooking");
                intent.putExtra("sensor", mSensor.ordinal());
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.finish_cooking_alert));
                builder.setCancelable(true);
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (mSensor == Sensors.Sensor1) {
                            mConnector.Probe1Canceled = true;
                        } else {
                            mConnector.Probe2Canceled = true;
                        }
                        Intent intent = new Intent("cp");
                        intent.putExtra("key", "cancelCooking");
                        intent.putExtra("sensor", mSensor.ordinal());
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else {
            // Nothing starts until the user confirms in the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.start_cooking));
            builder.setCancelable(true);
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    startCooking();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Cloud cooks are not finished on the Cooker from here; in both cases the screen pops to the
     * root.
     */
    private void stopCooking() {
        if(cooker != null){
            if (!cooker.isFromCloud) cooker.finishCookingOnSensor(getActivity(), mSensor);
        }

        popToRootFragment();
    }

    /**
     * The loader shows until updateRemainingTime receives a positive estimate. The cook starts
     * with the current food type, title, target and icon, and the present time as its start, from
     * which updateProgress measures elapsed time; clearing the probe's cancel flag reverses an
     * earlier finish.
     */
    private void startCooking() {
        mRemainingTimeTxt.setVisibility(View.INVISIBLE);
        mLoader.setVisibility(View.VISIBLE);
        cooker.startCooking(getActivity(), mSensor, mFoodType, "", mStrTitle, mTemperature, mIconId, new Date(), true);
        mBtnStartCooking.setText(getString(R.string.finish_cooking));

        mBtnSensor1.setVisibility(cooker.isCookingOnSensor(Sensors.Sensor1) ? View.VISIBLE : View.INVISIBLE);
        mBtnSensor2.setVisibility(cooker.isCookingOnSensor(Sensors.Sensor2) ? View.VISIBLE : View.INVISIBLE);

        if (mSensor == Sensors.Sensor1) {
            mConnector.Probe1Canceled = false;
        } else {
            mConnector.Probe2Canceled = false;
        }
        startService();
    }

    /**
     * Starts CookingService after startCooking has recorded the cook on the Cooker.
     */
    private void startService() {
        Intent mainIntent = new Intent(getActivity(), CookingService.class);
        mainIntent.putExtra("sensor", Sensors.Sensor1.ordinal());
        getActivity().startService(mainIntent);
    }

    /**
     * Shows the remaining time for mSensor and returns at once unless some cook is running. With a
     * positive estimate it shows a formatted Date, re-lays the markers and the progress bar, and
     * hides the loader; zero or less shows the loader instead, and a sensor that is not cooking
     * shows "-". View changes are posted, so they run on the main thread after any pending layout.
     */
    private void updateRemainingTime() {
        if(cooker == null)return;
        if(!cooker.isCooking)return;
        if (cooker.isCookingOnSensor(mSensor)) {
            if (mRemainingCookingTime > 0) {

                processLineView.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAlarmPositions(true);
                    }
                });

                final TimeFormatter formatter = new TimeFormatter(getActivity());

                // Example: a cook started at 12:00:00 with 1800 remaining gives a Date of
                // 12:30:00, which the formatter renders in its current format.
                final Date timeRemainingDate = new Date(cooker.getStartDateForSensor(mSensor).getTime() + mRemainingCookingTime * 1000);
                mRemainingTimeTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        mRemainingTimeTxt.setText(formatter.format(timeRemainingDate));
                    }
                });
                mRemainingTimeTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        mRemainingTimeTxt.setVisibility(View.VISIBLE);
                    }
                });

                mLoader.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoader.setVisibility(View.INVISIBLE);
                    }
                });

                updateProgress(mSensor, mRemainingCookingTime, true);
            } else {
                mRemainingTimeTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        mRemainingTimeTxt.setVisibility(View.INVISIBLE);
                    }
                });
                mLoader.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoader.setVisibility(View.VISIBLE);
                    }
                });
            }

        } else {
            mRemainingTimeTxt.post(new Runnable() {
                @Override
                public void run() {
                    mRemainingTimeTxt.setText("-");
                }
            });
        }
    }

    /**
     * Sets progressLineView's width to elapsed seconds since the sensor's start divided by
     * remainingTime, capped at 1, times processLineView's width. Example: 300 s elapsed with 1200
     * remaining gives 0.25, so a 400 px line shows 100 px. Dividing by 0 in double yields Infinity
     * or NaN without throwing, and the next line replaces it with 0.
     */
    private void updateProgress(Sensors sensor, int remainingTime, final boolean animate) {
        Log.d("StartedFragment", "updateProgress");
        final Date dateStarted = cooker.getStartDateForSensor(sensor);
        int seconds = (int) ((new Date().getTime() - dateStarted.getTime()) / 1000);
        double progress = (double) seconds / remainingTime;
        if (remainingTime == 0) progress = 0;
        else if (progress > 1) progress = 1;

        final int width = (int) (processLineView.getWidth() * progress);

        // Returns before posting once detached, since runOnUiThread needs the Activity.
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (animate) {

                    // Animated toward the new width over 1000 ms; the non-animated path sets the
                    // width at once.
                    final ResizeWidthAnimation a = new ResizeWidthAnimation(progressLineView, width);
                    a.setDuration(1000);
                    progressLineView.startAnimation(a);
                } else {
                    ViewGroup.LayoutParams layoutParams = progressLineView.getLayoutParams();
                    layoutParams.width = width;
                    progressLineView.setLayoutParams(layoutParams);
                    progressLineView.requestLayout();
                }
            }
        });
    }

    /**
     * Shows each marker only if its alarm is set, then places all eight without animation; each
     * list needs four entries.
     */
    private void refreshAlarms() {
        refreshAlarms(alarm1View, mAlarmsTime.get(0));
        refreshAlarms(alarm2View, mAlarmsTime.get(1));
        refreshAlarms(alarm3View, mAlarmsTime.get(2));
        refreshAlarms(alarm4View, mAlarmsTime.get(3));

        refreshAlarms(alarm1TempView, mAlarmsTemp.get(0));
        refreshAlarms(alarm2TempView, mAlarmsTemp.get(1));
        refreshAlarms(alarm3TempView, mAlarmsTemp.get(2));
        refreshAlarms(alarm4TempView, mAlarmsTemp.get(3));
        updateAlarmPositions(false);
    }

    /**
     * Opens the temperature screen in edit mode for the shown sensor, passing the current target
     * and food type.
     */
    private void goToEditTemperatureFragment() {
        Bundle bundle = new Bundle();
        bundle.putInt("mTemperature", mTemperature);
        bundle.putInt("sensor", this.mSensor.ordinal());
        bundle.putBoolean("isEdit", true);
        bundle.putSerializable("foodType", mFoodType);
        CookingTypeTemperatureFragment fragment = new CookingTypeTemperatureFragment();
        fragment.setArguments(bundle);
        goToFragment(fragment, "startedTemperatureFragment");
    }

    /**
     * view is "core" or "ambient", depending on which panel was tapped; title, description and
     * icon are sent as the fields stand, and sensorClicked updates them only for a cooking sensor.
     */
    private void goToGraphFragment(String view) {
        Bundle bundle = new Bundle();
        bundle.putString("view", view);
        bundle.putInt("sensor", this.mSensor.ordinal());
        bundle.putInt("temperature", mTemperature);
        bundle.putString("title", mStrTitle);
        bundle.putString("description", mStrDescription);
        bundle.putInt("icon", mIconId);
        GraphFragment fragment = new GraphFragment();
        fragment.setArguments(bundle);
        goToFragment(fragment, "graphFragment");
    }

    /**
     * updateRemainingTime builds its own TimeFormatter, so the toggle shows there only if the
     * format it sets is kept outside this instance.
     */
    private void changeTimeRemainingFormat() {
        TimeFormatter formatter = new TimeFormatter(getActivity());
        formatter.toggleTimeFormat();
        updateRemainingTime();
    }

    /**
     * Always opens the alarm list on the time alarm type for the shown sensor.
     */
    private void goToAddAlertFragment() {
        Bundle bundle = new Bundle();
        bundle.putInt("sensor", mSensor.ordinal());
        bundle.putInt("alarmtype", AlarmTypeTime.ordinal());
        AlarmsFragment fragment = new AlarmsFragment();
        fragment.setArguments(bundle);
        goToFragment(fragment, "alarmsFragment");
    }

    /**
     * INVISIBLE rather than GONE keeps each hidden marker's layout space.
     */
    private void refreshAlarms(View view, Alarm alarm) {
        view.setVisibility(alarm.IsSet ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * index is the slot 0 to 3 in the list for alarmType, matching the tapped marker.
     */
    private void goToEditAlarmFragment(int index, AlarmTypes alarmType) {
        Bundle bundle = new Bundle();
        bundle.putInt("currentIndex", index);
        bundle.putInt("sensor", mSensor.ordinal());
        bundle.putInt("alarmtype", alarmType.ordinal());

        EditAlarmFragment fragment = new EditAlarmFragment();
        fragment.setArguments(bundle);
        goToFragment(fragment, "editAlarmFragment");

    }

    /**
     * Callbacks from the alarm screens; both added and deleted alarms just reload the lists and
     * the markers.
     */
    @Override
    public void OnAlarmAdded() {
        reloadAlarms();
    }

    @Override
    public void OnAlarmDeleted() {
        reloadAlarms();
    }

    /**
     * The animated pass uses the lists held before the reload; the lists are then read again for
     * mSensor, and refreshAlarms sets visibility and places the markers without animation.
     */
    private void reloadAlarms() {
        updateAlarmPositions(true);
        mAlarmsTime = Utilities.getAlarmsForSensor(getActivity(), mSensor, AlarmTypes.AlarmTypeTime);
        mAlarmsTemp = Utilities.getAlarmsForSensor(getActivity(), mSensor, AlarmTypes.AlarmTypeTemperature);
        refreshAlarms();
    }

    /**
     * Connection, status, model and firmware events are not acted on by this screen; only probe
     * temperature updates are.
     */
    @Override
    public void connected() {

    }

    @Override
    public void connectedWithError(String s) {

    }

    @Override
    public void bluetoothNotEnabled() {

    }

    /**
     * Either probe triggers the same refresh, because updateValues shows only the pair for
     * mSensor.
     */
    @Override
    public void probe1TemperatureUpdated() {
        updateValuesOnActivity();
    }

    @Override
    public void probe2TemperatureUpdated() {
        updateValuesOnActivity();
    }

    @Override
    public void statusUpdated() {

    }

    @Override
    public void modelDetected(Connector.Model model) {

    }

    @Override
    public void firmwareLoaded(String s) {

    }

    /**
     * Runs updateValues on the main thread and drops the update once detached, when getActivity
     * returns null; the TimerTask serves here only as a Runnable.
     */
    private void updateValuesOnActivity() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new TimerTask() {
                @Override
                public void run() {
                    updateValues();
                }
            });
        }
    }

    /**
     * Reads both probes' core and ambient temperatures from Device and shows only the pair for
     * mSensor, converted to the user's unit. It needs the views bound in onViewCreated and returns
     * early before onCreateView has fetched the Connector or after detachment.
     */
    private void updateValues() {
        if (mConnector == null) return;
        if (getActivity() == null) return;

        float probe1Core = Device.Companion.getProbe1CoreTemperature();
        float probe1Ambient = Device.Companion.getProbe1AmbientTemperature();

        float probe2Core = Device.Companion.getProbe2CoreTemperature();
        float probe2Ambient = Device.Companion.getProbe2AmbientTemperature();


        if (mSensor == Sensors.Sensor1) {
            mCoreTempTxt.setText(String.valueOf(Utilities.convertTemeperature(getActivity(), probe1Core)));
            mAmbientTempTxt.setText(String.valueOf(Utilities.convertTemeperature(getActivity(), probe1Ambient)));
        } else {
            mCoreTempTxt.setText(String.valueOf(Utilities.convertTemeperature(getActivity(), probe2Core)));
            mAmbientTempTxt.setText(String.valueOf(Utilities.convertTemeperature(getActivity(), probe2Ambient)));
        }

    }

    /**
     * While mSensor cooks, back pops to the root and reports the press as handled; otherwise
     * returning false leaves the press to the caller.
     */
    @Override
    public boolean onBackPressed() {
        if (cooker.isCookingOnSensor(mSensor)) {
            popToRootFragment();
            return true;
        }
        return false;
    }
}
