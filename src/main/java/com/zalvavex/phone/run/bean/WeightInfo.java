/*
 * Carries one weight record as four strings filled through setters; id, date and weight have
 * getters, while time can only be set from outside.
 */
package com.zalvavex.phone.run.bean;

/** 一条体重记录 **/
public class WeightInfo {

	private String id;
	private String time;
	private String date;
	private String weight;


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}
}
