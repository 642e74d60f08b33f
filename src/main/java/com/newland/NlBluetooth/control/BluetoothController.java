/*
 * Wraps a bound service's interface so the app can call it directly. The forwarding methods call
 * the current proxy and turn a RemoteException into a fixed failure value. Queries decode a JSON
 * reply: the integer under KEY becomes the return code, and the VALUE fields are appended to
 * StringBuffers the caller supplies. getInstance builds one instance; init starts the bind,
 * onServiceConnected swaps UNBOUND for the real proxy and registers the stored listener, and
 * release unregisters and unbinds. The on… methods run the other way, passing events to the
 * listeners in BluetoothServiceAidlStub.mSearchListener under this object's lock. Shared state is
 * the proxy, stored listener, isBind flag and static last status.
 */
package com.newland.NlBluetooth.control;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.newland.NlBluetooth.BluetoothGlobal;
import com.newland.NlBluetooth.aidl.BluetoothServiceAidl;
import com.newland.NlBluetooth.aidl.OnSearchListener;
import com.newland.NlBluetooth.listener.AidlBindListener;
import com.newland.NlBluetooth.service.BluetoothService;
import com.newland.NlBluetooth.service.BluetoothServiceAidlStub;
import com.newland.NlBluetooth.util.Const;
import com.newland.NlBluetooth.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * 生命周期：动态，需按顺序 初始化-操作-反初始化
 */
public class BluetoothController {
    
