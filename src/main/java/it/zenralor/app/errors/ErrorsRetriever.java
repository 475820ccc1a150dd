/*
 * Fetches the control unit's error history and hands it to the callback as CuError records, and
 * can also delete it. retrieve() sends GET_ERROR_HISTORY once the connection is in STATE_AUTH,
 * then resends it every 500 until the first chunk or an ack arrives. Chunks start with a sequence
 * byte, and their remaining bytes go into errorBuffer. An out-of-order chunk triggers
 * stopAndRequery(). SEND_ERROR_HISTORY_END carries the unit's current 4-byte time, which gotEnd()
 * passes to ErrorInterpreter. working and waitForConnection let statusChanged() restart or
 * postpone a retrieval.
 */
package it.zenralor.app.errors;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.Delay;
import it.zenralor.app.TimeTicker;
import it.zenralor.app.bluetooth.BluetoothBroadcasts;
import it.zenralor.app.bluetooth.Packet;

import java.util.ArrayList;
import java.util.Arrays;

public class ErrorsRetriever implements TimeTicker.TickerCallback {
    private BluetoothApplication mBtApp;
    private ErrorsRetrieverCallback mCallback;
    private ArrayList<Byte> errorBuffer;
    private ArrayList<CuError> errors;
    private TimeTicker retrieveRetry;
    private MyBluetoothBroadcasts mbb;
    /**
     * True from the request until gotEnd() succeeds, stopAndRequery() runs, or the connection
     * leaves STATE_AUTH.
     */
    private boolean working;
    /**
     * Set when a retrieval is wanted but the status is not STATE_AUTH. statusChanged() consumes
     * it.
     */
    private boolean waitForConnection;
    
    public ErrorsRetriever(ErrorsRetrieverCallback callback) {
        if (callback == null) {
            throw new NullPointerException();
        }
        
        mBtApp = BluetoothApplication.getInstance();
        mbb = new MyBluetoothBroadcasts();
        // The receiver is unregistered at once, so it listens only after retrieve() or delete()
        // registers it.
        mbb.unregister();
        errorBuffer = new ArrayList<Byte>();
        mCallback = callback;
        retrieveRetry = new TimeTicker(this, 500);
    }
    
    public void retrieve() {
        // Registered even when no request is sent, so statusChanged() can still see the connection
        // reach STATE_AUTH.
        mbb.register();
        
        if (!working) {
            // Requests only while the status is STATE_AUTH. Otherwise statusChanged() calls
            // retrieve() again once the status reaches it.
            if (mBtApp.getStatus() == BluetoothApplication.STATE_AUTH) {
                
                if (errors != null) {
                    errors.clear();
                }
                if (errorBuffer != null) {
                    errorBuffer.clear();
                }
                // the unit numbers the chunks of each request from 0
                mbb.counter = 0;

                mBtApp.write(new Packet(Packet.GET_ERROR_HISTORY, null));
                working = true;

                retrieveRetry.start();
            } else {
                waitForConnection = true;
            }
        }
        
    }
    
    @Override
    public void onTick() {
        // Retransmits the request on each tick until a chunk or GET_ERROR_HISTORY_ACK stops the
        // ticker.
        mBtApp.write(new Packet(Packet.GET_ERROR_HISTORY, null));
    }
    
    public void gotEnd(byte[] timestamp) {
        // A buffer that is not a whole number of 5-byte records produces no result. working stays
        // true and the receiver stays registered.
        if (errorBuffer.size() % 5 == 0) {
            ErrorInterpreter ei = new ErrorInterpreter(timestamp);
            errors = ei.interpret(errorBuffer);
            
            if (mCallback != null) {
                mCallback.errorsRetrieved(errors);
            }
            working = false;
            mbb.unregister();
        }
    }
    
    /**
     * Completion arrives as DELETE_ERROR_ACK, handled by deletedErrors().
     */
    public void delete() {
        mbb.register();
        mBtApp.write(new Packet(Packet.DELETE_ERROR, null));
    }
    
    private void deletedErrors() {
        mbb.unregister();
        
        if (errors != null) {
            errors.clear();
        }
        
        if (mCallback != null) {
            // If no retrieval has finished yet, errors is still null and the callback receives
            // null.
            mCallback.errorsRetrieved(errors);
        }
    }
    
    public void stopAndRequery() {
        // working is cleared first so the delayed retrieve() passes its guard. That call then
        // clears the buffers and restarts the sequence at 0.
        mbb.unregister();
        working = false;
        mBtApp.write(new Packet(Packet.ERROR, null));
        new Delay(new Delay.DelayCallback() {
            @Override
            public void onFire() {
                retrieve();
            }
        }, 300);
    }

    public interface ErrorsRetrieverCallback {
        public void errorsRetrieved(ArrayList<CuError> errors);
    }
    
    private class MyBluetoothBroadcasts extends BluetoothBroadcasts {
        private byte counter;
        
        public MyBluetoothBroadcasts() {
            counter = 0;
        }

        @Override
        protected void dataReceived(Packet data) {
            if (Arrays.equals(data.getCommand(), Packet.SEND_ERROR_HISTORY)) {
                retrieveRetry.stop();

                // A chunk holding only its sequence byte adds nothing, but it has already stopped
                // the retry ticker.
                if (data.getData() != null && data.getData().length > 1) {
                    byte[] buffer = data.getData();

                    // First byte is the packet sequence number
                    if (buffer[0] == counter) {
                        for (int i = 1; i < buffer.length; i++) {
                            errorBuffer.add(buffer[i]);
                        }

                        counter++;
                    } else {
                        stopAndRequery();
                    }
                }
            }
            
            if (Arrays.equals(data.getCommand(), Packet.GET_ERROR_HISTORY_ACK)) {
                retrieveRetry.stop();
            }

            if (Arrays.equals(data.getCommand(), Packet.SEND_ERROR_HISTORY_END)) {
                mBtApp.write(new Packet(Packet.SEND_ERROR_HISTORY_END_ACK, null));

                // An end packet without exactly four data bytes is still acknowledged but produces
                // no result.
                if (data.getData() != null && data.getData().length == 4) {
                    gotEnd(data.getData());
                }

                // Resets the sequence so the next request's chunks are matched from 0.
                counter = 0;
            }

            if (Arrays.equals(data.getCommand(), Packet.DELETE_ERROR_ACK)) {
                deletedErrors();
            }
        }

        @Override
        protected void statusChanged(int status) {
            // Starts a retrieval that retrieve() postponed because the connection was not yet
            // authenticated.
            if (status == BluetoothApplication.STATE_AUTH && waitForConnection) {
                waitForConnection = false;
                retrieve();
            }
            
            // If the connection drops mid-retrieval, the retrieval restarts from scratch when the
            // status returns to STATE_AUTH.
            if (status != BluetoothApplication.STATE_AUTH && working) {
                working = false;
                waitForConnection = true;
            }
        }
    }
}
