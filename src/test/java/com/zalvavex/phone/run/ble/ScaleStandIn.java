// Test stand-in, not app code: a body scale named "Body-Scale" on BLE (service FFE0, notify FFE1),
// played over Robolectric's Bluetooth shadows.
package com.zalvavex.phone.run.ble;

import java.nio.charset.StandardCharsets;

/**
 * A body scale. It sends a weight in its advertisement (manufacturer data, type FF) as the 7-byte
 * frame "4B 48 02 00 hi lo sum" or the 18-byte frame "5A 48 01 5A 50 00 00 hi lo battery 00 sum
 * ...", or advertises nothing readable, so that the app connects; once connected it sends the
 * 18-byte frame as a notification. The raw weight is kg*20 (BleUtil.getWeight halves it).
 */
public class ScaleStandIn extends BleStandIn {

    /** A scale at this address (upper-case MAC) appears; the phone's Bluetooth is on. */
    public ScaleStandIn(String address) {
        super(address, "Body-Scale", BluetoothScaleService.UUID_SCALE_SERVICE, BluetoothScaleService.UUID_SCALE_CHAR_NX, null);
    }

    /** Advertises the weight in the 7-byte frame. */
    public void advertise(float kg) {
        int raw = Math.round(kg * 20);
        byte[] f = {0x4B, 0x48, 0x02, 0x00, (byte) (raw >> 8), (byte) raw, 0};
        f[6] = (byte) (f[2] + f[3] + f[4] + f[5]);
        advertise(record(f));
    }

    /** Advertises the weight and battery (0-100) in the 18-byte frame. */
    public void advertise(float kg, int battery) {
        advertise(record(frame(kg, battery)));
    }

    /** Advertises no weight: the app connects to read it. */
    public void advertise() {
        advertise(record(new byte[]{0x00, 0x00}));
    }

    /** Sends the weight and battery to the connected app. */
    public void send(float kg, int battery) {
        send(frame(kg, battery));
    }

    @Override
    void received(byte[] frame) {
    }

    private static byte[] frame(float kg, int battery) {
        int raw = Math.round(kg * 20);
        byte[] f = {0x5A, 0x48, 0x01, 0x5A, 0x50, 0x00, 0x00, (byte) (raw >> 8), (byte) raw, (byte) battery,
                0x00, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 2; i <= 10; i++) {
            f[11] += f[i];
        }
        return f;
    }

    /** Flags, the name, then the manufacturer data. */
    private static byte[] record(byte[] data) {
        byte[] name = "Body-Scale".getBytes(StandardCharsets.US_ASCII);
        byte[] r = new byte[3 + 2 + name.length + 2 + data.length];
        r[0] = 2; r[1] = 0x01; r[2] = 0x06;
        r[3] = (byte) (name.length + 1); r[4] = 0x09;
        System.arraycopy(name, 0, r, 5, name.length);
        int i = 5 + name.length;
        r[i] = (byte) (data.length + 1); r[i + 1] = (byte) 0xFF;
        System.arraycopy(data, 0, r, i + 2, data.length);
        return r;
    }
}
