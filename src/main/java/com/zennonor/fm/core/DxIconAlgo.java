/*
 * Draws a diagram of one of 32 arrangements of six numbered operator boxes, picked by a patch
 * value, and lets a tap switch single operators on or off. setNewPatch or update passes the index
 * to setAlgo, which clamps it, finds the grid extent of the arrangement and centres it through the
 * offsets in AlgoMeasures. onDraw then calls draw, which draws the boxes and their links, the base
 * line joining the row-1 boxes, and any feedback paths. The ops array is static, so every instance
 * shares it. Its rectangles are filled only while drawing, so action can hit-test a tap only after
 * at least one draw.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.zennonor.fm.R;

public class DxIconAlgo extends DxIcon implements OnChangePatch, DxDialogListener
{
  /**
   * One entry per arrangement, read by setAlgo and draw as six digit pairs, one pair per operator.
   * The first digit is the grid column and the second is the row, counted upward from row 1.
   */
  private static final String[] algoStrings =
  {
    "111221222324",// 0
    "111221222324",// 1
    "111213212223",// 2
    "111213212223",// 3
    "111221223132",// 4
    "111221223132",// 5
    "111221223233",// 6
    "111221223233",// 7
    "111221223233",// 8
    "313233211222",// 9
    "313233211222",// 10
    "414221122232",// 11
    "414221122232",// 12
    "111221221323",// 13
    "111221221323",// 14
    "211222233233",// 15
    "211222233233",// 16
    "211222323334",// 17
    "111213213122",// 18
    "112112413242",// 19
    "112112314132",// 20
    "111221314132",// 21
    "112122314132",// 22
    "112131415142",// 23
    "112131415142",// 24
    "112122413242",// 25
    "112122413242",// 26
    "111221222331",// 27
    "112131324142",// 28
    "112131323341",// 29
    "112131415152",// 30
    "112131415161" // 31
  };

  /**
   * One character per operator 1 to 5, read by drawOp to pick the line drawn from that box.
   * Operator 6 has no entry.
   */
  private static final String[] linkStrings =
  {
    "i iii", // 0
    "i iii", // 1
    "ii ii", // 2
    "ii ii", // 3
    "i i i", // 4
    "i i i", // 5
    "i i/i", // 6
    "i i/i", // 7
    "i i/i", // 8
    "ii \\i",// 9
    "ii \\i",// 10
    "i \\i/",// 11
    "i \\i/",// 12
    "i i\\i",// 13
    "i i\\i",// 14
    "\\ii/i",// 15
    "\\ii/i",// 16
    "\\i/ii",// 17
    "ii xi", // 18
    "xi \\i",// 19
    "xi xi", // 20
    "iy xi", // 21
    " i xi", // 22
    " y xi", // 23
    "   xi", // 24
    " i \\i",// 25
    " i \\i",// 26
    "i ii ", // 27
    "  i i", // 28
    "  ii ", // 29
    "    i", // 30
    "     "  // 31
  };

  /**
   * Read in pairs by draw: an operator digit, then a letter that drawFB maps to a path shape. A
   * string of n pairs draws n paths.
   */
  private static final String[] fbStrings =
  {
    "6D", // 0
    "2G", // 1
    "6D", // 2
    "6C5|4f",// 3
    "6D", // 4
    "6C5f", // 5
    "6D", // 6
    "4G", // 7
    "2G", // 8
    "3D", // 9
    "6D", // 10
    "2D", // 11
    "6E", // 12
    "6D", // 13
    "2G", // 14
    "6D", // 15
    "2C", // 16
    "3x", // 17
    "6C", // 18
    "3C", // 19
    "3C", // 20
    "6C", // 21
    "6C", // 22
    "6C", // 23
    "6C", // 24
    "6D", // 25
    "3D", // 26
    "5D", // 27
    "6D", // 28
    "5D", // 29
    "6D", // 30
    "6D" // 31
  };

  /**
   * Shared by every instance. Each enabled state starts from the "openab" preference for that
   * operator and defaults to true.
   */
  private static final Op[] ops;
  static
  {
    ops = new Op[6];
    for (int i = 0; i < ops.length; i++)
    {
      ops[i] = new Op(i + 1);
      ops[i].active = MyPreferences.getBoolean("openab" + (i + 1), true);
    }
  }

  /**
   * Pixel sizes for one layout, derived from a cell size. For example, (100, 200) gives a
   * 100-pixel square cell, opX 80, gaps of 10, fontSize 53, fbX 50 and fbY 100.
   */
  public static class AlgoMeasures
  {
    Paint inkPaint = new Paint();
    Paint inkRevPaint = new Paint();
    public short gridX;
    public short gridY;
    public short opX;
    public short opY;
    public short gapX;
    public short gapY;
    public short fontSize;
    public short fbX;
    public short fbY;
    /**
     * The offsets are set by setAlgo. offsetY is the bottom reference, and rows grow upward from
     * it.
     */
    public int offsetX;
    public int offsetY;

    public AlgoMeasures(short gridX, short gridY)
    {
      this.gridX = gridX;
      this.gridY = gridY;

      inkPaint.setTypeface(Typeface.MONOSPACE);
      inkPaint.setTextAlign(Paint.Align.CENTER);
      inkPaint.setTextScaleX(1);
      inkPaint.setAntiAlias(true);
      inkPaint.setColor(PaintBox.themeIcon.getBackground().getColor());

      inkRevPaint.setTypeface(Typeface.MONOSPACE);
      inkRevPaint.setTextAlign(Paint.Align.CENTER);
      inkRevPaint.setTextScaleX(1);
      inkRevPaint.setAntiAlias(true);
      inkRevPaint.setColor(PaintBox.themeIcon.getLine().getColor());

      // Cells are made square by taking the smaller side.
      if (this.gridX > this.gridY) this.gridX = this.gridY;
      else this.gridY = this.gridX;

      this.opX = (short) (this.gridX * 4 / 5);
      // opX is kept at 5 or more, and the cell at least 2 pixels wider. For example, a cell of 3
      // gives opX 5 and a cell of 7.
      if (opX < 5) opX = 5;
      if (this.gridX < this.opX + 2) this.gridX = (short) (this.opX + 2);

      this.gapX = this.gapY = (short) ((this.gridX - opX) / 2);
      this.opY = opX;
      this.fontSize = (short) (opX * 2 / 3);
      inkPaint.setTextSize(fontSize);
      inkRevPaint.setTextSize(fontSize);

      this.fbX = (short) (+this.opX / 2 + this.gapX);
      this.fbY = (short) (this.opY + gapY * 2);
    }

    /**
     * Reloads the text colours from the current theme, since the constructor captured them only
     * once.
     */
    void setMicroTheme()
    {
      inkPaint.setColor(PaintBox.themeIcon.getBackground().getColor());
      inkRevPaint.setColor(PaintBox.themeIcon.getLine().getColor());
    }
  }

  /**
   * Always kept within 0 to 31 by setAlgo, matching the table sizes.
   */
  private byte algo = 0;
  private int width;
  private int height;
  private AlgoMeasures measures;
  private Operator oper = null;
  private final int dx;

  public DxIconAlgo(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    // The dx attribute selects which instance the Native calls address. It defaults to 0.
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Zennonor);
    dx = ta.getInt(R.styleable.Zennonor_dx, 0);
    ta.recycle();
    // A placeholder layout, so that setNewPatch can run before onMeasure. Width and height are
    // still 0 here.
    measures = new AlgoMeasures((short) 100, (short) 200);
    setNewPatch(null);
  }

  void setAlgo(int value)
  {
    // Out-of-range values are clamped, not rejected.
    if (value < 0) algo = 0;
    else if (value > 31) algo = 31;
    else algo = (byte) value;
    char[] t = algoStrings[algo].toCharArray();
    // minX and minY start at 10, above any single digit, so the first pair always replaces them.
    short minX = 10, maxX = 0, minY = 10, maxY = 0;
    for (int i = 0; i < 6; i++)
    {
      short x = (short) (t[2 * i] - '0');
      short y = (short) (t[2 * i + 1] - '0');
      if (minX > x) minX = x;
      if (maxX < x) maxX = x;
      if (minY > y) minY = y;
      if (maxY < y) maxY = y;
    }
    int fullWidth = (maxX - minX + 1) * measures.gridX;
    int fullHeight = (maxY - minY + 1) * measures.gridY + measures.gapY;
    // Centres the drawing. For example, with width 700, cell 100 and columns 1 to 4, offsetX is
    // (700-400)/2 = 150. With height 450, rows 1 to 2 and gap 10, fullHeight is 210 and offsetY is
    // 450-120 = 330.
    measures.offsetX = (width - fullWidth) / 2;
    measures.offsetY = height - (height - fullHeight) / 2;
    invalidate();
  }

  private static void drawBase(Canvas canvas, byte minX, byte maxX, AlgoMeasures m)
  {
    float x1 = (float) (m.offsetX + (m.gapX + (minX - 1) * m.gridX + m.opX / 2.0));
    // Runs from the centre of the leftmost row-1 box to the centre of the rightmost one, at the
    // level where the row-1 stubs from drawOp end.
    float x2 = (float) (m.offsetX + (m.gapX + (maxX - 1) * m.gridX + m.opX / 2.0) + 1.0);
    float y = m.offsetY + (m.gapY + m.gapX * 2);
    canvas.drawLine(x1, y, x2, y, PaintBox.themeIcon.getLine());
  }

  private static void drawFB(Canvas canvas, int x, int y, char fb, AlgoMeasures m)
  {
    // The box position is computed without offsets, and the offsets are added per segment. endX
    // and endY carry the path's end from one shape step to the next.
    int opLeft = m.gapX + (x - 1) * m.gridX;
    int opRight = opLeft + m.opX;
    int opTop = m.gapY + (1 - y) * m.gridY - m.opY;
    // end point of the feedback path drawn so far
    int endX = 0;
    int endY = 0;
    // C, D and E each rise gapY from the box top, go right by fbX and drop by fbY. D then adds a
    // leftward segment, and E adds that plus a final rise.
    if (fb == 'C' || fb == 'D' || fb == 'E')
    {
      int l = (opLeft + opRight) / 2 + m.offsetX;
      int b = opTop + m.offsetY;
      int t = b - m.gapY;
      canvas.drawLine(l, b, l, t, PaintBox.themeIcon.getLine());
      endX = l + m.fbX;
      canvas.drawLine(l, t, endX, t, PaintBox.themeIcon.getLine());
      endY = t + m.fbY - 1;
      canvas.drawLine(endX, t, endX, endY + 1, PaintBox.themeIcon.getLine());
    }
    // Shaped like C, but with a short diagonal at the bottom corner before returning left.
    if (fb == 'x')
    {
      int l = (opLeft + opRight) / 2 + m.offsetX;
      int b = opTop + m.offsetY;
      int t = b - m.gapY;
      canvas.drawLine(l, b, l, t, PaintBox.themeIcon.getLine());
      int r = l + m.fbX;
      canvas.drawLine(l, t, r, t, PaintBox.themeIcon.getLine());
      int low = t + m.fbY - 2;
      canvas.drawLine(r, t, r, low, PaintBox.themeIcon.getLine());
      int back = r - 2;
      endY = low + 2;
      canvas.drawLine(r, low, back, endY, PaintBox.themeIcon.getLine());
      endX = back - m.fbX + 2;
      canvas.drawLine(back, endY, endX, endY, PaintBox.themeIcon.getLine());
    }
    if (fb == 'D' || fb == 'E')
    {
      int l = endX - m.fbX;
      canvas.drawLine(endX, endY, l, endY, PaintBox.themeIcon.getLine());
      endX = l;
    }
    if (fb == 'E')
    {
      int t = endY - m.gapY;
      canvas.drawLine(endX, endY, endX, t, PaintBox.themeIcon.getLine());
      endY = t;
    }
    // | draws only the right-hand drop. f adds a leftward segment at its foot.
    if (fb == '|' || fb == 'f')
    {
      endX = (opLeft + opRight) / 2 + m.offsetX + m.fbX;
      int t = opTop + m.offsetY - m.gapY;
      endY = t + m.fbY;
      canvas.drawLine(endX, t, endX, endY, PaintBox.themeIcon.getLine());
    }
    if (fb == 'f')
    {
      int l = endX - m.fbX;
      canvas.drawLine(endX, endY, l, endY, PaintBox.themeIcon.getLine());
    }
    // Mirrors C to the left of the box, then closes back under the box. Any letter not handled
    // here draws nothing.
    if (fb == 'G')
    {
      int l = (opLeft + opRight) / 2 + m.offsetX;
      int b = opTop + m.offsetY;
      int t = b - m.gapY;
      canvas.drawLine(l, b, l, t, PaintBox.themeIcon.getLine());
      int r = l - m.fbX;
      canvas.drawLine(l, t, r, t, PaintBox.themeIcon.getLine());
      int low = t + m.fbY;
      canvas.drawLine(r, t, r, low + 1, PaintBox.themeIcon.getLine());
      canvas.drawLine(r, low, r + m.fbX, low, PaintBox.themeIcon.getLine());
    }
  }

  private static void drawOp(Canvas canvas, byte algo, byte oper, byte x, byte y,
      AlgoMeasures m)
  {
    // Row 1 has its bottom at offsetY+gapY, and each higher row sits gridY further up. For
    // example, with offsetY 330 and gap 10, a row-2 box spans 160 to 240.
    short left = (short) (m.gapX + (x - 1) * m.gridX + m.offsetX);
    short right = (short) (left + m.opX);
    short bottom = (short) (m.gapY + (1 - y) * m.gridY + m.offsetY);
    short top = (short) (bottom - m.opY);
    // Operator index 0 has no link character, so only the row-1 rule can give it a stub.
    char link = (oper == 0) ? ' ' : linkStrings[algo].charAt(oper - 1);

    Op op = ops[oper];
    // Stores the box rectangle for hit-testing in action.
    op.coord.set(left, top, right, bottom);
    canvas.drawRect(op.coord, op.active ? PaintBox.themeIcon.getBlock() : PaintBox.themeIcon.getLine());
    canvas.drawText(op.name, left + m.opX / 2f, top + m.opY / 2f + m.fontSize / 2f,
        op.active ? m.inkPaint : m.inkRevPaint);

    {
      // A vertical stub of 2*gapX below the box. Row-1 boxes always get one, and it meets the base
      // line.
      if ((y == 1) || (link == 'i'))
      {
        float line = (left + right) / 2f;
        canvas.drawLine(line, bottom, line, bottom + m.gapX * 2, PaintBox.themeIcon.getLine());
      }
      switch (link)
      {
      // x goes to the box one column left and one row up, y to one column right and one row up, \
      // to one column right and one row down, and / to one column left and one row down.
      case 'x':
        canvas.drawLine(left, top, right - m.gridX, bottom - m.gridY, PaintBox.themeIcon.getLine());
        break;
      case 'y':
        canvas.drawLine(right, top, left + m.gridX, bottom - m.gridY, PaintBox.themeIcon.getLine());
        break;
      case '\\':
        canvas.drawLine(right, bottom, left + m.gridX, top + m.gridY, PaintBox.themeIcon.getLine());
        break;
      case '/':
        canvas.drawLine(left, bottom, right - m.gridX, top + m.gridY, PaintBox.themeIcon.getLine());
        break;
      }
      Paint darkPaint = PaintBox.themeIcon.getBackground();
      Rect coord = op.coord;
      // Redraws the bottom and right edges of the box in the background paint.
      canvas.drawLine(coord.left, coord.bottom, coord.right, coord.bottom, darkPaint);
      canvas.drawLine(coord.right, coord.bottom + 1, coord.right, coord.top + 1, darkPaint);
    }
  }

  public static void draw(Canvas canvas, byte algo, AlgoMeasures m)
  {
    Rect bounds = canvas.getClipBounds();
    // Frames the clip area, inset by 1 on the top and left and by 2 on the bottom and right.
    bounds.top++;
    bounds.right -= 2;
    bounds.left++;
    bounds.bottom -= 2;
    canvas.drawRect(bounds, PaintBox.themeIcon.getLine());
    char[] t = algoStrings[algo].toCharArray();
    // -1 marks that no row-1 operator has been seen yet. maxX ends at the last one found.
    byte minX = -1, maxX = 0;
    for (byte i = 0; i < 6; i++)
    {
      byte x = (byte) (t[2 * i] - '0');
      byte y = (byte) (t[2 * i + 1] - '0');
      if (y == 1)
      {
        if (minX == -1) minX = x;
        maxX = x;
      }

      drawOp(canvas, algo, i, x, y, m);
    }

    drawBase(canvas, minX, maxX, m);

    char[] fbChars = fbStrings[algo].toCharArray();
    for (byte i = 0; i < fbChars.length / 2; i++)
    {
      // The first digit is 1-based, so subtracting 1 gives the index into the coordinate pairs.
      byte oper = (byte) (fbChars[2 * i] - '0' - 1);
      char fb = fbChars[2 * i + 1];
      drawFB(canvas, (short) t[2 * oper] - '0', (short) t[2 * oper + 1] - '0', fb, m);
    }
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    canvas.drawRect(1, 1, width, height, PaintBox.themeIcon.getBackground());
    draw(canvas, this.algo, measures);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    height = MyPreferences.getActualMeasure(heightMeasureSpec, 200);
    width = MyPreferences.getActualMeasure(widthMeasureSpec, (int) (height * 1.5));
    setMeasuredDimension(width, height);
    // The measures depend on the view size, so they are rebuilt here. setAlgo then recomputes the
    // offsets for the new width and height.
    measures = new AlgoMeasures((short) (width / 7), (short) (int) (height / 4.5));
    setAlgo(algo);
  }

  @Override
  public void setNewPatch(View caller)
  {
    // Reads the arrangement index from the native patch of this instance.
    setAlgo(Native.dx_patch_get_idx(dx, 134));
  }

  @Override
  public void notify(int currMsgId, int value)
  {
  }

  @Override
  public void update(GetSet opt)
  {
    setAlgo(opt.getVal());
  }

  @Override
  public void promptSave()
  {
    // do nothing
  }

  @Override
  public void onAttachedToWindow()
  {
    // Theme colours may have changed since construction, so they are reloaded.
    super.onAttachedToWindow();
    measures.setMicroTheme();
    invalidate();
  }

  public void resetTheme()
  {
    measures.setMicroTheme();
    invalidate();
  }

  private static class Op
  {
    final String name;
    public final byte number;
    boolean active;
    final Rect coord;

    Op(int number)
    {
      name = "" + number;
      this.number = (byte) number;
      active = true;
      coord = new Rect();
    }
  }

  @Override
  public void action(byte type, byte id, short x, short y, float movement)
  {
    // A horizontal slide taken by interceptSlide is ignored.
    if (interceptSlide != null && interceptSlide.isActionHorizontal(type, x, y)) return;
    if (type == 1)
    {
      for (Op op : ops)
      { if (op.coord.contains(x, y))
        {
          if (op.active)
          {
            int activeNum = 0;
            // Counts the enabled operators from bits 1 to 6 of the native bitset. Breaking out
            // below keeps the last enabled operator from being switched off.
            int bitset = Native.dx_ops_enabled(dx);
            for (int i = 1; i <= 6; i++)
              if (((1 << i) & bitset) != 0) activeNum++;
            if (activeNum <= 1) break;
          }

          // The new state goes to memory, to the native engine and to the preferences, so it also
          // applies at the next class load.
          op.active = !op.active;
          Native.dx_op_enable(dx, op.number, op.active);
          MyPreferences.putBoolean("openab" + op.number, op.active);
          invalidate();
          if (oper != null)
          {
            // getCurrent_oper is 0-based and op.number is 1-based. When the selected operator is
            // switched off, the selection moves to whatever getActiveOp returns.
            if (!op.active && op.number == oper.getCurrent_oper() + 1)
            {
              oper.changeOper(oper.getActiveOp(op.number));
            }
          }
          break;
        }
      }
    }
  }

  /**
   * Turns on all six operators, sets the native engine and preferences to match, then redraws. The
   * Operator selection is not changed.
   */
  public void allActive()
  {
    for (Op op : ops)
    {
      op.active = true;
      Native.dx_op_enable(dx, op.number, true);
      MyPreferences.putBoolean("openab" + op.number, true);
    }
    invalidate();
  }

  /**
   * Optional. When it is null, action skips moving the selection.
   */
  public void setOper(Operator oper)
  {
    this.oper = oper;
  }
}
