/*
 * Finds a probe holder over Bluetooth, keeps one GATT link to it, and turns its characteristic
 * values into the shared Device state, local broadcasts and delegate callbacks. startConnecting
 * runs classic discovery and an LE scan side by side, and the first advertised name that matches
 * picks the device. For one of those names it also swaps in a second set of service and
 * characteristic UUIDs before the GATT link is opened. After service discovery, notifications are
 * enabled and each characteristic is read once through commandQueue, which runs one GATT operation
 * at a time on the main looper and moves on only through completedCommand. Incoming values are
 * parsed on the main looper by characteristic UUID and payload length, and the public config
 * setters change bits in the stored config and write it back through the same queue.
 */
package utilities;

import android.annotation.SuppressLint;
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
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import application.MyApplication;
import application.MyLifecycleHandler;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.rallara.R;

import interfaces.DummyConnectorCallback;
import interfaces.IConnectorCallback;
import interfaces.ISimpleCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import models.Device;
import models.Sensors;
import models.TempLog;
import models.structs.COOKP_CONFIG_t;
import models.structs.Config;
import models.structs.LeftTemperature;
import models.structs.PROBE_STATUS_t;
import models.structs.RightTemperature;
import models.structs.SYSTEM_STATUS_t;
import models.structs.Status;
import models.structs.WiFiModelTemperature;

/**
 * Used as a single shared instance from getInstance, so the device, GATT link, queue, model and
 * temperature logs are kept between callers until resetInstance drops the instance.
 */
public class Connector extends BaseConnector {

	/**
	 * The instance keeps the Context handed to startConnecting, which is why the lint warning is
	 * suppressed.
	 */
	@SuppressLint("StaticFieldLeak")
	private static Connector instance;

	private static final String TAG = "Connector";

	/**
	 * Set when a status value carries the POWER_DOWN bit, so the disconnect that follows shows no
	 * lost-connection notification; handleDisconnected sets it back to false after every
	 * disconnect, so it covers one drop only.
	 */
	public static boolean preventLostConnectionNotification = false;

	/**
	 * Last decoded status for models other than Comfort2; it is stored before the all-ones and
	 * power-down checks, and setWifiEnabled reads its WIFI_ON bit.
	 */
	Status status;
	/**
	 * Last config read from or written to the device; it is null until the first read arrives, and
	 * until then every config setter returns without writing.
	 */
	Config config;
	/**
	 * Cleared by startConnecting and set by the first matching scan or discovery result; it stops
	 * a second match from opening another link and makes the 20-second timeout do nothing.
	 */
	public boolean deviceFound;

	/**
	 * Starts as Unknown; a Comfort2 name match sets it directly, otherwise getStatusValues sets it
	 * from the first status payload's length.
	 */
	public Model model;

	public boolean Probe1Canceled = false;
	public int Probe1Status = 0;
	public boolean Probe2Canceled = false;
	public int Probe2Status = 0;

	/**
	 * Set in the constructor; every TempLog.date is the number of milliseconds since this moment.
	 */
	public Date startDate;

	public enum Model {
		Comfort,
		Comfort2,
		WiFi,
		Unknown
	}
	/**
	 * The device-information service and firmware characteristic stay fixed for every model,
	 * unlike the vendor UUIDs below.
	 */
	private static final UUID DeviceInformationServiceUUID =         UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	private static final UUID FirmwareCharacteristicsUUID =   UUID.fromString("2A26-0000-1000-8000-00805f9b34fb");

	// Default: Rallara
	private static UUID StatusCharacteristicsUUID =   UUID.fromString("FBF11750-222C-2080-5A4D-55668DF9E467");
	private static final UUID RightTempCharacteristicsUUID = UUID.fromString("A155110B-276E-65B5-B84F-62557661FD1A");
	/**
	 * ServiceUUID, StatusCharacteristicsUUID, LeftTempCharacteristicsUUID and
	 * ConfigCharacteristicsUUID are static and non-final because a Comfort2 match overwrites them;
	 * being static, the new values also outlive resetInstance. RightTempCharacteristicsUUID is
	 * final and is never swapped.
	 */
	private static UUID ServiceUUID =  UUID.fromString("0D46AC52-B245-F481-AD48-D3122273CE62");

	private static UUID LeftTempCharacteristicsUUID = UUID.fromString("76DE241A-4A78-D389-AB4A-59CF4A19805E");
	private static UUID ConfigCharacteristicsUUID =   UUID.fromString("9EEE6A41-57A7-08BD-A645-BC556982AD25");


	/**
	 * The current GATT link; it is assigned on each connectGatt and again on reconnect, and
	 * getService dereferences it, so characteristic lookups need a connect to have happened first.
	 */
	private BluetoothGatt mGatt;
	private BluetoothAdapter bluetoothAdapter = null;
	public BluetoothDevice device = null;
	/**
	 * Set when a scan or discovery result carries the DFU name; dfuDeviceFound is only ever set to
	 * true here, so only the first such device is taken.
	 */
	public BluetoothDevice dfuDevice = null;
	private boolean dfuDeviceFound;
	private ISimpleCallback enableDFUCallback;

	/**
	 * The head of the queue is the command that is running: nextCommand only peeks it, and
	 * completedCommand removes it. A concurrent queue is used because commands are added from GATT
	 * callbacks as well as from the main thread.
	 */
	protected final Queue<Runnable> commandQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Characteristic values are parsed on the main looper, so parsing, queued commands and
	 * delegate calls never run at the same time.
	 */
	private final Handler callbackHandler = new Handler(Looper.getMainLooper());
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because completedCommand writes it outside the lock that nextCommand reads it
	 * under.
	 */
	private volatile boolean commandQueueBusy = false;

