/*
 * Checks how the SDK finds docks, connects and disconnects, handles pairing broadcasts and passes
 * data through, using docks started with Dock.start. Each test starts its docks before bind and
 * then follows the status events the SDK reports. In the expected status strings the second number
 * is the status reported just before: a disconnect gives "status 14 7", and the reconnect after it
 * gives "status 7 14". Connected name and MAC are checked both through the controller and in the
 * saved preferences.
 */
package com.newland.NlBluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import com.newland.NlBluetooth.util.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dock.Dock;

/**
 * Discovery, connect, disconnect, pairing and pass-through data, against the dock stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends SdkHost {

    /**
     * Two docks used across the tests. The first pair connects as blue type 2, the second as blue
     * type 1 through a handshake; their MACs differ only in the last byte.
     */
    static final String WIFI_DOCK = "SmartDock-01";
    static final String WIFI_MAC = "00:11:22:33:44:55";
    static final String SPP_DOCK = "N900-BTDESK-01";
    static final String SPP_MAC = "00:11:22:33:44:66";

    @Test
    public void discoveryFindsTheDocksAndIsRefusedWhileConnected() {
        Dock.start(WIFI_DOCK, WIFI_MAC);
        Dock nameless = Dock.start(SPP_DOCK, SPP_MAC);
        // The second dock has no name, so its found event carries the MAC twice.
        shadowOf(nameless.device).setName(null);
        bind();
        assertTrue(controller.startDiscovery());
        // Discovery reports status 5 when it starts and status 4 when it ends, followed by finish.
        events.await("status 5 0 ");
        events.await("found " + WIFI_DOCK + " " + WIFI_MAC);
        events.await("found " + SPP_MAC + " " + SPP_MAC);
        events.await("status 4 5 ");
        events.await("finish");

        assertTrue(controller.startBluetoothConnA(WIFI_DOCK, WIFI_MAC));
        events.await("status 7 ");
        // While a dock is connected, startDiscovery is refused and returns false.
        assertFalse(controller.startDiscovery());
    }

    /** A connect by hand, and what the app can read of it afterwards. */
    private void connectsAndReports(String name, String mac, int blueType) {
        Dock dock = Dock.start(name, mac);
        bind();
        assertTrue(controller.startBluetoothConnA(name, mac));
        events.await("status 7 0 " + name + " " + mac);
        assertTrue(controller.isConnectedA());
        assertEquals(name, controller.getConnectedDeviceNameA());
        assertEquals(mac, controller.getConnectedDeviceAddressA());
        assertEquals(blueType, controller.getBluetoothType());
        // Both blue types end with dual channel on and two links at the dock.
        assertTrue(controller.isDualChannel());
        assertEquals(2, dock.links());
        // The connect saves name and address under these keys; ReconnectTest relies on them.
        assertEquals(name, PreferencesUtils.getString(app, "name"));
        assertEquals(mac, PreferencesUtils.getString(app, "address"));
    }

    @Test
    public void connectsToABlueType2Dock() {
        connectsAndReports(WIFI_DOCK, WIFI_MAC, 2);
    }

    @Test
    public void connectsToABlueType1DockThroughTheHandshake() {
        connectsAndReports(SPP_DOCK, SPP_MAC, 1);
    }

    @Test
    public void aMalformedMacOrAFailedHandshakeFailsTheConnect() {
        Dock dock = Dock.start(SPP_DOCK, SPP_MAC);
        dock.wrongKey = true;
        bind();
        // A MAC of only five bytes fails with status 13. Then wrongKey makes the handshake fail,
        // also with 13, and nothing is saved under address.
        assertFalse(controller.startBluetoothConnA(SPP_DOCK, "00:11:22:33:44"));
        events.await("status 13 0 " + SPP_DOCK + " 00:11:22:33:44");
        assertFalse(controller.startBluetoothConnA(SPP_DOCK, SPP_MAC));
        assertTrue(events.await("status 13 ").endsWith(SPP_DOCK + " " + SPP_MAC));
        assertFalse(controller.isConnectedA());
        assertEquals("", PreferencesUtils.getString(app, "address"));
        dock.wrongKey = false;
        // A dock that stays silent makes the connect return false as well.
        dock.silent = true;
        assertFalse(controller.startBluetoothConnA(SPP_DOCK, SPP_MAC));
        assertFalse(controller.isConnectedA());
    }

    @Test
    public void aMacInLowercaseConnects() {
        // The dock's address is in upper case and the app connects in lower case. The status
        // events keep the form the app passed in.
        Dock.start(WIFI_DOCK, "00:11:22:33:44:AA");
        bind();
        assertTrue(controller.startBluetoothConnA(WIFI_DOCK, "00:11:22:33:44:aa"));
        events.await("status 7 0 " + WIFI_DOCK + " 00:11:22:33:44:aa");
        controller.disconnect2();
        events.await("status 7 14 " + WIFI_DOCK + " 00:11:22:33:44:aa");
    }

    @Test
    public void disconnectClosesBothChannelsAndDoesNotReconnect() throws Exception {
        Dock dock = Dock.start(WIFI_DOCK, WIFI_MAC);
        bind();
        assertTrue(controller.startBluetoothConnA(WIFI_DOCK, WIFI_MAC));
        events.await("status 7 ");
        controller.disconnect();
        // disconnect reports status 14 and drops both links at the dock.
        events.await("status 14 7 " + WIFI_DOCK + " " + WIFI_MAC);
        assertEquals(0, dock.links());
        assertFalse(controller.isConnectedA());
        // After waiting 1.5 s there are still no links and no new status 7, so disconnect has
        // turned reconnecting off.
        Thread.sleep(1500);
        idle();
        assertEquals(0, dock.links());
        assertNull(events.take("status 7 "));
    }

    @Test
    public void disconnect2LeavesReconnectAllowed() {
        Dock dock = Dock.start(WIFI_DOCK, WIFI_MAC);
        bind();
        assertTrue(controller.startBluetoothConnA(WIFI_DOCK, WIFI_MAC));
        events.await("status 7 ");
        // disconnect2 also reports 14, but a reconnect follows by itself with status 7 14 and two
        // links.
        controller.disconnect2();
        events.await("status 14 7 ");
        events.await("status 7 14 " + WIFI_DOCK + " " + WIFI_MAC);
        assertTrue(controller.isConnectedA());
        assertEquals(2, dock.links());
    }

    @Test
    public void bondStateBroadcastsReportAndBondedConnects() {
        Dock dock = Dock.start(SPP_DOCK, SPP_MAC);
        bind();
        shadowOf(dock.device).setBondState(BluetoothDevice.BOND_BONDING);
        // The bond states map to statuses: BONDING gives 10, NONE gives 11 and BONDED gives 12.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, dock.device);
        events.await("status 10 0 " + SPP_DOCK + " " + SPP_MAC);
        shadowOf(dock.device).setBondState(BluetoothDevice.BOND_NONE);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, dock.device);
        events.await("status 11 10 " + SPP_DOCK + " " + SPP_MAC);
        // BOND_NONE also sets BluetoothGlobal.userOff.
        assertTrue(BluetoothGlobal.userOff);
        shadowOf(dock.device).setBondState(BluetoothDevice.BOND_BONDED);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, dock.device);
        events.await("status 12 11 " + SPP_DOCK + " " + SPP_MAC);
        // BONDED goes on to connect, reported as status 7 12.
        events.await("status 7 12 " + SPP_DOCK + " " + SPP_MAC);
        assertTrue(controller.isConnectedA());
    }

    @Test
    public void passThroughDataReachesTheDockAndComesBack() {
        Dock dock = Dock.start(SPP_DOCK, SPP_MAC);
        bind();
        assertTrue(controller.startBluetoothConnA(SPP_DOCK, SPP_MAC));
        assertTrue(controller.sendDataA("hello dock".getBytes()));
        // The bytes reach the dock's dataReceived and also come back as a data event on channel 0.
        events.await("data 0 hello dock");
        assertEquals("hello dock", dock.dataReceived.toString());
    }
}
