/*
 * Builds one shared PaintBox that holds the app's color themes and hands out cached Android Paint
 * objects for drawing. makeTheme creates the instance once and copies the theme chosen by the
 * "theme" preference into public static fields. Drawing code then asks those MicroTheme and
 * KeyboardColorSet objects for paints. Each getter turns a stored ARGB color into a Paint through
 * makePaint, which copies a template paint and caches the result per color, so equal requests
 * share one object. Static helpers draw straight lines and outlined arrows on a Canvas with a
 * Paint the caller supplies.
 */
package com.zennonor.fm.core;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.Map;

public class PaintBox {
	private static PaintBox paintBox;
	/**
	 * Per-kind caches from ARGB color to Paint, filled on demand by makePaint. Each color maps to
	 * one Paint per map, and that Paint is shared by every caller that asks for it, so changing a
	 * returned Paint changes it everywhere.
	 */
	private final Map<Integer, Paint> fillPaints;
	private final Map<Integer, Paint> strokePaints;
	private final Map<Integer, Paint> textPaints;
	private final Map<Integer, Paint> rightTextPaints;
	private final Paint fillTemplate =  new Paint(); 
	private final Paint strokeTemplate;
	private final Paint strokeBoldTemplate;
	private final Paint textTemplate;
	private final Paint rightTextTemplate;
	// widgets themes
	public static MicroTheme themeIcon, themeSlider, themeWidgetLayout, themeFrameTitle;
	/**
	 * Set by installTheme from the selected Theme and read by drawing code; they stay null until
	 * makeTheme has run.
	 */
	public static KeyboardColorSet themeColorSet, themeReverseColorSet, themeLoopColorSet;
	/**
	 * Themes that can be selected; the array index is the value installTheme reads from the
	 * "theme" preference.
	 */
	private static Theme[] themes;
	
	/**
	 * Synchronized on the class, so concurrent first calls build only one PaintBox. On the first
	 * call the constructor has already installed the theme, and this call installs it again. On
	 * later calls it re-reads the preference, so a newly chosen theme replaces the static fields.
	 */
	public synchronized static void makeTheme() {
		if(paintBox == null) {
			paintBox = new PaintBox();
		}
		paintBox.installTheme();
	}

