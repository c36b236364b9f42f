/*
 * Stand-in for ShareSDK (cn.sharesdk), a sign-in and sharing service no registry serves: only the
 * members the app calls. Asking a platform for the user authorises the account that a test or run has
 * set with Wechat.setAccount (nothing in the app sets one) and hands its data to the
 * PlatformActionListener; with none set, it reports an error there.
 */
package cn.sharesdk.framework;

/** The signed-in user's data: empty until a sign-in. */
public class PlatformDb {
	private final String userId;
	private final String userName;
	private final String userGender;
	private final String userIcon;

	public PlatformDb() {
		this(null, null, null, null);
	}

	/** A user's data; gender is "m" or "f". */
	public PlatformDb(String userId, String userName, String userGender, String userIcon) {
		this.userId = userId;
		this.userName = userName;
		this.userGender = userGender;
		this.userIcon = userIcon;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public String getUserGender() {
		return userGender;
	}
}
