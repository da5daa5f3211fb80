/*
 * Keeps one Pilot per XmlConfig entry, draws those on ta's current page and turns gestures from a
 * VersionedGestureDetector into actions chosen by ta.getMode(). In setup mode a drag moves the
 * selected pilot, a pinch rescales it and a tap records the tap position for ta.selectedButton. In
 * operation mode a touch-down sends the IR code nearest to the finger, and a drag longer than 20%
 * of the screen changes page. In help mode a tap shows help. setObrazeki must run first: until it
 * selects a pilot, nothing is drawn and every gesture handler returns early.
 */
package com.dalnelio.irpilot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Canvas for the remote images. In setup mode (code assignment) it moves and scales the selected
 * image and records tap positions. In operation mode a tap sends the nearest IR code and a swipe
 * changes page. In help mode a tap shows help.
 */
public class SetupView extends View
{
	/**
	 * Synced to the config list by setObrazeki, which reuses matching Pilot objects instead of
	 * rebuilding them, so they keep their state between calls.
	 */
	List<Pilot> pilots = new ArrayList<Pilot>();
	/**
	 * Set only by setObrazeki; every draw and gesture path checks it first.
	 */
	Pilot selectedPilot = null;
	/**
	 * Position of the latest touch-down, written by onDown and passed to onUp when a drag happens
	 * with ta.isAnchor set.
	 */
	float	tapX=0, tapY=0;
	Context context;	
	MainActivity ta;
	
	private VersionedGestureDetector mDetector;
	
	/**
	 * Display size in pixels, read once in the constructor; swipe thresholds are 20% of these, and
	 * yRes also flips the touch for rotated pilots in hit tests.
	 */
	int xRes,yRes;
	
	/**
	 * Sets neither ta, context nor mDetector, so gesture handling and screen size come only from
	 * the two-argument constructor.
	 */
	public SetupView(Context context)
	{
		super(context);
	}
	
	public SetupView(Context context, MainActivity ta) 
	{
		super(context, null, 0);
		this.context = context;
		this.ta = ta;
		mDetector = VersionedGestureDetector.newInstance(context, new GestureCallback());
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		xRes = size.x;
		yRes = size.y;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Returning true consumes every event, so the view keeps getting the moves and the up that
		// follow a down.
		mDetector.onTouchEvent(ev);
		return true;
	}

	@Override
	public void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		
		if(pilots == null)
			return;
		
		if(selectedPilot == null)
			return;
		
		for(Pilot pilot:pilots)
		{
			// Saving and restoring around each pilot undoes any matrix or clip change made while
			// drawing it before the next pilot is drawn.
			canvas.save();
			if(pilot.getPage() == ta.getCurrentPage())
			{
				pilot.draw(canvas);
			}
			canvas.restore();
		}

		// codes assignment mode
		if(ta.getMode() == MainActivity.MODE_SETUP) 
			selectedPilot.drawTaps(canvas, ta.selectedButton, context);

