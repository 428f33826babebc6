/*
 * Tests the settings tab and what its choices change elsewhere, against a simulated Thermometer
 * holder that the main screen connects to. Before each test it clears process-wide state (the
 * local broadcast manager, Cooker, Connector, device flags, the ambient alert flag), signs in a
 * fresh account, collects the "key" of every "cp" broadcast and records every media source
 * MediaPlayer loads; after each test it destroys the cooking service and every activity built,
 * then signs out. Helpers act on whichever fragment is in rootLayout, and each action idles the
 * main looper for one second so posted work and broadcasts run. Tests cover the toggles, warning
 * limits, the temperature unit and its conversions, and the alert sound.
 */
package dk.rallara.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import dk.rallara.LoginActivity;
import dk.rallara.MainActivity;
import dk.rallara.R;
import dk.rallara.SplashScreenActivity;
import dk.rallara.Fragments.Alarms.AmbientAlarmFragment;
import dk.rallara.Fragments.Wireless.ConfigureWifiFragment;

import host.thermometer.Thermometer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import models.Device;
import models.FoodType;
import models.Sensors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import services.CookingService;
import utilities.Configuration;
import utilities.Connector;
import utilities.Cooker;
import utilities.Utilities;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Every controller built in a test, so close() can pause, stop and destroy each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The "key" extra of each "cp" broadcast, in arrival order.
     */
    private final List<String> cp = new ArrayList<>();
    /**
     * Sources handed to MediaPlayer, each reported as 600 ms long with no preparation delay.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Created lazily by ambient and destroyed in close.
     */
    private ServiceController<CookingService> service;
    private Thermometer holder;
    private MainActivity main;

    private static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

    /**
     * Looked up on each call, because tabs and back presses replace the fragment.
     */
    private Fragment shown() { return main.getSupportFragmentManager().findFragmentById(R.id.rootLayout); }

    private void tap(int id) { shown().getView().findViewById(id).performClick(); idle(); }

    private String text(int id) { return ((TextView) shown().getView().findViewById(id)).getText().toString(); }

    private void type(int id, String s) { ((EditText) shown().getView().findViewById(id)).setText(s); idle(); }

    private void tab(int id) { main.bottomNavigationView.setSelectedItemId(id); idle(); }

    @Before
    public void signedIn() throws Exception {
        // Screens other tests left open keep their receivers on the process-wide manager: start a new one.
        java.lang.reflect.Field manager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        manager.setAccessible(true);
        // Nulling the static instance makes the next getInstance build a new manager without
        // earlier receivers.
        manager.set(null, null);
        Cooker.resetInstance();
        Connector.resetInstance();
        Device.Companion.setFirmwareVersion(null);
        Device.Companion.setProbe1Connected(false);
        // Reset so each test starts with the flag false.
        application.MyApplication.ambientAlertShown = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("settings" + System.nanoTime() + "@example.com", "secret1");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { cp.add(i.getStringExtra("key")); }
        }, new IntentFilter("cp"));
        // Each source a player loads is recorded before its info is returned.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(600, 0); });
    }

    /** The holder is on; the main screen connects to it; the settings tab is chosen. */
    private void settingsTab(Thermometer.Model model) {
        holder = new Thermometer(model);
        // The holder appears before the activity is built, so the main screen can connect to it
        // during setup.
        holder.appear();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(c);
        main = c.get();
        idle();
        if (model == Thermometer.Model.WIFI) {
            // For the WIFI model the first screen is left with back and btnBLE is tapped before
            // the settings tab is chosen.
            main.onBackPressed();
            idle();
            tap(R.id.btnBLE);
        }
        tab(R.id.navigation_settings);
    }

    @After
    public void close() {
        if (service != null) service.destroy();
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        Cooker.resetInstance();
        Device.Companion.setProbe1Connected(false);
        Device.Companion.setProbe2Connected(false);
        FirebaseAuth.getInstance().signOut();
    }

    /** Sensor 1 cooks (its service running) and the holder sends an ambient reading (Celsius). */
    private void ambient(float celsius) {
        // The first call starts a Meat cook on sensor 1 and creates the service once; later calls
        // only push a new reading.
        if (service == null) {
            Cooker.getInstance().startCooking(main, Sensors.Sensor1, FoodType.Meat, "", "Roast", 60, 0, new Date(), false);
            service = Robolectric.buildService(CookingService.class).create();
        }
        holder.setAmbient(1, celsius).push();
        idle();
    }

    @Test
    public void job21_switchesDualProbeResetWifiVersionAndLogOff() throws Exception {
        settingsTab(Thermometer.Model.WIFI);
        tap(R.id.btnSkipIntro);
        tap(R.id.btnAlert);
        assertTrue(Configuration.shouldSkipIntro(main));
        assertTrue(Configuration.getAlert(main));
        assertEquals("v1.23-3.4.7", text(R.id.version));

        tap(R.id.btnDualProbe);
        // After dual probe only DUAL_PROBE_ENABLE is set; confirming the WiFi reset adds
        // WIFI_ENABLE and sets WIFI_AP_SETUP in the system flags.
        assertEquals(Thermometer.DUAL_PROBE_ENABLE, holder.configFlags());
        tap(R.id.btnResetWifi);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Thermometer.DUAL_PROBE_ENABLE | Thermometer.WIFI_ENABLE, holder.configFlags());
        assertTrue((holder.systemFlags() & Thermometer.WIFI_AP_SETUP) != 0);
        main.onBackPressed();
        idle();
        tap(R.id.btnWifi);
        assertTrue(shown() instanceof ConfigureWifiFragment);

        // A splash screen started after the WiFi set-up goes on to LoginActivity.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        screens.add(splash);
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());

        // The set-up switched to the cooking stack under a settings highlight: back to settings.
        tab(R.id.navigation_cooking);
        tab(R.id.navigation_settings);
        // restart() ends the process after relaunching; the test keeps its JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            tap(R.id.btnLogOff);
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            Thread.sleep(2500);
        } finally {
            System.setSecurityManager(null);
        }
        // Logging off finishes the main screen and starts SplashScreenActivity.
        assertTrue(main.isFinishing());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void warningFieldsKeepTheirLimitsAndTheCookingServiceWarnsByThem() {
        settingsTab(Thermometer.Model.COMFORT);
        type(R.id.txtHight, "301");
        // In Celsius, 301 is over the limit: the field reverts to 275 and a dialog states the
        // maximum of 300.
        assertEquals("275", text(R.id.txtHight));
        assertEquals("max: 300", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        type(R.id.txtHight, "");
        type(R.id.txtLow, "");
        tab(R.id.navigation_cooking);
        // An empty high field stores 275 and an empty low one stores -999.
        assertEquals(275, Configuration.getWarningHigh(main));
        assertEquals(-999, Configuration.getWarningLow(main));

        Configuration.setCelsius(main, false);
        tab(R.id.navigation_settings);
        type(R.id.txtHight, "575");
        type(R.id.txtHight, "576");
        // In Fahrenheit, 575 is accepted and 576 reverts the field to 575.
        assertEquals("575", text(R.id.txtHight));
        type(R.id.txtHight, "");
        type(R.id.txtLow, "104");
        tab(R.id.navigation_cooking);
        // An empty high field in Fahrenheit stores 527, the Fahrenheit form of 275 Celsius.
        assertEquals(527, Configuration.getWarningHigh(main));
        assertEquals(104, Configuration.getWarningLow(main));

        // The holder reads Celsius: 527 F is 275 C.
        ambient(274);
        // 274 C is below the 275 C limit, so no alarm broadcast; 276 C is above it and sends
        // "high-ambient-alarm".
        assertFalse(cp.contains("high-ambient-alarm"));
        ambient(276);
        assertTrue(cp.contains("high-ambient-alarm"));
    }

    @Test
    public void job22_unitScreenStoresTheUnitConvertsTheWarningsAndReadingsAndTargetsShowInIt() {
        settingsTab(Thermometer.Model.COMFORT);
        // A 40 C low limit becomes 104 F once the unit switches, and the 275 C high becomes 527 F.
        type(R.id.txtLow, "40");
        tap(R.id.btnSetTemperatureUnit);
        tap(R.id.fahrenheit);
        assertFalse(Configuration.getCelsius(main));
        assertEquals(527, Configuration.getWarningHigh(main));
        assertEquals(104, Configuration.getWarningLow(main));
        tap(R.id.btnBack);
        assertEquals("527", text(R.id.txtHight));
        assertEquals("104", text(R.id.txtLow));

        // Readings of 100 and 50 C show as 212 and 122 F; the 60 C target passed to startCooking
        // shows as 140 F.
        holder.setAmbient(1, 100).setCore(1, 50).push();
        Cooker.getInstance().startCooking(main, Sensors.Sensor1, FoodType.Meat, "", "Roast", 60, 0, new Date(), false);
        tab(R.id.navigation_cooking);
        assertEquals("212", text(R.id.txtProbe1Ambient));
        assertEquals("122", text(R.id.txtProbe1Core2));
        assertEquals("F", text(R.id.txtProbe1AmbientDegrees));
        tap(R.id.probe1_connected_cooking);
        assertTrue(text(R.id.degrees), text(R.id.degrees).matches("140 .* F - sensor 1"));
        tap(R.id.btnSensor1);
        assertTrue(text(R.id.degrees), text(R.id.degrees).matches("140 .* F - sensor 1"));
        assertEquals("122", text(R.id.coreTemp));
        // The change-target wheel opens on 140 F and keeps it when the app pauses and resumes.
        tap(R.id.degreesContainer);
        // The main controller pauses and resumes while the target wheel is open; setting it must
        // keep 140 F.
        screens.get(0).pause().resume();
        tap(R.id.btnSet);
        assertTrue(text(R.id.degrees), text(R.id.degrees).matches("140 .* F - sensor 1"));
    }

    @Test
    public void unitConversionsTheWarningsRestOn() {
        Context c = RuntimeEnvironment.getApplication();
        // In Celsius both calls drop the fraction, so 20.9 and 20.4 give 20.
        assertEquals(20, Utilities.convertTemeperature(c, 20.9f));
        assertEquals(20, Utilities.convertToCelsius(c, 20.4f));
        assertEquals(527, Utilities.convertToFahrenheit(275));
        assertEquals(572, Utilities.convertToFahrenheit(300));
        Configuration.setCelsius(c, false);
        // In Fahrenheit, 20 C shows as 68, and 527, 100 and 575 F give 275, 37 and 301 C with the
        // fraction dropped.
        assertEquals(68, Utilities.convertTemeperature(c, 20f));
        assertEquals(275, Utilities.convertToCelsius(c, 527));
        assertEquals(37, Utilities.convertToCelsius(c, 100));
        assertEquals(301, Utilities.convertToCelsius(c, 575));
        // The -999 "no low limit" value stays below zero when converted.
        assertTrue(Utilities.convertToCelsius(c, -999) < 0);
    }

    @Test
    public void job23_alertSoundIsPreviewedKeptAndPlayedByTheAlerts() {
        settingsTab(Thermometer.Model.COMFORT);
        // The sound in the third row (position 2) is the alarm resource, previewed exactly once on
        // tap.
        DataSource alarm = DataSource.toDataSource("android.resource://dk.rallara/" + R.raw.alarm);
        tap(R.id.tblRowChooseAlertSound);
        RecyclerView sounds = shown().getView().findViewById(R.id.sounds);
        sounds.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(List.of(alarm), played);
        tap(R.id.btnBack);
        assertEquals("Alarm", text(R.id.alertName));

        // A high ambient warning from the service opens the alarm screen, which rings.
        played.clear();
        tab(R.id.navigation_cooking);
        // With a 250 limit, an ambient reading of 260 makes the service open the alarm screen,
        // which plays the chosen sound.
        Configuration.setWarningHigh(main, 250);
        ambient(260);
        assertTrue(shown() instanceof AmbientAlarmFragment);
        assertEquals(List.of(alarm), played);
    }
}