	private PaintBox() {
		
		fillTemplate.setStyle(Paint.Style.FILL);
		// Paint.setColor in makePaint also sets alpha from the color's top byte, so cached paints
		// take their alpha from the color and not from this value.
		fillTemplate.setAlpha(255);

		strokeTemplate = new Paint();
		strokeTemplate.setStyle(Paint.Style.STROKE);
		strokeTemplate.setAlpha(255);
		// Width 0 is Android's hairline mode: lines are one pixel wide whatever the canvas scale.
		strokeTemplate.setStrokeWidth(0);
		strokeTemplate.setAntiAlias(true);
		
		strokeBoldTemplate = new Paint();
		strokeBoldTemplate.setStyle(Paint.Style.STROKE);
		strokeBoldTemplate.setAlpha(255);
		strokeBoldTemplate.setStrokeWidth(MyPreferences.dpsToPix(4.0F));
		strokeBoldTemplate.setAntiAlias(true);
		
		textTemplate = new Paint();
		textTemplate.setStyle(Paint.Style.FILL);
		textTemplate.setAlpha(255);
		textTemplate.setAntiAlias(true);
		// Left alignment starts the text at the given x; rightTextTemplate below uses right
		// alignment, so its text ends at x.
		textTemplate.setTextAlign(Paint.Align.LEFT);
		textTemplate.setTextSize(MyPreferences.dpsToPix(12.0F));

		rightTextTemplate = new Paint();
		rightTextTemplate.setStyle(Paint.Style.FILL);
		rightTextTemplate.setAlpha(255);
		rightTextTemplate.setAntiAlias(true);
		rightTextTemplate.setTextAlign(Paint.Align.RIGHT);
		rightTextTemplate.setTextSize(MyPreferences.dpsToPix(12.0F));

		// These maps must exist before the KeyboardColorSet constructors below run, because those
		// constructors call makeFillPaint through mapPaintBlocks. Creating the maps later would
		// throw NullPointerException.
		fillPaints = new HashMap<Integer, Paint>();
		strokePaints = new HashMap<Integer, Paint>();
		textPaints = new HashMap<Integer, Paint>();
		rightTextPaints = new HashMap<Integer, Paint>();
		
		// keyboard colors
		
		KeyboardColorSet colorSet = new KeyboardColorSet(
			/* naturals		*/	0xFFFFFFFF,
			/*'alterated'	*/	0xFF000000,
			/* dis.nat		*/	0xFFA0A0A0,
			/* dis.alt		*/	0xFF606060,
			/* on			*/	new int[] {0xFF00FF00, 0xFF80FFFF, 0xFFFF8000, 0xFFFF0000},
			/* off.nat		*/	new int[] {0xFFB0FFB0, 0xFFC0FFFF, 0xFFFFD0B0, 0xFFFFB0B0},
			/* off.alt		*/	new int[] {0xFF00A000, 0xFF509090, 0xFF804000, 0xFF900000},
			/* outline		*/	0xFF0000FF,
			/* base loop on	*/	0xFFFFFF00,
			/* base loop off*/	0xFFFFFFC0,
			/* text			*/	0xFF000000,
			/* border		*/	0xFF000000,
			/* back			*/	0xFF222222
		);
		
		// Swaps colorSet's natural and altered colors, its disabled pair and its two off arrays.
		// It keeps the same on colors and has its own outline, loop, text, border and back colors.
		KeyboardColorSet reverseColorSet = new KeyboardColorSet(
			/* naturals		*/	0xFF000000,
			/* 'alterated'	*/	0xFFFFFFFF,
			/* dis.nat		*/	0xFF606060,
			/* dis.alt		*/	0xFFA0A0A0,
			/* on			*/	new int[] {0xFF00FF00, 0xFF80FFFF, 0xFFFF8000, 0xFFFF0000},
			/* off.nat		*/	new int[] {0xFF00A000, 0xFF509090, 0xFF804000, 0xFF900000},
			/* off.alt		*/	new int[] {0xFFB0FFB0, 0xFFC0FFFF, 0xFFFFD0B0, 0xFFFFB0B0},
			/* outline		*/	0xFFFF0000,
			/* base loop on	*/	0xFF800080,
			/* base loop off*/	0xFFFF00FF,
			/* text			*/	0xFFFFFFFF,
			/* border		*/	0xFFFFFFFF,
			/* back			*/	0xFFDDDDDD
		);
		
		// MicroTheme is an inner class, so each instance belongs to this PaintBox and resolves its
		// colors through this instance's caches.
		MicroTheme dark_icon = new MicroTheme (
			/* background		*/	0xFF000000,
			/* softbackground	*/	0xFFDDDDDD,
			/* color0			*/	0xFFFFFFFF,
			/* color1			*/	0xFF80FFFF,
			/* color2			*/	0xFFFF8000,
			/* colorLCD			*/	0xFFFF0000,
			/* colorHigh		*/	0xFFFF0000
		);
		
		MicroTheme dark_slider = new MicroTheme (
			/* background		*/	0xFF222222,
			/* softbackground	*/	0xFF000000,
			/* color0			*/	0xFFFFFFFF,
			/* color1			*/	0xFF80FFFF,
			/* color2			*/	0xFFFF8000,
			/* colorLCD			*/	0xFFFF0000,
			/* colorHigh		*/	0xFFFF0000
		);
		
		MicroTheme dark_frametitle = new MicroTheme (
			/* background		*/	0xFF000000,
			/* softbackground	*/	0xFFDDDDDD,
			/* color0			*/	0xFFFFFFFF,
			/* color1			*/	0xFF80FFFF,
			/* color2			*/	0xFFFF8000,
			/* colorLCD			*/	0xFFFF0000,
			/* colorHigh		*/	0xFFFF0000
		);
		
		MicroTheme dark_widgetlayout = new MicroTheme (
			/* background		*/	0xFF222222,
			/* softbackground	*/	0xFFDDDDDD,
			/* color0			*/	0xFFFFFFFF,
			/* color1			*/	0xFF80FFFF,
			/* color2			*/	0xFFFF8000,
			/* colorLCD			*/	0xFFFF0000,
			/* colorHigh		*/	0xFFFF0000
		);
		
		// Dark and light receive the same colorSet and reverseColorSet objects, so only their four
		// MicroThemes differ.
		Theme dark = new Theme("dark", dark_icon, dark_slider, dark_frametitle, dark_widgetlayout, colorSet, reverseColorSet);
		
		MicroTheme light_icon = new MicroTheme (
			/* background		*/	0xFFFFFFFF,
			/* softbackground	*/	0xFF222222,
			/* color0			*/	0xFF000000,
			/* color1			*/	0xFF0000FF,
			/* color2			*/	0xFF804000,
			/* colorLCD			*/	0xFF0000FF,
			/* colorHigh		*/	0xFFFF0000
		);
		
		MicroTheme light_slider = new MicroTheme (
			/* background		*/	0xFFDDDDDD,
			/* softbackground	*/	0xFFFFFFFF,
			/* color0			*/	0xFF000000,
			/* color1			*/	0xFF0000FF,
			/* color2			*/	0xFF804000,
			/* colorLCD			*/	0xFF0000FF,
			/* colorHigh		*/	0xFFFF0000
		);
			
		MicroTheme light_frametitle = new MicroTheme (
			/* background		*/	0xFFFFFFFF,
			/* softbackground	*/	0xFF222222,
			/* color0			*/	0xFF000000,
			/* color1			*/	0xFF0000FF,
			/* color2			*/	0xFF804000,
			/* colorLCD			*/	0xFF0000FF,
			/* colorHigh		*/	0xFFFF0000
		);
		
		MicroTheme light_widgetlayout = new MicroTheme (
			/* background		*/	0xFFDDDDDD,
			/* softbackground	*/	0xFF222222,
			/* color0			*/	0xFF000000,
			/* color1			*/	0xFF0000FF,
			/* color2			*/	0xFF804000,
			/* colorLCD			*/	0xFF0000FF,
			/* colorHigh		*/	0xFFFF0000
		);
		
		Theme light = new Theme("light", light_icon, light_slider, light_frametitle, light_widgetlayout, colorSet, reverseColorSet);
		
		MicroTheme contrast_slider = new MicroTheme (
			/* background		*/	0xFFDDDDDD,
			/* softbackground	*/	0xFF000000,
			/* color0			*/	0xFF000000,
			/* color1			*/	0xFF0000FF,
			/* color2			*/	0xFFFF8000,
			/* colorLCD			*/	0xFF0000FF,
			/* colorHigh		*/	0xFFFF0000
		);
		
		MicroTheme contrast_icon = new MicroTheme (
			/* background		*/	0xFF000000,
			/* softbackground	*/	0xFFDDDDDD,
			/* color0			*/	0xFFFFFFFF,
			/* color1			*/	0xFF80FFFF,
			/* color2			*/	0xFFFF8000,
			/* colorLCD			*/	0xFFFF0000,
			/* colorHigh		*/	0xFFFF0000
		);
		
		MicroTheme contrast_frametitle = new MicroTheme (
			/* background		*/	0xFF000000,
			/* softbackground	*/	0xFFDDDDDD,
			/* color0			*/	0xFFFFFFFF,
			/* color1			*/	0xFF80FFFF,
			/* color2			*/	0xFFFF8000,
			/* colorLCD			*/	0xFFFF0000,
			/* colorHigh		*/	0xFFFF0000
		);
		
		MicroTheme contrast_widgetlayout = new MicroTheme (
			/* background		*/	0xFFDDDDDD,
			/* softbackground	*/	0xFF222222,
			/* color0			*/	0xFF000000,
			/* color1			*/	0xFF0000FF,
			/* color2			*/	0xFFFF8000,
			/* colorLCD			*/	0xFFFF0000,
			/* colorHigh		*/	0xFFFF0000
		);
		
		// built but not offered in the theme list
		Theme contrast = new Theme("contrast", contrast_icon, contrast_slider, contrast_frametitle, contrast_widgetlayout, colorSet, reverseColorSet);
		
		// Order sets each theme's index, and index 0 (dark) is also the fallback for an
		// out-of-range preference. installTheme below indexes this array, so it must run after
		// this assignment.
		themes = new Theme[] {
			dark, light,
		};
		
		installTheme();
	}
	
