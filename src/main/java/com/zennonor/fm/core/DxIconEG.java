/*
 * Draws a four-rate, four-level envelope preview that redraws whenever one of eight bound integer
 * widgets changes. onMeasure derives the key-on offset, sustain width and vertical span, then
 * converts each stored rate to a segment width and each level to a y coordinate. setRate and
 * setLevel redo that conversion for one segment and invalidate. The static draw routine takes all
 * these precomputed values and makes three passes: walk, grid, then envelope line. update only
 * routes values after bind has stored the widgets it compares against.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

public class DxIconEG extends DxIcon
{
  private static final int ITER_BOX=0;
  private static final int ITER_GRID=1;
  private static final int ITER_ENVELOP=2;
  private int yBottom;
  private int yTop;
  private int xLimit;
  private int xKeyon;
  private int wSustain;
  private int W;
  private final short[] wRate=new short[4];
  private final short[] xLevel=new short[4];
  private final byte[] rates=new byte[4];
  private final byte[] levels=new byte[4];
  private Rect clip=new Rect();

  private DxWidgetInteger pr1;
  private DxWidgetInteger pr2;
  private DxWidgetInteger pr3;
  private DxWidgetInteger pr4;
  private DxWidgetInteger pl1;
  private DxWidgetInteger pl2;
  private DxWidgetInteger pl3;
  private DxWidgetInteger pl4;

  /**
   * These defaults run before any measurement, so wSustain, yBottom and yTop are still 0 and every
   * width and y computed here is 0 until onMeasure recomputes them from the stored rates and
   * levels.
   */
  public DxIconEG(Context context,AttributeSet attrs){
    super(context,attrs);
    setRate((byte)0,(byte)98);
    setRate((byte)1,(byte)90);
    setRate((byte)2,(byte)90);
    setRate((byte)3,(byte)40);
    setLevel((byte)0,(byte)99);
    setLevel((byte)1,(byte)80);
    setLevel((byte)2,(byte)70);
    setLevel((byte)3,(byte)00);
  }
  private void comp_rate(byte i){
    // A higher rate gives a shorter segment: rate 99 gives width 0 and rate 0 gives 0.99 of
    // wSustain; with wSustain 50 and rate 90 the width is (short)(50*9/100.0)=4.
    wRate[(byte)i]=(short)(wSustain*(99-rates[(byte)i])/100.0);
    xLimit=computeXLimit();
  }
  private void comp_level(byte i){
    // Level 99 maps near yTop and level 0 to yBottom; with yBottom 133 and yTop 17, level 80 gives
    // (short)(133-80*116/100.0)=40.
    xLevel[(byte)i]=(short)(yBottom-levels[(byte)i]*(yBottom-yTop)/100.0);
    xLimit=computeXLimit();
  }
  private void setRate(byte i,byte r){
    rates[(byte)i]=r;
    comp_rate((byte)i);
    invalidate();
  }
  private void setLevel(byte i,byte l){
    levels[(byte)i]=l;
    comp_level((byte)i);
    invalidate();
  }

  public static void draw(Canvas canvas,Rect bounds,int xKeyon,int xLimit,int wSustain,int yBottom,int yTop,short[] wRate,short[] xLevel,PaintBox.MicroTheme mt){
    float x0,x;
    float y0,y;
    int i,j;

    // The passed rect is shrunk in place by 2 pixels; onDraw hands in its reused clip rect, which
    // is refilled every frame.
    bounds.bottom-=2;
    bounds.right-=2;
    canvas.drawRect(bounds,mt.getBackground());

    if(xLimit!=0){
      PaintBox.drawHorizontal(canvas,xKeyon,xLimit,yBottom,mt.getSoftLine());
      PaintBox.drawHorizontal(canvas,xKeyon,xLimit,yTop+1,mt.getSoftLine());
    }

    PaintBox.drawHorizontal(canvas,1,xKeyon,xLevel[3],mt.getLine2());
    PaintBox.drawHorizontal(canvas,xLimit,bounds.right,xLevel[3],mt.getLine2());

    // The ITER_BOX pass only walks the coordinates without drawing; the grid pass draws the soft
    // lines and the envelope pass draws the segments.
    for(j=ITER_BOX;j<=ITER_ENVELOP;j++){
      // Each pass starts at key-on from the fourth level's height, so the first segment rises from
      // where the release ends.
      y0=(short)xLevel[3];
      x=x0=xKeyon;
      for(i=0;i<4;i++){
        x+=wRate[(short)i];
        y=xLevel[(short)i];
        if(j==ITER_GRID){
          PaintBox.drawVertical(canvas,x0,yTop,yBottom,mt.getSoftLine());
          if(xLimit!=0)PaintBox.drawHorizontal(canvas,xKeyon,xLimit,y0,mt.getSoftLine());
        }else if(j==ITER_ENVELOP){
          canvas.drawLine(x0,y0,x,y,mt.getLine1());
        }
        x0=x;
        y0=y;
        // After the third segment a sustain plateau of width wSustain is inserted at the third
        // level before the release segment.
        if((byte)i==2){
          x+=wSustain;
          if(j==ITER_GRID){
            PaintBox.drawVertical(canvas,x-wSustain,yTop,yBottom,mt.getSoftLine());
            PaintBox.drawVertical(canvas,x,yTop,yBottom,mt.getSoftLine());
          }else if(j==ITER_ENVELOP)PaintBox.drawHorizontal(canvas,x-wSustain,x,y,mt.getLine2());
          x0=x;
        }
      }
      if(j==ITER_GRID)PaintBox.drawVertical(canvas,x,yTop,yBottom,mt.getSoftLine());
    }

  }

  protected void onDraw(Canvas canvas){
    canvas.getClipBounds(clip);
    draw(canvas,clip,xKeyon,xLimit,wSustain,yBottom,yTop,wRate,xLevel,PaintBox.themeIcon);
  }


  protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
    int i;

    heightMeasureSpec=MyPreferences.getActualMeasure(heightMeasureSpec,150);
    setMeasuredDimension(W=MyPreferences.getActualMeasure(widthMeasureSpec,300),heightMeasureSpec);

    // With a height of 150, yBottom is 133 and yTop is 17, leaving a ninth of the height free at
    // the top and the bottom.
    yBottom=heightMeasureSpec*8/9;
    yTop=heightMeasureSpec-yBottom;
    // wSustain is a sixth of the width and xKeyon half of that; with a width of 300 they are 50
    // and 25.
    xKeyon=(wSustain=W/6)/2;

    for(i=0;i<4;i++){
      comp_rate((byte)i);
      comp_level((byte)i);
    }
    xLimit=computeXLimit();
  }
  private int computeXLimit(){
    return xKeyon+wRate[0]+wRate[1]+wRate[2]+wSustain+wRate[3];
  }

  public void bind(DxWidgetInteger pr1
                  ,DxWidgetInteger pr2
                  ,DxWidgetInteger pr3
                  ,DxWidgetInteger pr4
                  ,DxWidgetInteger pl1
                  ,DxWidgetInteger pl2
                  ,DxWidgetInteger pl3
                  ,DxWidgetInteger pl4)
  {
    this.pr1=pr1;
    this.pr2=pr2;
    this.pr3=pr3;
    this.pr4=pr4;
    this.pl1=pl1;
    this.pl2=pl2;
    this.pl3=pl3;
    this.pl4=pl4;

    pr1.setUpdaterListener(this);
    pr2.setUpdaterListener(this);
    pr3.setUpdaterListener(this);
    pr4.setUpdaterListener(this);
    pl1.setUpdaterListener(this);
    pl2.setUpdaterListener(this);
    pl3.setUpdaterListener(this);
    pl4.setUpdaterListener(this);
  }

  /**
   * The value is narrowed to a byte; sources that are not bound match nothing and are ignored.
   */
  public void update(GetSet source){
    byte val;
    if(source==null)return;
    val=(byte)source.getVal();
    if(source==pr1)setRate((byte)0,val);
    else if(source==pr2)setRate((byte)1,val);
    else if(source==pr3)setRate((byte)2,val);
    else if(source==pr4)setRate((byte)3,val);
    else if(source==pl1)setLevel((byte)0,val);
    else if(source==pl2)setLevel((byte)1,val);
    else if(source==pl3)setLevel((byte)2,val);
    else if(source==pl4)setLevel((byte)3,val);
  }
}
