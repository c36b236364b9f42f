/*
 * Stand-in for ShareSDK (cn.sharesdk), a sign-in and sharing service no registry serves: only the
 * members the app calls. Asking a platform for the user authorises the account that a test or run has
 * set with Wechat.setAccount (nothing in the app sets one) and hands its data to the
 * PlatformActionListener; with none set, it reports an error there.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {
	public static final int ACTION_USER_INFOR = 8;

	private PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	public abstract String getName();

	/** The account a sign-in on this platform authorises, or null when there is none. */
	protected abstract PlatformDb account();

	public boolean isAuthValid() {
		return false;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean disable) {
	}

	/** Signs in and hands the user's data to the listener, or reports an error when no account is set. */
	public void showUser(String account) {
		if (listener == null) {
			return;
		}
		PlatformDb user = account();
		if (user == null) {
			listener.onError(this, ACTION_USER_INFOR, new IllegalStateException(getName() + ": sign-in is not available"));
			return;
		}
		db = user;
		listener.onComplete(this, ACTION_USER_INFOR, new HashMap<String, Object>());
	}

	public void removeAccount(boolean removeCookie) {
	}
}
