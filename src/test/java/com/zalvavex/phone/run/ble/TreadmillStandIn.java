// Test stand-in, not app code: a treadmill on BLE (service FFF0, notify FFF1, write FFF2), played
// over Robolectric's Bluetooth shadows. It answers both protocols as BleUtil.checkCommand reads them.
package com.zalvavex.phone.run.ble;

import java.util.ArrayList;
import java.util.List;

/**
 * A treadmill: speeds in 0.1 km/h from MIN to MAX (above 12.7 km/h, so fast belts need an
 * unsigned byte), slopes 0..MAX_SLOPE. Its belt follows the last command the app writes:
 * protocol 1 "01 01 spd" / "04 01 slp"; protocol 2 "A9 01 01 spd x" and start/stop "A9 A3 01 1|0 x"
 * (start runs the belt at MIN). It answers the queries (P1 "09 01 01|02 00", P2 "A9 0A 01 00 A2")
 * with its limits and each P2 status frame "A9 A0 ..." with its belt speed "A9 E0 01 spd x".
 * The console (setBelt, key, fault) sends what the treadmill's own buttons send.
 */
public class TreadmillStandIn extends BleStandIn {
    public static final int MIN = 8;
    public static final int MAX = 200;
    public static final int MAX_SLOPE = 12;
    /** Every frame the app wrote, in order. */
    public final List<byte[]> frames = new ArrayList<>();
    private int belt = 0;
    private int slope = 0;
    private boolean p2 = true;

    /** A treadmill at this address (upper-case MAC) appears; the phone's Bluetooth is on. */
    public TreadmillStandIn(String address) {
        super(address, "Treadmill", BluetoothTreadmillService.UUID_TREADMILL_SERVICE,
                BluetoothTreadmillService.UUID_ISSC_CHAR_NX, BluetoothTreadmillService.UUID_ISSC_CHAR_TX);
    }

    /** Advertises its service (16-bit UUID FFF0) to every running scan. */
    public void advertise() {
        advertise(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xF0, (byte) 0xFF});
    }

    public int belt() {
        return belt;
    }

    public int slope() {
        return slope;
    }

    /** The speed buttons on the console: P1 reports it at once, P2 in the next status answer. */
    public void setBelt(int speed) {
        belt = speed;
        if (!p2) {
            send(new byte[]{(byte) 0xE0, 0x01, (byte) speed});
        }
    }

    /** A console key: 1 start, 2 stop, 3/4 speed +/-, 5/6 slope +/-. */
    public void key(int k) {
        send(p2 ? p2(0x05, k) : new byte[]{0x05, 0x01, (byte) k});
    }

    /** The treadmill reports a fault code (0 = none). */
    public void fault(int code) {
        send(p2 ? p2(0x03, code, 0) : new byte[]{0x03, 0x01, (byte) code});
    }

    @Override
    void received(byte[] f) {
        frames.add(f);
        p2 = f[0] == (byte) 0xA9;
        if (p2) {
            if (f[1] == 0x0A) {
                send(p2(0x0A, MIN, MAX, 0, MAX_SLOPE));
            } else if (f[1] == (byte) 0xA0) {
                send(p2(0xE0, belt));
            } else if (f[1] == 0x01) {
                belt = f[3] & 0xFF;
            } else if (f[1] == (byte) 0xA3) {
                belt = f[3] == 1 ? MIN : 0;
            }
        } else if (f[0] == 0x09) {
            send(f[2] == 1 ? new byte[]{0x09, 0x02, MIN, (byte) MAX} : new byte[]{0x09, 0x01, MAX_SLOPE});
        } else if (f[0] == 0x01) {
            belt = f[2] & 0xFF;
        } else if (f[0] == 0x04) {
            slope = f[2];
        }
    }

    /** A protocol 2 frame: A9 cmd len data... x, x the XOR of all bytes before it. */
    private static byte[] p2(int cmd, int... data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = (byte) 0xA9;
        frame[1] = (byte) cmd;
        frame[2] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            frame[3 + i] = (byte) data[i];
        }
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }
}