	/**
	 * Reads the static themes array, which only the constructor assigns, so makeTheme must have
	 * run first. Names come out in array order, so a name's position is the index to store under
	 * the "theme" preference.
	 */
	public static String[] getThemeNames() {
		String[] result = new String[themes.length];
		int i = 0;
		for(Theme theme : themes) {
			result[i++] = theme.getName();
		}
		return result;
	}
	/**
	 * Returns the cached Paint for this color in the given map, or builds one by copying template,
	 * setting its color and storing it. For example, the first makeFillPaint(0xFF222222) creates
	 * and caches a fill paint, and a later call with the same color returns that same object.
	 */
	private Paint makePaint(Map<Integer, Paint> paints, Paint template, int color) {
		Paint result = paints.get(color);
		if(result == null) {
			result = new Paint(template);
			result.setColor(color);
			paints.put(color, result);
		}
		return result;
	}

	private Paint makeFillPaint(int color) {
		return makePaint(fillPaints, fillTemplate, color);
	}

	private Paint makeStrokePaint(int color) {
		return makePaint(strokePaints, strokeTemplate, color);
	}
	
	private Paint makeStrokeBoldPaint(int color) {
		return makePaint(strokePaints, strokeBoldTemplate, color);
	}

	private Paint makeTextPaint(int color) {
		return makePaint(textPaints, textTemplate, color);
	}

