/*
 * Holds one logged-in user's profile and run totals as plain strings, plus two static slots shared
 * by the whole process: sessionID for the login name and session for the current user object. Code
 * elsewhere builds an instance, fills it through the setters and publishes it with setSession, and
 * readers then reach it through getSession. Every numeric value (age, height, weight, distance,
 * calorie, bmi and the rest) stays a String. Callers therefore parse these values themselves and
 * must expect empty or non-numeric text.
 */
package com.zalvavex.phone.run.bean;

/** 登录用户信息，由 ApiUtil.parserUserInfo 填充 **/
public class UserSession {

	/**
	 * The token is kept with the profile, so it lasts as long as this instance stays the session.
	 */
	private String hkToken;
	private String userId;
	private String nickName;
	private String age;
	private String birthday;
	private String userImg;
	/**
	 * DataUtil.getHealth reads this value as centimetres and divides it by 100 to get metres.
	 */
	private String height;
	private String weight;
	private String gender;
	private String city;
	private String waistline;
	private String hipline;
	private String targetWeight;
	private String time;
	private String distance;
	private String calorie;
	private String bmi;
	private String userRank;
	private String password;
	private String phone;
	private String userSignature;
	private String levelNickName;
	/**
	 * This is false on a new instance until setLogin(true) is called.
	 */
	private boolean login;

	/** 登录用户名（手机号或邮箱） **/
	public static String sessionID;

	/** 当前登录用户，null 表示未登录 **/
	private static UserSession session;

	/**
	 * Returns the last instance given to setSession, and every caller in the process sees that
	 * same object. The public sessionID field beside it is separate, and setSession never touches
	 * it.
	 */
	public static UserSession getSession() {
		return session;
	}

	/**
	 * Replaces the process-wide user in one assignment, so the old instance is dropped whole and
	 * none of its fields are copied across.
	 */
	public static void setSession(UserSession userSession) {
		session = userSession;
	}

	public String getHkToken() {
		return hkToken;
	}

	public void setHkToken(String hkToken) {
		this.hkToken = hkToken;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getUserImg() {
		return userImg;
	}

	public void setUserImg(String userImg) {
		this.userImg = userImg;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getWaistline() {
		return waistline;
	}

	public void setWaistline(String waistline) {
		this.waistline = waistline;
	}

	public String getHipline() {
		return hipline;
	}

	public void setHipline(String hipline) {
		this.hipline = hipline;
	}

	public String getTargetWeight() {
		return targetWeight;
	}

	public void setTargetWeight(String targetWeight) {
		this.targetWeight = targetWeight;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getCalorie() {
		return calorie;
	}

	public void setCalorie(String calorie) {
		this.calorie = calorie;
	}

	public void setBmi(String bmi) {
		this.bmi = bmi;
	}

	public void setUserRank(String userRank) {
		this.userRank = userRank;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getUserSignature() {
		return userSignature;
	}

	public void setUserSignature(String userSignature) {
		this.userSignature = userSignature;
	}

	public String getLevelNickName() {
		return levelNickName;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}
}
