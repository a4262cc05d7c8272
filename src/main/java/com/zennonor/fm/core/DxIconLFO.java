/*
 * Draws an LFO picture from up to five bound widgets, reading their values afresh at each draw.
 * bind makes the icon the updater listener of each widget that is not null, and update redraws on
 * any change. A missing widget falls back to a default: delay 0, speed 35, wave 0 and sync off.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * LFO icon: the waveform (triangle, saw down, saw up, square, sine, sample and hold) after a flat
 * delay, with more cycles as the speed grows and a start mark when the LFO restarts on each key.
 * Bound to key sync alone, it shows two operator waves that start together when sync is on.
 */
public class DxIconLFO extends DxIcon
{
  private DxWidget sync,speed,delay,wave,ksync;
  private int W,H;

  public DxIconLFO(Context context,AttributeSet attrs){
    super(context,attrs);
  }

  /**
   * Any argument may be null; the icon listens to the others.
   */
  public void bind(DxWidgetChoice sync,DxWidgetInteger speed,DxWidgetInteger delay,DxWidgetChoice wave,DxWidgetChoice ksync){
    this.sync=sync; this.speed=speed; this.delay=delay; this.wave=wave; this.ksync=ksync;
    for(DxWidget w:new DxWidget[]{sync,speed,delay,wave,ksync})
      if(w!=null)w.setUpdaterListener(this);
    invalidate();
  }

  private static int val(DxWidget w,int def){
    return w!=null ? w.getVal() : def;
  }

  /**
   * Value of waveform n at phase p (0..1), from -1 to 1.
   */
  private static float shape(int n,float p,int cycle){
    switch(n){
      case 0: return p<0.5f ? 4*p-1 : 3-4*p;
      case 1: return 1-2*p;
      case 2: return 2*p-1;
      case 3: return p<0.5f ? 1 : -1;
      // Sample and hold holds one pseudo-random level for each whole cycle. (cycle*7919)%13 gives
      // 0 to 12, so the level runs from -1 to 1 in steps of 1/6. Cycle 1 gives 7919%13 = 2, which
      // is 2/6-1, about -0.67.
      case 5: return ((cycle*7919)%13)/6f-1;
      default: return (float)Math.sin(2*Math.PI*p);
    }
  }

  protected void onDraw(Canvas canvas){
    int h=H-2, mid=h/2, amp=h/2-3;
    canvas.drawRect(0,0,W-2,h,PaintBox.themeIcon.getBackground());
    canvas.drawRect(0,0,W-2,h,PaintBox.themeIcon.getLine());
    if(wave==null && speed==null && delay==null && sync==null){
      // key sync only: two operator waves, in phase when synced
      float shift=val(ksync,0)!=0 ? 0 : 0.3f;
      for(int x=2,y0=mid/2,y1=mid+mid/2;x<W-4;x++){
        float p=(x-2)/(float)(W-6)*2;
        canvas.drawPoint(x,y0-(float)Math.sin(2*Math.PI*p)*(mid/2-2),PaintBox.themeIcon.getLine2());
        canvas.drawPoint(x,y1-(float)Math.sin(2*Math.PI*(p+shift))*(mid/2-2),PaintBox.themeIcon.getLine1());
      }
      return;
    }
    // Delay 0 to 99 moves the start of the wave across up to half the width. With W=100, delay 99
    // gives 2+99*94/2/99 = 2+47 = 49.
    int start=2+val(delay,0)*(W-6)/2/99;
    // Speed 0 shows one cycle, the default 35 shows 2.75, and speed 99 about 5.95.
    float cycles=1+val(speed,35)/20f;
    int n=val(wave,0);
    canvas.drawLine(2,mid,start,mid,PaintBox.themeIcon.getLine2());
    float px=start, py=mid;
    for(int x=start;x<W-4;x++){
      // p counts cycles from the start of the wave. Its fractional part is the phase, and its
      // whole part is the cycle number that sample and hold uses.
      float p=(x-start)/(float)(W-6-start+1)*cycles;
      float y=mid-shape(n,p-(int)p,(int)p)*amp;
      canvas.drawLine(px,py,x,y,PaintBox.themeIcon.getLine2());
      px=x; py=y;
    }
    if(val(sync,0)!=0)
      canvas.drawLine(start,2,start,h-2,PaintBox.themeIcon.getLineHigh());
  }

  protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
    heightMeasureSpec=MyPreferences.getActualMeasure(heightMeasureSpec,80);
    setMeasuredDimension(W=MyPreferences.getActualMeasure(widthMeasureSpec,100),H=heightMeasureSpec);
  }

  public void update(GetSet source){
    invalidate();
  }
}
