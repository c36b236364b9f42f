/*
 * Holds one plan list entry as plain fields, together with a PlanDetail object.
 */
package com.zalvavex.phone.run.bean;

/** 跑步计划列表项 **/
public class SportsPlan {

	private String id;
	private String name;
	/**
	 * time, distance and calorie are kept as strings, while userNumber and days are kept as ints.
	 */
	private String time;
	private String distance;
	private String calorie;
	private String effect;
	private String url;
	private int userNumber;
	private int days;
	private PlanDetail planDetail;


	/**
	 * id, effect, userNumber and days have setters only, so they can be stored here but not read
	 * back through this class.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public void setEffect(String effect) {
		this.effect = effect;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUserNumber(int userNumber) {
		this.userNumber = userNumber;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public PlanDetail getPlanDetail() {
		return planDetail;
	}

	/**
	 * The detail object is stored by reference, so later changes made to it show through
	 * getPlanDetail.
	 */
	public void setPlanDetail(PlanDetail planDetail) {
		this.planDetail = planDetail;
	}
}
