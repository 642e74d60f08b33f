// Stand-in for the Bluetooth stack's device (Robolectric shadow).
package dock;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * Stands in for the Bluetooth stack's device: a fresh socket for every
 * createRfcommSocketToServiceRecord, recorded with its device and UUID so that the dock
 * stand-in finds it when it connects.
 */
@Implements(BluetoothDevice.class)
public class DockDeviceShadow extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice realDevice;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        // Never throws here, unlike Android, which throws IOException when Bluetooth is
        // unavailable or permissions are missing; the socket reaches no real stack.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        DockSocketShadow shadow = Shadow.extract(socket);
        shadow.device = realDevice;
        shadow.uuid = uuid;
        return socket;
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothDevice.reset();
    }
}
