/*
 * Implements the AIDL stub that client processes call through the Bluetooth service, as one shared
 * instance created on first use. Almost every method forwards to NlBlueToothGloab.getInstance(),
 * or to getInstance2() for the second link, and returns the device's status code. Device calls
 * that fill StringBuffer out-parameters are wrapped into a JSON string with KEY for the integer
 * result and VALUE, VALUE1 and so on for the buffer text. State is shared through static flags:
 * startBluetoothConn sets and clears BluetoothService.mConnecting, which startDiscovery also
 * checks, and disconnect and disconnect2 write BluetoothGlobal.userOff and userConnecting. init
 * starts the listening AcceptThreads that startBluetoothConn cancels before it dials out.
 */
package com.newland.NlBluetooth.service;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.newland.NlBluetooth.BluetoothGlobal;
import com.newland.NlBluetooth.NlBlueToothGloab;
import com.newland.NlBluetooth.aidl.BluetoothServiceAidl;
import com.newland.NlBluetooth.aidl.OnSearchListener;
import com.newland.NlBluetooth.control.BluetoothController;
import com.newland.NlBluetooth.data.AcceptThread;
import com.newland.NlBluetooth.data.SingleChannelThread;
import com.newland.NlBluetooth.util.Const;
import com.newland.NlBluetooth.util.LogUtil;
import com.newland.NlBluetooth.util.PreferencesUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个Demo会给上层提供的接口
 *
 */

public class BluetoothServiceAidlStub extends BluetoothServiceAidl.Stub {

    /**
     * Application context read once in the constructor; startBluetoothConn uses it to send
     * broadcasts and setAutoConnect uses it for preferences.
     */
    private Context context;
    /**
     * Default adapter captured at construction and never refreshed; startDiscovery and init call
     * it directly.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Process-wide set of search callbacks registered by clients. RemoteCallbackList keys entries
     * by the callback's binder, so registering the same listener twice keeps one entry, and it
     * drops entries whose client process dies. The field is public and not final, which is why
     * registerListener and unRegisterListener test it for null.
     */
    public static RemoteCallbackList<OnSearchListener> mSearchListener = new RemoteCallbackList<OnSearchListener>();
    /**
     * Sole instance, created lazily by getInstance under the class lock.
     */
    private static BluetoothServiceAidlStub INSTANCE = null;

