/*
 * Mutable holder for one image's placement: path, shift from the left and top, scale, rotation and
 * a LircConfig. It has plain getters and setters with no validation, and unlike XmlConfig it has
 * no page number.
 */
package com.dalnelio.irpilot;

public class WholeConfig {

	String imgPath = null;
	float shiftX = 0;			// shift from left
	float shiftY = 0;			// shift from top
	/**
	 * A scale of 1 leaves the image at its original size.
	 */
	float scale = 1;
	LircConfig lc = null;
	int rotation=0;
	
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
	public int getRotation() {
		return rotation;
	}
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

}
