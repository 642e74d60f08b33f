/*
 * Runs the SDK's service and controller under Robolectric for the tests that extend this class.
 * bind creates BluetoothService, registers its onBind binder for bindService, calls
 * BluetoothController.init with the Events listener, and idles the main looper so the connection
 * lands. Events turns each callback into a text line, and tests pull lines out by prefix with
 * await, which keeps idling until the line shows up. tearDownHost stops the docks first, then the
 * threads and sockets, then destroys the service, and only after that writes the static fields
 * back.
 */
package com.newland.NlBluetooth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteCallbackList;

import com.newland.NlBluetooth.aidl.OnSearchListener;
import com.newland.NlBluetooth.control.BluetoothController;
import com.newland.NlBluetooth.data.AcceptThread;
import com.newland.NlBluetooth.data.ConnectedThread;
import com.newland.NlBluetooth.data.SingleChannelThread;
import com.newland.NlBluetooth.service.BluetoothService;
import com.newland.NlBluetooth.service.BluetoothServiceAidlStub;
import com.newland.NlBluetooth.util.Const;
import com.newland.NlBluetooth.util.LogUtil;

import dock.Dock;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host for the tests: creates BluetoothService as Android would, hands its binder to
 * bindService, records the listener's callbacks, and puts the SDK's static state back after each
 * test (its singletons outlive a Robolectric test).
 */
public abstract class SdkHost {

    protected Application app;
    protected BluetoothAdapter adapter;
    protected ServiceController<BluetoothService> service;
    protected BluetoothController controller;
    /**
     * JUnit makes a new test object for each test method, so recorded lines never carry over from
     * one test to the next.
     */
    protected final Events events = new Events();

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /** Creates the service (onCreate runs its reconnect) and makes it the target of bindService. */
    protected void startService() {
        Intent intent = new Intent(Const.SERVICE_ACTION).setClass(app, BluetoothService.class);
        service = Robolectric.buildService(BluetoothService.class, intent).create();
        // Without this registration, the SDK's bindService would not be answered with this
        // service's binder, and init would never reach the service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), service.get().onBind(intent));
    }

    /** startService, then BluetoothController.init with the recording listener. */
    protected void bind() {
        startService();
        controller = BluetoothController.getInstance();
        controller.init(app, events);
        // Robolectric delivers the service connection through the main looper, so the controller
        // is connected only after this idle.
        idle();
    }

