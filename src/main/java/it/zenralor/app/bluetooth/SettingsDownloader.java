/*
 * Downloads every setting value from the control unit over Bluetooth, then checks and applies them
 * as the new defaults. download() starts a run only if none is active: it empties the buffer,
 * creates the receiver and sends GET_PARAMS. Each SEND_PARAMS reply carries a sequence byte
 * followed by value pairs, which are appended to settingsBuffer. SEND_PARAMS_END triggers
 * setValues(). The run ends with onFinish() or onError() on the listener, and the receiver is
 * unregistered.
 */
package it.zenralor.app.bluetooth;

import android.annotation.SuppressLint;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.ControlUnit;
import it.zenralor.app.Logger;
import it.zenralor.app.settings.Setting;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressLint("HandlerLeak")
public class SettingsDownloader {
    public interface Callbacks {
        void onProgress(int done, int toGet);
        void onFinish();
        void onError();
    }

    
    private ControlUnit cu;
    /**
     * Set by download() and cleared by finished() and error(), so a second download() during a run
     * is ignored.
     */
    private boolean downloading;
    ArrayList<Integer> settingsBuffer;
    MyBluetoothBroadcasts mbb;
    
    private BluetoothApplication mBtApp;
    private Callbacks mListener;

    public SettingsDownloader(Callbacks listener) {
        mBtApp = BluetoothApplication.getInstance();
        cu = mBtApp.getControlUnit();

        // The listener is checked after the application and control unit are fetched, so a null
        // listener throws only once those calls have been made.
        if (listener == null) {
            throw new IllegalArgumentException();
        }

        mListener = listener;
    }

    public void download() {
        if (!downloading) {
            downloading = true;

            settingsBuffer = new ArrayList<>();
            askValues();
        }
    }

    private void setValues() {
        // The buffer holds one value per setting, where index i is the setting with code i. A
        // short or long reply fails the whole run.
        if (settingsBuffer.size() == cu.getSettingList().size()) {
            // Every value is checked before any is applied: one invalid value applies none.
            for (int i = 0; i < settingsBuffer.size(); i++) {
                int value = settingsBuffer.get(i);
                if (!cu.getSettingWithCode((byte)i).checkValue(value)) {
                    Logger.e("Invalid value for setting " + i + " value " + value);
                    error();
                    return;
                }
            }
            for (int i = 0; i < settingsBuffer.size(); i++) {
                Setting s = cu.getSettingWithCode((byte)i);
                int value = settingsBuffer.get(i);

                s.setValue(value);
                // The received value also becomes the default, so later resets return to what the
                // unit reported.
                s.setCurrentValueAsDefault();
            }

            finished();
        } else {
            Logger.e("not received everything");
            error();
        }
    }

    private void finished() {
        downloading = false;
        mListener.onFinish();
        mbb.unregister();
    }

    private void error() {
        downloading = false;
        mListener.onError();
        mbb.unregister();
    }

    private void askValues() {
        // The receiver is created before the request goes out. finished() and error() unregister
        // it.
        mbb = new MyBluetoothBroadcasts();
        mBtApp.write(new Packet(Packet.GET_PARAMS, null));
    }

    // Values arrive as big-endian 16-bit pairs
    private void insertValues(byte[] bs) {
        for (int i = 0; i < bs.length; i += 2) {
            int tempValue;

            // The high byte is not masked, so values are signed. For example, 0xFF,0xFE gives -256
            // + 254 = -2, and 0x01,0x2C gives 256 + 44 = 300.
            tempValue = bs[i] << 8;
            // The mask stops the low byte from sign-extending.
            tempValue += bs[i+1] & 0xFF;

            settingsBuffer.add(tempValue);
        }
    }

    private class MyBluetoothBroadcasts extends BluetoothBroadcasts {
        /**
         * The expected sequence number of the next chunk. It starts at 0.
         */
        byte counter;
        
        @Override
        protected void dataReceived(Packet data) {
            if (Arrays.equals(data.getCommand(), Packet.SEND_PARAMS)) {
                
                // First byte is the packet sequence number
                byte datapart[] = data.getData();
                // A missing payload or an out-of-order chunk ends the run with onError().
                if (datapart != null && datapart[0] == counter) {
                    byte[] temp = new byte[datapart.length - 1];
                    System.arraycopy(datapart, 1, temp, 0, datapart.length - 1);
                    
                    counter++;
                    insertValues(temp);
                } else {
                    error();
                }

            } else if (Arrays.equals(data.getCommand(), Packet.SEND_PARAMS_END)) {
                // Resets the sequence so the next download's chunks are matched from 0 again.
                counter = 0;
                setValues();
            }
        }

        /**
         * Connection status changes do not affect a download.
         */
        @Override
        protected void statusChanged(int status) {            
        }
        
    }

}
