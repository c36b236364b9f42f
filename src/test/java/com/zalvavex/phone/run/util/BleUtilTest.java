/*
 * Feeds hand-built protocol frames to BleUtil.checkCommand and checks what it writes into
 * GVariable's static fields and which broadcast it sends last. Because those fields are static,
 * @Before puts them back to a known state before each test. frame() appends the XOR checksum, so
 * each test only lists header, command, length and data. Covered are device info, a bad checksum,
 * a speed report, the start and stop keys, and a fault report.
 */
package com.zalvavex.phone.run.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zalvavex.phone.run.config.GVariable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Protocol-two frames: A9 cmd len data… x, x = XOR of the bytes before it. */
@RunWith(RobolectricTestRunner.class)
public class BleUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // Each test starts disconnected and idle, since GVariable's static fields outlive a single
        // test.
        GVariable.bluetoothLeService = null;
        GVariable.isConnected = GVariable.isRunning = GVariable.isCounting = GVariable.isOperationCmd = false;
        GVariable.cmdStartStop = GVariable.isReceiveSpeed = GVariable.isReceiveSlope = false;
        // speed 10 and MIN_SPEED 8 differ from the values the frames below carry, so a passing
        // assert shows the frame set the value.
        GVariable.speed = 10;
        GVariable.MIN_SPEED = 8;
        GVariable.runState = 0;
        GVariable.faultCode = 0;
    }

    /**
     * Copies the ints as bytes and appends their XOR; for (0xA9, 0xE0, 0x01, 150) the last byte is
     * 0xA9^0xE0 = 0x49, ^0x01 = 0x48, ^0x96 = 0xDE.
     */
    static byte[] frame(int... bytes) {
        byte[] f = new byte[bytes.length + 1];
        for (int i = 0; i < bytes.length; i++) {
            f[i] = (byte) bytes[i];
            f[bytes.length] ^= f[i];
        }
        return f;
    }

    private String lastAction() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Action of the most recent broadcast, or null when none was sent.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void deviceInfoConnectsAndSetsLimits() {
        BleUtil.checkCommand(app, frame(0xA9, 0x0A, 0x04, 10, 200, 0, 12));
        assertTrue(GVariable.isConnected && GVariable.isReceiveSpeed && GVariable.isReceiveSlope);
        assertEquals(10, GVariable.MIN_SPEED);
        assertEquals(200, GVariable.MAX_SPEED);
        assertEquals(12, GVariable.MAX_SLOPE);
    }

    @Test
    public void aFrameWithAWrongChecksumIsIgnored() {
        byte[] f = frame(0xA9, 0x0A, 0x04, 10, 200, 0, 12);
        // Index 7 is the checksum of this seven-byte body, so bumping it leaves the data as it was
        // but the XOR wrong.
        f[7]++;
        BleUtil.checkCommand(app, f);
        assertFalse(GVariable.isConnected);
    }

    @Test
    public void speedFromTheTreadmillAboveTwelvePointSevenKmh() {
        BleUtil.checkCommand(app, frame(0xA9, 0xE0, 0x01, 150));
        assertEquals(150, GVariable.speed);
        assertEquals(BleUtil.ACTION_RECEIVE_SPEED, lastAction());
    }

    @Test
    public void startKeyStartsTheCountdownAndStopKeyEndsTheRun() {
        // The test expects runState 32 after the start key and 160 after the stop key.
        BleUtil.checkCommand(app, frame(0xA9, 0x05, 0x01, 0x01));
        assertEquals(32, GVariable.runState);
        assertTrue(GVariable.cmdStartStop && GVariable.isCounting);
        assertEquals(BleUtil.ACTION_START_SWITCH, lastAction());

        // isRunning is set by hand so the stop key has a run to end.
        GVariable.isRunning = true;
        BleUtil.checkCommand(app, frame(0xA9, 0x05, 0x01, 0x02));
        assertFalse(GVariable.isRunning);
        assertEquals(160, GVariable.runState);
        assertEquals(BleUtil.ACTION_START_SWITCH_END, lastAction());
    }

    @Test
    public void aNewFaultStopsTheRun() {
        GVariable.isRunning = true;
        // The fault code, 4, is carried in the first data byte.
        BleUtil.checkCommand(app, frame(0xA9, 0x03, 0x02, 0x04, 0x00));
        assertEquals(4, GVariable.faultCode);
        assertFalse(GVariable.isRunning);
        assertEquals(BleUtil.ACTION_TREADMILL_ERROR, lastAction());
    }
}
