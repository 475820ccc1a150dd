/*
 * Stand-in for a remote Bluetooth device (Robolectric's device shadow, extended): the RFCOMM
 * socket the app opens by reflection has the stand-in gate unit at that address on its far end.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowUnitDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException {
        GateUnit unit = GateUnit.at(device.getAddress());
        if (unit == null) {
            throw new IOException("no unit at " + device.getAddress());
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        unit.link(socket);
        return socket;
    }
}
