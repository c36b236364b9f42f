/*
 * Stand-in for ShareSDK (cn.sharesdk), a sign-in and sharing service no registry serves: only the
 * members the app calls. Asking a platform for the user authorises the account that a test or run has
 * set with Wechat.setAccount (nothing in the app sets one) and hands its data to the
 * PlatformActionListener; with none set, it reports an error there.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