		ta.showText(selectedPilot.getText());
	}

	/**
	 * Matches pilots to cfgl and selects the entry at idx. Example: pilots for A and B, cfgl = [B,
	 * C], idx = 1: A's pilot is removed, B's is reused and a new pilot for C is added and
	 * selected. An idx outside cfgl leaves no selection.
	 */
	public void setObrazeki(List<XmlConfig> cfgl, int idx)
	{
		// remove deleted
		List<Pilot> toRemove = new ArrayList<Pilot>();
		List<XmlConfig> existing = new ArrayList<XmlConfig>();
		selectedPilot = null;
		
		for(Pilot pilot:pilots)
		{
			if(!cfgl.contains(pilot.getCfg()))
			{
				toRemove.add(pilot);
			}
			else
				existing.add(pilot.getCfg());
		}
		// Removal happens after the loop; removing inside the for-each would throw
		// ConcurrentModificationException.
		pilots.removeAll(toRemove);
		
		// add new ones: search for existing
		for(int i=0;i<cfgl.size();i++)
		{
			XmlConfig wc = cfgl.get(i);
			Pilot newPilot=null;
			for(Pilot pilot:pilots)
			{
				// XmlConfig does not override equals, so this matches only the same config object,
				// not an equal-looking copy.
				if(wc.equals(pilot.getCfg()))
				{
					newPilot = pilot; 
					break;
				}
			}
			
			if(newPilot == null)
			{
				// pilot not found - create new and add to list
				newPilot = new Pilot(context);
				newPilot.setCfg(wc);
				pilots.add(newPilot);
			}
			
			if(i == idx)
				selectedPilot = newPilot;
		}
		
		// Dims every pilot except the selected one.
		setAlpha(true);
		
		invalidate();
	}
	
	/**
	 * The selected pilot always stays at 255 (opaque); the others get 30 when transp is true, else
	 * 255.
	 */
	public void setAlpha(boolean transp)
	{
		int alpha = 255;
		if(transp) 
			alpha=30; 
		else 
			alpha = 255;
		
		for(Pilot pilot : pilots)
		{
			if(pilot != selectedPilot)
				pilot.setAlpha(alpha);
			else
				pilot.setAlpha(255);
		}
	}
	
	private class GestureCallback implements VersionedGestureDetector.OnGestureListener
	{
		/**
		 * Drag accumulated since the last touch-down in operation mode; reset on down and after
		 * each page change.
		 */
		float xShift=0,yShift=0;
		
		
		/**
		 * True from onDown until onUp or a completed swipe, so one continuous drag changes page at
		 * most once.
		 */
		private boolean screenTouched = false;
		
		public void onDrag(float dx, float dy)
		{
			if(selectedPilot == null) 
				return;

			if(ta.getMode() == MainActivity.MODE_SETUP)			// codes assignment mode
			{
				if(selectedPilot == null)
					return;
				
				// With the anchor set, a drag does not move the pilot. The first movement records
				// a tap at the touch-down position through onUp, which clears screenTouched, so
				// this happens once per touch.
				if(ta.isAnchor)			// dragging anchor - ability to rotate nbox pilot
				{
					if(screenTouched)
						this.onUp(tapX, tapY);
				}
				else
				{
					selectedPilot.move(dx, dy);
					invalidate();
				}
			}
			else if (ta.getMode() == MainActivity.MODE_OPERATION)		// swipe changes page
			{
				if(screenTouched)
				{
					xShift+=dx;
					yShift+=dy;
					// Example: xRes 1080 gives a threshold of 216 px, so a rightward drag past it
					// calls pageShift(-1, true). Horizontal is tested first, so a diagonal drag
					// that crosses both thresholds changes page horizontally.
					if(xShift > xRes*0.2)
					{
						ta.pageShift(-1,true);
						xShift=yShift=0;
						screenTouched = false;
					}
					else if(xShift < -xRes*0.2)
					{
						ta.pageShift(1,true);
						xShift=yShift=0;
						screenTouched = false;
					}
					else
					if(yShift > yRes*0.2)
					{
						ta.pageShift(-1,false);
						xShift=yShift=0;
						screenTouched = false;
					}
					else if(yShift < -yRes*0.2)
					{
						ta.pageShift(1,false);
						xShift=yShift=0;
						screenTouched = false;
					}
				}
			}
		}

		public void onScale(float scaleFactor)
		{
			if(selectedPilot == null) 
				return;
			
			if(ta.getMode() == MainActivity.MODE_SETUP)
			{
				if(ta.isAnchor)			// dragging anchor - ability to rotate nbox pilot
					return;

				// The detector's factor is relative to the previous event, so it multiplies the
				// stored scale. Example: 3.5 × 1.2 = 4.2, clamped to 4.0.
				float sf = selectedPilot.getCfg().getScale();		// current scale
				sf = sf * scaleFactor;
				sf = Math.max(0.5f, Math.min(sf, 4.0f)); // scaling factor ranges from 50% to 400% of the original image
				selectedPilot.getCfg().setScale(sf);
				invalidate();
			}
		}
		
		public void onDown(float dx, float dy)
		{
			screenTouched = true;
			// Swipe distance is measured from this touch, not from the previous one.
			xShift = yShift = 0;
			tapX = dx;
			tapY = dy;

			if(selectedPilot == null) 
				return;
			
			if (ta.getMode() == MainActivity.MODE_OPERATION && ta.cfg.getList().size() > 0 )
			{
				XmlConfig wcClosest = null;
				IrCode irCodeClosest = null;
				float minDev=0;
				
				// search code
				int zone = 50;	// zone in which code is defined 
				for(Pilot pil:pilots)
				{
					if(pil == null) 
						continue;
					if(pil.getCfg() == null) 
						continue;
					if(pil.getCfg().getLc() == null) 
						continue;
					if(pil.getPage() != ta.getCurrentPage()) 
						continue;
					
					for(int i=0;i<pil.getCfg().getLc().getCodesCount(); i++)
					{
						IrCode irCode = pil.getCfg().getLc().getCode(i);
						
						// The code's stored position is passed through the pilot's transfFromAbs,
						// and the touch is compared with the result.
						FPoint fp = pil.transfFromAbs(new FPoint(irCode.getxPos(), irCode.getyPos()));		// calculate tap position
						
						float xDev, yDev;
						
						// For rotated pilots the axes are swapped: yRes - dy is compared with x
						// and dx with y.
						if(pil.rotated)
						{
							xDev = Math.abs(yRes-dy - fp.x);
							yDev = Math.abs(dx - fp.y);
						}
						else
						{
							xDev = Math.abs(dx - fp.x);
							yDev = Math.abs(dy - fp.y);
						}
						
						
						// Among codes inside the zone, the smallest xDev + yDev wins and ties keep
						// the first one found. Example: deviations (10, 20) = 30 and (25, 0) = 25
						// pick the second.
						if(xDev<zone && yDev<zone)							// if code zone matches users tap
						{
							if (irCodeClosest == null)
							{
								wcClosest = pil.getCfg();
								irCodeClosest = irCode;
								minDev = xDev+yDev;
							}
							else
							{
								if(minDev > xDev+yDev)
								{
									wcClosest = pil.getCfg();
									irCodeClosest = irCode;
									minDev = xDev + yDev;
								}
							}
						}
					}
				}
				if(irCodeClosest != null && wcClosest != null) // if a matching code was found, send it now
				{
					// The sequence is looked up by the code's text in the winning pilot's config.
					String seq = wcClosest.getLc().getIrSequence(irCodeClosest.getText());
					ta.irda.irSend(seq);
					ta.showText(irCodeClosest.getText() + ": " + seq);
					ta.drawView.playSoundEffect(SoundEffectConstants.CLICK);
				}
			}
		}

		public void onUp(float dx, float dy)
		{
			if(selectedPilot == null) 
				return;
			// Cleared before the mode check, so swipe tracking ends in every mode.
			screenTouched = false;
			
			// The detector calls onUp only for taps. The tap is stored under ta.selectedButton,
			// and that button is marked green.
			if (ta.getMode() == MainActivity.MODE_SETUP && ta.codeButtons.size()>0)
			{
				int selBtn = ta.selectedButton;
				
				selectedPilot.setTap(selBtn, dx, dy);
				
				ta.codeButtons.get(ta.selectedButton).setBackgroundResource(R.drawable.green_dot_button);
				ta.showText(selectedPilot.getText());
				invalidate();
			}
			else if (ta.getMode() == MainActivity.MODE_HELP)
			{
				ta.showHelp(R.string.help8t, R.string.help8);
			}
		}
	}
}
