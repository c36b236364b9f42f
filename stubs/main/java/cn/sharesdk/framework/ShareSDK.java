/*
 * Stand-in for ShareSDK (cn.sharesdk), a sign-in and sharing service no registry serves: only the
 * members the app calls. Nothing is ever authorised here: a platform has no valid sign-in and no
 * user data, and asking it for the user reports an error to the PlatformActionListener.
 */
package cn.sharesdk.framework;

import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {

	/** The platform of that name, or null for a platform the app does not use. */
	public static Platform getPlatform(String name) {
		return Wechat.NAME.equals(name) ? new Wechat() : null;
	}
}
