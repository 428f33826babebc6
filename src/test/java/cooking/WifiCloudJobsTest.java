/*
 * Robolectric tests of the Wi-Fi model. They cover the info pages shown once and the connection
 * choice, the Wi-Fi set-up through the holder's access point with its manual fallback, and a
 * signed-in cook mirrored through the realtime database to a second launch of the app. Readings
 * reach the screen from Bluetooth pushes or, with Wi-Fi chosen, from the holder's cloud uploads.
 * Helpers find the fragment in the root layout, tap its views and idle. send writes a map under
 * the account key with a fresh updated stamp, and pause sleeps in real time for work the set-up
 * screen runs on its own threads.
 */
package cooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import dk.rallara.Fragments.Alarms.ViewAlarmFragment;
import dk.rallara.Fragments.Cloud.CloudFragment;
import dk.rallara.Fragments.ProbeListFragment;
import dk.rallara.Fragments.SettingsFragment;
import dk.rallara.Fragments.Wireless.ChooseSetupFragment;
import dk.rallara.Fragments.Wireless.ConfigureWifiFragment;
import dk.rallara.Fragments.Wireless.ManualWiFiSetupFragment;
import dk.rallara.Fragments.Wireless.WirelessInfoPages;
import dk.rallara.R;

import host.thermometer.Thermometer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.Alarm;
import models.AlarmTypes;
import models.Device;
import models.FoodType;
import models.Sensors;
import models.UserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;

import services.CookingService;
import utilities.Cloud;
import utilities.Configuration;
import utilities.Connector;
import utilities.Cooker;
import utilities.Utilities;

/** Jobs 10, 11 and 19: the Wi-Fi model's connection choice and set-up, readings through the cloud, the cloud mirror. */
@RunWith(RobolectricTestRunner.class)
public class WifiCloudJobsTest extends HolderTestBase {

    /**
     * Flags of a holder already joined to a home network and the cloud, so Wi-Fi readings flow
     * with no set-up.
     */
    private static final int ON_HOME_NETWORK = Thermometer.WIFI_ON | Thermometer.WIFI_AP_SETUP | Thermometer.WIFI_CONNECTED | Thermometer.WIFI_CLOUD;

    private UserPreferences preferences;

    @Before
    public void celsiusSignedOut() {
        // Each test starts in Celsius and signed out. The after method signs out again and clears
        // the static Device values a holder or cook leaves behind.
        preferences = new UserPreferences(app);
        Configuration.setCelsius(app, true);
        FirebaseAuth.getInstance().signOut();
    }

    @After
    public void signedOutNoHolderLeft() {
        FirebaseAuth.getInstance().signOut();
        Device.Companion.setFirmwareVersion(null);
        Device.Companion.setProbe1Connected(false);
        Device.Companion.setProbe2Connected(false);
    }

    @Test
    public void wifiModelShowsTheInfoPagesOnceThenUsesTheCloudOrBluetooth() {
        Thermometer holder = new Thermometer(Thermometer.Model.WIFI).setProbeId(1, "A10001").setProbeId(2, "A10002")
                .setSystemFlags(ON_HOME_NETWORK).setCore(1, 40);
        holder.appear();
        launch();
        assertEquals(Connector.Model.WiFi, Connector.getInstance().model);
        // With hideWirelessInfoPages not yet set, the Wi-Fi model opens the info pages first.
        assertTrue(top() instanceof WirelessInfoPages);
        // Turned while the pages show: the pages the pager restores still lead on.
        main.recreate();
        idle(1);
        // The pages fragment after recreation. The pager moves to its second page, and each child
        // page whose OK container is visible gets its OK clicked, whatever position it holds.
        Fragment pages = top();
        ((ViewPager) find(R.id.viewPager)).setCurrentItem(1);
        idle(1);
        for (Fragment page : pages.getChildFragmentManager().getFragments()) {
            if (page.requireView().findViewById(R.id.btnOkContainer).getVisibility() == View.VISIBLE) {
                page.requireView().findViewById(R.id.btnOk).performClick();
            }
        }
        idle(1);
        // OK stores hideWirelessInfoPages and leads on to the connection choice.
        assertTrue(preferences.getHideWirelessInfoPages());
        assertTrue(top() instanceof ChooseSetupFragment);

        // Wi-Fi: the readings come from the holder's cloud documents; Bluetooth packets are left aside.
        tap(R.id.btnWifi);
        assertEquals(Connector.ConnectionType.WIFI, Connector.getInstance().selectedConnectionType);
        // 63 goes only to the cloud and 70 only over Bluetooth. With Wi-Fi chosen, the screen
        // shows 63.
        holder.setCore(1, 63).upload().setCore(1, 70).push();
        idle(1);
        assertEquals("63", text(R.id.txtProbe1Core2));

        // Reset Wi-Fi in the settings offers the choice again, now without the info pages.
        main.get().bottomNavigationView.setSelectedItemId(R.id.navigation_settings);
        idle(1);
        assertTrue(top() instanceof SettingsFragment);
        tap(R.id.btnResetWifi);
        // Confirming the reset returns to the choice, without the info pages since they were
        // hidden above.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        assertTrue(top() instanceof ChooseSetupFragment);
        // Choosing Bluetooth now opens the probe list, and a Bluetooth push of 66 shows there.
        tap(R.id.btnBLE);
        assertTrue(top() instanceof ProbeListFragment);
        holder.setCore(1, 66).push();
        idle(1);
        assertEquals("66", text(R.id.txtProbe1Core2));
    }

