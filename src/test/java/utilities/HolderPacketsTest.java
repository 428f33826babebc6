/*
 * Checks how the holder's byte packets are decoded. The models.structs readers and Utilities'
 * core-temperature fit are checked on literal bytes and values. Connector is then checked against
 * WiFi, Comfort and Comfort2 Thermometer holders over the shadowed Bluetooth stack. The Connector
 * test resets the singleton before each model, gives the main looper two seconds after each step,
 * and reads the results from Device's static fields.
 */
package utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;

import host.thermometer.Thermometer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import models.Device;
import models.structs.PROBE_STATUS_t;
import models.structs.SYSTEM_STATUS_t;
import models.structs.Status;
import models.structs.WiFiModelTemperature;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The holder's packets as models.structs, Utilities and Connector read them. */
@RunWith(RobolectricTestRunner.class)
public class HolderPacketsTest {

    @Test
    public void statusHoldsFlagsProbeCodesVersionAndLittleEndianBatteries() {
        // Byte 0 is the system flags, bytes 1 and 2 the probe codes and byte 3 the software
        // number. The batteries are little-endian pairs: 0xA0, 0x0F at 12 and 13 read as 0x0FA0 =
        // 4000, and 0xE1, 0x05 at 14 and 15 read as 0x05E1 = 1505.
        byte[] comfort = {0x05, 1, 2, 123, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xA0, 0x0F, (byte) 0xE1, 0x05};
        Status s = Status.readBytes(comfort);
        assertEquals(SYSTEM_STATUS_t.WIFI_ON.getValue() | SYSTEM_STATUS_t.WIFI_CONNECTED.getValue(), s.system_status);
        // 0x05 is two flags combined, so it matches no single SYSTEM_STATUS_t value and valueOf
        // returns null.
        assertNull(SYSTEM_STATUS_t.valueOf(s.system_status));
        assertEquals(PROBE_STATUS_t.RED_SENSOR, PROBE_STATUS_t.valueOf(s.probe1_status));
        assertEquals(PROBE_STATUS_t.YELLOW_SENSOR, PROBE_STATUS_t.valueOf(s.probe2_status));
        assertEquals(123, s.sw_no);
        assertEquals(4000, s.batt_status);
        assertEquals(1505, s.probe1_batt_status);
        // A 16-byte packet has no bytes for probe 2's battery, which reads as 0.
        assertEquals(0, s.probe2_batt_status);

        // The 18-byte form adds probe 2's battery at 16 and 17: 0x14, 0x05 read as 0x0514 = 1300.
        // Byte 3 set to 210 is negative as a Java byte, yet sw_no reads 210, so it is taken
        // unsigned.
        byte[] wifi = Arrays.copyOf(comfort, 18);
        wifi[16] = 0x14;
        wifi[17] = 0x05;
        wifi[3] = (byte) 210;
        assertEquals(1300, Status.readBytes(wifi).probe2_batt_status);
        assertEquals(210, Status.readBytes(wifi).sw_no);
    }

    @Test
    public void tenBytePacketHasSignedMeatBytesAndTheOvenAsAShort() {
        // 0x90 is -112 as a signed byte and stays negative, while 0x2C, 0x01 at bytes 4 and 5 form
        // the little-endian short 0x012C = 300.
        WiFiModelTemperature t = WiFiModelTemperature.readBytes(new byte[] {59, 55, (byte) 0x90, 71, 0x2C, 0x01, 0, 0x3C, 0x2B, 0x1A});
        assertEquals(59, t.MEAT_TEMP1);
        assertEquals(-112, t.MEAT_TEMP3);
        assertEquals(300, t.OVEN_TEMP);
    }

    @Test
    public void coreTemperatureIsTheLowestPointOfTheCurveThroughTheFourSensors() {
        // 59, 55, 59, 71 give a core of 55 at position 23; the steadily rising 40, 50, 60, 70 give
        // 38.5 at position 0.
        Number[] parabola = Utilities.getCoreTemperatureForValues(59, 55, 59, 71);
        assertEquals(55f, parabola[0].floatValue(), 0f);
        assertEquals(23f, parabola[1].floatValue(), 0f);
        Number[] rising = Utilities.getCoreTemperatureForValues(40, 50, 60, 70);
        assertEquals(38.5f, rising[0].floatValue(), 1e-3f);
        assertEquals(0f, rising[1].floatValue(), 0f);
        // The same rising readings in thousandths give the same 38.5, and four equal readings of
        // 2000 give 0.
        Number[] thousandths = Utilities.getCoreTemperatureForProbes(new int[] {40000, 50000, 60000, 70000, 0});
        assertEquals(38.5, thousandths[0].doubleValue(), 1e-3);
        assertEquals(0, Utilities.getCoreTemperatureForValues(2000, 2000, 2000, 2000)[0].intValue());
    }

