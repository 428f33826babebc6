/*
 * Shared set-up for the probe list tests. Before each test it grants the Bluetooth and location
 * permissions, switches the shadow Bluetooth adapter on, and resets the Connector and Cooker
 * singletons and the static Device and MyApplication flags, which outlive a single test.
 * Subclasses launch MainActivity through launch or launchOverBluetooth, add any services they
 * build to services, and move time on with idle. closeAll tears down the activity and every
 * recorded service.
 */
package cooking;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.TextView;

import application.MyApplication;

import dk.rallara.MainActivity;
import dk.rallara.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import models.Device;
import models.UserPreferences;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import utilities.Connector;
import utilities.Cooker;

/** MainActivity's probe list tab with the thermometer stand-in as the holder; the app's singletons start afresh. */
abstract class HolderTestBase {

    Application app;
    BluetoothAdapter adapter;
    ActivityController<MainActivity> main;
    /**
     * Services the subclasses build by hand; closeAll destroys each one after the test.
     */
    final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void freshPhone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Connector.resetInstance();
        // Static flag cleared so that connection-lost notices are not held back by an earlier
        // test.
        Connector.preventLostConnectionNotification = false;
        Cooker.resetInstance();
        Device.Companion.setFirmwareVersion(null);
        Device.Companion.setProbe1Connected(false);
        Device.Companion.setProbe2Connected(false);
        MyApplication.ambientAlertShown = false;
        MyApplication.ambientHighAlertShown = false;
    }

    @After
    public void closeAll() {
        if (main != null) main.pause().stop().destroy();
        for (ServiceController<?> s : services) s.destroy();
    }

    MainActivity launch() {
        // setup runs create, start, post-create, resume and visible. The two seconds of looper
        // time let the posted work run before the caller reads views.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(2);
        return main.get();
    }

    /** The Wi-Fi model's holder opens the connection choice; the user picks Bluetooth. */
    MainActivity launchOverBluetooth() {
        // Set before launch so that the Wi-Fi model skips the info pages and shows the connection
        // choice directly.
        new UserPreferences(app).setHideWirelessInfoPages(true);
        MainActivity a = launch();
        a.findViewById(R.id.btnBLE).performClick();
        idle(1);
        return a;
    }

    static void idle(int seconds) {
        // idleFor runs every main-looper task due within the given time and moves the clock on.
        // Work on other threads is not waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }
}
