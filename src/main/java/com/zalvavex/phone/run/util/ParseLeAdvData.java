/*
 * Walks a BLE advertising record one length-prefixed structure at a time and returns a copy of the
 * data of the first structure whose type byte matches.
 */
package com.zalvavex.phone.run.util;

import java.util.Arrays;

/**
 * BLE 广播包解析：广播包由 [长度][类型][数据…] 结构依次组成。
 */
public class ParseLeAdvData {

	/**
	 * 第一个 adType 类型结构的数据部分（不含长度和类型字节），没有时返回 null
	 */
	public static byte[] adv_report_parse(short adType, byte[] scanRecord) {
		int i = 0;
		while (i + 1 < scanRecord.length) {
			int len = scanRecord[i] & 0xFF;
			// A zero length ends the record, and a structure that runs past the array stops the
			// walk, so a truncated record yields null.
			if (len == 0 || i + len >= scanRecord.length) {
				break;
			}
			if ((scanRecord[i + 1] & 0xFF) == (adType & 0xFF)) {
				// The data runs from after the type byte up to i + len: a structure with len 3 at
				// i = 0 gives bytes 2 and 3.
				return Arrays.copyOfRange(scanRecord, i + 2, i + 1 + len);
			}
			i += len + 1;
		}
		return null;
	}
}
