/*
 * Draws a scrollable piano keyboard of 36 white keys under a strip of control buttons, plays notes
 * through Native for the instance index dx, and repaints keys when their state is reported back.
 * onMeasure fills _layout with candidate key widths, and set_key_sz picks one of them and scrolls
 * so that middle_key stays centred. onDraw paints the strip and the visible keys, using to_rank
 * and _draw_key. action handles touch events: comp_key maps a position to a note and make_pressure
 * turns touch pressure and height into a velocity. The reverse flag, size index and middle_key are
 * read from preferences on attach and written back on detach.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * action receives the touch events and update receives value changes from the two bound dynamics
 * widgets.
 */
public class Keyboard extends View implements MotEvDispatchable, Updater {
  final public KeyboardKeys keyboard_keys;
  /**
   * Semitone offsets within an octave, used by the white-key and black-key note tables.
   */
  private static final byte KEY_C = 0;
  private static final byte KEY_Csharp = 1;
  private static final byte KEY_D = 2;
  private static final byte KEY_Dsharp = 3;
  private static final byte KEY_E = 4;
  private static final byte KEY_F = 5;
  private static final byte KEY_Fsharp = 6;
  private static final byte KEY_G = 7;
  private static final byte KEY_Gsharp = 8;
  private static final byte KEY_A = 9;
  private static final byte KEY_Asharp = 10;
  private static final byte KEY_B = 11;

  /**
   * 36 white keys are five octaves of seven plus a top C, and 61 keys are five octaves of twelve
   * plus that C.
   */
  private static final byte nb_white_keys = 36;
  /**
   * Size of _t_id; action ignores any pointer index at or above this value.
   */
  private static final byte nb_id_keys = 20;
  private static final byte nb_keys = 61; //Number of keys (all)

  /**
   * Preference names; persistsfx is appended to each so that instance dx 1 keeps separate
   * settings.
   */
  private static final String key_sz = "keySz";
  private static final String key_rev = "keyRev";
  private static final String mid_key = "midK";
  
  final private String persistsfx;
  
  /**
   * Static, so all Keyboard instances share it. Holds one Key per pointer index, which records
   * that finger's current note, last x and starting y.
   */
  private static final Key[] _t_id = new Key[nb_id_keys];
  static {
    for (int i = 0; i < _t_id.length; i++)
      _t_id[i] = new Key();
  }

  //Tons blancs claviers
  private final static byte[] twk = new byte[] {
      KEY_C, KEY_D, KEY_E, KEY_F, KEY_G, KEY_A, KEY_B};

  //Tons noirs clavier
  private final static byte[] tbk = new byte[] {
      KEY_C, KEY_C, KEY_C, KEY_Csharp, KEY_Csharp, KEY_D, KEY_D, KEY_Dsharp,
      KEY_Dsharp, KEY_E, KEY_E, KEY_E, KEY_F, KEY_F, KEY_F, KEY_Fsharp,
      KEY_Fsharp, KEY_G, KEY_G, KEY_Gsharp, KEY_Gsharp, KEY_A,
      KEY_A, KEY_Asharp, KEY_Asharp, KEY_B, KEY_B, KEY_B};

  //Rang clavier blanc dans la gamme
  private final static byte[] t_rank_white = new byte[] {
      0, 2, 4, 5, 7, 9, 11
  };

  /**
   * Set in onMeasure; every keyboard geometry value below is derived from these.
   */
  private int measuredHeight;
  private int measuredWidth;

  //Hauteur (equiv) des touches noires/blanches
  private int y_black;
  //Hauteur de la zone des boutons de controle
  private int hctrl;
  /**
   * The row just above the keys, where onDraw draws the border line and where invalidate_key
   * rectangles start.
   */
  private int hctrl_1;

  /**
   * Quarter of a key width; comp_key uses it to resolve black keys and action uses it as the glide
   * threshold.
   */
  private float sz_key4; //  1/4
  private short sz_key = 96;  //  1/36
  /**
   * Largest scroll offset, width - measuredWidth, clamped to 0 when the whole keyboard fits.
   */
  private short max_scroll;
  private int width;
  private boolean fl_nomove;
  /**
   * Keyboard position, in white-key widths, that lies at the centre of the view. It is saved as an
   * int times 1000.
   */
  private double middle_key;

  /**
   * Holds up to 8 line segments of 4 floats each, which is the most _draw_key writes for a key
   * with two notches.
   */
  float[] points = new float[8*4];

