/*
 * Drives a firmware upgrade of a Bluetooth LE device over GATT. It connects, finds the upgrade
 * service, subscribes to control point notifications, sends commands, streams the patch file to
 * the data characteristic, then asks the device to verify. All of this runs on a private
 * HandlerThread through the inner StateMachine. GATT callbacks become posted events, and state
 * changes are delayed transition messages. Each state's enter() issues a request and its
 * processEvent() reacts to the matching callback; data blocks are sent one after another, each
 * from the write callback of the previous block. The session ends in FinishState, which closes the
 * connection and file, reports a status through the callback and quits the thread.
 */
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
 * The public methods start(), stop() and getPatchSize() are the entry points. Everything else runs
 * on the state machine's thread or in GATT callbacks that post into it.
 */
public class OtaSecureUpgrader extends OtaUpgrader {

    private static final String TAG = "OtaSecureUpgrader";

    private static final boolean DEBUG = true;

    private static final boolean DEBUG_CHAR = true;

    private static final boolean DEBUG_DATA = true;

    private static final boolean DEBUG_EVENT = true;

    /**
     * Events handled by the state machine. EVENT_START and EVENT_ABORT come from start() and
     * stop(), and EVENT_TIMEOUT is raised when a state's timer fires. The rest are posted by the
     * GATT callbacks in mGattCallback.
     */
    private static final int EVENT_START = 1;

    private static final int EVENT_CONNECTED = 2;

    private static final int EVENT_DISCONNECTED = 3;

    private static final int EVENT_NOTIFY_SENT = 4;

    private static final int EVENT_DATA_SENT = 5;

    private static final int EVENT_COMMAND_WRITTEN = 6;

    private static final int EVENT_COMMAND_NOTIFIED = 7;

    private static final int EVENT_ABORT = 8;

    private static final int EVENT_TIMEOUT = 9;

    /**
     * handleConnected() requires the control point and data characteristics of this service and
     * fails with 255 if either is absent.
     */
    public static final UUID UUID_SECURE_UPGRADE_SERVICE
            = UUID.fromString("a86abc2d-d44c-442e-99f7-80059a873e36");

    public static final UUID UUID_SECURE_UPGRADE_CONTROL_POINT
            = UUID.fromString("1bd19c14-b78a-4e0f-aeb5-8e0352bac382");

    public static final UUID UUID_SECURE_UPGRADE_DATA
            = UUID.fromString("279f9dab-79be-4663-af1d-24407347af13");

    public static final UUID UUID_SECURE_UPGRADE_APP_INFO
            = UUID.fromString("6aa5711b-0376-44f1-bca1-8647b48bdb55");

    /**
     * Written to the control point's client configuration descriptor in enableNotification(); the
     * descriptor write callback then posts EVENT_NOTIFY_SENT.
     */
    private static final byte[] ENABLE_NOTIFICATION_VALUE = new byte[] {0x03, 0x00};

    /**
     * Largest payload of one data write. The last block of the image or the signature is shorter,
     * e.g. 8 bytes when 868 bytes remain after 43 full blocks.
     */
    private static final int DATA_BLOCK_SIZE = 20;

    /**
     * Bytes at the end of the file that form the signature in secure mode; they are excluded from
     * mPatchSize and sent by SignatureTransferState after the image.
     */
    private static final int SIGNATURE_SIZE = 128;

    /**
     * Bytes at the start of the file that transferVersion() sends as a single write in secure
     * mode, before the first image block.
     */
    private static final int APP_INFO_SIZE = 4;

    /**
     * Milliseconds between transitionTo() and the state change. Events stamped with the old state
     * during that gap are skipped by State.handleEvent(), except disconnect and abort.
     */
    private static final int TRANSITION_DELAY_TIME = 200;

    /**
     * Set by connect() and cleared by disconnect(). The connection callback also uses it to start
     * service discovery.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Looked up in handleConnected() and cleared in disconnect(); AbortState uses the null check
     * on this field to decide whether it can send the abort command.
     */
    private BluetoothGattCharacteristic mControlPointCharacteristic;

    private BluetoothGattCharacteristic mDataCharacteristic;