    /**
     * The single instance handed out by getInstance. It keeps the proxy, stored listener and bind
     * flag between calls, so a later init from another Context sees the binding made by an earlier
     * one.
     */
    private static BluetoothController bluetoothController;
    /**
     * The proxy while the service is not bound: every call through it fails with a
     * RemoteException, so the forwarding methods return their failure value.
     */
    private static final BluetoothServiceAidl UNBOUND = BluetoothServiceAidl.Stub.asInterface(new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            throw new RemoteException("service not bound");
        }
    });
    /**
     * Starts at UNBOUND rather than null, so no forwarding method needs a null check. init and
     * release compare this field against UNBOUND by identity to tell whether a real proxy is held.
     */
    private BluetoothServiceAidl bluetoothServiceAidl = UNBOUND;
    /**
     * Called from onServiceConnected once registration has been tried. It is public, so it can be
     * set directly as well as through setAidlBindListener; only the latest value is kept.
     */
    public AidlBindListener aidlBindListener;
    /**
     * The listener passed to the init call that starts a bind. onServiceConnected registers it on
     * the new proxy. release clears it, and so does a disconnect whose unregister call returns
     * normally.
     */
    private OnSearchListener onSearchListener;
    
    public void setAidlBindListener(AidlBindListener listener) {
        aidlBindListener = listener;
    }
    
    /**
     * Private, so getInstance is the only way to get an object. Building the connection here means
     * serviceConnection exists before init or initTest hands it to bindService; the adapter
     * initializer below has already run by this point.
     */
    private BluetoothController() {
        initAidl();
    }
    
    private void initAidl(){
        // One connection object serves every bind and unbind made by this class. Android matches
        // unbindService against the object passed to bindService, so replacing this object would
        // leave the old binding unreleasable.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LogUtil.d("onServiceConnected");
                // Every forwarding method below calls through this field. Until this line runs
                // they reach UNBOUND and return their failure value.
                bluetoothServiceAidl = BluetoothServiceAidl.Stub.asInterface(service);
                
                // Registration happens here rather than in init because no proxy exists before
                // this callback. So onSearchListener must be stored before bindService is called.
                // A failed registration is only printed, and the bind still counts as done.
                try {
                    if (onSearchListener != null)
                        bluetoothServiceAidl.registerListener(onSearchListener);
                    else
                        LogUtil.e("onSearchListener == null");
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
                
                // 绑定成功
                if (aidlBindListener != null)
                    aidlBindListener.onBind();
                    
                // Set only after onBind returns, so code running inside onBind still reads isBind
                // as false.
                isBind = true;
            }
            
            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogUtil.d("onServiceDisconnected");
                // The proxy is reset to UNBOUND and the listener cleared only when a listener is
                // stored and its unregister call returns normally; otherwise the old proxy stays
                // in the field. isBind is not changed here, so init starts no new bind until
                // release clears the flag.
                if (onSearchListener != null) {
                    try {
                        bluetoothServiceAidl.unRegisterListener(onSearchListener);
                        bluetoothServiceAidl = UNBOUND;
                        onSearchListener = null;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }
    
    /**
     * Creates the instance on the first call, which runs the adapter initializer and initAidl.
     * Later calls return that same object.
     */
    public static BluetoothController getInstance() {
        if (bluetoothController == null)
            bluetoothController = new BluetoothController();
        return bluetoothController;
    }
    
    /**
     * Built once in initAidl and passed to every bindService and unbindService call in this class.
     */
    private ServiceConnection serviceConnection;
    // 服务是否和当前Activity绑定成功
    public boolean isBind = false;
    
    /**
     * 重连时，释放引用
     */
    public void init(Context context, OnSearchListener listener) {
        // Both branches can run in one call. If a real proxy is held, the listener is registered
        // at once. If no bind is recorded, the listener is stored and a bind starts, with
        // registration waiting for onServiceConnected. Example: a first call stores listener A and
        // binds. A later call with B after the connection registers B directly and, since isBind
        // is now true, binds nothing.
        try {
            // 在已绑定的情况下,不要bind,只需要进行register
            if (bluetoothServiceAidl != UNBOUND) {
                if (listener != null)
                    bluetoothServiceAidl.registerListener(listener);
            }

            // If init is called twice before the connection arrives, both calls take this branch.
            // The later listener replaces the earlier one, and the same connection object is bound
            // again.
            if (!isBind) {
                if (onSearchListener != null)
                    onSearchListener = null;

                onSearchListener = listener;
                Intent intent = new Intent();
                // setClass names the component explicitly; the action is carried along in the
                // intent.
                intent.setAction("com.newland.NlBluetooth.service.Control");
                intent.setClass(context, BluetoothService.class);
                // BIND_AUTO_CREATE starts the service if it is not running. The boolean that
                // bindService returns is dropped. If the bind is refused, no callback arrives, so
                // isBind stays false and the proxy stays UNBOUND.
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            }
        } catch (Exception e) {
            // Catches failures from both branches. The direct registration runs first, so an
            // exception there also skips the bind branch.
            e.printStackTrace();
        }
    }

    /**
     * Undoes init. A non-null listener is unregistered. With isUnListener true, the proxy is also
     * dropped and the service unbound, a bind still waiting for its connection too. Without a
     * proxy and with isUnListener false nothing happens.
     */
    public void release(Context context, OnSearchListener listener, boolean isUnListener) {
        try {
            if (bluetoothServiceAidl == UNBOUND && !isUnListener)
                return;

            if (listener != null) {
                try {
                    // Caught here rather than by the outer catch, so a failed unregister still
                    // lets the unbind steps below run.
                    bluetoothServiceAidl.unRegisterListener(listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // unbindService does not call onServiceDisconnected, so the proxy and stored listener
            // are reset here first. If the connection was never bound, Android throws
            // IllegalArgumentException from unbindService. The outer catch prints it, and isBind
            // keeps its old value because the assignment after it is skipped.
            if (isUnListener) {
                onSearchListener = null;
                bluetoothServiceAidl = UNBOUND;
                context.unbindService(serviceConnection);
                isBind = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Binds by action and target package instead of by class. It reuses the same connection
     * object, so a success lands in the same onServiceConnected. The return value only says
     * whether the bind request was accepted; the proxy is still UNBOUND until the callback runs.
     */
    public boolean initTest(Context context, String targetPack) {
        Intent intent = new Intent();
        // A different action from the one init sets. With setPackage, the system resolves the
        // service by this action inside targetPack.
        intent.setAction("com.newland.NlBluetooth.aidl.BluetoothServiceAidl");
        intent.setPackage(targetPack);
        return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Fetched once by the initializer below when the instance is built. Only startDiscovery and
     * startBluetoothConnA use it.
     */
    private BluetoothAdapter bluetoothAdapter;
    {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    
    /**
     * Cancels any discovery already running on the local adapter, then asks the service to
     * discover. Returns the service's answer, or false when the remote call fails, as it does
     * while UNBOUND.
     */
    public boolean startDiscovery() {
        bluetoothAdapter.cancelDiscovery();
        try {
            return bluetoothServiceAidl.startDiscovery();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Local discovery is cancelled before the connection request goes out; name and address reach
     * the service unchanged. Returns false on remote failure.
     */
    public boolean startBluetoothConnA(String name, String address) {
        bluetoothAdapter.cancelDiscovery();
        try {
            return bluetoothServiceAidl.startBluetoothConn(name, address);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** 手动断开连接 */
    public void disconnect() {
        try {
            // Logged at error level before forwarding. A remote failure is only printed, so the
            // caller gets no sign that the request never reached the service.
            LogUtil.e("disconnect:主动断开");
            bluetoothServiceAidl.disconnect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * False covers both a service answer of not connected and any remote failure, including the
     * unbound case.
     */
    public boolean isConnectedA() {
        try {
            return bluetoothServiceAidl.isConnected();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Starts as an empty string, so a remote failure returns "" rather than null. Whatever the
     * service returns, null included, is passed through unchanged.
     */
    public String getConnectedDeviceNameA() {
        String name = "";
        try {
            name = bluetoothServiceAidl.getConnectedDeviceName();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Same scheme as the name query: "" on remote failure, plus an extra log line naming this
     * method.
     */
    public String getConnectedDeviceAddressA() {
        String address = "";
        try {
            address = bluetoothServiceAidl.getConnectedDeviceAddress();
        } catch (RemoteException e) {
            e.printStackTrace();
            LogUtil.e("catch:getConnectedDeviceAddressA");
        }
        return address;
    }

    /**
     * Hands the whole array to the service. Returns false on remote failure.
     */
    public boolean sendDataA(byte[] data) {
        try {
            return bluetoothServiceAidl.sendData(data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * A remote failure returns -6 here, not the -1 most int methods use, so callers must compare
     * against this method's own failure value.
     */
    public int btSetTransPort(String baudrate) {
        try {
            return bluetoothServiceAidl.btSetTransPort(baudrate);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -6;
    }
    /**
     * Decodes the JSON reply: the integer under KEY is returned and the string under VALUE is
     * appended to value. Example: {"KEY":0,"VALUE":"x"} appends "x" and returns 0. The buffer is
     * appended to, never cleared, so a reused buffer keeps earlier text. A remote failure or a
     * missing key returns -1; if KEY parses but VALUE is missing, the buffer stays untouched.
     */
    public int btGetTransPortA(StringBuffer value) {
        try {
            String serviceJson = bluetoothServiceAidl.btGetTransPort();
            // org.json getInt also accepts a numeric string, so "KEY":"0" decodes the same as
            // "KEY":0.
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            value.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * Returns the service's code, or -1 on remote failure.
     */
    public int openBoxA() {
        try {
            return bluetoothServiceAidl.openBox();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * Returns null on remote failure, so callers must check before using the text.
     */
    public String pGetBluetoothVersion() {
        try {
            return bluetoothServiceAidl.pGetBluetoothVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns false both when the service refuses and when the call fails remotely.
     */
    public boolean pSetBackConnectEnabled(boolean isEnable) {
        try {
            return bluetoothServiceAidl.pSetBackConnectEnabled(isEnable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Same scheme as pSetBackConnectEnabled: false for refusal or remote failure alike.
     */
    public boolean pSetAuthEnabled(boolean isEnable) {
        try {
            return bluetoothServiceAidl.pSetAuthEnabled(isEnable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Returns -1 on remote failure; a service result of -1 cannot be told apart from it.
     */
    public int pGetDeviceStatus() {
        try {
            return bluetoothServiceAidl.pGetDeviceStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * pairMode is forwarded unchanged. Returns -1 on remote failure.
     */
    public int btSetBtPairMode(int pairMode) {
        try {
            return bluetoothServiceAidl.btSetBtPairMode(pairMode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    public int btSetLocalName(String name) {
        try {
            return bluetoothServiceAidl.btSetLocalName(name);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Uses the same KEY/VALUE decoding as btGetTransPortA, and type is forwarded unchanged. The
     * raw reply is logged before parsing, so a malformed reply can be read in the log before
     * JSONException turns it into -1.
     */
    public int sysGetPosInfo(int type, StringBuffer value) {
        try {
            String serviceJson = bluetoothServiceAidl.sysGetPosInfo(type);
            LogUtil.e("JSON:"+ serviceJson);
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            value.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * Logs the raw reply, then decodes it like sysGetPosInfo, appending VALUE to state.
     */
    public int btGetRomState(StringBuffer state) {
        try {
            String serviceJson = bluetoothServiceAidl.btGetRomState();
            LogUtil.e("JSON:"+ serviceJson);
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            state.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * Forwards to the service method spelled btDownloadPact. Returns -6 on remote failure,
     * matching btSetTransPort rather than the usual -1.
     */
    public int btDownloadPack(String path) {
        try {
            return bluetoothServiceAidl.btDownloadPact(path);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -6;
    }
    /**
     * isQuiet is an int forwarded as is. Returns -6 on remote failure.
     */
    public int btInstallPact(int isQuiet) {
        try {
            return bluetoothServiceAidl.btInstallPact(isQuiet);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -6;
    }
    /**
     * Same KEY/VALUE decoding; VALUE is appended to mac.
     */
    public int btGetMacAddr(StringBuffer mac){
    	
        try {
            String serviceJson = bluetoothServiceAidl.btGetMacAddr();
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            mac.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    
    
    /**
     * Same KEY/VALUE decoding; VALUE is appended to state.
     */
    public int ethGetConnected(StringBuffer state) {
        try {
        String serviceJson = bluetoothServiceAidl.ethGetConnected();
        JSONObject json = new JSONObject(serviceJson);
        int code = json.getInt("KEY");
        state.append(json.getString("VALUE"));
        return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * The four strings go to the service in ip, mask, gateway, dns order. The matching reader
     * ethGetNetAddr fills them in ip, gateway, mask, dns order instead.
     */
    public int ethSetAddress(String ip, String mask, String gateway, String dns) {
        try {
            return bluetoothServiceAidl.ethSetAddress(ip, mask, gateway, dns);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Same KEY/VALUE decoding; VALUE is appended to mac.
     */
    public int ethGetMacAddr(StringBuffer mac){
        
        try {
            String serviceJson = bluetoothServiceAidl.ethGetMacAddr();
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            mac.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    public int ethSetMacAddr(String mac) {
        try {
            return bluetoothServiceAidl.ethSetMacAddr(mac);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Four outputs come from one reply: VALUE to ip, VALUE1 to gateway, VALUE2 to mask and VALUE3
     * to dns. They are appended in that order. So if VALUE2 is missing, ip and gateway are already
     * filled when -1 comes back.
     */
    public int ethGetNetAddr(StringBuffer ip, StringBuffer gateway, StringBuffer mask, StringBuffer dns){
        
        try {
            String serviceJson = bluetoothServiceAidl.ethGetNetAddr();
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            ip.append(json.getString("VALUE"));
            gateway.append(json.getString("VALUE1"));
            mask.append(json.getString("VALUE2"));
            dns.append(json.getString("VALUE3"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Takes no arguments. Returns the service's code, or -1 on remote failure.
     */
    public int netDHCP(){
        try {
            return bluetoothServiceAidl.netDHCP();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * domain is forwarded unchanged, and the VALUE of the reply is appended to ip.
     */
    public int getDnsIp(String domain, StringBuffer ip){
        try {
            String serviceJson = bluetoothServiceAidl.getDnsIp(domain);
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            ip.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    public int ethDisConnect(){
        try {
            return bluetoothServiceAidl.ethDisConnect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * transferType and ip are forwarded unchanged. Returns -1 on remote failure.
     */
    public int netAddRouterTable(int transferType, String ip) {
        try {
            return bluetoothServiceAidl.netAddRouterTable(transferType, ip);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Like getDnsIp, but transferType also goes to the service; VALUE is appended to value.
     */
    public int netDnsResolv(int transferType, String domain, StringBuffer value){
        try {
            String serviceJson = bluetoothServiceAidl.netDnsResolv(transferType,domain);
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            value.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    public int netSetDns(int transferType, String dnsIp) {
        try {
            return bluetoothServiceAidl.netSetDns(transferType, dnsIp);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Same field layout as ethGetNetAddr, for the interface chosen by transferType.
     */
    public int netGetAddr(int transferType, StringBuffer ip, StringBuffer gateway, StringBuffer mask, StringBuffer dns){
        try {
            String serviceJson = bluetoothServiceAidl.netGetAddr(transferType);
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            ip.append(json.getString("VALUE"));
            // Appended in the same order as ethGetNetAddr, so the same partial filling applies
            // when a later key is missing.
            gateway.append(json.getString("VALUE1"));
            mask.append(json.getString("VALUE2"));
            dns.append(json.getString("VALUE3"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Returns the service's code for the ping, or -1 on remote failure.
     */
    public int netPing(String ip) {
        try {
            return bluetoothServiceAidl.netPing(ip);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * The handle comes back as text in tcpHandle, but tcpClose, tcpWait, tcpBind, tcpConnect,
     * tcpWrite, tcpRead and tcpReset take it as an int. Callers therefore parse the buffer first;
     * for example, VALUE "3" becomes handle 3.
     */
    public int tcpOpen(StringBuffer tcpHandle){
        try {
            String serviceJson = bluetoothServiceAidl.tcpOpen();
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            tcpHandle.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    public int tcpClose(int tcpHandle) {
        try {
            return bluetoothServiceAidl.tcpClose(tcpHandle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    public int tcpWait(int tcpHandle) {
        try {
            return bluetoothServiceAidl.tcpWait(tcpHandle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * The short port is sent as decimal text. Because short is signed, only ports 0 to 32767 come
     * out positive. Example: (short) 8080 sends "8080", while a value above 32767 cast to short,
     * such as 40000, sends "-25536".
     */
    public int tcpBind(int tcpHandle, String ip, short port){
        try {
            return bluetoothServiceAidl.tcpBind(tcpHandle,ip,String.valueOf(port));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Uses the same port-to-text conversion as tcpBind, so the same 0 to 32767 range holds.
     * Timeout is forwarded as an int.
     */
    public int tcpConnect(int tcpHandle, String IP, short port, int Timeout) {
        try {
            return bluetoothServiceAidl.tcpConnect(tcpHandle, IP, String.valueOf(port), Timeout);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
     
    /**
     * length and sendData are forwarded separately. The service's VALUE is appended to len as
     * text; -1 on remote or parse failure.
     */
    public int tcpWrite(int tcpHandle, int length, byte[] sendData, int timeout, StringBuffer len){
        try {
            String serviceJson = bluetoothServiceAidl.tcpWrite(tcpHandle, length, sendData, timeout);
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            len.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * The data array goes to the service and is then overwritten from the reply. VALUE is appended
     * to len, and the text under VALUE1 is turned back into bytes and copied into data from index
     * 0.
     */
    public int tcpRead(int tcpHandle, int readLen, int timeout, StringBuffer len, byte[] data){
        try {
            String serviceJson = bluetoothServiceAidl.tcpRead(tcpHandle,readLen,timeout,data);
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            len.append(json.getString("VALUE"));
            String value = json.getString("VALUE1");
            // ISO-8859-1 maps each char from 0 to 255 to one byte, so the byte count equals
            // value.length(). Example: VALUE1 "AB" writes 0x41 and 0x42 into data[0] and data[1].
            // data must be at least that long, or arraycopy throws IndexOutOfBoundsException,
            // which neither catch handles.
            System.arraycopy(value.getBytes(StandardCharsets.ISO_8859_1), 0, data, 0, value.length());
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    public int tcpReset(int tcpHandle){
        try {
            return bluetoothServiceAidl.tcpReset(tcpHandle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * baudrate is sent as text and port as an int. Returns -1 on remote failure.
     */
    public int portOpen(int port, String baudrate){
        try {
            return bluetoothServiceAidl.portOpen(port,baudrate);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    public int portClose(int port){
        try {
            return bluetoothServiceAidl.portClose(port);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Decodes the same way as tcpRead: VALUE is appended to len and VALUE1 is copied into data.
     */
    public int portRead(int port, int readLen, int timeout, StringBuffer len, byte[] data){
        try {
            String serviceJson= bluetoothServiceAidl.portRead(port, readLen, timeout, data);
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            len.append(json.getString("VALUE"));
            String value = json.getString("VALUE1");
            // The same ISO-8859-1 one-char-to-one-byte copy as in tcpRead. data must hold at least
            // value.length() bytes.
            System.arraycopy(value.getBytes(StandardCharsets.ISO_8859_1), 0, data, 0, value.length());
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * length and data are forwarded as given. Returns -1 on remote failure.
     */
    public int portWrite(int port, int length, byte[] data){
        try {
            return bluetoothServiceAidl.portWrite(port, length, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    public int portTxSendOver(int port){
        try {
            return bluetoothServiceAidl.portTxSendOver(port);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    public int portClrBuf(int port){
        try {
            return bluetoothServiceAidl.portClrBuf(port);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * VALUE is appended to len as text; callers parse it to get a number.
     */
    public int portReadLen(int port, StringBuffer len){
        try {
            String serviceJson= bluetoothServiceAidl.portReadLen(port);
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            len.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * gateway and mask are forwarded as text. Returns -1 on remote failure.
     */
    public int wifiApInit(String gateway, String mask){
        try {
            return bluetoothServiceAidl.wifiApInit(gateway, mask);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * The reply is read as text into wpa, while wifiApSetWpa takes an int.
     */
    public int wifiApGetWpa(StringBuffer wpa){
        try {
            String serviceJson= bluetoothServiceAidl.wifiApGetWpa();
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            wpa.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Same KEY/VALUE decoding; VALUE is appended to ssid.
     */
    public int wifiApGetSsid(StringBuffer ssid){
        try {
            String serviceJson= bluetoothServiceAidl.wifiApGetSsid();
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            ssid.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Sends all five fields through the service's wifiApSetInfo. Returns -1 on remote failure.
     */
    public int wifiApSetInfo(String ssid , String oldPassword, String newPassword, String dns, int wlanWpa){
        try {
            return bluetoothServiceAidl.wifiApSetInfo(ssid, oldPassword, newPassword, dns, wlanWpa);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * The three-argument form calls wifiApSetInfo1 on the service. The five-argument form also
     * sends dns and wlanWpa.
     */
    public int wifiApSetInfo(String ssid , String oldPassword, String newPassword){
        try {
            return bluetoothServiceAidl.wifiApSetInfo1(ssid, oldPassword, newPassword);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    public int wifiApSetWpa(int wlanWpa){
        try {
            return bluetoothServiceAidl.wifiApSetWpa(wlanWpa);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    public int wifiApReboot(){
        try {
            return bluetoothServiceAidl.wifiApReboot();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    public int wifiApClose(){
        try {
            return bluetoothServiceAidl.wifiApClose();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * The channel comes back as text, while wifiApSetChannel takes an int.
     */
    public int wifiApGetChannel(StringBuffer channel){
        try {
            String serviceJson= bluetoothServiceAidl.wifiApGetChannel();
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            channel.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    public int wifiApSetChannel(int channel) {
        try {
            return bluetoothServiceAidl.wifiApSetChannel(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * The setting comes back as text, while wifiApSetHideSsid takes an int.
     */
    public int wifiApGetHideSsid(StringBuffer isHide) {
        try {
            String serviceJson= bluetoothServiceAidl.wifiApGetHideSsid();
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            isHide.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    public int wifiApSetHideSsid(int hide) {
        try {
            return bluetoothServiceAidl.wifiApSetHideSsid(hide);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Two outputs: VALUE is appended to len and VALUE1 to info. If VALUE1 is missing, len is
     * already filled when -1 comes back.
     */
    public int wifiApGetDevice(StringBuffer len, StringBuffer info){
        try {
            String serviceJson= bluetoothServiceAidl.wifiApGetDevice();
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            len.append(json.getString("VALUE"));
            info.append(json.getString("VALUE1"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * listType and listCount go to the service. VALUE is appended to pages and VALUE1 to info,
     * with the same partial filling when VALUE1 is missing.
     */
    public int wifiApGetBlackWhiteList(int listType, int listCount, StringBuffer pages, StringBuffer info){
        try {
            String serviceJson= bluetoothServiceAidl.wifiApGetBlackWhiteList(listType, listCount);
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            pages.append(json.getString("VALUE"));
            info.append(json.getString("VALUE1"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * All four arguments are forwarded unchanged. Returns -1 on remote failure.
     */
    public int wifiApSetBlackList(int infoType, int type, int number, String mac){
        try {
            return bluetoothServiceAidl.wifiApSetBlackList(infoType, type, number, mac);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    public int wifiApSetFilter(int filterMode) {
        try {
            return bluetoothServiceAidl.wifiApSetFilter(filterMode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * The mode comes back as text, while wifiApSetFilter takes an int.
     */
    public int wifiApGetFilter(StringBuffer filterMode) {
        try {
            String serviceJson= bluetoothServiceAidl.wifiApGetFilter();
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            filterMode.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Same KEY/VALUE decoding; VALUE is appended to mac.
     */
    public int wifiApGetMacAddr(StringBuffer mac){
        try {
            String serviceJson= bluetoothServiceAidl.wifiApGetMacAddr();
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            mac.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    public int wifiApSetDns(String dns) {
        try {
            return bluetoothServiceAidl.wifiApSetDns(dns);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * The DNS setting comes back as text, as wifiApSetDns sends it.
     */
    public int wifiApGetDns(StringBuffer dns) {
        try {
            String serviceJson= bluetoothServiceAidl.wifiApGetDns();
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            dns.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Returned as text, while wifiApSetAutoUpdate takes an int.
     */
    public int wifiApGetAutoUpdate(StringBuffer isAuto) {
        try {
            String serviceJson= bluetoothServiceAidl.wifiApGetAutoUpdate();
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            isAuto.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    public int wifiApSetAutoUpdate(int isAuto) {
        try {
            return bluetoothServiceAidl.wifiApSetAutoUpdate(isAuto);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Returned as text, while btSetBoundState takes an int.
     */
    public int btGetBoundState(StringBuffer bound) {
        try {
            String serviceJson= bluetoothServiceAidl.btGetBoundState();
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            bound.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    
    public int btSetBoundState(int bound) {
        try {
            return bluetoothServiceAidl.btSetBoundState(bound);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * 广播
     */
    public synchronized void onSearchCallback(String mac, String name) {
        try {
            // Each of the seven on… methods sleeps 100 ms while holding this object's lock. Events
            // therefore go out at most one per 100 ms, in the order callers win the lock. Example:
            // three events raised together reach listeners after roughly 100, 200 and 300 ms.
            Thread.sleep(100);
            // beginBroadcast must be paired with finishBroadcast. Because these methods share one
            // lock, none of them can begin a second broadcast before the first has finished.
            int count = BluetoothServiceAidlStub.mSearchListener.beginBroadcast();
            if (count == 0) {
                // With no listeners, the method returns before the inner try, after the sleep has
                // already been paid.
                return;
            }
            try {
                for (int i = 0; i < count; i++) {
                    OnSearchListener broadcastItem = BluetoothServiceAidlStub.mSearchListener.getBroadcastItem(i);
                    // The parameters arrive as (mac, name), but the listener receives them as
                    // (name, mac).
                    broadcastItem.onDeviceFound(name, mac);
                }
            } catch (RemoteException e) {
                // A RemoteException from one listener ends the loop, so listeners after it miss
                // this event. finally still ends the broadcast, so the next event can begin one.
                e.printStackTrace();
            } finally {
                BluetoothServiceAidlStub.mSearchListener.finishBroadcast();
            }
        } catch (InterruptedException e) {
            // An interrupt during the sleep drops this event without any broadcast.
            e.printStackTrace();
        }
    }
    
    public synchronized void onSearchFinishCB() {
        try {
            Thread.sleep(100);
            int count = BluetoothServiceAidlStub.mSearchListener.beginBroadcast();
            if (count == 0) {
                return;
            }
            try {
                for (int i = 0; i < count; i++) {
                    OnSearchListener broadcastItem = BluetoothServiceAidlStub.mSearchListener.getBroadcastItem(i);
                    // Same pattern as onSearchCallback, but carries no data: each listener gets
                    // onFinish.
                    broadcastItem.onFinish();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                BluetoothServiceAidlStub.mSearchListener.finishBroadcast();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The last status passed to onStatusCallback or onStatusCallbackWithItem. It is static and
     * starts at BLUETOOTH_UNKNOWN, so the first change reports that as the old value.
     */
    private static Const.StatusEnum status = Const.StatusEnum.BLUETOOTH_UNKNOWN;
    /**
     * Records the new status before sleeping, so it is updated even with no listeners or after an
     * interrupt. Listeners get the new value first, then the old, with null name and mac. Example:
     * after calls with X and then Y, the second broadcast sends (Y, X).
     */
    public synchronized void onStatusCallback(Const.StatusEnum newval) {
        Const.StatusEnum oldval = status;
        status = newval;
        try {
            Thread.sleep(100);
            int count = BluetoothServiceAidlStub.mSearchListener.beginBroadcast();
            if (count == 0) {
                return;
            }
            try {
                for (int i = 0; i < count; i++) {
                    OnSearchListener broadcastItem = BluetoothServiceAidlStub.mSearchListener.getBroadcastItem(i);
                    broadcastItem.onStatusChange(newval.value(), oldval.value(), null, null);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                BluetoothServiceAidlStub.mSearchListener.finishBroadcast();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Updates status the same way as onStatusCallback, but forwards name and mac. The listener
     * count is logged before the empty check.
     */
    public synchronized void onStatusCallbackWithItem(Const.StatusEnum newval, String name, String mac) {
        Const.StatusEnum oldval = status;
        status = newval;
        try {
            Thread.sleep(100);
            int count = BluetoothServiceAidlStub.mSearchListener.beginBroadcast();
            LogUtil.i("onStatusCallbackWithItem"+count);
            if (count == 0) {
                return;
            }
            try {
                for (int i = 0; i < count; i++) {
                    OnSearchListener broadcastItem = BluetoothServiceAidlStub.mSearchListener.getBroadcastItem(i);
                    broadcastItem.onStatusChange(newval.value(), oldval.value(), name, mac);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                BluetoothServiceAidlStub.mSearchListener.finishBroadcast();
            }
        } catch (InterruptedException e) {
        	LogUtil.i("onStatusCallbackWithItem");
            e.printStackTrace();
        }
    }
    
    /**
     * The same array object is passed to each listener in turn.
     */
    public synchronized void onDataReceive(int port, byte[] data) {
        try {
            Thread.sleep(100);
            int count = BluetoothServiceAidlStub.mSearchListener.beginBroadcast();
            if (count == 0) {
                return;
            }
            try {
                for (int i = 0; i < count; i++) {
                    OnSearchListener broadcastItem = BluetoothServiceAidlStub.mSearchListener.getBroadcastItem(i);
                    broadcastItem.onDataReceive(port, data);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                BluetoothServiceAidlStub.mSearchListener.finishBroadcast();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same pattern; port and isOpen go to each listener unchanged.
     */
    public synchronized void onOpenPortStatus(int port, boolean isOpen) {
        try {
            Thread.sleep(100);
            int count = BluetoothServiceAidlStub.mSearchListener.beginBroadcast();
            if (count == 0) {
                return;
            }
            try {
                for (int i = 0; i < count; i++) {
                    OnSearchListener broadcastItem = BluetoothServiceAidlStub.mSearchListener.getBroadcastItem(i);
                    broadcastItem.onOpenPortStatus(port, isOpen);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                BluetoothServiceAidlStub.mSearchListener.finishBroadcast();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same pattern; isRunning goes to each listener unchanged.
     */
    public synchronized void onThreadState(boolean isRunning) {
        try {
            Thread.sleep(100);
            int count = BluetoothServiceAidlStub.mSearchListener.beginBroadcast();
            if (count == 0) {
                return;
            }
            try {
                for (int i = 0; i < count; i++) {
                    OnSearchListener broadcastItem = BluetoothServiceAidlStub.mSearchListener.getBroadcastItem(i);
                    broadcastItem.onThreadState(isRunning);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                BluetoothServiceAidlStub.mSearchListener.finishBroadcast();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    // ****************************双模蓝牙 单线程变化

    /**
     * 启动单一通道线程
     */
    public void startSingleChannelThread(int port) {
        try {
            // This and the other single-channel calls return nothing. A remote failure, including
            // the unbound case, is only printed.
            bluetoothServiceAidl.startSingleChannelThread(port);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 单工发送
     */
    public void singleSend(byte[] sendData) {
        try {
            // The array is forwarded unchanged. A failure leaves the caller no sign.
            bluetoothServiceAidl.singleSend(sendData);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止单一通道的蓝牙收发线程
     */
    public void singleCancel() {
        try {
            bluetoothServiceAidl.singleCancel();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 单双工判断
     */
    public boolean isDualChannel() {
        try {
            // Returns true on remote failure, unlike the other boolean queries here, so an unbound
            // controller reports dual channel.
            return bluetoothServiceAidl.isDualChannel();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return true;
    }

    /** 蓝牙类型：1 回连底座，2 WIFI 底座，-1 未知 */
    public int getBluetoothType() {
        try {
            // The failure value -1 equals the service's unknown type, so an unbound controller
            // reports unknown.
            return bluetoothServiceAidl.getBluetoothType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int getBluetoothState() {
        // Zero is returned on a remote failure. That result cannot be told apart from a service
        // result of zero.
        int i=0;
        try {
            i= bluetoothServiceAidl.getState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return i;
    }

    /** 设置日志开关 */
    public void setLog(boolean log) {
        try {
            // Forwards the flag only; no logging flag is kept on this side.
            bluetoothServiceAidl.openLog(log);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    /** 日志是否开启 */
    public boolean isLog() {
        // Returns false on remote failure, so an unbound controller reports logging off.
        try {
            return bluetoothServiceAidl.isLog();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false on remote failure.
     */
    public boolean isSingleChannelThread() {
        try {
            return bluetoothServiceAidl.isSingleChannelThread();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only delegates to BluetoothGlobal.init. It does not bind and touches no field of this class.
     */
    public void initService() {
        BluetoothGlobal.init();
    }
    
    /**
     * Returns -6 on remote failure, like the other upgrade and download calls.
     */
    public int pUpgradeOta(String path) {
        try {
            return bluetoothServiceAidl.pUpgradeOta(path);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -6;
    }

    /**
     * Returns false on remote failure.
     */
    public boolean pEnterOtaDesk() {
        try {
            return bluetoothServiceAidl.pEnterOtaDesk();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * 打开蓝牙底层日志
     */
    public int btOpenLog(int model, int level) {
        // i starts at -1, so a remote failure returns -1; model and level go to the service
        // unchanged.
        int i=-1;
        try {
            i= bluetoothServiceAidl.btOpenLog(model, level);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return i;
    }
    
    public int btCloseLog() {
        // Same scheme as btOpenLog: -1 unless the service call returns.
        int i=-1;
        try {
            i= bluetoothServiceAidl.btCloseLog();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return i;
    }
    
    public int btGetLog(String filePath) {
        // filePath is forwarded unchanged. Returns -1 unless the service call returns.
        int i=-1;
        try {
            i= bluetoothServiceAidl.btGetLog(filePath);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return i;
    }
    
    /** 双模蓝牙日志状态 */
    public int btGetBtLogState(StringBuffer state) {
        // Same KEY/VALUE decoding; VALUE is appended to state.
        try {
            String serviceJson = bluetoothServiceAidl.btGetBtLogState();
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            state.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /** 手动断开连接 */
    public void disconnect2() {
        try {
            // Calls the service's disconnect2 rather than disconnect, and unlike disconnect logs
            // nothing first.
            bluetoothServiceAidl.disconnect2();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same KEY/VALUE decoding; VALUE is appended to info.
     */
    public int usbGetAvailableInfo(StringBuffer info){
        try {
            String serviceJson = bluetoothServiceAidl.usbGetAvailableInfo();
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            info.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * From here the non-JSON int methods return -99 on remote failure. The JSON-decoding ones,
     * such as usbPortReadLen, usbPortRead and usbGetInfo, still return -1.
     */
    public int usbOpenPort(int portType, int option) {
        try {
            return bluetoothServiceAidl.usbOpenPort(portType, option);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -99;
    }

    public int usbClosePort(int portType, int option) {
        try {
            return bluetoothServiceAidl.usbClosePort(portType, option);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -99;
    }

    /**
     * portType and option are forwarded. VALUE is appended to outLen as text.
     */
    public int usbPortReadLen(int portType, int option, StringBuffer outLen) {
        try {
            String serviceJson = bluetoothServiceAidl.usbPortReadLen(portType, option);
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            outLen.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    
    /**
     * Decodes the same way as portRead: VALUE is appended to outReceiveLen and VALUE1 is copied
     * into outArrayReceive.
     */
    public int usbPortRead(int portType, int option, int readLen, int timeout, StringBuffer outReceiveLen,
            byte[] outArrayReceive) {
        try {
            String serviceJson= bluetoothServiceAidl.usbPortRead(portType, option, readLen, timeout, outArrayReceive);
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            outReceiveLen.append(json.getString("VALUE"));
            String value = json.getString("VALUE1");
            // The same ISO-8859-1 copy as in tcpRead. outArrayReceive must hold at least
            // value.length() bytes.
            System.arraycopy(value.getBytes(StandardCharsets.ISO_8859_1), 0, outArrayReceive, 0, value.length());
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * writeLen and data are forwarded as given. Returns -99 on remote failure.
     */
    public int usbPortWrite(int portType, int option, int writeLen, byte[] data) {
        try {
            return bluetoothServiceAidl.usbPortWrite(portType, option, writeLen, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -99;
    }

    public int usbPortClrBuf(int portType, int option) {
        try {
            return bluetoothServiceAidl.usbPortClrBuf(portType, option);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -99;
    }

    /**
     * mode is forwarded unchanged. Returns -99 on remote failure.
     */
    public int usbIsOnline(int mode) {
        try {
            return bluetoothServiceAidl.usbIsOnline(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -99;
    }

    /**
     * portType is forwarded, and VALUE is appended to info; -1 on failure.
     */
    public int usbGetInfo(int portType, StringBuffer info) {
        try {
            String serviceJson = bluetoothServiceAidl.usbGetInfo(portType);
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            info.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int usbOpenHid(int port, int option) {
        try {
            return bluetoothServiceAidl.usbOpenHid(port, option);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -99;
    }

    public int usbCloseHid(int port, int option) {
        try {
            return bluetoothServiceAidl.usbCloseHid(port, option);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -99;
    }

    /**
     * Returns -99 on remote failure, while its reader wifiApGetSleepStatus returns -1.
     */
    public int wifiApSetSleep(int enable) {
        try {
            return bluetoothServiceAidl.wifiApSetSleep(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -99;
    }

    public int wifiApGetSleepStatus(StringBuffer state) {
        try {
            String serviceJson= bluetoothServiceAidl.wifiApGetSleepStatus();
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            state.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns -99 on remote failure, while wifiApGetStatus returns -1.
     */
    public int wifiApEnable(int enable) {
        try {
            return bluetoothServiceAidl.wifiApEnable(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -99;
    }

    public int wifiApGetStatus(StringBuffer state) {
        try {
            String serviceJson= bluetoothServiceAidl.wifiApGetStatus();
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            state.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * cycle is forwarded as an int; the reader meGetHeartBeatCycle returns the value as text.
     */
    public int meSetHeartBeatCycle(int cycle) {
        try {
            return bluetoothServiceAidl.meSetHeartBeatCycle(cycle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -99;
    }

    public int meGetHeartBeatCycle(StringBuffer cycle) {
        try {
            String serviceJson= bluetoothServiceAidl.meGetHeartBeatCycle();
            JSONObject json = new JSONObject(serviceJson);
            int code = json.getInt("KEY");
            cycle.append(json.getString("VALUE"));
            return code;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * All six ints are forwarded in the given order. Returns -99 on remote failure.
     */
    public int apSetFixedFrequency(int agreement, int channel, int rate, int power,
            int interval, int band) {
        try {
            return bluetoothServiceAidl.apSetFixedFrequency(agreement, channel, rate, power,
                    interval, band);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -99;
    }

    /**
     * Forwards the flag only. A failure, including the unbound case, is printed and not reported.
     */
    public void setAutoConnect(boolean auto){
        try{
            bluetoothServiceAidl.setAutoConnect(auto);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