  /**
   * Velocity is _dyn_base + _dyn_range * (pressure + bonus). With average 80 and range 35 the base
   * is 80 - 17 = 63.
   */
  private int _dyn_range = 35;
  private int _dyn_average = 80;
  private int _dyn_base = _compute_dyn_base( _dyn_average, _dyn_range);

  /**
   * Index into _layout. Higher indexes give narrower keys; set_key_sz resets any index out of
   * range to 0.
   */
  private int _key_size_type = 2;
  private short sz_key18;
  private short sz_key38;
  private final int font_size = MyPreferences.dpsToPix( 10);

  //Clavier inverse (blancs en noir)
  private boolean keyboardReverse;
  /**
   * Recomputed at the start of each onDraw keyboard pass, so flipping keyboardReverse takes effect
   * on the next draw even without assessColorSet.
   */
  private PaintBox.KeyboardColorSet colorSet;

  //vrai si curseur sur le scroller du clavier.
  private boolean fl_arrowHigh = false;
  /**
   * Reused by invalidate_key to avoid allocating a Rect on every key update.
   */
  private final Rect invalid_rect = new Rect();
  /**
   * x of a press in the middle of the control strip, or -1. Finger-off compares against it to
   * detect a tap with no movement.
   */
  private int _init_move_x = -1;
  private boolean fl_loop = false;
  /**
   * Last applied key width; set_key_sz returns early when the width is unchanged.
   */
  private short old_sz_key;
  private final short max_key_sz;

  /**
   * Candidate key widths for showing 1 to 5 octaves. _nb_layout counts the valid entries.
   */
  private final short[] _layout = new short[5];
  private int _nb_layout = _layout.length;
  private final Rect rclip = new Rect();
  private final int dx;

  public Keyboard( Context context, int dx) {
    super( context);
    keyboard_keys = new KeyboardKeys( nb_keys, dx);
    // Native.dx_reset runs before any key event can reach this dx.
    persistsfx = dx == 1? "2" : "";
    Native.dx_reset( dx);
    this.dx = dx;
    max_key_sz = (short) MyPreferences.dpsToPix( 120);
    setScale( (short) 4095);
  }

