/*
 * Stand-in for ShareSDK (cn.sharesdk), a sign-in and sharing service no registry serves: only the
 * members the app calls. Asking a platform for the user authorises the account that a test or run has
 * set with Wechat.setAccount (nothing in the app sets one) and hands its data to the
 * PlatformActionListener; with none set, it reports an error there.
 */
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;

public class Wechat extends Platform {
	public static final String NAME = "Wechat";

	private static PlatformDb account;

	/** Sets the WeChat account that a sign-in authorises; null: none, and a sign-in fails. Only tests and runs call it. */
	public static void setAccount(PlatformDb user) {
		account = user;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected PlatformDb account() {
		return account;
	}
}
