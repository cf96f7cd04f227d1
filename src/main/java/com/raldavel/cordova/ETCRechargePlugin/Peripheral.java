/*
 * Keeps one BLE link to the reader and carries frames both ways. connect starts the GATT
 * connection. The callbacks then run in order: service discovery, finding the write and notify
 * characteristics, and writing the client configuration descriptor. Only when that descriptor
 * write succeeds is the link marked connected and the web app told. Notified bytes go to
 * CMDHelper.ParseResponseCMD together with connect's callback, which stays open for every reply. A
 * user request, a dropped link and any setup failure all end in disconnect, which reports once on
 * that callback.
 */
package com.raldavel.cordova.ETCRechargePlugin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

import java.util.UUID;

// 读卡器的蓝牙BLE连接：服务fee7，写fec7，通知fec8
public class Peripheral extends BluetoothGattCallback {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice _Device;
    private final CMDHelper _CMDHelper;
    private BluetoothGatt _Gatt;
    private BluetoothGattCharacteristic _WriteCharacteristic;
    private CallbackContext _ConnectCallback;//连接的回调，读卡器的应答也通过它返回
    private volatile boolean _IsConnected = false;

    public Peripheral(BluetoothDevice device, CMDHelper cmdHelper) {
        _Device = device;
        _CMDHelper = cmdHelper;
    }

    public void connect(Context context, CallbackContext callbackContext) {
        // The callback is stored before connectGatt, because GATT callbacks may arrive on another
        // thread and need it.
        _ConnectCallback = callbackContext;
        // autoConnect is false and LE transport is forced, so the connection is attempted once,
        // directly, over BLE.
        _Gatt = _Device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
    }

    public boolean isConnected() {
        return _IsConnected;
    }

    public synchronized void write(byte[] data) {
        // Frames written before onDescriptorWrite succeeds, or after disconnect, are dropped
        // without error. Synchronized so that one frame's setValue and writeCharacteristic are not
        // interleaved with another thread's.
        if (!_IsConnected) return;
        System.out.println("_NoPerOneCMD APP发送数据：" + _CMDHelper.BytesToHexString(data));
        _WriteCharacteristic.setValue(data);
        _Gatt.writeCharacteristic(_WriteCharacteristic);
    }

    /**
     * Ends the link and reports the reason on connect's callback; only the first call reports.
     */
    public void disconnect(String reason) {
        CallbackContext callback;
        synchronized (this) {
            callback = _ConnectCallback;
            // Clearing the callback inside the lock makes later calls return here. This matters
            // because _Gatt.disconnect() can itself lead to a STATE_DISCONNECTED callback that
            // calls disconnect again.
            if (callback == null) return;
            _ConnectCallback = null;
            _IsConnected = false;
        }
        // Timers are closed before the error goes out, so none can fire on a link that has already
        // ended.
        _CMDHelper.CloseAllTimer();
        if (_Gatt != null) {
            _Gatt.disconnect();
            _Gatt.close();
        }
        LogToFile.Log("蓝牙断开：" + reason);
        callback.error(reason);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Connected at the link level only; _IsConnected stays false until notifications are
            // enabled.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            disconnect("读卡器已断开连接");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
            disconnect("未找到读卡器服务");
            return;
        }
        _WriteCharacteristic = service.getCharacteristic(WRITE_UUID);
        BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
        // Notifications are switched on locally and on the reader; the reader side needs the
        // descriptor write below.
        gatt.setCharacteristicNotification(notify, true);
        BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG_UUID);
        // Chooses the notify value when the characteristic supports notify, and the indicate value
        // otherwise.
        descriptor.setValue((notify.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            disconnect("读卡器通知开启失败");
            return;
        }
        // Set only here, so isConnected() is true only after the write and notify characteristics
        // are ready.
        _IsConnected = true;
        PluginResult result = new PluginResult(PluginResult.Status.OK, "连接成功");
        // Keeping the callback open lets every later reply and the final disconnect error reach
        // the same callback id.
        result.setKeepCallback(true);
        _ConnectCallback.sendPluginResult(result);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        CallbackContext callback = _ConnectCallback;
        // Once disconnect has cleared the callback, late notifications are ignored; so are
        // notifications from any other characteristic.
        if (callback != null && NOTIFY_UUID.equals(characteristic.getUuid())) {
            _CMDHelper.ParseResponseCMD(value, callback);
        }
    }

    // Before Android 13 only this form is called; from 13 on both are, so it hands on only there.
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (Build.VERSION.SDK_INT < 33) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    }
}
