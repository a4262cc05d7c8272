/*
 * Plots one waveform cycle across the view width in one of three modes: a phase-modulated sine for
 * operators that Native does not report as carriers, a plain sine scaled by level for carriers, or
 * a self-feedback sine once setFeedBack has been called. update stores the widget value and clamps
 * it to 7 in feedback mode.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class DxIconMod extends DxIcon
{
  private int val=99;
  private int W,H;
  private int op=0;
  private boolean fl_feedback=false;

  public DxIconMod(Context context,AttributeSet attrs){
    super(context,attrs);
  }
  /**
   * An operator of -1 is ignored and the previous operator stays.
   */
  public void setOperator(int n){
    if(n==-1)return;
    op=n;
    invalidate();
  }
  /**
   * Once set, feedback mode is never cleared by this class.
   */
  public void setFeedBack(DxWidgetInteger feedback){
    fl_feedback=true;
    update(feedback);
    invalidate();
  }


  protected void onDraw(Canvas canvas){
    int x1;
    int y1,y2;
    int h;
    float tickX2PI;
    float phase;
    float max;
    float mid;
    float sin;

    h=H-2;
    canvas.drawRect(0,0,W-2,h,PaintBox.themeIcon.getBackground());
    // Phase step per pixel so that W pixels span one full 2π cycle.
    tickX2PI=6.2831855f/W;
    if(!fl_feedback){
      if(op!=-1 && !Native.dx_is_carrier(op)){
        // modulator: sine whose phase is modulated by another sine
        y1=h/2;
        mid=h/2;
        // At val 99 the modulation index is 22.3 radians; at val 0 the curve is a plain sine.
        max=(float)(val*22.3/99);
        for(x1=0,phase=0;x1<(W-2);x1++,phase+=tickX2PI){
          sin=Native.sin(Native.sin(phase)*max+phase);
          sin=sin*mid+mid;
          canvas.drawLine(x1,y1+1,x1+1,sin+1.0f,PaintBox.themeIcon.getLine1());
          y1=(int)sin;
        }
      }else{
        // carrier: plain sine scaled by the output level
        y1=H/2-1;
        // This is integer arithmetic truncated before conversion to float: val 99 with h 78 gives
        // 39, half the drawable height.
        max=val*h/2/99;
        for(x1=0,phase=0;x1<(W-2);x1++,phase+=tickX2PI){
          y2=(int)(Native.sin(phase)*max+h/2);
          canvas.drawLine(x1,y1+1,x1+1,y2+1,PaintBox.themeIcon.getLine2());
          y1=y2;
        }
      }
    }else{
      // feedback: the previous output is fed back into the phase
      y1=h/2;
      mid=h/2;
      // The feedback amount at the clamped maximum val 7 is about 1.43.
      max=(float)(val/4.9);
      sin=0;
      for(x1=0,phase=0;x1<(W-2);x1++,phase+=tickX2PI){
        sin=Native.sin(sin*max+phase);
        y2=(int)(sin*mid+mid);
        canvas.drawLine(x1,y1+2,x1+1,y2-1,PaintBox.themeIcon.getLine1());
        y1=y2;
      }
    }
  }


  protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
    heightMeasureSpec=MyPreferences.getActualMeasure(heightMeasureSpec,80);
    setMeasuredDimension(W=MyPreferences.getActualMeasure(widthMeasureSpec,150),H=heightMeasureSpec);
  }

  public void update(GetSet source){
    val=source.getVal();
    if(fl_feedback && val>7)val=7;
    invalidate();
  }
}
