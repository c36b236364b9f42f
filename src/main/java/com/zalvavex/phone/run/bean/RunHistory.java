/*
 * Holds one day's run record as plain fields, with no logic of its own.
 */
package com.zalvavex.phone.run.bean;

/** 计划中一天的运动记录 **/
public class RunHistory {

	private int id;
	private String title;
	/**
	 * time, distance and heat are held as strings, so this class does no parsing or unit
	 * conversion.
	 */
	private String time;
	private String distance;
	private String heat;
	private boolean run;
	private boolean complete;


	/**
	 * id has a setter but no getter, so it cannot be read back through this class.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public String getHeat() {
		return heat;
	}

	public void setHeat(String heat) {
		this.heat = heat;
	}

	public boolean isRun() {
		return run;
	}

	public void setRun(boolean run) {
		this.run = run;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}
}
