/*
 * Runs the plugin end to end under Robolectric through WebAppHost and the reader object, one test
 * per web-app job, then the frame rules. Each test first connects, because commands fail with
 * "读卡器未连接" until connect's callback reports OK. host.command checks that the command's own
 * callback is OK, then reads the reply from connect's callback.
 */
package com.raldavel.cordova.ETCRechargePlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ETCRechargePluginTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    private ETCReaderStandIn reader;
    private WebAppHost host;

    @Before
    public void setUp() {
        // A fresh reader and host for each test, so balances, files and fault settings never carry
        // over. The hex pieces placed in the card and OBU files here are what the read tests
        // expect back, so changing one side needs the other.
        reader = new ETCReaderStandIn(ADDRESS, "ETC-READER");
        reader.balance = 10000;
        reader.card0015 = HexConvert.hex2Bytes("00".repeat(10) + "1401" + "1234567890ABCDEF" + "00".repeat(23));
        reader.card0016 = HexConvert.hex2Bytes("0102" + "41".repeat(20) + "33".repeat(32) + "00");
        reader.obuSystemFile = HexConvert.hex2Bytes("C9BDB6AB00000000" + "01" + "02" + "1122334455667788"
                + "20260101" + "20360101" + "01");
        host = new WebAppHost();
    }

    private void connect() throws Exception {
        // The first result on connect's callback must keep the callback open; otherwise no reader
        // reply could arrive on it.
        PluginResult ready = host.next(host.exec("connect", ADDRESS));
        assertEquals(OK, ready.getStatus());
        assertTrue(ready.getKeepCallback());
    }

    private List<String> written(int type) {
        List<String> frames = new ArrayList<>();
        // Synchronized on the list because frames are added from the plugin's writing thread. Only
        // frames whose first byte is 0xA0 and whose fifth byte equals the given type are kept, for
        // example 0xF1 or 0xF2.
        synchronized (reader.written) {
            for (byte[] frame : reader.written) {
                if (frame[0] == (byte) 0xA0 && frame[4] == (byte) type) frames.add(HexConvert.bytes2Hex(frame));
            }
        }
        return frames;
    }

    //region one test a job
    @Test
    public void connectOpensTheLinkAndStoresTheDevice() throws Exception {
        // Before any connect the stored device is "". Afterwards it is the address and name joined
        // by "@".
        assertEquals("", host.next(host.exec("getLastDevice")).getStrMessage());
        connect();
        assertEquals(ADDRESS + "@ETC-READER", host.next(host.exec("getLastDevice")).getStrMessage());
    }

    @Test
    public void unmountedRemovableStorageKeepsTheLastDeviceInTheAppsOwnFiles() throws Exception {
        // With removable external storage unmounted, the device is still remembered, in
        // appRunConfig.properties under the app's own files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
        connect();
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "appRunConfig.properties").exists());
        assertEquals(ADDRESS + "@ETC-READER", host.next(host.exec("getLastDevice")).getStrMessage());
    }

    @Test
    public void disconnectEndsTheLinkOnConnectsCallback() throws Exception {
        connect();
        // disconnect answers OK on its own callback. Connect's callback receives ERROR with the
        // reason, and later commands are refused because the link is down.
        assertEquals(OK, host.next(host.exec("disconnect")).getStatus());
        PluginResult end = host.next(host.connectId);
        assertEquals(ERROR, end.getStatus());
        assertEquals("主动断开连接", end.getStrMessage());
        assertEquals("读卡器未连接", host.next(host.exec("getBalance", 3)).getStrMessage());
    }

    @Test
    public void readerDroppingTheLinkIsReportedOnConnectsCallback() throws Exception {
        connect();
        // A link drop from the reader's side reaches disconnect through the STATE_DISCONNECTED
        // callback.
        reader.dropLink();
        PluginResult end = host.next(host.connectId);
        assertEquals(ERROR, end.getStatus());
        assertEquals("读卡器已断开连接", end.getStrMessage());
    }

    @Test
    public void initDeviceAnswersStepZero() throws Exception {
        connect();
        // initDevice sends no step number; the reply still reports step "0".
        JSONObject reply = host.command("initDevice");
        assertEquals("0", reply.getString("step"));
        assertEquals("true", reply.getString("state"));
    }

    @Test
    public void selectingTheOBUDirectoryIsAnsweredFromTheOBU() throws Exception {
        connect();
        // The step passed as args[0] comes back unchanged in the reply's "step".
        JSONObject reply = host.command("selOBUMFDir", 11);
        assertEquals("11", reply.getString("step"));
        assertEquals("true", reply.getString("state"));
        assertEquals("正确执行", reply.getString("errMsg"));
    }

    @Test
    public void readCardNoGivesNetworkAndCardNumber() throws Exception {
        connect();
        JSONObject result = host.command("readCardNo", 2).getJSONObject("result");
        assertEquals("1401", result.getString("cardNetNo"));
        assertEquals("1234567890ABCDEF", result.getString("cardNo"));
    }

    @Test
    public void getBalanceGivesYuan() throws Exception {
        connect();
        // A balance of 10000 is shown as "100.00", that is, divided by 100 with two decimals.
        assertEquals("100.00", host.command("getBalance", 3).getString("result"));
    }

    @Test
    public void verifyPINSucceeds() throws Exception {
        connect();
        JSONObject reply = host.command("verifyPIN", 5);
        assertEquals("5", reply.getString("step"));
        assertEquals("true", reply.getString("state"));
    }

    @Test
    public void loadRaisesTheBalanceByTheAmount() throws Exception {
        connect();
        // Loading 2550 onto 10000 gives 12550, which the next getBalance shows as "125.50". qcInit
        // reports the balance before the load in its raw form, "10000".
        JSONObject init = host.command("qcInit", 6, 2550, "010203040506").getJSONObject("result");
        assertEquals("10000", init.getString("SysBeforeMoney"));
        assertEquals("0000", init.getString("OnlineSN"));
        assertEquals(8, init.getString("MAC1").length());
        JSONObject load = host.command("qc", 7, "20261212", "080000", "1A2B3C4D");
        assertEquals("true", load.getString("state"));
        assertEquals(8, load.getString("result").length());
        assertEquals("125.50", host.command("getBalance", 8).getString("result"));
    }

    @Test
    public void readCard16FileGivesItsFields() throws Exception {
        connect();
        JSONObject result = host.command("readCard16File", 22).getJSONObject("result");
        assertEquals("01", result.getString("cardholderID"));
        assertEquals("02", result.getString("staffID"));
        assertEquals("41".repeat(20), result.getString("customerName"));
        assertEquals("33".repeat(32), result.getString("customerIDNo"));
        assertEquals("00", result.getString("customerIDType"));
    }

    @Test
    public void writeCard15FileSucceeds() throws Exception {
        connect();
        // Each key must have a same-named setter on ETCCard15File, or fill rejects the command
        // before any frame is written.
        JSONObject file = new JSONObject().put("contractSN", "1122334455667788").put("cardType", "16")
                .put("cardVersion", "40").put("cardNetNo", "1401").put("cardInternalNo", "1234567890ABCDEF")
                .put("startUseDate", "20260101").put("expireDate", "20360101").put("plateNo", "41".repeat(12))
                .put("userType", "00").put("plateColor", "0000").put("vehicleType", "01");
        JSONObject reply = host.command("writeCard15File", 23, file);
        assertEquals("true", reply.getString("state"));
        assertEquals("", reply.getString("result"));
    }

    @Test
    public void writeCard16FileSucceeds() throws Exception {
        connect();
        JSONObject file = new JSONObject().put("cardholderID", "00").put("staffID", "00")
                .put("customerName", "41".repeat(24)).put("customerIDNo", "33".repeat(32)).put("customerIDType", "00");
        assertEquals("true", host.command("writeCard16File", 24, file).getString("state"));
    }

    @Test
    public void readOBUSysInfoGivesItsFields() throws Exception {
        connect();
        // Each OBU file test selects this directory first, before reading or writing.
        host.command("selOBUDF01Dir", 12);
        JSONObject result = host.command("readOBUSysInfo", 14).getJSONObject("result");
        assertEquals("C9BDB6AB00000000", result.getString("contractProvider"));
        assertEquals("1122334455667788", result.getString("contractSN"));
        assertEquals("20360101", result.getString("contractExpiredDate"));
        assertEquals("01", result.getString("removalState"));
    }

    @Test
    public void writeOBUSysFileSucceeds() throws Exception {
        connect();
        host.command("selOBUDF01Dir", 12);
        JSONObject file = new JSONObject().put("contractProvider", "C9BDB6AB00000000").put("contractType", "01")
                .put("contractVersion", "02").put("contractSN", "1122334455667788")
                .put("contractSignedDate", "20260101").put("contractExpiredDate", "20360101").put("removalState", "01");
        JSONObject reply = host.command("writeOBUSysFile", 15, file);
        assertEquals("15", reply.getString("step"));
        assertEquals("true", reply.getString("state"));
    }

    @Test
    public void writeOBUVehicleFileSucceeds() throws Exception {
        connect();
        host.command("selOBUDF01Dir", 12);
        JSONObject file = new JSONObject().put("plateNo", "41".repeat(12)).put("plateColor", "0000")
                .put("vehicleType", "01").put("vehicleUserType", "00").put("vehicleLength", "10")
                .put("vehicleWidth", "02").put("vehicleHight", "02").put("wheelCount", "04").put("axleCount", "02")
                .put("wheelBase", "0100").put("seatCount", "000005").put("vehicleDesc", "00".repeat(16))
                .put("engineNo", "00".repeat(16));
        JSONObject reply = host.command("writeOBUVehicleFile", 16, file);
        assertEquals("16", reply.getString("step"));
        assertEquals("true", reply.getString("state"));
    }

    @Test
    public void getRandomGivesFourBytes() throws Exception {
        connect();
        host.command("selOBUDF01Dir", 12);
        // The random value is eight hex digits, that is, four bytes.
        assertTrue(host.command("getRandom", 13).getJSONObject("result").getString("random").matches("[0-9A-F]{8}"));
    }
    //endregion

    //region the rules the jobs rest on
    @Test
    public void lostReplyFrameIsAskedForAgainAndTheReplyArrivesWhole() throws Exception {
        connect();
        // With reply frame 2 lost, the plugin asks for it once with an F2 built by
        // GetMissPackageCMD(2). It acknowledges the resent frame with the F1 from
        // GetResendResponseCMD(2), and the card number still arrives whole.
        reader.dropReplyFrame = 2;
        JSONObject result = host.command("readCardNo", 2).getJSONObject("result");
        assertEquals("1234567890ABCDEF", result.getString("cardNo"));
        assertEquals(HexConvert.bytes2Hex(new CMDHelper().GetMissPackageCMD((byte) 2)), written(0xF2).get(0));
        assertTrue(written(0xF1).contains(HexConvert.bytes2Hex(new CMDHelper().GetResendResponseCMD((byte) 2))));
    }

    @Test
    public void eachReplyWithABadFrameGetsTheF2RetriesAnew() throws Exception {
        connect();
        // The faults are set again before each of five replies. Every reply still completes, which
        // is the case the test name describes as F2 retries counted anew for each reply.
        for (int reply = 0; reply < 5; reply++) {
            reader.badCheckFrame = 3;
            reader.dropReplyFrame = 4;
            assertEquals("1234567890ABCDEF", host.command("readCardNo", 2).getJSONObject("result").getString("cardNo"));
        }
    }

    @Test
    public void badFrameSentAgainStopsTheF2RetriesAndTheReceiveTimeoutTakesOver() throws Exception {
        connect();
        // The command's own callback is still OK, since its frames went out. The link then ends on
        // connect's callback with the receive timeout's reason.
        reader.badCheckFrame = 2;
        reader.lostReplyFrame = 4;
        assertEquals(OK, host.next(host.exec("readCardNo", 2)).getStatus());
        assertEquals("长时间收不到读卡器数据", host.next(host.connectId).getStrMessage());
    }

    @Test
    public void requestFrameAskedAgainIsResentAndTheRestFollowsItsF1() throws Exception {
        connect();
        // The reader asks for request frame 2 again. Frames starting 0x50 0x00 are counted by
        // their third byte, so frame 2 appears twice and the last two sent are 2 then 3.
        reader.askRequestFrame = 2;
        assertEquals("true", host.command("verifyPIN", 5).getString("state"));
        List<Integer> numbers = new ArrayList<>();
        synchronized (reader.written) {
            for (byte[] frame : reader.written) if (frame[0] == 0x50 && frame[1] == 0x00) numbers.add((int) frame[2]);
        }
        assertEquals(List.of(2, 3), numbers.subList(numbers.size() - 2, numbers.size()));
        assertEquals(2, numbers.stream().filter(n -> n == 2).count());
    }

    @Test
    public void statusWordOtherThan9000GivesStateFalseWithItsText() throws Exception {
        connect();
        // Any status word other than 9000 gives state "false" and an empty result; errMsg carries
        // the status word's text.
        reader.statusWord = "6985";
        JSONObject reply = host.command("readCardNo", 2);
        assertEquals("false", reply.getString("state"));
        assertEquals("", reply.getString("result"));
        assertEquals("使用条件不满足", reply.getString("errMsg"));
    }

    @Test
    public void silentReaderEndsTheLinkWithTheTimersReason() throws Exception {
        connect();
        // With no reply at all, timer 5 ends the link and reports "T5超时" on connect's callback.
        reader.silent = true;
        assertEquals(OK, host.next(host.exec("getBalance", 3)).getStatus());
        PluginResult end = host.next(host.connectId);
        assertEquals(ERROR, end.getStatus());
        assertEquals("T5超时", end.getStrMessage());
    }

    @Test
    public void twoCommandsInARowBothCompleteOnOneLink() throws Exception {
        // Repeating a command on one link must work, so nothing left from the first reply may
        // block the second.
        connect();
        assertEquals("100.00", host.command("getBalance", 3).getString("result"));
        assertEquals("100.00", host.command("getBalance", 3).getString("result"));
        assertEquals("true", host.command("selectFile", 1).getString("state"));
    }
    //endregion
}