    /**
     * Non-null from start() until handleFinish(). While it is set, a second start() returns at
     * once; once it is cleared, postEvent() drops callbacks that arrive late.
     */
    private StateMachine mStateMachine;

    /**
     * Opened in initDataTransfer(), read in order by transferUpgradeData(), and closed by
     * deinitDataTransfer().
     */
    private BufferedInputStream mInputStream;

    /**
     * Bytes of the file already handed to sendUpgradeData(). It advances before the write is
     * acknowledged and is compared with mPatchSize and mTotalSize to end the image and signature
     * phases.
     */
    private int mOffset;

    /**
     * Whole file length as read by getPatchSize() in initDataTransfer(); it is the denominator for
     * progress.
     */
    private int mTotalSize;

    /**
     * Offset where the image ends: mTotalSize minus SIGNATURE_SIZE in secure mode, otherwise
     * mTotalSize. For example, a 1000-byte secure file gives 872.
     */
    private int mPatchSize;

    /** False for OtaNoSecureUpgrader: no app info before the image and no signature after it. */
    private boolean mSecure = true;

    public OtaSecureUpgrader(Context context) {
        super(context);
    }

    public OtaSecureUpgrader(Context context, String deviceAddress,
            String patchFilePath, Callback callback) {
        super(context, deviceAddress, patchFilePath, callback);
    }

    /**
     * Lets a subclass turn secure mode off; the public constructors leave mSecure true.
     */
    protected OtaSecureUpgrader(Context context, String deviceAddress,
            String patchFilePath, Callback callback, boolean secure) {
        super(context, deviceAddress, patchFilePath, callback);
        mSecure = secure;
    }

    /**
     * Each session gets a new HandlerThread and state machine, and EVENT_START is posted to its
     * IdleState. The thread ends when handleFinish() queues MSG_QUIT.
     */
    @Override
    public void start() {
        if (DEBUG) Log.d(TAG, "start()");

        if (mStateMachine != null) {
            return;
        }
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mStateMachine = new StateMachine(handlerThread.getLooper());

        mStateMachine.start();
    }

    /**
     * Posts EVENT_ABORT with status 133. The running session sends the abort command if the
     * control point is known, then finishes with 133. Does nothing when no session exists.
     */
    @Override
    public void stop() {
        if (DEBUG) Log.d(TAG, "stop()");

        if (mStateMachine != null) {
            mStateMachine.stop();
        }
    }

    /**
     * Reads the length on every call; java.io.File.length() gives 0 for a missing file, which
     * initDataTransfer() turns into status 5.
     */
    @Override
    public int getPatchSize() {
        final File patchFile = new File(mPatchFilePath);
        return (int) patchFile.length();
    }

