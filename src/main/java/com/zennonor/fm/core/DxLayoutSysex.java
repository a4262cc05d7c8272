/*
 * A horizontal row that pairs a bank spinner with a three-state text label cycling the bank type
 * through TAG, INT and EXT, with the type stored as 0..2 in a PersistableParam. Every type change
 * goes through sysex.setSysexType, and a nonzero return makes the code fall back to another type.
 * Spinner selection, inc, dec and setTag each call the OnChangePatch listener's setNewPatch. The
 * spinner's listeners are connected only while the row is attached to a window. When the dot flag
 * is set and a change-patch parent exists, touches and inc/dec call promptSave instead of changing
 * anything.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

/**
 *  midi patch selector widget. contains a bank spinner and a TAG/INT/EXT
 *    selection.
 *
 */
public class DxLayoutSysex extends LinearLayout implements AdapterView.OnItemSelectedListener,View.OnTouchListener,DxDialogListener,GetViewer,IncDec {

  /**
   * Indexed by the param value: 0 is TAG, 1 is INT, 2 is EXT.
   */
  private static final String[] options={ "TAG", "INT", "EXT" };
  private final int DIALOG_STORAGE=0;

  private final DxTextView choice;
  final DxSpinnerSysex sysex;
  private final PersistableParam param;
  private OnChangePatch _listener,parent;
  private boolean fl_dot=false;
  
  
  /**
   *  Constructor.
   * @param context Context
   * @param dx int
   */
  public DxLayoutSysex(final Context context,int dx){
    super(context);
    LayoutParams lp;
    setPadding(0,0,0,0);
    sysex=new DxSpinnerSysex(context);
    sysex.setPadding(0,0,0,0);
    lp=new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.gravity=Gravity.CENTER_VERTICAL;
    lp.topMargin=1;
    lp.leftMargin=10;
    sysex.setDx(dx);
    sysex.setLayoutParams(lp);
    sysex.setSelection(Native.dx_get_loaded(dx));
    addView(sysex);

    // The key is "sysex_int" for dx 0 and "sysex_int2" for any other dx, so the dx 0 row stores
    // its type apart from the others.
    param=new PersistableParam(dx,-1,"sysex_int"+(dx!=0?"2":""),0,2,0);

    lp=new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.gravity=Gravity.RIGHT|Gravity.CENTER_VERTICAL;
    lp.topMargin=1;
    lp.leftMargin=10;
    lp.rightMargin=10;
    choice=new DxTextView(context);
    choice.setLayoutParams(lp);
    choice.setPadding(0,0,0,0);
    choice.setMaxChar(3);
    choice.setIncDecListener(this);
    addView(choice);
    // Applies the stored type to the spinner at once, so an unusable saved type is corrected
    // before the first draw.
    _adjust_syxtype();
  }

  /**
   * If the spinner refuses the stored type (nonzero return), INT is written to both the param and
   * the spinner; the result of that second call is not checked.
   */
  private void _adjust_syxtype(){
    if(sysex.setSysexType(param.get())!=0){
      param.set(1);
      sysex.setSysexType(1);
    }
  }
  
  /* --(non-Javadoc)
   * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
   */
  @Override
  public void onItemSelected(AdapterView<?> parent, View view,int pos,long id) {
    // The spinner activates the new position before the listener runs, so the listener reads the
    // bank just selected.
    sysex._activate_pos(pos);
    if(_listener!=null)
      _listener.setNewPatch(this);
  }

  
  /* --(non-Javadoc)
   * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
   */
  @Override
  public void onNothingSelected(AdapterView<?> arg0) {}

  
  /* --(non-Javadoc)
   * @see android.view.View#draw(android.graphics.Canvas)
   */
  @Override
  public void draw(Canvas canvas){
    try{
      // The label is rebuilt from param on every draw, so changes made by attach or setTag appear
      // at the next redraw. A stored value outside 0..2 throws here and is shown as TAG.
      choice.setText(options[param.get()]);
    }
    catch(ArrayIndexOutOfBoundsException e){
      choice.setText(options[0]);
    }
    super.draw(canvas);
  }

  private final Rect clip=new Rect();
  
