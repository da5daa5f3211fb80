/*
 * A labelled IR code: its display text, its code string and a flag for whether that code is hex.
 * It also has an on-screen position that stays at 0,0 until setPos is called.
 */
package com.dalnelio.irpilot;

public class IrCode {
	private String text;
	private String code;
	private boolean isHex = false;
	private float xPos = 0;
	private float yPos = 0;
	public IrCode(){}
	public IrCode(String text, String code, boolean isHex){
		this.text = text;
		this.code = code;
		this.isHex = isHex;
	}
	public String getText() {
		return text;
	}
	public String getCode() {
		return code;
	}
	
	public float getxPos() {
		return xPos;
	}
	public float getyPos() {
		return yPos;
	}
	public void setPos(float xPos, float yPos) {
		this.xPos = xPos;
		this.yPos = yPos;
	}
	public boolean isHex() {
		return isHex;
	}
}
