package com.raldavel.cordova.ETCRechargePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A recharge as a web app runs it, against the stand-in reader; each answer is printed.
 * Start it with: mvn -B test -Dtest=ETCRechargeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ETCRechargeExample {
    @Test
    public void recharge() throws Exception {
        // Each action is called with the step number as its first argument, and that number comes
        // back as "step" in the reply. initDevice takes no step.
        ETCReaderStandIn reader = new ETCReaderStandIn("00:11:22:33:AA:BB", "ETC-READER");
        reader.balance = 10000;
        WebAppHost host = new WebAppHost();
        // Connect's callback is kept open, and every later reply arrives on it.
        host.next(host.exec("connect", "00:11:22:33:AA:BB"));
        host.command("initDevice");
        host.command("selectFile", 1);
        host.command("readCardNo", 2);
        host.command("getBalance", 3);
        host.command("selectFile", 4);
        host.command("verifyPIN", 5);
        host.command("qcInit", 6, 5000, "010203040506");
        host.command("qc", 7, "20261212", "080000", "1A2B3C4D");
        host.command("getBalance", 8);
        host.next(host.exec("getLastDevice"));
        host.next(host.exec("disconnect"));
        // Once disconnected, connect's callback gets its final error with the reason.
        host.next(host.connectId);
    }
}