	private Paint makeRightTextPaint(int color) {
		return makePaint(rightTextPaints, rightTextTemplate, color);
	}

	/**
	 * Reads the "theme" preference, defaulting to 0, and copies six parts of that Theme into the
	 * static fields. Any index outside the array falls back to 0: with two themes, a stored 2 or
	 * -1 selects dark.
	 */
	public void installTheme() {
		int themeIndex = MyPreferences.getInt("theme", 0);
		if(themeIndex < 0 || themeIndex >= themes.length) {
			themeIndex = 0;
		}
		Theme theme = themes[themeIndex];
		themeIcon = theme.getIcon();
		themeSlider = theme.getSlider();
		themeFrameTitle = theme.getFrameTitle();
		themeWidgetLayout = theme.getWidgetLayout();
		themeColorSet = theme.getColorSet();
		themeReverseColorSet = theme.getReverseColorSet();
	}

	/**
	 * Argument order differs between the two helpers: drawVertical takes x and then two y values,
	 * while drawHorizontal takes two x values and then y.
	 */
	public static void drawVertical(Canvas c, float from_x, float from_y, float to_y, Paint _paint) {
		c.drawLine(from_x, from_y, from_x, to_y, _paint);
	}

	public static void drawHorizontal(Canvas c, float from_x, float to_x, float from_y, Paint _paint) {
		c.drawLine(from_x, from_y, to_x, from_y, _paint);
	}
	
	// right-pointing arrow with its tip at (xc, yc), followed on the left by two vertical bars
	public static void drawHArrowBars(Canvas c, int xc, int yc, int dim, Paint _paint) {
		drawHArrow(c, xc, yc, dim, _paint);
		// 3 * dim / 2 is evaluated as (3 * dim) / 2 in integers. With xc = 100 and dim = 10, the
		// arrow reaches left to x = 80, the first bar sits at 100 - 10 - 15 = 75 and the second at
		// 100 - 30 = 70, and both bars span yc - 5 to yc + 5.
		int x1 = xc - dim - 3 * dim / 2;
		c.drawLine(x1, yc - dim / 2, x1, yc + dim / 2, _paint);
		c.drawLine(xc - 3 * dim, yc - dim / 2, xc - 3 * dim, yc + dim / 2, _paint);
	}
	
	// outline of a right-pointing arrow with its tip at (xc, yc)
	public static void drawHArrow(Canvas c, int xc, int yc, int dim, Paint _paint) {
		// Seven segments trace one closed outline from the tip and back to it. With tip (100, 50)
		// and dim 10, the head corners are at (90, 60) and (90, 40), and the shaft runs from x =
		// 90 to x = 80 between y = 55 and y = 45. dim / 2 truncates, so an odd dim gives a
		// slightly thinner shaft.
		c.drawLine(xc, yc, xc - dim, yc + dim, _paint);	
		c.drawLine(xc - dim, yc + dim, xc - dim, yc + dim / 2, _paint);	
		c.drawLine(xc - dim, yc + dim / 2, xc - 2 * dim, yc + dim / 2, _paint);
		c.drawLine(xc - 2 * dim, yc + dim / 2, xc - 2 * dim, yc - dim / 2, _paint);
		c.drawLine(xc - 2 * dim, yc - dim / 2, xc - dim, yc - dim / 2, _paint);
		c.drawLine(xc - dim, yc - dim / 2, xc - dim, yc - dim, _paint);	
		c.drawLine(xc - dim, yc - dim, xc, yc, _paint);	
	}
	
