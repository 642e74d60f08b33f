/*
 * Covers the app's side of the SDK: binding to BluetoothService, broadcasts about the adapter
 * state, and the log switch. Each test either binds through the SdkHost helpers or starts the
 * service and calls the controller's own init methods. It then checks the bind flag, the callbacks
 * registered in BluetoothServiceAidlStub, and the intents the app sent.
 */
package com.newland.NlBluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.newland.NlBluetooth.control.BluetoothController;
import com.newland.NlBluetooth.listener.AidlBindListener;
import com.newland.NlBluetooth.service.BluetoothService;
import com.newland.NlBluetooth.service.BluetoothServiceAidlStub;
import com.newland.NlBluetooth.util.LogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's side of the SDK: binding, adapter state, log switch.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest extends SdkHost {

    @Test
    public void initBindsAndRegistersAndReleaseUndoesIt() {
        startService();
        final boolean[] bound = {false};
        controller = BluetoothController.getInstance();
        assertFalse(controller.isConnectedA());
        // The listener is set before init, so it is already in place when the bind completes
        // during idle.
        controller.setAidlBindListener(new AidlBindListener() {
            @Override
            public void onBind() {
                bound[0] = true;
            }
        });
        controller.init(app, events);
        idle();
        assertTrue(bound[0]);
        assertTrue(controller.isBind);
        // init registers the listener exactly once, so mSearchListener holds one callback.
        assertEquals(1, BluetoothServiceAidlStub.mSearchListener.getRegisteredCallbackCount());

        // release with true unbinds and removes the callback. Afterwards, commands return -1
        // again.
        controller.release(app, events, true);
        assertFalse(controller.isBind);
        assertEquals(0, BluetoothServiceAidlStub.mSearchListener.getRegisteredCallbackCount());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(-1, controller.btSetLocalName("x"));
    }

    @Test
    public void initTestAndInitServiceReachTheService() {
        startService();
        controller = BluetoothController.getInstance();
        // initTest binds by action and package name, not by class. The manifest must map that
        // action to BluetoothService, which resolveService checks below.
        assertTrue(controller.initTest(app, app.getPackageName()));
        idle();
        assertTrue(controller.isBind);
        // bound by action and package, which the manifest resolves to the service
        Intent byAction = shadowOf(app).getNextStartedService();
        assertEquals("com.newland.NlBluetooth.aidl.BluetoothServiceAidl", byAction.getAction());
        assertEquals(app.getPackageName(), byAction.getPackage());
        ResolveInfo info = app.getPackageManager().resolveService(byAction, 0);
        assertEquals(BluetoothService.class.getName(), info.serviceInfo.name);

        // initService starts the service by its explicit class name.
        controller.initService();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void adapterStateBroadcastsReachTheListener() {
        bind();
        // The adapter states map to statuses: TURNING_OFF gives 2, OFF gives 1, TURNING_ON gives 3
        // and ON gives 4. The second number chains from 0 through each earlier status, and
        // getBluetoothState returns the latest one.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        events.await("status 2 0 ");
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        events.await("status 1 2 ");
        assertEquals(1, controller.getBluetoothState());
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        events.await("status 3 1 ");
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        events.await("status 4 3 ");
        assertEquals(4, controller.getBluetoothState());
    }

    @Test
    public void setLogSwitchesTheSdkLog() {
        bind();
        // setLog also sets LogUtil.DEBUG, which every LogUtil call checks.
        controller.setLog(true);
        assertTrue(controller.isLog());
        assertTrue(LogUtil.DEBUG);
        controller.setLog(false);
        assertFalse(controller.isLog());
    }
}
