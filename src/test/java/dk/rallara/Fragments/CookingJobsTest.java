/*
 * Drives the app's cooking screens end to end under Robolectric against a simulated holder with
 * two probes, by tapping, dragging and answering dialogs through small helpers. Each test then
 * checks the screen text against the Cooker and Connector singletons, the stored CookingSession
 * and the started service. Setup resets the shared singletons and Device flags, makes the holder
 * appear and builds MainActivity, so every test starts on the probe list with both probes
 * reporting. quickCook is the common way to start a cook, and it builds CookingService only once
 * per test. Time moves only when idle advances the main looper; the wall clock and java.util.Date
 * are handled separately where a test reads them.
 */
package dk.rallara.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;

import dk.rallara.Fragments.Alarms.ViewAlarmFragment;
import dk.rallara.MainActivity;
import dk.rallara.R;

import host.thermometer.Thermometer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import models.Activity;
import models.Device;
import models.FoodType;
import models.Sensors;
import models.User;
import models.structs.CookingSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import providers.DataProvider;

import services.CookingService;

import utilities.Connector;
import utilities.Cooker;
import utilities.TimeFormatter;

/** Jobs 12, 13, 14 with 24, 16 and 17 from the probe list tab, the thermometer stand-in as the holder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CookingJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Simulated thermometer: setCore and setAmbient take the probe number and degrees, and push
     * sends the current readings to the app.
     */
    private Thermometer holder;
    private ActivityController<MainActivity> main;
    /**
     * Stays null until the first quickCook; close destroys it only if it was built.
     */
    private ServiceController<CookingService> service;
    private MainActivity a;

    @Before
    public void holderOnAndProbeListShown() {
        // Granted up front so the app scans and connects without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The singletons and Device flags outlive a test, so they are cleared before this test's
        // holder appears.
        Connector.resetInstance();
        Cooker.resetInstance();
        Device.Companion.setFirmwareVersion(null);
        Device.Companion.setProbe1Connected(false);
        Device.Companion.setProbe2Connected(false);
        // Probe 1 starts at core 30 and ambient 180, probe 2 at core 25 and ambient 170; later
        // assertions expect these values on screen ("30", "180", "25").
        holder = new Thermometer(Thermometer.Model.COMFORT).setTemperatureFormat(20)
                .setCore(1, 30).setAmbient(1, 180).setCore(2, 25).setAmbient(2, 170);
        holder.appear();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        a = main.get();
        // Two seconds of looper time let the app find the holder and show the connected tiles.
        idle(2000);
    }

    @After
    public void close() {
        // The activity is taken through its full lifecycle, and the probe flags are cleared so the
        // next test class starts with no probes.
        main.pause().stop().destroy();
        if (service != null) service.destroy();
        Device.Companion.setProbe1Connected(false);
        Device.Companion.setProbe2Connected(false);
    }

    @Test
    public void job12_cooksAreSetUpFromTheProbeTilesThroughTheFoodScreensAndStarted() {
        tap(R.id.probe1_connected_not_cooking);
        tap(app.getString(R.string.meat));
        tap(R.id.beef);
        // A meat choice such as beef hides the bake-at option, which only bakery items show.
        assertEquals(View.GONE, a.findViewById(R.id.bakeAt).getVisibility());
        tap(R.id.visual);
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
        tap(R.id.btnSet);
        // The visual page chosen sets both the title and the target, here Medium at 59.
        assertEquals("Medium", text(R.id.title));
        assertEquals("59 degrees C", text(R.id.temperatureTitle));
        tap(R.id.btnBack);
        tap(R.id.btnBack);
        tap(R.id.preselect);
        tap(R.id.mediumRare);
        assertEquals("Medium rare", text(R.id.title));
        tap(R.id.btnTemperature);
        // Away to another tab and back: the wheel's view is made again and still ends at 350.
        tap(R.id.navigation_settings);
        tap(R.id.navigation_cooking);
        // Three hundred rows runs the wheel past its end, and the set target is 350.
        drag(R.id.temperatureWheel, 300, 40);
        tap(R.id.btnSet);
        assertEquals("350 degrees C", text(R.id.temperatureTitle));
        tap(R.id.btnTemperature);
        // From 350, dragging 294 rows down gives 350 − 294 = 56, so each row is one degree.
        drag(R.id.temperatureWheel, -294, 40);
        tap(R.id.btnSet);
        assertEquals("56 degrees C", text(R.id.temperatureTitle));
        tap(R.id.btnStart);
        assertEquals("56 degrees C - sensor 1", text(R.id.degrees));
        tap(R.id.btnFinishCooking);
        yes();

        // Finishing the setup stores a session per sensor with the title, target and category, and
        // asks the system to start CookingService.
        CookingSession session = CookingSession.Companion.getCookingSession(app, Sensors.Sensor1);
        assertEquals("Medium rare", session.getSensorTitle());
        assertEquals(56, session.getSensorTemperature());
        assertEquals("Meat", session.getFoodCategory());
        assertEquals(CookingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        tap(R.id.btnBackBtn2);
        assertEquals("Meat", text(R.id.txtType1));

        tap(R.id.probe2_connected_not_cooking);
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(1);
        tap(app.getString(R.string.bakery));
        tap(R.id.ryeBread);
        // Bakery items hide the preset list and offer a single bake-at temperature instead.
        assertEquals(View.GONE, a.findViewById(R.id.preselect).getVisibility());
        assertEquals("Bake at 97 °C", text(R.id.bakeAtTitle));
        tap(R.id.bakeAt);
        tap(R.id.btnFinishCooking);
        yes();
        // Probe 2's cook is registered in Cooker with the bake-at target and the bakery type.
        assertEquals(97, Cooker.getInstance().getTemperatureForSensor(Sensors.Sensor2));
        assertEquals(FoodType.Bakery, Cooker.getInstance().getFoodTypeForSensor(Sensors.Sensor2));
        assertEquals("Bakery", CookingSession.Companion.getCookingSession(app, Sensors.Sensor2).getSensorTitle());
    }

    @Test
    public void job13_theCookShowsLiveReadingsAndItsFinishTimeAndIsRenamedRetargetedSwitchedAndFinished() throws Exception {
        // Probe 2 gets a bakery quick start (page 1) and probe 1 a meat one (page 0), both at the
        // wheel's preset 70.
        quickCook(R.id.probe2_connected_not_cooking, 1);
        tap(R.id.btnBackBtn2);
        quickCook(R.id.probe1_connected_not_cooking, 0);
        Cooker cooker = Cooker.getInstance();
        long start = cooker.getStartDateForSensor(Sensors.Sensor1).getTime();
        // The core rises 0.05 °C a second, sampled just after each whole second of the app's clock.
        for (int s = 1; s <= 3; s++) {
            if (s == 3) {
                assertEquals(View.VISIBLE, a.findViewById(R.id.loader).getVisibility());
                // Five minutes on: Robolectric's clock does not move java.util.Date, which the rule reads.
                cooker.sensor1TimeStarted = new Date(start - 300_000);
            }
            // Sleeps on the wall clock until 50 ms past the s-th second after the cook's start, so
            // each sample lands in its own second.
            Thread.sleep(Math.max(0, start + s * 1000 + 50 - System.currentTimeMillis()));
            // Core readings of 30.05, 30.10 and 30.15 give a steady rise for the estimate to work
            // from.
            holder.setCore(1, 30 + 0.05f * s).push();
            idle(100);
        }
        // The local start is moved back with the Cooker's so the expected finish time is computed
        // from the same instant.
        start -= 300_000;
        // The readout shows whole degrees, so 30.15 appears as 30.
        assertEquals("30", text(R.id.coreTemp));
        assertEquals("180", text(R.id.ambientTemp));
        int remaining = cooker.getRemainingTimeForTemperature(70, Sensors.Sensor1);
        // 3 s + (70 - 30.15) / (0.905 × 0.05), give or take a late sample
        assertTrue(String.valueOf(remaining), remaining > 700 && remaining < 1400);
        // The shown finish time is the shifted start plus the remaining seconds, formatted the way
        // the app formats it.
        assertEquals(new TimeFormatter(a).format(new Date(start + remaining * 1000L)).toString(), text(R.id.remainingTime));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.loader).getVisibility());
        Notification progress = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(54321);
        // The notification's progress is the elapsed 303 s (300 shifted plus 3 sampled) as a
        // percentage of the remaining time: with 1000 s remaining that is 30, with a tolerance of
        // 1.
        assertEquals(303 * 100 / remaining, progress.extras.getInt(Notification.EXTRA_PROGRESS), 1);
        tap(R.id.remainingTimeContainer);
        // A tap switches the finish time to a countdown in hours and minutes.
        assertTrue(text(R.id.remainingTime).matches("0h\\d\\dm"));

        tap(R.id.btnSetTitleBtn);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Sunday roast");
        yes();
        assertEquals("Sunday roast", text(R.id.barTitle));
        // From the current 70, two rows up sets 72 on sensor 1.
        tap(R.id.degreesContainer);
        drag(R.id.temperatureWheel, 2, 40);
        tap(R.id.btnSet);
        assertEquals("72 degrees C - sensor 1", text(R.id.degrees));

        // Switching to sensor 2 shows its own cook; the loader is visible because that probe has
        // no rising samples yet.
        tap(R.id.btnSensor2);
        assertEquals("Bakery - Quick start", text(R.id.barTitle));
        assertEquals("25", text(R.id.coreTemp));
        assertEquals(View.VISIBLE, a.findViewById(R.id.loader).getVisibility());
        // Set without a drag keeps the preset 70.
        tap(R.id.degreesContainer);
        tap(R.id.btnSet);
        assertEquals("70 degrees C - sensor 2", text(R.id.degrees));
        assertEquals(70, cooker.getTemperatureForSensor(Sensors.Sensor2));
        assertEquals(72, cooker.getTemperatureForSensor(Sensors.Sensor1));
        // Finishing sensor 2 removes its session and frees its tile, while sensor 1 keeps cooking.
        tap(R.id.btnFinishCooking);
        yes();
        assertFalse(cooker.isCookingOnSensor(Sensors.Sensor2));
        assertNull(CookingSession.Companion.getCookingSession(app, Sensors.Sensor2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.probe2_connected_not_cooking).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.probe1_connected_cooking).getVisibility());
    }

    @Test
    public void job14and24_alarmsAreAddedListedDeletedFireOnTheProbeListAndOpenFromSettings() {
        quickCook(R.id.probe1_connected_not_cooking, 0);
        // Two alerts are added, one degree-based and one time-based; the list then shows one row
        // per alert by name.
        tap(R.id.btnAddAlert);
        tap(app.getString(R.string.add_alert_4));
        ((TextView) a.findViewById(R.id.txtName)).setText("Baste");
        ((TextView) a.findViewById(R.id.txtDescription)).setText("Turn it");
        drag(R.id.numbers, 2, 26);
        tap(R.id.btnDone);
        tap(app.getString(R.string.add_alert_3));
        drag(R.id.minutes, 9, 26);
        tap(R.id.btnDone);
        assertNotNull(find("5 degrees before"));

        // The edit button belongs to the list row, so the row is found by walking up from its
        // text.
        row("10 min before").findViewById(R.id.btnEdit).performClick();
        idle(100);
        assertEquals("10 min before", text(R.id.txtName));
        tap(R.id.btnDelete);
        yes();
        assertNull(find("10 min before"));
        tap(R.id.btnDone);
        // With only the degree alert left, the temperature alarm indicator shows and the time one
        // does not.
        assertEquals(View.VISIBLE, a.findViewById(R.id.alarm1TempView).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.alarm1View).getVisibility());

        // 65.4 is 4.6 below the target of 70, within the alert's 5 degrees, so the alarm screen
        // replaces the probe list.
        holder.setCore(1, 65.4f).push();
        idle(100);
        assertTrue(screen() instanceof ViewAlarmFragment);
        // The shown name wraps onto two lines; text compares literally, while find treats line
        // breaks as spaces.
        assertEquals("5 degrees\nbefore", text(R.id.txtName));
        assertEquals("Baste\nTurn it", text(R.id.txtDescription));
        tap(R.id.btnOK);

        // Settings lists alerts per sensor: sensor 1 has the one kept, sensor 2 has none.
        tap(R.id.navigation_settings);
        tap(R.id.btnAlerts);
        tap(R.id.sensor1);
        assertNotNull(find("5 degrees before"));
        tap(R.id.btnDone);
        tap(R.id.sensor2);
        assertNull(find("5 degrees before"));
    }

    @Test
    public void job16_theGraphDrawsTheConnectorsLogRefreshesAndALongPressSharesTheRawData() throws Exception {
        quickCook(R.id.probe1_connected_not_cooking, 0);
        holder.setCore(1, 31).push();
        idle(100);
        tap(R.id.ambientTempContainer);
        // The ambient graph ends at the holder's ambient of 180.
        assertEquals(180f, curve().get(curve().size() - 1).getY(), 0.01);
        tap(R.id.btnBack);
        tap(R.id.coreView);
        List<Entry> drawn = curve();
        // The core graph draws one point per entry in the Connector's probe 1 log, ending at the
        // 31 just pushed.
        assertEquals(Connector.getInstance().probe1TempLog.size(), drawn.size());
        assertEquals(31f, drawn.get(drawn.size() - 1).getY(), 0.01);

        // The user leaves the app and comes back: the graph goes on refreshing.
        main.pause().stop().restart().resume();
        holder.setCore(1, 32).push();
        // Waits up to 50 × 100 ms of wall time, idling the looper each round, until the graph
        // gains a point.
        for (int i = 0; i < 50 && curve().size() == drawn.size(); i++) {
            Thread.sleep(100);
            idle(10);
        }
        // The new point comes right after the last one drawn before the restart.
        assertEquals(32f, curve().get(drawn.size()).getY(), 0.01);

        long t = SystemClock.uptimeMillis();
        // A down event with no up, followed by five seconds of looper time, acts as a long press.
        a.findViewById(R.id.chart1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        idle(5000);
        // The share goes through a chooser, which carries the send intent in EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("RallaRa raw data for quick start", share.getStringExtra(Intent.EXTRA_SUBJECT));
        List<String> rows = Files.readAllLines(Paths.get(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        assertEquals("time 0 1 2 3 4 estimate core target position", rows.get(0));
        // One header row and two sample rows; in the header, index 7 is core and index 8 is
        // target.
        assertEquals(3, rows.size());
        String[] last = rows.get(2).split(" ");
        assertEquals(32, Double.parseDouble(last[7]), 0.01);
        assertEquals("70", last[8]);
    }

    @Test
    public void job17_theTargetReachedShowsFoodDoneAndTheActivityIsSavedAndListedInTheProfile() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // A fresh address each run, from nanoTime, keeps account creation from colliding with
        // earlier users.
        auth.createUserWithEmailAndPassword("cook" + System.nanoTime() + "@example.com", "secret1");
        idle(100);
        User user = new User();
        user.setId(auth.getCurrentUser().getUid());
        user.setName("Ann");
        // The user record is stored so that the finished cook can be saved as that user's
        // activity.
        new DataProvider().createOrUpdateUser(user, u -> { });
        quickCook(R.id.probe1_connected_not_cooking, 0);
        holder.setCore(1, 55).push();
        idle(100);
        // Reaching the target of 70 shows the food-done screen and stops the cook on sensor 1.
        holder.setCore(1, 70).push();
        idle(100);
        assertEquals(app.getString(R.string.your_food_is_done), text(R.id.title));
        assertFalse(Cooker.getInstance().isCookingOnSensor(Sensors.Sensor1));

        // Creating the activity switches the bottom navigation to the activities tab, where the
        // new entry is listed.
        tap(R.id.btnCreateNewActivity);
        idle(500);
        assertEquals(R.id.navigation_activities, a.bottomNavigationView.getSelectedItemId());
        assertNotNull(find("Meat - Quick start"));
        List<Object> got = new ArrayList<>();
        DataProvider data = new DataProvider();
        // Each callback result is appended, so the activity list is at index 0 and the cooking
        // data at index 1.
        data.getActivities(user.getId(), got::add);
        idle(100);
        Activity saved = ((List<Activity>) got.get(0)).get(0);
        assertEquals(70, saved.getTemperature());
        assertEquals("Meat", saved.getFoodCategory());
        assertEquals(180, saved.getAvgAmbientTemperature());
        data.getActivityCookingData(saved, got::add);
        idle(100);
        // The cooking data is JSON rows of numbers: two samples, the last with core 70 in column
        // 7.
        double[][] samples = new Gson().fromJson(new String((byte[]) got.get(1)), double[][].class);
        assertEquals(2, samples.length);
        assertEquals(70, samples[1][7], 0.01);
    }

    /** Quick start from a probe's tile: the food type page, the wheel's preset 70 °C, Start, Yes; the system runs the service. */
    private void quickCook(int tile, int foodTypePage) {
        tap(tile);
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(foodTypePage);
        tap(R.id.btnQuickStart);
        tap(R.id.btnSet);
        tap(R.id.btnFinishCooking);
        yes();
        Intent started = shadowOf(app).getNextStartedService();
        // Each call consumes the next started-service intent, but the service is built only from
        // the first; Robolectric does not run started services by itself.
        if (service == null) service = Robolectric.buildService(CookingService.class, started).create().startCommand(0, 1);
    }

    private List<Entry> curve() {
        // The curve is the first data set of chart1's line data.
        return ((LineDataSet) ((LineChart) a.findViewById(R.id.chart1)).getData().getDataSets().get(0)).getValues();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given milliseconds, running every task that
        // falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void tap(int id) {
        a.findViewById(id).performClick();
        // The 100 ms lets work posted by the click run before the next step.
        idle(100);
    }

    /** Taps the text as a finger does: the nearest view around it that takes taps. */
    private void tap(String text) {
        View v = find(text);
        // Climbs parents until one has a click listener, as a tap on text inside a clickable
        // container would.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle(100);
    }

    private static void yes() {
        // Confirms whichever alert dialog was shown last.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** A finger drags the wheel up by whole rows (the wheel's rows are 1.8 times its text size). */
    private void drag(int id, int rows, float textSp) {
        View wheel = a.findViewById(id);
        // Each row is rounded separately so drags move whole rows: at density 1, 40 sp is 40 px,
        // 1.8 × 40 = 72, and 2 rows = 144 px.
        float dy = rows * Math.round(1.8f * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSp, wheel.getResources().getDisplayMetrics()));
        long t = SystemClock.uptimeMillis();
        // Down, a move upward by dy half a second later, then up at the same point, spaced like a
        // slow finger drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 200, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 20, 200 - dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 20, 200 - dy, 0));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Fragment screen() {
        // The fragment shown in the main container.
        return a.getSupportFragmentManager().findFragmentById(R.id.rootLayout);
    }

    private View row(String text) {
        View v = find(text);
        // Returns the ListView's direct child, which is the whole row holding the text.
        while (!(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private View find(String text) {
        // Line breaks become spaces on both sides, so callers can write wrapped text on one line.
        return find(a.findViewById(R.id.rootLayout), text.replace('\n', ' '));
    }

    private static View find(View v, String text) {
        // Only shown views match; the search is depth-first and returns the first match in child
        // order, or null.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().replace('\n', ' ')) && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
