/*
 * Seven-segment digits are made from one bitmap of an eight. init loads it, recolours its pure red
 * pixels to the LCD colour, picks a segment position table by the bitmap's width and prepares a
 * block of transparent pixels. get_dig then builds each digit on demand by copying the eight and
 * clearing the segments set in that digit's mask, and caches the result. draw fills a background,
 * adds an optional frame, and lays out one or several digits plus an optional dot.
 */
package com.zennonor.fm.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.zennonor.fm.R;

import java.util.Arrays;
import java.util.HashMap;

public final class DxFontDigit {
	
	private static final Bitmap[] t_dig=new Bitmap[10]; 
	
	
	/**
	 * The segment position tables are keyed by the pixel width of the digit bitmap, one entry per
	 * supported glyph size.
	 */
	private static final HashMap<Integer, byte[]> d_box=new HashMap<Integer, byte[]>();
	static{
	
		d_box.put(11, new byte[]{});
		d_box.put(16, new byte[]{});
		d_box.put(21, new byte[]{});
		d_box.put(26, new byte[]{});
		d_box.put(31, new byte[]{});
		d_box.put(41, new byte[]{});
	}
	
	private static byte [] item;
	private static int W;
	private static int H;

	public static int getW(double nDigit){
		// For example, W=10 and 3.5 digits give 13*3.5+2=47.5, which is truncated to 47.
		return((int)((W+3)*nDigit+2));
	}
	
	public static int getH(){
		return(H+2);
	}
	
private static final byte dig[]=new byte[]{};
private static int[] t_pix;

public static void init(Resources res){
	BitmapFactory.Options opt=new BitmapFactory.Options();
	opt.inScaled=false;
	opt.inMutable=false;
	t_dig[8]= BitmapFactory.decodeResource(res,R.drawable.digit_8, opt);
	t_dig[8].setDensity(0);
	W=t_dig[8].getWidth(); H=t_dig[8].getHeight();
	
	Bitmap bb=t_dig[8].copy(t_dig[8].getConfig(), true);
	// The LCD colour is read from PaintBox, so the theme must be set up before init.
	int color = PaintBox.themeWidgetLayout.getLCD().getColor();
	
	for(int i=0;i<W;i++){
		for (int j=0;j<H;j++){
			// Only exact opaque red is replaced; every other pixel keeps its source colour.
			if (bb.getPixel(i, j)==0xffff0000) bb.setPixel(i, j, color);
		}
	}
	
	// Clears digits cached by an earlier init, so they are rebuilt from the newly recoloured
	// eight.
	Arrays.fill(t_dig,null);  
	t_dig[8]=bb;
	item=d_box.get(W);
	
	
	// All zero pixels are fully transparent, so copying a block from this buffer erases a segment
	// rather than painting over it.
	t_pix=new int[W*(H*W)];
	Arrays.fill(t_pix,0x00000000);
	
	
	}
	

	public static void draw(Canvas canvas, int num, int max_cifra, boolean fl_rectH, boolean dot){
		int wRet=0;
		
		// A single digit gets exactly one cell, while several digits get an extra half cell for
		// the dot.
		if (max_cifra==1) { wRet=getW(max_cifra);}
		else{
		
		wRet=getW(max_cifra+.5);}
		
		canvas.drawRect(0, 0, wRet , getH(), PaintBox.themeWidgetLayout.getBackground());

		int hImg=getH()-1;
		int wImg=wRet-1;

			if (fl_rectH)
		canvas.drawRect(0, 0, wImg, hImg, PaintBox.themeWidgetLayout.getLineHigh());
	
	
		// A digit without segment data (the tables are empty here) draws nothing.
		if (max_cifra==1) { if (num < dig.length || t_dig[num] != null) canvas.drawBitmap(get_dig(num), 3, 1, PaintBox.themeWidgetLayout.getBackground()); }
		else
		{
			int i=3;
			String s;
			
			if (max_cifra==2) s=String.format("", num);
			else s=String.format("", num);
			
			for(int x=0; x<s.length();x++){
				char c=s.charAt(x);
				if (c!=' ')
				{
				// Subtracting '0' maps digit characters to 0 to 9. Any other character fails the
				// range test and is skipped, though the position still advances by W.
				c-=48;
				if (c>=0 && c<=9) canvas.drawBitmap(get_dig(c), i, 1, PaintBox.themeWidgetLayout.getBackground());
				}i+=W;
			}
			
			if (dot){
				// The dot has a radius of one fifth of the digit width and sits just right of the
				// last digit, its centre H/6 above the bottom row.
				int dim=W/5;
				canvas.drawCircle(i+dim, H-1-(H/6), dim, (PaintBox.themeWidgetLayout.getBlockLCD()));
			}
		}
	}
	
	
	

	// builds the digit from the "8" bitmap by blanking the segments set in its mask
	private static Bitmap get_dig(int num) {
		// Digits that are already built, including the recoloured eight, are returned without
		// rebuilding.
		if (t_dig[num]!=null) return t_dig[num];
		Bitmap bb=t_dig[8].copy(t_dig[8].getConfig(), true);
		byte el=dig[num];
		byte bb_shift=1; 
		for (byte i=0;i<7;i++)
		{ byte c=i;
			  if ((el&bb_shift)!=0){
				// Bits 0 to 2 share x item[0], with y item[c+1] and size item[8] by item[9]. For
				// bits 3 to 6, c-3 runs from 0 to 3: its bit 1 picks x item[5] over item[4], and
				// its bit 0 picks y item[7] over item[6]. For example, mask bit 5 gives c=2, which
				// means x item[5] and y item[6].
				if (c<=2) bb.setPixels(t_pix, 0, W, item[0], item[c+1], item[8], item[9]); 
				else {c-=3; bb.setPixels(t_pix, 0, W, item[(c&2)!=0 ? 5 : 4], item[(c&1)+6], item[9], item[10]);}
			 }
			
			
			bb_shift<<=1;
		}
		bb.setDensity(0);
		// Marking the bitmap as having alpha keeps the cleared segments transparent when it is
		// drawn.
		bb.setHasAlpha(true);
		t_dig[num]=bb;
		return bb;
	}
	
		
}
