// Stands in for the thermometer: the holder with its two probes, a BLE peripheral this machine
// lacks. It plays the holder over Robolectric's Bluetooth shadows: it advertises under its name
// while it is on and not connected, answers connectGatt, service discovery, reads, writes and
// notifications with the GATT layout utilities.Connector uses, and encodes every packet from the
// values the caller sets (the formats Connector and models.structs parse). All answers reach the
// app later on the main looper, as a real radio's do.
package host.thermometer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * The holder. Probes are numbered 1 (the right temperature characteristic) and 2 (the left one).
 * Setters change what reads return at once; {@link #push()} sends the notifications. Writes to
 * the config characteristic are kept ({@link #config()}) and reflected in the status flags; the
 * DFU-enable command makes the holder drop its connections and advertise as {@link #DFU_NAME}.
 * The BLE models also have the upgrade service the ota upgraders write to: it keeps the image
 * ({@link #image()}) and notifies a status byte after each command ({@link #setOtaReply}).
 */
public class Thermometer {

    public enum Model { COMFORT, COMFORT2, WIFI }

    public static final String NAME = "cookp";
    public static final String COMFORT2_NAME = "CookpComf";
    public static final String DFU_NAME = "CookP CPW001 DFU";

    public static final UUID SERVICE = UUID.fromString("0D46AC52-B245-F481-AD48-D3122273CE62");
    public static final UUID STATUS = UUID.fromString("FBF11750-222C-2080-5A4D-55668DF9E467");
    public static final UUID PROBE1_TEMPERATURE = UUID.fromString("A155110B-276E-65B5-B84F-62557661FD1A");
    public static final UUID PROBE2_TEMPERATURE = UUID.fromString("76DE241A-4A78-D389-AB4A-59CF4A19805E");
    public static final UUID CONFIG = UUID.fromString("9EEE6A41-57A7-08BD-A645-BC556982AD25");
    public static final UUID COMFORT2_SERVICE = UUID.fromString("64fa96fb-5b01-4b08-845b-002107591174");
    public static final UUID COMFORT2_STATUS = UUID.fromString("71ABA45F-8ABD-449A-A3AD-5E033B48E41B");
    public static final UUID COMFORT2_PROBE2_TEMPERATURE = UUID.fromString("E7E9319F-288A-4240-A5D5-04C5A1FE015A");
    public static final UUID COMFORT2_CONFIG = UUID.fromString("e1e6072f-84cd-4e8c-9487-74fa2a150224");
    public static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // The firmware upgrade service of the BLE models (ota.OtaSecureUpgrader, ota.OtaNoSecureUpgrader).
    public static final UUID OTA_SERVICE = UUID.fromString("a86abc2d-d44c-442e-99f7-80059a873e36");
    public static final UUID OTA_CONTROL_POINT = UUID.fromString("1bd19c14-b78a-4e0f-aeb5-8e0352bac382");
    public static final UUID OTA_DATA = UUID.fromString("279f9dab-79be-4663-af1d-24407347af13");

    // Status flag bits (models.structs.SYSTEM_STATUS_t) and config bits (COOKP_CONFIG_t).
    public static final int WIFI_ON = 0x01, WIFI_AP_SETUP = 0x02, WIFI_CONNECTED = 0x04, WIFI_CLOUD = 0x08, POWER_DOWN = 0x10;
    public static final int WIFI_ENABLE = 0x01, WIFI_RESET_CMD = 0x02, WIFI_RELEASE_AP_CMD = 0x04, OTA_DFU_ENABLE_CMD = 0x08, DUAL_PROBE_ENABLE = 0x10;
    // Link loss as Android reports it (GATT_CONN_TIMEOUT).
    private static final int LINK_LOSS = 8;
    // BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY: a write while a request is unanswered.
    private static final int BUSY = 201;

    /** What the holder does with bytes written to one of its characteristics. */
    public interface WriteHandler {
        void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Model model;
    private final BluetoothDevice device;
    private final BluetoothDevice dfuDevice;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final List<BluetoothGattService> dfuServices = new ArrayList<>();
    private final List<BluetoothGatt> gatts = new ArrayList<>();
    private final Map<BluetoothGatt, Set<UUID>> subscriptions = new HashMap<>();
    private final Map<UUID, WriteHandler> writeHandlers = new HashMap<>();
    private final BluetoothGattCharacteristic status, probe1, probe2, config, firmwareRevision;

    private final float[] core = {20, 20};
    private final float[] ambient = {20, 20};
    private final int[][] raw = new int[2][];
    private final int[] probeStatus = {1, 2};
    private final int[] probeMillivolts = {1600, 1600};
    private final String[] probeIds = {"1A2B3C", "4D5E6F"};
    private int holderMillivolts = 4000;
    private int systemFlags;
    private String firmware = "1.23";
    private int format;
    private byte[] configValue = new byte[16];
    private boolean on;
    private boolean dfu;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int otaReply;

    /** A holder of the given model, off until {@link #appear()}. */
    public Thermometer(Model model) {
        this(model, "C0:0C:0A:00:00:01");
    }

    public Thermometer(Model model, String address) {
        this.model = model;
        format = model == Model.WIFI ? 10 : 16;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(model == Model.COMFORT2 ? COMFORT2_NAME : NAME);
        shadowOf(device).setGattConnectionInterceptor(gatt -> connected(gatt, false));
        dfuDevice = adapter.getRemoteDevice(address.substring(0, 15) + String.format("%02X", (Integer.parseInt(address.substring(15), 16) + 1) & 0xff));
        shadowOf(dfuDevice).setName(DFU_NAME);
        shadowOf(dfuDevice).setGattConnectionInterceptor(gatt -> connected(gatt, true));

        boolean comfort2 = model == Model.COMFORT2;
        BluetoothGattService service = new BluetoothGattService(comfort2 ? COMFORT2_SERVICE : SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        status = characteristic(service, comfort2 ? COMFORT2_STATUS : STATUS, true);
        probe1 = characteristic(service, PROBE1_TEMPERATURE, true);
        probe2 = characteristic(service, comfort2 ? COMFORT2_PROBE2_TEMPERATURE : PROBE2_TEMPERATURE, true);
        config = characteristic(service, comfort2 ? COMFORT2_CONFIG : CONFIG, false);
        config.setValue(configValue);
        BluetoothGattService information = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        firmwareRevision = characteristic(information, FIRMWARE_REVISION, false);
        services.add(service);
        services.add(information);
        setWriteHandler(config.getUuid(), (gatt, characteristic, value) -> configWritten(value));
        if (model != Model.WIFI) {
            BluetoothGattService ota = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic controlPoint = characteristic(ota, OTA_CONTROL_POINT, true);
            characteristic(ota, OTA_DATA, false);
            services.add(ota);
            setWriteHandler(OTA_CONTROL_POINT, (gatt, characteristic, value) -> otaCommand(controlPoint, value));
            setWriteHandler(OTA_DATA, (gatt, characteristic, value) -> image.write(value, 0, value.length));
        }
        encode();
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, boolean notifies) {
        int properties = BluetoothGattCharacteristic.PROPERTY_READ
                | (notifies ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : BluetoothGattCharacteristic.PROPERTY_WRITE)
                | (uuid.equals(OTA_CONTROL_POINT) ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notifies) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    // ---- values the caller sets (°C, millivolts, PROBE_STATUS_t codes, SYSTEM_STATUS_t bits)

    public Thermometer setCore(int probe, float celsius) { core[probe - 1] = celsius; raw[probe - 1] = null; return encode(); }

    public Thermometer setAmbient(int probe, float celsius) { ambient[probe - 1] = celsius; return encode(); }

    /** The four meat sensors' raw values in the format's unit: whole °C for 10 and 16 bytes, thousandths for 20. */
    public Thermometer setRaw(int probe, int... values) { raw[probe - 1] = values.clone(); return encode(); }

    public Thermometer setProbeStatus(int probe, int code) { probeStatus[probe - 1] = code; return encode(); }

    public Thermometer setProbeBattery(int probe, int millivolts) { probeMillivolts[probe - 1] = millivolts; return encode(); }

    public Thermometer setProbeId(int probe, String hex) { probeIds[probe - 1] = hex; return encode(); }

    public Thermometer setHolderBattery(int millivolts) { holderMillivolts = millivolts; return encode(); }

    public Thermometer setSystemFlags(int flags) { systemFlags = flags; return encode(); }

    public int systemFlags() { return systemFlags; }

    /** E.g. "1.23": the firmware revision string and the status byte (version times 100). */
    public Thermometer setFirmware(String version) { firmware = version; return encode(); }

    /** Temperature packets of 10 bytes (one probe each, with its id), 16 (both probes on probe 2's characteristic) or 20 (one probe each, five ints). */
    public Thermometer setTemperatureFormat(int bytes) { format = bytes; return encode(); }

    public Thermometer setName(String name) { shadowOf(device).setName(name); return this; }

    public BluetoothDevice device() { return device; }

    public BluetoothDevice dfuDevice() { return dfuDevice; }

    /** The bytes the app last wrote to the config characteristic (commands already carried out are cleared). */
    public byte[] config() { return configValue.clone(); }

    public int configFlags() { return configValue.length > 5 ? configValue[5] & 0xff : 0; }

    public boolean isConnected() { return !connections(dfu ? dfuDevice : device).isEmpty(); }

    public boolean inDfuMode() { return dfu; }

    /** The firmware image written to the upgrade service since the last prepare command. */
    public byte[] image() { return image.toByteArray(); }

    /** The first byte the holder notifies after each upgrade command (0: done); a negative one: it stays silent. */
    public Thermometer setOtaReply(int status) { otaReply = status; return this; }

    // ---- presence

    /** Switched on (or back in range, or rebooted into normal mode): advertises and takes pending connections. */
    public void appear() {
        on = true;
        dfu = false;
        connectPending(device);
        advertise();
    }

    /** The holder is gone: every link drops as a real link loss does, and nothing advertises. */
    public void disappear() {
        on = false;
        dfu = false;
        for (BluetoothGatt gatt : connections(null)) drop(gatt);
    }

    /** Notifies status and both probes' temperatures to every connection that enabled them. */
    public void push() {
        notify(status, status.getValue());
        if (format != 16) notify(probe1, probe1.getValue());
        notify(probe2, probe2.getValue());
    }

    /**
     * The Wi-Fi model on the home network sends each probe's reading to the cloud: the Firestore
     * document probes/{probe id} with the fields utilities.Cloud reads (the time in UTC, the four
     * meat sensors and the oven as in the 10-byte packet, MISC: the probe's colour as PROBE1_DATA
     * (red) or PROBE2_DATA (yellow) plus the power-down bit, holder and probe millivolts).
     */
    public Thermometer upload() {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int p = 0; p < 2; p++) {
            int[] r = raws(p, 1);
            Map<String, Object> document = new HashMap<>();
            document.put("date", utc.format(new Date()));
            for (int i = 0; i < 4; i++) document.put("Raw" + (i + 1), r[i]);
            document.put("Raw5", Math.round(ambient[p]));
            document.put("MISC", (probeStatus[p] == 1 || probeStatus[p] == 2 ? probeStatus[p] : 0) | (systemFlags & POWER_DOWN));
            document.put("HBatt", holderMillivolts);
            document.put("Batt", probeMillivolts[p]);
            FirebaseFirestore.getInstance().collection("probes").document(probeIds[p]).set(document, null);
        }
        return this;
    }

    // ---- open for other services (the firmware upgrade's)

    /** Adds a service to the holder in normal mode, or in DFU mode, for connections made after. */
    public void addService(BluetoothGattService service, boolean dfuMode) {
        (dfuMode ? dfuServices : services).add(service);
    }

    public void setWriteHandler(UUID characteristic, WriteHandler handler) {
        writeHandlers.put(characteristic, handler);
    }

    /** Sends a notification with the value to every connection that enabled it, on the main looper. */
    public void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        for (BluetoothGatt gatt : connections(null)) {
            Set<UUID> subscribed = subscriptions.get(gatt);
            if (subscribed == null || !subscribed.contains(characteristic.getUuid())) continue;
            BluetoothGattCallback callback = ((Proxy) shadow(gatt).getGattCallback()).app;
            byte[] copy = value.clone();
            main.post(() -> {
                characteristic.setValue(copy);
                callback.onCharacteristicChanged(gatt, characteristic, copy);
            });
        }
    }

    /** Posts to the main looper: the holder's answers come after the call that asked. */
    public void post(Runnable runnable) {
        main.post(runnable);
    }

    // ---- encoding (the layouts models.structs.Status, WiFiModelTemperature and Connector read)

    private Thermometer encode() {
        status.setValue(model == Model.COMFORT2 ? comfort2Status() : status());
        if (format == 16) {
            probe1.setValue(new byte[0]);
            probe2.setValue(bothProbes());
        } else {
            probe1.setValue(format == 10 ? shortPacket(0) : longPacket(0));
            probe2.setValue(format == 10 ? shortPacket(1) : longPacket(1));
        }
        firmwareRevision.setValue(("Version " + firmware).getBytes(StandardCharsets.US_ASCII));
        return this;
    }

    private byte[] status() {
        ByteBuffer b = ByteBuffer.allocate(model == Model.COMFORT ? 16 : 20).order(ByteOrder.LITTLE_ENDIAN);
        int version;
        try {
            version = Math.round(Float.parseFloat(firmware) * 100);
        } catch (NumberFormatException e) {
            version = 0;
        }
        b.put((byte) systemFlags).put((byte) probeStatus[0]).put((byte) probeStatus[1]).put((byte) version);
        b.putInt(Math.round(ambient[0])).putInt(Math.round(ambient[1]));
        b.putShort((short) holderMillivolts).putShort((short) probeMillivolts[0]);
        if (b.remaining() > 0) b.putShort((short) probeMillivolts[1]);
        return b.array();
    }

    private byte[] comfort2Status() {
        return new byte[] {(byte) holderMillivolts, (byte) (holderMillivolts >> 8), (byte) systemFlags,
                (byte) probeStatus[0], (byte) probeStatus[1], 0, 0, 0};
    }

    /**
     * Raw values whose interpolated minimum (utilities.Utilities) is the core temperature: a
     * parabola with its lowest point at the second sensor, so the search finds it exactly there.
     */
    private int[] raws(int p, int unit) {
        if (raw[p] != null) return raw[p];
        int c = Math.round(core[p] * unit);
        return new int[] {c + 4 * unit, c, c + 4 * unit, c + 16 * unit};
    }

    private byte[] shortPacket(int p) {
        int[] r = raws(p, 1);
        int id = Integer.parseInt(probeIds[p], 16);
        ByteBuffer b = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 4; i++) b.put((byte) r[i]);
        b.putShort((short) Math.round(ambient[p])).put((byte) 0);
        b.put((byte) id).put((byte) (id >> 8)).put((byte) (id >> 16));
        return b.array();
    }

    private byte[] longPacket(int p) {
        int[] r = raws(p, 1000);
        ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 4; i++) b.putInt(r[i]);
        b.putInt(Math.round(ambient[p] * 1000));
        return b.array();
    }

    private byte[] bothProbes() {
        ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        for (int p = 0; p < 2; p++) {
            int[] r = raws(p, 1);
            for (int i = 0; i < 4; i++) b.put((byte) r[i]);
            b.putShort((short) Math.round(ambient[p])).putShort((short) 0);
        }
        return b.array();
    }

    // ---- config writes

    private void configWritten(byte[] value) {
        int data = value.length > 5 ? value[5] & 0xff : 0;
        systemFlags = (data & WIFI_ENABLE) != 0 ? systemFlags | WIFI_ON : systemFlags & ~WIFI_ON;
        if ((data & WIFI_RESET_CMD) != 0) systemFlags &= ~(WIFI_AP_SETUP | WIFI_CONNECTED | WIFI_CLOUD);
        if ((data & WIFI_RELEASE_AP_CMD) != 0) systemFlags |= WIFI_AP_SETUP;
        configValue = value.clone();
        if (configValue.length > 5) configValue[5] = (byte) (data & ~(WIFI_RESET_CMD | WIFI_RELEASE_AP_CMD | OTA_DFU_ENABLE_CMD));
        config.setValue(configValue.clone());
        encode();
        if ((data & OTA_DFU_ENABLE_CMD) != 0) {
            // Reboots into the bootloader: the links drop and the DFU name is advertised.
            dfu = true;
            for (BluetoothGatt gatt : connections(device)) drop(gatt);
            connectPending(dfuDevice);
            advertise();
        } else {
            notify(status, status.getValue());
        }
    }

    // ---- firmware upgrade: command 1 prepares (the image starts anew), 2 gives the size, 3 verifies, 7 aborts

    private void otaCommand(BluetoothGattCharacteristic controlPoint, byte[] value) {
        if (value.length > 0 && value[0] == 1) image.reset();
        if (otaReply >= 0) notify(controlPoint, new byte[] {(byte) otaReply});
    }

    // ---- links

    private static ShadowBluetoothGatt shadow(BluetoothGatt gatt) {
        return Shadow.extract(gatt);
    }

    private boolean answers(BluetoothDevice target) {
        return on && (target == dfuDevice) == dfu;
    }

    /** Called by Robolectric inside connectGatt: the holder answers if it is there, else the attempt waits. */
    private void connected(BluetoothGatt gatt, boolean toDfu) {
        ShadowBluetoothGatt shadow = shadow(gatt);
        shadow.setGattCallback(new Proxy(shadow.getGattCallback()));
        for (BluetoothGattService service : toDfu ? dfuServices : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) shadow.allowCharacteristicNotification(c);
        }
        gatts.add(gatt);
        if (answers(gatt.getDevice())) link(gatt);
    }

    private void link(BluetoothGatt gatt) {
        subscriptions.put(gatt, new HashSet<>());
        shadow(gatt).notifyConnection(gatt.getDevice().getAddress());
    }

    private void connectPending(BluetoothDevice target) {
        for (BluetoothGatt gatt : new ArrayList<>(gatts)) {
            ShadowBluetoothGatt shadow = shadow(gatt);
            if (gatt.getDevice() == target && !shadow.isConnected() && !shadow.isClosed()) link(gatt);
        }
    }

    private void drop(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadow(gatt);
        BluetoothGattCallback proxy = shadow.getGattCallback();
        shadow.setGattCallback(null);
        shadow.notifyDisconnection(gatt.getDevice().getAddress());
        shadow.setGattCallback(proxy);
        proxy.onConnectionStateChange(gatt, LINK_LOSS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Open links, to the given device or (null) to either. */
    private List<BluetoothGatt> connections(BluetoothDevice target) {
        List<BluetoothGatt> open = new ArrayList<>();
        for (BluetoothGatt gatt : gatts) {
            if ((target == null || gatt.getDevice() == target) && shadow(gatt).isConnected()) open.add(gatt);
        }
        return open;
    }

    // ---- advertising: once a second while on and not connected, to every running LE scan

    private final Runnable advertisement = new Runnable() {
        @Override
        public void run() {
            BluetoothDevice advertised = dfu ? dfuDevice : device;
            if (!on || isConnected()) return;
            BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
            if (scanner != null) {
                ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
                for (ScanCallback callback : new ArrayList<>(shadow.getScanCallbacks())) {
                    if (!shadow.getScanCallbacks().contains(callback)) continue;
                    callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                            new ScanResult(advertised, null, -60, SystemClock.elapsedRealtimeNanos()));
                }
            }
            main.postDelayed(this, 1000);
        }
    };

    private void advertise() {
        main.removeCallbacks(advertisement);
        main.post(advertisement);
    }

    /** Forwards Robolectric's synchronous GATT answers to the app's callback on the main looper. */
    private final class Proxy extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Proxy(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            main.post(() -> app.onConnectionStateChange(gatt, status, newState));
            if (newState == BluetoothProfile.STATE_DISCONNECTED && on) advertise();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            main.post(() -> app.onServicesDiscovered(gatt, status));
        }

        /**
         * Answers a request later, as a radio does: until then a write is refused (Android's busy
         * status), and over a link dropped meanwhile no answer comes.
         */
        private void answer(BluetoothGatt gatt, Runnable answer) {
            shadow(gatt).setWriteCharacteristicResult(BUSY);
            main.post(() -> {
                shadow(gatt).setWriteCharacteristicResult(0);
                if (shadow(gatt).isConnected()) answer.run();
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            answer(gatt, () -> app.onCharacteristicRead(gatt, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            answer(gatt, () -> {
                app.onCharacteristicWrite(gatt, characteristic, status);
                WriteHandler handler = writeHandlers.get(characteristic.getUuid());
                if (handler != null) handler.onWrite(gatt, characteristic, value);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Set<UUID> subscribed = subscriptions.get(gatt);
            if (subscribed != null && descriptor.getUuid().equals(CLIENT_CONFIGURATION)) {
                UUID uuid = descriptor.getCharacteristic().getUuid();
                if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) subscribed.remove(uuid);
                else subscribed.add(uuid);
            }
            answer(gatt, () -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            main.post(() -> app.onMtuChanged(gatt, mtu, status));
        }
    }
}
