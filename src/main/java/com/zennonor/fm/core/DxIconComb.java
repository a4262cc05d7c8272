/*
 * Draws a framed grid whose cells light from the bits of an integer. setVal stores the map and
 * asks for a redraw. onMeasure records the size that onDraw divides into cells. update ignores
 * widget changes, since the map only arrives through setVal.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * Voice map: one cell per voice, 4 rows of 8, lit while bit i of the engine's channel map is set.
 */
public class DxIconComb extends DxIcon
{
  private static final int COLS=8, ROWS=4;
  private int val=0;
  private int W,H;

  public DxIconComb(Context context,AttributeSet attrs){
    super(context,attrs);
  }

  protected void onDraw(Canvas canvas){
    canvas.drawRect(0,0,W-2,H-2,PaintBox.themeIcon.getBackground());
    canvas.drawRect(0,0,W-2,H-2,PaintBox.themeIcon.getLine());
    float cw=(W-4)/(float)COLS, ch=(H-4)/(float)ROWS;
    for(int i=0;i<COLS*ROWS;i++){
      // Cell i sits at column i%8 and row i/8, so bit 9 lights row 1, column 1, and bit 31 lights
      // the last cell.
      float x=2+(i%COLS)*cw, y=2+(i/COLS)*ch;
      canvas.drawRect(x+1,y+1,x+cw-1,y+ch-1,
          (val&(1<<i))!=0 ? PaintBox.themeIcon.getBlockHigh() : PaintBox.themeIcon.getSoftLine());
    }
  }

  protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
    // With no size imposed by the parent, the icon asks for 50 dp by 25 dp.
    heightMeasureSpec=MyPreferences.getActualMeasure(heightMeasureSpec,MyPreferences.dpsToPix(25));
    // W and H are kept because onDraw depends on them; before the first measure both are 0.
    setMeasuredDimension(W=MyPreferences.getActualMeasure(widthMeasureSpec,MyPreferences.dpsToPix(50)),H=heightMeasureSpec);
  }

  /**
   * Redraws only when the map changed.
   */
  public void setVal(int chanmap){
    if(chanmap==val)return;
    val=chanmap;
    invalidate();
  }

  public void update(GetSet source){
    // nothing to be done
  }
}
