/*
 * Stand-in for the phone's RFCOMM socket (Robolectric's socket shadow, extended): as on a phone,
 * closing the socket or its input stream makes a read that waits on it fail at once.
 */
package standin;

import android.bluetooth.BluetoothSocket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class ShadowUnitSocket extends ShadowBluetoothSocket {
    private final LinkInput input = new LinkInput(super.getInputStream());

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return input;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        input.close();
    }

    /** The app's end of the link: closing it interrupts the read that waits on it. */
    private static final class LinkInput extends FilterInputStream {
        private volatile Thread reader;

        LinkInput(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            reader = Thread.currentThread();
            try {
                return super.read();
            } finally {
                reader = null;
            }
        }

        @Override
        public void close() throws IOException {
            super.close();
            Thread waiting = reader;
            if (waiting != null) {
                waiting.interrupt();
            }
        }
    }
}
