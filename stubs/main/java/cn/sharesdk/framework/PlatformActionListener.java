/*
 * Stand-in for ShareSDK (cn.sharesdk), a sign-in and sharing service no registry serves: only the
 * members the app calls. Nothing is ever authorised here: a platform has no valid sign-in and no
 * user data, and asking it for the user reports an error to the PlatformActionListener.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
