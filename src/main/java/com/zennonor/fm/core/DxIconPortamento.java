/*
 * Sketches a pitch transition from a low line to a high line, either as a straight ramp or as five
 * equal steps. bind stores a time widget and a glissando widget, registers for their changes and
 * syncs from both at once; update takes the ramp length from the time widget and the stepped mode
 * from the glissando widget.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class DxIconPortamento extends DxIcon
{
  private int val=0;
  private int H,W;
  private boolean fl_step=false;
  private DxWidget time;
  private DxWidget gliss;


  public DxIconPortamento(Context context,AttributeSet attrs){
    super(context,attrs);
  }

  protected void onDraw(Canvas canvas){
    int x=10;
    int y1,y2;
    int i,dy;
    int wp;

    canvas.drawRect(0,0,W-2,H-2,PaintBox.themeIcon.getLine());
    canvas.drawLine(0,(y2=H-5),x=10,y2,PaintBox.themeIcon.getLine2());
    if(fl_step){
      // The total ramp width scales with the time value over the space after the 10-pixel lead-in
      // and is split into five steps.
      wp=val*(W-10)/99;
      wp/=5;
      y1=y2;
      dy=(H-4)/5;
      for(i=0;i<5;i++){
        y2=y1-dy;
        // The last step is pinned to y=3 so that rounding of dy cannot leave it short of the top
        // line.
        if(i==4)y2=3;
        canvas.drawLine(x,y1,x,y2,PaintBox.themeIcon.getLine2());
        canvas.drawLine(x,y2,x+=wp,y2,PaintBox.themeIcon.getLine2());
        y1=y2;
      }
    }else{
      // Ramp end x: val 0 gives 10, a vertical jump at the lead-in, and val 99 reaches W.
      wp=val*(W-10)/99+10;
      canvas.drawLine(x,y1=y2,wp,y2=3,PaintBox.themeIcon.getLine2());
      x=wp;
    }
    canvas.drawLine(x,y2,W-2,y2,PaintBox.themeIcon.getLine2());
  }


  protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
    heightMeasureSpec=MyPreferences.getActualMeasure(heightMeasureSpec,80);
    setMeasuredDimension(W=MyPreferences.getActualMeasure(widthMeasureSpec,100),H=heightMeasureSpec);
  }

  public void update(GetSet source){
    int val;
    val=source.getVal();
    if(source==time)this.val=val;
    else if(source==gliss)fl_step=val==1;
    invalidate();
  }

  public void bind(DxWidget time,DxWidget gliss){
    this.time=time;
    this.gliss=gliss;
    time.setUpdaterListener(this);
    this.gliss.setUpdaterListener(this);
    update(time);
    update(gliss);
  }
  /**
   * Sets both bound widgets back to 0; bind must have run first.
   */
  public void panic(){
    time.setValNotify(0);
    gliss.setValNotify(0);
  }
}
