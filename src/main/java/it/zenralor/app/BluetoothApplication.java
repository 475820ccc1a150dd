package it.zenralor.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import it.zenralor.app.activities.MainActivity;
import it.zenralor.app.activities.ReconnectActivity;
import it.zenralor.app.bluetooth.Packet;
import it.zenralor.app.bluetooth.PacketWrapper;
import it.zenralor.app.bluetooth.TxQueue;
import it.zenralor.app.files.IdHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@SuppressLint("HandlerLeak")
public class BluetoothApplication extends Application implements Pinger.PingerCallback {
    public static final int STATE_NONE = 0;

    public static final int STATE_CONNECTING = 1;

    public static final int STATE_FAILED = 2;

    public static final int STATE_CONNECTED = 3;

    public static final int STATE_AUTH = 5;

    public static final int STATE_ERROR = -1;

    public static final int STATE_RECONNECTING = -2;

    public static final int STATE_READY = 6;

    public static final String DATA_RECEIVED = "NEW DATA";

    public static final String CONNECTION_STATUS_CHANGES = "STATUS CHANGED";

    public static final long PING_TIME = 1500;

    public static final long TIMEOUT_TIME = 3000;

    public static final String PING_TAG = "ping";

    public static final String TIMEOUT_TAG = "timeout";

    public static final String STATE = "state";

    public static final String DATA = "data";

    private static final int TIMER_AUTH_ID = 0;

    private static final int TIMER_REPLY_ID = 1;

    private static final int WHAT_FAILED = 1;

    private static final int WHAT_CONNECTED = 2;

    private static final int WHAT_DISCONNECTED = 3;

    private static final int WHAT_DATA = 4;

    private static final int WHAT_AUTH = 5;

    private static final int MAX_RETRIES = 3;

    private static final boolean debug = false;

    /**
     * Static reference to the application
     */
    private static Context mContext;

    /**
     * The current actual status of the APP
     *
     * @see #STATE_NONE
     * @see #STATE_CONNECTING
     * @see #STATE_CONNECTED
     * @see #STATE_ERROR
     * @see #STATE_FAILED
     * @see #STATE_AUTH
     * @see #STATE_READY
     */
    private int mState = STATE_NONE;

    /**
     * Handler to be used for internal Message exchanging
     */
    private CommunicationHandler mComm;

    /**
     * Local message dispatcher
     */
    private LocalBroadcastManager lbm;

    /**
     * The bluetooth Adapter
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * The Thread used to open the connection
     */
    private ConnectThread mConnect;

    /**
     * The Thread used for the established connection
     */
    private ConnectedThread mConnected;

    /**
     * The device to which the application is connected
     * null if none
     */
    private BluetoothDevice mDevice;

    /**
     * Queue where all the packets to send are enqueued
     */
    private TxQueue mQueue;

    /**
     * The Control Unit to which the application is connected
     * null if none or not identified yet
     */
    private ControlUnit controlUnit;

    /**
     * Holds all the codes received by the CU
     */
    private IdHolder idHolder;

    /**
     * The ping used on communication line
     */
    private Pinger mPinger;

    /**
     * The timeout ping used to check if we need to reconnect
     */
    private Pinger mTimeout;

    private Notification mNotification;

    private NotificationManager nm;

    private Thread.UncaughtExceptionHandler androidDefaultUEH;

    private LoggingUnhandledExceptionHandler mExHandler;

    private boolean requestedDisconnection = false;

    private byte[] UCID;

    private int retriesDone;

    @Override
    public void onCreate() {
        // setup handler for uncaught exception
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        mExHandler = new LoggingUnhandledExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mExHandler);

        super.onCreate();

        mContext = this;

        lbm = LocalBroadcastManager.getInstance(this);

        mPinger = new Pinger(this, PING_TAG, PING_TIME);
        mTimeout = new Pinger(this, TIMEOUT_TAG, TIMEOUT_TIME);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mComm = new CommunicationHandler();

