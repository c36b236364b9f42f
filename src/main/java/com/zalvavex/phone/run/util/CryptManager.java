/*
 * Builds and reads user tokens of the form userId#millis, encrypted with a DES key held in each
 * instance's key field. encrypt and decrypt both pass that field to CryptHelper.
 */
package com.zalvavex.phone.run.util;

import java.util.Date;

import javax.crypto.SecretKey;

public class CryptManager {

	private CryptHelper cryptHelper = new CryptHelper();
	/**
	 * The key is created when the instance is initialised, and every method here uses that same
	 * field.
	 */
	private SecretKey key = cryptHelper.createSecretKey("DES");
	
	public String encrypt(String sourceStr) {
		return cryptHelper.encryptToDES(key, sourceStr);
	}
	
	public String decrypt(String sourceStr) {
		return cryptHelper.decryptByDES(key, sourceStr);
	}
	
	public String produceUserToken(Long userId) {
		String str = userId + "#" + System.currentTimeMillis();
		return encrypt(str);
	}
	
	public String produceUserToken(String userId) {
		String str = userId + "#" + System.currentTimeMillis();
		return encrypt(str);
	}
	
	public String produceUserToken(Integer userId) {
		String str = userId + "#" + System.currentTimeMillis();
		return encrypt(str);
	}
	
	public Date getUserLoginTime(String msgToken) {
		Date date = null;
		if(msgToken != null) {
			// The decrypted text must split on '#' into exactly two parts, so a userId containing
			// '#' yields null, and a time part that is not a number makes parseLong throw.
			String[] keys = this.decrypt(msgToken).split("#");
			if(keys.length == 2) {
				long time = Long.parseLong(keys[1]);
				date = new Date(time);
			}
		}
		return date;
	}
	
	public String getUserId(String msgToken) {
		String userId = null;
		if(msgToken != null) {
			// Same split rule as getUserLoginTime, but only the first part is returned.
			String[] keys = this.decrypt(msgToken).split("#");
			if(keys.length == 2) {
				userId = keys[0];
			}
		}
		return userId;
	}
	
	/**
	 * Runs a sample token through encrypt and then decrypt and prints both results.
	 */
	public static void main(String[] args) {
		CryptManager cm = new CryptManager();
		String token = cm.encrypt("21193#" + System.currentTimeMillis());
		System.out.println(token);
		
		String str = cm.decrypt(token);
		System.out.println(str);
	}
}
