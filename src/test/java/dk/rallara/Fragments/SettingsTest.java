package dk.rallara.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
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

    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<String> cp = new ArrayList<>();
    private final List<DataSource> played = new ArrayList<>();
    private ServiceController<CookingService> service;
    private MainActivity main;

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private View top() { return main.getSupportFragmentManager().findFragmentById(R.id.rootLayout).getView(); }

    private void tap(int id) { top().findViewById(id).performClick(); idle(); }

    private String text(int id) { return ((TextView) top().findViewById(id)).getText().toString(); }

    private void type(int id, String s) { ((EditText) top().findViewById(id)).setText(s); idle(); }

    @Before
    public void signedInOnTheSettingsTab() {
        Cooker.resetInstance();
        Connector.resetInstance();
        Device.Companion.setProbe1Connected(false);
        application.MyApplication.ambientAlertShown = false;
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("settings" + System.nanoTime() + "@example.com", "secret1");
        idle();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { cp.add(i.getStringExtra("key")); }
        }, new IntentFilter("cp"));
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(600, 0); });
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(c);
        main = c.get();
        main.bottomNavigationView.setSelectedItemId(R.id.navigation_settings);
        idle();
    }

    @After
    public void close() {
        if (service != null) service.destroy();
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        Cooker.resetInstance();
        FirebaseAuth.getInstance().signOut();
    }

    /** The holder reports an ambient reading (Celsius) while sensor 1 cooks; the service checks its warnings. */
    private void ambient(float celsius) {
        if (!Cooker.getInstance().isCookingOnSensor(Sensors.Sensor1)) {
            Cooker.getInstance().startCooking(main, Sensors.Sensor1, FoodType.Meat, "", "Roast", 60, 0, new Date(), false);
            service = Robolectric.buildService(CookingService.class).create();
        }
        Device.Companion.setProbe1AmbientTemperature(celsius);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("connector").putExtra("key", "temperature-updated"));
        idle();
    }

    @Test
    public void job21_switchesAreKeptSkipIntroTakesEffectVersionShowsAndLogOffReturnsToTheStart() throws Exception {
        tap(R.id.btnSkipIntro);
        tap(R.id.btnAlert);
        assertTrue(Configuration.shouldSkipIntro(main));
        assertTrue(Configuration.getAlert(main));
        assertEquals("vnc-3.4.7", text(R.id.version));

        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class);
        screens.add(splash);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        splash.setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(LoginActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());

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
        assertTrue(main.isFinishing());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void warningFieldsKeepTheirLimitsAndTheCookingServiceWarnsByThem() {
        type(R.id.txtHight, "301");
        assertEquals("275", text(R.id.txtHight));
        assertEquals("max: 300", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        type(R.id.txtHight, "");
        type(R.id.txtLow, "");
        main.bottomNavigationView.setSelectedItemId(R.id.navigation_cooking);
        idle();
        assertEquals(275, Configuration.getWarningHigh(main));
        assertEquals(-999, Configuration.getWarningLow(main));

        Configuration.setCelsius(main, false);
        main.bottomNavigationView.setSelectedItemId(R.id.navigation_settings);
        idle();
        type(R.id.txtHight, "575");
        type(R.id.txtHight, "576");
        assertEquals("575", text(R.id.txtHight));
        type(R.id.txtHight, "");
        type(R.id.txtLow, "104");
        main.bottomNavigationView.setSelectedItemId(R.id.navigation_cooking);
        idle();
        assertEquals(527, Configuration.getWarningHigh(main));
        assertEquals(104, Configuration.getWarningLow(main));

        // 104 F is 40 C: a reading that reached it and falls below warns low; 527 F is 275 C.
        ambient(39);
        ambient(45);
        assertFalse(cp.contains("low-ambient-alarm"));
        ambient(39);
        assertTrue(cp.contains("low-ambient-alarm"));
        ambient(274);
        assertFalse(cp.contains("high-ambient-alarm"));
        ambient(276);
        assertTrue(cp.contains("high-ambient-alarm"));
    }

    @Test
    public void job22_unitScreenStoresTheUnitConvertsTheWarningsAndReadingsAndTargetsShowInIt() {
        type(R.id.txtLow, "40");
        tap(R.id.btnSetTemperatureUnit);
        tap(R.id.fahrenheit);
        assertFalse(Configuration.getCelsius(main));
        assertEquals(527, Configuration.getWarningHigh(main));
        assertEquals(104, Configuration.getWarningLow(main));
        tap(R.id.btnBack);
        assertEquals("527", text(R.id.txtHight));
        assertEquals("104", text(R.id.txtLow));

        Device.Companion.setProbe1Connected(true);
        Device.Companion.setProbe1AmbientTemperature(100);
        Device.Companion.setProbe1CoreTemperature(50);
        Cooker.getInstance().startCooking(main, Sensors.Sensor1, FoodType.Meat, "", "Roast", 60, 0, new Date(), false);
        main.bottomNavigationView.setSelectedItemId(R.id.navigation_cooking);
        idle();
        assertEquals("212", text(R.id.txtProbe1Ambient));
        assertEquals("122", text(R.id.txtProbe1Core2));
        assertEquals("F", text(R.id.txtProbe1AmbientDegrees));
        tap(R.id.probe1_connected_cooking);
        assertTrue(text(R.id.degrees), text(R.id.degrees).startsWith("140 ") && text(R.id.degrees).contains(" F"));
        tap(R.id.btnSensor1);
        assertTrue(text(R.id.degrees), text(R.id.degrees).startsWith("140 ") && text(R.id.degrees).contains(" F"));
        assertEquals("122", text(R.id.coreTemp));
    }

    @Test
    public void unitConversionsTheWarningsRestOn() {
        assertEquals(20, Utilities.convertTemeperature(main, 20.9f));
        assertEquals(20, Utilities.convertToCelsius(main, 20.4f));
        assertEquals(527, Utilities.convertToFahrenheit(275));
        assertEquals(572, Utilities.convertToFahrenheit(300));
        assertEquals(-1766, Utilities.convertToFahrenheit(-999));
        Configuration.setCelsius(main, false);
        assertEquals(68, Utilities.convertTemeperature(main, 20f));
        assertEquals(275, Utilities.convertToCelsius(main, 527));
        assertEquals(37, Utilities.convertToCelsius(main, 100));
        assertEquals(301, Utilities.convertToCelsius(main, 575));
    }

    @Test
    public void job23_alertSoundIsPreviewedKeptAndPlayedByTheAlerts() {
        DataSource alarm = DataSource.toDataSource("android.resource://dk.rallara/" + R.raw.alarm);
        tap(R.id.tblRowChooseAlertSound);
        RecyclerView sounds = top().findViewById(R.id.sounds);
        sounds.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(List.of(alarm), played);
        tap(R.id.btnBack);
        assertEquals("Alarm", text(R.id.alertName));

        // A high ambient warning from the service opens the alarm screen, which rings.
        played.clear();
        main.bottomNavigationView.setSelectedItemId(R.id.navigation_cooking);
        idle();
        Configuration.setWarningHigh(main, 250);
        ambient(260);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.rootLayout) instanceof dk.rallara.Fragments.Alarms.AmbientAlarmFragment);
        assertEquals(List.of(alarm), played);
    }
}
