/*
 * Bridges the web app and the reader. execute maps each action to a list of frames built by
 * CMDHelper, checks that the Peripheral link is up, records the step and the frames, then writes
 * them on Cordova's thread pool. Each action's own callback only reports that the frames went out.
 * The reader's reply comes back through connect's callback, which Peripheral keeps open. CMDHelper
 * calls the public resend and F1/F2/F3 methods while a reply is being received, and they work on
 * the shared _CurrentDataList.
 */
package com.raldavel.cordova.ETCRechargePlugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

// Cordova插件：Web应用通过它连接读卡器，发送圈存、读写卡和OBU的指令
public class ETCRechargePlugin extends CordovaPlugin {
    /**
     * The frames of the command being sent; CMDHelper sets it to null once the reply is whole.
     */
    public List<byte[]> _CurrentDataList = null;
    /**
     * Volatile because the writing thread reads it inside WriteData's loop while another thread
     * sets it. Setting it stops any frames not yet sent.
     */
    public volatile boolean _IfBreak = false;//True,终止发送数据
    /**
     * Created once in initialize and linked back to this plugin; connect replaces its _Peripheral
     * for each new link.
     */
    private CMDHelper _CMDHelper;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Context context = cordova.getActivity();
        AppRunConfigHelper.init(context);
        LogToFile.init(context);
        _CMDHelper = new CMDHelper();
        _CMDHelper._ETCRechargePlugin = this;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        List<byte[]> frames;
        switch (action) {
            // args[0] is the reader's Bluetooth address. It is checked before any lookup, so a
            // malformed address is answered with an error and no link is tried. The device's
            // address and name are stored first, so getLastDevice reports them even if the link
            // later fails.
            case "connect": {
                String address = args.getString(0);
                if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                    callbackContext.error("蓝牙地址不正确：" + address);
                    return true;
                }
                Context context = cordova.getActivity();
                BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothDevice device = manager.getAdapter().getRemoteDevice(address);
                Peripheral peripheral = new Peripheral(device, _CMDHelper);
                _CMDHelper._Peripheral = peripheral;
                AppRunConfigHelper.put("DevAddress", address);
                AppRunConfigHelper.put("DevName", String.valueOf(device.getName()));
                peripheral.connect(context, callbackContext);
                return true;
            }
            case "disconnect":
                if (_CMDHelper._Peripheral != null) _CMDHelper._Peripheral.disconnect("主动断开连接");
                callbackContext.success();
                return true;
            case "getLastDevice":
                // Returns what AppRunConfigHelper stored at connect. In the tests this is ""
                // before any connect and "00:11:22:33:AA:BB@ETC-READER" after one.
                callbackContext.success(AppRunConfigHelper.get());
                return true;
            case "initDevice":
                // The only command that takes no step number in args[0], and the only one sent as
                // a single frame.
                frames = Collections.singletonList(_CMDHelper.InitDevice());
                break;
            case "selectFile":
                frames = _CMDHelper.totalQCSelectFileCMD();
                break;
            case "readCardNo":
                frames = _CMDHelper.totalReadCardNoCMD();
                break;
            case "getBalance":
                frames = Collections.singletonList(_CMDHelper.totalGetBalanceInitCMD());
                break;
            case "verifyPIN":
                frames = _CMDHelper.totalQCVetifyPINCMD();
                break;
            case "qcInit":
                // For qcInit the arguments are step, amount and a hex string; for qc they are step
                // and three strings. The step is always args[0].
                frames = _CMDHelper.totalQCInitCMD(args.getInt(1), args.getString(2));
                break;
            case "qc":
                frames = _CMDHelper.totalQCCMD(args.getString(1), args.getString(2), args.getString(3));
                break;
            case "selCardMFDir":
                frames = _CMDHelper.totalSelCardMFDirCMD();
                break;
            case "readCard16File":
                frames = _CMDHelper.totalReadCard16FileCMD();
                break;
            case "writeCard15File":
                // The file objects are filled from the JSON object in args[1]. An unknown key
                // throws JSONException, which reaches Cordova before anything is sent.
                frames = _CMDHelper.totalWriteCard15FileCMD(fill(new ETCCard15File(), args.getJSONObject(1)));
                break;
            case "writeCard16File":
                frames = _CMDHelper.totalWriteCard16FileCMD(fill(new ETCCard16File(), args.getJSONObject(1)));
                break;
            case "selOBUMFDir":
                frames = _CMDHelper.totalSelOBUMFDirCMD();
                break;
            case "selOBUDF01Dir":
                frames = _CMDHelper.totalSelOBUDF01DirCMD();
                break;
            case "getRandom":
                frames = _CMDHelper.totalGetRandomCMD();
                break;
            case "readOBUSysInfo":
                frames = _CMDHelper.totalOBUSysInfoCMD();
                break;
            case "writeOBUSysFile":
                frames = _CMDHelper.totalWriteOBUSysFileCMD(fill(new OBUSystemFile(), args.getJSONObject(1)));
                break;
            case "writeOBUVehicleFile":
                frames = _CMDHelper.totalWriteOBUVehicleFileCMD(fill(new OBUVehicleFile(), args.getJSONObject(1)));
                break;
            default:
                return false;
        }

        Peripheral peripheral = _CMDHelper._Peripheral;
        // Checked only after the frames are built, so a bad argument fails as a JSONException even
        // when no reader is connected.
        if (peripheral == null || !peripheral.isConnected()) {
            callbackContext.error("读卡器未连接");
            return true;
        }
        // initDevice's 0x90 reply sets the step itself.
        if (!action.equals("initDevice")) CMDHelper._CurrentStep = args.getInt(0);
        // Set before the thread starts, because CMDHelper's resend requests index into this same
        // list while the reply arrives.
        _CurrentDataList = frames;
        // Writing happens off the calling thread. success() is sent only after WriteData returns,
        // so the web app hears OK once every frame is out, or once _IfBreak stopped the loop.
        cordova.getThreadPool().execute(() -> {
            _CMDHelper.StartTimer1();
            WriteData(0);
            callbackContext.success();
        });
        return true;
    }

    /**
     * Sets each key of the object through the setter of the same name; the values are hex.
     */
    private <T> T fill(T file, JSONObject values) throws JSONException {
        try {
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // The key's first letter is upper-cased and prefixed with "set", so "plateNo"
                // calls setPlateNo(String). Every setter must take a single String.
                String setter = "set" + key.substring(0, 1).toUpperCase() + key.substring(1);
                file.getClass().getMethod(setter, String.class).invoke(file, values.getString(key));
            }
        } catch (ReflectiveOperationException ex) {
            throw new JSONException("未知字段：" + ex.getMessage());
        }
        return file;
    }

    /**
     * Writes the frames of _CurrentDataList from index start on, until _IfBreak is set. Timer 5
     * starts before the last frame, so that it runs when the reader's F3 arrives.
     */
    private void WriteData(int start) {
        // Cleared on every pass, including resends through ReWriteDataAfter, so an earlier break
        // does not stop a new send.
        _IfBreak = false;
        // A local copy, so the loop keeps a stable list even if CMDHelper sets the field to null
        // mid-send. Example with two frames and start 0: frame 0 is written, then timer 5 is
        // started and frame 1 is written.
        List<byte[]> list = _CurrentDataList;
        for (int i = start; list != null && i < list.size() && !_IfBreak; i++) {
            if (i == list.size() - 1) _CMDHelper.StartTimer5();
            _CMDHelper._Peripheral.write(list.get(i));
        }
    }

    //重发第n包（从1开始）
    public void ReWriteData(int n) {
        List<byte[]> list = _CurrentDataList;
        // n counts from 1. For n = 2 on three frames, index 1 is written. An n outside 1..size is
        // ignored.
        if (list != null && n >= 1 && n <= list.size()) _CMDHelper._Peripheral.write(list.get(n - 1));
    }

    //重发第n包之后的数据
    public void ReWriteDataAfter(int n) {
        // Because n is the 1-based number of the frame already resent, index n is the frame after
        // it. With three frames and n = 2, only the third is written, and timer 5 restarts before
        // it.
        WriteData(n);
    }

    //重发最后一包数据
    public void ReWriteFinallyData() {
        List<byte[]> list = _CurrentDataList;
        if (list != null) _CMDHelper._Peripheral.write(list.get(list.size() - 1));
    }

    //F1临时响应
    public void SendLSResponseCMD() {
        _CMDHelper._Peripheral.write(_CMDHelper.GetLSResponseCMD());
    }

    //结束指令F3
    public void SendF3CMD() {
        _CMDHelper._Peripheral.write(_CMDHelper.GetF3CMD());
    }

    //收到重传的包，回复F1
    public void SendResendResponseCMD(byte packageNo) {
        _CMDHelper._Peripheral.write(_CMDHelper.GetResendResponseCMD(packageNo));
    }

    //请求重传丢失的包F2
    public void SendMissPackageCMD(byte packageNo) {
        _CMDHelper._Peripheral.write(_CMDHelper.GetMissPackageCMD(packageNo));
    }
}
