/*
 * Draws left and right keyboard scaling curves that meet at the center, each shaped by a choice
 * widget and a depth widget stored by bind. Choices 0 and 3 draw straight lines down or up, while
 * 1 and 2 draw curves from the t_exp table. onMeasure fills that table with W/2 samples; _draw_exp
 * reads it forward for the right half and backward for the left. Choice values outside 0 to 3
 * leave that side blank.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class DxIconScaling extends DxIcon
{
  private int H,W;
  private int lc=0;
  private int rc=0;
  private int ll=0;
  private int rl=0;
  private DxWidgetChoice lcs;
  private DxWidgetChoice rcs;
  private DxWidgetInteger lls;
  private DxWidgetInteger rls;
  private float[] t_exp;

  public DxIconScaling(Context context,AttributeSet attrs){
    super(context,attrs);
  }

  /**
   * The sign of r sets the curve direction; the offset is r*H/198 times the table value, so depth
   * 99 bends by up to H/2.
   */
  private void _draw_exp(Canvas canvas,int r,boolean ll){
    int i;
    int y1,y2,x;

    r*=H;
    float freq=(float)((r/2.0)/99.0);

    if(!ll){
      y1=H/2;
      x=W/2;
      for(i=1;i<t_exp.length;i++){
        y2=H/2+(int)(t_exp[i]*freq);
        canvas.drawLine(x,y1,x+1,y2,PaintBox.themeIcon.getLine1());
        y1=y2;x++;
      }
    }else{
      // The left half reads the table from its end, so the curve is steepest at the left edge and
      // flat at the center.
      i=t_exp.length-1;
      x=0;
      y1=H/2+(int)(t_exp[i]*freq);
      for(i--;i>=0;i--){
        y2=H/2+(int)(t_exp[i]*freq);
        canvas.drawLine(x,y1,x+1,y2,PaintBox.themeIcon.getLine2());
        y1=y2;x++;
      }
    }
    return;
  }

  protected void onDraw(Canvas canvas){
    float XX,XY,YX,YY;

    canvas.drawRect(0,0,W-2,H-2,PaintBox.themeIcon.getBackground());

    XX=1;XY=1+H/2.0f;
    YX=W-2;YY=-1+H/2.0f;
    canvas.drawLine(XX,XY,YX,YY,PaintBox.themeIcon.getSoftLine());

    XX=+1+W/2.0f;XY=1;
    YX=-1+W/2.0f;YY=H-2;
    canvas.drawLine(XX,XY,YX,YY,PaintBox.themeIcon.getSoftLine());


    // Screen y grows downward, so choice 0 ends below the center line at the left edge and choice
    // 3 ends above it.
    if(lc==0){
      XX=1;XY=(float)(H/2.0+ll*H/2.0/99.0);
      YX=W/2.0f-1;YY=H/2.0f;
      canvas.drawLine(XX,XY,YX,YY,PaintBox.themeIcon.getLine2());
    }else if(lc==1)_draw_exp(canvas,ll,true);
    else if(lc==2)_draw_exp(canvas,-ll,true);
    else if(lc==3){
      XX=1;XY=(float)(H/2.0-ll*H/2.0/99.0);
      YX=W/2.0f-1;YY=H/2.0f;
      canvas.drawLine(XX,XY,YX,YY,PaintBox.themeIcon.getLine2());
    }


    if(rc==0){
      YX=W/2.0f;YY=H/2.0f;XX=W-1;XY=(float)(H/2.0+rl*H/2.0/99.0);
      canvas.drawLine(YX,YY,XX,XY,PaintBox.themeIcon.getLine1());
    }else if(rc==1)_draw_exp(canvas,rl,false);
    else if(rc==2)_draw_exp(canvas,-rl,false);
    else if(rc==3){
      YX=W/2.0f;YY=H/2.0f;XX=W-1;XY=(float)(H/2.0-rl*H/2.0/99.0);
      canvas.drawLine(YX,YY,XX,XY,PaintBox.themeIcon.getLine1());
    }

  }


  protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
    heightMeasureSpec=MyPreferences.getActualMeasure(heightMeasureSpec,150);
    setMeasuredDimension(W=MyPreferences.getActualMeasure(widthMeasureSpec,150),H=heightMeasureSpec);
    // precompute the curved scaling shape (a quarter circle over half the width)
    t_exp=new float[(int)(W/2)];
    // t_exp[i-1]=1-sqrt(1-(i/(W/2))^2): with W 150, i=75 gives 1 and small i gives nearly 0, a
    // quarter circle.
    for(int i=1;i<=(int)(W/2);i++)t_exp[(int)(i-1)]=(1-(float)Math.sqrt(1-(double)i*i/(W*W/4.0)));
  }

  public void update(GetSet source){
    int val;
    if(source==null)return;
    val=source.getVal();

    // Sources that are not bound match nothing and only trigger a redraw.
    if(source==rcs)rc=val;
    else if(source==lcs)lc=val;
    else if(source==rls)rl=val;
    else if(source==lls)ll=val;

    invalidate();
  }
  public void bind(DxWidgetInteger lls,DxWidgetInteger rls,DxWidgetChoice lcs,DxWidgetChoice rcs){
    lls.setUpdaterListener(this);
    rls.setUpdaterListener(this);
    lcs.setUpdaterListener(this);
    rcs.setUpdaterListener(this);
    this.lls=lls;
    this.rls=rls;
    this.lcs=lcs;
    this.rcs=rcs;
  }
}