  @Override protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec) {
    measuredWidth = MyPreferences
            .getActualMeasure( widthMeasureSpec, 100000);
    measuredHeight = MyPreferences
            .getActualMeasure( heightMeasureSpec, 100000);
    setMeasuredDimension( measuredWidth, measuredHeight);

    // For i octaves, i*7 + 1 keys fill the width. At 1080 px this gives 135, 72, 49, 37 and 30 px.
    // Widths under 5 px or over max_key_sz are skipped. When all five are kept, the last one
    // (width/36) fits all 36 white keys.
    int keysPerOctave2 = 7;
    _nb_layout = 0;
    for ( int i = 1; i <  _layout.length + 1; i++) {
      short szk = (short) (measuredWidth
              / ( (i * keysPerOctave2) + 1));
      if ( szk < 5) continue;
      if (szk <= max_key_sz)
        _layout[_nb_layout++] = szk;
    }
    // If every candidate was rejected, fall back to 96 px so that sz_key is never zero.
    if ( _nb_layout == 0) {
      _layout[_nb_layout++] = 96;
    }
    // Rows below y_black hold only white keys; rows above it, down to hctrl, also hold the black
    // keys.
    y_black = (int) ((double) measuredHeight / 1.4);

    // 28 dp, unless that is less than a fifth of the height. Then a sixth is used instead: at 600
    // px high with 56 px it becomes 100.
    hctrl = MyPreferences.dpsToPix( 12) + MyPreferences.dpsToPix( 8) * 2;
    if ( hctrl < measuredHeight / 5) hctrl = measuredHeight / 6;

    hctrl_1 = hctrl - 1;
    set_key_sz();
  }


  //Draw a small keyboard icon for the scale controls
  public static void drawSmallKbd( Canvas can, int xx, int yy, int widw, int hhh,
                                 int scalen, PaintBox.KeyboardColorSet colorSet) {
    int numKeys, numBlacks;

    // scalen divides widw into key columns. numKeys divider lines are drawn, and numBlacks is the
    // number of black-key slots tested.
    switch ( scalen) {
      case 2:
        numKeys = 3;
        numBlacks = 1;
        break;
      case 3:
        numKeys = 4;
        numBlacks = 3; // widw/4
        break;
      default: // case 7
        numKeys = 8;
        numBlacks = 6; // widw/8
        break;
    } // switch

    int keyWidth = widw / scalen;
    float fxx = xx, fyy = yy;
    float fxx2 = xx + widw, fyy2 = yy + hhh;
    can.drawRect( fxx, fyy, fxx2, fyy2, colorSet.getNaturalKeys());
    Paint paint = colorSet.getOutline();
    int x = xx;
    for ( int i = 0; i < numKeys; i++) {
      float fxi = x;
      can.drawLine( fxi, fyy, fxi, fyy2, paint);
      x += keyWidth;
    } //for
    can.drawRect( fxx, fyy, fxx2, fyy2, paint);

    // The black keys start three quarters into the first column, are half a column wide plus 1 and
    // reach 3/4 of hhh. Slot 2 is skipped to leave the E-F gap, so scalen 7 draws 5 black keys, 3
    // draws 2 and 2 draws 1.
    x = xx + 3 * keyWidth / 4;
    for ( int i = 0; i < numBlacks; i++) {
      if ( i != 2) {
        float fx2 = (float) (x + keyWidth / 2. + 1.);
        float fyy1 = (float) (yy + 3. * hhh / 4.);
        can.drawRect( x, fyy, fx2, fyy1, colorSet.getAlteredKeys());
      } //if
      x += keyWidth;
    } // for
  } // drawSmallKbd


  @Override protected void onDraw( Canvas canvas) {

    // Nothing is drawn when the clip is empty.
    if ( !canvas.getClipBounds( rclip)) {
      return;
    }
    //Draw the area controls
    if ( rclip.bottom < hctrl_1 || rclip.top < hctrl_1) {
      //Draw the background of the control area
      canvas.drawRect( 0, 0, width, hctrl_1,
        PaintBox.themeWidgetLayout.getBackground());

      // The canvas is scrolled, so the strip items are offset by getScrollX to stay fixed on
      // screen. The left preview uses the opposite of the current colour set.
      int gap = getScrollX(), gap2 = measuredWidth / 4;
      int xx = gap2 / 7 / 2 * 7;
      int yy = (gap2 - xx * 2) / 3;
      int hhh = hctrl - 4;
      // draw keyboard preview (small keyboard)
      drawSmallKbd( canvas, gap + yy, 2, xx, hhh, 7, keyboardReverse
        ?  PaintBox.themeColorSet : PaintBox.themeReverseColorSet);

      // key size control
      gap2 = measuredWidth - (measuredWidth / 4);
      // The size control sits in the right quarter and is drawn as two small keyboards of 3 and 2
      // columns.
      gap += gap2 + 2 + xx;
      drawSmallKbd( canvas, gap, 2, xx / 2, hhh, 3, PaintBox.themeColorSet);
      drawSmallKbd( canvas, gap + yy + xx / 2, 2, xx / 2, hhh, 2,
        PaintBox.themeColorSet);

      // The scroll arrows are hidden at the last layout index, where action also ignores strip
      // drags and taps.
      if ( _key_size_type != _nb_layout - 1) {
        int h2 = hctrl / 2;
        int xl = hctrl / 4;
        int xr = getScrollX() + (measuredWidth / 8);
        Paint col;
        col = (fl_arrowHigh ? PaintBox.themeWidgetLayout.getLineHigh()
          : PaintBox.themeWidgetLayout.getLine1());
        // left part arrow
        PaintBox.drawHArrowBars( canvas, xr + xl * 2, h2, -xl, col);
        xr = getScrollX() + ( (measuredWidth) * 3) / 4 + (measuredWidth / 8) - xl * 2;
        col = (fl_arrowHigh ? PaintBox.themeWidgetLayout.getLineHigh() : PaintBox.themeWidgetLayout.getLine1());
        // right part  arrow
        PaintBox.drawHArrowBars( canvas, xr, h2, xl, col);
      } // if
    } // if

    // now draw keyboard from rect.left to rect.right
    colorSet = keyboardReverse ? PaintBox.themeReverseColorSet : PaintBox.themeColorSet;
    canvas.drawLine( rclip.left, hctrl_1, rclip.right, hctrl_1, colorSet.getBorder());

    // Guards the divisions below against a zero width.
    if ( sz_key == 0) sz_key = 96;

    // Snaps the clip to whole keys: xl_deb is the first white key index, xl_fin is one past the
    // last, capped at 36.
    int remainder = rclip.left % sz_key;
    int xx = rclip.left - remainder; // find first left edge
    short xr = (short) ((rclip.right + sz_key - 1) / sz_key * sz_key); // last right edge
    int xl_deb = xx / sz_key;
    int xl_fin = xr / sz_key;
    if ( xl_fin >= nb_white_keys) xl_fin = nb_white_keys;
    // rank is the semitone of the first drawn key and then advances by 2 or 1 per white key, 12
    // per octave.
    int rank = to_rank( xl_deb);

    // The notch widths make each black key half a key wide: C# is 3/8 + 1/8, D# is 1/8 + 3/8, F#
    // is 3/8 + 1/8, G# is 1/4 + 1/4 and A# is 1/8 + 3/8.
    for ( int xl = xl_deb; xl < xl_fin; xl++) {
      switch ( xl % 7) {
        case 0: // C
          int nu_oct = xl / 7 + 1; // oct number
          // Octave 6 is the final top C, which has no black key to its right.
          if ( nu_oct == 6) {
            _draw_key( canvas, xx, rank, 0, 0, "" + nu_oct);
          } else {
            _draw_key( canvas, xx, rank, 0, sz_key38, "" + nu_oct);
            rank += 2; // rank 0, 2, 4, 5, 7, 9, 11 per octave
          }
          break;

        case 1: // D
          _draw_key( canvas, xx, rank, sz_key18, sz_key18, null);
          rank += 2; // rank 0, 2, 4, 5, 7, 9, 11 per octave
          break;

        case 2: // E
        case 6: // B
          _draw_key( canvas, xx, rank, sz_key38, 0, null);
          rank += 1; // rank 0, 2, 4, 5, 7, 9, 11 per octave
          break;

        case 3: // F
          _draw_key( canvas, xx, rank, 0, sz_key38, null);
          rank += 2; // rank 0, 2, 4, 5, 7, 9, 11 per octave
          break;

        case 4: // G
          _draw_key( canvas, xx, rank, sz_key18, (byte) sz_key4, null);
          rank += 2; // rank 0, 2, 4, 5, 7, 9, 11 per octave
          break;

        case 5: // A
          _draw_key( canvas, xx, rank, (byte) sz_key4, sz_key18, null);
          rank += 2; // rank 0, 2, 4, 5, 7, 9, 11 per octave
          break;

        default:
          break;
      } //switch

      xx += sz_key;
    } //for

    super.onDraw( canvas);
  } // onDraw


  /**
   * Dessine une touche donnee
   *
   * @param xx       Abscisse
   * @param rank     Rang (pour la gestion de la couleur)
   * @param scale_gr Virure a gauche
   * @param scale_dr Virure a droite
   * @param key_str  Symbole de la touche
   */
  private void _draw_key( Canvas canvas, int xx, int rank,
                          int scale_gr, int scale_dr, String key_str) {
    int x_dr = xx + sz_key;
    // The full-width lower block and the narrowed upper block share the white key's colour. Each
    // notch is filled with the colour of the neighbouring semitone, rank - 1 or rank + 1.
    Paint paint = keyboard_keys.get_key_color( rank, true, colorSet);
    canvas.drawRect( xx, y_black, x_dr, measuredHeight, paint); // key rectangle

    int x_gr2 = xx + scale_gr;
    canvas.drawRect( x_gr2, hctrl, x_dr - scale_dr, y_black, paint); // key rectangle
    Paint paint2;

    if ( scale_gr != 0) {
      paint2 = keyboard_keys.get_key_color( rank - 1, false, colorSet);
      canvas.drawRect( xx, hctrl, x_gr2, y_black, paint2);
    }

    if ( scale_dr != 0) {
      paint2 = keyboard_keys.get_key_color( rank + 1, false, colorSet);
      canvas.drawRect( x_dr - scale_dr, hctrl, x_dr, y_black, paint2);
    }
    // Builds the key contour as point pairs: left edge, left notch step, top edge, right notch
    // step, right edge, bottom. Each notch adds two segments, so nb ends at 16, 24 or 32.
    points[0] = xx;
    points[1] = measuredHeight;
    points[2] = xx;
    int nb = 3;
    if ( scale_gr != 0) {
      points[3] = y_black;
      points[4] = xx;
      points[5] = y_black;
      points[6] = x_gr2 + 1;
      points[7] = y_black;
      points[8] = x_gr2;
      points[9] = y_black;
      points[10] = x_gr2;
      nb = 11;
    } else {
      x_gr2 = xx;
    }
    points[nb++] = hctrl;

    if ( scale_dr != 0) {
      points[nb++] = x_gr2;
      points[nb++] = hctrl;
      points[nb++] = x_dr - scale_dr;
      points[nb++] = hctrl;
      points[nb++] = x_dr - scale_dr;
      points[nb++] = hctrl;
      points[nb++] = x_dr - scale_dr;
      points[nb++] = y_black;
      points[nb++] = x_dr - scale_dr;
      points[nb++] = y_black;
      points[nb++] = x_dr;
      points[nb++] = y_black;
      points[nb++] = x_dr;
      points[nb++] = y_black;
      points[nb++] = x_dr;
    } else {
      points[nb++] = x_gr2;
      points[nb++] = hctrl;
      points[nb++] = x_dr;
      points[nb++] = hctrl;
      points[nb++] = x_dr;
      points[nb++] = hctrl;
      points[nb++] = x_dr;
    }
    points[nb++] = measuredHeight;
    points[nb++] = x_dr;
    points[nb++] = measuredHeight;
    points[nb++] = xx;
    points[nb++] = measuredHeight;

    canvas.drawLines( points, 0, nb, colorSet.getOutline());
    if ( key_str != null) {
      // The octave number is drawn just under the control strip.
      canvas.drawText( key_str, xx + 2, hctrl + font_size + 2, colorSet.getText());
    }
  } //_draw_key


  /**
   * Retourne le rang de la x x-ieme touche
   *
   * @param x Index de la touche
   * @return rang dans la gamme
   */
  private int to_rank( int x) { // will increase by 12 per octave
    int cwt;
    int rank;

    // For example, x = 9 gives octave 1 and white index 2, so the rank is 12 + 4 = 16.
    cwt = x / 7; // starting at KEY_C within the keyboard
    x %= 7;
    rank = cwt * 12;
    rank += t_rank_white[x%7];
    return rank;
  } // to_rank


  /**
   * Returns the key given its location on the screen
   *
   * @param x Abscissa
   * @param y Ordinate
   *
   * @return 96 if beyond the last key
   */
  private byte comp_key( int x, int y) {
    // Converts view x into keyboard x. The note is the octave times 12 plus 36, plus the offset
    // looked up below.
    x += getScrollX();
    int k = x / sz_key;
    int coct = x / (sz_key * 7);
    byte kk;

    // Below y_black only white keys exist. The +7000 keeps the modulo non-negative for negative k.
    if ( y > y_black) {
      kk = twk[ (k + 7000) % 7];
    } else {
      // tbk has 28 entries per octave, one per quarter key. For example, quarters 3 and 4 are C#,
      // and quarters 9 to 11 are E.
      k = (int)  (x / sz_key4);
      kk = tbk[ (k + 28 * 100) % 28];
    }
    // With 100 px keys, no scroll and x = 250 below y_black: k = 2, octave 0, E = 4, so the note
    // is 40.
    byte note = (byte) (kk + (coct + 3) * 12);
    // Notes above 96, the top C, are returned as 96.
    if ( (note - nb_white_keys) >= nb_keys) note = 96;
    return note;
  } // comp_key


  @Override public void onFinishInflate() {
    super.onFinishInflate();
    invalidate();
  }


  @Override public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Reads the settings stored for this instance's suffix, then applies the size and centring.
    keyboardReverse = MyPreferences.getBoolean( key_rev + persistsfx, keyboardReverse);
    assessColorSet();
    _key_size_type = (byte) MyPreferences.getInt( key_sz + persistsfx, _key_size_type);
    middle_key = MyPreferences.getInt( mid_key + persistsfx, 0) / 1000.;
    set_key_sz();
  }


  @Override public void onDetachedFromWindow() {
    // middle_key is stored times 1000 to keep three decimals in an int.
    MyPreferences.putInt( mid_key + persistsfx, (int)(1000*middle_key));
    MyPreferences.putInt( key_sz + persistsfx, _key_size_type);
    MyPreferences.putBoolean( key_rev + persistsfx, keyboardReverse);
    super.onDetachedFromWindow();
  } //onDetachedFromWindow


  /**
   * Repaint the key
   *
   * @param key note number, or negative to repaint the whole view
   */
  private void invalidate_key( int key) {
    // Maps a note back to the white-key column under it, counted from note 36.
    if ( key < 0) {
      invalidate();
      return;
    }
    int wide = 1;
    key -= 36;
    int key12 = key % 12;
    int key7 = (key / 12) * 7;

    // Black keys start at their left neighbour's column and are marked two columns wide. Note 37
    // (C#) gives column 0 and x from 0 to 2*sz_key.
    switch ( key12) { //
      case 0:
        key7 += 0;
        break;
      case 1:
        key7 += 0;
        wide = 2;
        break;
      case 2:
        key7 += 1;
        break;
      case 3:
        key7 += 1;
        wide = 2;
        break;
      case 4:
        key7 += 2;
        break;
      case 5:
        key7 += 3;
        break;
      case 6:
        key7 += 3;
        wide = 2;
        break;
      case 7:
        key7 += 4;
        break;
      case 8:
        key7 += 4;
        wide = 2;
        break;
      case 9:
        key7 += 5;
        break;
      case 10:
        key7 += 5;
        wide = 2;
        break;
      default: // 11
        key7 += 6;
        break;
    }

    // The rectangle uses the same key coordinates as onDraw and runs from the border row to the
    // bottom.
    int x_id = key7 * sz_key;
    int y_id = hctrl_1;
    invalid_rect.left = x_id;
    invalid_rect.right = x_id + (wide) * sz_key; // 1 or 2 keys
    invalid_rect.top = y_id;
    invalid_rect.bottom = measuredHeight;
    invalidate( invalid_rect);
  } //invalidate_key


  public void setKeyboardReverse( boolean keyboardReverse) {
    this.keyboardReverse = keyboardReverse;
    assessColorSet();
  }


  public void incSize() {
    // Does nothing at the last index; the control-strip tap in action wraps to 0 instead.
    if ( _key_size_type >= _nb_layout - 1) return;
    _key_size_type += 1;
    set_key_sz();
  }


  /**
   * Restores the default key size, scroll position and colors.
   */
  public void reset() {
    // The scroll is reset here because set_key_sz returns before scrolling when the width does not
    // change.
    _key_size_type = 2;
    scrollTo( 0, 0);
    // The keyboard starts again from its left end, whatever size it gets.
    middle_key = 0;
    keyboardReverse = false;
    assessColorSet();
    set_key_sz();
    // Recomputes middle_key from the scroll actually applied.
    middle_key = (float) (getScrollX() + measuredWidth / 2) / sz_key;
  }


  void set_key_sz() {
    if ( _key_size_type >= _nb_layout || _key_size_type < 0) {
      _key_size_type = 0;
    }
    sz_key = _layout[_key_size_type];
    // An unchanged width leaves the scroll and derived sizes as they are.
    if ( old_sz_key == sz_key) {
      return;
    }
    old_sz_key = sz_key;
    sz_key4 = sz_key / 4f;
    sz_key38 = (short) (sz_key * 3 / 8);
    sz_key18 = (byte) (sz_key / 8);
    width = (short) (sz_key * (nb_white_keys));
    // Example: 72 px keys give width 2592. On a 1080 px view, max_scroll is 1512.
    max_scroll = (short) (width - measuredWidth);
    if ( max_scroll < 0) max_scroll = 0;
    // keep the middle key centered
    int half_width = measuredWidth / 2;
    // With middle_key 10.5, 72 px keys and a 1080 px view: 756 - 540 = 216, clamped to
    // 0..max_scroll.
    int delta2 = (int) (middle_key * sz_key) - half_width;
    if ( delta2 > max_scroll)
      delta2 = max_scroll;
    else
    if ( delta2 < 0)
      delta2 = 0;
    scrollTo( delta2, 0);
    // requestLayout re-runs onMeasure, which calls this method again; the early return ends that
    // cycle.
    requestLayout();
    invalidate();
  } // set_key_sz


  private static int _compute_dyn_base( int average, int range) {
    // Example: average 80 and range 35 give 63. Results below 10 are raised to 10.
    int _dyn_base = average - (range / 2);
    if ( _dyn_base < 10) _dyn_base = 10;
    return _dyn_base;
  }


  /**
   * Registers for changes and pulls each widget's current value at once. panic needs bind to have
   * run first.
   */
  public void bind( DxWidgetInteger dynav, DxWidgetInteger dynrange) {
    dynav.setUpdaterListener( this);
    this.dynav = dynav;
    update( dynav);

    dynrange.setUpdaterListener( this);
    this.dynrange = dynrange;
    update( dynrange);
  } // bind


  private DxWidgetInteger dynav;
  private DxWidgetInteger dynrange;


  /**
   * Chooses the field by widget identity, so any other GetSet is ignored.
   */
  @Override public void update( GetSet getSet) {
    if ( getSet == null) return;
    if (getSet == dynav) {
      _dyn_average = getSet.getVal();
      _dyn_base = _compute_dyn_base( _dyn_average, _dyn_range);
      return;
    }

    if ( getSet == dynrange) {
      _dyn_range = getSet.getVal();
      _dyn_base = _compute_dyn_base( _dyn_average, _dyn_range);
    }
  }


  /**
   * When the 'panic' button is pressed all the keys are cleared,
   * and the dynamic range and average are reset.
   */
  public void panic() {
    // Sets range 35 and average 60, then releases all keys.
    dynrange.setValNotify( 35);
    dynav.setValNotify( 60);
    all_up();
  } // panic


  /**
   * Scrolls the keyboard horizontally by nb_mv pixels.
   */
  public void move( int nb_mv) {
    scrollBy( nb_mv, 0);
  }


  /**
   * Picks the color set matching the reverse setting.
   */
  public void assessColorSet() {
    colorSet = keyboardReverse ? PaintBox.themeReverseColorSet : PaintBox.themeColorSet;
  }


  /**
   * Codes: 0 is finger on, 2 is finger move and 1 is finger off. idx selects the per-pointer Key
   * in _t_id.
   */
  @Override public void action( byte code, byte idx, short x, short y, float pressure) {
    int xpos = x;
    if ( idx >= nb_id_keys) return;
    Key key = _t_id[idx];
    byte note;
    int slc;

    switch ( code) {
      case 0: // finger on
        fl_nomove = false;

        // A press below the control strip plays a note at once.
        if ( y > hctrl) { //Touche noire ou blanche
          note = comp_key( x, y);

          int pr = make_pressure( pressure, y);
          Native.dx_key_on( dx, note, pr);
          key.reset( note, x, y, pr, (byte) dx);
        } //if
        else { //Clic dans la zone controles
          _init_move_x = -1;
          // The left and right eighths of the strip are buttons. fl_nomove makes the following
          // moves of that finger do nothing.
          int molt = measuredWidth  / 8;
          //Clic gauche: kbd inverse
          if ( x < molt) {
            keyboardReverse = !keyboardReverse;
            fl_nomove = true;
            invalidate();
            return;
          } else
          //Clic droit: changement taille des touches
          if ( x > measuredWidth - molt) {
            // Cycles to the next size index and wraps to 0 after the last.
            if ( _key_size_type >= _nb_layout - 1) _key_size_type = 0;
            else _key_size_type += 1;
            fl_nomove = true;
            set_key_sz();
            return;
          } // if
          // middle zone: scroll arrows
          fl_arrowHigh = true;
          // Middle of the strip: highlights the arrows and records the start for tap detection and
          // dragging.
          _init_move_x = x;
          invalidate();
          key.setLast( x);
        } //else
        break;

      case 2: // finger move
        if ( fl_nomove) return;
        // The scroll moves twice the finger movement. Going from 300 to 280 scrolls 40 px to the
        // right.
        int dif = (key.getLast() - xpos) * 2; //Deplacement X
        if ( y < hctrl) { // drag in the control area scrolls the keyboard
          if ( _key_size_type != _nb_layout - 1) {
            int pos = getScrollX() + dif;
            // At a scroll limit, dif is cut to the remaining distance and xpos is shifted so the
            // next move's delta starts from the clamped position.
            if ( pos < 0) {
              dif = -getScrollX();
              xpos -= dif;
            } else
            if ( pos > max_scroll) {
              dif = max_scroll - getScrollX() - 1;
              xpos += dif;
            }
            key.setLast( (short) xpos);
            scrollBy( dif, 0);
            middle_key = (float) (getScrollX() + measuredWidth / 2) / sz_key;
          }
          return;
        }

        // Sliding up more than 25 px above the press sets an aftertouch value of 0 to 99 over half
        // the height. With height 600 and a 125 px slide: (125 - 25) * 99 / 300 = 33.
        int dify = key.getY() - y;
        if ( dify > 25) {
          dify -= 25;
          if ( dify > measuredHeight / 2) dify = measuredHeight / 2;
          Native.dx_set_at( dx, dify * 99 / (measuredHeight / 2));
        } //if

        // Gliding needs at least a quarter key of horizontal travel since the last note change. A
        // changed note releases the old one and starts the new one.
        int difx = key.getLast() - xpos;
        if ( difx < 0) difx = -difx;
        if ( difx < sz_key4) return;
        note = comp_key( xpos, y);
        if ( note != key.getKey()) {
          Native.dx_key_off( dx, key.getKey());
          slc = make_pressure( pressure, y);
          Native.dx_key_on( dx, note, slc);
          key.reset( note, x, y, slc, (byte) dx);
        }
        break;

      case 1: // finger off
        //Change: release fl_arrowHigh and draw the key
        if ( fl_arrowHigh) {
          // A tap in the strip's middle without movement pages by half the view width toward the
          // tapped side, clamped to 0..max_scroll.
          if (_init_move_x != -1
            && x == _init_move_x)  { //Click without moving
            if ( _key_size_type == _nb_layout - 1) return;
            slc = x < getWidth() / 2 ? -getWidth() / 2 : getWidth() / 2;
            int target = slc + getScrollX();
            if ( target < 0) {
              scrollBy( -getScrollX(), 0);
            } else
            if ( target > max_scroll){
              scrollBy( max_scroll - getScrollX() - 1, 0);
            } else
              scrollBy( slc, 0);
            middle_key = (float) (getScrollX() + measuredWidth / 2) / sz_key;
          } // if
          fl_arrowHigh = false;
          invalidate();
        } // if

        // Every finger-off releases this pointer's note and clears its stored key.
        Native.dx_key_off( dx, key.getKey());
        key.setKey( (byte) 0);
        // The pressure of an upward slide ends with the finger.
        Native.dx_set_at( dx, 0);
        break;

      default:
        break;
    } //case
  } // action


  private int make_pressure( float pressure, int y) {
    // The bonus grows from 0 at y_black to 1 at hctrl. With base 63, range 35, pressure 0.5 and a
    // press halfway up: 63 + 35 * 1.0 = 98, clamped to 10..127.
    float bonus = y <= y_black
      ? (y_black - y) / (float)(y_black - hctrl) // [0-1] positioned within the key
      : 0f;
    short velocity = (short) (_dyn_base + (int) (_dyn_range * (pressure + bonus)));
    if ( velocity < 10) {
      velocity = 10;
    } else
    if ( velocity > 127) {
      velocity = 127;
    }
    return velocity;
  } // make_pressure


  /**
   * Clears the key states in keyboard_keys and then repaints the whole view.
   */
  public void all_up() {
    keyboard_keys.all_up();
    invalidate();
  }

  /**
   * Dispatches states that carry a percentage: 1 is key on and 23 is loop on. Other states are
   * ignored.
   */
  public void draw_key( int state, byte key, byte pct_on) {
    switch ( state) {
      case 1:
        draw_on(key, pct_on);
        break;

      case 23:
        draw_key_loop_on(key, pct_on);
        break;

      default:
        break;
    } //switch
  } // draw_key(3)


  /**
   * Dispatches states without a value: 2 off, 3 eok, 20 and 21 base loop on and off, 24 loop off.
   */
  public void draw_key( int state, byte key) {
    switch ( state) {
      case 2:
        draw_off(key);
        break;
      case 3:
        draw_eok(key);
        break;

      case 20:
        draw_key_base_loop_on(key);
        break;

      case 21:
        draw_key_base_loop_off(key);
        break;

      case 24:
        draw_key_loop_off(key);
        break;

      default:
        break;
    } //switch
  } // draw_key


  /**
   * Each report updates keyboard_keys first, so the repaint of that key reads the new state.
   */
  private void draw_on( byte key, byte bpct) {
    keyboard_keys.report_key_on( key, bpct);
    invalidate_key( key);
  } //draw_on


  private void draw_off( byte key) {
    keyboard_keys.report_key_off( key);
    invalidate_key( key);
  }


  private void draw_eok( byte key) {
    keyboard_keys.report_key_eok( key);
    invalidate_key( key);
  }


  private void draw_key_loop_on( byte key, byte state) {
    keyboard_keys.report_key_loop_on( key, state);
    invalidate_key( key);
  } //draw_key_loop_on


  private void draw_key_loop_off( byte key) {
    keyboard_keys.report_key_loop_off( key);
    invalidate_key( key);
  } //draw_key_loop_off


  private void draw_key_base_loop_on( byte key) {
    keyboard_keys.report_key_base_loop_on( key);
    invalidate_key( key);
  }

  private void draw_key_base_loop_off( byte key) {
    keyboard_keys.report_key_base_loop_off( key);
    invalidate_key( key);
  }

  /**
   * Passes the scale to keyboard_keys, which supplies the key colours, then repaints everything.
   */
  public void setScale( short scale) {
    keyboard_keys.setScale( scale);
    invalidate();
  }

  /**
   * Passes setAllFree on to keyboard_keys and then repaints the whole keyboard.
   */
  public void setAllFree() {
    keyboard_keys.setAllFree();
    invalidate();
  }
} //Class
