/*
 * Places a remote-control image on a canvas in a virtual 0–100 coordinate space and records where
 * each of its IR codes was tapped. The constructor fixes pixels per virtual unit from the display
 * size. setCfg loads the image and must run before drawing, moving or rotating, since those read
 * its bitmap and the shared XmlConfig that holds shift, scale, rotation and page. transfToAbs
 * stores tap positions on the LircConfig codes in image-relative units, and transfFromAbs maps
 * them back to pixels for drawTaps, so the taps follow the image when it is moved, scaled or
 * rotated.
 */
package com.dalnelio.irpilot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Pilot {

	/**
	 * Virtual extent of the screen in each direction; the image height is also set to this many
	 * units.
	 */
	static final float MAX_SIZE = 100;
	XmlConfig cfg;
	Drawable img = null;
	BitmapDrawable bdr = null;
	float pw = 0;
	float ph = 0;
	float xFct = 0;
	float yFct = 0;
	boolean rotated = false;
	float tapX = 0;
	float tapY =0;
	float dx=0;
	float dy=0;
	Context context;
	public Pilot(Context context){
		this.context = context;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		Display display = wm.getDefaultDisplay();
		Point size = new Point(); 
		display.getSize(size);
		// Pixels per virtual unit: a 1080x1920 display gives xFct 10.8 and yFct 19.2.
		xFct = size.x/MAX_SIZE;
		yFct = size.y/MAX_SIZE;
	}
	public XmlConfig getCfg() {
		return cfg;
	}

	public void setCfg(XmlConfig cfg) {
		this.cfg = cfg;
		if(cfg != null){
			// Decodes with a 1000-pixel limit. An unreadable file returns early, which keeps the
			// previous image and skips setRotation.
			Bitmap bmp = decodeFile(new File(cfg.getImgPath()),0);
			if(bmp == null)
				return;
			img = new BitmapDrawable(context.getResources(),bmp);
			bdr = (BitmapDrawable)img ;
			// The height maps to MAX_SIZE units and the width keeps the aspect ratio, so a
			// 500x1000 px image gives pw 50 and ph 100.
			pw = MAX_SIZE*bdr.getBitmap().getWidth()/bdr.getBitmap().getHeight();
			ph = MAX_SIZE;
			// A shift of 0,0 with scale 1 is treated as an unpositioned config, so the image is
			// centred.
			if(this.cfg.getShiftX() == 0 && this.cfg.getShiftY() == 0 && this.cfg.getScale()==1){
				this.cfg.setShiftX(MAX_SIZE/2);
				this.cfg.setShiftY(MAX_SIZE/2);
			}
		}else{
			img = null;
			pw=0;
			ph=0;
		}
		if(cfg != null)
			setRotation(cfg.getRotation());
	}
	public Drawable getImg() {
		return img;
	}

	public float getH() {
		return ph;
	}
	/**
	 * Both axes size the image with yFct, which keeps its aspect ratio. With a 1080x1920 display,
	 * pw 50, scale 1 and shiftX 50, left is 540 - 19.2*50/2 = 60 and right is 1020. A rotated
	 * image swaps width and height.
	 */
	public int getPosLeft() {
		float f = 0;
		if(isRotated())
			f = ph;
		else
			f = pw;
		return (int)(this.cfg.getShiftX() * this.xFct - yFct*f*this.cfg.getScale()/2);
	}
	public int getPosRight() {
		float f = 0;
		if(isRotated())
			f = ph;
		else
			f = pw;
		return (int)(this.cfg.getShiftX() * this.xFct + yFct*f*this.cfg.getScale()/2);
	}

	/**
	 * Top and bottom use the displayed height, which is pw when rotated; the example above gives 0
	 * and 1920.
	 */
	public int getPosTop() {
		float f = 0;
		if(isRotated())
			f = pw;
		else
			f = ph;
		return (int)(this.cfg.getShiftY()* this.yFct - yFct*f*this.cfg.getScale()/2);
	}
	public int getPosBottom() {
		float f = 0;
		if(isRotated())
			f = pw;
		else
			f = ph;
		return (int)(this.cfg.getShiftY()* this.yFct + yFct*f*this.cfg.getScale()/2);
	}
	
	public void draw(Canvas canvas){
		if(img != null){
			img.setBounds(getPosLeft(), getPosTop(), getPosRight(), getPosBottom());
			img.draw(canvas);
		}
	}
	
	public void setAlpha(int alpha){
		if(img != null){
			img.setAlpha(alpha);
		}
		
	}
	/**
	 * Converts pixel deltas to virtual units. Each axis moves only in the delta's direction, and
	 * only while the centre stays within the screen widened by 80% of half the scaled image; pw 50
	 * at scale 1 allows x from -20 to 120. A zero delta never changes that axis.
	 */
	public void move(float xdp, float ydp) {
		float minX = 0 - pw*cfg.getScale()/2*0.8f;
		float maxX = MAX_SIZE-minX;
		float minY = 0 -ph*cfg.getScale()/2*0.8f;
		float maxY = MAX_SIZE-minY;
		float newx = cfg.getShiftX() + xdp/xFct;
		if(
				( xdp < 0 && newx >= minX)
				|| (xdp > 0 && newx <= maxX)
			)
			cfg.setShiftX(newx);
		float newy = cfg.getShiftY() + ydp/yFct;
		if(
				(ydp < 0 && newy >= minY) 
				|| (ydp>0 && newy <= maxY) 
			)
			cfg.setShiftY(newy);
	}
	public void setTap(int selBtn,float dx, float dy) {
		FPoint fp = transfToAbs(new FPoint(dx,dy));
		tapX = fp.x;
		tapY = fp.y;
		this.dx = dx;
		this.dy = dy;
		// drawTaps treats (0,0) as a code with no position, so a tap exactly at the centre is
		// nudged off it.
		if(fp.x == 0 && fp.y == 0)
			fp.x = 0.01f;
		// Only taps inside the drawn image bounds are saved, onto the code at index selBtn.
		if(dx >= this.getPosLeft() && dx <= this.getPosRight() && dy >= this.getPosTop() && dy <= this.getPosBottom()){
			cfg.getLc().getCode(selBtn).setPos(fp.x,fp.y);
		}
	}
	
	public void drawTaps(Canvas canvas,int selBtn,Context ctx){
		LircConfig lCfg = cfg.getLc();
		if(selBtn < 0 || lCfg == null)
			return;
		Drawable tapSign;
		// Half-size of each marker: 3 virtual units of height, which is 57 px at yFct 19.2.
		int scl = (int) (3*yFct);
		for(int i=0;i<lCfg.getCodesCount();i++){
			IrCode irCode = lCfg.getCode(i);
			if(irCode.getxPos() != 0 || irCode.getyPos() != 0){
				FPoint fp = transfFromAbs(new FPoint(irCode.getxPos() ,irCode.getyPos()));
				int absx = (int) (fp.x);
				int absy = (int) (fp.y);				
				
				if(i == selBtn){
					tapSign = ctx.getResources().getDrawable(R.drawable.fingerprint_red);
				}else{
					tapSign = ctx.getResources().getDrawable(R.drawable.fingerprint_blue);					
				}
				tapSign.setBounds(absx-scl,absy-scl,absx+scl,absy+scl);
				tapSign.draw(canvas);
				
			}
		}
	}
	/**
	 * Diagnostic text showing the current placement and the last tap, both in pixels and in image
	 * units.
	 */
	public String getText(){
		return 
				"   scaleFactor: "+getCfg().getScale()
				+"   xPos: "+getCfg().getShiftX() 
				+" yPos: "+getCfg().getShiftY() 
				+" dx: "+dx 
				+" dy: "+dy 
				+" --- tapX: "+tapX 
				+" tapY: "+tapY ;
	}
	/**
	 * Returns the point's offset from the image centre divided by the scaled image size per 100,
	 * so the image edges land at ±50. For example, pixel x 1020 with centre 540, pw 50, scale 1
	 * and yFct 19.2 gives 480/9.6 = 50. The rotated cases swap axes and the pw/ph ratios so the
	 * result stays in the unrotated image's frame.
	 */
	public FPoint transfToAbs(FPoint p){
		FPoint retVal = new FPoint(0,0);

		float ratiox = 0;
		float ratioy = 0;
		switch(getRotation()){
		case 0:
			ratiox = yFct*pw/MAX_SIZE;
			ratioy = yFct*ph/MAX_SIZE;

			retVal.x = (p.x-xFct*cfg.getShiftX())/(cfg.getScale()*ratiox);
			retVal.y = (p.y-yFct*cfg.getShiftY())/(cfg.getScale()*ratioy);
			break;
		case 1:
			//90
			ratiox = yFct*ph/MAX_SIZE;
			ratioy = yFct*pw/MAX_SIZE;

			retVal.x = (-p.y+yFct*cfg.getShiftY())/(cfg.getScale()*ratioy);
			retVal.y = (p.x-xFct*cfg.getShiftX())/(cfg.getScale()*ratiox);
			break;
		case 2:
			//180
			ratiox = yFct*pw/MAX_SIZE;
			ratioy = yFct*ph/MAX_SIZE;
			retVal.x = (-p.x+xFct*cfg.getShiftX())/(cfg.getScale()*ratiox);
			retVal.y = (-p.y+yFct*cfg.getShiftY())/(cfg.getScale()*ratioy);
			break;
		case 3:
			//270
			ratiox = yFct*ph/MAX_SIZE;
			ratioy = yFct*pw/MAX_SIZE;
			retVal.x = (p.y-yFct*cfg.getShiftY())/(cfg.getScale()*ratioy);
			retVal.y = (-p.x+xFct*cfg.getShiftX())/(cfg.getScale()*ratiox);
			break;	
			
		}
		return retVal;
	}

	/**
	 * Exact inverse of transfToAbs for each rotation, turning a stored image-relative point back
	 * into screen pixels.
	 */
	public FPoint transfFromAbs(FPoint p){
		FPoint retVal = new FPoint(0,0);

		float ratiox = 0;
		float ratioy = 0;
		switch(getRotation()){
		case 0:
			ratiox = yFct*pw/MAX_SIZE;
			ratioy = yFct*ph/MAX_SIZE;

			retVal.x = p.x * cfg.getScale() * ratiox  + (cfg.getShiftX()*xFct);
			retVal.y = p.y * cfg.getScale() * ratioy  + (cfg.getShiftY()*yFct);
			break;
		case 1:
			//90
			ratiox = yFct*ph/MAX_SIZE;
			ratioy = yFct*pw/MAX_SIZE;

			retVal.x = p.y * cfg.getScale() * ratiox  + cfg.getShiftX()*xFct;
			retVal.y = -p.x * cfg.getScale() * ratioy  + cfg.getShiftY()*yFct;
			break;
		case 2:
			//180
			ratiox = yFct*pw/MAX_SIZE;
			ratioy = yFct*ph/MAX_SIZE;

			retVal.x = -p.x * cfg.getScale() * ratiox + cfg.getShiftX()*xFct;
			retVal.y = -p.y * cfg.getScale() * ratioy + cfg.getShiftY()*yFct;
			break;
		case 3:
			//270
			ratiox = yFct*ph/MAX_SIZE;
			ratioy = yFct*pw/MAX_SIZE;

			retVal.x = -p.y * cfg.getScale() * ratiox + (cfg.getShiftX()  *xFct);
			retVal.y = p.x * cfg.getScale() * ratioy + (cfg.getShiftY()  *yFct);
			break;	
		}
		return retVal;
	}
	public int getPage() {
		return cfg.getPage();
	}
	public void setPage(int page) {
		cfg.setPage(page);
	}
	public int getRotation() {
		return cfg.getRotation();
	}

	public void setRotation(int rotation) {
		// Rotation values 0 to 3 map to 0, 270, 180 and 90 degrees. The source is always the
		// bitmap kept in bdr by setCfg, so repeated calls do not accumulate; bdr must be non-null.
		float degrees = 270 * rotation % 360;
		int width = bdr.getBitmap().getWidth();
		int height = bdr.getBitmap().getHeight();

		Matrix matrix = new Matrix();
		matrix.postScale(1.f, 1.f);
		matrix.postRotate(degrees);
		Bitmap resizedBitmap = Bitmap.createBitmap(bdr.getBitmap(), 0, 0, width, height, matrix, true);
		img = new BitmapDrawable(context.getResources(), resizedBitmap);
		cfg.setRotation(rotation);
	}
	
	private boolean isRotated(){
		// Odd rotations show the image sideways, so the bounds swap width and height.
		return (this.getRotation() % 2) == 1;
	}
	/**
	 * Reads only the dimensions first, then decodes with a power-of-two inSampleSize chosen so the
	 * longer side drops to at most maxSize (1000 when maxSize ≤ 0). A 3000 px side gives log2(3) ≈
	 * 1.58, rounded up to 2, so the sample size is 4 and the side becomes 750 px. Any IOException
	 * returns null.
	 */
	public static Bitmap decodeFile(File f,int maxSize){
		if(maxSize <= 0)
			maxSize = 1000;
        //decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        o.inPurgeable = true;
        o.inInputShareable = true;
        Bitmap b = null;
        try {
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            //Find the correct scale value. It should be the power of 2.

            int scale=1;
            if(o.outHeight > maxSize || o.outWidth > maxSize){
                scale = (int)Math.pow(2, (int) Math.ceil(Math.log(maxSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }

            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (IOException e) {
        }
        return b;
    }
}
