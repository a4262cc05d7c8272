/*
 * Draws a sine whose frequency is swept by a slower sine, with the sweep depth set by the value
 * passed to update.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class DxIconModFreq extends DxIcon
{
  private int val=4;
  private int H,W;

  public DxIconModFreq(Context context,AttributeSet attrs){
    super(context,attrs);
  }

  protected void onDraw(Canvas canvas){
    int x1,y1,y2;
    float baseFreq,freq2;
    float phase1,phase2;
    float sin1;

    canvas.drawRect(0,0,W-2,H-2,PaintBox.themeIcon.getBackground());
    // The slow sweep wave makes 1.5 cycles across the width.
    baseFreq=(float)(6.2831854/W*1.5);
    freq2=6.2831855f/W*2.0f;
    y1=H/2;
    for(x1=1,phase1=0,phase2=0;x1<W;x1++){
      // sin1 ranges from 0 to 2*val/7.
      sin1=(float)((Native.sin(phase1)+1)*val/7.0);
      phase1+=baseFreq;
      y2=H/2+(int)(Native.sin(phase2)*H/2.1);
      canvas.drawLine(x1-1,y1,x1,y2,PaintBox.themeIcon.getLine2());
      // The base step is 16π/W, eight cycles across the width at val 0; at val 7 the step reaches
      // three times that at the sweep peaks.
      phase2+=(sin1+1.0f)*freq2*4.0f;
      y1=y2;
    }
  }

  protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
    heightMeasureSpec=MyPreferences.getActualMeasure(heightMeasureSpec,80);
    setMeasuredDimension(W=MyPreferences.getActualMeasure(widthMeasureSpec,100),H=heightMeasureSpec);
  }

  public void update(GetSet source){
    val=source.getVal();
    invalidate();
  }
}