	/**
	 * Every callback that answers a queued operation (characteristic read or write, descriptor
	 * read or write) calls completedCommand exactly once, or the queue would stall.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			int bondstate;
			// Updated first on every state change, so the delayed lost-connection check in
			// handleDisconnected sees the newest state.
			connected = newState == BluetoothProfile.STATE_CONNECTED;
			Log.d(TAG, "onConnectionStateChange "+newState);

			// A disconnected GATT is closed too: the reconnect below opens a new one.
			if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
				gatt.close();
			}
			switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					// Services are discovered unless bonding is still running. The
					// connection-established notification is shown only over BLE and only after a
					// lost-connection notification, and clearing the flag keeps it to one per
					// drop.
					bondstate = gatt.getDevice().getBondState();
					// Take action depending on the bond state
					if (bondstate == BluetoothDevice.BOND_NONE || bondstate == BluetoothDevice.BOND_BONDED) {
						gatt.discoverServices();
						if (selectedConnectionType == ConnectionType.BLE && lostConnectionNotificationSent) {
							LocalNotificationsHelper.showConnectionEstablishedNotification();
							lostConnectionNotificationSent = false;
						}
					}
					else if (bondstate == BluetoothDevice.BOND_BONDING) {
						Log.i(TAG, "waiting for bonding to complete");
					}
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					handleDisconnected();
					break;
				default:
					break;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// On failure the link is closed and mGatt is left as it was, so no notifications or
			// reads are queued for this GATT.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				gatt.close();
				return;
			}
			// Stored before anything is queued, because every queued runnable calls mGatt when it
			// runs.
			mGatt = gatt;

			// Register for notifications
			setNotify(ServiceUUID, StatusCharacteristicsUUID, true);
			// These calls only add to commandQueue. The three descriptor writes and five reads
			// then run in this order, each started by the previous callback's completedCommand.
			// Config is queued before status, so the status read's reply is parsed after config is
			// stored, which getStatusValues needs for the WiFi firmware version.
			setNotify(ServiceUUID, LeftTempCharacteristicsUUID, true);
			setNotify(ServiceUUID, RightTempCharacteristicsUUID, true);

			// Initialize characteristics
			readCharacteristic(ServiceUUID, ConfigCharacteristicsUUID);
			readCharacteristic(ServiceUUID, LeftTempCharacteristicsUUID);
			readCharacteristic(ServiceUUID, RightTempCharacteristicsUUID);
			readCharacteristic(ServiceUUID,  StatusCharacteristicsUUID);
			readCharacteristic(DeviceInformationServiceUUID,  FirmwareCharacteristicsUUID);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
			// Parsing is posted to the main looper while completedCommand runs at once on the
			// callback thread, so the next operation can start before this value is parsed. The
			// status argument is not checked, so a failed read is parsed and completed just like a
			// good one.
			callbackHandler.post(() -> {
				Log.d("characteristic read ", characteristic.getUuid().toString());
				parseCharacteristicsValue(characteristic);
			});
			completedCommand();
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			// A write callback is parsed like a read; for the config characteristic this stores
			// config again from the bytes just written.
			callbackHandler.post(() -> parseCharacteristicsValue(characteristic));
			completedCommand();
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
			// Descriptor operations carry no value to parse, but they must still close the queued
			// command.
			completedCommand();
		}

		@Override
		public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
			completedCommand();
		}

		@Override
		public void onCharacteristicChanged(@NonNull final BluetoothGatt gatt, @NonNull final BluetoothGattCharacteristic characteristic) {
			// A notification answers no queued command, so the queue is left as it is.
			callbackHandler.post(() -> parseCharacteristicsValue(characteristic));
		}

		private void handleDisconnected() {
			// Returns at once if no GATT has been opened yet.
			if (mGatt == null) return;
			Log.i(TAG, "Diconnected from GATT client.");
			connected = false;
			// A command in flight gets no answer over a dropped link: the queue starts afresh for
			// the reconnect.
			commandQueue.clear();
			commandQueueBusy = false;
			// Reported before reconnecting so the UI shows both probes as disconnected while the
			// new link is being set up.
			fireDisconnected();

			// Handle reconnect
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
			} else {
				mGatt = device.connectGatt(mContext, false, mGattCallback);
			}

			// Over BLE, when not suppressed: in the background the notification shows at once; in
			// the foreground it shows only if connected is still false 7000 ms later. For example,
			// a reconnect that succeeds after 3 s shows no notification at all.
			if (selectedConnectionType == ConnectionType.BLE && (!preventLostConnectionNotification)) {
				if (MyLifecycleHandler.isApplicationInBackground()) {
					LocalNotificationsHelper.showConnectionLostNotification();
					lostConnectionNotificationSent = true;
				} else {
					// Wait 7 seconds and determine if we need to show the connection lost notification
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(() -> {
						if (!connected) {
							fireDisconnected();
							LocalNotificationsHelper.showConnectionLostNotification();
							lostConnectionNotificationSent = true;
						}
					}, 7000);
				}
			}

			// Reset after every disconnect, so one power-down silences only the disconnect that
			// follows it.
			preventLostConnectionNotification = false;
		}

		private void fireDisconnected() {
			// In WIFI mode the probe flags are left untouched.
			if (selectedConnectionType == ConnectionType.WIFI) {
				return;
			}

			Device.Companion.setProbe1Connected(false);
			Device.Companion.setProbe2Connected(false);
			runOnUiThread(() -> getDelegate().statusUpdated());
		}


		void getStatusValues(byte[] value) {
			// Decodes a status value for models other than Comfort2. A probe counts as connected
			// only when its status equals the yellow or red sensor value, and the WiFi model also
			// passes that state to the base-class probe handlers.
			Status status = Status.readBytes(value);
			Device.Companion.setConnected(true);

			boolean Probe1Connected = status.probe1_status == PROBE_STATUS_t.YELLOW_SENSOR.getValue() || status.probe1_status == PROBE_STATUS_t.RED_SENSOR.getValue();
			Device.Companion.setProbe1Connected(Probe1Connected);
			if (model == Model.WiFi) {
				if (Probe1Connected) {
					setProbe1Connected();
				} else {
					setProbe1Disconnected();
				}
			}

			boolean Probe2Connected = status.probe2_status == PROBE_STATUS_t.YELLOW_SENSOR.getValue() || status.probe2_status == PROBE_STATUS_t.RED_SENSOR.getValue();
			Device.Companion.setProbe2Connected(Probe2Connected);
			if (model == Model.WiFi) {
				if (Probe2Connected) {
					setProbe2Connected();
				} else {
					setProbe2Disconnected();
				}
			}

			Device.Companion.setBatteryLevel(status.batt_status);

			Log.d("Status:", String.format("1%b, 2%b, batt: %d, sys: %d: ", Probe1Connected, Probe2Connected, status.batt_status, status.system_status));

			Device.Companion.setProbe1Status(status.probe1_status);
			Device.Companion.setProbe2Status(status.probe2_status);


			Device.Companion.setHolderBatteryVoltage(status.batt_status);
			Device.Companion.setProbe1BatteryVoltage(status.probe1_batt_status);
			Device.Companion.setProbe2BatteryVoltage(status.probe2_batt_status);

			boolean WifiConnectedToNetwork = (status.system_status & SYSTEM_STATUS_t.WIFI_CONNECTED.getValue()) != 0;
			boolean WifiAPSetup = (status.system_status & SYSTEM_STATUS_t.WIFI_AP_SETUP.getValue()) != 0;

			// Being on the network needs both the WIFI_CONNECTED and WIFI_AP_SETUP bits; being on
			// the cloud needs that, or the WIFI_CLOUD bit alone.
			boolean connectedToNetwork = WifiConnectedToNetwork && WifiAPSetup;
			Device.Companion.setHolderConnectedToNetwork(connectedToNetwork);

			boolean connectedToCloud = (connectedToNetwork || ((status.system_status & SYSTEM_STATUS_t.WIFI_CLOUD.getValue()) != 0));
			Device.Companion.setHolderConnectedToCloud(connectedToCloud);

			// Only an Unknown model is detected here, so a Comfort2 set by name stays as it is. A
			// 16-byte status means Comfort and any other length means WiFi.
			if (model == Model.Unknown) {
				model = value.length == 16 ? Model.Comfort : Model.WiFi;
				runOnUiThread(() -> getDelegate().modelDetected(model));
			}

			// Only for the WiFi model, with config already read and no version stored yet. For
			// example sw_no 123 becomes 1.23, and the format "0.00" gives "1.23"; in a locale with
			// a decimal comma it gives "1,23", which the replace turns back into "1.23".
			if (model == Model.WiFi && Device.Companion.getFirmwareVersion() == null && config != null) {
				double version = (double) status.sw_no / 100;
				String firmwareVersion = new DecimalFormat("0.00").format(version).replace(',', '.');
				Device.Companion.setFirmwareVersion(firmwareVersion);
				runOnUiThread(() -> getDelegate().firmwareLoaded(firmwareVersion));
			}

			runOnUiThread(() -> getDelegate().statusUpdated());
		}

		void getRightTemperatureValue(byte[] value) {
			// Probe 1 is decoded by payload length: 10 bytes is the packed format with the probe
			// id in bytes 7 to 9, and 20 bytes is five little-endian ints. Any other length
			// changes nothing, but the sample, broadcast and callback below still run.
			boolean wifi = value.length == 20;
			boolean newFormat = value.length == 10;

			if (newFormat) {
				String probe1Id = getProbeId(value);
				if (!probe1Id.equals("000000")) {
					if (!probe1Id.equals(Device.Companion.getProbe1Id())) {
						// When a new id arrives over a WIFI connection, the cloud stream is
						// stopped and started again for that id before the id is stored.
						if (selectedConnectionType == ConnectionType.WIFI) {
							Cloud cloud = Cloud.Companion.getInstance();
							cloud.stopTheCloudWiFi(probe1Id);
							cloud.startTheCloudWifi(mContext, probe1Id);
						}
						Device.Companion.setProbe1Id(probe1Id);
					}
				}

				WiFiModelTemperature temperature = WiFiModelTemperature.readBytes(value);

				Device.Companion.setProbe1Raw0(temperature.MEAT_TEMP1);
				Device.Companion.setProbe1Raw1(temperature.MEAT_TEMP2);
				Device.Companion.setProbe1Raw2(temperature.MEAT_TEMP3);
				Device.Companion.setProbe1Raw3(temperature.MEAT_TEMP4);
				Device.Companion.setProbe1Raw4(temperature.OVEN_TEMP);

				Device.Companion.setProbe1AmbientTemperature(temperature.OVEN_TEMP);

				Number[] coreTemperatureForNewFormat = Utilities.getCoreTemperatureForValues(
						temperature.MEAT_TEMP1,
						temperature.MEAT_TEMP2,
						temperature.MEAT_TEMP3,
						temperature.MEAT_TEMP4);

				float ct = coreTemperatureForNewFormat[0].floatValue();
				float position = coreTemperatureForNewFormat[1].floatValue();

				Device.Companion.setProbe1CoreTemperature(ct);
				Device.Companion.setProbe1Position(position);
			} else if (wifi) {
				RightTemperature temperature = new RightTemperature();
				// Five little-endian ints: indexes 0 to 3 are the raw values and index 4 the
				// ambient value in thousandths. For example an int of 25000 gives an ambient of
				// 25.0, while the raw values are stored unscaled.
				IntBuffer intBuf =
						ByteBuffer.wrap(value)
								.order(ByteOrder.LITTLE_ENDIAN)
								.asIntBuffer();
				int[] array = new int[intBuf.remaining()];
				intBuf.get(array);

				temperature.probe1_tempr = array;

				Number[] coreTemperatureForProbes = Utilities.getCoreTemperatureForProbes(temperature.probe1_tempr);

				float ct = coreTemperatureForProbes[0].floatValue();
				float position = coreTemperatureForProbes[1].floatValue();

				Device.Companion.setProbe1CoreTemperature(ct);
				Device.Companion.setProbe1AmbientTemperature(temperature.probe1_tempr[4] / 1000f);

				Device.Companion.setProbe1Raw0(temperature.probe1_tempr[0]);
				Device.Companion.setProbe1Raw1(temperature.probe1_tempr[1]);
				Device.Companion.setProbe1Raw2(temperature.probe1_tempr[2]);
				Device.Companion.setProbe1Raw3(temperature.probe1_tempr[3]);
				Device.Companion.setProbe1Raw4(temperature.probe1_tempr[4]);

				Device.Companion.setProbe1Position(position);
			}

			// Runs for every payload length: a sample is added, a local "temperature-updated"
			// broadcast names Sensor1 by its ordinal, and the delegate is told.
			Cooker.getInstance().addSampleSensor1(mContext);

			Intent intent = new Intent("connector");
			intent.putExtra("key", "temperature-updated");
			intent.putExtra("sensor", Sensors.Sensor1.ordinal());

			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

			runOnUiThread(() -> getDelegate().probe1TemperatureUpdated());

			float ct1 = Device.Companion.getProbe1CoreTemperature();
			float raw0 = Device.Companion.getProbe1Raw0();
			float raw1 = Device.Companion.getProbe1Raw1();
			float raw2 = Device.Companion.getProbe1Raw2();
			float raw3 = Device.Companion.getProbe1Raw3();
			float raw4 = Device.Companion.getProbe1Raw4();
			String probe1id = Device.Companion.getProbe1Id();
			String msg = String.format("C: %f R1:%f, R2:%f, R3:%f, R4: %f, R5:%f,", ct1, raw0, raw1, raw2, raw3, raw4) + probe1id;
			Log.d("Probe 1", msg);
		}

		void getLeftTemperatureValue(byte[] value) {
			// Length picks the layout: 10 and 20 bytes carry probe 2 in the same formats as probe
			// 1 above, while 16 bytes carries both probes in one frame. Probe 1 uses bytes 0 to 3
			// as raw values and 4 to 5 as a little-endian 16-bit oven value; probe 2 uses bytes 8
			// to 11 and 12 to 13.
			boolean probe2FormatNew = value.length == 10;
			boolean probe2FormatOld = value.length == 20;
			boolean probe1FormatOld = value.length == 16;

			if (probe2FormatNew) {
				String probe2Id = getProbeId(value);
				if (!probe2Id.equals("000000")) {
					if (!probe2Id.equals(Device.Companion.getProbe2Id())) {
						if (selectedConnectionType == ConnectionType.WIFI) {
							Cloud cloud = Cloud.Companion.getInstance();
							cloud.stopTheCloudWiFi(probe2Id);
							cloud.startTheCloudWifi(mContext, probe2Id);
						}
						Device.Companion.setProbe2Id(probe2Id);
					}
				}

				WiFiModelTemperature temperature = WiFiModelTemperature.readBytes(value);

				Device.Companion.setProbe2Raw0(temperature.MEAT_TEMP1);
				Device.Companion.setProbe2Raw1(temperature.MEAT_TEMP2);
				Device.Companion.setProbe2Raw2(temperature.MEAT_TEMP3);
				Device.Companion.setProbe2Raw3(temperature.MEAT_TEMP4);
				Device.Companion.setProbe2Raw4(temperature.OVEN_TEMP);

				Device.Companion.setProbe2AmbientTemperature(temperature.OVEN_TEMP);

				Number[] coreTemperatureForNewFormat = Utilities.getCoreTemperatureForValues(
						temperature.MEAT_TEMP1,
						temperature.MEAT_TEMP2,
						temperature.MEAT_TEMP3,
						temperature.MEAT_TEMP4);

				float ct2 = coreTemperatureForNewFormat[0].floatValue();
				float position2 = coreTemperatureForNewFormat[1].floatValue();

				Device.Companion.setProbe2CoreTemperature(ct2);
				Device.Companion.setProbe2Position(position2);
			} else if (probe2FormatOld) {
				LeftTemperature temperature = new LeftTemperature();

				IntBuffer intBuf =
						ByteBuffer.wrap(value)
								.order(ByteOrder.LITTLE_ENDIAN)
								.asIntBuffer();
				int[] array = new int[intBuf.remaining()];
				intBuf.get(array);

				temperature.probe2_tempr = array;
				Number[] coreTemperatureForProbes = Utilities.getCoreTemperatureForProbes(temperature.probe2_tempr);

				float ct2 = coreTemperatureForProbes[0].floatValue();
				float position2 = coreTemperatureForProbes[1].floatValue();

				Device.Companion.setProbe2CoreTemperature(ct2);
				Device.Companion.setProbe2AmbientTemperature(temperature.probe2_tempr[4] / 1000f);

				Device.Companion.setProbe2Raw0(temperature.probe2_tempr[0]);
				Device.Companion.setProbe2Raw1(temperature.probe2_tempr[1]);
				Device.Companion.setProbe2Raw2(temperature.probe2_tempr[2]);
				Device.Companion.setProbe2Raw3(temperature.probe2_tempr[3]);
				Device.Companion.setProbe2Raw4(temperature.probe2_tempr[4]);

				Device.Companion.setProbe2Position(position2);
			} else if (probe1FormatOld) {
				// Low byte first: for example value[4] = 0x2C and value[5] = 0x01 give 0x012C =
				// 300.
				int P1Oven = ((0xff & value[5]) << 8) + (0xff & value[4]);
				Device.Companion.setProbe1Raw0(toUnsignedInt(value[0]));
				Device.Companion.setProbe1Raw1(toUnsignedInt(value[1]));
				Device.Companion.setProbe1Raw2(toUnsignedInt(value[2]));
				Device.Companion.setProbe1Raw3(toUnsignedInt(value[3]));
				Device.Companion.setProbe1Raw4(P1Oven);
				Device.Companion.setProbe1AmbientTemperature((float) P1Oven);
				Number[] coreTemperatureForValues = Utilities.getCoreTemperatureForValues(
						Device.Companion.getProbe1Raw0(),
						Device.Companion.getProbe1Raw1(),
						Device.Companion.getProbe1Raw2(),
						Device.Companion.getProbe1Raw3());
				Device.Companion.setProbe1CoreTemperature(coreTemperatureForValues[0].floatValue());
				Device.Companion.setProbe1Position(coreTemperatureForValues[1].floatValue());

				int P2Oven = ((0xff & value[13]) << 8) + (0xff & value[12]);
				Device.Companion.setProbe2Raw0(toUnsignedInt(value[8]));
				Device.Companion.setProbe2Raw1(toUnsignedInt(value[9]));
				Device.Companion.setProbe2Raw2(toUnsignedInt(value[10]));
				Device.Companion.setProbe2Raw3(toUnsignedInt(value[11]));
				Device.Companion.setProbe2Raw4(P2Oven);
				Device.Companion.setProbe2AmbientTemperature((float) P2Oven);

				Number[] coreTemperatureForValues2 = Utilities.getCoreTemperatureForValues(
						Device.Companion.getProbe2Raw0(),
						Device.Companion.getProbe2Raw1(),
						Device.Companion.getProbe2Raw2(),
						Device.Companion.getProbe2Raw3());
				Device.Companion.setProbe2CoreTemperature(coreTemperatureForValues2[0].floatValue());
				Device.Companion.setProbe2Position(coreTemperatureForValues2[1].floatValue());
			}

			// Only the 16-byte frame carries probe 1, so probe 1 is sampled and announced only
			// then, while probe 2 is sampled and announced for every length.
			if (probe1FormatOld) {
				Cooker.getInstance().addSampleSensor1(mContext);

				Intent intent = new Intent("connector");
				intent.putExtra("key", "temperature-updated");
				intent.putExtra("sensor", Sensors.Sensor1.ordinal());

				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

				runOnUiThread(() -> getDelegate().probe1TemperatureUpdated());

				float ct1 = Device.Companion.getProbe1CoreTemperature();
				float raw0 = Device.Companion.getProbe1Raw0();
				float raw1 = Device.Companion.getProbe1Raw1();
				float raw2 = Device.Companion.getProbe1Raw2();
				float raw3 = Device.Companion.getProbe1Raw3();
				float raw4 = Device.Companion.getProbe1Raw4();
				String probe1id = Device.Companion.getProbe1Id();
				String msg = String.format("%f %f,%f,%f,%f,%f,", ct1, raw0, raw1, raw2, raw3, raw4) + probe1id;
				Log.d("Probe 1", msg);
			}

			Cooker.getInstance().addSampleSensor2(mContext);

			Intent intent = new Intent("connector");
			intent.putExtra("key", "temperature-updated");
			intent.putExtra("sensor", Sensors.Sensor2.ordinal());

			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

			runOnUiThread(() -> getDelegate().probe2TemperatureUpdated());

			float ct2 = Device.Companion.getProbe2CoreTemperature();
			float raw0 = Device.Companion.getProbe2Raw0();
			float raw1 = Device.Companion.getProbe2Raw1();
			float raw2 = Device.Companion.getProbe2Raw2();
			float raw3 = Device.Companion.getProbe2Raw3();
			float raw4 = Device.Companion.getProbe2Raw4();
			String probe2id = Device.Companion.getProbe2Id();
			String msg = String.format("%f %f,%f,%f,%f,%f,", ct2, raw0, raw1, raw2, raw3, raw4) + probe2id;
			Log.d("Probe 2", msg);


		}

		private void parseCharacteristicsValue(final BluetoothGattCharacteristic characteristic) {
			// Runs on the main looper. BLE values are ignored entirely in WIFI mode, and a null
			// value changes nothing. The UUID checks below are not chained with else, but each
			// value matches one UUID, and the returns inside a branch end the whole method.
			if (selectedConnectionType == ConnectionType.WIFI) return;

			byte[] value = characteristic.getValue();
			if (value == null) return;

			if (FirmwareCharacteristicsUUID.equals(characteristic.getUuid())) {
				// Both the two-space and the one-space prefix are stripped, the longer one first,
				// so either form leaves only the version text.
				String firmwareVersion = new String(value).replace("Version  ", "").replace("Version ", "");
				// An empty string queues another read of the standard firmware revision
				// characteristic. Otherwise the version is stored once and reported; a version
				// already stored (a reconnect, or the WiFi status byte) is kept.
				if (firmwareVersion.equals("")) {
					readCharacteristic(DeviceInformationServiceUUID,  FirmwareCharacteristicsUUID);
				} else if (Device.Companion.getFirmwareVersion() == null) {
					Device.Companion.setFirmwareVersion(firmwareVersion);
					runOnUiThread(() -> getDelegate().firmwareLoaded(firmwareVersion));
				}
			}

			if (StatusCharacteristicsUUID.equals(characteristic.getUuid())) {
				// Comfort2 status layout: bytes 3 and 4 are the probe statuses, where nonzero
				// means connected, and bytes 0 to 1 are a little-endian battery value. For example
				// 0x10, 0x0E give 0x0E10 = 3600.
				if (model == Model.Comfort2) {
					if (value.length > 0) {
						Device.Companion.setConnected(true);
						Device.Companion.setProbe1Connected(value[3] != 0);
						Device.Companion.setProbe2Connected(value[4] != 0);
						Device.Companion.setProbe1Status(value[3]);
						Device.Companion.setProbe2Status(value[4]);
						int batt = (toUnsignedInt(value[1]) << 8) + toUnsignedInt(value[0]);
						Device.Companion.setBatteryLevel(batt);
					}
				} else {
					status = Status.readBytes(value);
					// A system_status with every bit set is dropped without updating anything. A
					// power-down stops here too, before the status values are applied, after
					// marking the coming disconnect as expected.
					if (status.system_status == 0xffffffff) return;
					if ((status.system_status & SYSTEM_STATUS_t.POWER_DOWN.getValue()) != 0) {
						preventLostConnectionNotification = true;
						setHolderPowerOff();
						return;
					}
					getStatusValues(value);
				}
			}

			if (RightTempCharacteristicsUUID.equals(characteristic.getUuid())) {
				getRightTemperatureValue(value);
				float tempC = Device.Companion.getProbe1CoreTemperature();
				float ambientTemp = Device.Companion.getProbe1AmbientTemperature();
				// Only readings above zero are logged, and each entry is stamped relative to
				// startDate. For example, a reading taken 90 s after startDate gets date 90000.
				if (tempC <= 0) return;

				TempLog temp = new TempLog();
				temp.date = System.currentTimeMillis() - startDate.getTime();
				temp.coreTemp = tempC;
				temp.ambientTemp = ambientTemp;
				probe1TempLog.add(temp);
			}

			if (LeftTempCharacteristicsUUID.equals(characteristic.getUuid())) {
				getLeftTemperatureValue(value);
				float tempC = Device.Companion.getProbe2CoreTemperature();
				float ambientTemp = Device.Companion.getProbe2AmbientTemperature();
				if (tempC <= 0) return;
				TempLog temp = new TempLog();
				temp.date = System.currentTimeMillis() - startDate.getTime();
				temp.coreTemp = tempC;
				temp.ambientTemp = ambientTemp;
				probe2TempLog.add(temp);
			}

			if (ConfigCharacteristicsUUID.equals(characteristic.getUuid())) {
				// Replaced on every config read or write callback; the dual-probe bit is copied
				// into Device.
				config = Config.readBytes(value);
				boolean isDualMode = (config.configData & COOKP_CONFIG_t.DUAL_PROBE_ENABLE.getValue()) != 0;

				Log.d("Config read", Arrays.toString(value));
				Device.Companion.setDualMode(isDualMode);
			}
		}

		// Widens without sign extension: byte -1 (0xFF) becomes 255 instead of -1.
		private int toUnsignedInt(byte x) {
			return ((int) x) & 0xff;
		}
	};


	/**
	 * Appended on the main looper by parseCharacteristicsValue, and by startConnecting's emulator
	 * path.
	 */
	public List<TempLog> probe1TempLog = new ArrayList<TempLog>();
	public List<TempLog> probe2TempLog = new ArrayList<TempLog>();
	/**
	 * Written on the GATT callback thread and read by the delayed check on the main looper.
	 */
	public boolean connected = false;
	/**
	 * Set when a lost-connection notification has been shown, and cleared once the matching
	 * connection-established notification goes out.
	 */
	private boolean lostConnectionNotificationSent = false;

