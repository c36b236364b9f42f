/*
 * createSecretKey builds a key from the fixed key string for the named algorithm. encryptToDES and
 * decryptByDES take that key, use DES in ECB mode with PKCS5 padding and carry data as lower-case
 * hex. Every failure, including a bad algorithm name, is rethrown as IllegalStateException.
 */
package com.zalvavex.phone.run.util;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 加解密（CryptManager 用）。密钥由固定的密钥串生成，所以同一密文在每次启动后都能解开；
 * 密文以十六进制表示，可直接放进 URL。
 */
public class CryptHelper {

	private static final String KEY = "zalvavex.run";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public SecretKey createSecretKey(String algorithm) {
		try {
			// DESKeySpec reads only the first 8 bytes of the key bytes.
			return SecretKeyFactory.getInstance(algorithm).generateSecret(new DESKeySpec(KEY.getBytes(UTF8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String encryptToDES(SecretKey key, String data) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			StringBuilder hex = new StringBuilder();
			// Padding always adds 1 to 8 bytes: 5 bytes of UTF-8 become one 8-byte block (16 hex
			// chars), and 8 bytes become 16 (32 hex chars).
			for (byte b : cipher.doFinal(data.getBytes(UTF8))) {
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String decryptByDES(SecretKey key, String data) {
		try {
			// Each byte comes from two hex chars. An odd trailing char is dropped, and a non-hex
			// pair throws, which surfaces as IllegalStateException.
			byte[] bytes = new byte[data.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(bytes), UTF8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
