/*
 * Stand-in for the phone's infrared emitter, a device that Robolectric does not have: without it
 * getSystemService("consumer_ir") returns null. This Robolectric shadow of ConsumerIrManager lets
 * the manager be built without the system service and keeps and prints every transmission.
 */
package com.dalnelio.irpilot;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ConsumerIrManager.class)
public class ShadowConsumerIrManager {

	/** Each transmission: the carrier frequency followed by the pattern. */
	public static final List<int[]> transmissions = new ArrayList<int[]>();

	@Implementation
	protected void __constructor__(Context context) {
	}

	@Implementation
	protected void transmit(int carrierFrequency, int[] pattern) {
		// Unlike the platform manager, which drives the emitter, this only keeps the frequency and
		// pattern and prints them.
		int[] sent = new int[pattern.length + 1];
		sent[0] = carrierFrequency;
		System.arraycopy(pattern, 0, sent, 1, pattern.length);
		synchronized (transmissions) {
			transmissions.add(sent);
		}
		System.out.println("IR transmit " + carrierFrequency + " Hz: " + Arrays.toString(pattern));
	}
}