	// outline of a down-pointing arrow with its tip at (xc, yc);
	// neck is the height of both the head and the shaft
	public static void drawVArrow(Canvas c, int xc, int yc, int dim, int neck, Paint _paint) {
		// Seven segments outline the arrow from the tip and back to it. With tip (50, 100), dim 10
		// and neck 8, the head corners are at (40, 92) and (60, 92), and the shaft runs from x =
		// 45 to x = 55 and rises to y = 84. The head is 2 * dim wide and the shaft dim.
		c.drawLine(xc, yc, xc - dim, yc - neck, _paint);	
		c.drawLine(xc - dim, yc - neck, xc - dim / 2, yc - neck, _paint);	
		c.drawLine(xc - dim / 2, yc - neck,  xc - dim / 2, yc - 2 * neck, _paint);
		c.drawLine(xc - dim / 2, yc - 2 * neck, xc + dim / 2, yc - 2 * neck, _paint);
		c.drawLine(xc + dim / 2, yc - 2 * neck, xc + dim / 2, yc - neck, _paint);
		c.drawLine(xc + dim / 2, yc - neck, xc + dim, yc - neck, _paint);	
		c.drawLine(xc + dim, yc - neck, xc, yc, _paint);	
	}
	
	/**
	 * Immutable bundle of one theme: a MicroTheme for each of four widget groups plus two keyboard
	 * color sets. As an inner class, it can only be created through a PaintBox instance.
	 */
	public class Theme {
		private final String name;
		private final MicroTheme icon;
		private final MicroTheme slider;
		private final MicroTheme frameTitle;
		private final MicroTheme widgetLayout;	
		private final KeyboardColorSet colorSet;
		private final KeyboardColorSet reverseColorSet;

		public Theme(String name, MicroTheme icon, MicroTheme slider, MicroTheme frameTitle,
					MicroTheme widgetLayout, KeyboardColorSet colorSet,	KeyboardColorSet reverseColorSet) {
			this.name = name;
			this.icon = icon;
			this.slider = slider;
			this.frameTitle = frameTitle;
			this.widgetLayout = widgetLayout;
			this.colorSet = colorSet;
			this.reverseColorSet = reverseColorSet;
		}

		public MicroTheme getIcon() {
			return icon;
		}

		public MicroTheme getSlider() {
			return slider;
		}

		public MicroTheme getFrameTitle() {
			return frameTitle;
		}

		public MicroTheme getWidgetLayout() {
			return widgetLayout;
		}

		public KeyboardColorSet getColorSet() {
			return colorSet;
		}
		
