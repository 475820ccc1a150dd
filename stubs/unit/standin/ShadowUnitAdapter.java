/*
 * Stand-in for the phone's Bluetooth radio (Robolectric's adapter shadow, extended): discovery
 * finds the stand-in gate units, and enable() turns the radio on and then broadcasts
 * ACTION_STATE_CHANGED with STATE_ON, as a phone does.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Plays the radio on the main looper: each gate unit is reported found FOUND_MS after discovery
 * starts, and discovery finishes after DISCOVERY_MS.
 */
@Implements(BluetoothAdapter.class)
public class ShadowUnitAdapter extends ShadowBluetoothAdapter {
    /** How long the radio takes to come on after enable(). */
    public static long turnOnMs = 1000;
    static final long FOUND_MS = 300;
    static final long DISCOVERY_MS = 12000;
    private static final Object DISCOVERY = new Object();

    @RealObject
    private BluetoothAdapter adapter;
    private final Handler radio = new Handler(Looper.getMainLooper());

    @Implementation
    @Override
    protected boolean enable() {
        radio.postDelayed(new Runnable() {
            @Override
            public void run() {
                ShadowUnitAdapter.super.enable();
                // Only the STATE_ON change is broadcast; Android broadcasts STATE_TURNING_ON
                // first.
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            }
        }, turnOnMs);
        return true;
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        // No ACTION_DISCOVERY_STARTED broadcast is sent here, unlike Android.
        super.startDiscovery();
        for (final GateUnit unit : GateUnit.all()) {
            radio.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothDevice device = adapter.getRemoteDevice(unit.address);
                    ShadowBluetoothDevice shadow = Shadow.extract(device);
                    shadow.setName(unit.name);
                    if (unit.paired) {
                        shadow.setBondState(BluetoothDevice.BOND_BONDED);
                    }
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                }
            }, DISCOVERY, FOUND_MS);
        }
        radio.postDelayed(new Runnable() {
            @Override
            public void run() {
                ShadowUnitAdapter.super.cancelDiscovery();
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
        }, DISCOVERY, DISCOVERY_MS);
        return true;
    }

    @Implementation
    @Override
    protected boolean cancelDiscovery() {
        // Pending finds are dropped, and no ACTION_DISCOVERY_FINISHED is sent, which Android does
        // send.
        radio.removeCallbacksAndMessages(DISCOVERY);
        return super.cancelDiscovery();
    }
}