    @Test
    public void wifiSetUpFallsBackToManualThenJoinsTheHolderAndReadsTheCloud() {
        // Info pages off and Wi-Fi not configured, so choosing Wi-Fi opens the set-up screen.
        preferences.setHideWirelessInfoPages(true);
        preferences.setWifiConfigured(false);
        Thermometer holder = new Thermometer(Thermometer.Model.WIFI).setProbeId(1, "B11001").setProbeId(2, "B11002");
        holder.appear();
        launch();
        tap(R.id.btnWifi);
        assertTrue(top() instanceof ConfigureWifiFragment);
        // At this point the holder reports Wi-Fi on and access point set-up, but neither connected
        // nor cloud.
        assertEquals(Thermometer.WIFI_ON | Thermometer.WIFI_AP_SETUP, holder.systemFlags());

        // The system does not find the holder's access point in time: the manual set-up.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Tapping configure registers one network callback. only asserts there is exactly one
        // before the test reports it unavailable.
        tap(R.id.btnConfigureWifi);
        only(shadowOf(connectivity).getNetworkCallbacks()).onUnavailable();
        idle(1);
        assertTrue(top() instanceof ManualWiFiSetupFragment);
        tap(R.id.btnOpenWifiSettings);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main.get()).getNextStartedActivity().getAction());

        // Back and again: the system joins the access point; the holder's set-up page opens.
        tap(R.id.btnBack);
        tap(R.id.btnConfigureWifi);
        // This time the callback is handed an available network, and the set-up page loads in the
        // screen's web view.
        only(shadowOf(connectivity).getNetworkCallbacks()).onAvailable(ShadowNetwork.newInstance(7));
        idle(1);
        WebView page = (WebView) find(R.id.webView);
        assertEquals("http://192.168.2.1/wifi", shadowOf(page).getLastLoadedUrl());

        // The user saves the home network on that page; the holder joins it and says so.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://192.168.2.1/wifisave");
        // The holder now reports connected and cloud. The loop allows up to 100 pauses of 50 ms,
        // about 5 seconds of real time, for the set-up screen's own checks to reach the probe
        // list.
        holder.setSystemFlags(holder.systemFlags() | Thermometer.WIFI_CONNECTED | Thermometer.WIFI_CLOUD).push();
        for (int i = 0; i < 100 && !(top() instanceof ProbeListFragment); i++) pause();
        assertTrue(top() instanceof ProbeListFragment);
        // Success stores wifiConfigured and leaves no network callback registered.
        assertTrue(preferences.getWifiConfigured());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        // The set-up screen's timer threads end with it.
        for (int i = 0; i < 20 && setUpTimers(); i++) pause();
        // The loop above allows up to 20 pauses for the two named threads to end.
        assertFalse(setUpTimers());

        // An upload alone now updates the probe list, so the readings come through the cloud.
        holder.setCore(1, 58).setAmbient(1, 140).upload();
        idle(1);
        assertEquals("58", text(R.id.txtProbe1Core2));
        assertEquals("140", text(R.id.txtProbe1Ambient2));
    }

    @Test
    public void signedInCookGoesToTheCloudAndAnotherPhoneFollowsItToTheEnd() throws InterruptedException {
        String email = "mirror19@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret19");
        // Creating the account signs the test in. The database key is the email passed through
        // Utilities.replaceString with '_'.
        String key = Utilities.replaceString(email, '_');
        List<Map<String, Object>> tree = new ArrayList<>();
        // Every non-null value under the key is copied into tree, so last(tree) is the latest
        // write.
        FirebaseDatabase.getInstance().getReference(key).addValueEventListener(new ValueEventListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() != null) tree.add(new HashMap<>((Map<String, Object>) snapshot.getValue()));
            }

            @Override
            public void onCancelled(DatabaseError error) {}
        });

        // Phone A: sending switched on in the cloud view, a cook with a temperature alarm 5° before 60°.
        Thermometer holder = new Thermometer(Thermometer.Model.COMFORT).setCore(1, 50).setAmbient(1, 150);
        holder.appear();
        launch();
        main.get().findViewById(R.id.cloud).performClick();
        idle(1);
        ((SwitchCompat) row(0).findViewById(R.id.btnToggleCloud)).setChecked(true);
        main.get().onBackPressed();
        idle(1);
        // Sensor 1's first temperature alarm is replaced by one set at 5. The written keys show it
        // as tempalarm0issetSensor1 and the estimate key tempestimatesensor1fortemp5.
        Alarm almost = new Alarm();
        almost.IsSet = true;
        almost.Value = 5;
        almost.Title = "Almost";
        List<Alarm> alarms = new ArrayList<>(Utilities.getAlarmsForSensor(app, Sensors.Sensor1, AlarmTypes.AlarmTypeTemperature));
        alarms.set(0, almost);
        Utilities.saveAlarms(app, alarms, Sensors.Sensor1, AlarmTypes.AlarmTypeTemperature);
        // The cook starts 600000 ms, ten minutes, in the past with a target of 60.
        Cooker.getInstance().startCooking(main.get(), Sensors.Sensor1, FoodType.Meat, "", "Roast", 60, 0,
                new Date(System.currentTimeMillis() - 600_000), false);
        holder.push();
        idle(1);
        // The write after the push holds the title, the alarm flag and both estimates.
        Map<String, Object> cooking = last(tree);
        assertEquals("Roast", cooking.get("title"));
        assertEquals(true, cooking.get("tempalarm0issetSensor1"));
        assertTrue(cooking.containsKey("sensor1estimate") && cooking.containsKey("tempestimatesensor1fortemp5"));
        // Finishing from the probe's cooking screen and confirming writes sensor1cooking false and
        // sensor1canceled true.
        tap(R.id.probe1_connected_cooking);
        tap(R.id.btnFinishCooking);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        Map<String, Object> finished = last(tree);
        assertEquals(false, finished.get("sensor1cooking"));
        assertEquals(true, finished.get("sensor1canceled"));

        // Phone B (same account, own storage): the test plays phone A through the same tree.
        main.pause().stop().destroy();
        // The activity is destroyed and the singletons reset, so the next launch has no cook of
        // its own, only the cloud data.
        holder.disappear();
        Cooker.resetInstance();
        Connector.resetInstance();
        // The cook is written before the launch, so the cloud list has it when it opens.
        send(key, cooking);
        launch();
        main.get().findViewById(R.id.cloud).performClick();
        idle(1);
        // The third row of the cloud list names the mirrored cook.
        TextView listed = row(2).findViewById(R.id.txtItem);
        assertEquals("RallaRa - Roast", listed.getText().toString());
        // An update without a target leaves the list as it was.
        Map<String, Object> noTarget = new HashMap<>(cooking);
        // A copy missing sensor2target, sent to show that the row text does not change.
        noTarget.remove("sensor2target");
        send(key, noTarget);
        idle(1);
        assertEquals("RallaRa - Roast", listed.getText().toString());
        send(key, cooking);
        idle(1);
        // Opening the row joins the cook: the probe list shows the mirrored 50, and a
        // CookingService start is recorded. The test builds the service from that recorded intent.
        listed.performClick();
        idle(1);
        assertTrue(top() instanceof ProbeListFragment);
        assertEquals("50", text(R.id.txtProbe1Degrees));
        Intent started = shadowOf(app).getAllStartedServices().stream().filter(intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(CookingService.class.getName())).findFirst().get();
        services.add(Robolectric.buildService(CookingService.class, started).create());

        // Finish on the mirror closes its screen; phone A's cook goes on.
        tap(R.id.probe1_connected_cooking);
        tap(R.id.btnFinishCooking);
        // Finishing here returns to the probe list. Reopening the cook gives the core view that
        // the next step reads.
        assertTrue(top() instanceof ProbeListFragment);
        tap(R.id.probe1_connected_cooking);
        TextView core = (TextView) find(R.id.coreTemp);

        // Phone A's next reading with its estimates: the mirror shows it and fires the alarm.
        cooking.put("sensor1core", 55.0);
        cooking.put("sensor1estimate", 1800);
        cooking.put("tempestimatesensor1fortemp5", 1500);
        send(key, cooking);
        idle(1);
        assertEquals("55", core.getText().toString());
        // The mirror's Cooker answers with phone A's estimates: 1800 for the 60 target and 1500
        // for 55. 55 is the alarm's 5 below 60, and reaching it opens ViewAlarmFragment.
        assertEquals(1800, Cooker.getInstance().getRemainingTimeForTemperature(60, Sensors.Sensor1));
        assertEquals(1500, Cooker.getInstance().getRemainingTimeForTemperature(55, Sensors.Sensor1));
        assertTrue(top() instanceof ViewAlarmFragment);

        // Phone A finishes: the mirror's cook ends and its screens close.
        send(key, finished);
        idle(1);
        assertFalse(Cooker.getInstance().isCooking);
        assertTrue(top() instanceof ProbeListFragment);

        // The system ends the stopped service; its cloud refreshes end with it.
        services.remove(0).destroy();
        // The receiver is registered only after the destroy and a short real sleep, so it sees
        // only later refreshes. Then 1.5 seconds of real time pass with none expected.
        Thread.sleep(100);
        idle(1);
        List<Intent> refreshes = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("updatefromcloud".equals(intent.getStringExtra("key"))) refreshes.add(intent);
            }
        }, new IntentFilter("cp"));
        Thread.sleep(1500);
        idle(1);
        assertTrue(refreshes.isEmpty());
    }

    private Fragment top() {
        // The fragment in the activity's root layout, that is, the screen on top.
        return main.get().getSupportFragmentManager().findFragmentById(R.id.rootLayout);
    }

    private View find(int id) {
        return top().requireView().findViewById(id);
    }

    private void tap(int id) {
        find(id).performClick();
        idle(1);
    }

    private View row(int position) {
        ListView list = (ListView) find(R.id.listView);
        // populateItems lays out the adapter's rows so that getChildAt can return them.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /** Phone A writes its cook under the account's key, stamped now. */
    private static void send(String key, Map<String, Object> values) {
        Map<String, Object> copy = new HashMap<>(values);
        // Each write carries the current time in the Cloud formatter's format under updated.
        copy.put("updated", Cloud.Companion.getInstance().getFormatter().format(new Date()));
        FirebaseDatabase.getInstance().getReference(key).setValue(copy);
    }

    private static Map<String, Object> last(List<Map<String, Object>> tree) {
        return tree.get(tree.size() - 1);
    }

    private static <T> T only(java.util.Collection<T> items) {
        // Fails unless the collection holds exactly one item, then returns that item.
        assertEquals(1, items.size());
        return items.iterator().next();
    }

    private static boolean setUpTimers() {
        // True while either set-up timer thread, found by its name, is still alive.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t ->
                t.getName().equals("Has internet connection") || t.getName().equals("Wireless connected to internet"));
    }

    /** The set-up screen's checks run on timers in real time. */
    private static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // A real sleep for other threads, then one second of looper time for what they posted.
        idle(1);
    }
}
