/*
 * Holds the loaded pilot list, which is created empty on first access so getList never returns
 * null, plus a rotation value.
 */
package com.dalnelio.irpilot;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of loaded pilots from xml files
 * 
 */
public class Config {
	private List<XmlConfig> list = null;
	private int rotation = 0;

	public List<XmlConfig> getList() {
		if (list == null) {
			list = new ArrayList<XmlConfig>();
		}
		return list;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

}
