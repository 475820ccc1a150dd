/*
 * Turns raw error history bytes into CuError records with wall-clock times. basetime is the moment
 * the unit's seconds counter read zero: now minus the counter's current value. Each record's
 * stored seconds are added to basetime.
 */
package it.zenralor.app.errors;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ErrorInterpreter {
    private long basetime;

    public ErrorInterpreter(int basetime) {
        // Example: a counter of 3600 seconds sets basetime to now minus 3,600,000 ms.
        this.basetime = System.currentTimeMillis() - basetime * 1000L;
    }
    
    public ErrorInterpreter(byte[] basetime) {
        // Exactly four bytes, read big-endian by ByteBuffer.
        if (basetime == null || basetime.length != Integer.SIZE/8) {
            throw new IllegalArgumentException();
        }
        
        this.basetime = System.currentTimeMillis() - ByteBuffer.wrap(basetime).getInt() * 1000L;
    }
    
    // Each record is one error byte followed by a 4-byte timestamp
    public ArrayList<CuError> interpret(ArrayList<Byte> errorBuffer) {
        ArrayList<CuError> temp = new ArrayList<CuError>();
        
        // Records are 5 bytes each, so a partial record rejects the whole buffer.
        if (errorBuffer.size() % 5 != 0) {
            throw new IllegalArgumentException();
        } else {
            for (int i = 0; i < errorBuffer.size(); i += 5) {
                // Indexes i+1 to i+4 hold the four timestamp bytes, since subList excludes its
                // end.
                Byte[] timestamparray = errorBuffer.subList(i+1, i+5).toArray(new Byte[Integer.SIZE/8]);
                temp.add(new CuError(errorBuffer.get(i), getTime(timestamparray)));
            }
        }
        
        return temp;
    }
    
    private long getTime(Byte[] timestamp) {
        byte[] bytes = new byte[timestamp.length];
        long time;
        
        for (int i = 0; i < timestamp.length; i++) {
            bytes[i] = timestamp[i];
        }
        
        // Multiplying by 1000L promotes the value to long, so large second counts do not overflow
        // int.
        time = ByteBuffer.wrap(bytes).getInt() * 1000L;
        
        // A stored 0 means no time and stays 0. A stored 60 gives basetime + 60,000.
        return time != 0 ? basetime + time : 0;
    }
}
