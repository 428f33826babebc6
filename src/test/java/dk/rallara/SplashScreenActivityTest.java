/*
 * Checks SplashScreenActivity under Robolectric: its Bluetooth scan and connect permission
 * request, the dialog shown after a refusal, and the two routes to LoginActivity set by the
 * skip-intro setting. Time moves on only by idling the main looper for set durations.
 */
package dk.rallara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import utilities.Configuration;

/** Job 1: the launch, from the Bluetooth permissions to the login start screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    @Test
    public void refusedBluetoothPermissionShowsTheDialogWhoseOkFinishes() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The launch must request both Bluetooth permissions.
        assertEquals(BLUETOOTH.length, request.requestedPermissions.length);

        // One denial out of the two is enough for the dialog, and its OK must finish the splash.
        splash.onRequestPermissionsResult(request.requestCode, BLUETOOTH,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(splash.isFinishing());
    }

    @Test
    public void withSkipIntroTheLoginFollowsAfterTheDelay() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH);
        Configuration.setShouldSkipIntro(RuntimeEnvironment.getApplication(), true);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        // Nothing is started after 900 ms but LoginActivity is by 1100 ms, so the delay ends
        // between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutSkipIntroTheIntroShowsAndSkipLeadsToLogin() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH);
        Configuration.setShouldSkipIntro(RuntimeEnvironment.getApplication(), false);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        View skip = splash.findViewById(R.id.skipIntroButton);

        // After two seconds the intro video and the skip button are visible; skip starts login at
        // once, with no further idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.videoView).getVisibility());
        skip.performClick();

        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
