// Stand-in for the Bluetooth stack's adapter (Robolectric shadow).
package dock;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.util.UUID;

/**
 * Stands in for the Bluetooth stack's adapter where Robolectric's does nothing: a listening
 * socket is recorded with its UUID so that a dock stand-in can connect back to it, and a
 * discovery sends the broadcasts the stack would, finding every dock stand-in.
 */
@Implements(BluetoothAdapter.class)
public class DockAdapterShadow extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
        BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
        Dock.listen(uuid, socket);
        return socket;
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (Dock dock : Dock.all()) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dock.device));
        }
        // Unlike Android, where discovery runs for seconds after startDiscovery returns, here
        // every broadcast is sent and discovery is already cancelled before it returns.
        super.cancelDiscovery();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return started;
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothAdapter.reset();
        Dock.reset();
    }
}