    /**
     * Returns 0 once connectGatt() has been issued; the connection result arrives later through
     * mGattCallback. A nonzero value is passed by ConnectingState to FinishState as the session
     * status. autoConnect is false, which requests a direct connection.
     */
    private int connect() {
        if (DEBUG) Log.d(TAG, "connect()");

        final BluetoothManager bluetoothManager
                = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.e(TAG, "connect(), bluetoothManager = null");
            return 255;
        }

        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "connect(), bluetoothAdapter = null");
            return 255;
        }

        if (DEBUG) Log.d(TAG, "connect(), mDeviceAddress = " + mDeviceAddress);
        // A null address gets status 11, the same status as a device the adapter cannot resolve.
        if (mDeviceAddress == null) {
            return 11;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mDeviceAddress);
        if (device == null) {
            Log.e(TAG, "connect(), device = null");
            return 11;
        }

        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        if (mBluetoothGatt == null) {
            Log.e(TAG, "connect(), mBluetoothGatt = null");
            return 255;
        }

        return 0;
    }

    /**
     * Runs after discovery reported success. It caches both characteristics so later commands and
     * data writes need no lookup, and returns 255 if the service or either characteristic is
     * missing.
     */
    private int handleConnected() {
        if (DEBUG) Log.d(TAG, "handleConnected()");

        final BluetoothGattService gattService
                = mBluetoothGatt.getService(UUID_SECURE_UPGRADE_SERVICE);
        if (gattService == null) {
            Log.e(TAG, "handleConnected(), gattService = null");
            return 255;
        }

        mControlPointCharacteristic
                = gattService.getCharacteristic(UUID_SECURE_UPGRADE_CONTROL_POINT);
        mDataCharacteristic
                = gattService.getCharacteristic(UUID_SECURE_UPGRADE_DATA);
        if (mControlPointCharacteristic == null
                || mDataCharacteristic == null) {
            Log.e(TAG, "handleConnected(), mControlPointCharacteristic = "
                    + mControlPointCharacteristic);
            Log.e(TAG, "handleConnected(), mDataCharacteristic = "
                    + mDataCharacteristic);
            return 255;
        }

        return 0;
    }

    /**
     * Disconnects, closes and forgets the GATT client. A second call skips the GATT part because
     * the field is already null.
     */
    private void disconnect() {
        if (DEBUG) Log.d(TAG, "disconnect()");

        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        mControlPointCharacteristic = null;
        mDataCharacteristic = null;
    }

    /**
     * Enables notifications locally with setCharacteristicNotification(), then on the device by
     * writing the configuration descriptor. A return of 0 only means the descriptor write was
     * queued; its result arrives as EVENT_NOTIFY_SENT.
     */
    private int enableNotification() {
        if (DEBUG) Log.d(TAG, "enableNotification()");

        final boolean success
                = mBluetoothGatt.setCharacteristicNotification(mControlPointCharacteristic, true);
        if (!success) {
            return 255;
        }

        final BluetoothGattDescriptor descriptor = mControlPointCharacteristic
                .getDescriptor(UUID_CLIENT_CONFIGURATION);
        // Each check runs only if the previous one passed, so the descriptor is written only after
        // its value was set; any failure gives 255.
        if (descriptor == null
                || descriptor.setValue(ENABLE_NOTIFICATION_VALUE) == false
                || mBluetoothGatt.writeDescriptor(descriptor) == false) {
            return 255;
        }

        return 0;
    }

    /**
     * Only the low byte of commandId is sent, e.g. command 3 becomes the single byte 0x03.
     */
    private int sendCommand(int commandId) {
        final byte[] value = new byte[] {
                (byte) (commandId & 0x00FF),
        };
        return sendCommand(value);
    }

    /**
     * Packs the command byte and then param in little-endian order, e.g. command 2 with param
     * 0x1234 becomes {0x02, 0x34, 0x12}.
     */
    private int sendCommand(int commandId, short param) {
        final byte[] value = new byte[] {
                (byte) (commandId & 0x00FF),
                (byte) (param & 0x00FF),
                (byte) ((param >> 8) & 0x00FF)
        };
        return sendCommand(value);
    }

    /**
     * Returns 0 if the write was queued, otherwise 255. The device's answer comes later as
     * EVENT_COMMAND_WRITTEN and, when it replies, as EVENT_COMMAND_NOTIFIED.
     */
    private int sendCommand(byte[] value) {
        if (DEBUG_CHAR) Log.d(TAG, "sendCommand(), value = " + Arrays.toString(value));

        boolean success = mControlPointCharacteristic.setValue(value);
        if (success) {
            success = mBluetoothGatt.writeCharacteristic(mControlPointCharacteristic);
        }
        return (success ? 0 : 255);
    }

    /**
     * Returns 0 if the write was queued, otherwise 255; the write result comes back as
     * EVENT_DATA_SENT.
     */
    private int sendUpgradeData(byte[] value) {
        if (DEBUG_DATA) Log.d(TAG, "sendUpgradeData(), value = " + Arrays.toString(value));

        boolean success = mDataCharacteristic.setValue(value);
        if (success) {
            success = mBluetoothGatt.writeCharacteristic(mDataCharacteristic);
        }
        return (success ? 0 : 255);
    }

    /**
     * Opens the file and resets the offsets for a new transfer. The size check runs after the open
     * and replaces a 0 or 12 result with 5. Secure mode needs more than 132 bytes, so at least one
     * image byte lies between the 4-byte app info and the 128-byte signature; plain mode needs at
     * least one byte.
     */
    private int initDataTransfer() {
        if (DEBUG) Log.d(TAG, "initDataTransfer(), mPatchFilePath = " + mPatchFilePath);

        int ret = 12;
        if (mPatchFilePath != null) {
            try {
                final File file = new File(mPatchFilePath);
                final FileInputStream fileInputStream = new FileInputStream(file);
                mInputStream = new BufferedInputStream(fileInputStream);
                ret = 0;
            } catch (Exception e) {
                Log.e(TAG, "initDataTransfer(), e = " + e);
            }
        }
        mOffset = 0;
        mTotalSize = getPatchSize();
        if (mTotalSize <= (mSecure ? APP_INFO_SIZE + SIGNATURE_SIZE : 0)) {
            ret = 5;
        } else {
            mPatchSize = mTotalSize - (mSecure ? SIGNATURE_SIZE : 0);
        }

        return ret;
    }

    /**
     * Close errors are ignored and the field is always cleared. This lets both a transfer state's
     * exit() and handleFinish() call it.
     */
    private void deinitDataTransfer() {
        if (DEBUG) Log.d(TAG, "deinitDataTransfer()");

        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
        } catch (IOException e) {

        } finally {
            mInputStream = null;
        }
    }

    /**
     * Sends the first APP_INFO_SIZE bytes of the file in one write, moving mOffset from 0 to 4.
     */
    private int transferVersion() {
        return transferUpgradeData(APP_INFO_SIZE);
    }

    /**
     * Sends the next image block, capped at DATA_BLOCK_SIZE and at what is left before mPatchSize.
     * With mPatchSize 872 and mOffset 864 it sends 8 bytes, after which isAllDataTransfered() is
     * true.
     */
    private int transferDataBlock() {
        final int leftSize = mPatchSize - mOffset;
        int dataSize = DATA_BLOCK_SIZE;

        if (leftSize <= DATA_BLOCK_SIZE) {
            dataSize = leftSize;
        }

        return transferUpgradeData(dataSize);
    }

    /**
     * Exact equality is enough because transferDataBlock() never moves mOffset past mPatchSize.
     */
    private boolean isAllDataTransfered() {
        return (mPatchSize == mOffset);
    }

    /**
     * Same as transferDataBlock() but bounded by mTotalSize, so it covers the SIGNATURE_SIZE bytes
     * after the image: six 20-byte blocks and then one of 8.
     */
    private int transferSignatureBlock() {
        final int leftSize = mTotalSize - mOffset;
        int dataSize = DATA_BLOCK_SIZE;

        if (leftSize <= DATA_BLOCK_SIZE) {
            dataSize = leftSize;
        }

        return transferUpgradeData(dataSize);
    }

    private boolean isAllSigntureTransfered() {
        return (mTotalSize == mOffset);
    }

    /**
     * Reads dataSize bytes from the stream and hands them to sendUpgradeData(), advancing mOffset
     * before the write result is known; an IOException gives status 13.
     */
    private int transferUpgradeData(int dataSize) {
        if (DEBUG) Log.d(TAG, "transferDataBlock()");

        int ret = 0;
        try {
            final byte[] buffer = new byte[dataSize];
            mInputStream.read(buffer, 0, dataSize);
            mOffset += dataSize;
            ret = sendUpgradeData(buffer);
        } catch (IOException e) {
            if (DEBUG)  Log.d(TAG, "transferDataBlock(), e = " + e);
            ret = 13;
        }

        return ret;
    }

    /**
     * Drops the event when no state machine exists, as for a GATT callback arriving after
     * handleFinish() cleared it.
     */
    private void postEvent(int event, int status) {
        if (mStateMachine != null) {
            mStateMachine.postEvent(event, status);
        }
    }

    /**
     * Reports the bytes sent and a whole percentage of the file, truncated by integer division:
     * 436 of 1000 gives 43. In secure mode the app info and signature bytes count too. mTotalSize
     * is nonzero here because initDataTransfer() rejects empty files before any transfer state
     * reports progress.
     */
    private void handleProgress() {
        if (DEBUG) Log.d(TAG, "handleProgress(), mOffset = " + mOffset
                + ", mTotalSize = " + mTotalSize);

        if (mCallback != null) {
            final int progress = mOffset * 100 / mTotalSize;
            mCallback.onProgress(mOffset, progress);
        }
    }

    /**
     * Runs on the state machine thread from FinishState.exit(). It closes the connection and the
     * file before reporting the status. It then queues MSG_QUIT behind the message being handled
     * and clears mStateMachine so that start() can begin a new session.
     */
    private void handleFinish(int status) {
        if (DEBUG) Log.d(TAG, "handleFinish(), status = " + status);

        disconnect();
        deinitDataTransfer();

        if (mCallback != null) {
            mCallback.onFinish(status);
        }

        mStateMachine.quit();
        mStateMachine = null;
    }

    /**
     * Handler on the session thread that owns all state changes. Transitions and events are
     * messages: a transition carries its target state and an event carries the state current when
     * it was posted, so stale messages can be recognised.
     */
    private final class StateMachine extends Handler {

        private static final int MSG_TRANSITION_TO = 1;

        private static final int MSG_POST_EVENT = 2;

        private static final int MSG_TIMEOUT = 3;

        private static final int MSG_QUIT = 4;

        /**
         * Milliseconds a state may wait for its next event. DataTransferState and
         * SignatureTransferState restart the timer for each block.
         */
        private static final int TIMEOUT_PROCESS_EVENT = 10000;

        private final State STATE_IDLE = new IdleState();

        private final State STATE_CONNECTING = new ConnectingState();

        private final State STATE_ENABLE_NOTIFICATION = new EnableNotificationState();

        private final State STATE_PREPRARE_DOWNLOAD = new PrepareDownloadState();

        private final State STATE_READY_FOR_DOWNLOAD = new ReadyForDownloadState();

        private final State STATE_VERSION_TRANSFER = new VersionTransferState();

        private final State STATE_DATA_TRANSFER = new DataTransferState();

        private final State STATE_SIGNATURE_TRANSFER = new SignatureTransferState();

        private final State STATE_VERIFICATION = new VerificationState();

        private final State STATE_ABORT = new AbortState();

        private final State STATE_FINISH = new FinishState();

        /**
         * Read by postEvent() on other threads and written in handleTransitionTo(), so both
         * accesses go through mLock.
         */
        private State mCurrState = STATE_IDLE;

        /**
         * Target of the latest transitionTo(). It is set at once, while mCurrState changes only
         * when the delayed message is handled, so a newer transitionTo() cancels an earlier
         * pending one.
         */
        private State mDestState;

        private Object mLock = new Object();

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

        /**
         * Stamps the event with the state current at posting time; handleEvent() later compares
         * that stamp with mDestState.
         */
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
                handlePostEvent((State) msg.obj, msg.arg1, msg.arg2);
                break;
            case MSG_TIMEOUT:
                // The timeout is delivered to whichever state is current when it fires, with
                // status 10.
                handlePostEvent(mCurrState, EVENT_TIMEOUT, 10);
                break;
            case MSG_QUIT:
                handleQuit();
                break;

            }
        }

        /**
         * Records the target now and delivers it after TRANSITION_DELAY_TIME. If an abort arrives
         * while a move to SignatureTransferState is pending, the later call to AbortState
         * overwrites mDestState and the earlier message is dropped on arrival.
         */
        private void transitionTo(State destState, int status) {
            if (DEBUG) Log.d(TAG, "transitionTo destState = " + destState + ", status = " + status);

            mDestState = destState;

            final Message message = obtainMessage(MSG_TRANSITION_TO);
            message.obj = destState;
            message.arg1 = status;

            sendMessageDelayed(message, TRANSITION_DELAY_TIME);
        }

        /**
         * Each start follows an exit() or stopTimeout(), which removes every pending MSG_TIMEOUT,
         * so at most one timer is pending.
         */
        private void startTimeout(State state) {
            sendMessageDelayed(obtainMessage(MSG_TIMEOUT, state), TIMEOUT_PROCESS_EVENT);
        }

        private void stopTimeout() {
            removeMessages(MSG_TIMEOUT);
        }

        private void handlePostEvent(State state, int event, int status) {
            if (DEBUG) Log.d(TAG, "handlePostEvent mDestState = " + mDestState + ", "
                    + "state = " + state + ", event = " + event + ", status = " + status);

            state.handleEvent(mDestState, event, status);
        }

        /**
         * The old state exits first, which stops its timer. The status is stored before enter(),
         * so enter() and FinishState.exit() can read it. mCurrState is switched only after enter()
         * returns.
         */
        private void handleTransitionTo(State destState, int status) {
            if (DEBUG) Log.d(TAG, "handleTransitionTo mDestState = " + mDestState + ", "
                    + "destState = " + destState + ", mCurrState = " + mCurrState);

            // A later transitionTo() has replaced this target, so this message is stale.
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

        private void handleQuit() {
            getLooper().quit();
        }

        private class State {

            private int mStatus;

            public void setStatus(int status) {
                mStatus = status;
            }

            public int getStatus() {
                return mStatus;
            }

            /**
             * Every state that keeps these defaults ends the session with status 10 if no handled
             * event restarts it within TIMEOUT_PROCESS_EVENT.
             */
            public void enter() {
                startTimeout(this);
            }

            public void exit() {
                stopTimeout();
            }

            /**
             * Disconnect and abort are acted on in any state whatever their stamp. Other events go
             * to processEvent() only if they were stamped with the current target, and an
             * unhandled timeout ends the session with its status.
             */
            public void handleEvent(State destState, int event, int status) {
                switch (event) {
                case EVENT_DISCONNECTED:
                    transitionTo(STATE_FINISH, status);
                    break;
                case EVENT_ABORT:
                    transitionTo(STATE_ABORT, status);
                    break;
                default:
                    // Events stamped before the latest transitionTo() are skipped, such as a write
                    // callback stamped with PrepareDownloadState after the move to
                    // ReadyForDownloadState was requested.
                    if ((this == destState) && (processEvent(event, status) == false)) {
                        switch (event) {
                        case EVENT_TIMEOUT:
                            transitionTo(STATE_FINISH, status);
                            break;
                        }
                    }
                    break;
                }
            }

            /**
             * Subclasses return true for events they consume; a false return matters only for
             * EVENT_TIMEOUT, which then finishes the session.
             */
            public boolean processEvent(int event, int status) {
                return false;
            }
        }

        /**
         * Has no timer and reacts only to EVENT_START, so a disconnect or abort before the session
         * starts is ignored.
         */
        private final class IdleState extends State {

            @Override
            public void handleEvent(State destState, int event, int status) {
                switch (event) {
                case EVENT_START:
                    transitionTo(STATE_CONNECTING, 0);
                    break;
                default:
                    break;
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
                boolean ret = true;
                switch (event) {
                case EVENT_CONNECTED:
                    // Only a successful discovery status leads to handleConnected(); any other
                    // status goes to FinishState unchanged.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        status = handleConnected();
                    }
                    if (status == 0) {
                        transitionTo(STATE_ENABLE_NOTIFICATION, status);
                    } else {
                        transitionTo(STATE_FINISH, status);
                    }
                    break;
                default:
                    ret = false;
                    break;
                }
                return ret;
            }

            @Override
            public void enter() {
                // The timer starts before connect(), so a connection or discovery that never
                // completes ends with status 10.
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

        /**
         * Waits for the descriptor write result before any command is sent, so the device's
         * replies on the control point can reach onCharacteristicChanged().
         */
        private final class EnableNotificationState extends State {

            @Override
            public boolean processEvent(int event, int status) {
                boolean ret = true;
                switch (event) {
                case EVENT_NOTIFY_SENT:
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        transitionTo(STATE_PREPRARE_DOWNLOAD, status);
                    } else {
                        transitionTo(STATE_FINISH, status);
                    }
                    break;
                default:
                    ret = false;
                    break;
                }

                return ret;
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

        private final class PrepareDownloadState extends State {

            @Override
            public boolean processEvent(int event, int status) {
                boolean ret = true;
                switch (event) {
                case EVENT_COMMAND_NOTIFIED:
                    // The status is the first byte of the device's notification; 0 moves on, any
                    // other value becomes the session status.
                    if (status == 0) {
                        transitionTo(STATE_READY_FOR_DOWNLOAD, status);
                    } else {
                        transitionTo(STATE_FINISH, status);
                    }
                    break;
                case EVENT_COMMAND_WRITTEN:
                    // A successful write is consumed without moving on; only the notification
                    // advances the state.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        transitionTo(STATE_FINISH, status);
                    }
                    break;
                default:
                    ret = false;
                    break;
                }

                return ret;
            }

            @Override
            public void enter() {
                super.enter();

                int ret = sendCommand(1);
                if (ret != 0) {
                    transitionTo(STATE_FINISH, ret);
                }
            }

            @Override
            public String toString() {
                return "PrepareDownloadState";
            }
        }

        private final class ReadyForDownloadState extends State {

            @Override
            public boolean processEvent(int event, int status) {
                boolean ret = true;
                switch (event) {
                case EVENT_COMMAND_NOTIFIED:
                    if (status == 0) {
                        transitionTo(STATE_VERSION_TRANSFER, status);
                    } else {
                        transitionTo(STATE_FINISH, status);
                    }
                    break;
                case EVENT_COMMAND_WRITTEN:
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        transitionTo(STATE_FINISH, status);
                    }
                    break;
                default:
                    ret = false;
                    break;
                }

                return ret;
            }

            @Override
            public void enter() {
                super.enter();

                // Sends getPatchSize(), the whole file length including any signature, as the
                // two-byte parameter of command 2.
                short patchSize = (short) getPatchSize();
                int ret = sendCommand(2, patchSize);
                if (ret != 0) {
                    transitionTo(STATE_FINISH, ret);
                }
            }

            @Override
            public String toString() {
                return "ReadyForDownloadState";
            }
        }

        private final class VersionTransferState extends State {

            @Override
            public boolean processEvent(int event, int status) {
                boolean ret = true;
                switch (event) {
                case EVENT_DATA_SENT:
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Progress is reported once per acknowledged write, here after the 4 app
                        // info bytes.
                        handleProgress();
                        transitionTo(STATE_DATA_TRANSFER, status);
                    } else {
                        transitionTo(STATE_FINISH, status);
                    }
                    break;
                default:
                    ret = false;
                    break;
                }

                return ret;
            }

            @Override
            public void enter() {
                super.enter();

                // The file is opened on entry. In plain mode no app info is sent, and the state
                // moves straight to DataTransferState with mOffset still 0.
                int ret = initDataTransfer();
                if (ret == 0 && !mSecure) {
                    transitionTo(STATE_DATA_TRANSFER, ret);
                    return;
                }
                if(ret == 0) {
                    ret = transferVersion();
                }

                if (ret != 0) {
                    transitionTo(STATE_FINISH, ret);
                }
            }

            @Override
            public String toString() {
                return "VersionTransferState";
            }
        }

        private final class DataTransferState extends State {

            @Override
            public boolean processEvent(int event, int status) {
                boolean ret = true;
                switch (event) {
                case EVENT_DATA_SENT:
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        handleProgress();
                        // In secure mode the signature follows the image. In plain mode the image
                        // ends at the end of the file, so verification follows at once.
                        if (isAllDataTransfered()) {
                            transitionTo(mSecure ? STATE_SIGNATURE_TRANSFER : STATE_VERIFICATION, status);
                        } else {
                            // Restarting the timer for each block applies the limit to each
                            // acknowledgement rather than to the whole image.
                            stopTimeout();
                            startTimeout(this);
                            // The send result replaces the GATT status. A failed queue or read
                            // error then reaches the FinishState branch below, since GATT_SUCCESS
                            // and the helpers' success value are both 0.
                            status = transferDataBlock();
                        }
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        transitionTo(STATE_FINISH, status);
                    }
                    break;
                default:
                    ret = false;
                    break;
                }

                return ret;
            }

            @Override
            public void enter() {
                super.enter();

                int ret = transferDataBlock();
                if (ret != 0) {
                    transitionTo(STATE_FINISH, ret);
                }
            }

            @Override
            public void exit() {
                super.exit();

                // In plain mode this is the last state that reads the file; in secure mode
                // SignatureTransferState closes it instead.
                if (!mSecure) deinitDataTransfer();
            }

            @Override
            public String toString() {
                return "DataTransferState";
            }
        }

        private final class SignatureTransferState extends State {

            @Override
            public boolean processEvent(int event, int status) {
                boolean ret = true;
                switch (event) {
                case EVENT_DATA_SENT:
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        handleProgress();
                        if (isAllSigntureTransfered()) {
                            transitionTo(STATE_VERIFICATION, status);
                        } else {
                            stopTimeout();
                            startTimeout(this);
                            status = transferSignatureBlock();
                        }
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        transitionTo(STATE_FINISH, status);
                    }
                    break;
                default:
                    ret = false;
                    break;
                }

                return ret;
            }

            @Override
            public void enter() {
                super.enter();

                // mOffset already equals mPatchSize on entry, so the first block starts exactly at
                // the signature.
                int ret = transferSignatureBlock();
                if (ret != 0) {
                    transitionTo(STATE_FINISH, ret);
                }
            }

            @Override
            public void exit() {
                super.exit();

                // Closes the file whether the signature was completed or the session is ending
                // early.
                deinitDataTransfer();
            }

            @Override
            public String toString() {
                return "SignatureTransferState";
            }
        }

        private final class VerificationState extends State {

            @Override
            public boolean processEvent(int event, int status) {
                boolean ret = true;
                switch (event) {
                case EVENT_COMMAND_WRITTEN:
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        transitionTo(STATE_FINISH, status);
                    }
                    break;
                case EVENT_COMMAND_NOTIFIED:
                    transitionTo(STATE_FINISH, status);
                    break;
                default:
                    ret = false;
                    break;
                }

                return ret;
            }

            @Override
            public void enter() {
                super.enter();

                // Command 3 is sent, and any notification then ends the session with its first
                // byte as the status passed to onFinish().
                int ret = sendCommand(3);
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
                // Before the service was found there is no control point to send the abort to.
                if (mControlPointCharacteristic != null) sendCommand(7);
                // The abort command's result is not awaited; the session finishes with 133 after
                // the transition delay, and this state starts no timer.
                transitionTo(STATE_FINISH, 133);
            }

            /**
             * Ignores every event, including another abort or a disconnect, so the pending move to
             * FinishState cannot be replaced.
             */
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
                // Cleanup happens in exit(), when this transition to IdleState is handled, so the
                // status stored on entry is reported once.
                transitionTo(STATE_IDLE, 0);
            }

            @Override
            public void exit() {
                OtaSecureUpgrader.this.handleFinish(getStatus());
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

    /**
     * Turns GATT callbacks into events; apart from starting service discovery it acts only through
     * postEvent().
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (DEBUG) Log.d(TAG, "onConnectionStateChange(), status = " + status
                    + ", newState = " + newState);

            // A connection counts only once services are discovered. A disconnect always posts
            // status 9 rather than the GATT status.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                postEvent(EVENT_DISCONNECTED, 9);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (DEBUG) Log.d(TAG, "onServicesDiscovered(), status = " + status);

            // The discovery status passes through convertGattStatus() before ConnectingState
            // compares it with GATT_SUCCESS.
            postEvent(EVENT_CONNECTED, convertGattStatus(status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final UUID uuid = characteristic.getUuid();
            if (DEBUG) Log.d(TAG, "onCharacteristicChanged(), uuid = " + uuid);

            // Only control point notifications are used. Their first byte, widened from byte to
            // int, becomes the status of EVENT_COMMAND_NOTIFIED.
            if (uuid.equals(UUID_SECURE_UPGRADE_CONTROL_POINT)) {
                final byte[] value = characteristic.getValue();
                postEvent(EVENT_COMMAND_NOTIFIED, value[0]);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final UUID uuid = characteristic.getUuid();
            if (DEBUG) Log.d(TAG, "onCharacteristicWrite(), uuid = " + uuid
                    + ", status = " + status);

            // Writes are told apart by characteristic: data writes drive the transfer states, and
            // control point writes drive the command states.
            if (uuid.equals(UUID_SECURE_UPGRADE_DATA)) {
                postEvent(EVENT_DATA_SENT, status);
            } else if (uuid.equals(UUID_SECURE_UPGRADE_CONTROL_POINT)) {
                postEvent(EVENT_COMMAND_WRITTEN, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            final UUID uuid = descriptor.getUuid();
            if (DEBUG) Log.d(TAG, "onDescriptorWrite(), uuid = " + uuid
                    + ", status = " + status);

            // The only descriptor this class writes is the client configuration descriptor, from
            // enableNotification().
            if (uuid.equals(UUID_CLIENT_CONFIGURATION)) {
                postEvent(EVENT_NOTIFY_SENT, status);
            }
        }
    };
}
