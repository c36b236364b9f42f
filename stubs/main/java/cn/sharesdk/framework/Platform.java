/*
 * Stand-in for ShareSDK (cn.sharesdk), a sign-in and sharing service no registry serves: only the
 * members the app calls. Nothing is ever authorised here: a platform has no valid sign-in and no
 * user data, and asking it for the user reports an error to the PlatformActionListener.
 */
package cn.sharesdk.framework;

public abstract class Platform {
	public static final int ACTION_USER_INFOR = 8;

	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	public abstract String getName();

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

	/** Asks for the user's data, which needs a sign-in this stand-in cannot give. */
	public void showUser(String account) {
		if (listener != null) {
			listener.onError(this, ACTION_USER_INFOR, new IllegalStateException(getName() + ": sign-in is not available"));
		}
	}

	public void removeAccount(boolean removeCookie) {
	}
}