  /* --(non-Javadoc)
   * @see android.view.View#onAttachedToWindow()
   */
  @Override
  public void onAttachedToWindow(){
    // Registered here and cleared in onDetachedFromWindow, so the spinner refers back to this row
    // only while it is attached.
    sysex.setOnItemSelectedListener(this);
    sysex.setOnTouchListener(this);
    setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());
    invalidate();
    super.onAttachedToWindow();
  }

  
  /* --(non-Javadoc)
   * @see android.view.View#onDetachedFromWindow()
   */
  @Override
  public void onDetachedFromWindow(){
    sysex.setOnItemSelectedListener(null);
    sysex.setOnTouchListener(null);
    super.onDetachedFromWindow();
  }

  /**
   * Steps forward from INT: EXT is tried first, and if the spinner refuses it the cycle wraps to
   * TAG.
   */
  public void setForwardExt(){
    if(sysex.setSysexType(2)!=0){
      param.set(0);
      sysex.setSysexType(0);
    }
    else
      param.set(2);
  }

  /**
   * Steps backward from TAG: EXT is tried first, and if the spinner refuses it the type falls back
   * to INT.
   */
  void setBackwardExt(){
    if(sysex.setSysexType(2)!=0){
      param.set(1);
      sysex.setSysexType(1);
    }
    else
      param.set(2);
  }

  public void setOnChangePatchListener(OnChangePatch listener){
    _listener=listener;
  }

  /**
   *  get selected bank.
   * @return selected bank name
   */
  public String getBank(){
    return(String)sysex.getSelectedItem();
  }
  
  public int getBankIdx() {
    return sysex.getSelectedItemPosition();
  }

  public void refreshSysex() {
    // The list of files is read again; the bank type stays what is shown.
    DxSpinnerSysex.refreshExtStorage(sysex);
    sysex.refresh();
    sysex.invalidate();
  }
  
  public boolean isInternal() {
    return sysex.getInternal();
  }

  /**
   * Returns 0 when the spinner reports the current type as still valid for bankname. Otherwise it
   * stores the reported type, corrects it through _adjust_syxtype and returns -1. No listener is
   * notified here.
   */
  public int attach(String bankname){
    int res;
    
    if((res=sysex.attach(param.get(),bankname))==param.get())
      return 0;
    else{
      param.set(res);
      _adjust_syxtype();
      return -1;
    }
  }

  public void attach(int i){
    sysex.attach(i);
  }
  
  @Override
  public View getView(int x,int y){
    // choice.getLeft() is in this layout's coordinates, so x must be too. Only points right of the
    // label's left edge hit the label.
    if(x>choice.getLeft())
      return choice;
    return null;
  }

  /**
   *  is tag
   * @return true if tag
   */
  public boolean isTag(){
    return param.get()==0;
  }

  public void setDot(boolean enabled){
    fl_dot=enabled;
  }

  public void setChangePatchListener(OnChangePatch listener) {
    parent=listener;
  }
  
  @Override
  public boolean onTouch(View v,MotionEvent event){
    // Consuming the touch keeps the spinner from opening while a save is pending.
    if(fl_dot&&parent!=null){
      parent.promptSave();
      return true;
    }
    return false;
  }

  /**
   *  set tag.
   */
  public void setTag(){
    param.set(0);
    sysex.setSysexType(0);
    if(_listener!=null)
      _listener.setNewPatch(this);
  }
  
  /* --(non-Javadoc)
   * @see com.zennonor.fm.core.IncDec#inc()
   */
  @Override
  public void inc(){
    if(fl_dot&&parent!=null){
      parent.promptSave();
      return;
    }
    // Forward cycle: TAG to INT, INT to EXT (or TAG if EXT is refused), and any other value,
    // including EXT, to TAG.
    switch(param.get()){
    case 0:
      param.set(1);
      sysex.setSysexType(1);
      break;
    case 1:
      setForwardExt();
      break;
    default:
      param.set(0);
      sysex.setSysexType(0);
      break;
    }
    if(_listener!=null)
      _listener.setNewPatch(this);
  }

  
  /* --(non-Javadoc)
   * @see com.zennonor.fm.core.IncDec#dec()
   */
  @Override
  public void dec(){
    if(fl_dot&&parent!=null){
      parent.promptSave();
      return;
    }
    // Backward cycle: TAG to EXT (or INT if EXT is refused), INT to TAG, and any other value,
    // including EXT, to INT.
    switch(param.get()){
    case 0:
      setBackwardExt();
      break;
    case 1:
      param.set(0);
      sysex.setSysexType(0);
      break;
    default:
      param.set(1);
      sysex.setSysexType(1);
      break;
    }
    if(_listener!=null)
      _listener.setNewPatch(this);
  }


  /* --(non-Javadoc)
   * @see com.zennonor.fm.core.DxDialogListener#notify(int, int)
   */
  @Override
  public void notify(int reference,int code) {}

  /**
   *  get external position.
   * @return external position
   */
  public int getExtPos() {
    return sysex.getExtPos();
  }

  public void remove_first() { 
    sysex.remove_pos();
  }

  /**
   *  is shown
   * @return true if shown
   */
  public boolean is_shown(){
    return sysex.isShown();
  }
  
  /* --(non-Javadoc)
   * @see android.view.View#onDraw(android.graphics.Canvas)
   */
  @Override
  public void onDraw(Canvas canvas){
    super.onDraw(canvas);
    // The outline is inset 2 px from each edge of the clip bounds and drawn with the theme's line
    // paint.
    canvas.getClipBounds(clip);
    clip.right-=2;
    clip.bottom-=2;
    clip.top+=2;
    clip.left+=2;
    canvas.drawRect(clip,PaintBox.themeWidgetLayout.getLine());
  }

} /* class DxLayoutSysex */
