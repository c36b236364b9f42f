/*
 * Stand-in for ShareSDK (cn.sharesdk), a sign-in and sharing service no registry serves: only the
 * members the app calls. Asking a platform for the user authorises the account that a test or run has
 * set with Wechat.setAccount (nothing in the app sets one) and hands its data to the
 * PlatformActionListener; with none set, it reports an error there.
 */
package cn.sharesdk.framework;

import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {

	/** The platform of that name, or null for a platform the app does not use. */
	public static Platform getPlatform(String name) {
		return Wechat.NAME.equals(name) ? new Wechat() : null;
	}
}