	/**
	 * Public and may be set to null; getDelegate then hands out a fresh no-op callback instead.
	 */
	public IConnectorCallback delegate = new DummyConnectorCallback();
	/**
	 * NONE when the instance is created. BLE enables the connection notifications, and WIFI makes
	 * the BLE parsing and the disconnect probe updates return early.
	 */
	public ConnectionType selectedConnectionType;
	public enum ConnectionType {
		NONE,
		BLE,
		WIFI
	}

	private Context mContext;

	/**
	 * Records the start time that log timestamps are measured from, and leaves the model to be
	 * detected.
	 */
	protected Connector() {
		startDate = new Date();
		model = Model.Unknown;
	}

	/**
	 * Creates the instance lazily with connection type NONE; later calls return the same object.
	 */
	public static Connector getInstance() {
		if (instance == null) {
			instance = new Connector();
			instance.selectedConnectionType = ConnectionType.NONE;
		}
		return instance;
	}

	/**
	 * The next getInstance builds a new instance, but static fields such as the swapped UUIDs and
	 * preventLostConnectionNotification keep their values.
	 */
	public static void resetInstance() {
		instance = null;
	}

	public void startConnecting(final Context context) {
		mContext = context;

		// Reset device found
		deviceFound = false;

		// On an emulator no Bluetooth is used: fixed values for both probes and one log entry each
		// are stored, and connected is reported at once.
		if (MyApplication.Companion.isEmulator()) {
			connected = true;
			Device.Companion.setProbe1Connected(true);

			Device.Companion.setProbe1CoreTemperature(34);
			Device.Companion.setProbe1Raw0(34000);
			Device.Companion.setProbe1Raw1(34000);
			Device.Companion.setProbe1Raw2(34000);
			Device.Companion.setProbe1Raw3(34000);
			Device.Companion.setProbe1Raw4(34000);
			Device.Companion.setProbe1AmbientTemperature(112);

			Device.Companion.setProbe2CoreTemperature(25);
			Device.Companion.setProbe2Raw0(25000);
			Device.Companion.setProbe2Raw1(25000);
			Device.Companion.setProbe2Raw2(25000);
			Device.Companion.setProbe2Raw3(25000);
			Device.Companion.setProbe2Raw4(25000);
			Device.Companion.setProbe2AmbientTemperature(113);

			TempLog temp = new TempLog();
			temp.ambientTemp = 12;
			temp.coreTemp = 13;
			temp.date = 14L;
			probe1TempLog.add(temp);

			temp = new TempLog();
			temp.ambientTemp = 22;
			temp.coreTemp = 23;
			temp.date = 24L;
			probe2TempLog.add(temp);

			deviceFound = true;
			runOnUiThread(() -> getDelegate().connected());
			return;
		}

		// Without an adapter, or with Bluetooth switched off, the delegate is told and nothing is
		// scanned.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			runOnUiThread(() -> getDelegate().connectedWithError(context.getString(R.string.bt_unsupported)));
			return;
		}
		if (!bluetoothAdapter.isEnabled()) {
			runOnUiThread(() -> getDelegate().bluetoothNotEnabled());
			return;
		}

