/*
 * Runs the SDK end to end under Robolectric against a dock started with a name and MAC taken from
 * system properties, with defaults. It builds BluetoothService by hand and registers its binder,
 * so a bindService for that component gets it. It then initialises BluetoothController with a
 * listener that only prints callbacks. After each controller call, settle idles the main looper so
 * the callbacks print between the "->" lines. The binder is registered before init, and disconnect
 * comes last.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.newland.NlBluetooth.aidl.OnSearchListener;
import com.newland.NlBluetooth.control.BluetoothController;
import com.newland.NlBluetooth.service.BluetoothService;
import com.newland.NlBluetooth.util.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dock.Dock;

/**
 * The start: an app that uses the SDK, with Robolectric as its phone and the dock stand-in as
 * the dock. It plays the host's part too: creating BluetoothService and handing its binder to
 * bindService. Run: mvn -q test-compile exec:java [-Ddock.name=NAME -Ddock.mac=MAC]
 */
@RunWith(RobolectricTestRunner.class)
public class DockExample {

    @Test
    public void run() throws Exception {
        // The same name and MAC are later passed to startBluetoothConnA, so overriding them
        // retargets both the dock and the connection.
        String name = System.getProperty("dock.name", "SmartDock-01");
        String mac = System.getProperty("dock.mac", "00:11:22:33:44:55");
        Application app = RuntimeEnvironment.getApplication();
        // Connection checks such as NlBluetooth.getConnectedDeviceAddress require isEnabled, so
        // the shadow adapter is switched on before anything else.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Started before the service and controller exist, so the dock is already running when
        // discovery begins.
        Dock.start(name, mac);

        // the host: Android creates the service and hands its binder to bindService
        Intent intent = new Intent(Const.SERVICE_ACTION).setClass(app, BluetoothService.class);
        // create() runs the service's onCreate, and the same intent is then given to onBind.
        BluetoothService service = Robolectric.buildService(BluetoothService.class, intent).create().get();
        // From here Robolectric answers any bindService for this component with this binder, and
        // the connection is delivered through the main looper, which settle drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class), service.onBind(intent));

        // the app
        BluetoothController controller = BluetoothController.getInstance();
        // Every callback is printed as it is delivered while settle idles the looper.
        controller.init(app, new OnSearchListener.Stub() {
            @Override
            public void onDeviceFound(String name, String mac) {
                System.out.println("  onDeviceFound(" + name + ", " + mac + ")");
            }

            @Override
            public void onFinish() {
                System.out.println("  onFinish()");
            }

            @Override
            public void onStatusChange(int newState, int oldState, String name, String mac) {
                System.out.println("  onStatusChange(" + newState + ", " + oldState + ", " + name + ", " + mac + ")");
            }

            @Override
            public void onDataReceive(int port, byte[] data) {
                // new String(data) decodes with the platform default charset.
                System.out.println("  onDataReceive(" + port + ", \"" + new String(data) + "\")");
            }

            @Override
            public void onOpenPortStatus(int port, boolean isOpen) {
                System.out.println("  onOpenPortStatus(" + port + ", " + isOpen + ")");
            }

            @Override
            public void onThreadState(boolean isRunning) {
                System.out.println("  onThreadState(" + isRunning + ")");
            }
        });
        // Gives the bind posted during init time to complete before the first controller call.
        settle(300);
        System.out.println("startDiscovery() -> " + controller.startDiscovery());
        settle(1000);
        System.out.println("startBluetoothConnA(" + name + ", " + mac + ") -> " + controller.startBluetoothConnA(name, mac));
        settle(500);
        System.out.println("sendDataA(\"hello dock\") -> " + controller.sendDataA("hello dock".getBytes()));
        settle(500);
        StringBuffer value = new StringBuffer();
        System.out.println("btGetMacAddr() -> " + controller.btGetMacAddr(value) + ", " + value);
        // Cleared so that, if sysGetPosInfo sends no field, the MAC from the previous call is not
        // printed again; Reply.into also clears it when a field does come.
        value.setLength(0);
        System.out.println("sysGetPosInfo(2) -> " + controller.sysGetPosInfo(2, value) + ", " + value);
        controller.disconnect();
        System.out.println("disconnect()");
        // Lets the callbacks that follow disconnect print before the test returns.
        settle(1000);
    }

    /** Lets the main looper deliver, for ms, what the SDK and the dock send. */
    private static void settle(long ms) throws InterruptedException {
        // Always waits the full ms, even when nothing arrives; e.g. settle(500) runs about 25
        // rounds of idle plus 20 ms sleep.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Runs whatever other threads posted to the main looper on this test thread; without
            // it no listener callback would ever print.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
