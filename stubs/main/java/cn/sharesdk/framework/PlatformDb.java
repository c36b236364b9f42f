/*
 * Stand-in for ShareSDK (cn.sharesdk), a sign-in and sharing service no registry serves: only the
 * members the app calls. Nothing is ever authorised here: a platform has no valid sign-in and no
 * user data, and asking it for the user reports an error to the PlatformActionListener.
 */
package cn.sharesdk.framework;

/** The signed-in user's data: empty, since no sign-in happens. */
public class PlatformDb {

	public String getUserId() {
		return null;
	}

	public String getUserName() {
		return null;
	}

	public String getUserIcon() {
		return null;
	}

	public String getUserGender() {
		return null;
	}
}
