/*
 * Parcelable model of a running plan's details, so it can be passed between Android components
 * through a Parcel. Nearly every figure (calories, times, distances, day counts, difficulty) is
 * kept as a String and only the user count and day index are ints, so callers parse or format the
 * values themselves. The plan's steps live in planList, which starts as an empty list and is
 * written and read as a typed list of PlanStep. The Parcel constructor and writeToParcel must
 * handle the fields in exactly the same order and with the same types.
 */
package com.zalvavex.phone.run.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**跑步计划详情实体类**/
public class PlanDetail implements Parcelable{

	/** 计划id **/
	private String id;

	/** 计划名字 **/
	private String title;

	/** 计划简介 **/
	private String planTitle;

	/** 消耗卡路里占比 **/
	private String caloriePercent;

	/** 计划已消耗卡路里 **/
	private String consumeCalorie;

	/** 计划消耗的总卡路里 **/
	private String allCalorie;

	/** 累计停留时长 **/
	private String stopTime;

	/** 累计停留里程 **/
	private String stopDistance;

	/** 累计停留卡路里 **/
	private String stopCalorie;

	/** 计划内容累计时长 **/
	private String planTime;

	/** 计划内容累计距离 **/
	private String planDistance;

	/** 计划内容累计卡路里 **/
	private String planCalorie;

	/** 所有天数 **/
	private String allDays;

	/** 平均用时 **/
	private String avgTime;

	/** 难度系数 **/
	private String difficulty;

	/** 正在跑的人数 **/
	private int userNumber;

	/** 第N天计划 **/
	private int day;

	/** 背景url **/
	private String bgUrl;

	/** 是否正在跑 **/
	private String isRun;

	/** 跑步详情列表 **/
	private ArrayList<PlanStep> planList = new ArrayList<PlanStep>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPlanTitle() {
		return planTitle;
	}

	public void setPlanTitle(String planTitle) {
		this.planTitle = planTitle;
	}

	public String getCaloriePercent() {
		return caloriePercent;
	}

	public void setCaloriePercent(String caloriePercent) {
		this.caloriePercent = caloriePercent;
	}

	public String getConsumeCalorie() {
		return consumeCalorie;
	}

	public void setConsumeCalorie(String consumeCalorie) {
		this.consumeCalorie = consumeCalorie;
	}

	public String getAllCalorie() {
		return allCalorie;
	}

	public void setAllCalorie(String allCalorie) {
		this.allCalorie = allCalorie;
	}

	public String getStopTime() {
		return stopTime;
	}

	public void setStopTime(String stopTime) {
		this.stopTime = stopTime;
	}

	public String getStopDistance() {
		return stopDistance;
	}

	public void setStopDistance(String stopDistance) {
		this.stopDistance = stopDistance;
	}

	public String getStopCalorie() {
		return stopCalorie;
	}

	public void setStopCalorie(String stopCalorie) {
		this.stopCalorie = stopCalorie;
	}

	public String getPlanTime() {
		return planTime;
	}

	public void setPlanTime(String planTime) {
		this.planTime = planTime;
	}

	public String getPlanDistance() {
		return planDistance;
	}

	public void setPlanDistance(String planDistance) {
		this.planDistance = planDistance;
	}

	public String getPlanCalorie() {
		return planCalorie;
	}

	public void setPlanCalorie(String planCalorie) {
		this.planCalorie = planCalorie;
	}

	public String getAllDays() {
		return allDays;
	}

	public void setAllDays(String allDays) {
		this.allDays = allDays;
	}

	public String getAvgTime() {
		return avgTime;
	}

	public void setAvgTime(String avgTime) {
		this.avgTime = avgTime;
	}

	public String getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(String difficulty) {
		this.difficulty = difficulty;
	}

	public int getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(int userNumber) {
		this.userNumber = userNumber;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public String getBgUrl() {
		return bgUrl;
	}

	public void setBgUrl(String bgUrl) {
		this.bgUrl = bgUrl;
	}

	public String getIsRun() {
		return isRun;
	}

	public void setIsRun(String isRun) {
		this.isRun = isRun;
	}

	/**
	 * Returns the live list, not a copy, so callers that add or remove steps change this plan and
	 * what it later writes to a Parcel.
	 */
	public ArrayList<PlanStep> getPlanList() {
		return planList;
	}

	/**
	 * Replaces the list reference; writeToParcel then writes whichever list was set last.
	 */
	public void setPlanList(ArrayList<PlanStep> planList) {
		this.planList = planList;
	}

	/**
	 * Android calls this creator to rebuild plans from a Parcel; newArray only allocates a
	 * null-filled array of the given size.
	 */
	public static final Parcelable.Creator<PlanDetail> CREATOR = new Parcelable.Creator<PlanDetail>() {

		@Override
		public PlanDetail createFromParcel(Parcel source) {
			return new PlanDetail(source);
		}

		@Override
		public PlanDetail[] newArray(int size) {
			return new PlanDetail[size];
		}

	};

	/**
	 * Leaves every field null or zero except planList, which the field initializer has already
	 * made empty.
	 */
	public PlanDetail(){

	}

	/**
	 * Reads the fields in the order writeToParcel wrote them: fifteen strings, two ints, two more
	 * strings, then the step list. Moving, adding or dropping a read here without the matching
	 * write shifts every later value.
	 */
	public PlanDetail(Parcel in) {
		id = in.readString();
		title = in.readString();
		planTitle = in.readString();
		caloriePercent = in.readString();
		consumeCalorie = in.readString();
		allCalorie = in.readString();
		stopTime = in.readString();
		stopDistance = in.readString();
		stopCalorie = in.readString();
		planTime = in.readString();
		planDistance = in.readString();
		planCalorie = in.readString();
		allDays = in.readString();
		avgTime = in.readString();
		difficulty = in.readString();
		userNumber = in.readInt();
		day = in.readInt();
		bgUrl = in.readString();
		isRun = in.readString();

		// readTypedList fills the list that already exists, so it relies on the planList field
		// initializer having run before this constructor body.
		in.readTypedList(planList, PlanStep.CREATOR);

	}


	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}

	/**
	 * Writes the same order the Parcel constructor expects; for example userNumber must stay the
	 * first writeInt and day the second, or the two values swap on the receiving side.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(title);
		out.writeString(planTitle);
		out.writeString(caloriePercent);
		out.writeString(consumeCalorie);
		out.writeString(allCalorie);
		out.writeString(stopTime);
		out.writeString(stopDistance);
		out.writeString(stopCalorie);
		out.writeString(planTime);
		out.writeString(planDistance);
		out.writeString(planCalorie);
		out.writeString(allDays);
		out.writeString(avgTime);
		out.writeString(difficulty);
		out.writeInt(userNumber);
		out.writeInt(day);
		out.writeString(bgUrl);
		out.writeString(isRun);

		// Each PlanStep is written through its own writeToParcel, so PlanStep has to be Parcelable
		// and its CREATOR has to match its write order.
		out.writeTypedList(planList);
	}

}
