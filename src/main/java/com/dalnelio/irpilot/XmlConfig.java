/*
 * Mutable settings for one remote image: path, shift, scale, page, rotation and its LircConfig.
 * SetupView builds one Pilot per instance and matches pilots to configs by object identity, since
 * equals is not overridden here. It also reads page indirectly and writes scale.
 */
package com.dalnelio.irpilot;

public class XmlConfig {

	String imgPath = null;
	float shiftX = 0;			// shift from left
	float shiftY = 0;			// shift from top
	/**
	 * SetupView's pinch handling keeps this between 0.5 and 4.0.
	 */
	float scale = 1;
	/**
	 * Only pilots whose page equals ta's current page are drawn and hit-tested.
	 */
	int page=0;
	int rotation=0;
	LircConfig lc = null;
	
	public String getImgPath() {
		return imgPath;
	}
	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}
	public float getShiftX() {
		return shiftX;
	}
	public void setShiftX(float shiftX) {
		this.shiftX = shiftX;
	}
	public float getShiftY() {
		return shiftY;
	}
	public void setShiftY(float shiftY) {
		this.shiftY = shiftY;
	}
	public float getScale() {
		return scale;
	}
	public void setScale(float scale) {
		this.scale = scale;
	}
	public LircConfig getLc() {
		return lc;
	}
	public void setLc(LircConfig lc) {
		this.lc = lc;
	}
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public int getRotation() {
		return rotation;
	}
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	
}
