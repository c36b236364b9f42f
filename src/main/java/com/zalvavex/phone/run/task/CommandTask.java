/*
 * Builds short byte frames for speed and slope and writes them to the Bluetooth LE service in
 * GVariable. A caller invokes the two methods repeatedly. Both read shared GVariable state:
 * connection, running, fault code, the isXieYiTwo flag and whether a reading has been received.
 * Both send zero while stopped or faulted. Until a reading arrives, each method alternates on its
 * own toggle field between a query frame and either a set frame or nothing, so one instance must
 * be kept across calls.
 */
package com.zalvavex.phone.run.task;

import com.zalvavex.phone.run.config.GVariable;

public class CommandTask {

	private static final String TAG = CommandTask.class.getSimpleName();

	/**
	 * Per-instance toggles that put the query frame on every second call while no reading has been
	 * received.
	 */
	private boolean querySpeed;
	private boolean querySlope;

	public CommandTask() {
		querySpeed = false;
		querySlope = false;
	}

	public void speed() {
		// This runs before the connection check, so isRuned is cleared whenever not running, even
		// while disconnected.
		if (!GVariable.isRunning) {
			GVariable.isRuned = false;
		}
		if (!GVariable.isConnected) {
			return;
		}
		// The cast keeps only the low 8 bits, so a speed of 300 would go out as 44.
		byte sendSpeed = (byte) GVariable.speed;
		if (!GVariable.isRunning || GVariable.faultCode != 0) {
			sendSpeed = 0;
		}

		if (GVariable.isXieYiTwo) {
			// With no speed reading yet, the query goes out on every second call and nothing is
			// sent on the others.
			if (!GVariable.isReceiveSpeed) {
				// 隔一次发送速度查询指令
				if (querySpeed) {
					querySpeed = false;
					byte check = (byte) 0xA2;
					byte[] speed = {(byte) 0xA9, 0x0A, 0x01, 0x00, check};
					if (GVariable.bluetoothLeService != null) {
						GVariable.bluetoothLeService.WriteValue(speed);
					}
				} else {
					querySpeed = true;
				}
			} else {
				// The last byte is the XOR of runState, 0x0a and speed; runState 1 and speed 5
				// give 1^10^5 = 14.
				byte cxt = (byte) ((byte) GVariable.runState ^ 0x0a ^ GVariable.speed);
				byte[] sendxt = {(byte) 0xA9, (byte) 0xA0, 0x03, (byte) GVariable.runState, (byte) GVariable.speed, 0x00, cxt};
				if (GVariable.bluetoothLeService != null) {
					GVariable.bluetoothLeService.WriteValue(sendxt);
				}
			}
		} else if (!GVariable.isReceiveSpeed) {
			// One call sends the four-byte query and the next sends the set frame, so the set
			// frame still goes out every other call.
			if (querySpeed) {
				querySpeed = false;
				byte[] speed = {0x09, 0x01, 0x01, 0x00};
				if (GVariable.bluetoothLeService != null) {
					GVariable.bluetoothLeService.WriteValue(speed);
				}
			} else {
				querySpeed = true;
				byte[] strvalue = {0x01, 0x01, sendSpeed};
				if (GVariable.bluetoothLeService != null) {
					GVariable.bluetoothLeService.WriteValue(strvalue);
				}
			}

		} else {
			// After a reading has been received, only the set frame is sent, on every call.
			byte[] strvalue = {0x01, 0x01, sendSpeed};
			if (GVariable.bluetoothLeService != null) {
				GVariable.bluetoothLeService.WriteValue(strvalue);
			}
		}

	}

	public void slope() {
		if (!GVariable.isConnected) {
			return;
		}
		byte sendSlope = (byte) GVariable.slope;
		if (!GVariable.isRunning || GVariable.faultCode != 0) {
			sendSlope = 0;
		}
		// Under isXieYiTwo no slope frame is written, whatever isReceiveSlope holds.
		if (GVariable.isXieYiTwo) {
			// 协议二不下发坡度指令
			if (!GVariable.isReceiveSlope) {
			}
		} else if (!GVariable.isReceiveSlope) {
			// Same alternation as speed: the query frame, then the set frame on the next call.
			if (querySlope) {
				querySlope = false;
				byte[] slope = {0x09, 0x01, 0x02, 0x00};
				if (GVariable.bluetoothLeService != null) {
					GVariable.bluetoothLeService.WriteValue(slope);
				}
			} else {
				querySlope = true;
				byte[] strvalue = {0x04, 0x01, sendSlope};
				if (GVariable.bluetoothLeService != null) {
					GVariable.bluetoothLeService.WriteValue(strvalue);
				}
			}
		} else {
			byte[] strvalue = {0x04, 0x01, sendSlope};
			if (GVariable.bluetoothLeService != null) {
				GVariable.bluetoothLeService.WriteValue(strvalue);
			}
		}

	}
}