    /**
     * Private, so getInstance is the only way to obtain the stub; the context and adapter fetched
     * here are kept for the life of the process.
     */
    private BluetoothServiceAidlStub() {
        context = BluetoothGlobal.getApplication();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Double-checked creation: the outer test avoids locking once the instance exists, and the
     * inner test under the class lock stops two first callers from each building an instance.
     */
    public static BluetoothServiceAidlStub getInstance() {
        if (INSTANCE == null) {
            synchronized (BluetoothServiceAidlStub.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BluetoothServiceAidlStub();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void registerListener(OnSearchListener listener) throws RemoteException {
        // If the list has been set to null, the registration is dropped silently instead of
        // throwing back to the client.
        if (mSearchListener == null) return;
        mSearchListener.register(listener);    //添加搜索监听器
    }

    @Override
    public void unRegisterListener(OnSearchListener listener) throws RemoteException {
        // Unregistering a listener that was never registered leaves the list unchanged; the
        // boolean from unregister is ignored.
        if (mSearchListener != null) {
            mSearchListener.unregister(listener); //移除监听器
        }

    }

    @Override
    public boolean startDiscovery() throws RemoteException {

        // Refuses to scan while startBluetoothConn is running an outgoing connect, because that
        // method holds this flag true for the whole attempt.
        if (BluetoothService.mConnecting) {
            return false;
        }

        if (BluetoothGlobal.getInstance().isConnected()) {//如果已连接
            return false;
        }

        // Discovery stays blocked until BluetoothController reports a successful bind, so callers
        // get false before then.
        if (!BluetoothController.getInstance().isBind) {//如果安卓服务没有bind成功
            return false;
        }

        // Every state listed returns false, so the adapter scan starts only when getState()
        // reports a value outside this list. For example, a state of BLUETOOTH_SEARCHING does not
        // start a second scan.
        switch (BluetoothGlobal.getInstance().getState()) {
            case Const.StatusConst.BLUETOOTH_UNKNOWN:
            case Const.StatusConst.BLUETOOTH_CLOSED:
            case Const.StatusConst.BLUETOOTH_CLOSING:
            case Const.StatusConst.BLUETOOTH_OPENING:
            case Const.StatusConst.BLUETOOTH_SEARCHING:
            case Const.StatusConst.BLUETOOTH_CONNECTING:
            case Const.StatusConst.BLUETOOTH_CONNECTED:
            case Const.StatusConst.BLUETOOTH_BOND_BONDING:
            case Const.StatusConst.BLUETOOTH_BOND_NONE:
            case Const.StatusConst.BLUETOOTH_BOND_BONDED:
                return false;
        }
        // The adapter's boolean is returned as is: true means the scan request was accepted, not
        // that any device was found.
        return bluetoothAdapter.startDiscovery();
    }

    @Override
    public boolean startBluetoothConn(String name, String address) throws RemoteException {
        AcceptThread acceptThread;
        // mConnecting is a static busy flag, so a second call made while a connect is in flight
        // returns false at once instead of waiting.
        if (BluetoothService.mConnecting) {
            return false;
        } else {

            // When already connected, the method reports success without sending a broadcast and
            // without touching the accept threads.
            if (BluetoothGlobal.getInstance().isConnected()) {//已经连接蓝牙

                BluetoothService.mConnecting = false;
                return true;
            }

            // Both flags are set before anything else, so startDiscovery treats the service as
            // busy for the whole outgoing attempt.
            BluetoothService.mConnecting = true;
            BluetoothGlobal.userConnecting = true;

            // The listening threads for the DATA and COMMAND channels are cancelled before dialing
            // out. getInstance can return null for a channel that was never started, since init
            // starts COMMAND only in dual-channel mode, hence the null checks.
            acceptThread = AcceptThread.getInstance(Const.ChannelType.DATA);
            if (acceptThread != null) {
                acceptThread.cancel();
            }
            acceptThread = AcceptThread.getInstance(Const.ChannelType.COMMAND);
            if (acceptThread != null) {
                acceptThread.cancel();
            }

            // Connects on the primary link only; this binder thread blocks until the call returns.
            boolean isConnect = NlBlueToothGloab.getInstance().connect(name, address);

            // The result is broadcast explicitly to MyBluetoothReceiver with name and mac extras,
            // and only receivers holding the named permission get it. The two branches differ only
            // in the action string.
            if (!isConnect) {//如果连接失败
                Intent intent = new Intent("com.newland.landlinecom.action.CONNECT_FAILED");
                intent.setComponent(new ComponentName(context, MyBluetoothReceiver.class));
                intent.putExtra("name", name);
                intent.putExtra("mac", address);
                context.sendBroadcast(intent, "com.newland.bluetoothcontrol.permissions.BLUE_BROADCAST");
            } else {
                Intent intent = new Intent("com.newland.landlinecom.action.CONNECT_SUCCESS");
                intent.setComponent(new ComponentName(context, MyBluetoothReceiver.class));
                intent.putExtra("name", name);
                intent.putExtra("mac", address);
                context.sendBroadcast(intent, "com.newland.bluetoothcontrol.permissions.BLUE_BROADCAST");
            }

            // The busy flag is cleared only after the broadcast is sent.
            // BluetoothGlobal.userConnecting stays true.
            BluetoothService.mConnecting = false;
            LogUtil.i("startBluetoothConn:" + isConnect);
            return isConnect;
        }
    }

    @Override
    public String getConnectedDeviceName() throws RemoteException {
        String name = "";
        // A getBlueType() value of 1 reads from the second link through getInstance2; any other
        // value reads from the primary link. getConnectedDeviceAddress splits the same way.
        if (BluetoothGlobal.getInstance().getBlueType() == 1) {
            name = NlBlueToothGloab.getInstance2().getConnectedDeviceName();
        } else {
            name = NlBlueToothGloab.getInstance().getConnectedDeviceName();

        }
        return name;
    }

    @Override
    public String getConnectedDeviceAddress() throws RemoteException {
        String address = "";
        if (BluetoothGlobal.getInstance().getBlueType() == 1) {
            address = NlBlueToothGloab.getInstance2().getConnectedDeviceAddress();
        } else {
            address = NlBlueToothGloab.getInstance().getConnectedDeviceAddress();
        }
        return address;
    }

    @Override
    public void disconnect() throws RemoteException {
        // Sets userOff and userConnecting to true before closing the links, while disconnect2 sets
        // both to false; other code reading these flags can therefore tell the two kinds of
        // disconnect apart.
        BluetoothGlobal.userOff = true;
        BluetoothGlobal.userConnecting = true;
        // The primary link is always closed; the second link is closed only in dual-channel mode.
        NlBlueToothGloab.getInstance().disconnect();
        if (BluetoothGlobal.getInstance().isDualChannel()) {
            NlBlueToothGloab.getInstance2().disconnect();
        }
    }

    @Override
    public int btSetLocalName(String name) throws RemoteException {
        // Always goes over the primary link, whatever getBlueType reports.
        return NlBlueToothGloab.getInstance().btSetLocalName(name);
    }

    @Override
    public boolean sendData(byte[] data) throws RemoteException {
        //双通道直接往通道2发送
        if (BluetoothGlobal.getInstance().isDualChannel()) {
            // In dual-channel mode the payload always goes to the second link, and its write
            // result is returned.
            return NlBlueToothGloab.getInstance2().write(data);

            //单通道且蓝牙类型为1
        } else if (!BluetoothGlobal.getInstance().isDualChannel() && BluetoothGlobal.getInstance().getBlueType() == 1) {
            // A single channel with type 1 also writes through the second link. Any other
            // single-channel type falls through and returns false without sending, for example a
            // type of 0.
            return NlBlueToothGloab.getInstance2().write(data);
        }
        return false;
    }

    @Override
    public String sysGetPosInfo(int infoType) throws RemoteException {
        // out is an output parameter that the device call fills; result is its status code.
        StringBuffer out = new StringBuffer();
        JSONObject json = new JSONObject();
        int result = NlBlueToothGloab.getInstance().sysGetPosInfo(infoType, out);
        // Response shape shared by every JSON-returning method here: KEY holds the integer status
        // and VALUE holds the buffer text, which is empty if the device wrote nothing. If put
        // fails, the stack trace is printed and the partly filled object is still returned.
        try {
            json.put("KEY", result);
            json.put("VALUE", out.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String btGetRomState() throws RemoteException {
        StringBuffer state = new StringBuffer();
        JSONObject json = new JSONObject();
        // Same KEY/VALUE wrapping as sysGetPosInfo, filled from the device's ROM state query.
        int result = NlBlueToothGloab.getInstance().btGetRomState(state);
        try {
            json.put("KEY", result);
            json.put("VALUE", state.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int btDownloadPact(String filePath) throws RemoteException {
        // Only the path's existence is checked here; a missing file returns -6 without any
        // exchange with the device.
        File file = new File(filePath);
        if (!file.exists()) {
            return -6;
        }
        return NlBlueToothGloab.getInstance().btDownloadPact(file);
    }

    @Override
    public int btInstallPact(int isQuiet) throws RemoteException {
        return NlBlueToothGloab.getInstance().btInstallPact(isQuiet);
    }

    @Override
    public boolean isConnected() throws RemoteException {
        return BluetoothGlobal.getInstance().isConnected();
    }

    @Override
    public int btSetTransPort(String baudrate) throws RemoteException {
        int result = -1;
        if (BluetoothGlobal.getInstance().getBlueType() == 1) {
            // On the type 1 path, baudrate must be a decimal integer string: "115200" is parsed to
            // 115200 and passed to pSetBaudRate. The boolean maps to 0 on success, and result
            // stays -1 on failure.
            boolean success = NlBlueToothGloab.getInstance().pSetBaudRate(Integer.valueOf(baudrate));
            if (success) {
                result = 0;
            }
        } else {
            // Other types pass the string through unparsed and return the device's own status
            // code.
            result = NlBlueToothGloab.getInstance().btSetTransPort(baudrate);
        }
        return result;
    }

    @Override
    public String btGetTransPort() throws RemoteException {
        StringBuffer baudrate = new StringBuffer();
        JSONObject json = new JSONObject();
        try {
            if (BluetoothGlobal.getInstance().getBlueType() == 1) {
                // On the type 1 path, the numeric baud rate is turned into text and no out-buffer
                // is used. A reading of 0 gives KEY -1 and VALUE "0"; a reading of 9600 gives KEY
                // 0 and VALUE "9600".
                String transPort = String.valueOf(NlBlueToothGloab.getInstance().pGetBaudRate());
                int result = 0;
                if ("0".equals(transPort)) {
                    result = -1;
                }
                json.put("KEY", result);
                json.put("VALUE", transPort);
            } else {
                // Other types use the usual out-buffer call, so KEY is the device's own code.
                int result = NlBlueToothGloab.getInstance().btGetTransPort(baudrate);
                json.put("KEY", result);
                json.put("VALUE", baudrate.toString());
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int getBluetoothType() throws RemoteException {
        // Returns the raw value that sendData, the getConnected methods, btSetTransPort,
        // btGetTransPort and openBox branch on.
        return BluetoothGlobal.getInstance().getBlueType();
    }

    @Override
    public String btGetMacAddr() throws RemoteException {
        StringBuffer macAddr = new StringBuffer();
        JSONObject json = new JSONObject();
        // Bluetooth MAC of the device, returned through the usual KEY/VALUE wrapping.
        int result = NlBlueToothGloab.getInstance().btGetMacAddr(macAddr);
        try {
            json.put("KEY", result);
            json.put("VALUE", macAddr.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String ethGetConnected() throws RemoteException {
        StringBuffer isConnected = new StringBuffer();
        JSONObject json = new JSONObject();
        // The device reports the Ethernet link state as text in the buffer, and VALUE carries it
        // unchanged.
        int result = NlBlueToothGloab.getInstance().ethGetConnected(isConnected);
        try {
            json.put("KEY", result);
            json.put("VALUE", isConnected.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int ethSetAddress(String ipAddr, String subnetMask, String gatewayAddr, String dnsServerIp) throws RemoteException {
        // All four address strings go to the device as given; no format check happens here.
        return NlBlueToothGloab.getInstance().ethSetAddress(ipAddr, subnetMask, gatewayAddr, dnsServerIp);
    }

    @Override
    public String ethGetMacAddr() throws RemoteException {
        StringBuffer macAddr = new StringBuffer();
        JSONObject json = new JSONObject();
        int result = NlBlueToothGloab.getInstance().ethGetMacAddr(macAddr);
        try {
            json.put("KEY", result);
            json.put("VALUE", macAddr.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int ethSetMacAddr(String outMacAddr) throws RemoteException {
        return NlBlueToothGloab.getInstance().ethSetMacAddr(outMacAddr);
    }

    @Override
    public String ethGetNetAddr() throws RemoteException {
        StringBuffer outIpAddr = new StringBuffer();
        StringBuffer outGateway = new StringBuffer();
        StringBuffer outSubnetMask = new StringBuffer();
        StringBuffer outDns = new StringBuffer();
        JSONObject json = new JSONObject();
        // The four buffers become VALUE (IP), VALUE1 (gateway), VALUE2 (subnet mask) and VALUE3
        // (DNS). The device call takes gateway before subnet mask, which is the reverse of the
        // ethSetAddress parameter order.
        int result = NlBlueToothGloab.getInstance().ethGetNetAddr(outIpAddr, outGateway, outSubnetMask, outDns);
        try {
            json.put("KEY", result);
            json.put("VALUE", outIpAddr.toString());
            json.put("VALUE1", outGateway.toString());
            json.put("VALUE2", outSubnetMask.toString());
            json.put("VALUE3", outDns.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int netDHCP() throws RemoteException {
        return NlBlueToothGloab.getInstance().netDHCP();
    }

    @Override
    public String getDnsIp(String domain) throws RemoteException {
        StringBuffer dnsIp = new StringBuffer();
        JSONObject json = new JSONObject();
        // Resolves domain on the device; VALUE holds the resolved address text.
        int result = NlBlueToothGloab.getInstance().getDnsIp(domain, dnsIp);
        try {
            json.put("KEY", result);
            json.put("VALUE", dnsIp.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int ethDisConnect() throws RemoteException {
        return NlBlueToothGloab.getInstance().ethDisConnect();
    }

    @Override
    public int netAddRouterTable(int transferType, String destinationAddr) throws RemoteException {
        return NlBlueToothGloab.getInstance().netAddRouterTable(transferType, destinationAddr);
    }

    @Override
    public String netDnsResolv(int transferType, String domain) throws RemoteException {
        StringBuffer dnsIp = new StringBuffer();
        JSONObject json = new JSONObject();
        // Like getDnsIp, but the lookup is made over the route chosen by transferType.
        int result = NlBlueToothGloab.getInstance().netDnsResolv(transferType, domain, dnsIp);
        try {
            json.put("KEY", result);
            json.put("VALUE", dnsIp.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int netSetDns(int transferType, String dnsIp) throws RemoteException {
        return NlBlueToothGloab.getInstance().netSetDns(transferType, dnsIp);
    }

    @Override
    public String netGetAddr(int transferType) throws RemoteException {
        StringBuffer outIpAddr = new StringBuffer();
        StringBuffer outGateway = new StringBuffer();
        StringBuffer outSubnetMask = new StringBuffer();
        StringBuffer outDns = new StringBuffer();
        JSONObject json = new JSONObject();
        // Same four-field layout as ethGetNetAddr, read for the given transferType.
        int result = NlBlueToothGloab.getInstance().netGetAddr(transferType, outIpAddr, outGateway, outSubnetMask, outDns);
        try {
            json.put("KEY", result);
            json.put("VALUE", outIpAddr.toString());
            json.put("VALUE1", outGateway.toString());
            json.put("VALUE2", outSubnetMask.toString());
            json.put("VALUE3", outDns.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int netPing(String serverAddress) throws RemoteException {
        return NlBlueToothGloab.getInstance().netPing(serverAddress);
    }

    @Override
    public String tcpOpen() throws RemoteException {
        StringBuffer socket = new StringBuffer();
        JSONObject json = new JSONObject();
        // VALUE holds the socket handle as text. Clients parse it back to the int that tcpClose,
        // tcpWait, tcpBind, tcpConnect, tcpWrite, tcpRead and tcpReset take.
        int result = NlBlueToothGloab.getInstance().tcpOpen(socket);
        try {
            json.put("KEY", result);
            json.put("VALUE", socket.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int tcpClose(int socket) throws RemoteException {
        return NlBlueToothGloab.getInstance().tcpClose(socket);
    }

    @Override
    public int tcpWait(int socket) throws RemoteException {
        return NlBlueToothGloab.getInstance().tcpWait(socket);
    }

    @Override
    public int tcpBind(int socket, String IP, String port) throws RemoteException {
        // The port string is parsed with Short.valueOf, so it must be a decimal in -32768..32767.
        // "8080" works, while "50000" throws NumberFormatException before the device is called.
        return NlBlueToothGloab.getInstance().tcpBind(socket, IP, Short.valueOf(port));
    }

    @Override
    public int tcpConnect(int socket, String serverAddress, String serverPort, int timeOut) throws RemoteException {
        // serverPort follows the same Short parsing rule as tcpBind; timeOut is passed through
        // unchanged.
        return NlBlueToothGloab.getInstance().tcpConnect(socket, serverAddress, Short.valueOf(serverPort), timeOut);
    }

    @Override
    public String tcpWrite(int socket, int writeLen, byte[] data, int timeOut) throws RemoteException {
        StringBuffer realWriteLen = new StringBuffer();
        JSONObject json = new JSONObject();
        // VALUE carries the write length reported back by the device, kept separate from the
        // requested writeLen.
        int result = NlBlueToothGloab.getInstance().tcpWrite(socket, writeLen, data, timeOut, realWriteLen);
        try {
            json.put("KEY", result);
            json.put("VALUE", realWriteLen.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String tcpRead(int socket, int readLen, int timeOut, byte[] buff) throws RemoteException {
        StringBuffer realReadLen = new StringBuffer();
        JSONObject json = new JSONObject();
        // VALUE1 encodes the whole buff with ISO-8859-1, which maps each byte to one char from 0
        // to 255. The client can get the exact bytes back by encoding with the same charset, and
        // uses VALUE, the length the device reports, to know how much of the buffer the read
        // filled.
        int result = NlBlueToothGloab.getInstance().tcpRead(socket, readLen, timeOut, realReadLen, buff);
        try {
            json.put("KEY", result);
            json.put("VALUE", realReadLen.toString());
            json.put("VALUE1", new String(buff, StandardCharsets.ISO_8859_1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int tcpReset(int socket) throws RemoteException {
        return NlBlueToothGloab.getInstance().tcpReset(socket);
    }

    @Override
    public int portOpen(int port, String baudrate) throws RemoteException {
        // baudrate stays a string on this path and is not parsed here, unlike the type 1 branch of
        // btSetTransPort.
        return NlBlueToothGloab.getInstance().portOpen(port, baudrate);
    }

    @Override
    public int portClose(int port) throws RemoteException {
        return NlBlueToothGloab.getInstance().portClose(port);
    }

    @Override
    public String portRead(int port, int readLen, int timeOut, byte[] buff) throws RemoteException {
        StringBuffer realReadLen = new StringBuffer();
        JSONObject json = new JSONObject();
        // Same byte-preserving ISO-8859-1 encoding of buff as tcpRead, with the reported read
        // length in VALUE.
        int result = NlBlueToothGloab.getInstance().portRead(port, readLen, timeOut, realReadLen, buff);
        try {
            json.put("KEY", result);
            json.put("VALUE", realReadLen.toString());
            json.put("VALUE1", new String(buff, StandardCharsets.ISO_8859_1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int portWrite(int port, int writeLen, byte[] data) throws RemoteException {
        return NlBlueToothGloab.getInstance().portWrite(port, writeLen, data);
    }

    @Override
    public int portTxSendOver(int port) throws RemoteException {
        return NlBlueToothGloab.getInstance().portTxSendOver(port);
    }

    @Override
    public int portClrBuf(int port) throws RemoteException {
        return NlBlueToothGloab.getInstance().portClrBuf(port);
    }

    @Override
    public String portReadLen(int port) throws RemoteException {
        StringBuffer readLen = new StringBuffer();
        JSONObject json = new JSONObject();
        // VALUE holds, as text, the length the device reports for the port's pending data.
        int result = NlBlueToothGloab.getInstance().portReadLen(port, readLen);
        try {
            json.put("KEY", result);
            json.put("VALUE", readLen.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int wifiApInit(String AP_IP, String AP_MASK) throws RemoteException {
        // The access-point IP and mask strings go to the device unchecked.
        return NlBlueToothGloab.getInstance().wifiApInit(AP_IP, AP_MASK);
    }

    @Override
    public String wifiApGetWpa() throws RemoteException {
        StringBuffer wpa = new StringBuffer();
        JSONObject json = new JSONObject();
        int result = NlBlueToothGloab.getInstance().wifiApGetWpa(wpa);
        try {
            json.put("KEY", result);
            json.put("VALUE", wpa.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String wifiApGetSsid() throws RemoteException {
        StringBuffer ssid = new StringBuffer();
        JSONObject json = new JSONObject();
        int result = NlBlueToothGloab.getInstance().wifiApGetSsid(ssid);
        try {
            json.put("KEY", result);
            json.put("VALUE", ssid.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int wifiApSetInfo(String ssid, String oldWlanPwd, String wlanPwd, String dns, int wlanWpa) throws RemoteException {
        // Five-argument form that also sends the DNS and the WPA mode to the device.
        return NlBlueToothGloab.getInstance().wifiApSetInfo(ssid, oldWlanPwd, wlanPwd, dns, wlanWpa);
    }

    @Override
    public int wifiApSetInfo1(String ssid, String oldWlanPwd, String wlanPwd) throws RemoteException {
        // Three-argument form: calls the device overload that takes only the SSID and passwords,
        // so DNS and WPA mode are not sent.
        return NlBlueToothGloab.getInstance().wifiApSetInfo(ssid, oldWlanPwd, wlanPwd);
    }

    @Override
    public int wifiApSetWpa(int wlanWpa) throws RemoteException {
        return NlBlueToothGloab.getInstance().wifiApSetWpa(wlanWpa);
    }

    @Override
    public int wifiApReboot() throws RemoteException {
        return NlBlueToothGloab.getInstance().wifiApReboot();
    }

    @Override
    public int wifiApClose() throws RemoteException {
        return NlBlueToothGloab.getInstance().wifiApClose();
    }

    @Override
    public String wifiApGetChannel() throws RemoteException {
        StringBuffer outWifiChannel = new StringBuffer();
        JSONObject json = new JSONObject();
        int result = NlBlueToothGloab.getInstance().wifiApGetChannel(outWifiChannel);
        try {
            json.put("KEY", result);
            json.put("VALUE", outWifiChannel.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int wifiApSetChannel(int wifiChannel) throws RemoteException {
        return NlBlueToothGloab.getInstance().wifiApSetChannel(wifiChannel);
    }

    @Override
    public String wifiApGetHideSsid() throws RemoteException {
        StringBuffer wlanIsHidden = new StringBuffer();
        JSONObject json = new JSONObject();
        int result = NlBlueToothGloab.getInstance().wifiApGetHideSsid( wlanIsHidden);
        try {
            json.put("KEY", result);
            json.put("VALUE", wlanIsHidden.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int wifiApSetHideSsid(int wlanIsHidden) throws RemoteException {
        return NlBlueToothGloab.getInstance().wifiApSetHideSsid(wlanIsHidden);
    }

    @Override
    public String wifiApGetDevice() throws RemoteException {
        StringBuffer connDeviceNumber = new StringBuffer();
        StringBuffer connDeviceIP = new StringBuffer();
        JSONObject json = new JSONObject();
        // Two buffers: VALUE holds the connected-device count and VALUE1 the device IP text, both
        // as the device formats them.
        int result = NlBlueToothGloab.getInstance().wifiApGetDevice(connDeviceNumber, connDeviceIP);
        try {
            json.put("KEY", result);
            json.put("VALUE", connDeviceNumber.toString());
            json.put("VALUE1", connDeviceIP.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String wifiApGetBlackWhiteList(int listType, int listCount) throws RemoteException {
        StringBuffer IPSum = new StringBuffer();
        StringBuffer BlackWhiteList = new StringBuffer();
        JSONObject json = new JSONObject();
        // listType and listCount choose what the device returns; VALUE gets the IPSum buffer and
        // VALUE1 the list text.
        int result = NlBlueToothGloab.getInstance().wifiApGetBlackWhiteList(listType, listCount, IPSum, BlackWhiteList);
        try {
            json.put("KEY", result);
            json.put("VALUE", IPSum.toString());
            json.put("VALUE1", BlackWhiteList.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int wifiApSetBlackList(int filterMode, int listType, int operationType, String IPAddress) throws RemoteException {
        // Adds to or changes a filter list as chosen by filterMode, listType and operationType for
        // IPAddress; the device's status is returned as is.
        return NlBlueToothGloab.getInstance().wifiApSetBlackList(filterMode, listType, operationType, IPAddress);
    }

    @Override
    public int wifiApSetFilter(int filterMode) throws RemoteException {
        return NlBlueToothGloab.getInstance().wifiApSetFilter(filterMode);
    }

    @Override
    public String wifiApGetFilter() throws RemoteException {
        StringBuffer filterMode = new StringBuffer();
        JSONObject json = new JSONObject();
        int result = NlBlueToothGloab.getInstance().wifiApGetFilter(filterMode);
        try {
            json.put("KEY", result);
            json.put("VALUE", filterMode.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String wifiApGetMacAddr() throws RemoteException {
        StringBuffer wifiMac = new StringBuffer();
        JSONObject json = new JSONObject();
        int result = NlBlueToothGloab.getInstance().wifiApGetMacAddr(wifiMac);
        try {
            json.put("KEY", result);
            json.put("VALUE", wifiMac.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int wifiApSetDns(String wlanDNS) throws RemoteException {
        return NlBlueToothGloab.getInstance().wifiApSetDns(wlanDNS);
    }

    @Override
    public String wifiApGetDns() throws RemoteException {
        StringBuffer wlanDNS = new StringBuffer();
        JSONObject json = new JSONObject();
        int result = NlBlueToothGloab.getInstance().wifiApGetDns(wlanDNS);
        try {
            json.put("KEY", result);
            json.put("VALUE", wlanDNS.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String wifiApGetAutoUpdate() throws RemoteException {
        StringBuffer checkUpdate = new StringBuffer();
        JSONObject json = new JSONObject();
        int result = NlBlueToothGloab.getInstance().wifiApGetAutoUpdate( checkUpdate);
        try {
            json.put("KEY", result);
            json.put("VALUE", checkUpdate.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int wifiApSetAutoUpdate(int checkUpdate) throws RemoteException {
        return NlBlueToothGloab.getInstance().wifiApSetAutoUpdate(checkUpdate);
    }

    /**
     * 打开钱箱
     */
    @Override
    public int openBox() throws RemoteException {
        // Type 1 maps the boolean from pOpenCashBox to 0 or -1, so both paths return an int
        // status. Other types return openBox's own code.
        if (BluetoothGlobal.getInstance().getBlueType() == 1) {
            boolean success = NlBlueToothGloab.getInstance().pOpenCashBox();
            if (success) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return NlBlueToothGloab.getInstance().openBox();

        }

    }

    @Override
    public String btGetBoundState() throws RemoteException {
        StringBuffer outState = new StringBuffer();
        JSONObject json = new JSONObject();
        // Pairing state read from the device, wrapped as KEY/VALUE.
        int result = NlBlueToothGloab.getInstance().btGetBoundState(outState);
        try {
            json.put("KEY", result);
            json.put("VALUE", outState.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int btSetBoundState(int setPairState) throws RemoteException {
        return NlBlueToothGloab.getInstance().btSetBoundState(setPairState);
    }

    @Override
    public String pGetBluetoothVersion() throws RemoteException {
        // Returns the device's version string directly, with no JSON wrapping and no status code.
        return NlBlueToothGloab.getInstance().pGetBluetoothVersion();
    }

    @Override
    public boolean pSetBackConnectEnabled(boolean isEnable) throws RemoteException {
        return NlBlueToothGloab.getInstance().pSetBackConnectEnabled(isEnable);
    }

    @Override
    public boolean pSetAuthEnabled(boolean isEnable) throws RemoteException {
        return NlBlueToothGloab.getInstance().pSetAuthEnabled(isEnable);
    }

    @Override
    public int pGetDeviceStatus() throws RemoteException {
        return NlBlueToothGloab.getInstance().pGetDeviceStatus();
    }

    @Override
    public void startSingleChannelThread(int channel) throws RemoteException {
        // newInstance can return null, and then no thread is started and the caller gets no sign
        // of it.
        SingleChannelThread singleChannelThread = SingleChannelThread.newInstance(channel);
        if (singleChannelThread == null) return;
        singleChannelThread.start();
    }

    @Override
    public void singleSend(byte[] data) throws RemoteException {
        // Acts on whichever thread SingleChannelThread currently holds; with none, the data is
        // dropped silently.
        SingleChannelThread singleChannelThread = SingleChannelThread.getInstance();
        if (singleChannelThread == null) return;
        singleChannelThread.send(data);
    }

    @Override
    public void singleCancel() throws RemoteException {
        // Does nothing when no single-channel thread exists, so calling it twice is harmless here.
        SingleChannelThread singleChannelThread = SingleChannelThread.getInstance();
        if (singleChannelThread == null) return;
        singleChannelThread.cancel();
    }

    @Override
    public boolean isDualChannel() throws RemoteException {
        return BluetoothGlobal.getInstance().isDualChannel();
    }

    @Override
    public int getState() throws RemoteException {
        return BluetoothGlobal.getInstance().getState();
    }

    @Override
    public void openLog(boolean openLog) throws RemoteException {
        // Changes the static LogUtil.DEBUG switch, so it turns logging on or off for the whole
        // process, not just for this client.
        LogUtil.DEBUG = openLog;
    }

    @Override
    public boolean isLog() throws RemoteException {
        return LogUtil.DEBUG;
    }

    @Override
    public boolean isSingleChannelThread() throws RemoteException {
        // True while SingleChannelThread.getInstance() holds a thread; this method does not check
        // whether that thread is still running.
        return SingleChannelThread.getInstance() != null;
    }

    @Override
    public boolean pEnterOtaDesk() throws RemoteException {
        return NlBlueToothGloab.getInstance().pEnterOtaDesk();
    }

    @Override
    public int pUpgradeOta(String zipPath) throws RemoteException {
        // Same existence pre-check as btDownloadPact: a missing zip path returns -6 without
        // contacting the device.
        File file = new File(zipPath);
        if (!file.exists()) {
            return -6;
        }
        return NlBlueToothGloab.getInstance().pUpgradeOta(file);

    }

    @Override
    public void disconnect2() throws RemoteException {
        // Counterpart of disconnect that clears userOff and userConnecting instead of setting
        // them, then closes the same links in the same order.
        BluetoothGlobal.userOff = false;
        BluetoothGlobal.userConnecting = false;
        NlBlueToothGloab.getInstance().disconnect();
        if (BluetoothGlobal.getInstance().isDualChannel()) {
            NlBlueToothGloab.getInstance2().disconnect();
        }
    }

    @Override
    public int btOpenLog(int logLevel, int logAddr) throws RemoteException {
        return NlBlueToothGloab.getInstance().btOpenLog(logLevel, logAddr);
    }

    @Override
    public int btCloseLog() throws RemoteException {
        return NlBlueToothGloab.getInstance().btCloseLog();
    }

    @Override
    public int btGetLog(String filePath) throws RemoteException {
        // Unlike btDownloadPact, the path is passed on as a string with no existence check here.
        return NlBlueToothGloab.getInstance().btGetLog(filePath);
    }

    @Override
    public String btGetBtLogState() throws RemoteException {
        StringBuffer cmdReturnBuf = new StringBuffer();
        JSONObject json = new JSONObject();
        // The log state text from the device goes into VALUE, with the status in KEY.
        int result = NlBlueToothGloab.getInstance().btGetBtLogState(cmdReturnBuf);
        try {
            json.put("KEY", result);
            json.put("VALUE", cmdReturnBuf.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String usbGetAvailableInfo() throws RemoteException {
        StringBuffer usbAvailableInfo = new StringBuffer();
        JSONObject json = new JSONObject();
        // Available USB information as text in VALUE, with the status in KEY.
        int result = NlBlueToothGloab.getInstance().usbGetAvailableInfo(usbAvailableInfo);
        try {
            json.put("KEY", result);
            json.put("VALUE", usbAvailableInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int usbOpenPort(int usbType, int isLogon) throws RemoteException {
        return NlBlueToothGloab.getInstance().usbOpenPort(usbType, isLogon);
    }

    @Override
    public int usbClosePort(int usbType, int isLogon) throws RemoteException {
        return NlBlueToothGloab.getInstance().usbClosePort(usbType, isLogon);
    }

    @Override
    public String usbPortReadLen(int usbType, int isLogon) throws RemoteException {
        StringBuffer readLen = new StringBuffer();
        JSONObject json = new JSONObject();
        int result = NlBlueToothGloab.getInstance().usbPortReadLen(usbType, isLogon, readLen);
        try {
            json.put("KEY", result);
            json.put("VALUE", readLen.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String usbPortRead(int usbType, int isLogon, int localLen, int timeOut, byte[] buf) throws RemoteException {
        StringBuffer out = new StringBuffer();
        JSONObject json = new JSONObject();
        // Same layout as tcpRead and portRead: KEY status, VALUE the reported length, VALUE1 the
        // whole buf as ISO-8859-1 text.
        int result = NlBlueToothGloab.getInstance().usbPortRead(usbType, isLogon, localLen, timeOut, out, buf);
        try {
            json.put("KEY", result);
            json.put("VALUE", out.toString());
            json.put("VALUE1", new String(buf, StandardCharsets.ISO_8859_1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int usbPortWrite(int usbType, int isLogon, int len, byte[] buf) throws RemoteException {
        return NlBlueToothGloab.getInstance().usbPortWrite(usbType, isLogon, len, buf);
    }

    @Override
    public int usbPortClrBuf(int usbType, int isLogon) throws RemoteException {
        return NlBlueToothGloab.getInstance().usbPortClrBuf(usbType, isLogon);
    }

    @Override
    public int usbIsOnline(int usbType) throws RemoteException {
        return NlBlueToothGloab.getInstance().usbIsOnline(usbType);
    }

    @Override
    public String usbGetInfo(int sel) throws RemoteException {
        StringBuffer info = new StringBuffer();
        JSONObject json = new JSONObject();
        // sel chooses which USB information the device writes into the buffer.
        int result = NlBlueToothGloab.getInstance().usbGetInfo(sel, info);
        try {
            json.put("KEY", result);
            json.put("VALUE", info.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int usbOpenHid(int usbType, int isLogon) throws RemoteException {
        return NlBlueToothGloab.getInstance().usbOpenHid(usbType, isLogon);
    }

    @Override
    public int usbCloseHid(int usbType, int isLogon) throws RemoteException {
        return NlBlueToothGloab.getInstance().usbCloseHid(usbType, isLogon);
    }

    @Override
    public int btSetBtPairMode(int iPairMode) throws RemoteException {
        return NlBlueToothGloab.getInstance().btSetBtPairMode(iPairMode);
    }

    @Override
    public int wifiApSetSleep(int state) throws RemoteException {
        return NlBlueToothGloab.getInstance().wifiApSetSleep(state);
    }

    @Override
    public String wifiApGetSleepStatus() throws RemoteException {
        StringBuffer sleepState = new StringBuffer();
        JSONObject json = new JSONObject();
        // The sleep state reported by the device, as text in VALUE.
        int result = NlBlueToothGloab.getInstance().wifiApGetSleepStatus(sleepState);
        try {
            json.put("KEY", result);
            json.put("VALUE", sleepState.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int wifiApEnable(int enable) throws RemoteException {
        return NlBlueToothGloab.getInstance().wifiApEnable(enable);
    }

    @Override
    public String wifiApGetStatus() throws RemoteException {
        StringBuffer status = new StringBuffer();
        JSONObject json = new JSONObject();
        int result = NlBlueToothGloab.getInstance().wifiApGetStatus(status);
        try {
            json.put("KEY", result);
            json.put("VALUE", status.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int meSetHeartBeatCycle(int cycle) throws RemoteException {
        return NlBlueToothGloab.getInstance().meSetHeartBeatCycle(cycle);
    }

    @Override
    public String meGetHeartBeatCycle() throws RemoteException {
        StringBuffer cycle = new StringBuffer();
        JSONObject json = new JSONObject();
        // The current heartbeat cycle from the device, as text in VALUE; meSetHeartBeatCycle
        // writes the same setting.
        int result = NlBlueToothGloab.getInstance().meGetHeartBeatCycle(cycle);
        try {
            json.put("KEY", result);
            json.put("VALUE", cycle.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int apSetFixedFrequency(int isOpen, int channel, int bliTime, int power, int ssidLength, int segmentNumber) throws RemoteException {
        // All six values are passed to the device unchecked, in the order given.
        return NlBlueToothGloab.getInstance().apSetFixedFrequency(isOpen, channel, bliTime, power, ssidLength, segmentNumber);
    }

    @Override
    public void setAutoConnect(boolean isConnect) throws RemoteException {
        // Only stores the flag in preferences under PreferencesUtils.AUTO; no connection is
        // started or stopped here.
        PreferencesUtils.putBoolean(context, PreferencesUtils.AUTO, isConnect);
    }

    /**
     * Starts listening for incoming links. It is not part of the AIDL interface, so only
     * in-process code calls it. If the adapter is off, it logs and starts nothing, and nothing
     * here retries later.
     */
    public void init() {
        //判断蓝牙是否开启
        if (!bluetoothAdapter.isEnabled()) {
            LogUtil.e("蓝牙为打开");
            return;
        }
        // The DATA listener always starts and the COMMAND listener only in dual-channel mode,
        // matching the two cancels in startBluetoothConn.
        AcceptThread.newInstance(null, Const.ChannelType.DATA).start();
        if (BluetoothGlobal.getInstance().isDualChannel()) {
            AcceptThread.newInstance(null, Const.ChannelType.COMMAND).start();
        }
    }

}
