/*
 * Mutable pair of public float coordinates, with no behaviour of its own.
 */
package com.dalnelio.irpilot;

/**
 * A point with float coordinates, on the screen or in a picture's 0..MAX_SIZE space.
 */
public class FPoint {
	public float x;
	public float y;

	public FPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