        // dummy intent to start MainActivity
        Intent notIntent = new Intent(this, MainActivity.class);
        notIntent.setAction(Intent.ACTION_MAIN);
        notIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // PendingIntent used to open MainActivity
        PendingIntent penIntent = PendingIntent.getActivity(this, 0, notIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Build the notification
        mNotification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.zenralor_white)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_text))
                .setContentIntent(penIntent)
                .setOngoing(true)
                .setTicker(getString(R.string.notification_ticker))
                .build();
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // cancel notifications on start
        nm.cancelAll();

        mQueue = new TxQueue();
    }

    /**
     * Clears all datas before exiting the app
     */
    private void clear() {
        idHolder = null;
        controlUnit = null;
        mDevice = null;
    }

    /**
     * Get the singleton instance of the application
     *
     * @return Instance of BluetoothApplication
     */
    public static BluetoothApplication getInstance() {
        return (BluetoothApplication) mContext;
    }

    /**
     * Tries to authenticate to the Control Unit, notifies the user that we are reconnecting
     */
    private void reconnect() {
        showReconnectActivity();
        setState(STATE_RECONNECTING);
        idHolder.reset();
        initiateConnection();
    }

    private void showReconnectActivity() {
        // show reconnect activity
        Intent i = new Intent(this, ReconnectActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Connects to Control Unit if not connected or after an error or failure
     */
    public void connect() {
        if (mState == STATE_NONE || mState == STATE_ERROR || mState == STATE_FAILED) {
            requestedDisconnection = false;
            setState(STATE_CONNECTING);
            initiateConnection();
        }
    }

    /**
     * Initiates the connection by creating the Thread who opens the BluetoothSocket
     *
     * @see ConnectThread
     */
    private void initiateConnection() {
        if (mDevice != null) {
            reset();
            mConnect = new ConnectThread();
            mConnect.start();
        }
    }

    /**
     * Changes the current status and dispatch it
     *
     * @param state the new status
     */
    private void setState(int state) {
        mState = state;

        // broadcast this to all other activities
        Intent i = new Intent(CONNECTION_STATUS_CHANGES);
        i.putExtra(STATE, mState);
        lbm.sendBroadcast(i);
    }

    /**
     * What happens when communication error occurs
     */
    private void connectionFailed() {
        // if we requested disconnection we don't want to try anymore
        if (requestedDisconnection) return;

        // if we haven't done the max retries try again
        if (retriesDone < MAX_RETRIES) {
            initiateConnection();
            retriesDone++;
        } else {
            retriesDone = 0;
            // dispose any open thread and socket
            if (mConnect != null) mConnect.cancel();
            mConnect = null;

            // change state to failed
            setState(STATE_FAILED);
        }
    }

    /**
     * What happens when a BluetoothSocket is open
     *
     * @param socket
     * @see ConnectThread
     */
    private void connected(BluetoothSocket socket) {

        // dispose the old Thread
        if (mConnect != null) mConnect = null;
        // dispose any old thread
        if (mConnected != null) {
            mConnected.cancel();
            mConnected = null;
        }

        // prevents if already disconnected
        if (socket != null) {
            // creates the ConnectedThread
            mConnected = new ConnectedThread(socket);
            mConnected.start();

            setState(STATE_CONNECTED);

            retriesDone = 0;

            // disconnect in case we are still not authenticated after 30 sec
            OnDemandTimer.addTimer(new OnDemandTimer.TimerCallback() {
                @Override
                public void timerFinished() {
                    if (mState == STATE_CONNECTED) {
                        write(new PacketWrapper(new Packet(Packet.DISCONNECT, null), false));
                        setState(STATE_ERROR);
                        disconnect();
                    }
                }
            }, 30000, TIMER_AUTH_ID);

            // authenticate immediately
            auth();
        }
    }

    /**
     * Tries to authenticate to the Control Unit
     */
    private void auth() {
        Logger.d("authenticating");
        if (mState == STATE_CONNECTED || mState == STATE_AUTH) {
            if (idHolder != null) {
                byte[] id = idHolder.getNextId();

                if (id != null) {
                    write(new Packet(Packet.CONNECT, id));

                    // 3s or disconnect
                    OnDemandTimer.addTimer(new OnDemandTimer.TimerCallback() {
                        @Override
                        public void timerFinished() {
                            if (mState == STATE_CONNECTED) {
                                setState(STATE_ERROR);
                                disconnect();
                            }
                        }
                    }, 3000, TIMER_REPLY_ID);
                } else
                    Logger.d("ID was null");
            }
        }
    }

    /**
     * Write a command to the Control Unit
     *
     * @param command the command to send
     */
    public void write(Packet command) {
        if (command.isAck() || command.isError()) {
            write(command, false);
        } else {
            write(command, true);
        }
    }

    /**
     * Write a command to the Control Unit
     *
     * @param command the command to send
     */
    public void write(Packet command, boolean needsAck) {

        mQueue.addToQueue(new PacketWrapper(command, needsAck));
    }

    public void write(PacketWrapper pw) {
        // Create temporary object
        ConnectedThread r;
        Packet command = pw.getPacket();

        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            r = (mState >= STATE_CONNECTED) ? mConnected : null;
        }

        // Perform the write unsynchronized
        if (r != null) {
            if (!Arrays.equals(command.getCommand(), Packet.PING)) {

            }
            if (pw.needsAck()) mPinger.schedulePing();

            Logger.d("S: " + command.toString() + " (" + System.currentTimeMillis() + ")");
            r.write(command);
        }
    }

    /**
     * What happens when the Control Unit disconnects
     */
    private void disconnected() {
        nm.cancel(1);

        OnDemandTimer.removeTimer(TIMER_AUTH_ID);
        OnDemandTimer.removeTimer(TIMER_REPLY_ID);

        reset();

        if (requestedDisconnection == false) {
            Logger.e("State was: " + mState);
            reconnect();
        } else {
            if (mState != STATE_NONE) {
                setState(STATE_NONE);
            }
            requestedDisconnection = false;
        }
    }

    /**
     * Close threads and sockets
     */
    private synchronized void reset() {
        if (mConnect != null) {
            mConnect.interrupt();
            mConnect.cancel();
            mConnect = null;
        }
        if (mConnected != null) {
            mConnected.cancel();
            mConnected = null;
        }
    }

    /**
     * Disconnects from Control Unit
     */
    public void disconnect() {
        if (idHolder != null) {
            idHolder.reset();
        }
        requestedDisconnection = true;
        // sets the state to STATE_NONE which won't retry
        setState(STATE_NONE);

        if (mQueue != null) mQueue.reset();

        // dispose any running thread
        reset();

        clear();

        System.gc();
    }

    /**
     * Gets data from Control Unit
     */
    private void dataReceived(Packet data) {
        // if state is auth it means ping packets go to timeout callback
        // so we need to reschedule this for reconnect
        if (mState == STATE_AUTH) mTimeout.schedulePing();

        if (data != null)
            Logger.d("R: " + data.toString() + " (" + System.currentTimeMillis()
                    + ")");

        if (data == null) {
            Logger.w("Invalid data received, wrong packet checksum or length");
        } else {
            // check for authentication event
            if (Arrays.equals(data.getCommand(), Packet.CONNECT_ACK)
                    || Arrays.equals(data.getCommand(), Packet.RECONNECT_ACK)) {
                mPinger.schedulePing();
                nm.notify(1, mNotification);
                setState(STATE_AUTH);

                // stop the timeouts
                OnDemandTimer.removeTimer(TIMER_REPLY_ID);
                OnDemandTimer.removeTimer(TIMER_AUTH_ID);

                Logger.d("Authenticated");

                if (Arrays.equals(data.getCommand(), Packet.CONNECT_ACK)) {
                    UCID = data.getData();
                }

                if (idHolder.hasChanged()) {
                    IdWriter mIdWriter = new IdWriter();
                    mIdWriter.execute(new Void[]{null, null});
                }
            } else if (data.isError()) {
                OnDemandTimer.removeTimer(TIMER_REPLY_ID);
                if (data.getData() != null) {
                    if (data.getData()[0] == -16) {
                        auth();
                        return;
                    } else if (data.getData()[0] == -15) {
                        if (UCID != null) {
                            write(new Packet(Packet.RECONNECT, UCID));
                        } else {
                            write(new PacketWrapper(new Packet(Packet.DISCONNECT, null), false));
                            setState(STATE_ERROR);
                            disconnect();
                        }
                    } else if (data.getData()[0] == -14) {
                        auth();
                    } else if (data.getData()[0] == -1) {
                        idHolder.reset();
                        auth();
                    }
                }
            } else if (Arrays.equals(data.getCommand(), Packet.SET_ID)) {
                idHolder.addId(data.getData());
                write(new Packet(Packet.SET_ID_ACK, null), false);
                auth();
            }
            Intent i = new Intent(DATA_RECEIVED);
            i.putExtra(DATA, data);
            lbm.sendBroadcast(i);
        }
    }

    /**
     * Set the device to which the application is connected
     *
     * @param device
     */
    public void setDevice(BluetoothDevice device) {
        mDevice = device;
    }

    /**
     * Set the Control Unit to which the application is connected
     *
     * @param controlUnit
     */
    public void setControlUnit(ControlUnit controlUnit) {
        this.controlUnit = controlUnit;
    }

    public ControlUnit getControlUnit() {
        return controlUnit;
    }

    /**
     * Get the current application state
     *
     * @return the current state
     */
    public int getStatus() {
        return mState;
    }

    /**
     * Create the BluetoothDevice from the Mac Address and set it to connect to
     *
     * @param address the address of the device
     */
    public void setDevice(String address) {
        setDevice(mBluetoothAdapter.getRemoteDevice(address));
    }

    /**
     * Gets the codes received and saved
     *
     * @return the IdHolder
     */
    public IdHolder getIdHolder() {
        return idHolder;
    }

    /**
     * Sets the specified IdHolder
     */
    public void setIdHolder(IdHolder idHolder) {
        this.idHolder = idHolder;
    }

    /**
     * Callback used to ping the control unit
     */
    @Override
    public void onPing(String tag) {
        if (PING_TAG.equals(tag)) {
            // used to maintain AUTH status
            if (mState == STATE_AUTH) write(new Packet(Packet.PING, null));
        } else if (TIMEOUT_TAG.equals(tag) && mState == STATE_AUTH) {
            Logger.e("Timeout: RECONNECT");

            // close the socket
            reset();
            // reconnection will be handled by disconnected callback
        }
    }

    private static class InvalidDataException extends Exception {
        private static final long serialVersionUID = 2168508022917974996L;

        /**
         * Make a InvalidDataException with a detailed message
         *
         * @param detailMessage
         */
        public InvalidDataException(String detailMessage) {
            super(detailMessage);
        }
    }

    private class CommunicationHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_FAILED:
                    connectionFailed();
                    break;
                case WHAT_CONNECTED:
                    connected((BluetoothSocket) msg.obj);
                    break;
                case WHAT_AUTH:
                    // to avoid a packet starvation
                    // (send the auth happens
                    // immediately not letting
                    // the receiver read the ack,
                    // we post the auth to be sent
                    // after a cycle)
                    auth();
                    break;
                case WHAT_DATA:
                    Packet p = (Packet) msg.obj;
                    // remove ack'd packet
                    mQueue.dataReceived(p);
                    // dispatch the new packet
                    dataReceived(p);
                    break;
                case WHAT_DISCONNECTED:
                    disconnected();
                    break;
                default:
                    throw new IllegalStateException();
            }

            super.handleMessage(msg);
        }
    }

    private class ConnectThread extends Thread {
        private boolean closed = false;
        BluetoothSocket socket;

        public ConnectThread() {
        }

        public void run() {
            mBluetoothAdapter.cancelDiscovery();
            try {
                Thread.sleep(2000);
                Method m = mDevice.getClass().getMethod("createInsecureRfcommSocket", int.class);

                socket = (BluetoothSocket) m.invoke(mDevice, 1);
                socket.connect();

            } catch (Exception e) {
                mComm.sendEmptyMessage(WHAT_FAILED);
                return;
            }

            synchronized (BluetoothApplication.this) {
                mConnect = null;
            }

            mComm.obtainMessage(WHAT_CONNECTED, socket).sendToTarget();
        }

        public synchronized void cancel() {
            if (closed) return;
            closed = true;
            try {
                if (socket != null) socket.close();
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public class ConnectedThread extends Thread {
        private boolean closed = false;

        BluetoothSocket mSocket;
        InputStream inStream;
        OutputStream outStream;

        public ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
            try {
                inStream = mSocket.getInputStream();
                outStream = mSocket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public synchronized void cancel() {
            if (closed) return;

            closed = true;
            try {
                if (inStream != null) inStream.close();
                if (outStream != null) outStream.close();

                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void run() {
            ArrayList<Byte> command = new ArrayList<Byte>();
            byte[] temp;
            byte readed;
            int counter = 8;

            while (true) {
                try {
                    int read = inStream.read();
                    // end of stream: the unit has closed the link
                    if (read == -1) throw new IOException("End of stream");
                    readed = (byte) read;
                    if (command.isEmpty() && readed != Packet.SOF)
                        throw new InvalidDataException("Invalid SOF detected" + String.format("%02X", readed));
                    else if (!command.isEmpty() && (readed & 0xFF) > 0x0F)
                        throw new InvalidDataException("Invalid byte received, > 0x0F");

                    command.add(readed);

                    if (command.size() == 2) {
                        counter += readed * 2;
                    }

                    if (counter == command.size()) {
                        temp = new byte[command.size()];
                        for (int i = 0; i < command.size(); i++) {
                            temp[i] = command.get(i);
                        }

                        mComm.obtainMessage(WHAT_DATA, Packet.decode(temp)).sendToTarget();
                        command.clear();

                        counter = 8;
                    }

                } catch (IOException e) {
                    mComm.sendEmptyMessage(WHAT_DISCONNECTED);
                    break;
                } catch (InvalidDataException e) {
                    Logger.w("Invalid data: " + e.getMessage());
                    command.clear();
                    counter = 8;
                }
            }
        }

        public synchronized void write(Packet out) {
            try {
                outStream.write(out.encode());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private class LoggingUnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            androidDefaultUEH.uncaughtException(thread, ex);
        }
    }

    public class IdWriter extends AsyncTask<Void, Void, Void> {
        // taken on the main thread: disconnect() may clear mDevice before the task runs
        private final String address = mDevice.getAddress();

        @Override
        protected Void doInBackground(Void... params) {
            // get the files dir
            File destination = new File(BluetoothApplication.getInstance().getFilesDir().getAbsolutePath() + "/id/");

            if (!destination.exists()) {
                // create the entire directory tree
                destination.mkdirs();
            }

            // get the file to save
            File output = new File(destination, address.replace(":", "") + ".xml");
            try {
                // create a new file if it doesn't exist
                output.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            Serializer s = new Persister();
            try {
                s.write(idHolder, output);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
