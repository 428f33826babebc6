package ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * The upgrade of OtaSecureUpgrader over the same GATT service, without its secure parts: the
 * whole file is the image, sent after the prepare and size commands, with no app info before it
 * and no signature after it. The steps and the status codes are OtaSecureUpgrader's.
 */
public class OtaNoSecureUpgrader extends OtaUpgrader {

    private static final String TAG = "OtaNoSecureUpgrader";

    private static final int EVENT_START = 1;

    private static final int EVENT_CONNECTED = 2;

    private static final int EVENT_DISCONNECTED = 3;

    private static final int EVENT_NOTIFY_SENT = 4;

    private static final int EVENT_DATA_SENT = 5;

    private static final int EVENT_COMMAND_WRITTEN = 6;

    private static final int EVENT_COMMAND_NOTIFIED = 7;

    private static final int EVENT_ABORT = 8;

    private static final int EVENT_TIMEOUT = 9;

    private static final UUID UUID_UPGRADE_SERVICE = OtaSecureUpgrader.UUID_SECURE_UPGRADE_SERVICE;

    private static final UUID UUID_UPGRADE_CONTROL_POINT = OtaSecureUpgrader.UUID_SECURE_UPGRADE_CONTROL_POINT;

    private static final UUID UUID_UPGRADE_DATA = OtaSecureUpgrader.UUID_SECURE_UPGRADE_DATA;

    private static final byte[] ENABLE_NOTIFICATION_VALUE = new byte[] {0x03, 0x00};

    private static final int DATA_BLOCK_SIZE = 20;

    private static final int TRANSITION_DELAY_TIME = 200;

    private BluetoothGatt mBluetoothGatt;

    private BluetoothGattCharacteristic mControlPointCharacteristic;

    private BluetoothGattCharacteristic mDataCharacteristic;

    private StateMachine mStateMachine;

    private BufferedInputStream mInputStream;

    private int mOffset;

    private int mTotalSize;

    public OtaNoSecureUpgrader(Context context) {
        super(context);
    }

    public OtaNoSecureUpgrader(Context context, String deviceAddress,
            String patchFilePath, Callback callback) {
        super(context, deviceAddress, patchFilePath, callback);
    }

    @Override
    public void start() {
        Log.d(TAG, "start()");

        if (mStateMachine != null) {
            return;
        }
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mStateMachine = new StateMachine(handlerThread.getLooper());

        mStateMachine.start();
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop()");

        if (mStateMachine != null) {
            mStateMachine.stop();
        }
    }

    @Override
    public int getPatchSize() {
        final File patchFile = new File(mPatchFilePath);
        return (int) patchFile.length();
    }

