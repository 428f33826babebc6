/*
 * Drives the app from launch to the login screen and prints what each screen shows. The splash
 * activity is built and given three seconds of main-looper time, and the end of its video is
 * simulated. The activity the splash started is then built from that same intent and run the same
 * way. print and printTexts write each activity's class, its visible fragments and the text of
 * every visible TextView to standard output.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dk.rallara.LoginActivity;
import dk.rallara.SplashScreenActivity;
import host.thermometer.Thermometer;
import host.webapi.WebApiServer;

/**
 * The README's start command (`mvn -B -q test -Pstart`), not a test: Robolectric creates the
 * application from the manifest and launches the launcher activity. The run plays the host's part
 * only: the vendor's web API stand-in runs, Bluetooth is on and the thermometer stand-in
 * advertises, the user allows the system's permission requests, location is on, the main looper runs,
 * and the intro video plays to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The web API runs before any activity is created and is stopped only after the login
        // screen has been printed.
        WebApiServer webApi = WebApiServer.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new Thermometer(Thermometer.Model.COMFORT).appear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setLocationEnabled(true);
        System.out.println("Application: " + app.getClass().getName());

        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Three seconds of main-looper time let the splash's posted and delayed work run before
        // its screen is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        print(splash);

        VideoView video = splash.findViewById(dk.rallara.R.id.videoView);
        // When the video is showing, its completion listener is called directly with a null
        // player, as if playback had reached its end; a hidden video is left alone.
        if (video.getVisibility() == View.VISIBLE) {
            shadowOf(video).getOnCompletionListener().onCompletion(null);
        }
        // The intent the splash started is passed to LoginActivity unchanged, so the login screen
        // receives the same extras.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Started: " + next.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        print(login);
        webApi.stop();
    }

    private static void print(Activity activity) {
        System.out.println("Activity: " + activity.getClass().getName());
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment.isVisible()) System.out.println("Fragment: " + fragment.getClass().getName());
            }
        }
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so nothing inside a
        // hidden container is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and other TextView subclasses are printed too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
