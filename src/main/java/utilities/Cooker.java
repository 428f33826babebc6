/*
 * Keeps the state of up to two cooks, one per probe sensor, in a single process-wide instance:
 * target temperature, food, title, icon, start times and the list of raw samples. startCooking
 * must come first for a sensor. It fills that sensor's fields, creates its sample list, resets
 * that sensor's CookingAlgo, can create a persisted CookingSession, and holds a partial wake lock.
 * addSampleSensor1 and addSampleSensor2 then take probe readings from Device, store them, feed
 * them to CookingAlgo and push to the cloud. getRemainingTimeForTemperature turns either the cloud
 * estimates or the local estimator into an int. finishCookingOnSensor ends the session and clears
 * alarms, and once both sensors are idle it releases the wake lock and the screen-on flag.
 */
package utilities;

import android.content.Context;
import android.os.PowerManager;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import application.MyApplication;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import models.AlarmTypes;
import models.Device;
import models.FoodType;
import models.Sensors;
import models.structs.CookingSession;

public class Cooker
{
    private static Cooker instance = null;
    /**
     * Protected, so instances come from getInstance; subclasses can still construct one.
     */
    protected Cooker() {}

    /**
     * Creates the instance lazily on first call and returns the same object after that, until
     * resetInstance.
     */
    public static Cooker getInstance()
    {
        if(instance == null)
        {
            instance = new Cooker();
        }
        return instance;
    }

    /**
     * Drops all cooking state; the next getInstance builds a fresh object with every field at its
     * initial value.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * When true, getRemainingTimeForTemperature answers from the Cloud estimates instead of the
     * local samples.
     */
    public boolean isFromCloud;
    public boolean isCooking;
    private int iconSensor1;
    private int iconSensor2;
    boolean sensor1Cooking;
    boolean sensor2Cooking;
    int sensor1Temperature;
    int sensor2Temperature;
    public FoodType sensor1FoodType;
    public FoodType sensor2FoodType;
    public String sensor1Title;
    public String sensor2Title;
    /**
     * Caller-supplied start time, used only for the five-minute delay before the first local
     * estimate.
     */
    public Date sensor1TimeStarted = null;
    public Date sensor2TimeStarted = null;
    /**
     * Set to the moment startCooking runs; it is the zero point for the elapsed-seconds value of
     * each sample.
     */
    private Date startTime1 = new Date();
    private Date startTime2 = new Date();
    private String sensor1FoodSubcategory = "";
    private String sensor2FoodSubcategory = "";

    /**
     * Per-sensor flags that startCooking clears for both sensors and finishCookingOnSensor clears
     * for the finishing one.
     */
    private boolean shouldTriggerLowAlarmSensor1;
    private boolean shouldTriggerLowAlarmSensor2;

    public void setShouldTriggerLowTempAlarmForSensor(boolean shouldTriggerLowAlarm, Sensors mSensor) {
        if (mSensor == Sensors.Sensor1) {
            shouldTriggerLowAlarmSensor1 = shouldTriggerLowAlarm;
        } else if (mSensor == Sensors.Sensor2) {
            shouldTriggerLowAlarmSensor2 = shouldTriggerLowAlarm;
        }
    }

    /**
     * Any value other than Sensor1 or Sensor2 gives false.
     */
    public boolean getShouldTriggerLowTempAlarmForSensor(Sensors mSensor) {
        if (mSensor == Sensors.Sensor1) {
            return shouldTriggerLowAlarmSensor1;
        } else if (mSensor == Sensors.Sensor2) {
            return shouldTriggerLowAlarmSensor2;
        }

        return false;
    }

    /**
     * Any value other than Sensor1 is treated as Sensor2.
     */
    public boolean isCookingOnSensor(Sensors mSensor) {
        if (mSensor == Sensors.Sensor1)
            return sensor1Cooking;
        else
            return sensor2Cooking;
    }

    private PowerManager.WakeLock mWakeLock;

    //cook data configuration
    private List<List<Double>> sampleSensor1;
    /**
     * One list of samples per sensor, each sample laid out as in getValuesForSensor. A list is
     * null until startCooking runs for its sensor, and each start replaces it.
     */
    private List<List<Double>> sampleSensor2;

    /**
     * Cleared on every startCooking call and again when both sensors have finished.
     */
    public boolean ignoreHighTemperatureWarning = false;

