/*
 * Builds framed commands for a card reader, then assembles and decodes the reader's framed replies
 * for a Cordova callback. Outgoing command bytes pass through cosData, dataField and cosChannel,
 * which add two length-prefixed layers and cut the result into 15-byte frames with a header and an
 * XOR check byte. ParseResponseCMD takes each incoming frame: frames starting 0xA0 carry F1, F2 or
 * F3 control messages; the rest are numbered data frames queued in _FIFO until the first frame's
 * total is reached, then joined and decoded by the static _CurrentStep. Six timers watch for
 * silence and drive resends, calling _Peripheral.disconnect past their limits, so _Peripheral and
 * _ETCRechargePlugin must be set first.
 */
package com.raldavel.cordova.ETCRechargePlugin;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class CMDHelper {
    private static final String TAG = CMDHelper.class.getSimpleName();
    /**
     * Chooses how a completed 0x92 reply is decoded in ParseResponseCMD; it is static, so every
     * instance shares one step. The shown code only writes it back to 0 when a 0x90 reply arrives,
     * so the caller sets it before sending each command.
     */
    public static int _CurrentStep = 0;
    private final boolean IfDebug = false;
    /**
     * Frames of the reply being received, in accepted order. A first frame clears it and is
     * offered first, and each later frame is offered only after its sequence number and checksum
     * pass, so the queue size always equals the highest accepted package number.
     */
    public Queue<byte[]> _FIFO = new LinkedList<byte[]>();
    /**
     * Frames of the last completed reply. A data frame that equals any of them by content is
     * answered with F3 and dropped, since it means the reader is still resending a reply that was
     * already taken. It is cleared on an F3 from the reader and refilled when the next reply
     * completes.
     */
    private ArrayList<byte[]> _CMD_Last = new ArrayList<byte[]>();
    /**
     * Package count announced in byte 2 of the first data frame; 0 while no reply is in progress.
     * The completion check also requires a non-empty _FIFO, so 0 here never counts as complete.
     */
    public int _TotalPackageNum = 0;//此次交互包总数
    /**
     * When true, the fourth data frame is dropped once, which drives the missing-package path;
     * _Debug_MissPackagePending limits this to a single drop.
     */
    private boolean _Debug_MissPackage = false;//是否模拟丢包
    private boolean _Debug_MissFirstPackage = false;//是否模拟第一帧不发
    private boolean _Debug_MissFirstPackage_FZ = true;
    //---------------Timer1作用域开始-----------
    private Timer _Timer1 = new Timer();
    /**
     * Kept so a restart can cancel the previous task before a new one is scheduled.
     */
    private Task1Class _Task1;
    /**
     * Data frames counted since the last reset; Time1Work disconnects once it reaches
     * _MaxPackageCount. It is reset by an F1 reply with page 00 00 and by ResetTimer1, so the
     * limit applies to frames between acknowledgements.
     */
    private int _PackageCount = 0;
    private int _MaxPackageCount = 61;//读卡的最大包数
    private int _Time1OutTime = 2000;//超时时间
    /**
     * Grows by 100 per Timer1 tick and is only written to the log; the Timer1 disconnect depends
     * on _PackageCount, not on this time.
     */
    private int _Time1CurrTime = 0;
    //---------------Timer1作用域结束-----------

    //---------------Timer2作用域开始-----------
    private Timer _Timer2 = new Timer();
    private Task2Class _Task2;
    /**
     * Time2Work adds 100 per 100 ms tick and disconnects once the sum exceeds this value, that is
     * on the 21st tick with no frame in between, because ParseResponseCMD resets the sum on every
     * incoming frame.
     */
    private int _Time2OutTime = 2000;//接收应答超时时间
    private int _Time2CurrTime = 0;
    private boolean _IfTimer2Run = false;
    /**
     * Stop request read by the next Timer2 tick, which cancels the timer itself; setting it does
     * not stop the timer at once.
     */
    private boolean _Timer2NeedStop = false;
    //---------------Timer2作用域结束-----------

    //---------------Timer3作用域开始-----------
    private Timer _Timer3 = new Timer();
    private Task3Class _Task3;
    //---------------Timer3作用域结束-----------

    //---------------Timer6作用域开始------------
    private Timer _Timer6 = null;
    private Task6Class _Task6 = null;
    /**
     * Time6Work adds 100 per tick and starts sending F2 once the sum exceeds 300, which is the
     * fourth tick. The sum is not reset after a send, so every later tick sends F2 again until
     * _F2ReSendCount passes _ReSendCount.
     */
    private int _Time6OutTime = 300;//重发F2指令的超时时间
    private int _Time6CurrTime = 0;
    /**
     * Stop request for Timer6, read on its next tick.
     */
    private boolean _Timer6NeedStop = false;
    /**
     * True from StartTimer6 until Timer6 stops or gives up; ParseResponseCMD checks it so an
     * already running F2 resend is not restarted with fresh counters.
     */
    private boolean _IfTimer6Run = false;
    /**
     * Target of disconnect on every timer timeout; a timeout before it is set throws inside the
     * timer task, where the task's catch logs it.
     */
    public Peripheral _Peripheral = null;
    //---------------Timer6作用域结束------------

    //---------------Timer4作用域开始-----------
    private Timer _Timer4 = new Timer();
    private Task4Class _Task4;
    /**
     * Period of Timer4 in milliseconds; the first run has no delay, so the first resend happens as
     * soon as StartTimer4 returns.
     */
    private int _Timer4OutTime = 200;//超时时间
    private int _Timer4CurrTime = 0;
    /**
     * Retry limit shared by Timer4, Timer5 and Timer6; each gives up when its own counter exceeds
     * this value.
     */
    private int _ReSendCount = 3;//最大重发次数
    /**
     * Incremented on each Timer4 tick. With a limit of 3, ticks at 0, 200 and 400 ms resend the
     * page and the tick at 600 ms disconnects.
     */
    private int _ReSendCurrCount = 0;//当前重发次数
    /**
     * Package number with a resend in progress, or -1 when none. It holds the page the reader
     * asked for through F2, which Timer4 resends, and also the page this side asks for through F2,
     * which Timer6 repeats.
     */
    private int _CurrReSendPageNo = -1;//需要重发的包序号
    //---------------Timer4作用域结束-----------

    //---------------Timer5作用域开始-----------
    private Timer _Timer5 = new Timer();
    private Task5Class _Task5;
    /**
     * Delay and period of Timer5; with the shared limit of 3, the last package is resent at 200,
     * 400 and 600 ms and the connection is dropped at 800 ms.
     */
    private int _Timer5OutTime = 200;//超时时间
    private int _Timer5CurrTime = 0;
    //---------------Timer5作用域结束-----------
    public ETCRechargePlugin _ETCRechargePlugin = null;//交互对象

    /**
     * Read by Time1Work on its next tick, which then cancels Timer1.
     */
    private boolean _Timer1NeedStop = false;//True,停止Timer1
    private boolean _Debug_MissPackagePending = true;
    private boolean _Timer4NeedStop = false;//True,停止Timer4
    private boolean _Timer5NeedStop = false;//True,停止Timer5
    /**
     * True from StartTimer5 until Timer5 stops or gives up. Callers check it before CloseTimer5
     * because a stop flag left set while Timer5 is idle makes the next StartTimer5 consume the
     * flag and not start.
     */
    private boolean _IfTimer5Run = false;
    /**
     * Timer5 retry counter, reset by ResetTimer5 when Timer5 is closed or gives up.
     */
    private int _ReSendCurrCount5 = 0;
    /**
     * Package number echoed by the reader in an F1 reply; only a match with _CurrReSendPageNo
     * moves the resend forward.
     */
    private int _CurrReSendPageNo_Res;

    /**
     * Requests a stop of Timers 1, 2, 4 and 6 and clears their counters; each timer cancels itself
     * on its next tick. Timer3 cancels itself after one run, and Timer5 is stopped through
     * CloseTimer5 on F2 or F3.
     */
    public void CloseAllTimer() {
        try {
            ResetTimer1();
            _Timer1NeedStop = true;

            ResetTimer2();
            _Timer2NeedStop = true;

            ResetTimer4();
            _Timer4NeedStop = true;

            ResetTimer6();
            _Timer6NeedStop = true;
            System.out.println("_NoPerOneCMD 关闭了所有的定时器");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("_NoPerOneCMD CloseAllTimer执行异常：" + ex.getMessage());
        }
    }

    //region Timer1
    public void StartTimer1() {
        // A new Timer is created on each start, and the old one is cancelled so that its thread
        // ends. The task runs every 100 ms.
        if (_Timer1 != null) _Timer1.cancel();
        // A cancelled java.util.Timer throws IllegalStateException on schedule, so a fresh Timer
        // is needed for every restart.
        _Timer1 = new Timer();
        // Cleared before scheduling, otherwise the first tick would see an old stop request and
        // cancel the new timer at once.
        _Timer1NeedStop = false;
        if (_Task1 != null) _Task1.cancel();
        _Task1 = new Task1Class();
        _Timer1.schedule(_Task1, 0, 100);
    }

    /**
     * Clears the frame count so the 61-frame limit starts again; called when the reader sends an
     * interim F1 with page 00 00.
     */
    private void ResetTimer1() {
        _PackageCount = 0;
        _Time1CurrTime = 0;
    }

    /**
     * Only sets the stop flag; Timer1 cancels itself on its next tick, up to 100 ms later.
     */
    public void CloseTimer1() {
        ResetTimer1();
        _Timer1NeedStop = true;
    }
    //endregion

    //region 发送重发指令
    private int _NoPerOneCMD = 0;//从启动指令开始计算收到包的个数

    /**
     * Starts resending _CurrReSendPageNo through ReWriteData, run by the F2 handler once the
     * reader reports a missing page.
     */
    public void StartTimer4() {
        System.out.println("_NoPerOneCMD T4开启");
        if (_Timer4 != null) _Timer4.cancel();
        _Timer4 = new Timer();
        _Timer4NeedStop = false;
        if (_Task4 != null) _Task4.cancel();
        _Task4 = new Task4Class();
        _Timer4.schedule(_Task4, 0, _Timer4OutTime);
    }

    /**
     * Only the retry count is cleared; _CurrReSendPageNo is kept for the next resend.
     */
    private void ResetTimer4() {
        _ReSendCurrCount = 0;
    }

    /**
     * Called when the reader's F1 confirms the resent page, so Timer4 stops repeating it before
     * the following pages go out.
     */
    public void CloseTimer4() {
        ResetTimer4();
        _Timer4NeedStop = true;
    }

    //endregion

    //region 最后一包发出间隔时间
    public void StartTimer5() {
        // A stop request made while Timer5 was idle cancels this start and is cleared, so a second
        // StartTimer5 does start.
        if (_Timer5NeedStop) {
            _Timer5NeedStop = false;
            System.out.println("_NoPerOneCMD T5在启动时被停止");
        } else {
            _IfTimer5Run = true;
            if (_Timer5 != null) _Timer5.cancel();
            _Timer5 = new Timer();
            _Timer5NeedStop = false;
            if (_Task5 != null) {
                _Task5.cancel();
                _Task5 = null;
            }
            _Task5 = new Task5Class();
            // Unlike Timer4, the first run waits a full period, giving the reader 200 ms to answer
            // the last package before it is resent.
            _Timer5.schedule(_Task5, _Timer5OutTime, _Timer5OutTime);
        }
    }

    /**
     * Clears the Timer5 retry count so the next start gets the full three resends.
     */
    private void ResetTimer5() {
        _ReSendCurrCount5 = 0;
    }

    /**
     * Sets the stop flag only; Time5Work cancels the timer on its next tick.
     */
    public void CloseTimer5() {
        ResetTimer5();
        _Timer5NeedStop = true;
    }
    //endregion

    //region Timer2
    public void StartTimer2() {
        // Started by each accepted first frame and again when a requested package arrives; each
        // start replaces any running Timer2.
        if (_Timer2 != null) _Timer2.cancel();
        _Timer2 = new Timer();
        _Timer2NeedStop = false;
        if (_Task2 != null) _Task2.cancel();
        _Task2 = new Task2Class();
        // Ticks every 100 ms after a 2 ms delay; Time2Work counts the ticks toward the silence
        // timeout.
        _Timer2.schedule(_Task2, 2, 100);
    }

    private void ResetTimer2() {
        _Time2CurrTime = 0;
    }

    /**
     * Used when Timer6 starts asking for a missing package, so the silence timeout does not
     * disconnect while that request is repeated.
     */
    private void CloseTimer2() {
        System.out.println("_NoPerOneCMD  CloseTimer2");
        ResetTimer2();
        _Timer2NeedStop = true;
    }
    //endregion

    //region TIMER3
    public void StartTimer3() {
        // Restarted after every 20th data frame; the task runs once about 2 ms later and cancels
        // its own timer, so the 10 s period never comes into play.
        if (_Timer3 != null) _Timer3.cancel();
        _Timer3 = new Timer();
        if (_Task3 != null) _Task3.cancel();
        _Task3 = new Task3Class();
        _Timer3.schedule(_Task3, 2, 10000);
    }
    //endregion

    private int _SendF1PackageCount = 20;//每收到20包发送一条F1临时响应指令
    /**
     * Data frames since the last interim F1; reset by a first frame, by the threshold and by a
     * completed reply.
     */
    private int _T3PackageCount = 0;

    //region F2超时设置
    public void StartTimer6() {
        // _Timer6 starts as null, unlike the other timers, so the first start finds nothing to
        // cancel.
        if (_Timer6 != null) _Timer6.cancel();
        _Timer6 = new Timer();
        _Timer6NeedStop = false;
        // Set before scheduling so a frame arriving between this call and the first tick already
        // sees Timer6 as running.
        _IfTimer6Run = true;
        if (_Task6 != null) _Task6.cancel();
        _Task6 = new Task6Class();
        _Timer6.schedule(_Task6, 0, 100);
    }

    /**
     * Also clears the F2 send count, so the next Timer6 run gets all its retries back.
     */
    private void ResetTimer6() {
        _Time6CurrTime = 0;
        _F2ReSendCount = 0;
    }

    /**
     * Called when the requested package or first frame arrives; clears both counters and sets the
     * flag that ends Timer6 on its next tick.
     */
    private void CloseTimer6() {
        ResetTimer6();
        _Timer6NeedStop = true;
    }
    //endregion

    private boolean _IfReciveEndPackge = false;//是否收到结束包

    /**
     * Each task's run catches every exception, because an exception leaving TimerTask.run ends the
     * Timer thread and all its future runs.
     */
    class Task1Class extends TimerTask {
        @Override
        public void run() {
            try {
                System.out.println("Timer1 启动");
                Time1Work();
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("_NoPerOneCMD T1执行异常：" + ex.getMessage());
            }
        }
    }

    /**
     * Ticks every 100 ms. On a stop request it cancels Timer1; otherwise it disconnects once 61
     * data frames arrived without an interim F1 with page 00 00 resetting the count.
     */
    private void Time1Work() {
        if (_Timer1NeedStop) {
            if (_Timer1 != null) _Timer1.cancel();
            _Timer1 = null;
            System.out.println("Timer1 cancle");
        } else {
            _Time1CurrTime += 100;
            if (_PackageCount >= _MaxPackageCount) {
                System.out.println("_NoPerOneCMD Timer1超时" + _Time1CurrTime + "," + _PackageCount);
                // Counters are cleared before the disconnect so a later StartTimer1 begins from
                // zero.
                ResetTimer1();
                _Timer1.cancel();
                _Timer1 = null;
                _Peripheral.disconnect("T1超时");
            }
        }
    }

    //接收应答超时定时器
    class Task2Class extends TimerTask {
        @Override
        public void run() {
            try {
                Time2Work();
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("_NoPerOneCMD T2执行异常：" + ex.getMessage());
            }
        }
    }

    /**
     * Clears the stop flag here as well as in StartTimer2, so a request left by an earlier session
     * cannot cancel a later timer.
     */
    private void Time2Work() {
        if (_Timer2NeedStop) {
            _Timer2NeedStop = false;
            _Timer2.cancel();
            _Timer2 = null;
            System.out.println("_NoPerOneCMD T2 cancel");
        } else {
            _Time2CurrTime += 100;
            // Example: with no frame for 21 ticks the sum reaches 2100, passes 2000, and the
            // connection is dropped.
            if (_Time2CurrTime > _Time2OutTime) {
                System.out.println("_NoPerOneCMD T2超时");
                ResetTimer2();
                if (_Timer2 != null) _Timer2.cancel();
                _Timer2 = null;
                _Peripheral.disconnect("长时间收不到读卡器数据");
            }
        }
    }


    class Task3Class extends TimerTask {
        @Override
        public void run() {
            try {
                Time3Work();
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("_NoPerOneCMD T3执行异常：" + ex.getMessage());
            }
        }
    }

    /**
     * Sends one interim F1 (page 00 00) and then cancels Timer3, so each StartTimer3 produces
     * exactly one F1.
     */
    private void Time3Work() {
        System.out.println("_NoPerOneCMD 发送F1临时响应指令");
        _ETCRechargePlugin.SendLSResponseCMD();

        _Timer3.cancel();
        _Timer3 = null;
    }

    //定时重发未应答的数据
    class Task4Class extends TimerTask {
        @Override
        public void run() {
            try {
                Time4Work();
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("_NoPerOneCMD T4执行异常：" + ex.toString());
            }
        }
    }

    /**
     * On a stop request it cancels Timer4. Otherwise each tick counts one resend of
     * _CurrReSendPageNo; the tick that pushes the count past _ReSendCount disconnects instead of
     * resending.
     */
    private void Time4Work() {
        if (_Timer4NeedStop) {
            if (_Timer4 != null) {
                System.out.println("_NoPerOneCMD--T4 cancel前");
                _Timer4.cancel();
            }
            _Timer4 = null;
            System.out.println("_NoPerOneCMD--T4已停止");
        } else {
            _ReSendCurrCount++;
            if (_ReSendCurrCount > _ReSendCount) {
                System.out.println("_NoPerOneCMD--T4超时");
                ResetTimer4();
                if (_Timer4 != null) _Timer4.cancel();
                _Timer4 = null;
                _Peripheral.disconnect("重发定时器超时");
            } else {
                System.out.println("_NoPerOneCMD--重发：" + _CurrReSendPageNo);
                _ETCRechargePlugin.ReWriteData(_CurrReSendPageNo);
            }
        }
    }

    //F2重发定时器
    class Task6Class extends TimerTask {
        @Override
        public void run() {
            try {
                Time6Work();
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("_NoPerOneCMD T6执行异常：" + ex.getMessage());
            }
        }
    }

    /**
     * Waits until the time sum passes 300 ms, then sends F2 for _CurrReSendPageNo on every tick.
     * The check comes before the increment, so F2 is sent with counts 0 to 3, four times, and the
     * fifth tick past the threshold disconnects.
     */
    private void Time6Work() {
        if (_Timer6NeedStop) {
            _IfTimer6Run = false;
            _Timer6.cancel();
            _Timer6 = null;
        } else {
            _Time6CurrTime += 100;
            if (_Time6CurrTime > _Time6OutTime) {
                System.out.println("_NoPerOneCMD T6超时 重发F2指令");
                if (_F2ReSendCount > _ReSendCount) {
                    // Counters are cleared and _IfTimer6Run dropped before disconnect, so a later
                    // missing package can start Timer6 afresh.
                    ResetTimer6();
                    _IfTimer6Run = false;
                    if (_Timer6 != null) _Timer6.cancel();
                    _Timer6 = null;
                    _Peripheral.disconnect("T6超时");

                    System.out.println("_NoPerOneCMD--F2重发次数超过3次，断开蓝牙");
                } else {
                    System.out.println("_NoPerOneCMD--发送F2," + "_CurrReSendPageNo=" + _CurrReSendPageNo);
                    // int2Byte1 turns the package number into the single byte carried at position
                    // 6 of the F2 frame.
                    _ETCRechargePlugin.SendMissPackageCMD(HexConvert.int2Byte1(_CurrReSendPageNo));
                    System.out.println("_NoPerOneCMD--发送了F2");
                    _F2ReSendCount++;
                }
            }
        }
    }


    /**
     * Unlike the other tasks, the work method lives inside this class; it still runs with the
     * outer fields.
     */
    class Task5Class extends TimerTask {
        @Override
        public void run() {
            try {
                Time5Work();
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("_NoPerOneCMD T5执行异常：" + ex.getMessage());
            }
        }

        /**
         * On a stop request it cancels Timer5. Otherwise each tick resends the last package
         * through ReWriteFinallyData, and the fourth tick disconnects because the count exceeds
         * the shared limit of 3.
         */
        public void Time5Work() {
            System.out.println("_NoPerOneCMD 进入T5");
            if (_Timer5NeedStop) {
                _Timer5NeedStop = false;
                System.out.println("_NoPerOneCMD 停止T5");
                if (_Timer5 != null) _Timer5.cancel();
                _Timer5 = null;
                _IfTimer5Run = false;
            } else {
                _ReSendCurrCount5++;
                if (_ReSendCurrCount5 > _ReSendCount) {
                    ResetTimer5();
                    _Timer5.cancel();
                    _Timer5 = null;
                    _IfTimer5Run = false;
                    System.out.println("_NoPerOneCMD T5超时,关闭蓝牙连接");
                    _Peripheral.disconnect("T5超时");
                } else {
                    System.out.println("_NoPerOneCMD T5重发最后一包数据前");
                    _ETCRechargePlugin.ReWriteFinallyData();
                    System.out.println("_NoPerOneCMD T5重发最后一包数据后");
                }
            }
        }
    }

    /**
     * Counts F2 sends made by Timer6; cleared by ResetTimer6.
     */
    private int _F2ReSendCount = 0;//F2的重发次数，大于3次则断开蓝牙

    /**
     * Linear scan comparing contents with Arrays.equals, so a new array with the same bytes counts
     * as the same; an empty list gives false.
     */
    private boolean HasSame(ArrayList<byte[]> list, byte[] target) {
        boolean result = false;
        for (int i = 0; i < list.size(); i++) {
            if (Arrays.equals(list.get(i), target)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Copies the array element by element into a new boxed list of the same order.
     */
    private List<Byte> arrayToList(byte[] list) {
        List<Byte> result = new ArrayList<Byte>();
        for (int i = 0; i < list.length; i++) {
            result.add(list[i]);
        }
        return result;
    }

    /**
     * 解析硬件返回的指令
     */
    public void ParseResponseCMD(byte[] data, CallbackContext readCallback) {
        // Every frame goes to one of three branches: shorter than 5 bytes (logged only), control
        // frames starting 0xA0, or data frames. Whatever branch runs without returning, the
        // completion check after the branches follows.
        try {
            System.out.println("_NoPerOneCMD APP收到数据：" + BytesToHexString(data));
            _IfReciveEndPackge = false;
            // Reset for every frame, valid or not, so Timer2 measures silence on the link rather
            // than progress of the reply.
            ResetTimer2();
            if (data.length < 5) {
                Log.d(TAG, "包长度不对");
            } else if (data[0] == (byte) 0xA0) {
                LogToFile.Log("APP收到数据：" + BytesToHexString(data));

                // The check byte is the XOR of every byte before it, so the last byte is left out
                // of the XOR input.
                List<Byte> tempData = new ArrayList<Byte>();
                for (int i = 0; i < data.length - 1; i++) {
                    tempData.add(data[i]);
                }

                byte tempXor = this.Get_CheckXor(tempData);
                if (tempXor != data[data.length - 1]) {
                    System.out.println("_NoPerOneCMD 1 异或校验未通关（控制指令）");
                    return;
                } else {
                    // F1 from the reader. Bytes 5 and 6 are read directly; a control frame shorter
                    // than 7 bytes throws here and the outer catch reports it through
                    // readCallback.error.
                    if (data[4] == (byte) 0xF1) {//设备返回响应
                        // Page 00 00 is the reader's interim acknowledgement; it only restarts the
                        // 61-frame count of Timer1.
                        if (data[5] == (byte) 0x00 && data[6] == (byte) 0x00) {
                            ResetTimer1();
                        } else {
                            System.out.println("_NoPerOneCMD 收到重传回复=" + data[6]);
                            // Byte 6 is signed, so package numbers from 0x80 upward arrive as
                            // negative values and compare as such.
                            _CurrReSendPageNo_Res = data[6];
                            // Only a match with the page being resent moves on: Timer1 restarts,
                            // Timer4 stops repeating that page, and the plugin sends the pages
                            // after it. Other echoed numbers are ignored.
                            if (_CurrReSendPageNo_Res == _CurrReSendPageNo) {
                                System.out.println("_NoPerOneCMD 重发后续包前" + _CurrReSendPageNo_Res);
                                StartTimer1();
                                CloseTimer4();
                                _ETCRechargePlugin.ReWriteDataAfter(_CurrReSendPageNo_Res);
                            }
                        }
                    } else if (data[4] == (byte) 0xF2) {
                        // _CurrentDataList is set to null when a full reply is assembled below, so
                        // an F2 arriving after that point is ignored instead of restarting a send.
                        if (_ETCRechargePlugin._CurrentDataList == null) {
                            System.out.println("_NoPerOneCMD 已经进入逻辑处理了，该F2指令屏蔽");
                            return;
                        }

                        System.out.println("收到重传指令");
                        // The reader reports the page it is missing; Timer4 resends this page
                        // until the reader confirms it with a matching F1.
                        _CurrReSendPageNo = data[6];
                        // Stops the plugin's current send loop before the resend starts, so the
                        // missing page is not sent out of order with later ones.
                        _ETCRechargePlugin._IfBreak = true;//终止发送数据
                        CloseTimer1();

                        // Checked first because CloseTimer5 on an idle Timer5 leaves a stop flag
                        // that would swallow the next StartTimer5.
                        if (_IfTimer5Run) {
                            CloseTimer5();
                        } else {
                            System.out.println("_NoPerOneCMD T5没有运行？");
                        }
                        StartTimer4();
                    } else if (data[4] == (byte) 0xF3) {
                        System.out.println("_NoPerOneCMD-- 收到结束包");
                        // The reader has the whole new request, so the frames that follow are its
                        // new reply, even where they equal the last one.
                        _CMD_Last.clear();
                        try {
                            if (_IfTimer5Run) {
                                CloseTimer5();
                            } else {
                                System.out.println("_NoPerOneCMD T5没有运行？");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                // Both counters grow before the duplicate and checksum checks, so dropped and
                // repeated frames also count toward the Timer1 limit and the interim F1.
                _PackageCount++;
                _T3PackageCount++;
                //每收到_SendF1PackageCount个数据包，开启Timer3，发送F1指令
                if (_T3PackageCount >= _SendF1PackageCount) {
                    _T3PackageCount = 0;
                    StartTimer3();
                }

                // A frame equal to one of the last completed reply means the reader did not see
                // F3, so F3 is sent again and the frame is dropped without touching _FIFO.
                if (HasSame(_CMD_Last, data)) {//同一个包被重发
                    System.out.println("_NoPerOneCMD--该数据包已经接收完毕，开始处理了，我回你F3");
                    _ETCRechargePlugin.SendF3CMD();
                    return;
                } else {
                    // Bit 7 of byte 1 marks a first frame; in that frame byte 2 holds the total
                    // package count instead of a sequence number.
                    if ((data[1] & 0x80) != 0) {//首包
                        {
                            //内存保护
                            if (_IF_Protect_DataInCache == true) {
                                System.out.println("_NoPerOneCMD--内存保护");
                                return;
                            }
                            System.out.println("_NoPerOneCMD--_CurrReSendPageNo=" + _CurrReSendPageNo);
                            // A first frame with a bad check byte is dropped without F2; the next
                            // data frame then finds _FIFO empty and asks for package 1 through
                            // Timer6.
                            if (VerifyCMD(data) == false) {
                                System.out.println("_NoPerOneCMD--11--异或校验未通过(首包)");
                                return;
                            } else {
                                // A pending request for package 1 means Timer6 was asking for this
                                // first frame, so Timer6 stops and the reader gets an F1
                                // confirming package 1.
                                if (_CurrReSendPageNo == 1) {
                                    CloseTimer6();

                                    System.out.println("_NoPerOneCMD 回复F1前");
                                    _CurrReSendPageNo = -1;
                                    _IF_Protect_DataInCache = false;
                                    _ETCRechargePlugin.SendResendResponseCMD((byte) 1);
                                    System.out.println("_NoPerOneCMD 回复F1后");
                                }

                                String initCMD = "";
                                for (int i = 0; i < data.length; i++) {
                                    initCMD += HexConvert.byte2Hex(data[i]) + " ";
                                }
                                System.out.println("_NoPerOneCMD 收到数据，第1包：" + initCMD + ",_CurrentStep=" + _CurrentStep);
                                LogToFile.Log("APP收到数据，第1包：" + initCMD);
                                // Starting a new reply: counters and the queue are cleared and the
                                // first frame becomes element one, so _FIFO size and _NoPerOneCMD
                                // both end at 1.
                                _NoPerOneCMD = 0;
                                _T3PackageCount = 0;
                                _TotalPackageNum = 0;
                                _FIFO.clear();
                                _FIFO.offer(data);

                                // A reply of one package has 1 here, so the completion check below
                                // runs in the same call and decodes it at once.
                                _TotalPackageNum = data[2];
                                System.out.println("_NoPerOneCMD--_TotalPackageNum=" + _TotalPackageNum);
                                // Receive timeout starts with the first frame, not with the
                                // command sent.
                                StartTimer2();
                                _NoPerOneCMD++;
                            }
                        }
                    } else {
                        // Counted first, then compared with byte 2; every rejected frame below
                        // undoes this increment so the same number stays expected.
                        _NoPerOneCMD++;
                        // An empty queue means no first frame was accepted, handled by asking for
                        // package 1 in the else branch.
                        if (_FIFO.size() > 0) {
                            System.out.println("_NoPerOneCMD=" + _NoPerOneCMD + ",data[2]=" + data[2]);
                            if (_Debug_MissPackage == true && data[2] == 4 && _Debug_MissPackagePending == true) {
                                _Debug_MissPackagePending = false;//只模拟一次
                                System.out.println("_NoPerOneCMD 模拟丢失第4包数据");
                                _NoPerOneCMD--;
                                return;
                            }

                            if (data[2] != _NoPerOneCMD) {
                                // A number below the expected one is a package already taken,
                                // usually a repeat after a resend, and is dropped.
                                if (data[2] < _NoPerOneCMD) {
                                    System.out.println("_NoPerOneCMD 又传来了一包" + data[2] + ",_CurrentStep=" + _CurrentStep);
                                    _NoPerOneCMD--;
                                    return;
                                } else {
                                    // A number above the expected one means at least one package
                                    // was lost; F2 asks once, directly, for the first missing one,
                                    // and Timer6 is not started here.
                                    System.out.println("_NoPerOneCMD--发送F2");
                                    _CurrReSendPageNo = _NoPerOneCMD;

                                    System.out.println("_NoPerOneCMD--发送F2,_CurrReSendPageNo=" + _CurrReSendPageNo + ",_CurrentStep=" + _CurrentStep);
                                    _ETCRechargePlugin.SendMissPackageCMD(HexConvert.int2Byte1(_CurrReSendPageNo));
                                    // The frame that revealed the gap is not stored; the reader is
                                    // expected to resend from the missing package on.
                                    _NoPerOneCMD--;
                                    return;
                                }
                            } else {
                                // Right number but bad check byte: the frame is dropped and its
                                // number stays expected.
                                if (VerifyCMD(data) == false) {
                                    System.out.println("_NoPerOneCMD--11--异或校验未通过");
                                    _NoPerOneCMD--;

                                    // For any package but the last, the damaged package is
                                    // requested again through Timer6, and Timer2 is stopped so
                                    // silence during the request does not disconnect. A damaged
                                    // last package starts no request.
                                    if (data[2] != _TotalPackageNum) {
                                        // Skips the restart when this package is already the one
                                        // being requested, so repeated bad copies do not reset
                                        // Timer6's counters.
                                        if (_CurrReSendPageNo != data[2]) {
                                            _CurrReSendPageNo = data[2];
                                            if (_IfTimer6Run == false) {
                                                System.out.println("_NoPerOneCMD--启动Timer6进行发送F2丢包指令" + _CurrReSendPageNo);
                                                StartTimer6();
                                                CloseTimer2();
                                            }
                                        }
                                    }
                                    return;
                                } else {
                                    _FIFO.offer(data);
                                    // When the requested package arrives, it is acknowledged with
                                    // F1, which is skipped for the final package. That stops the F2
                                    // resend timer, restarts the receive timeout, clears the pending
                                    // resend and lifts the guard on new first frames.
                                    if (_CurrReSendPageNo == data[2]) {
                                        CloseTimer6();
                                        StartTimer2();
                                        _CurrReSendPageNo = -1;
                                        _IF_Protect_DataInCache = false;
                                        // The last package gets no F1 because the completion check
                                        // below replies to the whole reply with F3.
                                        if(data[2]!=_TotalPackageNum) {
                                            //最后一包不回复F1
                                            System.out.println("_NoPerOneCMD 回复F1前" + _NoPerOneCMD);
                                            _ETCRechargePlugin.SendResendResponseCMD(data[2]);
                                            System.out.println("_NoPerOneCMD 回复F1后");
                                        }
                                    }

                                    {
                                        String initCMD = "";
                                        for (int i = 0; i < data.length; i++) {
                                            initCMD += HexConvert.byte2Hex(data[i]) + " ";
                                        }
                                        System.out.println("_NoPerOneCMD 收到数据，第" + data[2] + "包：" + initCMD + ",_CurrentStep=" + _CurrentStep);
                                        LogToFile.Log("APP收到数据，第" + data[2] + "包：" + initCMD);
                                    }
                                }
                            }
                        } else {
                            // A later frame with nothing queued means the first frame was lost, so
                            // package 1 is requested through Timer6.
                            _CurrReSendPageNo = 1;

                            System.out.println("_NoPerOneCMD--第一包数据已丢" + _CurrReSendPageNo);
                            _NoPerOneCMD--;
                            if (_IfTimer6Run == false) {
                                System.out.println("_NoPerOneCMD--启动Timer6进行发送F2丢包指令" + _CurrReSendPageNo);
                                StartTimer6();
                                CloseTimer2();
                            }
                        }
                    }
                }
            }

            // Complete when the queue holds as many frames as the first frame announced. Example:
            // total 3, packages 1 to 3 accepted, size 3, so decoding starts.
            if (_FIFO.size() != 0 && _FIFO.size() == _TotalPackageNum) {
                _ETCRechargePlugin._CurrentDataList = null;
                System.out.println("_NoPerOneCMD--进入逻辑处理,_CurrentStep=" + _CurrentStep);
                //--------------------发送结束指令F3--------------------
                _ETCRechargePlugin.SendF3CMD();
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                _ETCRechargePlugin.SendF3CMD();
                //--------------------终止所有计时器--------------------
                CloseAllTimer();
                //------------------------处理数据------------------------
                _CMD_Last.clear();

                List<Byte> newData = new ArrayList<Byte>();
                while (true) {
                    byte[] temp = _FIFO.poll();
                    if (temp == null) {
                        break;
                    } else {
                        _CMD_Last.add(temp);
                        // Drops the 4-byte frame header and the trailing check byte; a 20-byte
                        // frame contributes bytes 4 to 18, 15 payload bytes.
                        for (int i = 4; i < temp.length - 1; i++) {
                            newData.add(temp[i]);
                        }
                    }
                }

                // Reset so the next first frame starts a new count; the queue is already empty
                // after the poll loop.
                _NoPerOneCMD = 0;
                _T3PackageCount = 0;
                _TotalPackageNum = 0;

                // In newData, byte 0 is the reply type (0x90 or 0x92), byte 1 is a status byte,
                // and byte 2 is the card system (0x10 or 0x20). For the parsed cases, byte 5 must
                // be 0x81.
                if (newData.get(0).byteValue() == (byte) 0x90) {
                    _CurrentStep = 0;
                    if (newData.get(1).byteValue() == 0x00)
                        Notify(readCallback, createJsonStr(true, "", ""));
                    else
                        Notify(readCallback, createJsonStr(false, "", "状态码：" + HexConvert.byte2Hex(newData.get(1))));
                } else if (newData.get(0).byteValue() == (byte) 0x92) {
                    // For a 0x92 reply, a non-zero status byte skips decoding and reports the
                    // status value instead.
                    if (newData.get(1).byteValue() == 0x00) {
                        if (newData.get(2).byteValue() == 0x10) {//用户卡
                            // Byte 5 must be 0x81; otherwise the callback gets the plain text 非法指令
                            // rather than JSON.
                            if (newData.get(5).byteValue() == (byte) 0x81) {
                                // Byte 6 is a length written the way getNLength writes it: up to
                                // 0x80 it is one byte; above, it counts the marker plus following
                                // length bytes. Example: 0x82 gives (130 + 1) - 128 = 3.
                                int lenBytesNum = 0;
                                int len1 = byteToInt(newData.get(6).byteValue());
                                int stander = byteToInt((byte) 0x80);
                                if (len1 <= stander) {
                                    lenBytesNum = 1;
                                } else {
                                    lenBytesNum = (len1 + 1) - stander;
                                }

                                // Only the listed steps send a result; a 0x92 reply decoded under
                                // any other step sends nothing on the callback.
                                switch (_CurrentStep) {
                                    case 3:
                                    case 8: {
                                        // 获取余额
                                        boolean state = GetResponseState(newData, _ResponseStateDesc);

                                        String ye = "";
                                        if (state) {
                                            // With a one-byte length at byte 6, index is 8, so the
                                            // four balance bytes are 9 to 12; this case assumes
                                            // the inner length at byte 8 takes one byte.
                                            int index = (5 + lenBytesNum) + 1 + 1;
                                            int num = 1;

                                            List<Byte> money = newData.subList(index + num, index + num + 4);
                                            // The subList is a view, so the reverse also reorders
                                            // those bytes in newData. Example: 00 00 27 10
                                            // reversed is 10 27 00 00, listByte42int gives 10000
                                            // and the text is 100.00.
                                            Collections.reverse(money);

                                            int moneyFen = listByte42int(money);
                                            ye = String.format("%.2f", moneyFen / 100.00);
                                        }

                                        String json = createJsonStr(state, ye, _ResponseStateDesc.toString());
                                        LogToFile.Log("获取余额解析：" + json);
                                        if (_CurrentStep == 8) {
                                            LogToFile.Log(state ? "写卡之后读余额" : "写卡之后，余额读取失败");
                                        }

                                        Notify(readCallback, json);

                                    }
                                    break;
                                    case 1:
                                    case 4:
                                    case 21: {
                                        //选择目录
                                        {
                                            // Directory selection only reports whether the status
                                            // word is 90 00; result is an empty quoted string.
                                            boolean state = GetResponseState(newData, _ResponseStateDesc);
                                            String result = "";
                                            String msg = _ResponseStateDesc.toString();
                                            String json = createJsonStr(state, result, msg);
                                            LogToFile.Log("选择目录应答解析：" + json);
                                            Notify(readCallback, json);
                                        }
                                    }
                                    break;
                                    case 5: {
                                        //PIN码验证
                                        LogToFile.Log("PIN码验证无需解析");
                                        // PIN verification reports success without reading any
                                        // status bytes.
                                        Notify(readCallback, createJsonStr(true, "PIN码验证，无需解析", ""));
                                    }
                                    break;
                                    case 2: {
                                        //获取卡片信息
                                        boolean state = GetResponseState(newData, _ResponseStateDesc);
                                        String result = "\"\"";
                                        if (state) {
                                            // Each decoding case first rereads the inner length at
                                            // byte index + 1 with the same rule, then starts
                                            // fields right after it. With one-byte lengths
                                            // throughout, nowIndex is 9.
                                            int index = (5 + lenBytesNum) + 1;
                                            int num = 1;
                                            int cosLen = byteToInt(newData.get(index + num));
                                            lenBytesNum = 1;
                                            int stander1 = byteToInt((byte) 0x80);
                                            if (cosLen <= stander1) {
                                                lenBytesNum = 1;
                                            } else {
                                                lenBytesNum = (cosLen + 1) - stander1;
                                            }
                                            int nowIndex = (index + lenBytesNum) + 1;
                                            // The network number is the two bytes at offsets 10
                                            // and 11 from the data start, and the card number the
                                            // next eight; with nowIndex 9 these are bytes 19-20
                                            // and 21-28.
                                            List<Byte> cardNetNo = newData.subList(nowIndex + 10, nowIndex + 10 + 2);
                                            nowIndex += 12;
                                            String cardNetNoStr = HexConvert.bytes2Hex(cardNetNo);

                                            List<Byte> cardNo = newData.subList(nowIndex, nowIndex + 8);
                                            String cardStr = HexConvert.bytes2Hex(cardNo);

                                            // Here result is a JSON object, so it is written
                                            // without surrounding quotes, unlike the createJsonStr
                                            // cases.
                                            result = "{\"cardNetNo\":\"" + cardNetNoStr + "\",\"cardNo\":\"" + cardStr + "\"}";
                                        }

                                        String json = "{\"step\":\"" + _CurrentStep + "\",\"state\":\"" + state + "\",\"result\":" + result + ",\"errMsg\":\"" + _ResponseStateDesc.toString() + "\"}";
                                        LogToFile.Log("获取卡片信息应答解析：" + json);

                                        Notify(readCallback, json);
                                    }
                                    break;
                                    case 22: {
                                        //获取ETC卡16文件
                                        boolean state = GetResponseState(newData, _ResponseStateDesc);
                                        String result = "\"\"";
                                        if (state) {
                                            int index = (5 + lenBytesNum) + 1;
                                            int num = 1;
                                            int cosLen = byteToInt(newData.get(index + num));
                                            lenBytesNum = 1;
                                            int stander1 = byteToInt((byte) 0x80);
                                            if (cosLen <= stander1) {
                                                lenBytesNum = 1;
                                            } else {
                                                lenBytesNum = (cosLen + 1) - stander1;
                                            }
                                            int nowIndex = (index + lenBytesNum) + 1;
                                            // Fields follow one another as 1, 1, 20, 32 and 1
                                            // bytes, 55 in total, each reported as hex text.
                                            List<Byte> tempB = newData.subList(nowIndex, nowIndex + 1);
                                            String cardholderID = HexConvert.bytes2Hex(tempB);

                                            nowIndex += 1;
                                            tempB = newData.subList(nowIndex, nowIndex + 1);
                                            String staffID = HexConvert.bytes2Hex(tempB);

                                            nowIndex += 1;
                                            tempB = newData.subList(nowIndex, nowIndex + 20);
                                            String customerName = HexConvert.bytes2Hex(tempB);

                                            nowIndex += 20;
                                            tempB = newData.subList(nowIndex, nowIndex + 32);
                                            String customerIDNo = HexConvert.bytes2Hex(tempB);

                                            nowIndex += 32;
                                            tempB = newData.subList(nowIndex, nowIndex + 1);
                                            String customerIDType = HexConvert.bytes2Hex(tempB);

                                            nowIndex += 1;
                                            result = "{\"cardholderID\":\"" + cardholderID + "\",\"staffID\":\"" + staffID + "\",\"customerName\":\"" + customerName + "\",\"customerIDNo\":\"" + customerIDNo + "\",\"customerIDType\":\"" + customerIDType + "\"}";
                                        }

                                        String json = "{\"step\":\"" + _CurrentStep + "\",\"state\":\"" + state + "\",\"result\":" + result + ",\"errMsg\":\"" + _ResponseStateDesc.toString() + "\"}";
                                        LogToFile.Log("获取ETC卡16文件应答解析：" + json);
                                        Notify(readCallback, json);
                                    }
                                    break;
                                    case 23:
                                    case 24: {
                                        //写ETC卡16文件
                                        //15文件
                                        {
                                            // Writing a file reports only whether the status word
                                            // is 90 00.
                                            boolean state = GetResponseState(newData, _ResponseStateDesc);
                                            String result = "\"\"";
                                            String json = "{\"step\":\"" + _CurrentStep + "\",\"state\":\"" + state + "\",\"result\":" + result + ",\"errMsg\":\"" + _ResponseStateDesc.toString() + "\"}";
                                            LogToFile.Log("获取写卡15文件16文件应答解析：" + json);
                                            Notify(readCallback, json);
                                        }
                                    }
                                    break;
                                    case 7: {
                                        //--------------------------------------圈存应答-----------------
                                        String tacStr = "";
                                        boolean state = GetResponseState(newData, _ResponseStateDesc);
                                        if (state) {
                                            int index = (5 + lenBytesNum) + 1;
                                            int num = 1;
                                            int cosLen = byteToInt(newData.get(index + num));
                                            lenBytesNum = 1;
                                            int stander1 = byteToInt((byte) 0x80);
                                            if (cosLen <= stander1) {
                                                lenBytesNum = 1;
                                            } else {
                                                lenBytesNum = (cosLen + 1) - stander1;
                                            }
                                            int nowIndex = (index + lenBytesNum) + 1;
                                            // The first four data bytes are reported as one hex
                                            // string under result, quoted, not as an object.
                                            List<Byte> tacList = newData.subList(nowIndex, nowIndex + 4);
                                            tacStr = HexConvert.bytes2Hex(tacList);

                                            nowIndex += 4;
                                        }
                                        String json = "{\"step\":\"" + _CurrentStep + "\",\"state\":\"" + state + "\",\"result\":\"" + tacStr + "\",\"errMsg\":\"" + _ResponseStateDesc.toString() + "\"}";
                                        LogToFile.Log("圈存应答解析：" + json);
                                        Notify(readCallback, json);
                                    }
                                    break;
                                    case 6: {
                                        // 圈存初始化
                                        boolean state = GetResponseState(newData, _ResponseStateDesc);
                                        String result = "\"\"";

                                        if (state) {
                                            int index = (5 + lenBytesNum) + 1;
                                            int num = 1;
                                            int cosLen = byteToInt(newData.get(index + num));
                                            lenBytesNum = 1;
                                            int stander1 = byteToInt((byte) 0x80);
                                            if (cosLen <= stander1) {
                                                lenBytesNum = 1;
                                            } else {
                                                lenBytesNum = (cosLen + 1) - stander1;
                                            }
                                            int nowIndex = (index + lenBytesNum) + 1;

                                            // The four balance bytes are copied in reverse into
                                            // litEnd, so byte42int reads them most significant
                                            // first. Example: 00 00 03 E8 gives 1000.
                                            List<Byte> oldYE = newData.subList(nowIndex, nowIndex + 4);
                                            byte[] litEnd = new byte[4];
                                            litEnd[0] = oldYE.get(3);
                                            litEnd[1] = oldYE.get(2);
                                            litEnd[2] = oldYE.get(1);
                                            litEnd[3] = oldYE.get(0);
                                            int oldMoney = byte42int(litEnd);

                                            nowIndex += 4;
                                            // After the balance come, at offsets 4 to 15: two
                                            // sequence bytes, one key mode byte, one key index
                                            // byte, four random bytes and four MAC1 bytes. Key
                                            // mode and index are read but not put in the JSON.
                                            List<Byte> onlineJYSN = newData.subList(nowIndex, nowIndex + 2);
                                            String onlineJYSNHex = HexConvert.bytes2Hex(new byte[]{onlineJYSN.get(0), onlineJYSN.get(1)});

                                            nowIndex += 2;
                                            byte keyModelMark = newData.get(nowIndex);//密钥模式标准
                                            nowIndex++;
                                            byte keyIdx = newData.get(nowIndex);//密钥索引

                                            nowIndex++;
                                            // 随机数4字节
                                            List<Byte> wRandom = newData.subList(nowIndex, nowIndex + 4);
                                            nowIndex += 4;
                                            String randomStr = HexConvert.bytes2Hex(wRandom);

                                            // mac1
                                            List<Byte> mac1 = newData.subList(nowIndex, nowIndex + 4);
                                            String mac1Str = HexConvert.bytes2Hex(mac1);

                                            result = "{\"SysBeforeMoney\":\"" + oldMoney + "\",\"OnlineSN\":\"" + onlineJYSNHex + "\",\"Random\":\"" + randomStr + "\",\"MAC1\":\"" + mac1Str + "\"}";
                                        }

                                        String json = "{\"step\":\"" + _CurrentStep + "\",\"state\":\"" + state + "\",\"result\":" + result + ",\"errMsg\":\"" + _ResponseStateDesc.toString() + "\"}";

                                        LogToFile.Log("圈存初始化应答解析：" + json);
                                        Notify(readCallback, json);
                                    }
                                    break;
                                }
                            } else {
                                // Sent when byte 5 is not 0x81 in a card reply of system 0x10.
                                Notify(readCallback, "非法指令");
                            }
                        } else if (newData.get(2).byteValue() == 0x20) {//新的ETC卡体系
                            // In this branch a byte 5 other than 0x81 sends nothing on the
                            // callback.
                            if (newData.get(5).byteValue() == (byte) 0x81) {
                                int lenBytesNum = 0;
                                int len1 = byteToInt(newData.get(6).byteValue());
                                int stander = byteToInt((byte) 0x80);
                                if (len1 <= stander) {
                                    lenBytesNum = 1;
                                } else {
                                    lenBytesNum = (len1 + 1) - stander;
                                }

                                switch (_CurrentStep) {
                                    case 11:
                                    case 12: {
                                        //选择目录
                                        {
                                            boolean state = GetResponseState(newData, _ResponseStateDesc);
                                            String result = "";
                                            String msg = _ResponseStateDesc.toString();
                                            // Same status-only result as the 0x10 directory cases,
                                            // written out without createJsonStr.
                                            String json = "{\"step\":\"" + _CurrentStep + "\",\"state\":\"" + state + "\",\"result\":\"" + result + "\",\"errMsg\":\"" + msg + "\"}";
                                            LogToFile.Log("选择目录应答解析：" + json);
                                            Notify(readCallback, json);
                                        }
                                    }
                                    break;
                                    case 14: {
                                        //获取OBU系统信息
                                        boolean state = GetResponseState(newData, _ResponseStateDesc);
                                        String result = "\"\"";
                                        if (state) {
                                            int index = (5 + lenBytesNum) + 1;
                                            int num = 1;
                                            int cosLen = byteToInt(newData.get(index + num));
                                            lenBytesNum = 1;
                                            int stander1 = byteToInt((byte) 0x80);
                                            if (cosLen <= stander1) {
                                                lenBytesNum = 1;
                                            } else {
                                                lenBytesNum = (cosLen + 1) - stander1;
                                            }
                                            int nowIndex = (index + lenBytesNum) + 1;

                                            // Fields follow as 8, 1, 1, 8, 4, 4 and 1 bytes, 27 in
                                            // total; contractVersion is read but left out of the
                                            // JSON.
                                            List<Byte> tempB = newData.subList(nowIndex, nowIndex + 8);
                                            String contractProvider = HexConvert.bytes2Hex(tempB);

                                            nowIndex += 8;
                                            tempB = newData.subList(nowIndex, nowIndex + 1);
                                            String contractType = HexConvert.bytes2Hex(tempB);

                                            nowIndex += 1;
                                            tempB = newData.subList(nowIndex, nowIndex + 1);
                                            String contractVersion = HexConvert.bytes2Hex(tempB);

                                            nowIndex += 1;
                                            tempB = newData.subList(nowIndex, nowIndex + 8);
                                            String contractSN = HexConvert.bytes2Hex(tempB);

                                            nowIndex += 8;
                                            tempB = newData.subList(nowIndex, nowIndex + 4);
                                            String contractSignedDate = HexConvert.bytes2Hex(tempB);

                                            nowIndex += 4;
                                            tempB = newData.subList(nowIndex, nowIndex + 4);
                                            String contractExpiredDate = HexConvert.bytes2Hex(tempB);

                                            nowIndex += 4;
                                            tempB = newData.subList(nowIndex, nowIndex + 1);
                                            String removalState = HexConvert.bytes2Hex(tempB);
                                            nowIndex += 1;
                                            result = "{\"contractProvider\":\"" + contractProvider + "\",\"contractType\":\"" + contractType + "\",\"contractSN\":\"" + contractSN + "\",\"contractSignedDate\":\"" + contractSignedDate + "\",\"contractExpiredDate\":\"" + contractExpiredDate + "\",\"removalState\":\"" + removalState + "\"}";
                                        }

                                        String json = "{\"step\":\"" + _CurrentStep + "\",\"state\":\"" + state + "\",\"result\":" + result + ",\"errMsg\":\"" + _ResponseStateDesc.toString() + "\"}";
                                        LogToFile.Log("获取OBU车辆信息应答解析：" + json);
                                        Notify(readCallback, json);
                                    }
                                    break;
                                    case 13: {
                                        //获取四字节随机数
                                        boolean state = GetResponseState(newData, _ResponseStateDesc);
                                        String result = "\"\"";
                                        if (state) {
                                            int index = (5 + lenBytesNum) + 1;
                                            int num = 1;
                                            int cosLen = byteToInt(newData.get(index + num));
                                            lenBytesNum = 1;
                                            int stander1 = byteToInt((byte) 0x80);
                                            if (cosLen <= stander1) {
                                                lenBytesNum = 1;
                                            } else {
                                                lenBytesNum = (cosLen + 1) - stander1;
                                            }
                                            int nowIndex = (index + lenBytesNum) + 1;

                                            // The four bytes right after the inner length are
                                            // returned as one hex string inside a JSON object.
                                            List<Byte> random = newData.subList(nowIndex, nowIndex + 4);//随机数
                                            String randomStr = HexConvert.bytes2Hex(random);
                                            result = "{\"random\":\"" + randomStr + "\"}";
                                        }

                                        String json = "{\"step\":\"" + _CurrentStep + "\",\"state\":\"" + state + "\",\"result\":" + result + ",\"errMsg\":\"" + _ResponseStateDesc.toString() + "\"}";
                                        LogToFile.Log("获取四字节随机数应答解析：" + json);
                                        Notify(readCallback, json);
                                    }
                                    break;
                                    case 16:
                                    case 15: {
                                        //写OBU文件应答
                                        {
                                            // OBU file writes report only whether the status word
                                            // is 90 00.
                                            boolean state = GetResponseState(newData, _ResponseStateDesc);
                                            String result = "\"\"";
                                            String json = "{\"step\":\"" + _CurrentStep + "\",\"state\":\"" + state + "\",\"result\":" + result + ",\"errMsg\":\"" + _ResponseStateDesc.toString() + "\"}";
                                            LogToFile.Log("获取OBU车辆信息应答解析：" + json);
                                            Notify(readCallback, json);
                                        }
                                    }
                                    break;
                                }
                            }
                        } else {
                            // Reached when byte 2 is neither 0x10 nor 0x20.
                            Notify(readCallback, "非用户卡指令");
                        }
                    } else {
                        System.out.println("_NoPerOneCMD--" + _CurrentStep);
                        // Reached for a 0x92 reply whose status byte is not zero; the status is
                        // printed as a signed decimal value.
                        Notify(readCallback, createJsonStr(false, "响应状态码错误", "来自cos通道的数据，状态值不对:" + String.valueOf(newData.get(1))));
                    }
                }
                //-------------------------------------------------------------
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            // Any exception in this method, including index errors from a reply shorter than a
            // case expects, ends here; error is used instead of Notify, so the keep-callback flag
            // Notify sets is not set.
            readCallback.error("应答解析异常：" + ex.toString());
        }
    }

    /**
     * Same XOR test as the control-frame check: XOR of every byte but the last must equal the
     * last. Null or empty input gives false.
     */
    private boolean VerifyCMD(byte[] data) {
        boolean state = false;
        if (data != null && data.length > 0) {
            List<Byte> tempData = new ArrayList<Byte>();
            for (int i = 0; i < data.length - 1; i++) {
                tempData.add(data[i]);
            }

            byte tempXor = this.Get_CheckXor(tempData);
            if (tempXor == data[data.length - 1]) {
                state = true;
            } else {
                state = false;
            }
        }
        return state;
    }

    /**
     * Shared result buffer: each GetResponseState call overwrites it, and every decoding case
     * reads it straight after for errMsg.
     */
    StringBuffer _ResponseStateDesc = new StringBuffer();

    /**
     * Reads the last two payload bytes as a status word and writes its text into outDesc. A null
     * outDesc is replaced by a local buffer the caller never sees. A payload shorter than two
     * bytes makes subList throw; the catch writes the message and the result stays false.
     */
    private boolean GetResponseState(List<Byte> newData, StringBuffer outDesc) {
        if (outDesc == null) outDesc = new StringBuffer();
        else outDesc.setLength(0);

        boolean state = false;
        try {
            List<Byte> stateCode = newData.subList(newData.size() - 2, newData.size());
            String desc = "正确执行";
            if (stateCode.size() > 1) {
                desc = getICResponseStateDesc(stateCode.get(0), stateCode.get(1));
            }

            outDesc.append(desc);
            // Success is decided by the text, which getICResponseStateDesc returns only for 90 00.
            if (desc.equals("正确执行")) {
                state = true;
            } else {
                state = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            outDesc.append("应答指令有误：" + ex.getMessage());
        }

        return state;
    }

    private String getICResponseStateDesc(byte one, byte two) {
        // Any pair not listed keeps this default, which carries both bytes in hex so the status is
        // still visible in errMsg.
        String result = "未知错误" + HexConvert.byte2Hex(one) + "." + HexConvert.byte2Hex(two);
        if (one == (byte) 0x90 && two == (byte) 0x00)
            result = "正确执行";
        else if (one == (byte) 0x62 && two == (byte) 0x81)
            result = "回送的数据可能错误";
        else if (one == (byte) 0x62 && two == (byte) 0x83)
            result = "选择文件无效，文件或密钥校验错误";
        else if (one == (byte) 0x64 && two == (byte) 0x00)
            result = "状态标志未改变";
        else if (one == (byte) 0x65 && two == (byte) 0x81)
            result = "写EEPROM不成功";
        else if (one == (byte) 0x67 && two == (byte) 0x00)
            result = "错误的长度";
        else if (one == (byte) 0x69 && two == (byte) 0x00)
            result = "CLA与线路保护要求不匹配";
        else if (one == (byte) 0x90 && two == (byte) 0x01)
            result = "无效的状态";
        else if (one == (byte) 0x69 && two == (byte) 0x81)
            result = "命令与文件结构不相容";
        else if (one == (byte) 0x69 && two == (byte) 0x82)
            result = "不满足安全状态";
        else if (one == (byte) 0x69 && two == (byte) 0x83)
            result = "密钥被锁死";
        else if (one == (byte) 0x69 && two == (byte) 0x85)
            result = "使用条件不满足";
        else if (one == (byte) 0x69 && two == (byte) 0x87)
            result = "无安全报文";
        else if (one == (byte) 0x69 && two == (byte) 0x88)
            result = "安全报文数据项不正确";
        else if (one == (byte) 0x6A && two == (byte) 0x80)
            result = "数据域参数错误";
        return result;
    }

    /**
     * Each result is sent with OK status and keep-callback set, so the same callback receives the
     * results of later replies too.
     */
    private void Notify(CallbackContext readCallback, String value) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, value);
        result.setKeepCallback(true);
        readCallback.sendPluginResult(result);
    }

    /**
     * Builds the JSON by concatenation; result is always placed in quotes, so it suits plain
     * values, not nested objects.
     */
    private String createJsonStr(boolean state, String result, String msg) {
        return "{\"step\":\"" + _CurrentStep + "\",\"state\":\"" + state + "\",\"result\":\"" + result + "\",\"errMsg\":\"" + msg + "\"}";
    }

    /**
     * Treats the byte as unsigned; 0x82 gives 130 instead of -126.
     */
    public int byteToInt(byte b) {
        return b & 0xFF;
    }

    //初始化设备
    public byte[] InitDevice() {
        // Frame 50 80 01 01 80 with check byte 0x50, the XOR of the five before it. The log line
        // prints signed decimal values, so 0x80 shows as -128.
        List<Byte> result = new ArrayList<Byte>();
        result.add((byte) 0x50);
        result.add((byte) 0x80);
        result.add((byte) 0x01);
        result.add((byte) 0x01);
        result.add((byte) 0x80);
        result.add(this.Get_CheckXor(result));

        String initCMD = "";
        for (int i = 0; i < result.size(); i++) {
            initCMD += result.get(i) + " ";
        }
        System.out.println("initCMD=" + initCMD);
        return listToArray(result);
    }

    //获取丢失包指令
    public byte[] GetMissPackageCMD(byte packageNo) {
        // Same layout as the reader's own F2: byte 3 counts the three bytes after it before the
        // check byte, and byte 6 is the package number.
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0xA0);
        list.add((byte) 0x80);
        list.add((byte) 0x01);
        list.add((byte) 0x03);
        list.add((byte) 0xF2);
        list.add((byte) 0x00);
        list.add(packageNo);
        list.add(this.Get_CheckXor(list));
        String initCMD = "";
        for (int i = 0; i < list.size(); i++) {
            initCMD += HexConvert.byte2Hex(list.get(i)) + " ";
        }
        System.out.println("_NoPerOneCMD F2=" + initCMD);
        return listToArray(list);
    }

    //收到数据，发送回复F1
    public byte[] GetResendResponseCMD(byte packageNo) {
        // Same as the F2 frame with F1 in byte 4; with packageNo 0 it equals the interim frame of
        // GetLSResponseCMD.
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0xA0);
        list.add((byte) 0x80);
        list.add((byte) 0x01);
        list.add((byte) 0x03);
        list.add((byte) 0xF1);
        list.add((byte) 0x00);
        list.add(packageNo);
        list.add(this.Get_CheckXor(list));
        String initCMD = "";
        for (int i = 0; i < list.size(); i++) {
            initCMD += HexConvert.byte2Hex(list.get(i)) + " ";
        }
        System.out.println("_NoPerOneCMD F1=" + initCMD);
        return listToArray(list);
    }

    //F1临时响应指令
    public byte[] GetLSResponseCMD() {
        // Page bytes 00 00 mark this F1 as interim, matching how ParseResponseCMD treats an F1
        // with 00 00 from the reader.
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0xA0);
        list.add((byte) 0x80);
        list.add((byte) 0x01);
        list.add((byte) 0x03);
        list.add((byte) 0xF1);
        list.add((byte) 0x00);
        list.add((byte) 0x00);
        list.add(this.Get_CheckXor(list));
        return listToArray(list);
    }

    //结束指令F3
    public byte[] GetF3CMD() {
        // Byte 3 is 2 because only F3 and 00 follow; the check byte works out to 0xD0.
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0xA0);
        list.add((byte) 0x80);
        list.add((byte) 0x01);
        list.add((byte) 0x02);
        list.add((byte) 0xF3);
        list.add((byte) 0x00);
        list.add(this.Get_CheckXor(list));
        return listToArray(list);
    }

    //获取卡片余额指令
    public byte[] totalGetBalanceInitCMD() {
        // The 5-byte command grows to 9 bytes after cosData and 13 after dataField, so a single
        // frame of 18 bytes is enough and no splitting is done.
        List<Byte> tpdu = getBalance();
        List<Byte> cosData = cosData(tpdu);
        List<Byte> dataFiled = dataField(cosData);
        List<Byte> cosChannel = cosChannel(dataFiled);

        return listToArray(cosChannel);
    }

    public List<byte[]> totalQCSelectFileCMD() {
        List<Byte> tpdu = QCSelectFile();
        List<Byte> cosData = cosData(tpdu);
        List<Byte> dataFiled = dataField(cosData);

        // Exactly 15 bytes go out as one frame. Longer data is split into 15-byte chunks plus one
        // shorter chunk for a remainder. Example: 40 bytes give three frames of 15, 15 and 10.
        int pageCount = dataFiled.size() / 15;
        int yushu = dataFiled.size() % 15;
        List<byte[]> result = new ArrayList<byte[]>();
        if (pageCount == 1 && yushu == 0) {
            List<Byte> cosChannelData = cosChannel(dataFiled);
            result.add(listToArray(cosChannelData));
        } else {
            if (yushu > 0) pageCount++;
            // First frame: index byte 0x80 and, in byte 2, the total frame count; later frames
            // carry 0x00 and their number starting at 2.
            result.add(cosChannel((byte) 0x80, (byte) pageCount, dataFiled.subList(0, 15)));

            int dataByteCount = 15;
            for (int i = 1; i < pageCount; i++) {
                if (i == pageCount - 1) {
                    // Only the last chunk shrinks to the remainder; the count returns to 15 after
                    // each frame.
                    if (yushu != 0) dataByteCount = yushu;
                }
                result.add(cosChannel((byte) 0x00, (byte) (i + 1), dataFiled.subList(i * 15, (i * 15) + dataByteCount)));
                dataByteCount = 15;
            }
        }

        return result;
    }

    /***
     * 选择应用文件指令
     * @return
     */
    private List<Byte> QCSelectFile() {
        // The 7-byte command becomes 15 bytes after dataField, so it fits exactly one frame.
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x00);
        list.add((byte) 0xA4);
        list.add((byte) 0x00);
        list.add((byte) 0x00);
        list.add((byte) 0x02);
        list.add((byte) 0x10);
        list.add((byte) 0x01);
        return list;
    }

    //读卡片卡号指令
    public List<byte[]> totalReadCardNoCMD() {
        List<Byte> tpdu = ReadCardNo();
        List<Byte> cosData = cosData(tpdu);
        List<Byte> dataFiled = dataField(cosData);

        int pageCount = dataFiled.size() / 15;
        int yushu = dataFiled.size() % 15;
        List<byte[]> result = new ArrayList<byte[]>();
        // Unlike totalQCSelectFileCMD, data shorter than 15 bytes also goes out as one frame
        // through the pageCount == 0 test.
        if ((pageCount == 1 && yushu == 0) || pageCount == 0) {
            List<Byte> cosChannelData = cosChannel(dataFiled);
            result.add(listToArray(cosChannelData));
        } else {
            if (yushu > 0) pageCount++;
            result.add(cosChannel((byte) 0x80, (byte) pageCount, dataFiled.subList(0, 15)));

            int dataByteCount = 15;
            for (int i = 1; i < pageCount; i++) {
                if (i == pageCount - 1) {
                    if (yushu != 0) dataByteCount = yushu;
                }
                result.add(cosChannel((byte) 0x00, (byte) (i + 1), dataFiled.subList(i * 15, (i * 15) + dataByteCount)));
                dataByteCount = 15;
            }
        }

        return result;
    }

    /***
     * 读卡片卡号指令
     * @return
     */
    private List<Byte> ReadCardNo() {
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x00);
        list.add((byte) 0xB0);
        list.add((byte) 0x95);
        list.add((byte) 0x00);
        list.add((byte) 0x2B);
        return list;
    }

    //PIN码验证

    public List<byte[]> totalQCVetifyPINCMD() {
        // The 23-byte command becomes 25 bytes inside the 0x01 element, 27 after cosData and 31
        // after dataField, so it goes out as three frames of 15, 15 and 1 bytes.
        List<Byte> tpdu = QCVetifyPIN();
        List<Byte> cosData = cosData(tpdu);

        List<Byte> dataFiled = dataField(cosData);

        int pageCount = dataFiled.size() / 15;
        int yushu = dataFiled.size() % 15;
        List<byte[]> result = new ArrayList<byte[]>();
        if ((pageCount == 1 && yushu == 0) || pageCount == 0) {
            List<Byte> cosChannelData = cosChannel(dataFiled);
            result.add(listToArray(cosChannelData));
        } else {
            if (yushu > 0) pageCount++;
            result.add(cosChannel((byte) 0x80, (byte) pageCount, dataFiled.subList(0, 15)));

            int dataByteCount = 15;
            for (int i = 1; i < pageCount; i++) {
                if (i == pageCount - 1) {
                    if (yushu != 0) dataByteCount = yushu;
                }
                result.add(cosChannel((byte) 0x00, (byte) (i + 1), dataFiled.subList(i * 15, (i * 15) + dataByteCount)));
                dataByteCount = 15;
            }
        }

        return result;
    }

    /***
     * PIN码验证指令
     * @return
     */
    private List<Byte> QCVetifyPIN() {
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x00);
        list.add((byte) 0x20);
        list.add((byte) 0x00);
        list.add((byte) 0x00);
        list.add((byte) 0x06);
        list.add((byte) 0x31);
        list.add((byte) 0x32);
        list.add((byte) 0x33);
        list.add((byte) 0x34);
        list.add((byte) 0x35);
        list.add((byte) 0x36);
        list.add((byte) 0x31);
        list.add((byte) 0x32);
        list.add((byte) 0x33);
        list.add((byte) 0x34);
        list.add((byte) 0x35);
        list.add((byte) 0x36);
        list.add((byte) 0x31);
        list.add((byte) 0x32);
        list.add((byte) 0x33);
        list.add((byte) 0x34);
        list.add((byte) 0x35);
        list.add((byte) 0x36);
        return list;
    }

    //圈存初始化指令
    public List<byte[]> totalQCInitCMD(int czMoney, String hexTermNo) {
        // Uses the same splitting as totalCommonCMD; the frame count depends on the length of the
        // terminal number.
        List<Byte> tpdu = QCInit(czMoney, hexTermNo);
        List<Byte> cosData = cosData(tpdu);

        List<Byte> dataFiled = dataField(cosData);

        int pageCount = dataFiled.size() / 15;
        int yushu = dataFiled.size() % 15;
        List<byte[]> result = new ArrayList<byte[]>();
        if ((pageCount == 1 && yushu == 0) || pageCount == 0) {
            List<Byte> cosChannelData = cosChannel(dataFiled);
            result.add(listToArray(cosChannelData));
        } else {
            if (yushu > 0) pageCount++;
            result.add(cosChannel((byte) 0x80, (byte) pageCount, dataFiled.subList(0, 15)));

            int dataByteCount = 15;
            for (int i = 1; i < pageCount; i++) {
                if (i == pageCount - 1) {
                    if (yushu != 0) dataByteCount = yushu;
                }
                result.add(cosChannel((byte) 0x00, (byte) (i + 1), dataFiled.subList(i * 15, (i * 15) + dataByteCount)));
                dataByteCount = 15;
            }
        }

        return result;
    }

    //圈存指令
    public List<byte[]> totalQCCMD(String termDate, String termTime, String mac2) {
        // Uses the same splitting as totalCommonCMD after building the command from date, time and
        // MAC2.
        List<Byte> tpdu = QC(termDate, termTime, mac2);
        List<Byte> cosData = cosData(tpdu);
        List<Byte> dataFiled = dataField(cosData);
        System.out.println("圈存数据域报文：" + HexConvert.bytes2Hex(dataFiled));

        int pageCount = dataFiled.size() / 15;
        int yushu = dataFiled.size() % 15;
        List<byte[]> result = new ArrayList<byte[]>();
        if ((pageCount == 1 && yushu == 0) || pageCount == 0) {
            List<Byte> cosChannelData = cosChannel(dataFiled);
            result.add(listToArray(cosChannelData));
        } else {
            if (yushu > 0) pageCount++;
            result.add(cosChannel((byte) 0x80, (byte) pageCount, dataFiled.subList(0, 15)));

            int dataByteCount = 15;
            for (int i = 1; i < pageCount; i++) {
                if (i == pageCount - 1) {
                    if (yushu != 0) dataByteCount = yushu;
                }
                result.add(cosChannel((byte) 0x00, (byte) (i + 1), dataFiled.subList(i * 15, (i * 15) + dataByteCount)));
                dataByteCount = 15;
            }
        }
        return result;
    }

    /***
     * 构建COS通道报文
     * @param tlvCosData
     * @return
     */
    private List<Byte> cosChannel(List<Byte> tlvCosData) {
        // Single-frame form: index byte 0x80 and count 1 are fixed, so callers only use it when
        // the data fits one frame.
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x50);//包头（1byte）：数值50；
        list.add((byte) 0x80);//包索引号：其中一包时置为0X80，
        //多包时:首包置为：0X80第二包置为：0X01第三包置为：0X02
        list.add((byte) 0x01);

        int dataLength = tlvCosData.size();
        // Equivalent to casting the length to a byte: 13 becomes "d", padded to "0d", and decodes
        // to 0x0D.
        byte bL = (byte) Integer.decode("0x" + String.format("%2s", Integer.toHexString(dataLength)).replace(' ', '0')).intValue();
        list.add(bL);//包长度（1byte）：不含分包头的通信报文的长度；

        // The data follows the 4-byte header directly; the check byte then covers header and data.
        list.addAll(tlvCosData);

        list.add(this.Get_CheckXor(list));//帧校验（1byte）：前面字节的异或值

        String outCMD = "";
        for (int i = 0; i < list.size(); i++) {
            outCMD += HexConvert.byte2Hex(list.get(i)) + " ";
        }
        System.out.println("outCMD=" + outCMD);

        return list;
    }

    /**
     * Frame for multi-frame sends: pageType is 0x80 on the first frame and 0x00 on the others. Its
     * log prints signed decimal values, unlike the hex log of the single-frame form.
     */
    private byte[] cosChannel(byte pageType, byte pageCountOrNo, List<Byte> tlvCosData) {
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x50);//包头（1byte）：数值50；
        list.add(pageType);//包索引号：其中一包时置为0X80，
        //多包时:首包置为：0X80第二包置为：0X01第三包置为：0X02
        list.add(pageCountOrNo);//首包为总包数，其余为包序号

        int dataLength = tlvCosData.size();
        byte bL = (byte) Integer.decode("0x" + String.format("%2s", Integer.toHexString(dataLength)).replace(' ', '0')).intValue();
        list.add(bL);//包长度（1byte）：不含分包头的通信报文的长度；

        list.addAll(tlvCosData);

        list.add(this.Get_CheckXor(list));//帧校验（1byte）：前面字节的异或值

        String outCMD = "";
        for (int i = 0; i < list.size(); i++) {
            outCMD += String.valueOf(list.get(i)) + " ";
        }
        System.out.println("outCMD=" + outCMD);
        return listToArray(list);
    }

    /***
     * 构建数据域报文
     * @param cosData
     * @return
     */
    private List<Byte> dataField(List<Byte> cosData) {
        // Prefixes the data with 82 10 and a two-byte length, low byte first. Example: 9 bytes of
        // cosData give 82 10 09 00 followed by those bytes.
        List<Byte> result = new ArrayList<Byte>();
        result.add((byte) 0x82);
        result.add((byte) 0x10); //联动卡：0X00    OBU:0X10
        result.addAll(int22Bytes(cosData.size()));
        result.addAll(cosData);
        return result;
    }

    /**
     * Wraps the command twice: an element 01 with the command length, inside an element 80 with
     * its own length. Example: a 5-byte command gives 80 07 01 05 and the five bytes.
     */
    private List<Byte> cosData(List<Byte> tpdu) {
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x80);

        List<Byte> tlvValue = new ArrayList<Byte>();
        tlvValue.add((byte) 0x01);
        tlvValue.addAll(getNLength(tpdu.size()));
        tlvValue.addAll(tpdu);

        list.addAll(getNLength(tlvValue.size()));
        list.addAll(tlvValue);
        return list;
    }

    /**
     * Lengths up to 0x80 take one byte, so 128 is written as the single byte 0x80;
     * ParseResponseCMD reads lengths with the same limit.
     */
    private List<Byte> getNLength(int length) {
        int standardLen = Integer.parseInt("80", 16);
        System.out.println("standardLen=" + standardLen);

        ArrayList<Byte> list = new ArrayList<Byte>();
        if (length <= standardLen) {
            // Pads the hex text to two digits: 5 becomes "05" and then the byte 0x05.
            list.add((hexStr2Bytes(String.format("%2s", Integer.toHexString(length)).replace(' ', '0')))[0]);
        } else {
            // Longer lengths get a marker byte, 0x80 plus the number of length bytes, then the
            // length itself, padded to whole bytes. Example: 300 gives 82 01 2C.
            String hexLen = Integer.toHexString(length);
            // A leading zero is added for an odd digit count, so hexStr2Bytes does not drop the
            // last digit.
            byte[] bLen = hexStr2Bytes(hexLen.length() % 2 == 0 ? hexLen : "0" + hexLen);
            list.add((byte) (bLen.length + standardLen));
            for (int i = 0; i < bLen.length; i++) {
                list.add(bLen[i]);
            }
        }

        return list;
    }

    /**
     * Unboxes element by element into a new array of the same order and size.
     */
    private byte[] listToArray(List<Byte> list) {
        byte[] result = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i);
        }

        return result;
    }

    /***
     * hexString的字符串转Byte数组
     *
     * @param src
     * @return
     */
    private byte[] hexStr2Bytes(String src) {
        // Spaces are removed and letters upper-cased first; iLen is half the remaining length, so
        // an odd trailing digit is dropped, e.g. "ABC" gives the single byte 0xAB.
        src = src.trim().replace(" ", "").toUpperCase(Locale.US);

        int iLen = src.length() / 2;
        byte[] ret = new byte[iLen];

        for (int i = 0; i < iLen; i++) {
            int m = i * 2 + 1;
            int n = m + 1;
            // Integer.decode reads the two digits as hex; a non-hex character throws
            // NumberFormatException to the caller.
            int intVal = Integer.decode("0x" + src.substring(i * 2, m) + src.substring(m, n));
            ret[i] = (byte) (intVal & 0xFF);
        }
        return ret;
    }

    /***
     * 电子钱包圈存初始化
     *
     * @return
     */
    private List<Byte> QCInit(int money, String hexTermNo) {
        // Five header bytes and 0x01, then the amount in four bytes most significant first, the
        // terminal number bytes, and 0x10. Example: 10000 is added as 00 00 27 10.
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x80);
        list.add((byte) 0x50);
        list.add((byte) 0x00);
        list.add((byte) 0x02);
        list.add((byte) 0x0B);
        list.add((byte) 0x01);

        byte[] moneyBs = int2byte4(money);
        String output = "";
        // int2byte4 yields the low byte first, so walking it backwards adds the bytes most
        // significant first.
        for (int i = (moneyBs.length - 1); i >= 0; i--) {
            list.add(moneyBs[i]);
            output += HexConvert.byte2Hex(moneyBs[i]) + ",";
        }
        System.out.println("充值金额：" + output);

        // If hexTermNo is 12 hex digits, the command is 17 bytes long.
        byte[] termNoBs = HexConvert.hex2Bytes(hexTermNo);
        for (int i = 0; i < termNoBs.length; i++) {
            list.add(termNoBs[i]);
        }

        list.add((byte) 0x10);
        return list;
    }

    /***
     * 获取余额指令
     *
     * @return
     */
    public List<Byte> getBalance() {
        // Public, and the only command list here built as a plain List rather than ArrayList.
        List<Byte> result = new ArrayList<Byte>();
        result.add((byte) 0x80);
        result.add((byte) 0x5C);
        result.add((byte) 0x00);
        result.add((byte) 0x02);
        result.add((byte) 0x04);
        return result;
    }

    /***
     * 圈存
     *
     * @return
     */
    private List<Byte> QC(String termDate, String termTime, String mac2) {
        // Five header bytes, then the date and time bytes, then MAC2, then 0x04.
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x80);
        list.add((byte) 0x52);
        list.add((byte) 0x00);
        list.add((byte) 0x00);
        list.add((byte) 0x0B);

        // Date and time go through hexStr2Bytes, which drops an odd trailing digit; MAC2 goes
        // through HexConvert.hex2Bytes instead.
        byte[] termDateBs = hexStr2Bytes(termDate);
        byte[] termTimeBs = hexStr2Bytes(termTime);
        for (int i = 0; i < termDateBs.length; i++) {
            list.add(termDateBs[i]);
        }
        for (int i = 0; i < termTimeBs.length; i++) {
            list.add(termTimeBs[i]);
        }

        byte[] mac2Bs = HexConvert.hex2Bytes(mac2);
        for (int i = 0; i < mac2Bs.length; i++) {
            list.add(mac2Bs[i]);
        }

        list.add((byte) 0x04);
        return list;
    }

    /**
     * Low byte first. Example: 10000 gives 10 27 00 00.
     */
    private byte[] int2byte4(int res) {
        byte[] targets = new byte[4];

        targets[0] = (byte) (res & 0xff);// 最低位
        targets[1] = (byte) ((res >> 8) & 0xff);// 次低位
        targets[2] = (byte) ((res >> 16) & 0xff);// 次高位
        targets[3] = (byte) (res >>> 24);// 最高位,无符号右移。
        return targets;
    }

    /**
     * Reads four bytes low byte first; the mask and shifts keep sign bits of the lower bytes out
     * of the result. Example: 10 27 00 00 gives 10000.
     */
    public int byte42int(byte[] res) {
        // 一个byte数据左移24位变成0xaa000000，再右移8位变成0x00aa0000
        return (res[0] & 0xff) | ((res[1] << 8) & 0xff00) // | 表示按位或
                | ((res[2] << 24) >>> 8) | (res[3] << 24);
    }

    /**
     * Same assembly as byte42int on a list of bytes; the balance case reverses its bytes first so
     * they are read most significant first.
     */
    public int listByte42int(List<Byte> res) {
        // 一个byte数据左移24位变成0xaa000000，再右移8位变成0x00aa0000
        return (res.get(0) & 0xff) | ((res.get(1) << 8) & 0xff00) // | 表示按位或
                | ((res.get(2) << 24) >>> 8) | (res.get(3) << 24);
    }
    /**
     * Low byte first and only the low 16 bits: 300 gives 2C 01, and 65536 gives 00 00.
     */
    public List<Byte> int22Bytes(int data) {
        List<Byte> bytes = new ArrayList<Byte>();
        bytes.add((byte) (data & 0xff));
        bytes.add((byte) ((0xff00 & data) >> 8));
        return bytes;
    }

    /**
     * XOR of every byte in the list; an empty list throws IndexOutOfBoundsException on get(0).
     */
    public byte Get_CheckXor(List<Byte> temp) {
        byte A = temp.get(0);
        for (int i = 1; i < temp.size(); i++) {
            A ^= temp.get(i);
        }
        return A;
    }

    /**
     * Two hex digits per byte, each followed by a space, so the result ends with a space.
     */
    public String BytesToHexString(byte[] data) {
        String initCMD = "";
        for (int i = 0; i < data.length; i++) {
            initCMD += HexConvert.byte2Hex(data[i]) + " ";
        }
        return initCMD;
    }

    //region 获取随机数
    private List<Byte> GetRandom() {
        // The 5-byte command becomes 13 bytes after dataField and goes out as one frame.
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x00);
        list.add((byte) 0x84);
        list.add((byte) 0x00);
        list.add((byte) 0x00);
        list.add((byte) 0x04);
        return list;
    }

    //获取随机数指令
    public List<byte[]> totalGetRandomCMD() {
        List<Byte> tpdu = GetRandom();
        return totalCommonCMD(tpdu);
    }

    //公用方法
    private List<byte[]> totalCommonCMD(List<Byte> tpdu) {
        // Shared splitting for most builders here, with the same rules as the explicit copies
        // above: up to 15 bytes make one frame, more make 15-byte frames plus a remainder frame.
        List<Byte> cosData = cosData(tpdu);
        List<Byte> dataFiled = dataField(cosData);

        int pageCount = dataFiled.size() / 15;
        int yushu = dataFiled.size() % 15;
        List<byte[]> result = new ArrayList<byte[]>();
        if ((pageCount == 1 && yushu == 0) || pageCount == 0) {
            List<Byte> cosChannelData = cosChannel(dataFiled);
            result.add(listToArray(cosChannelData));
        } else {
            if (yushu > 0) pageCount++;
            result.add(cosChannel((byte) 0x80, (byte) pageCount, dataFiled.subList(0, 15)));

            int dataByteCount = 15;
            for (int i = 1; i < pageCount; i++) {
                if (i == pageCount - 1) {
                    if (yushu != 0) dataByteCount = yushu;
                }
                result.add(cosChannel((byte) 0x00, (byte) (i + 1), dataFiled.subList(i * 15, (i * 15) + dataByteCount)));
                dataByteCount = 15;
            }
        }

        return result;
    }
    //endregion

    //region 选择OBU DF01目录
    private List<Byte> SelectOBUDF01Dir() {
        // Seven bytes, like QCSelectFile, so after dataField it fills exactly one 15-byte frame.
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x00);
        list.add((byte) 0xA4);
        list.add((byte) 0x00);
        list.add((byte) 0x00);
        list.add((byte) 0x02);
        list.add((byte) 0xDF);
        list.add((byte) 0x01);
        return list;
    }

    public List<byte[]> totalSelOBUDF01DirCMD() {
        List<Byte> tpdu = SelectOBUDF01Dir();
        return totalCommonCMD(tpdu);
    }
    //endregion

    //region 选择MF目录
    private List<Byte> SelectOBUMFDir() {
        // Also seven bytes, so it goes out as a single frame.
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x00);
        list.add((byte) 0xA4);
        list.add((byte) 0x00);
        list.add((byte) 0x00);
        list.add((byte) 0x00);
        list.add((byte) 0x3F);
        list.add((byte) 0x00);
        return list;
    }

    public List<byte[]> totalSelOBUMFDirCMD() {
        List<Byte> tpdu = SelectOBUMFDir();
        return totalCommonCMD(tpdu);
    }
    //endregion

    //region 读取OBU系统信息 00B08100
    private List<Byte> ReadOBUSystemInfo() {
        // The 5-byte read command goes out as a single frame.
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x00);
        list.add((byte) 0xB0);
        list.add((byte) 0x81);
        list.add((byte) 0x00);
        list.add((byte) 0x1B);
        return list;
    }

    public List<byte[]> totalOBUSysInfoCMD() {
        List<Byte> tpdu = ReadOBUSystemInfo();
        return totalCommonCMD(tpdu);
    }
    //endregion

    //region 写OBU系统文件
    public List<Byte> WriteOBUSysFile(OBUSystemFile obuSysFile) {
        // Only the field bytes are concatenated, in getter order, with no command header; the
        // result is passed to totalCommonCMD as the command bytes.
        ArrayList<Byte> list = new ArrayList<Byte>();
        byte[] fieldBs = HexConvert.hex2Bytes(obuSysFile.getContractProvider());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(obuSysFile.getContractType());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(obuSysFile.getContractVersion());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(obuSysFile.getContractSN());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(obuSysFile.getContractSignedDate());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(obuSysFile.getContractExpiredDate());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(obuSysFile.getRemovalState());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }
        return list;
    }

    public List<byte[]> totalWriteOBUSysFileCMD(OBUSystemFile obuSysFile) {
        List<Byte> tpdu = WriteOBUSysFile(obuSysFile);
        return totalCommonCMD(tpdu);
    }
    //endregion

    //region 写OBU车辆信息
    public List<Byte> WriteOBUVehicleFile(OBUVehicleFile obuVehFile) {
        // Field bytes concatenated in getter order with no header; each field is as long as its
        // hex text gives.
        ArrayList<Byte> list = new ArrayList<Byte>();
        byte[] fieldBs = HexConvert.hex2Bytes(obuVehFile.getPlateNo());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(obuVehFile.getPlateColor());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(obuVehFile.getVehicleType());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(obuVehFile.getVehicleUserType());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(obuVehFile.getVehicleLength());
        // Pads the length field to two bytes: "5A" becomes 00 5A. An empty value adds just one 00
        // byte.
        if (fieldBs.length < 2) list.add((byte) 0x00);
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(obuVehFile.getVehicleWidth());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(obuVehFile.getVehicleHight());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(obuVehFile.getWheelCount());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(obuVehFile.getAxleCount());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(obuVehFile.getWheelBase());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(obuVehFile.getSeatCount());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(obuVehFile.getVehicleDesc());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(obuVehFile.getEngineNo());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }
        return list;
    }

    public List<byte[]> totalWriteOBUVehicleFileCMD(OBUVehicleFile obuVehicleFile) {
        List<Byte> tpdu = WriteOBUVehicleFile(obuVehicleFile);
        return totalCommonCMD(tpdu);
    }
    //endregion

    //region 选择用户卡主目录-
    private List<Byte> SelectCardMFDir() {
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x00);
        list.add((byte) 0xA4);
        list.add((byte) 0x04);
        list.add((byte) 0x00);
        list.add((byte) 0x02);
        list.add((byte) 0x3F);
        list.add((byte) 0x00);
        return list;
    }

    public List<byte[]> totalSelCardMFDirCMD() {
        List<Byte> tpdu = SelectCardMFDir();
        return totalCommonCMD(tpdu);
    }

    //endregion

    //region 读卡16文件
    private List<Byte> ReadCard16File() {
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x00);
        list.add((byte) 0xB0);
        list.add((byte) 0x96);
        list.add((byte) 0x00);
        list.add((byte) 0x37);
        return list;
    }

    public List<byte[]> totalReadCard16FileCMD() {
        List<Byte> tpdu = ReadCard16File();
        return totalCommonCMD(tpdu);
    }

    //endregion

    //region 写ETC卡16文件

    /**
     * 写ETC卡16文件，客户姓名最多取20字节
     *
     * @param cardFile
     * @return
     */
    private List<Byte> WriteCard16File(ETCCard16File cardFile) {
        // Caps the name at 20 bytes; a shorter name is written as it is, with no padding.
        int count = 20;
        ArrayList<Byte> list = new ArrayList<Byte>();
        byte[] fieldBs = HexConvert.hex2Bytes(cardFile.getCardholderID());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(cardFile.getStaffID());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(cardFile.getCustomerName());
        // count starts at 20 and drops to the name length when that is shorter, so the loop below
        // never reads past the array.
        if (fieldBs.length <= count) count = fieldBs.length;
        for (int i = 0; i < count; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(cardFile.getCustomerIDNo());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(cardFile.getCustomerIDType());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }
        return list;
    }

    public List<byte[]> totalWriteCard16FileCMD(ETCCard16File file) {
        List<Byte> tpdu = WriteCard16File(file);
        return totalCommonCMD(tpdu);
    }

    //endregion

    //region 写15文件

    private List<Byte> WriteCard15File(ETCCard15File cardFile) {
        // Field bytes concatenated in getter order with no header, passed to totalCommonCMD like
        // the other file writers.
        ArrayList<Byte> list = new ArrayList<Byte>();
        byte[] fieldBs = HexConvert.hex2Bytes(cardFile.getContractSN());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(cardFile.getCardType());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(cardFile.getCardVersion());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(cardFile.getCardNetNo());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(cardFile.getCardInternalNo());
        // Pads the internal number to two bytes the same way as the vehicle length: "07" becomes
        // 00 07.
        if (fieldBs.length < 2) list.add((byte) 0x00);
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(cardFile.getStartUseDate());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(cardFile.getExpireDate());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(cardFile.getPlateNo());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(cardFile.getUserType());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(cardFile.getPlateColor());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }

        fieldBs = HexConvert.hex2Bytes(cardFile.getVehicleType());
        for (int i = 0; i < fieldBs.length; i++) {
            list.add(fieldBs[i]);
        }
        return list;
    }

    public List<byte[]> totalWriteCard15FileCMD(ETCCard15File file) {
        List<Byte> tpdu = WriteCard15File(file);
        return totalCommonCMD(tpdu);
    }
    //endregion

    private boolean _IF_Protect_DataInCache = false;
}
