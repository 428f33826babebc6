/*
 * Checks the cooking rules that Cooker, CookingAlgo, CookingService, Utilities and TimeFormatter
 * apply, using one synthetic probe curve whose core rises 0.05 °C per second from 20 °C. Device's
 * static probe readings are the shared input: tests set them, and both Cooker's sampling and the
 * service's temperature updates read them. Each test starts from a reset Cooker singleton and an
 * ambient reading of 180, and most feed the curve through cookTo. The service is driven with
 * "connector" broadcasts, and the tests listen for its "cp" broadcasts to check estimates, alarm
 * firing, finishing and wake-lock release. The formatter's cycle of time formats is checked last.
 */
package utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import models.Alarm;
import models.AlarmTypes;
import models.Device;
import models.FoodType;
import models.Sensors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import services.CookingService;

/** The rules jobs 13 and 14 rest on: estimates, the five-minute rule, alarms, time formats. */
@RunWith(RobolectricTestRunner.class)
public class CookingRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A created FragmentActivity serves as the context passed to Cooker's calls.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().get();
    private Cooker cooker;

    @Before
    public void freshCooker() {
        // Cooker is a singleton; resetting it keeps one test's cooks and start times out of the
        // next.
        Cooker.resetInstance();
        cooker = Cooker.getInstance();
        // 180 matches the ambient in sample(), so the ambient reading stays constant along the
        // curve.
        Device.Companion.setProbe1AmbientTemperature(180);
    }

    /** The probe's sample at second t of a curve whose core rises 0.05 °C/s from 20 °C (raws in °C). */
    private static List<Double> sample(int t) {
        double core = 20 + 0.05 * t;
        // Laid out as seconds, five raw values, 0, core, position and ambient; at t = 100 the core
        // is 25, giving [100, 29, 25, 29, 41, 180, 0, 25, 23, 180].
        return Arrays.asList((double) t, core + 4, core, core + 4, core + 16, 180.0, 0.0, core, 23.0, 180.0);
    }

    /** The cook's first sample (its readings as the connector leaves them) then the curve up to second end. */
    private void cookTo(int end) {
        Device.Companion.setProbe1CoreTemperature(20);
        // The raws are sample(0)'s readings in thousandths (24, 20, 24, 36, 180), the form Device
        // holds them in when Cooker takes its first sample from it.
        Device.Companion.setProbe1Raw0(24000);
        Device.Companion.setProbe1Raw1(20000);
        Device.Companion.setProbe1Raw2(24000);
        Device.Companion.setProbe1Raw3(36000);
        Device.Companion.setProbe1Raw4(180000);
        cooker.addSampleSensor1(activity);
        // Later samples go straight to the Sensor1 algorithm every 10 s with 75 as the target,
        // without passing through Device.
        for (int t = 10; t <= end; t += 10) {
            CookingAlgo.Companion.getInstance(Sensors.Sensor1).addData(sample(t), 75);
        }
        // Leaves Device's core at the curve's value at end: cookTo(300) leaves 35 °C.
        Device.Companion.setProbe1CoreTemperature((float) (20 + 0.05 * end));
    }

    @Test
    public void estimateBlendsTheSensorSlopesUntilTheCoreSlopeAloneFitsTheCurve() {
        CookingAlgo algo = new CookingAlgo();
        double at300 = 0;
        for (int t = 0; t <= 900; t += 10) {
            algo.addData(sample(t), 75);
            // at300 holds the estimate right after the sample for t = 300.
            if (t == 300) at300 = algo.getEstimate(75);
        }
        // Sensor 3 rose 4.085 at 90 s, so the weighted slope (0.905 of the true one) gives way to
        // the core's by 803 s; the curve reaches 75 °C at 1100 s.
        assertEquals(300 + 40 / (0.05 * (210 + 503 * 0.905) / 713), at300, 0.5);
        // At 900 s the core is 65, and the remaining 10 °C at 0.05 °C/s takes 200 s more.
        assertEquals(1100, algo.getEstimate(75), 0.5);
    }

    @Test
    public void remainingTimeShowsOnlyFiveMinutesAfterTheStartAndNotFromAnEarlierCook() {
        cooker.startCooking(activity, Sensors.Sensor1, FoodType.Meat, "", "Roast", 75, 0, new Date(), false);
        // Right after the start, and again with 300 s of samples but a start time only moments
        // old, the result stays 0: nothing is shown before five minutes have passed since
        // sensor1TimeStarted.
        assertEquals(0, cooker.getRemainingTimeForTemperature(75, Sensors.Sensor1));
        cookTo(300);
        assertEquals(0, cooker.getRemainingTimeForTemperature(75, Sensors.Sensor1));

        // Moving the start 301 s into the past is enough: the 1157 returned matches the estimate
        // worked out in the first test from the same 300 s curve.
        cooker.sensor1TimeStarted = new Date(System.currentTimeMillis() - 301_000);
        assertEquals(1157, cooker.getRemainingTimeForTemperature(75, Sensors.Sensor1));
        // With the ambient reading down at the 75 °C target, the result falls back to 0.
        Device.Companion.setProbe1AmbientTemperature(75);
        assertEquals(0, cooker.getRemainingTimeForTemperature(75, Sensors.Sensor1));

        cooker.finishCookingOnSensor(activity, Sensors.Sensor1);
        assertEquals(0, cooker.getRemainingTimeForTemperature(75, Sensors.Sensor1));
        // The new cook started 400 s ago, past five minutes, yet with only one fresh sample the
        // earlier cook's curve is not reused and the result is still 0.
        cooker.startCooking(activity, Sensors.Sensor1, FoodType.Meat, "", "Roast", 75, 0, new Date(System.currentTimeMillis() - 400_000), false);
        Device.Companion.setProbe1AmbientTemperature(180);
        cooker.addSampleSensor1(activity);
        assertEquals(0, cooker.getRemainingTimeForTemperature(75, Sensors.Sensor1));
    }

    @Test
    public void alarmsAreKeptPerProbeAndTypeAndTheServiceFiresEachOnceThenTheFinish() {
        // Each probe and alarm type has its own saved list; Sensor2's time list holds 4 alarms.
        assertEquals(4, Utilities.getAlarmsForSensor(app, Sensors.Sensor2, AlarmTypes.AlarmTypeTime).size());
        List<Alarm> time = Utilities.getAlarmsForSensor(app, Sensors.Sensor1, AlarmTypes.AlarmTypeTime);
        time.get(0).IsSet = true;
        time.get(0).Value = 900;
        Utilities.saveAlarms(app, time, Sensors.Sensor1, AlarmTypes.AlarmTypeTime);
        List<Alarm> temperature = Utilities.getAlarmsForSensor(app, Sensors.Sensor1, AlarmTypes.AlarmTypeTemperature);
        temperature.get(1).IsSet = true;
        temperature.get(1).Value = 5;
        Utilities.saveAlarms(app, temperature, Sensors.Sensor1, AlarmTypes.AlarmTypeTemperature);
        // Saving Sensor1's temperature alarms leaves Sensor2's list unchanged.
        assertFalse(Utilities.getAlarmsForSensor(app, Sensors.Sensor2, AlarmTypes.AlarmTypeTemperature).get(1).IsSet);
        assertEquals(900, Utilities.getAlarmsForSensor(app, Sensors.Sensor1, AlarmTypes.AlarmTypeTime).get(0).Value);

        // Started 360 s ago with the 300 s curve, so the estimate is the 1157 s one; the service
        // is created only after the cook is set up.
        cooker.startCooking(activity, Sensors.Sensor1, FoodType.Meat, "", "Roast", 75, 0, new Date(System.currentTimeMillis() - 360_000), false);
        cookTo(300);
        ServiceController<CookingService> service = Robolectric.buildService(CookingService.class).create();
        List<String> heard = new ArrayList<>();
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // remainingtime broadcasts are ignored; every other one is recorded as its key,
                // index and type, with -1 for an absent extra.
                if (!"remainingtime".equals(intent.getStringExtra("key"))) {
                    heard.add(intent.getStringExtra("key") + " " + intent.getIntExtra("index", -1) + " " + intent.getIntExtra("type", -1));
                }
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, new IntentFilter("cp"));

        // Each core value is written to Device and announced with a connector update, and the main
        // looper is idled so the service handles it before the next one. The core passes 70 and 75
        // more than once, yet each alarm and the finish are heard only once.
        for (float core : new float[] {35, 50, 70.4f, 70.9f, 75, 76}) {
            Device.Companion.setProbe1CoreTemperature(core);
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("connector").putExtra("key", "temperature-updated"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 360 s in, the 1157 s estimate is within 15 minutes; 70 °C is 5 below 75.
        assertEquals(Arrays.asList("alarm 0 0", "alarm 1 1", "finished-cooking -1 -1"), heard);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 54321 shows the last core reading over the target in its title.
        assertTrue(shadowOf(notifications).getNotification(54321).extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith("76°C / 75°C"));

        cooker.finishCookingOnSensor(activity, Sensors.Sensor1);
        // Finishing the cook clears the probe's saved alarms.
        assertFalse(Utilities.getAlarmsForSensor(app, Sensors.Sensor1, AlarmTypes.AlarmTypeTime).get(0).IsSet);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        service.destroy();
    }

    @Test
    public void timeRunningOutOnOneProbeFinishesOnlyThatProbeAndBothFinishedLetTheWakeLockGo() {
        cooker.startCooking(activity, Sensors.Sensor2, FoodType.Meat, "", "Bread", 90, 0, new Date(), false);
        // The latest wake lock after the first cook starts; keeping the reference lets the end of
        // the test check that same lock.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // Probe 1's cook started 1200 s ago on the 300 s curve; probe 2 has no samples and a core
        // of 40.
        cooker.startCooking(activity, Sensors.Sensor1, FoodType.Meat, "", "Roast", 75, 0, new Date(System.currentTimeMillis() - 1_200_000), false);
        cookTo(300);
        Device.Companion.setProbe2CoreTemperature(40);
        ServiceController<CookingService> service = Robolectric.buildService(CookingService.class).create();
        List<Integer> finished = new ArrayList<>();
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("finished-cooking".equals(intent.getStringExtra("key"))) finished.add(intent.getIntExtra("sensor", -1));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, new IntentFilter("cp"));

        // 1200 s in, probe 1's 1157 s estimate has run out; probe 2 is at 40 of its 90.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("connector").putExtra("key", "temperature-updated"));
        shadowOf(Looper.getMainLooper()).idle();
        // One update finishes only Sensor1, reported by its ordinal in the sensor extra, and
        // leaves probe 2's core reading as it was.
        assertEquals(Arrays.asList(Sensors.Sensor1.ordinal()), finished);
        assertEquals(40f, Device.Companion.getProbe2CoreTemperature(), 0f);

        cooker.finishCookingOnSensor(activity, Sensors.Sensor1);
        cooker.finishCookingOnSensor(activity, Sensors.Sensor2);
        // Once both probes are finished, the lock is no longer held.
        assertFalse(wakeLock.isHeld());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        service.destroy();
    }

    @Test
    public void finishTimeCyclesThroughClockRemainingAndTwelveHourFormats() {
        TimeFormatter formatter = new TimeFormatter(app);
        Calendar oneOClock = Calendar.getInstance();
        oneOClock.set(2024, Calendar.MAY, 1, 13, 5);
        // 5,430,500 ms is 90 min 30.5 s, so the remaining time still shows as 1h30m after the few
        // ms the test takes before formatting.
        Date inOneAndAHalfHours = new Date(System.currentTimeMillis() + 5_430_500L);
        // A stored format name the formatter does not know leaves it starting at the 24-hour clock
        // format, as the first assertion shows.
        Configuration.setTimeRemainingFormat(app, "A_RENAMED_FORMAT");

        assertEquals("13:05", formatter.format(oneOClock.getTime()).toString());
        // Each toggle moves to the next format: the clock, then the time remaining, then 12-hour
        // with the AM/PM mark first, then back to the clock.
        formatter.toggleTimeFormat();
        assertEquals("1h30m", formatter.format(inOneAndAHalfHours).toString());
        formatter.toggleTimeFormat();
        assertEquals("PM 01:05", formatter.format(oneOClock.getTime()).toString());
        formatter.toggleTimeFormat();
        assertEquals("13:05", formatter.format(oneOClock.getTime()).toString());
    }
}
