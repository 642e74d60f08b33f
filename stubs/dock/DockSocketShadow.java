// Stand-in for the Bluetooth stack's RFCOMM socket (Robolectric shadow).
package dock;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Stands in for the Bluetooth stack's RFCOMM socket, which Robolectric shares between all
 * devices: each socket has its own two pipes, with the dock stand-in on the far end; connect asks
 * the dock (Dock.accept), and close ends a blocked read on both ends.
 */
@Implements(BluetoothSocket.class)
public class DockSocketShadow extends ShadowBluetoothSocket {

    /** The device and UUID a phone-side socket was made for; null for an accepted socket. */
    BluetoothDevice device;
    UUID uuid;
    /** What the dock writes and the phone reads. */
    final Pipe toPhone = new Pipe();
    /** What the phone writes and the dock reads. */
    final Pipe toDock = new Pipe();

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return toPhone.in;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return toDock.out;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        Dock dock = uuid == null ? null : Dock.accept(device, uuid);
        super.connect();
        if (dock != null) {
            dock.serve(this, uuid, true);
        }
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        toPhone.close();
        toDock.close();
    }

    /** A one-way byte pipe that checks no threads; once closed and drained, a read gives -1. */
    static final class Pipe {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private boolean closed;

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return Pipe.this.read(b, off, len);
            }

            @Override
            public int available() {
                return Pipe.this.available();
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                Pipe.this.write(b, off, len);
            }
        };

        synchronized void write(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("socket closed");
            }
            pending.write(b, off, len);
            notifyAll();
        }

        synchronized int read(byte[] b, int off, int len) throws IOException {
            while (pending.size() == 0 && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // Android's blocking socket read does not return on Thread.interrupt; here an
                    // interrupt ends the wait with InterruptedIOException.
                    throw new InterruptedIOException();
                }
            }
            if (pending.size() == 0) {
                // Once closed, reads first drain bytes already written and then return -1 as end
                // of stream, unlike Android, where a read on a closed BluetoothSocket throws
                // IOException.
                return -1;
            }
            byte[] all = pending.toByteArray();
            int n = Math.min(len, all.length);
            System.arraycopy(all, 0, b, off, n);
            pending.reset();
            pending.write(all, n, all.length - n);
            return n;
        }

        synchronized int available() {
            return pending.size();
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