    protected static void idle() {
        // Runs every main-looper task that is due now, on the test thread; broadcasts, service
        // connections and anything posted to the main thread happen only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a Bluetooth broadcast about the device, as the stack would. */
    protected void broadcast(String action, BluetoothDevice device) {
        broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    protected void broadcast(Intent intent) {
        // Receivers run during the idle that follows, so by the time this returns the SDK has
        // handled the broadcast.
        app.sendBroadcast(intent);
        idle();
    }

    @After
    public void tearDownHost() throws Exception {
        // Resetting first marks every dock stopped, so the links closed below end without an
        // ACL_DISCONNECTED broadcast.
        Dock.reset();
        BluetoothGlobal.userConnecting = true;
        BluetoothGlobal.userOff = true;
        ExecutorService pool = BluetoothGlobal.getInstance().getGlobalThreadPool();
        // shutdownNow interrupts running tasks and drops queued ones; the wait's result is not
        // checked, so teardown goes on after 10 s either way.
        pool.shutdownNow();
        pool.awaitTermination(10, TimeUnit.SECONDS);
        if (SingleChannelThread.getInstance() != null) {
            SingleChannelThread.getInstance().cancel();
        }
        for (int type = 1; type <= 2; type++) {
            if (AcceptThread.getInstance(type) != null) {
                AcceptThread.getInstance(type).cancel();
                AcceptThread.getInstance(type).interrupt();
            }
        }
        NlBlueToothGloab.getInstance().disconnect();
        NlBlueToothGloab.getInstance2().disconnect();
        for (int type = 1; type <= 2; type++) {
            if (ConnectedThread.getInstance(type) != null) {
                ConnectedThread.getInstance(type).cancel();
            }
        }
        if (service != null) {
            service.destroy();
        }
        // ReflectionHelpers throws when a named field does not exist, so renaming any of these
        // static fields in the SDK makes every test's teardown fail.
        ReflectionHelpers.setStaticField(SingleChannelThread.class, "running", false);
        // Clearing the singletons makes the next test's getInstance calls build new objects
        // instead of reusing ones tied to this test's application and listener.
        ReflectionHelpers.setStaticField(BluetoothServiceAidlStub.class, "INSTANCE", null);
        BluetoothServiceAidlStub.mSearchListener = new RemoteCallbackList<OnSearchListener>();
        ReflectionHelpers.setStaticField(BluetoothController.class, "bluetoothController", null);
        ReflectionHelpers.setStaticField(BluetoothController.class, "status", Const.StatusEnum.BLUETOOTH_UNKNOWN);
        ReflectionHelpers.setStaticField(BluetoothGlobal.class, "instance", null);
        ReflectionHelpers.setStaticField(NlBlueToothGloab.class, "nlBluetooth", null);
        ReflectionHelpers.setStaticField(NlBlueToothGloab.class, "nlBluetooth2", null);
        // Writes back the values each test starts from, so a test that changes sleepTime,
        // mConnecting or LogUtil.DEBUG does not have to undo it.
        BluetoothGlobal.userConnecting = false;
        BluetoothGlobal.userOff = false;
        BluetoothService.mConnecting = false;
        BluetoothService.sleepTime = 1000L;
        LogUtil.DEBUG = false;
    }

    /** The listener an app would give to init; every callback becomes one line of text. */
    public static class Events extends OnSearchListener.Stub {
        /**
         * Every access goes through a synchronized method, so callbacks added from other threads
         * cannot interleave with take or all on the test thread.
         */
        private final List<String> lines = new ArrayList<String>();

        private synchronized void add(String line) {
            lines.add(line);
        }

        @Override
        public void onDeviceFound(String name, String mac) {
            add("found " + name + " " + mac);
        }

        @Override
        public void onFinish() {
            add("finish");
        }

        @Override
        public void onStatusChange(int newState, int oldState, String name, String mac) {
            // For example, onStatusChange(2, 1, "Dock", "AA:BB") is stored as "status 2 1 Dock
            // AA:BB", and a null name shows as the word null.
            add("status " + newState + " " + oldState + " " + name + " " + mac);
        }

        @Override
        public void onDataReceive(int port, byte[] data) {
            add("data " + port + " " + new String(data));
        }

        @Override
        public void onOpenPortStatus(int port, boolean isOpen) {
            add("port " + port + " " + isOpen);
        }

        @Override
        public void onThreadState(boolean isRunning) {
            add("thread " + isRunning);
        }

        /** Takes out the first line that starts with prefix, idling the main looper until it comes. */
        public String await(String prefix) {
            // The 15 s deadline is checked only after each take, so a line that has arrived by
            // then is still returned; fail throws, so null is never returned.
            long end = System.currentTimeMillis() + 15000;
            while (true) {
                String line = take(prefix);
                if (line != null || System.currentTimeMillis() > end) {
                    if (line == null) {
                        fail("no \"" + prefix + "\" in " + all());
                    }
                    return line;
                }
                // Idling runs the callbacks posted to the main looper, and the 20 ms sleep lets
                // the SDK's threads and the docks' threads move on between checks.
                idle();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }

        /**
         * Matching is by plain prefix: "port 1" takes "port 1 true" but also "port 10 true". Only
         * the first match is removed, so duplicates stay for later calls.
         */
        public synchronized String take(String prefix) {
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).startsWith(prefix)) {
                    return lines.remove(i);
                }
            }
            return null;
        }

        public synchronized List<String> all() {
            return new ArrayList<String>(lines);
        }
    }
}
