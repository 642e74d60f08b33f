// Stand-in for the desk dock (a device): plays it on the far end of the SDK's sockets.
package dock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.newland.NlBluetooth.BluetoothGlobal;
import com.newland.NlBluetooth.NlBluetooth;
import com.newland.NlBluetooth.util.BytesUtils;
import com.newland.NlBluetooth.util.DesUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the desk dock, a device that is not rebuilt here. Given a name and a MAC, it
 * plays a dock of either kind (BluetoothGlobal.isBluetoothWifiNew) on the far end of the sockets
 * the SDK opens to it:
 * <ul>
 * <li>blue type 2 offers the Wi-Fi data and command UUIDs; blue type 1 offers SPP data and the
 * command UUID, runs the DES handshake on an SPP link the phone opens, and can connect back to
 * the phone's listening sockets (connectBack);</li>
 * <li>it sends back what arrives on the data channel;</li>
 * <li>it answers the command frames that NlBluetooth defines (DockCommands);</li>
 * <li>when the phone has closed all its links, it sends ACTION_ACL_DISCONNECTED for its device, as
 * the stack would.</li>
 * </ul>
 */
public class Dock {

    static final UUID DATA = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final UUID DATA_WIFI = UUID.fromString("0000D5D5-0000-1000-8000-00805F9B34FB");
    static final UUID COMMAND = UUID.fromString("0000D5D7-0000-1000-8000-00805F9B34FB");
    static final UUID COMMAND_WIFI = UUID.fromString("0000D5D6-0000-1000-8000-00805F9B34FB");

    private static final Map<String, Dock> docks = new ConcurrentHashMap<String, Dock>();
    private static final Map<UUID, BluetoothServerSocket> listening = new ConcurrentHashMap<UUID, BluetoothServerSocket>();

    public final String mac;
    public final BluetoothDevice device;
    final boolean blueType2;
    /** While set, every connect to the dock fails, as when it is out of reach. */
    public volatile boolean refusing;
    /** A dock whose handshake key differs from the phone's: the handshake fails. */
    public volatile boolean wrongKey;
    /** A dock that never starts the handshake: it reads what comes until the phone closes. */
    public volatile boolean silent;
    /** Everything that arrived on the data channel. */
    public final ByteArrayOutputStream dataReceived = new ByteArrayOutputStream();
    /** The codes of the commands answered, in order. */
    public final List<Integer> handled = Collections.synchronizedList(new ArrayList<Integer>());
    final DockCommands commands;
    private final List<DockSocketShadow> links = new ArrayList<DockSocketShadow>();
    private volatile boolean stopped;

    private Dock(String name, String mac) {
        this.mac = mac;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        blueType2 = BluetoothGlobal.isBluetoothWifiNew(name) == 0;
        commands = new DockCommands(this, name);
    }

    /** A paired dock in reach of the phone. */
    public static Dock start(String name, String mac) {
        Dock dock = new Dock(name, mac);
        docks.put(mac.toUpperCase(), dock);
        return dock;
    }

    static Collection<Dock> all() {
        return docks.values();
    }

    /** Forgets every dock; links still open end without an ACL broadcast. */
    public static void reset() {
        for (Dock dock : docks.values()) {
            dock.stopped = true;
        }
        docks.clear();
        listening.clear();
    }

    static void listen(UUID uuid, BluetoothServerSocket socket) {
        listening.put(uuid, socket);
    }

    static void unlisten(BluetoothServerSocket socket) {
        listening.values().remove(socket);
    }

    /** The dock a phone-side connect reaches, or the IOException the phone sees. */
    static Dock accept(BluetoothDevice device, UUID uuid) throws IOException {
        // This stub refuses at once, while a real connect to a device that is out of reach blocks
        // until the page timeout, seconds later, and only then throws.
        Dock dock = docks.get(device.getAddress().toUpperCase());
        if (dock == null || dock.refusing || !dock.offers(uuid)) {
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        }
        return dock;
    }

    private boolean offers(UUID uuid) {
        return blueType2 ? uuid.equals(DATA_WIFI) || uuid.equals(COMMAND_WIFI) : uuid.equals(DATA) || uuid.equals(COMMAND);
    }

    /** Open links between the phone and the dock. */
    public synchronized int links() {
        return links.size();
    }

