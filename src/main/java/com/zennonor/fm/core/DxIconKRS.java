/*
 * Draws a five-segment shape of a rise, two falls, a plateau and a final drop, whose horizontal
 * extent shrinks as the value passed to update grows.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class DxIconKRS extends DxIcon
{
  private int val=4;
  private int W,H;

  public DxIconKRS(Context context,AttributeSet attrs){
    super(context,attrs);
  }


  protected void onDraw(Canvas canvas){
    float X1,Y1,X2,Y2;
    float Wpart;

    canvas.drawRect(0,0,W-2,H-2,PaintBox.themeIcon.getBackground());
    // Segment width is W/5 divided by (1+2*val/7): val 0 fills the whole width with five segments,
    // while val 7 gives W/15 per segment so the shape covers a third of the view.
    Wpart=(float)(W/5.0/(1.0+2.0*val/7.0));

    X1=1;Y1=H-2;
    X2=X1+Wpart;Y2=0;
    canvas.drawLine(X1,Y1,X2,Y2,PaintBox.themeIcon.getLine2());

    // Each segment starts at the truncated integer x of the previous end.
    X1=(int)X2;Y1=Y2;
    X2=X1+Wpart;Y2+=H/3;
    canvas.drawLine(X1,Y1,X2,Y2,PaintBox.themeIcon.getLine2());

    X1=(int)X2;Y1=Y2;
    X2=X1+Wpart;Y2+=H/6;
    canvas.drawLine(X1,Y1,X2,Y2,PaintBox.themeIcon.getLine2());

    X1=(int)X2;Y1=Y2;
    X2=X1+Wpart;Y2=Y1;
    canvas.drawLine(X1,Y1,X2,Y2,PaintBox.themeIcon.getLine2());

    X1=(int)X2;Y1=Y2;
    X2=X1+Wpart;Y2=H-2;
    canvas.drawLine(X1,Y1,X2,Y2,PaintBox.themeIcon.getLine2());
  }


  protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
    heightMeasureSpec=MyPreferences.getActualMeasure(heightMeasureSpec,300);
    setMeasuredDimension(W=MyPreferences.getActualMeasure(widthMeasureSpec,300),H=heightMeasureSpec);
  }

  public void update(GetSet source){
    val=source.getVal();
    invalidate();
  }
}
