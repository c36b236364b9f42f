/*
 * Holds one plan segment's three ints and carries them between components as a Parcelable.
 */
package com.zalvavex.phone.run.bean;

import android.os.Parcel;
import android.os.Parcelable;

/** 计划中的一段：时长（分钟）、速度（0.1 km/h）、坡度 **/
public class PlanStep implements Parcelable {

	private int time;
	/**
	 * In units of 0.1 km/h, a speed of 65 means 6.5 km/h.
	 */
	private int speed;
	private int slope;

	public PlanStep() {
	}

	/**
	 * Reads time, speed and slope in the order writeToParcel writes them; adding or reordering a
	 * field must change both methods.
	 */
	protected PlanStep(Parcel in) {
		time = in.readInt();
		speed = in.readInt();
		slope = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(time);
		dest.writeInt(speed);
		dest.writeInt(slope);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android rebuilds parcelled PlanStep objects through this static CREATOR.
	 */
	public static final Creator<PlanStep> CREATOR = new Creator<PlanStep>() {
		@Override
		public PlanStep createFromParcel(Parcel in) {
			return new PlanStep(in);
		}

		@Override
		public PlanStep[] newArray(int size) {
			return new PlanStep[size];
		}
	};

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getSlope() {
		return slope;
	}

	public void setSlope(int slope) {
		this.slope = slope;
	}
}
