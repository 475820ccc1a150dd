/*
 * Sends queued packets one at a time, driven by a ticker every LOOP_TIME. A packet that needs no
 * acknowledgement is dropped as soon as it is written. A packet that needs one stays at the head
 * until dataReceived() sees its ack command or an error packet. Otherwise it is rewritten every
 * ACK_MAX_DELAY ticks and dropped after MAX_RETRY timeouts, for at most three writes.
 */
package it.zenralor.app.bluetooth;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.Logger;
import it.zenralor.app.TimeTicker;

import java.util.Arrays;
import java.util.LinkedList;

public class TxQueue implements TimeTicker.TickerCallback {
    private static final int ACK_MAX_DELAY = 15;
    private static final int MAX_RETRY = 3;
    private static final int LOOP_TIME = 20;
    private static final int MIN_PDU_GAP = 1;
    
    private int counter;
    private int retryCounter;
    /**
     * Ticks left before the next write is allowed. With MIN_PDU_GAP at 1, the tick after a write
     * brings it back to 0, so writes can still come on consecutive ticks.
     */
    private int pduGap;
    private LinkedList<PacketWrapper> mQueue;
    private TimeTicker loop;
    private BluetoothApplication mBtApp;
    
    public TxQueue() {
        counter = 0;
        retryCounter = 0;
        pduGap = 0;
        mQueue = new LinkedList<PacketWrapper>();
        loop = new TimeTicker(this, LOOP_TIME);
        mBtApp = BluetoothApplication.getInstance();
    }
    
    public void addToQueue(PacketWrapper pw) {
        mQueue.add(pw);
        loop.start();
    }
    
    public void reset() {
        loop.stop();
        counter = 0;
        retryCounter = 0;
        pduGap = 0;
        mQueue.clear();
    }
    
    @Override
    public void onTick() {
        
        if (pduGap > 0)
            pduGap--;
        
        // Reached on the tick after the third timeout. The head is dropped, and the next packet
        // may be written in the same tick.
        if (retryCounter >= MAX_RETRY) {
            removeFromQueue();
        }
        
        // A zero counter means no acknowledgement is pending.
        if (counter == 0) {
            if (!mQueue.isEmpty() && pduGap == 0) {
                PacketWrapper pw = mQueue.getFirst();
                mBtApp.write(pw);
                pduGap = MIN_PDU_GAP;
                
                if (!pw.needsAck()) {
                    removeFromQueue();
                } else {
                    // Set to 14 so that 14 more ticks bring it to 0. The retransmission then
                    // happens on the 15th tick after the write.
                    counter = ACK_MAX_DELAY - 1;
                }
            }
        } else {
            counter--;
            
            if (counter == 0) {
                Logger.e("doppia trasmissione");
                retryCounter++;
            }
        }
    }
    
    private void removeFromQueue() {
        counter = 0;
        retryCounter = 0;
        mQueue.removeFirst();
    }

    public void dataReceived(Packet data) {
        // Any error packet also clears the head, just as a matching acknowledgement does.
        if (data != null && !mQueue.isEmpty() && (Arrays.equals(data.getCommand(), mQueue.getFirst().getPacket().getAck().getCommand()) || data.isError())) {
            removeFromQueue();
        }       
    }
}
