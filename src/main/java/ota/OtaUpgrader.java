package ota;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import java.util.UUID;

/**
 * Base of the upgraders that write a firmware file to the holder over its upgrade GATT service.
 * A run reports its progress and ends with Callback.onFinish: 0 on success, otherwise an error
 * code (5 file too small, 9 disconnected, 10 timeout, 11 no device, 12 no file, 13 read error,
 * 133 aborted, 255 other failures, or the status the GATT or the device gave).
 */
public abstract class OtaUpgrader {

    public static final UUID UUID_CLIENT_CONFIGURATION
            = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final Context mContext;

    protected final String mDeviceAddress;

    protected final String mPatchFilePath;

    protected final Callback mCallback;

    public OtaUpgrader(Context context) {
        this(context, null, null, null);
    }

    public OtaUpgrader(Context context, String deviceAddress,
            String patchFilePath, Callback callback) {
        mContext = context;
        mDeviceAddress = deviceAddress;
        mPatchFilePath = patchFilePath;
        mCallback = callback;
    }

    public abstract void start();

    public abstract void stop();

    public abstract int getPatchSize();

    /**
     * GATT_SUCCESS gives 0; any other GATT status gives 255.
     */
    protected static int convertGattStatus(int status) {
        return (status == BluetoothGatt.GATT_SUCCESS) ? 0 : 255;
    }

    public interface Callback {

        /**
         * realSize is the number of bytes handed to the device so far, percent their share of
         * the file.
         */
        void onProgress(int realSize, int percent);

        void onFinish(int status);
    }
}
