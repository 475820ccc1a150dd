/*
 * Holds one error code byte and its time. ErrorInterpreter sets the time in epoch milliseconds, or
 * 0 when unknown.
 */
package it.zenralor.app.errors;

public class CuError {
    private byte error;
    private long timestamp;
    
    public CuError(byte error, long timestamp) {
        this.error = error;
        this.timestamp = timestamp;
    }

    public byte getError() {
        return error;
    }

    public long getTimestamp() {
        return timestamp;
    }
    
    
}