		public KeyboardColorSet getReverseColorSet() {
			return reverseColorSet;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Seven colors for one widget group. Each getter pairs one color with one paint kind (fill,
	 * stroke, left text or right text) and returns the shared cached Paint, so getters with the
	 * same color and kind return the same object.
	 */
	public class MicroTheme {
		private final int colorBackground, softColor;
		private final int color0, color1, color2;
		private final int colorLCD, colorHigh;

		public MicroTheme(int colorBackground, int softColor, int color0,
				int color1, int color2, int colorLCD, int colorHigh) {
			this.colorBackground = colorBackground;
			this.softColor = softColor;
			this.color0 = color0;
			this.color1 = color1;
			this.color2 = color2;
			this.colorLCD = colorLCD;
			this.colorHigh = colorHigh;
		}
		
		public Paint getBackground() {
			return makeFillPaint(colorBackground);
		}
		
		public Paint getSoftBackground() {
			return makeFillPaint(softColor);
		}
		
		public Paint getLCD() {
			return makeFillPaint(colorLCD);
		}
		
		/**
		 * Same color and same map as getLCD, so both methods return one Paint object.
		 */
		public Paint getBlockLCD() {
			return makeFillPaint(colorLCD);
		}
		
		public Paint getText() {
			return makeTextPaint(color0);
		}
		
		
		public Paint getTextHigh() {
			return makeTextPaint(colorHigh);
		}
		
		public Paint getTextSelectable() {
			return makeTextPaint(color1);
		}
		
		public Paint getTextSelected() {
			return makeTextPaint(color2);
		}
		
		public Paint getRightText() {
			return makeRightTextPaint(color0);
		}
		
		public Paint getLine() {
			return makeStrokePaint(color0);
		}
		
		public Paint getSoftLine() {
			return makeStrokePaint(softColor);
		}
		
		public Paint getLineHigh() {
			return makeStrokePaint(colorHigh);
		}
		
		public Paint getLine1() {
			return makeStrokePaint(color1);
		}
		
		public Paint getLine2() {
			return makeStrokePaint(color2);
		}
		
		public Paint getBlock1() {
			return makeFillPaint(color1);
		}
		
		public Paint getBlock2() {
			return makeFillPaint(color2);
		}
		
		public Paint getBlockHigh() {
			return makeFillPaint(colorHigh);
		}
		
		public Paint getBlock() {
			return makeFillPaint(color0);
		}
	}
	
	/**
	 * Keyboard colors. The three color arrays become Paints once, in the constructor, while each
	 * single color is resolved to its cached Paint on every getter call.
	 */
	public class KeyboardColorSet {

		private final int naturalKeys, alteredKeys;
		private final int disabledNaturalKeys, disabledAlteredKeys;
		private final Paint[] keyOns;
		private final Paint[] naturalKeyOffs, alteredKeyOffs; 
		private final int outline;
		private final int baseLoopOn, baseLoopOff;
		private final int text, border, back;

		public KeyboardColorSet(int naturalKeys, int alteredKeys,
				int disabledNaturalKeys, int disabledAlteredKeys, int[] keyOns, int[] naturalKeyOffs,
				int[] alteredKeyOffs, int outline, int baseLoopOn,
				int baseLoopOff, int text, int border, int back) {
			this.naturalKeys = naturalKeys;
			this.alteredKeys = alteredKeys;
			this.disabledNaturalKeys = disabledNaturalKeys;
			this.disabledAlteredKeys = disabledAlteredKeys;
			this.keyOns = mapPaintBlocks(keyOns);
			this.naturalKeyOffs = mapPaintBlocks(naturalKeyOffs);
			this.alteredKeyOffs = mapPaintBlocks(alteredKeyOffs);
			this.outline = outline;
			this.baseLoopOn = baseLoopOn;
			this.baseLoopOff = baseLoopOff;
			this.text = text;
			this.border = border;
			this.back = back;
		}
		
		/**
		 * Converts each color to its cached fill Paint and keeps the order; an empty array gives
		 * an empty result.
		 */
		private Paint[] mapPaintBlocks(int[] colors) {
			int len = colors.length;
			Paint[] result = new Paint[len];
			for(int i = 0; i < len; i++) {
				result[i] = makeFillPaint(colors[i]);
			}
			return result;
		}
		
		public Paint getNaturalKeys() {
			return makeFillPaint(naturalKeys);
		}
		
		public Paint getAlteredKeys() {
			return makeFillPaint(alteredKeys);
		}
		
		public Paint getDisabledNaturalKeys() {
			return makeFillPaint(disabledNaturalKeys);
		}
		
		public Paint getDisabledAlteredKeys() {
			return makeFillPaint(disabledAlteredKeys);
		}
		
		/**
		 * Returns the stored array itself, so writing into it changes the set for every caller.
		 */
		public Paint[] getKeyOns() {
			return keyOns;
		}
		
		public Paint[] getNaturalKeyOffs() {
			return naturalKeyOffs;
		}
		
		public Paint[] getAlteredKeyOffs() {
			return alteredKeyOffs;
		}
		
		public Paint getOutline() {
			return makeStrokePaint(outline);
		}
		
		public Paint getBaseLoopOn() {
			return makeFillPaint(baseLoopOn);
		}
		
		public Paint getBaseLoopOff() {
			return makeFillPaint(baseLoopOff);
		}
		
		public Paint getText() {
			return makeTextPaint(text);
		}
		
		public Paint getBorder() {
			return makeStrokePaint(border);
		}
		
		public Paint getBack() {
			return makeFillPaint(back);
		}
	}
}
