/*
 * Plain mutable holder for a medal: an int drawable value, an ownership flag, a name and an image
 * path, each read and written through a plain getter and setter.
 */
package com.zalvavex.phone.run.bean;

public class Medal {
	private int imageDrawable;
	private boolean isMine;
	private String medalname;
	private String imgpath;
	
	public int getImageDrawable() {
		return imageDrawable;
	}
	
	public void setImageDrawable(int imageDrawable) {
		this.imageDrawable = imageDrawable;
	}
	
	public boolean isMine() {
		return isMine;
	}
	
	public void setMine(boolean isMine) {
		this.isMine = isMine;
	}
	
	public String getMedalname() {
		return medalname;
	}
	
	public void setMedalname(String medalname) {
		this.medalname = medalname;
	}
	
	public String getImgpath() {
		return imgpath;
	}
	
	public void setImgpath(String imgpath) {
		this.imgpath = imgpath;
	}


	
}
