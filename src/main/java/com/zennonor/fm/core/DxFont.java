/*
 * A dot-matrix bitmap font is built lazily from glyph column bytes read from an asset and from a
 * blank character bitmap. init must run before any other call: it loads the column table, takes
 * the cell size from the blank image and fills the shared entries in advance. Glyph bitmaps are
 * cached per character code in a static table. draw lays them out left to right, each one cell
 * plus a one-pixel gap, and pads the rest of the field with the bitmap at index 32.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.zennonor.fm.R;

import java.io.IOException;
import java.util.Arrays;

public final class DxFont {
private static final Bitmap[] t_char= new Bitmap[128]; 

private static Bitmap char_blank;
/**
 * This is the side of one dot in pixels. make_font places five columns at 1, 1+(pix+1) and so on,
 * so W=5*pix+6; for example, W=26 gives pix 4.
 */
private static int pix;

/**
 * This is the solid black source that set_pixel copies from, W wide and pix rows tall.
 */
private static int[] t_pix;
private static byte[] vec;

private static int W;
private static int H;

public static int getW(int nChar){
	// Each character takes W pixels plus a one-pixel gap, with one leading pixel; for example, W=5
	// and 3 characters give 6*3+1=19.
	return (W + 1) * nChar + 1;
}


public static int getH(){
	return(H+2);
}


private static Bitmap getDxFont(int car){
	if (t_char[car]==null)
	t_char[car]=make_font(car);
	return (t_char[car]);
}

public static void init(Context _c, Resources res){
	
	AssetManager manager=_c.getAssets();
	vec= new byte[5*128];

	try {
		try (java.io.InputStream in = manager.open("alpha.bin")) { in.read(vec); }
	} catch (IOException e) {
		e.printStackTrace();
	}
	BitmapFactory.Options opt=new BitmapFactory.Options();
	opt.inScaled=false;
	
	char_blank= BitmapFactory.decodeResource(res,R.drawable.alpha_blank, opt);
	W=char_blank.getWidth(); H=char_blank.getHeight();
	
	pix=(W-6)/5;
	t_pix=new int[W*pix];
	Arrays.fill(t_pix,0xff000000);

	
    t_char[0]=make_font(0);
    t_char[1]=make_font(1);
    // Codes 1 to 15 share glyph 1's bitmap, and codes 17 to 32 and 127 share glyph 16's, so
    // getDxFont never builds those entries.
    for(int i=1;i<=15;i++) t_char[i]=t_char[1];
    
    t_char[16]= t_char[127]=make_font(16);
    for(int i=17;i<=32;i++) t_char[i]=t_char[16];

}

private static void set_pixel(Bitmap b, final int x, final int y, int pic){
// Copies a pic-by-pic black square from t_pix to (x, y), using W as the row stride.
b.setPixels(t_pix, 0, W, x, y, pic, pic);
}


private static Bitmap make_font(int car){
	
	Bitmap ret= char_blank.copy(char_blank.getConfig(), true);
	
	int w=1;
	int h=1;

	// each glyph is 5 columns of 8 bits, lowest bit at the top
	for (int j=0;j<5;j++)
	{  	byte el=vec[car*5+j];
		h=1;
		for(int i=0;i<8;i++)
		{   if (((1<<i)&el)!=0) set_pixel(ret,w,h,pix);
			h+=(pix+1);
		}
		w+=(pix+1);
	}
	
	// Density 0 makes the canvas draw the glyph at its pixel size, unscaled.
	ret.setDensity(0);
	return ret;
	}



public static void draw(Canvas canvas, String s, int nChar,boolean fl_rectH, PaintBox.MicroTheme t){
    
    if (s==null) s="";
    
	final int hImg=H+2-1;
	final int wImg=getW(nChar)-1;

	if (fl_rectH)
	canvas.drawRect(0, 0, wImg, hImg, t.getLineHigh());
	
    	char [] arc=s.toCharArray();
    	int posS=1,c;
    	for (char ch:arc){
     		// Codes outside 0 to 127 give an index that getDxFont cannot use. The exception is
     		// swallowed, and that cell is left empty but the position still advances.
     		c=(byte)ch;
    	try{
    	canvas.drawBitmap(getDxFont(c), posS, 1,t.getLine());}
    	catch (Exception e){
    	}
    	posS+=W+1;}
    	// Pads with t_char[32] up to the field width; text longer than nChar is still drawn in
    	// full, past the field.
    	while(posS<wImg-1){canvas.drawBitmap(t_char[32], posS, 1, t.getLine());posS+=W+1;}
    	}

	public static void draw_cursor(Canvas canvas, int pos, PaintBox.MicroTheme t){
    	// The cursor is glyph 0 drawn over cell pos, using the same x formula as draw.
    	canvas.drawBitmap(t_char[0], pos*(W+1)+1, 1, t.getLine());
	}
	
}