    /**
     * The context must be a FragmentActivity, because it is cast to one to keep the screen on. The
     * last flag decides whether a CookingSession record is created for this cook.
     */
    public void startCooking(final Context context, final Sensors mSensor, FoodType foodType, String foodSubType, String sensorTitle, int sensorTemp, int iconSensor, Date sensorTimeStarted, boolean createCookingSession) {
        ((FragmentActivity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Both low-temperature alarm flags are cleared, whichever sensor is starting.
        this.shouldTriggerLowAlarmSensor1 = false;
        this.shouldTriggerLowAlarmSensor2 = false;

        ignoreHighTemperatureWarning = false;

        if (mSensor == Sensors.Sensor1) {
            this.sensor1Cooking = true;
            // A title is only set when none exists yet, so a title from an earlier cook on this
            // sensor in the same instance is kept.
            if (this.sensor1Title == null) {
                this.sensor1Title = sensorTitle;
            }
            this.sensor1Temperature = sensorTemp;
            this.iconSensor1 = iconSensor;
            this.sensor1FoodType = foodType;
            this.sensor1FoodSubcategory = foodSubType;
            this.sensor1TimeStarted = sensorTimeStarted;

            // A new empty list drops earlier samples. It also makes the sample list non-null,
            // which addSampleSensor1 requires.
            this.sampleSensor1 = new ArrayList<>();
            this.finishedOnSensor1 = false;

            startTime1 = new Date();

        }

        if (mSensor == Sensors.Sensor2) {
            this.sensor2Cooking = true;
            if (this.sensor2Title == null) {
                this.sensor2Title = sensorTitle;
            }

            this.sensor2Temperature = sensorTemp;
            this.iconSensor2 = iconSensor;
            this.sensor2FoodType = foodType;
            this.sensor2FoodSubcategory = foodSubType;
            this.sensor2TimeStarted = sensorTimeStarted;

            this.sampleSensor2 = new ArrayList<>();
            this.finishedOnSensor2 = false;

            startTime2 = new Date();
        }

        // Restarts the estimator for this sensor only, so the other sensor's cook carries on.
        CookingAlgo.Companion.reset(mSensor);

        // On an emulator, fake readings are generated: starting at once and then every 20000 ms,
        // both probes' temperatures and raw values rise and the delegate is told. Each call
        // schedules its own timer.
        if (MyApplication.Companion.isEmulator()) {
            Timer timer = new Timer();
            TimerTask fakeReadingsTask = new TimerTask() {
                public void run() {
                    //probe 1
                    Device.Companion.setProbe1AmbientTemperature(Device.Companion.getProbe1AmbientTemperature() + 0.5f);
                    Device.Companion.setProbe1CoreTemperature(Device.Companion.getProbe1CoreTemperature() + 1);
                    Device.Companion.setProbe1Raw0(Device.Companion.getProbe1Raw0() + 1000);
                    Device.Companion.setProbe1Raw1(Device.Companion.getProbe1Raw1() + 1000);
                    Device.Companion.setProbe1Raw2(Device.Companion.getProbe1Raw2() + 1000);
                    Device.Companion.setProbe1Raw3(Device.Companion.getProbe1Raw3() + 1000);
                    Device.Companion.setProbe1Raw4(Device.Companion.getProbe1Raw4() + 1000);
                    Connector.getInstance().delegate.probe1TemperatureUpdated();
                    //probe 2
                    Device.Companion.setProbe2AmbientTemperature(Device.Companion.getProbe2AmbientTemperature() + 0.5f);
                    Device.Companion.setProbe2CoreTemperature(Device.Companion.getProbe2CoreTemperature() + 1);
                    Device.Companion.setProbe2Raw0(Device.Companion.getProbe2Raw0() + 1000);
                    Device.Companion.setProbe2Raw1(Device.Companion.getProbe2Raw1() + 1000);
                    Device.Companion.setProbe2Raw2(Device.Companion.getProbe2Raw2() + 1000);
                    Device.Companion.setProbe2Raw3(Device.Companion.getProbe2Raw3() + 1000);
                    Device.Companion.setProbe2Raw4(Device.Companion.getProbe2Raw4() + 1000);
                    Connector.getInstance().delegate.probe2TemperatureUpdated();
                }
            };
            timer.scheduleAtFixedRate(fakeReadingsTask, 0, 20000);
        }

        if (createCookingSession) {
            CookingSession session = new CookingSession();
            // The id is the current time in whole seconds. For example, 12345678 ms becomes
            // "12345".
            session.setId(Long.toString(new Date().getTime() / 1000));
            session.setSensorTitle(sensorTitle);
            session.setSensorTemperature(sensorTemp);
            session.setIconSensor(iconSensor);
            // foodType must be non-null when a session is created, because toString is called on
            // it.
            session.setFoodCategory(foodType.toString());
            session.setFoodSubcategory(foodSubType);
            session.setConnectionType(Connector.getInstance().selectedConnectionType.toString());
            session.setProbeId(mSensor == Sensors.Sensor1 ? Device.Companion.getProbe1Id() : Device.Companion.getProbe2Id());

            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();

            // The email is stored only when a Firebase user is signed in and that user has an
            // email.
            if (user != null) {
                String email = user.getEmail();
                if (email != null) session.setEmail(email);
            }

            session.updateCookingSession(context, mSensor);
        }

        // A partial wake lock keeps the CPU running while cooking. One lock serves both sensors
        // and is held once, so the release when neither sensor is cooking lets it go.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && mWakeLock == null) {
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rallara:MyWakelockTag");
        }

        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
        // Set after the wake lock is held; it is cleared only by finishCookingOnSensor once
        // neither sensor is cooking.
        this.isCooking = true;
    }

    /**
     * Stores a new target temperature for the sensor and, if a persisted session exists, updates
     * the temperature in it too.
     */
    public void updateTemperature(Context context, int temperature, Sensors mSensor) {
        if (mSensor == Sensors.Sensor1) {
            this.sensor1Temperature = temperature;
        }
        if (mSensor == Sensors.Sensor2) {
            this.sensor2Temperature = temperature;
        }

        // With no saved session, for example when startCooking ran without creating one, only the
        // in-memory target changes.
        CookingSession session = CookingSession.Companion.getCookingSession(context, mSensor);
        if (session == null)
            return;

        session.setSensorTemperature(temperature);
        session.updateCookingSession(context, mSensor);
    }

    /**
     * Does nothing unless Sensor1 is cooking and startCooking has created its sample list.
     * Otherwise it takes a sample, keeps it, feeds it to CookingAlgo with the target temperature,
     * and sends to the cloud on every sample.
     */
    public void addSampleSensor1(Context context) {
        if (!isCookingOnSensor(Sensors.Sensor1))
            return;

        if (sampleSensor1 == null)
            return;

        ArrayList<Double> sample = getValuesForSensor(Sensors.Sensor1);
        sampleSensor1.add(sample);

        CookingAlgo.Companion.getInstance(Sensors.Sensor1).addData(sample, this.sensor1Temperature);
        Cloud.Companion.getInstance().sendToCloud(context);
    }

    /**
     * Same steps as addSampleSensor1, for Sensor2's readings, list and estimator.
     */
    public void addSampleSensor2(Context context) {
        if (!isCookingOnSensor(Sensors.Sensor2))
            return;

        if (sampleSensor2 == null)
            return;

        ArrayList<Double> sample = getValuesForSensor(Sensors.Sensor2);
        sampleSensor2.add(sample);
        CookingAlgo.Companion.getInstance(Sensors.Sensor2).addData(sample, this.sensor2Temperature);
        Cloud.Companion.getInstance().sendToCloud(context);
    }

    /**
     * Builds a ten-value sample: elapsed seconds, five raw channels, a 0 in the Y slot, core
     * temperature, probe position and ambient temperature. The order must stay the same, because
     * CookingAlgo and the stored sample lists read it by position.
     */
    ArrayList<Double> getValuesForSensor(Sensors mSensor) {
        // Raw values are divided by 1000 except on the WiFi model. For example, a raw value of
        // 25000 becomes 25.0, and stays 25000.0 over WiFi.
        float raw_divider = 1000.0f;
        if (Connector.getInstance().model == Connector.Model.WiFi) {
            raw_divider = 1.0f;
        }
        Date mStartTime = (mSensor == Sensors.Sensor1) ? startTime1 : startTime2;
        // Measured from startTime1 or startTime2. The integer division drops partial seconds, so
        // 61500 ms gives 61.0.
        long millis = new Date().getTime() - mStartTime.getTime();

        ArrayList<Double> values = new ArrayList<>();
        values.add((double) (millis / 1000)); //X
        values.add((double) ((mSensor == Sensors.Sensor1 ? Device.Companion.getProbe1Raw0() : Device.Companion.getProbe2Raw0()) / raw_divider)); //0
        values.add((double) ((mSensor == Sensors.Sensor1 ? Device.Companion.getProbe1Raw1() : Device.Companion.getProbe2Raw1()) / raw_divider)); //1
        values.add((double) ((mSensor == Sensors.Sensor1 ? Device.Companion.getProbe1Raw2() : Device.Companion.getProbe2Raw2()) / raw_divider)); //2
        values.add((double) ((mSensor == Sensors.Sensor1 ? Device.Companion.getProbe1Raw3() : Device.Companion.getProbe2Raw3()) / raw_divider)); //3
        values.add((double) ((mSensor == Sensors.Sensor1 ? Device.Companion.getProbe1Raw4() : Device.Companion.getProbe2Raw4()) / raw_divider)); //4

        // The Y slot is always 0 here.
        values.add(0d); //Y
        values.add((double) (mSensor == Sensors.Sensor1 ? Device.Companion.getProbe1CoreTemperature() : Device.Companion.getProbe2CoreTemperature())); //temperature
        values.add((double) (mSensor == Sensors.Sensor1 ? Device.Companion.getProbe1Position() : Device.Companion.getProbe2Position())); //probeposition
        values.add((double) (mSensor == Sensors.Sensor1 ? Device.Companion.getProbe1AmbientTemperature() : Device.Companion.getProbe2AmbientTemperature())); //ambienttemperature

        return values;
    }

    /**
     * Returns 0 when the sensor is not cooking. Otherwise it gives an int estimate for reaching
     * the given temperature, from the cloud or from the local estimator, and every failing guard
     * on the local path yields 0.
     */
    public int getRemainingTimeForTemperature(int temperature, Sensors mSensor)
    {
        if (isCookingOnSensor(mSensor) == false)
            return 0;

        // Cloud path. A target equal to the sensor's set temperature uses the probe's current
        // cloud estimate, rounded. Any other target looks up a map keyed by the difference.
        if(this.isFromCloud)
        {
            Cloud cloud = Cloud.Companion.getInstance();
            int sensorTemperature = mSensor == Sensors.Sensor1 ? this.sensor1Temperature : this.sensor2Temperature;
            if (temperature == sensorTemperature) {
                float probeCurrentEstimate = mSensor == Sensors.Sensor1 ? cloud.getProbe1CloudEstimate() : cloud.getProbe2CloudEstimate();
                return Math.round(probeCurrentEstimate);
            }
            HashMap<String,Integer> estimates = mSensor == Sensors.Sensor1 ? cloud.getProbe1CloudTempEstimates() : cloud.getProbe2CloudTempEstimates();
            // For example, a set temperature of 60 and a request for 55 look up key "5". A missing
            // key gives 0.
            String key = String.valueOf((sensorTemperature - temperature));
            return estimates.containsKey(key) ? estimates.get(key) : 0;
        }

        // Local path: with no samples yet, there is nothing to estimate from.
        List<List<Double>> cookingData = mSensor == Sensors.Sensor1 ? sampleSensor1 : sampleSensor2;
        if(cookingData == null || cookingData.size() < 1) {
            return 0;
        }

        double estimate = CookingAlgo.Companion.getInstance(mSensor).getEstimate(temperature);

        // These gates only run on a real device, so emulator runs see the raw estimate straight
        // away.
        if (!MyApplication.Companion.isEmulator()) {

            // delay first TTF result 5 minutes from startup of sample
            if (mSensor == Sensors.Sensor1) {
                Date date = new Date();
                // Whole seconds since the caller-supplied start. For example, 200 s is under the
                // 300 s delay, so 0 is returned.
                long timeSinceStart1 = (date.getTime() - sensor1TimeStarted.getTime()) / 1000;

                int fiveMinutesDelay = 60 * 5;
                if (timeSinceStart1 < fiveMinutesDelay) {
                    return 0;
                }
            } else if (mSensor == Sensors.Sensor2) {
                Date date = new Date();
                long timeSinceStart2 = (date.getTime() - sensor2TimeStarted.getTime()) / 1000;

                int fiveMinutesDelay = 60 * 5;
                if (timeSinceStart2 < fiveMinutesDelay) {
                    return 0;
                }
            }

            final float coreTemperature = mSensor == Sensors.Sensor1 ? Device.Companion.getProbe1CoreTemperature() : Device.Companion.getProbe2CoreTemperature();
            // A core reading of 2.0 or below zeroes the estimate.
            if (coreTemperature <= 2.0f) {
                estimate = 0.0;
            }

            final float ambientTemperature = mSensor == Sensors.Sensor1 ? Device.Companion.getProbe1AmbientTemperature() : Device.Companion.getProbe2AmbientTemperature();
            // When ambient is at or below the requested temperature, the estimate is zeroed. For
            // example, ambient 50 with a request for 55 gives 0.
            if (ambientTemperature <= temperature) {
                estimate = 0.0;
            }
        }

        // Negative estimates are clamped to 0.
        if(estimate < 0.0) {
            estimate = 0;
        }

        if(Double.isInfinite(estimate)) {
            estimate = 0;
        }

        // The cast truncates, so 123.9 becomes 123, and a NaN estimate becomes 0.
        return (int)estimate;
    }

    boolean finishedOnSensor1 = false;
    boolean finishedOnSensor2 = false;

    /**
     * Returns early when the sensor is not cooking, so a second call does nothing. The context
     * must be a FragmentActivity.
     */
    public void finishCookingOnSensor(final Context context, Sensors mSensor) {
        if (!isCookingOnSensor(mSensor))
            return;

        if (mSensor == Sensors.Sensor1)
            this.sensor1Cooking = false;

        if (mSensor == Sensors.Sensor2)
            this.sensor2Cooking = false;

        // The session is ended before alarms are cleared and before the shared wake lock is
        // checked.
        CookingSession.Companion.endCookingSession(context, mSensor);

        setShouldTriggerLowTempAlarmForSensor(false, mSensor);
        Utilities.clearAlarmsForSensor(context, mSensor, AlarmTypes.AlarmTypeTime);
        Utilities.clearAlarmsForSensor(context, mSensor, AlarmTypes.AlarmTypeTemperature);

        // Shared resources are only let go when neither sensor is cooking: the wake lock is
        // released if held, and the screen-on flag is cleared through runOnUiThread, so it runs on
        // the UI thread whichever thread calls this method.
        if (!this.sensor1Cooking && !this.sensor2Cooking) {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }

            ((FragmentActivity) context).runOnUiThread(() -> ((FragmentActivity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
            this.isCooking = false;
            this.ignoreHighTemperatureWarning = false;
        }
        // Samples stop with the cook, so the finish (and the cancel flag) is sent here.
        Cloud.Companion.getInstance().sendToCloud(context);
    }

    /**
     * Any value other than Sensor1 returns Sensor2's title, which can be null before any cook.
     */
    public String getTitleForSensor(Sensors mSensor) {
        if (mSensor == Sensors.Sensor1) {
            return this.sensor1Title;
        }
        return this.sensor2Title;
    }

    /**
     * Returns the caller-supplied start time, or null if that sensor has never started.
     */
    public Date getStartDateForSensor(Sensors sensor)
    {
        return sensor == Sensors.Sensor1 ? sensor1TimeStarted : sensor2TimeStarted;
    }

    public int getIconForSensor(Sensors mSensor) {
        if (mSensor == Sensors.Sensor1)
            return this.iconSensor1;
        return this.iconSensor2;
    }

    public FoodType getFoodTypeForSensor(Sensors mSensor) {
        if (mSensor == Sensors.Sensor1)
            return this.sensor1FoodType;
        return this.sensor2FoodType;
    }

    /**
     * Any value other than Sensor1 or Sensor2 gives an empty string.
     */
    public String getFoodSubcategoryForSensor(Sensors mSensor) {
        if (mSensor == Sensors.Sensor1) {
            return this.sensor1FoodSubcategory;
        } else if (mSensor == Sensors.Sensor2) {
            return this.sensor2FoodSubcategory;
        } else return "";
    }

    public int getTemperatureForSensor(Sensors mSensor) {
        if (mSensor == Sensors.Sensor1)
            return this.sensor1Temperature;
        return this.sensor2Temperature;
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter the samples used for
     * estimates. It is null before the first startCooking.
     */
    public List<List<Double>> getCookingDataForSensor(Sensors mSensor) {
        if (mSensor == Sensors.Sensor1) return this.sampleSensor1;
        return this.sampleSensor2;
    }
}