    /**
     * Blue type 1: connects to the phone's listening sockets for the data and command channels,
     * waiting up to 3 s for each. Returns how many it reached.
     */
    public int connectBack() throws InterruptedException {
        int reached = 0;
        for (UUID uuid : new UUID[]{DATA, COMMAND}) {
            long end = System.currentTimeMillis() + 3000;
            BluetoothServerSocket server;
            while ((server = listening.remove(uuid)) == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            if (server != null) {
                BluetoothSocket socket = shadowOf(server).deviceConnected(device);
                serve((DockSocketShadow) Shadow.extract(socket), uuid, false);
                reached++;
            }
        }
        return reached;
    }

    /** Serves one link on its own thread until either end closes it. */
    void serve(final DockSocketShadow socket, final UUID uuid, final boolean phoneOpened) {
        synchronized (this) {
            links.add(socket);
        }
        Thread thread = new Thread("dock " + mac + " " + uuid) {
            @Override
            public void run() {
                try {
                    if (uuid.equals(COMMAND) || uuid.equals(COMMAND_WIFI)) {
                        answerCommands(socket);
                    } else if (!phoneOpened || blueType2 || handshake(socket)) {
                        echo(socket);
                    }
                } catch (Exception e) {
                    // the link is gone
                }
                socket.toPhone.close();
                socket.toDock.close();
                boolean last;
                synchronized (Dock.this) {
                    links.remove(socket);
                    last = links.isEmpty();
                }
                if (last && !stopped) {
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The dock's side of NlBluetooth2.check: FE 01 and 8 random bytes out; the phone's DES of
     * "hello" (8 bytes and a 0) in; DES of "ok!" out when it matches, of "no!" when not.
     */
    private boolean handshake(DockSocketShadow socket) throws Exception {
        if (silent) {
            while (socket.toDock.in.read() != -1) {
            }
            return false;
        }
        byte[] random = new byte[8];
        new SecureRandom().nextBytes(random);
        byte[] head = new byte[10];
        head[0] = (byte) 0xfe;
        head[1] = 0x01;
        System.arraycopy(random, 0, head, 2, 8);
        socket.toPhone.out.write(head);

        byte[] data = new byte[8];
        System.arraycopy(random, 0, data, 0, 4);
        byte[] pattern = new byte[8];
        Arrays.fill(pattern, wrongKey ? (byte) 0x22 : (byte) 0x11);
        byte[] under = BytesUtils.negated(data);
        Arrays.fill(under, 4, 8, (byte) 0x00);
        byte[] key = BytesUtils.xor(DesUtils.encryptDESNoPadding(data, pattern), DesUtils.encryptDESNoPadding(under, pattern));

        byte[] hello = new byte[9];
        new DataInputStream(socket.toDock.in).readFully(hello);
        boolean ok = Arrays.equals(DesUtils.decryptDESNoPadding(Arrays.copyOf(hello, 8), key), Arrays.copyOf("hello".getBytes(), 8));
        socket.toPhone.out.write(DesUtils.encryptDESNoPadding(Arrays.copyOf((ok ? "ok!" : "no!").getBytes(), 8), key));
        return ok;
    }

    private void echo(DockSocketShadow socket) throws IOException {
        byte[] buffer = new byte[1024];
        int n;
        while ((n = socket.toDock.in.read(buffer)) != -1) {
            synchronized (dataReceived) {
                dataReceived.write(buffer, 0, n);
            }
            socket.toPhone.out.write(buffer, 0, n);
        }
    }

    /** Reads request frames (NlBluetooth's class comment) and writes a reply frame to each. */
    private void answerCommands(DockSocketShadow socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.toDock.in);
        while (true) {
            if (in.readByte() != NlBluetooth.HEAD) {
                return;
            }
            int code = in.readUnsignedShort();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            DataInputStream fields = new DataInputStream(new ByteArrayInputStream(body));
            List<byte[]> args = new ArrayList<byte[]>();
            while (fields.available() > 0) {
                byte[] field = new byte[fields.readInt()];
                fields.readFully(field);
                args.add(field);
            }
            List<Object> outs = new ArrayList<Object>();
            int result = commands.answer(code, args, outs);
            handled.add(code);

            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(reply);
            out.writeInt(result);
            for (Object o : outs) {
                byte[] field = o instanceof byte[] ? (byte[]) o : String.valueOf(o).getBytes("UTF-8");
                out.writeInt(field.length);
                out.write(field);
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            out = new DataOutputStream(frame);
            out.writeByte(NlBluetooth.HEAD);
            out.writeShort(code);
            out.writeInt(reply.size());
            reply.writeTo(out);
            socket.toPhone.out.write(frame.toByteArray());
        }
    }
}
