package com.raldavel.cordova.ETCRechargePlugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ETCRechargePluginTest {
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    private final WebAppHost host = new WebAppHost();

    @Test
    public void getLastDeviceAnswersTheDeviceThatConnectStored() throws Exception {
        assertEquals("", host.next(host.exec("getLastDevice")).getStrMessage());
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        shadowOf(manager.getAdapter().getRemoteDevice("00:11:22:33:AA:BB")).setName("ETC-READER");

        host.exec("connect", "00:11:22:33:AA:BB");

        assertEquals("00:11:22:33:AA:BB@ETC-READER", host.next(host.exec("getLastDevice")).getStrMessage());
    }

    @Test
    public void commandWithoutReaderAndMalformedAddressAnswerErrors() throws Exception {
        PluginResult noReader = host.next(host.exec("getBalance", 3));
        PluginResult badAddress = host.next(host.exec("connect", "not-an-address"));

        assertEquals(ERROR, noReader.getStatus());
        assertEquals("读卡器未连接", noReader.getStrMessage());
        assertEquals(ERROR, badAddress.getStatus());
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.next(host.exec("format")).getStatus());
    }
}
