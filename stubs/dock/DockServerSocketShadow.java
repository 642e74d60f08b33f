// Stand-in for the Bluetooth stack's listening socket (Robolectric shadow).
package dock;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.io.IOException;

/**
 * Stands in for the Bluetooth stack's listening socket: close makes a pending accept fail, as
 * on a phone, and takes the socket off the dock stand-in's list.
 */
@Implements(BluetoothServerSocket.class)
public class DockServerSocketShadow extends ShadowBluetoothServerSocket {

    @RealObject
    private BluetoothServerSocket realSocket;
    private Thread acceptor;
    private boolean closed;

    @Implementation
    @Override
    protected BluetoothSocket accept(int timeout) throws IOException {
        synchronized (this) {
            if (closed) {
                throw new IOException("socket closed");
            }
            acceptor = Thread.currentThread();
        }
        try {
            return super.accept(timeout);
        } finally {
            synchronized (this) {
                acceptor = null;
            }
        }
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        Dock.unlisten(realSocket);
        synchronized (this) {
            closed = true;
            if (acceptor != null) {
                // Android's close aborts a blocked accept from another thread with an IOException;
                // this stub does it by interrupting the waiting thread instead.
                acceptor.interrupt();
            }
        }
    }
}
