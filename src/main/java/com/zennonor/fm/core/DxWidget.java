/*
 * A horizontal parameter control made of a numeric display followed by an optional right-aligned
 * title. Its value lives in a PersistableParam and is shown through the subclass's
 * getStringDisplay. Attaching to a window finds the enclosing framed layout, loads the stored
 * value and refreshes the view; detaching writes the value back. Touch arrives through action: a
 * press records x, and a release close to it counts as a click that binds or moves the framed
 * layout's slider and stores that choice. Setters clamp to [_min, _max], updateView pushes new
 * text to the display, the listener and the framed layout, and assessColor recolors the frame from
 * the current state.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennonor.fm.R;
import com.zennonor.fm.utils.InterceptSlide;
import com.zennonor.fm.utils.ViewHelpers;

public abstract class DxWidget extends DxLayout implements GetViewer, MotEvDispatchable, GetSet, IncDec {
  /**
   * Five dp in pixels, used as the display's left padding and the title's right padding so the two
   * are kept apart.
   */
  private final static int pad = MyPreferences.dpsToPix(5);
  /**
   * True only for DxWidgetInteger subclasses other than DxWidgetChoice, DxWidgetOper and
   * DxWidgetBeat; only such widgets take the slider on click and use the highlight and slider
   * frame colors.
   */
  private final boolean flCursorable;
  protected final PersistableParam param;
  /**
   * Display width in characters, from the nbChar attribute with a default of 2; DxWidgetInteger
   * also builds its padding format from it.
   */
  protected final int _nb_char;
  /**
   * Clamping bounds for setVal, setVal2 and setValNotify and stepping bounds for subclasses; the
   * defaults are 0 and 99 from iniMin and iniMax, and several subclasses overwrite them after
   * construction.
   */
  protected int _min, _max;

  //----------------------------------------------------------------------------------
  private final String sliderPersistName;
  /**
   * Restored from preferences under sliderPersistName at construction, then changed by click, bind
   * and unbind.
   */
  private boolean hasSlider;
  /**
   * Set by disable; a disabled widget ignores clicks and draws with the soft frame color.
   */
  private boolean flDisable = false;
  private boolean isHighlighted;    // la widget a le curseur...mais pas le slider !

  //----------------------------------------------------------------------------------
  private int x0 = -1;

  //----------------------------------------------------------------------------------
  protected DxLayoutFramed dxFramedLayout;
  private Paint frameColor;
  /**
   * Non-null only while attached inside a framed layout; action lets it consume horizontal slide
   * gestures before anything else.
   */
  private InterceptSlide interceptSlide;
  /**
   * Holds a single listener, so a later call replaces the earlier one; it is notified on every
   * click and every updateView.
   */
  public void setUpdaterListener(Updater _update_listener) { update_listener = _update_listener; }
  private Updater update_listener;

  //----------------------------------------------------------------------------------
  private int rank = -1;    // le rang dans le conteneur linéaire.

  //----------------------------------------------------------------------------------
  protected final DxTextView display;
  protected TextView title;

  //------------------------------------------------------------------------------------------------------------------
  public DxWidget(Context context, AttributeSet attrs) {
    super(context, attrs);

    // lecture attributs spécifiques, plus attributs propre au TextView (taille fonte...)
    final TypedArray spe = context.obtainStyledAttributes(attrs, R.styleable.Zennonor);
    // The parameter reads its own attributes from the same typed array, so it must be built before
    // spe.recycle(); operator 0 stays selected until changeOper is called.
    param = new PersistableParam(spe);
    param.changeOper(0);

    _nb_char = spe.getInt(R.styleable.Zennonor_nbChar, 2);
    setOrientation(LinearLayout.HORIZONTAL);

    _min = spe.getInt(R.styleable.Zennonor_iniMin, 0);
    _max = spe.getInt(R.styleable.Zennonor_iniMax, 99);

    // A widget without slider_name shares the "<null>" preference key with every other such widget
    // and always starts unbound.
    final String st = spe.getString(R.styleable.Zennonor_slider_name);
    if (st != null) {
      sliderPersistName = st;
      hasSlider = MyPreferences.getBoolean(sliderPersistName, false);
    } else {
      sliderPersistName = "<null>";
      hasSlider = false;
    }
    isHighlighted = false;

    final TypedArray at = context.obtainStyledAttributes(attrs, new int[] {
      android.R.attr.text, android.R.attr.textSize
    });
    final String text = at.getString(0);
    final int sizePix = MyPreferences.dpsToPix(12);

    // recycle for re-use
    spe.recycle();
    // Both arrays are recycled only after every read they need.
    at.recycle();

    //------------------
    // afficheur numérique
    display = new DxTextView(context);
    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER_VERTICAL;
    params.setMargins(0, 0, 0, 0);
    display.setPadding(pad, 0, 0, 0);          // un peu d'intervalle
    display.setMaxChar(_nb_char);
    display.setIncDecListener(this);    // pour action +/- sur display qui suit la widget
    addView(display, params);

    // The check runs on the concrete class being built; for example a DxWidgetKey is cursorable
    // while a DxWidgetChoice is not.
    final boolean fl = this instanceof DxWidgetInteger
      && !(this instanceof DxWidgetChoice)
      && !(this instanceof DxWidgetOper)
      && !(this instanceof DxWidgetBeat);

    flCursorable = fl;

    //-----------------
    // titre
    if (text != null)
      addView(title = make_title(context, text, sizePix));

    // Runs before attachment so frameColor is already set when onDraw first runs; title stays null
    // when android:text is absent, which is why title is null-checked elsewhere.
    assessColor();
  }

  //------------------------------------------------------------------------------------------------------------------
  private TextView make_title(Context context, String text, int sizePix) {
    // Weight 1 lets the title take all width left after the display, its right-aligned text ends
    // near the frame, and the 2 px right margin keeps it off the frame line.
    TextView title = new TextView(context);
    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.weight = 1.0f;
    params.gravity = Gravity.CENTER_VERTICAL;
    params.setMargins(0, 0, 2, 0);              // pour le cadre
    title.setLayoutParams(params);

    title.setPadding(0, 0, pad, 0);
    title.setText(text);
    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePix);
    title.setGravity(Gravity.RIGHT);
    return title;
  }

  public void setRank(int _rank) { rank = _rank; }
  public int getRank() { return rank; }
  public void changeOper(int new_oper) { param.changeOper(new_oper); updateView(); }

  //------------------------------------------------------------------------------------------------------------------
  @Override public void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Null when the widget is not inside a framed layout; then clicks never bind a slider and no
    // slide gesture is intercepted.
    dxFramedLayout = ViewHelpers.reachFramedLayout(this);
    if (dxFramedLayout != null) interceptSlide = new InterceptSlide(dxFramedLayout);
    else interceptSlide = null;
    // Loads the persisted value so the updateView below shows it.
    param.read();

    // uniformisation marges
    LayoutParams lp = (LayoutParams)getLayoutParams();
    // The cast requires the parent to supply LinearLayout.LayoutParams; every widget gets the same
    // 1 px margin whatever its XML says.
    lp.setMargins(1, 1, 1, 1);

    setLayoutParams(lp);
    updateView();         // affiche la valeur déjà mémorisée
    assessColor();        // pour le choix des couleurs liées au curseur
  }

  //------------------------------------------------------------------------------------------------------------------
  protected abstract String getStringDisplay();

  //------------------------------------------------------------------------------------------------------------------
  @Override public void onDetachedFromWindow() {
    // Saves the value before the view leaves the window, pairing with param.read in
    // onAttachedToWindow.
    param.write();
    interceptSlide = null;
    super.onDetachedFromWindow();
  }

  //------------------------------------------------------------------------------------------------------------------
  // un clic sur la widget. placer ou déplacer son slider...c'est persistant.
  public void click() {
    // Only a cursorable widget inside a framed layout can take the slider; rebindSlider's result
    // becomes hasSlider and is stored so it survives reattachment, while the listener below is
    // notified even when no slider change happens.
    if (dxFramedLayout != null && flCursorable) {
      hasSlider = dxFramedLayout.rebindSlider(this);
      assessColor();
      MyPreferences.putBoolean(sliderPersistName, hasSlider);
    }

    // notifie un UpDater
    if (update_listener != null)
      update_listener.update(this);
  }

  //------------------------------------------------------------------------------------------------------------------
  public void highlight(boolean flHigh) {
    isHighlighted = flHigh;
    // highlightNoForward skips this call, so the framed layout can set a widget's highlight
    // without being called back.
    if (dxFramedLayout != null)
      dxFramedLayout.notifHighlight(this, flHigh);
    assessColor();
  }
  public void highlightNoForward(boolean flHigh) {
    isHighlighted = flHigh;
    assessColor();
  }

  //------------------------------------------------------------------------------------------------------------------
  protected void updateView() {
    // afficheur numérique
    display.setText(getStringDisplay());

    // notifie un UpDater
    if (update_listener != null)
      update_listener.update(this);

    // The framed layout is skipped when it is also the listener, which would otherwise update it
    // twice.
    if (dxFramedLayout != null && dxFramedLayout != update_listener)
      dxFramedLayout.update(this);

    invalidate();
  }

  //------------------------------------------------------------------------------------------------------------------
  public int getVal() { return param.get(); }
  public void setVal(int value) {
    // Clamps then stores without redrawing; with bounds 0..99, setVal(150) stores 99 and
    // setVal(-3) stores 0.
    if (value < _min) value = _min;
    else if (value > _max) value = _max;
    param.set(value);
  }
  public void setVal2(int value) {
    if (value < _min) value = _min;
    else if (value > _max) value = _max;
    // Stores through param.set2 and always redraws.
    param.set2(value);
    updateView();
  }
  public void setValNotify(int value) {
    if (value < _min) value = _min;
    else if (value > _max) value = _max;
    // Redraws only when param.set returns true.
    if (param.set(value))
      updateView();
  }

  //------------------------------------------------------------------------------------------------------------------
  public int getMin() { return _min; }
  public int getMax() { return _max; }
  public void setMax(int i) {
    _max = i;
    // The current value is re-clamped and redrawn under the new maximum: lowering max from 99 to
    // 31 with value 40 stores 31, and then the framed layout learns the new maximum.
    setValNotify(getVal());
    if (dxFramedLayout != null)
      dxFramedLayout.notifMax(this, _max);
  }
  public void setMin(int i) {
    _min = i;
    // Re-clamps through setVal, so no redraw or framed-layout notice follows.
    setVal(getVal());
  }

  public void setTextColor(int color) {
    if (title != null)
      title.setTextColor(color);
  }

  // retourne l'afficheur ou la widget toute entière en fonction de la position originelle x dans la widget.
  @Override public View getView(int x, int y) {
    if (x < display.getRight()) return display;
    else return this;
  }

  //------------------------------------------------------------------------------------------------------------------
  private static final int DIST = 10;

  @Override public void action(byte type, byte ptr, short x, short y, float arg) {
    // A gesture InterceptSlide reports as horizontal is consumed here and reaches neither case
    // below.
    if (interceptSlide != null && interceptSlide.isActionHorizontal(type, x, y)) return;

    // Type 0 is a press and type 1 a release; a release less than DIST pixels from the press
    // horizontally is a click, so a press at x 40 with a release at 47 gives dx 7 and clicks,
    // while a release at 52 does not.
    switch (type) {
      case 0:
        x0 = x;
        break;

      case 1:
        final int dx = Math.abs(x0 - x);
        if (dx < DIST && !flDisable) click();
        break;
    }
  }

  //------------------------------------------------------------------------------------------------------------------
  private final Rect clip = new Rect();

  @Override public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    canvas.getClipBounds(clip);
    // The frame is drawn one pixel inside the clip's right and bottom so those lines stay within
    // the visible area.
    clip.bottom--;
    clip.right--;
    canvas.drawRect(clip, frameColor);
  }

  public boolean hasSlider() { return hasSlider; }

  /**
   * Unlike click and unbind, this does not write the preference.
   */
  public void bind(boolean fl) { hasSlider = fl; assessColor(); }

  private void assessColor() {
    // Priority: disabled gives the soft line, a non-cursorable widget the plain line, a
    // highlighted one the high line, otherwise line2 with a slider and line1 without.
    if (flDisable)
      frameColor = PaintBox.themeWidgetLayout.getSoftLine();
    else if (!flCursorable) frameColor = PaintBox.themeWidgetLayout.getLine(); else
    if (isHighlighted) frameColor = PaintBox.themeWidgetLayout.getLineHigh(); else
      frameColor = hasSlider ? PaintBox.themeWidgetLayout.getLine2() : PaintBox.themeWidgetLayout.getLine1();
    // The title text follows the frame color, and the display mirrors the highlight state.
    if (title != null)
      title.setTextColor(frameColor.getColor());
    if (display != null)
      display.setHigh(isHighlighted);
    // The background is reread from the theme each time, which is how resetTheme picks up theme
    // changes.
    setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());
    invalidate();
  }

  public void disable(boolean flDisable) {
    // Together with the flag checked in action, this also blocks clicks and, through the framed
    // layout, the widget's slider.
    this.flDisable = flDisable;

    if (display != null)
      display.disable(flDisable);

    if (dxFramedLayout != null)
      dxFramedLayout.disableSlider(this, flDisable);

    assessColor();
  }

  public void resetTheme() { assessColor(); }

  @Override public void setVisibility(int visibility) {
    // Only a bound widget's slider follows the widget's visibility.
    if (dxFramedLayout != null && hasSlider)
      dxFramedLayout.setSliderVisibility(this, visibility);

    super.setVisibility(visibility);
  }

  public boolean isCursorable() { return flCursorable; }

  //------------------------------------------------------------------------------------------------------------------
  public void unbind() { hasSlider = false; MyPreferences.putBoolean(sliderPersistName, false); assessColor(); }
}