		// All eight actions go to mReceiver, which acts only on intents that carry a device with a
		// name.
		context.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		context.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED));
		context.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		context.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_UUID));
		context.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
		context.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_CLASS_CHANGED));
		context.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
		context.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));


		// A discovery already running is cancelled first, so a fresh one starts.
		if(bluetoothAdapter.isDiscovering())
			bluetoothAdapter.cancelDiscovery();
		bluetoothAdapter.startDiscovery();

		BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
		// The LE scan is skipped when there is no scanner, and classic discovery still runs.
		if(bluetoothLeScanner!=null) {
			bluetoothLeScanner.startScan(null, getScanSettings(), mScanCallback);
		}

		// Wait 20 seconds to connect
		Handler handler = new Handler(Looper.getMainLooper());
		// After 20000 ms "timeout" is reported unless some path has set deviceFound by then.
		handler.postDelayed(() -> {
			if (deviceFound)
				return;
			runOnUiThread(() -> {getDelegate().connectedWithError("timeout");});
		}, 20000);
	}

	private ScanSettings getScanSettings() {
		// Low latency on every version, and report delay 0 delivers each result at once instead of
		// batching. From API 23 every match is reported after a single advertisement, using
		// aggressive matching.
		ScanSettings scanSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			scanSettings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
					.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
					.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
					.setReportDelay(0L)
					.build();
		} else {
			scanSettings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.setReportDelay(0L)
					.build();
		}
		return scanSettings;
	}

	/**
	 * Handles three names: the DFU name records dfuDevice and runs enableDFUCallback, the holder
	 * name connects with the default UUIDs and leaves the model to the status payload, and the
	 * comfort name swaps UUIDs first. mReceiver handles the same names for classic discovery, and
	 * deviceFound lets whichever path sees the device first connect.
	 */
	public ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);
			BluetoothDevice leDevice = result.getDevice();
			if (leDevice == null) return;
			String blName = leDevice.getName();
			if (blName == null) return;
			Log.d("ScanLE device-name", blName);
			if (!dfuDeviceFound && blName.equals("CookP CPW001 DFU")) {
				dfuDeviceFound = true;
				dfuDevice = leDevice;
				stopScanning();
				if (enableDFUCallback != null) {
					runOnUiThread(() -> enableDFUCallback.onDone());
				}
			}
			if (blName.equals("cookp")) {
				if (deviceFound) return;
				deviceFound = true;
				device = leDevice;
				stopScanning();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
				} else {
					mGatt = device.connectGatt(mContext, false, mGattCallback);
				}
				runOnUiThread(() -> {getDelegate().connected();});
			}
			if (blName.equals("CookpComf")) {
				if (deviceFound) return;
				// Model and UUIDs are set before connectGatt, so onServicesDiscovered already uses
				// the comfort layout.
				model = Model.Comfort2;

				// Setup characteristics for Comfort
				ServiceUUID = UUID.fromString("64fa96fb-5b01-4b08-845b-002107591174");
				StatusCharacteristicsUUID = UUID.fromString("71ABA45F-8ABD-449A-A3AD-5E033B48E41B");
				LeftTempCharacteristicsUUID = UUID.fromString("E7E9319F-288A-4240-A5D5-04C5A1FE015A");
				ConfigCharacteristicsUUID = UUID.fromString("e1e6072f-84cd-4e8c-9487-74fa2a150224");

				deviceFound = true;
				device = leDevice;
				stopScanning();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
				} else {
					mGatt = device.connectGatt(mContext, false, mGattCallback);
				}
				runOnUiThread(() -> {getDelegate().connected();});
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
		}

		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
		}
	};

	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The name is taken from the device, or from the intent's name extra when the device
			// does not report one yet.
			if (intent == null) return;
			Log.d("Connector", intent.getAction());

			BluetoothDevice blDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (blDevice == null) return;
			String blName = blDevice.getName();
			if (blName == null) {
				blName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
			}
			if (blName == null) return;
			Log.d("Connector device-name", blName);

			if (!dfuDeviceFound && blName.equals("CookP CPW001 DFU")) {
				dfuDeviceFound = true;
				dfuDevice = blDevice;
				stopScanning();
				if (enableDFUCallback != null) {
					runOnUiThread(() -> enableDFUCallback.onDone());
				}
			}

			if (!deviceFound && blName.equals("cookp")) {
				deviceFound = true;
				device = blDevice;
				stopScanning();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mGatt = blDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
				} else {
					mGatt = blDevice.connectGatt(context, false, mGattCallback);
				}
				runOnUiThread(() -> {getDelegate().connected();});
			}

			if (!deviceFound && blName.equals("CookpComf")) {
				model = Model.Comfort2;

				// Setup characteristics for Comfort
				ServiceUUID = UUID.fromString("64fa96fb-5b01-4b08-845b-002107591174");
				StatusCharacteristicsUUID = UUID.fromString("71ABA45F-8ABD-449A-A3AD-5E033B48E41B");
				LeftTempCharacteristicsUUID = UUID.fromString("E7E9319F-288A-4240-A5D5-04C5A1FE015A");
				ConfigCharacteristicsUUID = UUID.fromString("e1e6072f-84cd-4e8c-9487-74fa2a150224");

				deviceFound = true;
				device = blDevice;
				stopScanning();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
				} else {
					mGatt = device.connectGatt(mContext, false, mGattCallback);
				}
				runOnUiThread(() -> {getDelegate().connected();});
			}
		}
	};

	// Read characteristic
	private void readCharacteristic(final UUID serviceUUID, final UUID characteristicUUID) {
		// A missing service or characteristic queues nothing. If the platform refuses the read,
		// the command is completed at once so the queue keeps moving, and the refusal is logged to
		// Crashlytics. nextCommand only starts the command if the queue is idle.
		final BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
		if (characteristic == null) return;
		boolean result = commandQueue.add(() -> {
			if (!mGatt.readCharacteristic(characteristic)) {
				completedCommand();
				FirebaseCrashlytics.getInstance().log("could not read char " + serviceUUID + " " + characteristicUUID);
			}
		});

		if (result) {
			nextCommand();
		} else {
			FirebaseCrashlytics.getInstance().log("could not read char to append " + serviceUUID + " " + characteristicUUID);
		}
	}

	// Write to a characteristic
	private void writeCharacteristic(final UUID serviceUUID, final UUID characteristicUUID, final byte[] value) {
		final BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
		if (characteristic == null) return;
		// Copied when queued, so later changes to the caller's array do not alter what is written,
		// and a null value becomes an empty array. The value is set on the characteristic only
		// when the command runs.
		final byte[] copy = copyOf(value);
		boolean result = commandQueue.add(() -> {
			characteristic.setValue(copy);
			if (!mGatt.writeCharacteristic(characteristic)) completedCommand();
		});
		if (result) nextCommand();
	}

	public void setNotify(final UUID serviceUUID, final UUID characteristicUUID, final boolean enable) {
		// Both steps are needed: setCharacteristicNotification only routes notifications inside
		// the app, while the descriptor write asks the device to send them. If the characteristic
		// lacks that descriptor, the null dereference is caught in nextCommand, which completes
		// the command.
		final BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
		if (characteristic == null) return;
		final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		boolean result = commandQueue.add(() -> {
			mGatt.setCharacteristicNotification(characteristic, true);
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			if (!mGatt.writeDescriptor(descriptor)) completedCommand();
		});
		
		if (result) nextCommand();
	}


	public BluetoothGattCharacteristic getCharacteristic(final UUID serviceUUID, final UUID characteristicUUID) {
		// Returns null when either the service or the characteristic is absent from the discovered
		// GATT.
		BluetoothGattService service = getService(serviceUUID);
		if (service == null) return null;
		return service.getCharacteristic(characteristicUUID);
	}

	public BluetoothGattService getService(final UUID serviceUUID) {
		// mGatt must already be set, or this call throws.
		return mGatt.getService(serviceUUID);
	}


	/**
	 * Reads bytes 9, 8 and 7 in that order as six uppercase hex digits, so the payload needs at
	 * least ten bytes. For example data[9] = 0x12, data[8] = 0xAB and data[7] = 0x05 give
	 * "12AB05".
	 */
	private String getProbeId(byte[] data) {
		final byte[] hexArray = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

		byte[] bytes = { data[9], data[8], data[7] };
		byte[] hexChars = new byte[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars, StandardCharsets.UTF_8);
	}

	private void writeConfigToConfigCharacteristics() {
		// Serializes the stored config and queues the write; callers have already checked that
		// config is not null.
		byte[] configValue = config.toByte();
		writeCharacteristic(ServiceUUID, ConfigCharacteristicsUUID, configValue);
	}

	private void stopScanning() {
		// Called on the first match so discovery and the LE scan stop before the GATT link opens.
		if (bluetoothAdapter == null) return;
		if (bluetoothAdapter.isDiscovering())
			bluetoothAdapter.cancelDiscovery();

		BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
		if (bluetoothLeScanner == null) return;
		bluetoothLeScanner.stopScan(mScanCallback);
	}


	public void setWifiEnabled(Boolean enabled) {
		if (model == Model.Comfort) return;
		// Without a config read from the device there is nothing to modify.
		if (config == null) return;
		// The current state comes from the last status, not from config, and a write is queued
		// only when it would change that state. With no status yet, on is false, so enabling
		// writes and disabling does nothing.
		boolean on = status != null && (status.system_status & SYSTEM_STATUS_t.WIFI_ON.getValue()) != 0;
		if (enabled) {
			if (on) return;
			config.configData = config.configData | COOKP_CONFIG_t.WIFI_ENABLE.getValue();
		} else {
			if (!on) return;
			config.configData = config.configData & ~COOKP_CONFIG_t.WIFI_ENABLE.getValue();
		}
		writeConfigToConfigCharacteristics();
	}

	public boolean resetWifi() {
		if (model == Model.Comfort) return false;
		if (config == null) return false;
		// Both bits are ORed into the stored config, so they also stay set in later config writes
		// until a read replaces config.
		config.configData = config.configData | COOKP_CONFIG_t.WIFI_ENABLE.getValue() | COOKP_CONFIG_t.WIFI_RELEASE_AP_CMD.getValue();
		writeConfigToConfigCharacteristics();
		return true;
	}

	public void enableDFU(ISimpleCallback callback) {
		if (model == Model.Comfort) return;
		if (config == null) return;
		// The callback is kept and runs on the main looper when a device with the DFU name turns
		// up in the scan or in discovery.
		enableDFUCallback = callback;
		config.configData = config.configData | COOKP_CONFIG_t.OTA_DFU_ENABLE_CMD.getValue();
		writeConfigToConfigCharacteristics();
	}

	public boolean setDualMode(Boolean enabled) {
		// Returns false only for the Comfort model or when no config has been read; otherwise it
		// sets or clears the dual-probe bit and queues the write.
		if (model == Model.Comfort) return false;
		if (config == null) return false;

		if (enabled) {
			config.configData = config.configData | COOKP_CONFIG_t.DUAL_PROBE_ENABLE.getValue();
		} else {
			config.configData = config.configData & ~COOKP_CONFIG_t.DUAL_PROBE_ENABLE.getValue();
		}
		writeConfigToConfigCharacteristics();
		return true;
	}

	private IConnectorCallback getDelegate() {
		if (delegate != null) {
			return delegate;
		}
		return new DummyConnectorCallback();
	}

	private void runOnUiThread(Runnable runnable) {
		// Always posts, even from the main thread, so the runnable runs after the current message
		// has finished.
		mainHandler.post(runnable);
	}


	/**
	 * Synchronized on this, so only one caller can see the queue idle and mark it busy. The head
	 * is peeked, not removed, and stays queued until completedCommand polls it. With no GATT,
	 * everything queued is dropped. Commands run on the main looper, and an exception thrown by
	 * one still completes it.
	 */
	private void nextCommand() {
		// If there is still a command being executed, then bail out
		synchronized (this) {
			if (commandQueueBusy) {
				return;
			}

			// Get the next runnable to process
			Runnable bluetoothCommand = commandQueue.peek();
			if (bluetoothCommand == null) return;


			// There is no gatt connection so clear the queue and stop here
			if (mGatt == null) {
				commandQueue.clear();
				commandQueueBusy = false;
				return;
			}

			commandQueueBusy = true;

			// Execute the runnable on the main thread
			mainHandler.post(() -> {
				try {
					bluetoothCommand.run();
				} catch (Exception ex) {
					Log.e("Connector", ex.toString());
					completedCommand();
				}
			});
		}
	}

	/**
	 * Null becomes an empty array, so the write command always has a value to set.
	 */
	byte[] copyOf(final byte[] source) {
		return source == null ? new byte[0] : Arrays.copyOf(source, source.length);
	}

	/**
	 * Closes the operation at the head of the queue. Every queued command ends here exactly once,
	 * from its GATT callback, from a rejected call or from an exception, unless the link drops
	 * and the queue is cleared. Clearing the busy flag
	 * and calling nextCommand then starts the next one, so a missed call here stalls every later
	 * read and write.
	 */
	private void completedCommand() {
		commandQueue.poll();
		commandQueueBusy = false;
		nextCommand();
	}
}
