/*
 * Checks that the service connects again by itself to the dock saved in preferences. It also
 * checks that setAutoConnect, disconnect and disconnect2 decide whether that happens. Tests save
 * name and address, or connect once, and then trigger the service by binding it or by an
 * ACTION_STATE_CHANGED broadcast to STATE_ON. They follow the status events that result, and count
 * the links at the dock after waiting.
 */
package com.newland.NlBluetooth;

import static com.newland.NlBluetooth.ConnectionTest.SPP_DOCK;
import static com.newland.NlBluetooth.ConnectionTest.SPP_MAC;
import static com.newland.NlBluetooth.ConnectionTest.WIFI_DOCK;
import static com.newland.NlBluetooth.ConnectionTest.WIFI_MAC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.newland.NlBluetooth.service.BluetoothService;
import com.newland.NlBluetooth.util.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dock.Dock;

/**
 * The service reconnects to the last saved dock by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest extends SdkHost {

    /** What MyBluetoothReceiver saved after an earlier connect. */
    private void saved(String name, String mac) {
        // These are the same keys that ConnectionTest reads after a connect.
        PreferencesUtils.putString(app, "name", name);
        PreferencesUtils.putString(app, "address", mac);
    }

    private void adapterOn() {
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    }

    @Test
    public void serviceStartRetriesTheSavedDockEverySleepTimeUntilItAnswers() {
        Dock dock = Dock.start(WIFI_DOCK, WIFI_MAC);
        dock.refusing = true;
        saved(WIFI_DOCK, WIFI_MAC);
        BluetoothService.sleepTime = 300;
        bind();
        events.await("status 13 ");
        long first = System.currentTimeMillis();
        events.await("status 13 ");
        events.await("status 13 " + "13 " + WIFI_DOCK + " " + WIFI_MAC);
        assertTrue(System.currentTimeMillis() - first < 1500);
        dock.refusing = false;
        events.await("status 7 13 " + WIFI_DOCK + " " + WIFI_MAC);
        assertTrue(controller.isConnectedA());
        assertEquals(1000L, BluetoothService.sleepTime);
    }

    @Test
    public void setAutoConnectFalseKeepsTheLoopOffAndAConnectByHandEndsIt() throws Exception {
        Dock dock = Dock.start(WIFI_DOCK, WIFI_MAC);
        bind();
        // With auto connect off, a saved dock and adapter on give no link within 300 ms.
        controller.setAutoConnect(false);
        saved(WIFI_DOCK, WIFI_MAC);
        adapterOn();
        Thread.sleep(300);
        assertEquals(0, dock.links());

        // With auto connect back on, the loop tries and fails with 13 until the connect by hand
        // succeeds. No further status 7 arrives after that, so the loop has ended.
        controller.setAutoConnect(true);
        dock.refusing = true;
        adapterOn();
        events.await("status 13 ");
        dock.refusing = false;
        assertTrue(controller.startBluetoothConnA(WIFI_DOCK, WIFI_MAC));
        events.await("status 7 ");
        Thread.sleep(1500);
        idle();
        assertNull(events.take("status 7 "));
    }

    @Test
    public void aSavedBlueType1DockConnectsBackToTheListeningChannels() throws Exception {
        Dock dock = Dock.start(SPP_DOCK, SPP_MAC);
        saved(SPP_DOCK, SPP_MAC);
        bind();
        // A saved blue type 1 dock is not dialled. connectBack has the dock open both channels to
        // the phone, which the phone reports as status 7 0.
        assertEquals(2, dock.connectBack());
        events.await("status 7 0 " + SPP_DOCK + " " + SPP_MAC);
        assertTrue(controller.isConnectedA());
        assertEquals(SPP_DOCK, controller.getConnectedDeviceNameA());
        StringBuffer mac = new StringBuffer();
        assertEquals(0, controller.btGetMacAddr(mac));
        assertEquals(SPP_MAC, mac.toString());

        // the link drops: the phone listens again and the dock comes back
        controller.disconnect2();
        events.await("status 14 7 ");
        // After disconnect2 the phone listens again, so a second connectBack restores the link.
        assertEquals(2, dock.connectBack());
        events.await("status 7 14 " + SPP_DOCK + " " + SPP_MAC);
    }

    @Test
    public void adapterOnReconnectsAfterDisconnect2ButNotAfterDisconnect() throws Exception {
        Dock dock = Dock.start(WIFI_DOCK, WIFI_MAC);
        bind();
        assertTrue(controller.startBluetoothConnA(WIFI_DOCK, WIFI_MAC));
        events.await("status 7 ");
        // After disconnect, adapter on reconnects nothing, even after 1 s.
        controller.disconnect();
        events.await("status 14 ");
        adapterOn();
        Thread.sleep(1000);
        idle();
        assertEquals(0, dock.links());
        assertNull(events.take("status 7 "));

        // disconnect2 allows reconnecting again, so the next adapter on ends with status 7 4 and
        // two links.
        controller.disconnect2();
        adapterOn();
        events.await("status 7 4 " + WIFI_DOCK + " " + WIFI_MAC);
        assertEquals(2, dock.links());
    }
}
