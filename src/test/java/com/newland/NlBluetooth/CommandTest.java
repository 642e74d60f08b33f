/*
 * Drives each dock command through BluetoothController to a dock started for the test, and checks
 * the return codes and the text left in StringBuffer out-parameters. Every test except
 * commandsFailWhileNotConnected first calls connect, which starts the Dock, binds the SDK and
 * waits for status 7 before any command is sent. In these checks 0 means success. The negative
 * codes -1, -3, -4 and -6 are the failures each test expects for a particular misuse. Outputs
 * always go into a fresh buffer from sb(), so text from an earlier call can never take part in a
 * later assertion.
 */
package com.newland.NlBluetooth;

import static com.newland.NlBluetooth.ConnectionTest.SPP_DOCK;
import static com.newland.NlBluetooth.ConnectionTest.SPP_MAC;
import static com.newland.NlBluetooth.ConnectionTest.WIFI_DOCK;
import static com.newland.NlBluetooth.ConnectionTest.WIFI_MAC;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import dock.Dock;

/**
 * Dock commands: BluetoothController -> AIDL -> stub -> NlBluetooth frames -> the dock stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandTest extends SdkHost {

    /**
     * Gives each test its own directory, removed afterwards, for the firmware images and the
     * fetched dock log.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Assigned by connect; tests read dock.handled and dock.links() from it, so it is only valid
     * after connect has run.
     */
    private Dock dock;

    /** Bytes that are not text: a read must give them back as they are. */
    private static final byte[] BINARY = {(byte) 0xe9, 0, (byte) 0xff, 'z'};

    /**
     * commandsFailWhileNotConnected shows that every command returns -1 without a link. For that
     * reason this helper does not return until a status 7 event has arrived.
     */
    private void connect(String name, String mac) {
        dock = Dock.start(name, mac);
        bind();
        assertTrue(controller.startBluetoothConnA(name, mac));
        events.await("status 7 ");
    }

    /**
     * The tests reassign out = sb() before each call, so every assertion sees only what that
     * single call wrote.
     */
    private static StringBuffer sb() {
        return new StringBuffer();
    }

    /**
     * The dock reports back what it was told. The MAC and position info equal the values passed to
     * Dock.start. The local name set on the dock becomes the connected device name. The baud rate
     * and bound state read back exactly as they were set.
     */
    @Test
    public void identityAndBluetoothSettings() {
        connect(WIFI_DOCK, WIFI_MAC);
        StringBuffer out = sb();
        assertEquals(0, controller.btGetMacAddr(out));
        assertEquals(WIFI_MAC, out.toString());
        out = sb();
        assertEquals(0, controller.sysGetPosInfo(1, out));
        assertEquals(WIFI_DOCK, out.toString());
        // Only checks that the rom state is not empty; its content is not pinned here.
        assertEquals(0, controller.btGetRomState(out = sb()));
        assertFalse(out.toString().isEmpty());
        assertEquals(0, controller.btSetLocalName("Counter-3"));
        assertEquals("Counter-3", controller.getConnectedDeviceNameA());
        assertEquals(0, controller.btSetTransPort("9600"));
        assertEquals(0, controller.btGetTransPortA(out = sb()));
        assertEquals("9600", out.toString());
        assertEquals(0, controller.btSetBoundState(0));
        assertEquals(0, controller.btGetBoundState(out = sb()));
        assertEquals("0", out.toString());
        assertEquals(0, controller.btSetBtPairMode(1));
        assertFalse(controller.pGetBluetoothVersion().isEmpty());
        // The p-prefixed calls return booleans or strings rather than codes, and pGetDeviceStatus
        // gives 0 for a connected dock.
        assertTrue(controller.pSetBackConnectEnabled(false));
        assertTrue(controller.pSetAuthEnabled(true));
        assertEquals(0, controller.pGetDeviceStatus());
    }

    @Test
    public void firmwareIsReceivedWholeAndInstalled() throws Exception {
        connect(WIFI_DOCK, WIFI_MAC);
        // The image is 5000 bytes of value 7. The rom state must then start with "5000 bytes", so
        // the whole file has to arrive, not just a first chunk.
        byte[] image = new byte[5000];
        Arrays.fill(image, (byte) 7);
        File pack = folder.newFile("pack.bin");
        Files.write(pack.toPath(), image);
        // A path to a file that does not exist gives -6. Installing before anything has been
        // downloaded gives -1.
        assertEquals(-6, controller.btDownloadPack(new File(folder.getRoot(), "missing.bin").getPath()));
        assertEquals(-1, controller.btInstallPact(1));
        assertEquals(0, controller.btDownloadPack(pack.getPath()));
        assertEquals(0, controller.btInstallPact(1));
        StringBuffer rom = sb();
        controller.btGetRomState(rom);
        assertTrue(rom.toString(), rom.toString().startsWith("5000 bytes"));

        assertEquals(-6, controller.pUpgradeOta(new File(folder.getRoot(), "missing.zip").getPath()));
        // pUpgradeOta refuses with -1, even for a readable file, until pEnterOtaDesk has been
        // called. After that, a 3-byte image replaces the 5000-byte one in the rom state.
        assertEquals(-1, controller.pUpgradeOta(pack.getPath()));
        assertTrue(controller.pEnterOtaDesk());
        Files.write(pack.toPath(), new byte[]{1, 2, 3});
        assertEquals(0, controller.pUpgradeOta(pack.getPath()));
        controller.btGetRomState(rom = sb());
        assertTrue(rom.toString(), rom.toString().startsWith("3 bytes"));
    }

    /** btSetTransPort, btGetTransPortA and openBoxA, and the commands the dock got for them. */
    private void baudRateAndCashDrawer(String name, String mac, Integer... codes) {
        connect(name, mac);
        assertEquals(0, controller.btSetTransPort("57600"));
        StringBuffer baud = sb();
        assertEquals(0, controller.btGetTransPortA(baud));
        assertEquals("57600", baud.toString());
        assertEquals(0, controller.openBoxA());
        // codes is the exact ordered list the dock must have handled, so any extra command from
        // these three calls makes this assertEquals fail.
        assertEquals(Arrays.asList(codes), dock.handled);
    }

    @Test
    public void blueType1TakesThePCommandsForBaudRateAndCashDrawer() {
        // The SPP dock connects as blue type 1 (see ConnectionTest), and the same three controller
        // calls must go out as the P_ command codes.
        baudRateAndCashDrawer(SPP_DOCK, SPP_MAC, NlBluetooth.P_SET_BAUD_RATE, NlBluetooth.P_GET_BAUD_RATE, NlBluetooth.P_OPEN_CASH_BOX);
    }

    @Test
    public void blueType2TakesTheBtCommandsForBaudRateAndCashDrawer() {
        // The WIFI dock is blue type 2, so the same three calls go out as BT_SET_TRANS_PORT,
        // BT_GET_TRANS_PORT and OPEN_BOX instead.
        baudRateAndCashDrawer(WIFI_DOCK, WIFI_MAC, NlBluetooth.BT_SET_TRANS_PORT, NlBluetooth.BT_GET_TRANS_PORT, NlBluetooth.OPEN_BOX);
    }

    @Test
    public void ethernetAddressesAreKept() {
        connect(WIFI_DOCK, WIFI_MAC);
        StringBuffer ip = sb(), gateway = sb(), mask = sb(), dns = sb();
        // Before any address has been set, the read fails with -1.
        assertEquals(-1, controller.ethGetNetAddr(ip, gateway, mask, dns));
        assertEquals(0, controller.ethSetAddress("10.1.2.3", "255.255.0.0", "10.1.0.1", "10.1.0.53"));
        assertEquals(0, controller.ethGetNetAddr(ip = sb(), gateway = sb(), mask = sb(), dns = sb()));
        // ethSetAddress takes ip, mask, gateway and dns, while ethGetNetAddr fills ip, gateway,
        // mask and dns. The joined string therefore shows that the two middle values are not
        // swapped.
        assertEquals("10.1.2.3 10.1.0.1 255.255.0.0 10.1.0.53", ip + " " + gateway + " " + mask + " " + dns);
        assertEquals(0, controller.ethSetMacAddr("02:00:00:00:00:09"));
        StringBuffer mac = sb();
        assertEquals(0, controller.ethGetMacAddr(mac));
        assertEquals("02:00:00:00:00:09", mac.toString());
        StringBuffer resolved = sb();
        // The dock's own name resolves to the address just set, 10.1.2.3.
        assertEquals(0, controller.getDnsIp(WIFI_DOCK, resolved));
        assertEquals("10.1.2.3", resolved.toString());
        // ethDisConnect makes ethGetConnected read "0", and netDHCP brings it back to "1".
        assertEquals(0, controller.ethDisConnect());
        StringBuffer link = sb();
        controller.ethGetConnected(link);
        assertEquals("0", link.toString());
        assertEquals(0, controller.netDHCP());
        controller.ethGetConnected(link = sb());
        assertEquals("1", link.toString());
    }

    @Test
    public void networkAnswersForWhatTheDockWasTold() {
        connect(WIFI_DOCK, WIFI_MAC);
        assertEquals(-1, controller.netAddRouterTable(0, "10.9.0.0"));
        // The DNS argument is empty here, so the first resolve fails with -1 until netSetDns
        // supplies a server.
        controller.ethSetAddress("10.1.2.3", "255.255.0.0", "10.1.0.1", "");
        StringBuffer resolved = sb();
        assertEquals(-1, controller.netDnsResolv(0, WIFI_DOCK, resolved));
        assertEquals(0, controller.netSetDns(0, "10.1.0.53"));
        assertEquals(0, controller.netDnsResolv(0, WIFI_DOCK, resolved));
        assertEquals("10.1.2.3", resolved.toString());
        // A name the dock cannot resolve gives -3.
        assertEquals(-3, controller.netDnsResolv(0, "elsewhere.example", sb()));
        StringBuffer ip = sb(), gateway = sb(), mask = sb(), dns = sb();
        assertEquals(0, controller.netGetAddr(0, ip, gateway, mask, dns));
        // netGetAddr reports the DNS set by netSetDns, not the empty one given to ethSetAddress.
        assertEquals("10.1.0.53", dns.toString());
        assertEquals(0, controller.netPing("10.1.2.3"));
        assertEquals(-1, controller.netPing("10.9.0.1"));
        assertEquals(0, controller.netAddRouterTable(0, "10.9.0.1"));
        assertEquals(0, controller.netPing("10.9.0.1"));
    }

    @Test
    public void tcpHandleSendsBackWhatItIsWrittenUntilClosed() {
        connect(WIFI_DOCK, WIFI_MAC);
        StringBuffer handle = sb();
        assertEquals(0, controller.tcpOpen(handle));
        // The handle comes back as decimal text and is parsed for the later calls.
        int h = Integer.parseInt(handle.toString());
        assertEquals(0, controller.tcpBind(h, "0.0.0.0", (short) 5000));
        assertEquals(0, controller.tcpConnect(h, "10.1.0.9", (short) 8080, 1000));
        StringBuffer written = sb();
        assertEquals(0, controller.tcpWrite(h, 4, "ping".getBytes(), 1000, written));
        assertEquals("4", written.toString());
        assertEquals(0, controller.tcpWait(h));
        byte[] buff = new byte[8];
        StringBuffer read = sb();
        // The dock echoes what was written. A read of up to 8 bytes returns the count "4", and the
        // last four bytes of the 8-byte buffer stay zero.
        assertEquals(0, controller.tcpRead(h, 8, 1000, read, buff));
        assertEquals("4", read.toString());
        assertArrayEquals("ping\0\0\0\0".getBytes(), buff);
        controller.tcpWrite(h, 4, BINARY, 1000, sb());
        assertEquals(0, controller.tcpRead(h, 4, 1000, sb(), buff = new byte[4]));
        assertArrayEquals(BINARY, buff);
        assertEquals(0, controller.tcpClose(h));
        // After tcpClose the handle no longer works, so a write gives -1.
        assertEquals(-1, controller.tcpWrite(h, 4, "ping".getBytes(), 1000, sb()));

        controller.tcpOpen(handle = sb());
        h = Integer.parseInt(handle.toString());
        // tcpReset also ends a handle: a connect on it afterwards fails with -1.
        assertEquals(0, controller.tcpReset(h));
        assertEquals(-1, controller.tcpConnect(h, "10.1.0.9", (short) 8080, 1000));
    }

    @Test
    public void dockLogRecordsCommandsWhileOpen() throws Exception {
        connect(WIFI_DOCK, WIFI_MAC);
        StringBuffer state = sb();
        assertEquals(0, controller.btGetBtLogState(state));
        assertTrue(state.toString().startsWith("0,"));
        assertEquals(0, controller.btOpenLog(3, 0));
        controller.btSetLocalName("Logged");
        assertEquals(0, controller.btGetBtLogState(state = sb()));
        assertEquals("1,3", state.toString());
        assertEquals(0, controller.btCloseLog());
        controller.btSetLocalName("NotLogged");
        File log = new File(folder.getRoot(), "dock.log");
        assertEquals(0, controller.btGetLog(log.getPath()));
        String text = new String(Files.readAllBytes(log.toPath()));
        // "Logged" is also part of "NotLogged", so this check alone could pass on the later name.
        // The assertFalse below rules that out.
        assertTrue(text, text.contains("Logged"));
        assertFalse(text, text.contains("NotLogged"));
    }

    @Test
    public void heartBeatCycleIsKept() {
        connect(WIFI_DOCK, WIFI_MAC);
        // The cycle is kept as given and read back as the text "45".
        assertEquals(0, controller.meSetHeartBeatCycle(45));
        StringBuffer cycle = sb();
        assertEquals(0, controller.meGetHeartBeatCycle(cycle));
        assertEquals("45", cycle.toString());
    }

    @Test
    public void commandsFailWhileNotConnected() {
        bind();
        StringBuffer out = sb();
        assertEquals(-1, controller.btGetMacAddr(out));
        assertEquals("", out.toString());
        assertEquals(-1, controller.btSetLocalName("x"));
        assertFalse(controller.pSetAuthEnabled(true));
        assertNull(controller.pGetBluetoothVersion());
        assertEquals(-1, controller.pGetDeviceStatus());
    }

    @Test
    public void serialPortSendsBackWhatItIsWritten() {
        connect(WIFI_DOCK, WIFI_MAC);
        byte[] buff = new byte[16];
        // Port 3 is not open yet, so the read gives -4. After portClose, the write at the end
        // gives -4 again.
        assertEquals(-4, controller.portRead(3, 16, 100, sb(), buff));
        assertEquals(0, controller.portOpen(3, "9600,8,N,1"));
        assertEquals(0, controller.portWrite(3, 5, "hello".getBytes()));
        assertEquals(0, controller.portTxSendOver(3));
        StringBuffer len = sb();
        assertEquals(0, controller.portReadLen(3, len));
        assertEquals("5", len.toString());
        // Five bytes were echoed into the receive buffer. Reading 3 returns "hel", and portClrBuf
        // then drops the remaining 2, so the length reads "0".
        assertEquals(0, controller.portRead(3, 3, 100, len = sb(), buff));
        assertEquals("3", len.toString());
        assertEquals("hel", new String(buff, 0, 3));
        assertEquals(0, controller.portClrBuf(3));
        controller.portReadLen(3, len = sb());
        assertEquals("0", len.toString());
        controller.portWrite(3, 4, BINARY);
        assertEquals(0, controller.portRead(3, 4, 100, sb(), buff = new byte[4]));
        assertArrayEquals(BINARY, buff);
        assertEquals(0, controller.portClose(3));
        assertEquals(-4, controller.portWrite(3, 5, "hello".getBytes()));
    }

    @Test
    public void usbPortSendsBackWhatItIsWritten() {
        connect(WIFI_DOCK, WIFI_MAC);
        StringBuffer info = sb();
        assertEquals(0, controller.usbGetAvailableInfo(info));
        assertFalse(info.toString().isEmpty());
        assertEquals(0, controller.usbGetInfo(0, info = sb()));
        assertFalse(info.toString().isEmpty());
        // Device 1 is offline and refuses writes until usbOpenPort. Written bytes are echoed back
        // and counted by usbPortReadLen.
        assertEquals(-1, controller.usbIsOnline(1));
        assertEquals(-1, controller.usbPortWrite(1, 0, 3, "abc".getBytes()));
        assertEquals(0, controller.usbOpenPort(1, 0));
        assertEquals(0, controller.usbIsOnline(1));
        assertEquals(0, controller.usbPortWrite(1, 0, 3, "abc".getBytes()));
        StringBuffer len = sb();
        assertEquals(0, controller.usbPortReadLen(1, 0, len));
        assertEquals("3", len.toString());
        byte[] buf = new byte[3];
        assertEquals(0, controller.usbPortRead(1, 0, 3, 100, len = sb(), buf));
        assertEquals("abc", new String(buf));
        controller.usbPortWrite(1, 0, 4, BINARY);
        assertEquals(0, controller.usbPortRead(1, 0, 4, 100, sb(), buf = new byte[4]));
        assertArrayEquals(BINARY, buf);
        controller.usbPortWrite(1, 0, 3, "abc".getBytes());
        assertEquals(0, controller.usbPortClrBuf(1, 0));
        controller.usbPortReadLen(1, 0, len = sb());
        assertEquals("0", len.toString());
        assertEquals(0, controller.usbClosePort(1, 0));
        // A second close of the same port gives -1.
        assertEquals(-1, controller.usbClosePort(1, 0));
        // Opening and closing the HID on device 2 switches usbIsOnline between 0 and -1 in the
        // same way.
        assertEquals(0, controller.usbOpenHid(2, 0));
        assertEquals(0, controller.usbIsOnline(2));
        assertEquals(0, controller.usbCloseHid(2, 0));
        assertEquals(-1, controller.usbIsOnline(2));
    }

    @Test
    public void wifiAccessPointSettingsAreKept() {
        connect(WIFI_DOCK, WIFI_MAC);
        assertEquals(0, controller.wifiApInit("192.168.8.1", "255.255.255.0"));
        // The five-argument call sets the password to secret-1 with an empty old one. The
        // three-argument call then accepts only that password as its second argument, so "wrong"
        // gives -1.
        assertEquals(0, controller.wifiApSetInfo("Shop", "", "secret-1", "192.168.8.53", 3));
        assertEquals(-1, controller.wifiApSetInfo("Shop2", "wrong", "secret-2"));
        assertEquals(0, controller.wifiApSetInfo("Shop2", "secret-1", "secret-2"));
        StringBuffer out = sb();
        controller.wifiApGetSsid(out);
        assertEquals("Shop2", out.toString());
        controller.wifiApGetDns(out = sb());
        assertEquals("192.168.8.53", out.toString());
        controller.wifiApGetWpa(out = sb());
        assertEquals("3", out.toString());
        assertEquals(0, controller.wifiApSetWpa(2));
        controller.wifiApGetWpa(out = sb());
        assertEquals("2", out.toString());
        assertEquals(0, controller.wifiApSetChannel(11));
        controller.wifiApGetChannel(out = sb());
        assertEquals("11", out.toString());
        // A fixed frequency overrides the channel: wifiApGetChannel now reads 3, the second
        // argument, instead of 11.
        assertEquals(0, controller.apSetFixedFrequency(1, 3, 54, 20, 8, 1));
        controller.wifiApGetChannel(out = sb());
        assertEquals("3", out.toString());
        assertEquals(0, controller.wifiApSetHideSsid(1));
        controller.wifiApGetHideSsid(out = sb());
        assertEquals("1", out.toString());
        assertEquals(0, controller.wifiApSetDns("192.168.8.54"));
        controller.wifiApGetDns(out = sb());
        assertEquals("192.168.8.54", out.toString());
        assertEquals(0, controller.wifiApSetAutoUpdate(1));
        controller.wifiApGetAutoUpdate(out = sb());
        assertEquals("1", out.toString());
        assertEquals(0, controller.wifiApSetSleep(1));
        controller.wifiApGetSleepStatus(out = sb());
        assertEquals("1", out.toString());
        // After wifiApClose the status reads "0", and it is still "0" after wifiApReboot and
        // wifiApEnable(0).
        assertEquals(0, controller.wifiApClose());
        controller.wifiApGetStatus(out = sb());
        assertEquals("0", out.toString());
        assertEquals(0, controller.wifiApReboot());
        assertEquals(0, controller.wifiApEnable(0));
        controller.wifiApGetStatus(out = sb());
        assertEquals("0", out.toString());

        assertEquals(0, controller.wifiApSetBlackList(1, 0, 0, "192.168.8.20"));
        assertEquals(0, controller.wifiApSetBlackList(1, 0, 0, "192.168.8.21"));
        assertEquals(-1, controller.wifiApSetBlackList(1, 0, 1, "192.168.8.99"));
        controller.wifiApGetFilter(out = sb());
        assertEquals("1", out.toString());
        StringBuffer count = sb(), list = sb();
        assertEquals(0, controller.wifiApGetBlackWhiteList(0, 10, count, list));
        assertEquals("2 192.168.8.20,192.168.8.21", count + " " + list);
        assertEquals(0, controller.wifiApSetBlackList(1, 0, 1, "192.168.8.20"));
        controller.wifiApGetBlackWhiteList(0, 10, count = sb(), list = sb());
        assertEquals("1 192.168.8.21", count + " " + list);
        assertEquals(0, controller.wifiApSetFilter(2));
        controller.wifiApGetFilter(out = sb());
        assertEquals("2", out.toString());

        // No station is attached to the access point, so the device count reads "0".
        controller.wifiApGetDevice(count = sb(), list = sb());
        assertEquals("0", count.toString());
        assertEquals(0, controller.wifiApGetMacAddr(out = sb()));
        assertFalse(out.toString().isEmpty());
    }

    @Test
    public void singleChannelThreadServesPorts0And8() {
        // This is set before connect, so the connect makes one link instead of two.
        BluetoothGlobal.getInstance().setDualChannel(false);
        connect(WIFI_DOCK, WIFI_MAC);
        assertEquals(1, dock.links());
        controller.startSingleChannelThread(-1);
        events.await("thread true");
        events.await("port 0 true");
        events.await("port 8 true");
        assertTrue(controller.isSingleChannelThread());
        controller.singleSend("xy".getBytes());
        events.await("data 0 xy");
        events.await("data 8 xy");
        controller.singleCancel();
        events.await("thread false");
        assertFalse(controller.isSingleChannelThread());
    }

    @Test
    public void aFailedPortOpenStopsTheSingleChannelThread() {
        BluetoothGlobal.getInstance().setDualChannel(false);
        connect(WIFI_DOCK, WIFI_MAC);
        controller.startSingleChannelThread(9);
        events.await("port 9 false");
        events.await("thread false");
        assertFalse(controller.isSingleChannelThread());
    }
}
