/*
 * Checks that totalQCInitCMD splits a load initialise for 1000 with terminal "010203040506" into
 * exactly two frames, and pins each frame's bytes as hex.
 */
package com.raldavel.cordova.ETCRechargePlugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class CMDHelperTest {
    @Test
    public void loadInitialiseGoesOutAsTwoFramesWithCountNumberAndCheck() {
        List<byte[]> frames = new CMDHelper().totalQCInitCMD(1000, "010203040506");

        assertEquals(2, frames.size());
        assertEquals("5080020F8210150080130111805000020B010001", HexConvert.bytes2Hex(frames.get(0)));
        assertEquals("5000020A0003E801020304050610A4", HexConvert.bytes2Hex(frames.get(1)));
    }
}
