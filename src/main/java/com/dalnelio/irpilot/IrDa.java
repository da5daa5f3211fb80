/*
 * Sends IR codes through the device's IR hardware. Before KitKat it gets a vendor system service
 * named "irda" and finds its send method by reflection. From KitKat on it uses ConsumerIrManager
 * instead. The constructor picks the path once, and irSend takes the same version branch on every
 * call and swallows any failure.
 */
package com.dalnelio.irpilot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.os.Build;

import java.lang.reflect.Method;

public class IrDa {

	private Activity activity;
	private ConsumerIrManager mCIR;
	private Object irdaService;
	private Method irWrite = null;
	private Method irRead = null;
	/**
	 * False only when the pre-KitKat service lookup throws; the KitKat path always sets it to
	 * true.
	 */
	boolean isOK = false;

	private Class irdaClass;

	public IrDa(Activity activity) {
		this.activity = activity;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// vendor specific irda service, accessed by reflection
			String sendMethodName = "write_irsend";
			String readMethodName = "read_irsend";
			try {
				irdaService = activity.getSystemService("irda");
				irdaClass = irdaService.getClass();
				for (Method mth : irdaClass.getDeclaredMethods()) {
					if (sendMethodName.equals(mth.getName())) {
						irWrite = mth;
					}
					if (readMethodName.equals(mth.getName())) {
						irRead = mth;
					}
				}
			} catch (Exception e) {
				return;
			}
		} else {
			irInit4KitKat();
		}
		isOK = true;
	}

	public boolean isOK() {
		return isOK;
	}

	@SuppressLint("InlinedApi")
	private void irInit4KitKat() {
		mCIR = (ConsumerIrManager) activity.getSystemService(Context.CONSUMER_IR_SERVICE);
	}

	private void irSend4Kitkat(String data) {

		// first value is the carrier frequency, the rest is the pattern
		String[] values = data.split(",");
		// For example, "38000,100,200" gives carrier 38000 and pattern {100, 200}. A value that is
		// not a number throws NumberFormatException, which irSend catches.
		int[] pattern = new int[values.length - 1];
		for (int i = 0; i < pattern.length; i++) {
			pattern[i] = Integer.parseInt(values[i + 1]);
		}

		// Each send starts a new thread for the transmit, so it runs off the caller's thread.
		IrThreadKT ith = new IrThreadKT(mCIR, Integer.parseInt(values[0]), pattern);
		ith.start();

	}

	@SuppressLint("NewApi")
	public class IrThreadKT extends Thread {

		ConsumerIrManager mCIR;
		int carrier;
		int[] pattern;

		public IrThreadKT(ConsumerIrManager mCIR, int carrier, int[] pattern) {
			this.mCIR = mCIR;
			this.carrier = carrier;
			this.pattern = pattern;
		}

		// A missing IR service or a rejected pattern fails here silently, as in irSend.
		@Override
		public void run() {
			try {
				mCIR.transmit(carrier, pattern);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Null data is ignored and any exception is dropped, so the caller gets no sign of a failed
	 * send.
	 */
	public void irSend(String data) {
		try {
			if (data != null) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					// On the reflective path the whole string is passed unchanged to the vendor
					// method.
					irWrite.invoke(irdaService, data);
				} else {
					irSend4Kitkat(data);
				}
			}
		} catch (Exception e) {

		}
	}

}
