/*
 * Checks the probe list's firmware offer and both install paths: the image sent over the OTA
 * service for a Comfort holder, and a package handed to the Nordic DFU service for a Wi-Fi holder.
 * Setup starts the local web API server the app downloads from, resets the singletons and
 * ProbeListFragment's static upgradeChecked flag, and registers SystemDownloads under the
 * downloads authority. The test plays Android's download service itself: completeDownload fetches
 * the queued request's URL into its destination and broadcasts completion. restarting catches the
 * app's process exit with a temporary SecurityManager so the JVM survives. Waits go through
 * SupportTest.await, wrapped as until for boolean conditions.
 */
package dk.rallara.Fragments;

import static dk.rallara.Fragments.Support.SupportTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dk.rallara.MainActivity;
import dk.rallara.R;
import dk.rallara.SplashScreenActivity;
import dk.rallara.UpgradeActivity;

import host.thermometer.Thermometer;
import host.webapi.WebApiServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import models.Device;
import models.UserPreferences;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import ota.OtaUpgraderTest;
import services.DfuService;
import utilities.Connector;
import utilities.Cooker;
import utilities.DownloadRetriever;

/** Job 18: the probe list offers the holder's new firmware and installs it over BLE (Comfort) or Nordic DFU (Wi-Fi). */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /**
     * Serves the firmware files at the app's api_base_url; get reads the expected bytes from it.
     */
    private WebApiServer server;
    private Application app;
    private ActivityController<MainActivity> main;

    @Before
    public void freshProcess() throws Exception {
        server = WebApiServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Connector.resetInstance();
        Cooker.resetInstance();
        Device.Companion.setFirmwareVersion(null);
        // The flag is static, so without this reset an earlier answer would keep the offer from
        // appearing.
        ReflectionHelpers.setStaticField(ProbeListFragment.class, "upgradeChecked", false);
        // DownloadManager.openDownloadedFile reads through this authority, which has no real
        // provider under Robolectric.
        Robolectric.setupContentProvider(SystemDownloads.class, "downloads");
    }

    @After
    public void stop() {
        server.stop();
        // The process the next test class sees has no holder.
        Connector.resetInstance();
        Device.Companion.setFirmwareVersion(null);
        Device.Companion.setProbe1Connected(false);
        Device.Companion.setProbe2Connected(false);
    }

    @Test
    public void comfortYesDownloadsSendsTheImageOverTheOtaServiceShowsProgressAndRestarts() throws Exception {
        // The holder reports 1.23, which is enough for the probe list to ask about an update.
        Thermometer holder = new Thermometer(Thermometer.Model.COMFORT).setFirmware("1.23");
        holder.appear();
        MainActivity a = launch();
        answer(R.string.yes);
        // The first request queued gets download id 0.
        completeDownload(0);

        // Plays the OTA exchange for up to 20 s of simulated time, until the screen shows 99%.
        OtaUpgraderTest.play(Duration.ofSeconds(20), () -> updating().equals("Updating 99%"));
        // The download lands in the app's files as cookp.ota.bin and must match both the server's
        // file and what the holder received.
        byte[] firmware = Files.readAllBytes(new File(app.getFilesDir(), "cookp.ota.bin").toPath());
        assertArrayEquals(get("firmware/ota-1.10.bin"), firmware);
        assertArrayEquals(firmware, holder.image());

        // A predicate that never holds makes play run the full 6 s, during which the holder
        // finishes and the app restarts.
        restarting(() -> OtaUpgraderTest.play(Duration.ofSeconds(6), () -> false));
        assertTrue(a.isFinishing());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void comfortHolderRefusingTheImageShowsUpgradeFailedWithItsCodeAndOkRestarts() throws Exception {
        // The holder refuses the image with reply code 2.
        Thermometer holder = new Thermometer(Thermometer.Model.COMFORT).setFirmware("1.23").setOtaReply(2);
        holder.appear();
        MainActivity a = launch();
        answer(R.string.yes);
        completeDownload(0);

        // The failure message is the upgrade_failed string followed directly by the code.
        String failed = app.getString(R.string.upgrade_failed) + 2;
        OtaUpgraderTest.play(Duration.ofSeconds(5), () -> dialog(failed) != null);
        restarting(() -> dialog(failed).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertTrue(a.isFinishing());
    }

    @Test
    public void wifiYesRebootsTheHolderIntoDfuStartsTheDfuServiceWithTheDownloadAndShowsItsProgress() throws Exception {
        Thermometer holder = new Thermometer(Thermometer.Model.WIFI);
        holder.appear();
        // Hiding the wireless info pages leaves the probe list reachable for the btnBLE tap.
        new UserPreferences(app).setHideWirelessInfoPages(true);
        MainActivity a = launch();
        a.findViewById(R.id.btnBLE).performClick();
        answer(R.string.yes);
        // Answering yes reboots the holder into DFU mode; the download is completed only after
        // that.
        until(holder::inDfuMode);
        completeDownload(0);
        // The Connector keeps the DFU-mode device that the service is pointed at.
        assertEquals(holder.dfuDevice(), Connector.getInstance().dfuDevice);

        // Picks DfuService's start out of everything the app started.
        Intent dfu = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> new ComponentName(app, DfuService.class).equals(i.getComponent())).findFirst().get();
        assertEquals(holder.dfuDevice().getAddress(), dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(Thermometer.DFU_NAME, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        Uri zip = dfu.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI);
        // The file handed to the service is the downloaded package, byte for byte.
        assertArrayEquals(get("firmware/wireless-2.10.zip"), Files.readAllBytes(new File(zip.getPath()).toPath()));

        // The service shows its notification, which opens UpgradeActivity, and the app from there; its read of the
        // package waits for that tap. The DFU itself is the library's and the device's: here the library then
        // stops with an error, which the screen ignores.
        CountDownLatch tapped = new CountDownLatch(1);
        // Reads of the package block until the latch opens, so the notification can be tapped
        // first.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(zip, () -> {
            try {
                tapped.await();
                return new FileInputStream(zip.getPath());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        ServiceController<DfuService> service = Robolectric.buildService(DfuService.class, dfu).create().startCommand(0, 1);
        // Polls until the service has put up its foreground notification.
        until(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        // The notification's content intent carries the intent that opens UpgradeActivity.
        Intent tap = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, tap).setup().get();
        // UpgradeActivity finishes at once and starts MainActivity.
        assertTrue(upgrade.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(upgrade).getNextStartedActivity().getComponent().getClassName());
        tapped.countDown();
        // Once the read is released, the test waits for the service to stop itself.
        until(shadowOf(service.get())::isStoppedBySelf);

        // The progress and the end as the service reports them for a holder that takes the package.
        progress(42);
        assertEquals("Updating 42%", updating());
        // PROGRESS_COMPLETED is what triggers the restart.
        restarting(() -> progress(DfuBaseService.PROGRESS_COMPLETED));
        assertTrue(a.isFinishing());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noDownloadsNothingAndTheQuestionDoesNotComeBack() throws Exception {
        Thermometer holder = new Thermometer(Thermometer.Model.COMFORT).setFirmware("1.23");
        holder.appear();
        MainActivity a = launch();
        answer(R.string.no);

        // A trip to settings and back re-creates the probe list; the question must stay gone, and
        // no download may be queued.
        a.findViewById(R.id.navigation_settings).performClick();
        idle(1);
        a.findViewById(R.id.navigation_cooking).performClick();
        idle(5);
        assertNull(dialog(app.getString(R.string.upgrade_alert)));
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void twoDownloadsAtOnceEachGetTheirOwnFile() throws Exception {
        List<String> finished = new ArrayList<>();
        String api = app.getString(R.string.api_base_url);
        // Two retrievers enqueue at once, so they get ids 0 and 1 in that order.
        new DownloadRetriever(app).downloadContent(api + "firmware/ota-1.10.bin", "first.bin", finished::add);
        new DownloadRetriever(app).downloadContent(api + "firmware/wireless-2.10.zip", "second.zip", finished::add);
        completeDownload(0);
        completeDownload(1);

        File first = new File(app.getFilesDir(), "first.bin");
        File second = new File(app.getFilesDir(), "second.zip");
        // Each callback gets its own file's path, in the order the downloads complete.
        assertEquals(Arrays.asList(first.getPath(), second.getPath()), finished);
        assertArrayEquals(get("firmware/ota-1.10.bin"), Files.readAllBytes(first.toPath()));
        assertArrayEquals(get("firmware/wireless-2.10.zip"), Files.readAllBytes(second.toPath()));
    }

    private MainActivity launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** Waits for the firmware question and taps the button. */
    private void answer(int button) {
        AlertDialog question = await(() -> dialog(app.getString(R.string.upgrade_alert)));
        // Any button other than yes taps the negative one.
        question.getButton(button == R.string.yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(1);
    }

    private static AlertDialog dialog(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Returns the first shown alert dialog whose message matches exactly, or null.
            if (d.isShowing() && d instanceof AlertDialog && message.equals(shadowOf((AlertDialog) d).getMessage().toString())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private String updating() {
        TextView updating = main.get().findViewById(R.id.txtUpdating);
        // Empty while the text is hidden, so checks such as "Updating 99%" fail until the view
        // shows.
        return updating.isShown() ? updating.getText().toString() : "";
    }

    /** The DFU service's progress broadcast, as the library's service sends it. */
    private void progress(int percent) {
        // Carries the percent in EXTRA_DATA and the DFU device's address from the Connector.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, percent)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, Connector.getInstance().dfuDevice.getAddress()));
        idle(1);
    }

    /** Android's download service: fetches the queued download into its destination, marks it done, says so. */
    private void completeDownload(long id) throws Exception {
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // Waits until the app has queued a request with this id.
        DownloadManager.Request request = await(() -> downloads.getRequest(id));
        File destination = new File(shadowOf(request).getDestination().getPath());
        // The destination's folder may not exist yet.
        destination.getParentFile().mkdirs();
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.write(destination.toPath(), in.readAllBytes());
        }
        // Sizes and status are set so that status queries see a finished, successful download.
        shadowOf(request).setBytesSoFar(destination.length());
        shadowOf(request).setTotalSize(destination.length());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The id tells the receiver which download finished.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle(2);
    }

    /** Android's downloads provider, which DownloadManager.openDownloadedFile reads: the file of the download. */
    public static class SystemDownloads extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            // The download id is the URI's last segment; its request's destination is opened
            // read-only.
            DownloadManager.Request request = shadowOf(getContext().getSystemService(DownloadManager.class)).getRequest(ContentUris.parseId(uri));
            try {
                return ParcelFileDescriptor.open(new File(shadowOf(request).getDestination().getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Only openFile is needed: query, getType and the writes return null or zero.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** restart() relaunches the app, then ends the process: the test keeps its JVM and waits for that end. */
    private static void restarting(Runnable restart) {
        CountDownLatch exit = new CountDownLatch(1);
        // Allows every other permission check and turns System.exit into a counted
        // SecurityException.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) {}
            @Override public void checkExit(int status) { exit.countDown(); throw new SecurityException("exit " + status); }
        });
        try {
            restart.run();
            // Waits until the exit has been attempted, so the restart has run its course.
            until(() -> exit.getCount() == 0);
        } finally {
            // Removed in finally, whether or not the exit came.
            System.setSecurityManager(null);
        }
    }

    private byte[] get(String path) throws Exception {
        try (InputStream in = new URL(app.getString(R.string.api_base_url) + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Unlike the cooking tests' helper, this counts whole seconds of looper time.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void until(BooleanSupplier done) {
        // await is given a value that stays null until the condition holds.
        await(() -> done.getAsBoolean() ? Boolean.TRUE : null);
    }
}
