/*
 * Runs the secure and non-secure firmware upgraders against a Comfort-model Thermometer holder
 * under Robolectric and checks the status each run passes to its callback's onFinish. Each run
 * gets a fresh callback, which clears the shared status and progress fields. run starts the
 * upgrader, and play then advances the upgrader's "Ota" looper threads and the main looper in 10
 * ms steps until a status arrives or time runs out. The holder's setOtaReply decides how the
 * holder answers the upgrade, and disappear makes the holder unreachable.
 */
package ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import host.thermometer.Thermometer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The upgraders against the thermometer stand-in's upgrade service: what each run ends with. */
@RunWith(RobolectricTestRunner.class)
public class OtaUpgraderTest {

    private Application app;
    private Thermometer holder;
    /**
     * Every percent passed to onProgress during the current run, in order; callback() empties it
     * so the last entry belongs to the run just made.
     */
    private final List<Integer> percents = new ArrayList<>();
    /**
     * The status from onFinish, null until the current run ends; run and play poll it to know when
     * to stop.
     */
    private Integer status;

    /**
     * Each test starts with Bluetooth on, the connect permission granted and the holder
     * advertising, so address() can read its device address.
     */
    @Before
    public void holderOn() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        holder = new Thermometer(Thermometer.Model.COMFORT);
        holder.appear();
    }

    @Test
    public void secureUpgraderSendsAppInfoImageAndSignatureAndEndsWithTheHoldersVerdict() throws Exception {
        byte[] firmware = new byte[1000];
        // A fixed seed gives the same 1000 pseudo-random bytes on every run, so a mismatch in the
        // holder's stored image is reproducible.
        new Random(7).nextBytes(firmware);
        // Status 0 is a completed upgrade: the holder then holds exactly the file's bytes, and the
        // last progress report is 100.
        assertEquals(0, run(new OtaSecureUpgrader(app, address(), file(firmware), callback()), 5));
        assertArrayEquals(firmware, holder.image());
        assertEquals(100, (int) percents.get(percents.size() - 1));

        // The holder now answers the upgrade with 3, and the run ends with that same value rather
        // than 0.
        holder.setOtaReply(3);
        assertEquals(3, run(new OtaSecureUpgrader(app, address(), file(firmware), callback()), 5));
    }

    @Test
    public void missingOrTooShortFileEndsWith5ASilentHolderWith10AndAStopWhileConnecting133() throws Exception {
        // The file is never created, so both upgraders get a path with nothing behind it.
        String missing = new File(app.getFilesDir(), "none.bin").getPath();
        assertEquals(5, run(new OtaNoSecureUpgrader(app, address(), missing, callback()), 5));
        assertEquals(5, run(new OtaSecureUpgrader(app, address(), missing, callback()), 5));
        // An empty file and a 132-byte file are rejected the same way; 132 bytes is still too
        // short for the secure upgrader.
        assertEquals(5, run(new OtaNoSecureUpgrader(app, address(), file(new byte[0]), callback()), 5));
        assertEquals(5, run(new OtaSecureUpgrader(app, address(), file(new byte[132]), callback()), 5));
        // None of the rejected runs wrote anything to the holder.
        assertEquals(0, holder.image().length);

        // With reply -1 the holder stays silent; this run gets 12 seconds of clock instead of 5
        // and ends with 10.
        holder.setOtaReply(-1);
        assertEquals(10, run(new OtaNoSecureUpgrader(app, address(), file(new byte[100]), callback()), 12));

        // With the holder gone the upgrader cannot get past connecting. A full second of play,
        // whose condition never ends it early, leaves the upgrader in that state before stop is
        // called, and the stop ends the run with 133.
        holder.disappear();
        OtaUpgrader connecting = new OtaSecureUpgrader(app, address(), file(new byte[200]), callback());
        connecting.start();
        play(Duration.ofSeconds(1), () -> false);
        connecting.stop();
        play(Duration.ofSeconds(1), () -> status != null);
        assertEquals(Integer.valueOf(133), status);
    }

    private String address() {
        return holder.device().getAddress();
    }

    private String file(byte[] bytes) throws Exception {
        File f = File.createTempFile("ota", ".bin", app.getFilesDir());
        Files.write(f.toPath(), bytes);
        return f.getPath();
    }

    /**
     * Resets the shared status and progress before handing out a new callback, so every upgrader
     * needs its own callback() call or it would read the previous run's result.
     */
    private OtaUpgrader.Callback callback() {
        status = null;
        percents.clear();
        return new OtaUpgrader.Callback() {
            @Override
            public void onProgress(int realSize, int percent) {
                percents.add(percent);
            }

            @Override
            public void onFinish(int s) {
                status = s;
            }
        };
    }

    /** Starts the run and plays the clock forward until it ends; the status it ended with. */
    private int run(OtaUpgrader upgrader, int seconds) {
        upgrader.start();
        play(Duration.ofSeconds(seconds), () -> status != null);
        // Fails with "run ended" if no status arrived within the given seconds, instead of
        // returning a null or stale value.
        assertEquals("run ended", true, status != null);
        return status;
    }

    /** Plays the clock in 10 ms steps, letting the upgrader's thread and the main looper run what is due. */
    public static void play(Duration limit, java.util.function.BooleanSupplier done) {
        // At most limit / 10 ms steps, and done is checked before each one: 5 seconds allows up to
        // 500 steps.
        for (long t = 0; t < limit.toMillis() && !done.getAsBoolean(); t += 10) {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                // Only loopers of live threads whose name starts with "Ota" are run; idling a
                // looper that has quit in the meantime throws, and the catch below absorbs that.
                if (l.getThread().getName().startsWith("Ota") && l.getThread().isAlive()) {
                    try {
                        shadowOf(l).idle();
                    } catch (IllegalStateException quitMeanwhile) {
                        // the run ended on its thread
                    }
                }
            }
            // The main looper's clock moves 10 ms per step, so delayed messages and timeouts
            // posted there fall due as the loop goes on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
