/*
 * Robolectric tests of what a running cook does around the probe list. They cover ambient alarms
 * that open their screens, or post a notification while the app is in the background, and the
 * cooking service's progress and connection notifications with their tap targets. Each test sets
 * readings on the Thermometer holder, pushes them, advances the main looper with idle and then
 * reads views, dialogs or posted notifications. The cook helper starts a cook through the Cooker
 * singleton and builds the service by hand, since Robolectric only records services the code
 * starts.
 */
package cooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;

import dk.rallara.MainActivity;
import dk.rallara.R;

import host.thermometer.Thermometer;

import java.util.Date;

import models.FoodType;
import models.Sensors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import services.CookingService;

import utilities.Configuration;
import utilities.Cooker;

@RunWith(RobolectricTestRunner.class)
public class CookingServiceTest extends HolderTestBase {

    /** A cook on the probe as the cooking screen starts it, and the service the system then runs. */
    private CookingService cook(MainActivity a, Sensors sensor, String title, int target) {
        Cooker.getInstance().startCooking(a, sensor, FoodType.Meat, "", title, target, 0, new Date(), false);
        // The intent's sensor extra is 0 whichever probe the cook is on. startCommand passes no
        // flags and start id 1. The controller goes into services so that closeAll destroys it.
        ServiceController<CookingService> s = Robolectric.buildService(CookingService.class,
                new Intent(a, CookingService.class).putExtra("sensor", 0)).create().startCommand(0, 1);
        services.add(s);
        return s.get();
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void ambientAlarmsDuringACookOpenTheirScreens() {
        // Fahrenheit display with a low and a high ambient warning; the later readings cross them
        // one way and then the other.
        Configuration.setCelsius(app, false);
        Configuration.setWarningLow(app, 212);
        Configuration.setWarningHigh(app, 572);
        Thermometer holder = new Thermometer(Thermometer.Model.COMFORT);
        holder.setCore(1, 30).setAmbient(1, 150).appear();
        MainActivity a = launch();
        cook(a, Sensors.Sensor1, "Steak", 58);
        holder.push();
        idle(1);

        // A rise past the high warning opens the high alarm screen with an ignore button.
        // Confirming the dialog that button raises closes the screen and sets the Cooker's ignore
        // flag.
        holder.setAmbient(1, 270).push();
        idle(1);
        a.findViewById(R.id.btnIgnore).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertNull(a.findViewById(R.id.btnIgnore));
        assertTrue(Cooker.getInstance().ignoreHighTemperatureWarning);

        // With the activity stopped, MyLifecycleHandler counts the app as in the background. The
        // higher reading is then expected as a notification with the temp_too_high text rather
        // than a screen, with 11 seconds of looper time for it to be posted.
        main.pause().stop();
        holder.setAmbient(1, 310).push();
        idle(11);
        assertEquals(a.getString(R.string.temp_too_high),
                shadowOf(notifications()).getNotification(432).extras.getString(Notification.EXTRA_TEXT));
        // Back in the foreground the high alarm screen is up, now without its ignore button after
        // the earlier ignore.
        main.restart().resume();
        idle(1);
        assertEquals("Temperature too high", text(R.id.title));
        assertNull(a.findViewById(R.id.btnIgnore));

        // A reading below the low warning brings up the low alarm screen. Its set button switches
        // the bottom navigation to the settings tab.
        holder.setAmbient(1, 90).push();
        idle(1);
        assertEquals(a.getString(R.string.temp_too_low), text(R.id.title));
        a.findViewById(R.id.btnSet).performClick();
        idle(1);
        assertEquals(R.id.navigation_settings, a.bottomNavigationView.getSelectedItemId());
    }

    @Test
    public void cookingServiceNotifiesProgressAndConnectionAndItsNotificationOpensTheProbe() {
        // The Wi-Fi model opens the connection choice first, so the launch goes through
        // launchOverBluetooth.
        Thermometer holder = new Thermometer(Thermometer.Model.WIFI);
        holder.setCore(1, 40).setCore(2, 35).appear();
        MainActivity a = launchOverBluetooth();
        // The Roast cook on sensor 2 gets no service built for it here. Its progress notification
        // is read from the notification manager after the next push.
        Cooker.getInstance().startCooking(a, Sensors.Sensor2, FoodType.Meat, "", "Roast", 62, 0, new Date(), false);
        CookingService service = cook(a, Sensors.Sensor1, "Steak", 58);
        // The foreground notification's title holds the probe, the current core reading and the
        // target, in Celsius.
        assertEquals("Cooking on Sensor 1 - 40°C / 58°C", title(shadowOf(service).getLastForegroundNotification()));

        holder.setCore(2, 41).push();
        idle(1);
        Notification roast = shadowOf(notifications()).getNotification(12345);
        assertEquals("Cooking on Sensor 2 - 41°C / 62°C", title(roast));
        assertEquals(100, roast.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // After the holder vanishes for 8 seconds of looper time, the connection_lost text is
        // posted. Its return replaces that text with connection_reestablished under the same
        // notification id.
        holder.disappear();
        idle(8);
        assertEquals(a.getString(R.string.connection_lost),
                shadowOf(notifications()).getNotification(113).extras.getString(Notification.EXTRA_TEXT));
        holder.appear();
        idle(2);
        assertEquals(a.getString(R.string.connection_reestablished),
                shadowOf(notifications()).getNotification(113).extras.getString(Notification.EXTRA_TEXT));

        // Tapping sensor 1's cooking row opens the Steak screen. Handing the Roast notification's
        // saved content intent to the activity switches the screen to Roast.
        a.findViewById(R.id.probe1_connected_cooking).performClick();
        idle(1);
        assertEquals("Steak", text(R.id.barTitle));
        main.newIntent(shadowOf(roast.contentIntent).getSavedIntent());
        idle(1);
        assertEquals("Roast", text(R.id.barTitle));
    }
}