    @Test
    public void connectorReadsStatusFlagsAndEachTemperatureFormat() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A fresh Connector with no holder connected cannot reset Wi-Fi and returns false.
        Connector.resetInstance();
        assertFalse(Connector.getInstance().resetWifi());
        Thermometer wifi = new Thermometer(Thermometer.Model.WIFI);
        // Under format 20 the raws are sent in thousandths, and Connector's core of 38.5 matches
        // the Utilities case above; the cloud flag alone sets connected-to-cloud but not
        // connected-to-network.
        wifi.setSystemFlags(Thermometer.WIFI_ON | Thermometer.WIFI_CLOUD).setTemperatureFormat(20)
                .setRaw(1, 40000, 50000, 60000, 70000).setAmbient(1, 150.5f).appear();
        Connector.getInstance().startConnecting(app);
        idle();
        assertEquals(Connector.Model.WiFi, Connector.getInstance().model);
        assertEquals(70000, Device.Companion.getProbe1Raw3());
        assertEquals(150.5f, Device.Companion.getProbe1AmbientTemperature(), 0f);
        assertEquals(38.5f, Device.Companion.getProbe1CoreTemperature(), 1e-3f);
        assertTrue(Device.Companion.getHolderConnectedToCloud());
        assertFalse(Device.Companion.getHolderConnectedToNetwork());

        // Under format 10 the raws are whole degrees, so 59, 55, 59, 71 yield the 55 of the
        // parabola case.
        wifi.setSystemFlags(Thermometer.WIFI_CONNECTED | Thermometer.WIFI_AP_SETUP).setTemperatureFormat(10)
                .setProbeId(2, "0A0B0C").setRaw(2, 59, 55, 59, 71).setAmbient(2, 180).push();
        idle();
        assertTrue(Device.Companion.getHolderConnectedToNetwork());
        assertEquals("0A0B0C", Device.Companion.getProbe2Id());
        assertEquals(55f, Device.Companion.getProbe2CoreTemperature(), 0f);
        assertEquals(180f, Device.Companion.getProbe2AmbientTemperature(), 0f);

        // Notifications while a write is unanswered: the writes still reach the holder one by one.
        Connector connector = Connector.getInstance();
        connector.setDualMode(true);
        connector.setDualMode(false);
        connector.setDualMode(true);
        // Three writes are queued before the holder answers any of them; the config ends with
        // dual-probe mode on, as the last write asked.
        wifi.push();
        idle();
        assertEquals(Thermometer.DUAL_PROBE_ENABLE, wifi.configFlags() & Thermometer.DUAL_PROBE_ENABLE);
        // The link drops before a write is answered: after the reconnect the holder is read again.
        connector.setDualMode(false);
        // disappear is posted through the holder rather than called at once, so the link drops
        // while the dual-mode write is still pending.
        wifi.post(wifi::disappear);
        idle();
        // The ambient of 170, set while the holder was away, is what Device shows after the
        // reconnect.
        wifi.setAmbient(2, 170).appear();
        idle();
        assertEquals(170f, Device.Companion.getProbe2AmbientTemperature(), 0f);

        // A POWER_DOWN flag in a status notification leaves Device disconnected.
        wifi.setSystemFlags(Thermometer.POWER_DOWN).push();
        idle();
        assertFalse(Device.Companion.getConnected());
        Connector.preventLostConnectionNotification = false;
        wifi.disappear();

        Connector.resetInstance();
        Thermometer comfort = new Thermometer(Thermometer.Model.COMFORT, "C0:0C:0A:00:00:10");
        // The holder carries no name; the model is still recognised as Comfort, and its raw 200
        // and ambient 300 are read after discovery through the broadcast below.
        comfort.setRaw(2, 200, 190, 210, 230).setAmbient(2, 300).setName(null).appear();
        Connector.getInstance().startConnecting(app);
        // Classic discovery reports the holder's name only in the broadcast's name extra.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, comfort.device())
                .putExtra(BluetoothDevice.EXTRA_NAME, Thermometer.NAME));
        idle();
        assertEquals(Connector.Model.Comfort, Connector.getInstance().model);
        assertEquals(200, Device.Companion.getProbe2Raw0());
        assertEquals(300f, Device.Companion.getProbe2AmbientTemperature(), 0f);
        comfort.disappear();

        Connector.resetInstance();
        Thermometer comfort2 = new Thermometer(Thermometer.Model.COMFORT2, "C0:0C:0A:00:00:20");
        // The holder's battery of 4000 comes through as Device's battery level.
        comfort2.setHolderBattery(4000).appear();
        Connector.getInstance().startConnecting(app);
        idle();
        assertEquals(Connector.Model.Comfort2, Connector.getInstance().model);
        assertEquals(4000, Device.Companion.getBatteryLevel());
        // A repeated scan result of the connected holder opens no second link: a reading comes once.
        Connector.getInstance().mScanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(comfort2.device(), null, -60, 0));
        idle();
        // The log size is taken after the repeated scan result, so the one push afterwards must
        // add exactly one entry.
        int logged = Connector.getInstance().probe2TempLog.size();
        comfort2.push();
        idle();
        assertEquals(logged + 1, Connector.getInstance().probe2TempLog.size());
        comfort2.disappear();
    }

    /** The Comfort2 holder set Connector's UUIDs for the process: the other models' come back. */
    @After
    public void otherModelsUuids() throws Exception {
        // Each pair names a static Connector field and the Thermometer value it gets back;
        // set(null, ...) writes the static field.
        Object[][] uuids = {{"ServiceUUID", Thermometer.SERVICE}, {"StatusCharacteristicsUUID", Thermometer.STATUS},
                {"LeftTempCharacteristicsUUID", Thermometer.PROBE2_TEMPERATURE}, {"ConfigCharacteristicsUUID", Thermometer.CONFIG}};
        for (Object[] uuid : uuids) {
            Field field = Connector.class.getDeclaredField((String) uuid[0]);
            field.setAccessible(true);
            field.set(null, uuid[1]);
        }
    }

    private static void idle() {
        // Two seconds of main-looper time after each step let the scan, the connection and the
        // reads complete before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