    private int connect() {
        final BluetoothManager bluetoothManager
                = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return 255;
        }

        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return 255;
        }

        Log.d(TAG, "connect(), mDeviceAddress = " + mDeviceAddress);
        if (mDeviceAddress == null) {
            return 11;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mDeviceAddress);
        if (device == null) {
            return 11;
        }

        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        if (mBluetoothGatt == null) {
            return 255;
        }

        return 0;
    }

    private int handleConnected() {
        final BluetoothGattService gattService = mBluetoothGatt.getService(UUID_UPGRADE_SERVICE);
        if (gattService == null) {
            Log.e(TAG, "handleConnected(), gattService = null");
            return 255;
        }

        mControlPointCharacteristic = gattService.getCharacteristic(UUID_UPGRADE_CONTROL_POINT);
        mDataCharacteristic = gattService.getCharacteristic(UUID_UPGRADE_DATA);
        if (mControlPointCharacteristic == null || mDataCharacteristic == null) {
            return 255;
        }

        return 0;
    }

    private void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        mControlPointCharacteristic = null;
        mDataCharacteristic = null;
    }

    private int enableNotification() {
        final boolean success
                = mBluetoothGatt.setCharacteristicNotification(mControlPointCharacteristic, true);
        if (!success) {
            return 255;
        }

        final BluetoothGattDescriptor descriptor = mControlPointCharacteristic
                .getDescriptor(UUID_CLIENT_CONFIGURATION);
        if (descriptor == null
                || descriptor.setValue(ENABLE_NOTIFICATION_VALUE) == false
                || mBluetoothGatt.writeDescriptor(descriptor) == false) {
            return 255;
        }

        return 0;
    }

    private int sendCommand(int commandId) {
        return sendCommand(new byte[] {(byte) (commandId & 0x00FF)});
    }

    /**
     * The command byte, then param low byte first.
     */
    private int sendCommand(int commandId, short param) {
        return sendCommand(new byte[] {
                (byte) (commandId & 0x00FF),
                (byte) (param & 0x00FF),
                (byte) ((param >> 8) & 0x00FF)
        });
    }

    private int sendCommand(byte[] value) {
        Log.d(TAG, "sendCommand(), value = " + Arrays.toString(value));

        boolean success = mControlPointCharacteristic.setValue(value);
        if (success) {
            success = mBluetoothGatt.writeCharacteristic(mControlPointCharacteristic);
        }
        return (success ? 0 : 255);
    }

    private int sendUpgradeData(byte[] value) {
        boolean success = mDataCharacteristic.setValue(value);
        if (success) {
            success = mBluetoothGatt.writeCharacteristic(mDataCharacteristic);
        }
        return (success ? 0 : 255);
    }

    /**
     * 12 when the file cannot be opened, 5 when it is empty.
     */
    private int initDataTransfer() {
        int ret = 12;
        if (mPatchFilePath != null) {
            try {
                mInputStream = new BufferedInputStream(new FileInputStream(new File(mPatchFilePath)));
                ret = 0;
            } catch (Exception e) {
                Log.e(TAG, "initDataTransfer(), e = " + e);
            }
        }
        mOffset = 0;
        mTotalSize = getPatchSize();
        if (mTotalSize <= 0) {
            ret = 5;
        }

        return ret;
    }

    private void deinitDataTransfer() {
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
        } catch (IOException e) {

        } finally {
            mInputStream = null;
        }
    }

    private int transferDataBlock() {
        final int dataSize = Math.min(mTotalSize - mOffset, DATA_BLOCK_SIZE);

        int ret;
        try {
            final byte[] buffer = new byte[dataSize];
            mInputStream.read(buffer, 0, dataSize);
            mOffset += dataSize;
            ret = sendUpgradeData(buffer);
        } catch (IOException e) {
            ret = 13;
        }

        return ret;
    }

    private boolean isAllDataTransfered() {
        return (mTotalSize == mOffset);
    }

    private void postEvent(int event, int status) {
        if (mStateMachine != null) {
            mStateMachine.postEvent(event, status);
        }
    }

    private void handleProgress() {
        if (mCallback != null) {
            mCallback.onProgress(mOffset, mOffset * 100 / mTotalSize);
        }
    }

    private void handleFinish(int status) {
        Log.d(TAG, "handleFinish(), status = " + status);

        disconnect();

        if (mCallback != null) {
            mCallback.onFinish(status);
        }

        mStateMachine.quit();
        mStateMachine = null;
    }

    private final class StateMachine extends Handler {

        private static final int MSG_TRANSITION_TO = 1;

        private static final int MSG_POST_EVENT = 2;

        private static final int MSG_TIMEOUT = 3;

        private static final int MSG_QUIT = 4;

        private static final int TIMEOUT_PROCESS_EVENT = 10000;

        private final State STATE_IDLE = new IdleState();

        private final State STATE_CONNECTING = new ConnectingState();

        private final State STATE_ENABLE_NOTIFICATION = new EnableNotificationState();

        private final State STATE_DATA_TRANSFER = new DataTransferState();

        private final State STATE_READY_FOR_DOWNLOAD = new CommandState(2, STATE_DATA_TRANSFER);

        private final State STATE_PREPRARE_DOWNLOAD = new CommandState(1, STATE_READY_FOR_DOWNLOAD);

        private final State STATE_VERIFICATION = new VerificationState();

        private final State STATE_ABORT = new AbortState();

        private final State STATE_FINISH = new FinishState();

        private State mCurrState = STATE_IDLE;

        private State mDestState;

        private final Object mLock = new Object();

        public StateMachine(Looper looper) {
            super(looper);
        }

        public void start() {
            postEvent(EVENT_START, 0);
        }

        public void stop() {
            postEvent(EVENT_ABORT, 133);
        }

        public void quit() {
            sendMessage(obtainMessage(MSG_QUIT));
        }

        public void postEvent(int event, int status) {
            final State state;
            synchronized (mLock) {
                state = mCurrState;
            }

            final Message message = obtainMessage(MSG_POST_EVENT);
            message.obj = state;
            message.arg1 = event;
            message.arg2 = status;

            sendMessage(message);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_TRANSITION_TO:
                handleTransitionTo((State) msg.obj, msg.arg1);
                break;
            case MSG_POST_EVENT:
                ((State) msg.obj).handleEvent(mDestState, msg.arg1, msg.arg2);
                break;
            case MSG_TIMEOUT:
                mCurrState.handleEvent(mDestState, EVENT_TIMEOUT, 10);
                break;
            case MSG_QUIT:
                getLooper().quit();
                break;
            }
        }

        private void transitionTo(State destState, int status) {
            Log.d(TAG, "transitionTo destState = " + destState + ", status = " + status);

            mDestState = destState;

            final Message message = obtainMessage(MSG_TRANSITION_TO);
            message.obj = destState;
            message.arg1 = status;

            sendMessageDelayed(message, TRANSITION_DELAY_TIME);
        }

        private void startTimeout(State state) {
            sendMessageDelayed(obtainMessage(MSG_TIMEOUT, state), TIMEOUT_PROCESS_EVENT);
        }

        private void stopTimeout() {
            removeMessages(MSG_TIMEOUT);
        }

        private void handleTransitionTo(State destState, int status) {
            if (destState != mDestState) {
                return;
            }

            final State oldState;
            synchronized (mLock) {
                oldState = mCurrState;
            }

            oldState.exit();
            destState.setStatus(status);
            destState.enter();

            synchronized (mLock) {
                mCurrState = destState;
            }
        }

        private class State {

            private int mStatus;

            public void setStatus(int status) {
                mStatus = status;
            }

            public int getStatus() {
                return mStatus;
            }

            public void enter() {
                startTimeout(this);
            }

            public void exit() {
                stopTimeout();
            }

            public void handleEvent(State destState, int event, int status) {
                switch (event) {
                case EVENT_DISCONNECTED:
                    transitionTo(STATE_FINISH, status);
                    break;
                case EVENT_ABORT:
                    transitionTo(STATE_ABORT, status);
                    break;
                default:
                    if ((this == destState) && (processEvent(event, status) == false)
                            && event == EVENT_TIMEOUT) {
                        transitionTo(STATE_FINISH, status);
                    }
                    break;
                }
            }

            public boolean processEvent(int event, int status) {
                return false;
            }
        }

        private final class IdleState extends State {

            @Override
            public void handleEvent(State destState, int event, int status) {
                if (event == EVENT_START) {
                    transitionTo(STATE_CONNECTING, 0);
                }
            }

            @Override
            public void enter() {
            }

            @Override
            public void exit() {
            }

            @Override
            public String toString() {
                return "IdleState";
            }
        }

        private final class ConnectingState extends State {

            @Override
            public boolean processEvent(int event, int status) {
                if (event != EVENT_CONNECTED) {
                    return false;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    status = handleConnected();
                }
                transitionTo(status == 0 ? STATE_ENABLE_NOTIFICATION : STATE_FINISH, status);
                return true;
            }

            @Override
            public void enter() {
                super.enter();

                final int ret = connect();
                if (ret != 0) {
                    transitionTo(STATE_FINISH, ret);
                }
            }

            @Override
            public String toString() {
                return "ConnectingState";
            }
        }

        private final class EnableNotificationState extends State {

            @Override
            public boolean processEvent(int event, int status) {
                if (event != EVENT_NOTIFY_SENT) {
                    return false;
                }
                transitionTo(status == BluetoothGatt.GATT_SUCCESS ? STATE_PREPRARE_DOWNLOAD : STATE_FINISH, status);
                return true;
            }

            @Override
            public void enter() {
                super.enter();

                final int ret = enableNotification();
                if (ret != 0) {
                    transitionTo(STATE_FINISH, ret);
                }
            }

            @Override
            public String toString() {
                return "EnableNotificationState";
            }
        }

        /**
         * Prepare (command 1) and ready for download (command 2 with the file size): the write
         * must succeed and the device's notification must start with 0 to go on to nextState.
         */
        private final class CommandState extends State {

            private final int mCommandId;

            private final State mNextState;

            CommandState(int commandId, State nextState) {
                mCommandId = commandId;
                mNextState = nextState;
            }

            @Override
            public boolean processEvent(int event, int status) {
                switch (event) {
                case EVENT_COMMAND_NOTIFIED:
                    transitionTo(status == 0 ? mNextState : STATE_FINISH, status);
                    return true;
                case EVENT_COMMAND_WRITTEN:
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        transitionTo(STATE_FINISH, status);
                    }
                    return true;
                default:
                    return false;
                }
            }

            @Override
            public void enter() {
                super.enter();

                final int ret = (mCommandId == 2)
                        ? sendCommand(mCommandId, (short) getPatchSize())
                        : sendCommand(mCommandId);
                if (ret != 0) {
                    transitionTo(STATE_FINISH, ret);
                }
            }

            @Override
            public String toString() {
                return "CommandState " + mCommandId;
            }
        }

        private final class DataTransferState extends State {

            @Override
            public boolean processEvent(int event, int status) {
                if (event != EVENT_DATA_SENT) {
                    return false;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    handleProgress();
                    if (isAllDataTransfered()) {
                        transitionTo(STATE_VERIFICATION, status);
                    } else {
                        stopTimeout();
                        startTimeout(this);
                        status = transferDataBlock();
                    }
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    transitionTo(STATE_FINISH, status);
                }
                return true;
            }

            @Override
            public void enter() {
                super.enter();

                int ret = initDataTransfer();
                if (ret == 0) {
                    ret = transferDataBlock();
                }
                if (ret != 0) {
                    transitionTo(STATE_FINISH, ret);
                }
            }

            @Override
            public void exit() {
                super.exit();

                deinitDataTransfer();
            }

            @Override
            public String toString() {
                return "DataTransferState";
            }
        }

        private final class VerificationState extends State {

            @Override
            public boolean processEvent(int event, int status) {
                switch (event) {
                case EVENT_COMMAND_WRITTEN:
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        transitionTo(STATE_FINISH, status);
                    }
                    return true;
                case EVENT_COMMAND_NOTIFIED:
                    // The device's reply byte is the final status.
                    transitionTo(STATE_FINISH, status);
                    return true;
                default:
                    return false;
                }
            }

            @Override
            public void enter() {
                super.enter();

                final int ret = sendCommand(3);
                if (ret != 0) {
                    transitionTo(STATE_FINISH, ret);
                }
            }

            @Override
            public String toString() {
                return "VerificationState";
            }
        }

        private final class AbortState extends State {

            @Override
            public void enter() {
                sendCommand(7);
                transitionTo(STATE_FINISH, 133);
            }

            @Override
            public void handleEvent(State destState, int event, int status) {
            }

            @Override
            public String toString() {
                return "AbortState";
            }
        }

        private final class FinishState extends State {

            @Override
            public void enter() {
                transitionTo(STATE_IDLE, 0);
            }

            @Override
            public void exit() {
                OtaNoSecureUpgrader.this.handleFinish(getStatus());
            }

            @Override
            public void handleEvent(State destState, int event, int status) {
            }

            @Override
            public String toString() {
                return "FinishState";
            }
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange(), status = " + status + ", newState = " + newState);

            if (newState == BluetoothGatt.STATE_CONNECTED) {
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                postEvent(EVENT_DISCONNECTED, 9);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            postEvent(EVENT_CONNECTED, convertGattStatus(status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().equals(UUID_UPGRADE_CONTROL_POINT)) {
                postEvent(EVENT_COMMAND_NOTIFIED, characteristic.getValue()[0]);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final UUID uuid = characteristic.getUuid();
            if (uuid.equals(UUID_UPGRADE_DATA)) {
                postEvent(EVENT_DATA_SENT, status);
            } else if (uuid.equals(UUID_UPGRADE_CONTROL_POINT)) {
                postEvent(EVENT_COMMAND_WRITTEN, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getUuid().equals(UUID_CLIENT_CONFIGURATION)) {
                postEvent(EVENT_NOTIFY_SENT, status);
            }
        }
    };
}
