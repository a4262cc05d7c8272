package com.zennonor.fm.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.zennonor.fm.R;

import java.util.ArrayList;
import java.util.List;

public class DxLayoutFramed
	extends DxLayout
	implements Updater, MotEvDispatchable {

	private int oldWidth = -1;
	private final List<DxSlider> sliders = new ArrayList<DxSlider>(); // list of sliders
	private final int h_text_pad = MyPreferences.dpsToPix(8); // padding for text
	private final int sliderWidth = MyPreferences.dpsToPix(50); // width of one slider

	/**
	 * Title strip height is two paddings plus a 12 dp text line; at 1 px per dp that is 8 + 8 + 12
	 * = 28 px, giving halfArrow 7 and y0Arrow 14.
	 */
	private final int h_text = this.h_text_pad + this.h_text_pad + MyPreferences.dpsToPix(12); // text height
	
	private final int halfArrow = this.h_text / 4; // half width of arrow
	
	private final int x0Arrow = this.halfArrow; // horiz coordinate of arrow 
	private final int y0Arrow = this.h_text / 2; // vert coordinate of arrow

	private int x0Text, y0Text; // coord of text
	private int pixTitle; // text width
	private final String initialTitle; // original text
	private String effectiveTitle; // currently used text, can be cut (with ...)
	
	private boolean isFold = false; // folded storage
	private final String persist; // persistence for folded storage
	private int rank = -1; // current order
	private int init_rank = -1; // initial order
	private final String persist_rank; // persistence for current order

	private final boolean fl_cursor; // can be folded?
	
	private DxLayoutStrip root; // pointer to real root

	boolean flMove; // is moving?
	
	private boolean _fl_highlight;

	private boolean fl_last; // carré extrême droit

	private LinearLayout _parent; // one level above, to do horiz scroll
	private int _parent_max;
	private short _prev;
	
	int x0; // last motion x coord, used also for arrows
	long _time_down; // in ms
	
	public DxLayoutFramed(Context context,
						  AttributeSet attrs,
						  String title) {

		super(context, attrs);

		setWillNotDraw(false);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Zennonor);

		if (title == null)
			title = a.getString(R.styleable.Zennonor_title);
		this.initialTitle = title;

		// The top padding reserves the title strip, so children are laid out below it and getView
		// can treat y < h_text as the title.
		setPadding(0, this.h_text + 1, 0, 0);

		effectiveTitle = "" + title;
		pixTitle = (int)PaintBox.themeFrameTitle.getText().measureText(effectiveTitle);

		String s = a.getString(R.styleable.Zennonor_persist);

		if (s != null) {
			
			persist = "folded_" + s; // persistence
			persist_rank = "rank_" + s;
			// The rank is restored from preferences under "rank_" plus the styleable key; it stays
			// -1 when nothing is stored or the frame has no key.
			rank = MyPreferences.getInt(persist_rank, -1);

		} else {

			persist = null;
			persist_rank = null;
			rank = -1;

		}

		String c = a.getString(R.styleable.Zennonor_sharecursor);
		
		// Tap-folding is enabled only by the exact string "true".
		fl_cursor = (c != null && c.equals("true" ));

		a.recycle();

		_fl_highlight = false;

	}

	// unmovable layout (used for clocks)
	private boolean movable = true;

	public void setMovable(boolean movable) {

		this.movable = movable;

	}

	// for non static creation
	public DxLayoutFramed(Context context, AttributeSet attrs) {

		this(context, attrs, null);

	}

	public void resetRank() {

		rank = init_rank;
		if (persist_rank != null)
			MyPreferences.putInt(persist_rank, rank);
		
	}
	
	public void setRank(int r) {

		rank = r;
		if (persist_rank != null)
			MyPreferences.putInt(persist_rank, rank);
		
	}

	public void setInitRank(int r) {

		// Only the first call counts, so resetRank always returns to the first rank assigned.
		if (init_rank == -1)
			init_rank = r;
		
	}

	public int getRank() {

		return rank;

	}

	public int getInitRank() {

		return init_rank;

	}

	// no grid view if clicked on this one!
	public View getView(int x, int y) {

		// Touches on the title strip return the frame itself, so the gesture reaches action() and
		// not a child widget.
		if (y < h_text)
			return this;
		else
			return super.getView(x, y);
			
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		int ww = this.getWidth();

		// Paint priority is highlight, then folded, then foldable, then plain; the arrows and
		// title below use the same order.
		final Paint p1 = _fl_highlight?
			PaintBox.themeFrameTitle.getLineHigh()
			:
			isFold?
			PaintBox.themeFrameTitle.getLine2()
			:
			fl_cursor?
			PaintBox.themeFrameTitle.getLine1()
			:
			PaintBox.themeFrameTitle.getLine();
		
		final Paint p2 = _fl_highlight?
			PaintBox.themeFrameTitle.getLineHigh()
			:
			isFold?
			PaintBox.themeFrameTitle.getLine2()
			:
			PaintBox.themeFrameTitle.getLine1();
		
		// Except for the last frame, a 2 px right margin leaves a gap before the next frame.
		if (fl_last) {
			canvas.drawRect(1, 2, ww - 1, h_text - 1, p1);
		} else {
			canvas.drawRect(1, 2, ww - 2, h_text - 1, p1);
		}

		if (
			MyPreferences.getBoolean("flexlayout", false)
			&&
			movable
			&&
			(!isFold)
			 ) {

			// The left arrow is skipped for the first child of root and the right arrow for the
			// last; root must be set here, which needs a DxLayoutStrip parent.
			if (this.root.indexOfChild(this)
				!= 0)
				PaintBox.drawHArrow(canvas, x0Arrow, y0Arrow, -1 * halfArrow, p2);
			
			if (this.root.indexOfChild(this) != this.root.getChildCount() - 1)
				PaintBox.drawHArrow(canvas,
									this.getWidth() - x0Arrow, y0Arrow, halfArrow, p2);
		}

		canvas.drawText(effectiveTitle, x0Text, y0Text,
						_fl_highlight?
						PaintBox.themeFrameTitle.getTextHigh()
						:
						isFold?
						PaintBox.themeFrameTitle.getTextSelected()
						:
						(fl_cursor && (!sliders.isEmpty()))?
						PaintBox.themeFrameTitle.getTextSelectable()
						:
						PaintBox.themeFrameTitle.getText()
						);

	}	

	@Override
	public void onAttachedToWindow() {

		super.onAttachedToWindow();
	    _parent = (LinearLayout)getParent();

		LinearLayout p2 = (LinearLayout)getParent();

		// on peut évaluer ici si ce layout est le dernier ou non, car on a dû créer au moins un enfant LinearLayout (cf. fichiers de layout)
		// à moins donc que ce layout ne soit ajouté dans le fichier après le layout réservé à contenir les enfants.
		fl_last = ((p2 != null) && (p2.getChildAt(p2.getChildCount() - 1) == this));
		
		// get rid of margins
		try {
			((LinearLayout.LayoutParams)(this.getLayoutParams())).setMargins(0, 0, 0, 0);
		} catch (ClassCastException e) {}
		
		// add all sliders
	    DxWidget axValue = null;
	    // Widgets are ranked 0, 1, 2, ... in layout order, skipping operator and beat widgets;
	    // addSlider places sliders by these ranks.
	    boolean oneBound = false;
	    int widx = 0;

		// add sliders only if the first child is not a slider
		// if it is, slider are already added (strange to have both)
		if (this.getChildCount() == 0 || (!(this.getChildAt(0) instanceof DxSlider))) {

			for (int k = 0; k < this.getChildCount(); k++) {

				View lay = this.getChildAt(k);
			
				if (lay instanceof LinearLayout)
					for (int kk = 0; kk < ((LinearLayout)lay).getChildCount(); kk++) {
						
						View xx = ((LinearLayout)lay).getChildAt(kk);
						
						if (xx instanceof DxWidget) {
							
							// dans une boite ni opérateur ni beat !!!)
							if ((xx instanceof DxWidgetOper) || (xx instanceof DxWidgetBeat))
								continue;

							((DxWidget)xx).setRank(widx ++);
							
							// The first eligible widget is kept as a fallback, so a frame whose
							// widgets all lack hasSlider() still gets one slider.
							if (axValue == null)
								axValue = (DxWidget)xx;
			
							if (((DxWidget)xx).hasSlider()) {
								
								this.bindSlider((DxWidget)xx);
								oneBound = true;

							}
						}
					}
				// Sliders inserted before this child moved it on: go on past it.
				k = this.indexOfChild(lay);
			}
		}
		
		if ((!oneBound)
			&&
			(axValue != null))
			 this.bindSlider(axValue);

		// setup pointer to real root (where w-r uses rank of embedded widgets)
		ViewParent o = this.getParent();

		if (o instanceof DxLayoutStrip)
			root = (DxLayoutStrip)o;
		else
			root = null;
		
		// This must run after the sliders are bound, because the fold decision reads the first
		// slider.
		this.restoreFoldingState();

	}

	private void assessTitle() {

		if ((getWidth() <= 0)) // not yet updated
			return;
			
		pixTitle = (int)PaintBox.themeFrameTitle.getText().measureText(initialTitle);

		// The space left for the title is the width minus h_text/2, minus three half arrows when
		// unfolded. With width 200 and h_text 28: 200 - 14 - 21 = 165.
		int w = this.getWidth() - this.h_text / 2;
		x0Text = this.getWidth() / 2; // center
		// The baseline sits half the text height above the strip bottom: 28 - (28 - 8) / 2 = 18.
		y0Text = this.h_text - (this.h_text - this.h_text_pad) / 2;

		if (!isFold) // do not forget arrows
			w -= 3 * this.halfArrow;
		
		if (w < 0)
			return;

		if (pixTitle >= w) { // cut
			// A proportional first guess: a 30-char title measuring 300 px with w = 165 keeps 30 *
			// 165 / 300 = 16 chars, and the loop below trims from there.
			int chars = this.initialTitle.length() * w / pixTitle;
			effectiveTitle = this.initialTitle.substring(0, chars);

			int cutWidth; // width of the cut text with its ellipsis

			while((cutWidth = (int)PaintBox.themeFrameTitle.getText().measureText(effectiveTitle + "...")) > w && chars > 0)
				effectiveTitle = effectiveTitle.substring(0, --chars);

			try {
				
				// A trailing space is dropped before the ellipsis; an empty cut throws here, and
				// the exception is caught and logged.
				if (effectiveTitle.charAt(chars-- - 1) == ' ')
					effectiveTitle = effectiveTitle.substring(0, chars);
			
			} catch (StringIndexOutOfBoundsException e) {

				Log.e("JMD", "error on effective title");

			}
			
			effectiveTitle += "...";

			// Centering uses the width measured with the ellipsis.
			x0Text -= cutWidth / 2;

		} else {
			
			x0Text -= pixTitle / 2;
			effectiveTitle = this.initialTitle;

		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
		this.restoreFoldingState();

	}

	// detach from the window: store folding state
	@Override
	public void onDetachedFromWindow() {

	    // The folded state is read from the first slider's LED cursor and stored before detaching.
	    if ((!sliders.isEmpty())
			&&
			(persist != null))
			MyPreferences.putBoolean(persist, (sliders.get(0).getLedCursor()));
			
		super.onDetachedFromWindow();

	}

	private void restoreFoldingState() {

		// restore folding state

		if (persist != null) {
			
			boolean f = MyPreferences.getBoolean(persist, false);

			// The frame is folded only if the first slider is not already folded. A second fold()
			// would overwrite oldWidth with the folded width.
			if (
				(!sliders.isEmpty())
				&&
				f
				&&
				(!sliders.get(0).getLedCursor())
				)
				fold();

		}

		assessTitle();
		
	}
	
	// highlight widget == cursor
	public void notifHighlight(DxWidget w, boolean p) {

		for (DxSlider s: sliders )
			if (s.getBoundWidget() == w) {

				s.high(p);
				break;

			}
	}

	public void notifMax(DxWidget w, int m) {

		for (DxSlider s: sliders) {

			if (s.getBoundWidget() == w) {

				s.setMax(m);
				break;

			}

		}
	}

	public void notifVisibility(DxWidget w, int v) {

		for (DxSlider s: sliders)
			if (s.getBoundWidget() == w) {
				s.setVisibility(v);
				break;
			}
	}

	// one slider per widget type (GetSet) at creation
	public void bindSlider(DxWidget widget) {

		// avoid double add
		for (DxSlider s: sliders)
			if (s.getBoundWidget() == widget) // equality of references!
				return;

		addSlider(widget);
	}

	private void addSlider(final DxWidget widget) {
		
		int r = widget.getRank();

		// Widgets that were never ranked get no slider.
		if (r == -1)
			return;
		
		DxSlider xslider = new DxSlider(this.getContext());
		
		// adjust position based on rank (used by DxLayoutStrip)
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sliderWidth, LinearLayout.LayoutParams.MATCH_PARENT);

		// Sliders come before the other children, ordered by their bound widget's rank. The new
		// one goes before the first non-slider or the first slider with a higher rank.
		for (int k = 0; k < this.getChildCount(); k++) {

			View c = this.getChildAt(k);

			// not yet a slider
			if (!(c instanceof DxSlider)) {

				this.addView(xslider, k, lp);
				break;
			}

			// if beyond rank, insert before
			int rnk = ((DxSlider)c).getBoundWidget().getRank();

			if (rnk > r) {
					
				this.addView(xslider, k, lp);
				break;
					
			}
		}
		
		xslider.rebindWidget(widget);
		sliders.add(xslider);

		this.getLayoutParams().width += sliderWidth;
		
	}

	public void disableSlider(DxWidget w, boolean disable) {

		for (DxSlider s: sliders)
			if (s.getBoundWidget() == w) {

				s.disable(disable);
				break;
			}
	}

	// delete slider attached to this widget
	private boolean delSlider(DxWidget ax) {

		DxSlider sl = null;
		
		for (DxSlider s: sliders)
			if (s.getBoundWidget() == ax) {		

				sl = s;
				break;
			}

		if (sl == null)
			return false;
			
		// unbind
		ax.unbind();

		// remove view
		sliders.remove(sl);
		// The slider is detached from its widget before the view is removed.
		sl.rebindWidget(null);
				
		int target = -1;

		for (int k = 0; k < this.getChildCount(); k++)
			if (this.getChildAt(k) == sl) {		
					
				target = k;
				break;
			}

		if (target != -1) {

			this.removeViewAt(target);
			// adjust width
			this.getLayoutParams().width -= sliderWidth;

			return true;

		} else
			return false;

	}

	// delete slider attached to this widget if there is one, otherwise add it at a position based on its rank
	// returns true if a slider was added
	public boolean rebindSlider(DxWidget ax) {

		// Toggles: removes the slider if present, otherwise adds one.
		if (delSlider(ax))
			return false;
		else {
			addSlider(ax);
			return true;
		}
	}
	
	public void update(GetSet e) {

		for (DxSlider s: sliders) {

			// e is either a bound widget, whose value is pushed into its slider, or a slider,
			// whose value is pushed to its widget.
			if (s.getBoundWidget() == e) {
				s.updateFromBoundWidget();
				break;
			} else if (s == e) {
				s.updateToBoundWidget();
				break;
			}
		}
	}

	@Override
	public void action(byte ev, byte pointer, short x, short y, float pressure) {

		// not movable
		if (!this.movable)
			return;

		switch(ev) {

		case MotionEvent.ACTION_UP:

			_fl_highlight = false;

			// A drag that already scrolled only redraws; it never folds or moves.
			if (flMove || (!movable))
				invalidate(); 
			else {

				// unfold here
				if (MyPreferences.getBoolean("flexlayout", false)) {

					// With flexlayout on, a tap within one slider width of either edge moves the
					// frame. Elsewhere, a press longer than 250 ms toggles folding. x0 is the
					// ACTION_DOWN position.
					if (isFold)
						unfold();

					else if (x0 < this.sliderWidth)
						root.moveLeft(this);
					else if (x0 > this.getWidth() - this.sliderWidth)
						root.moveRight(this);
					
					else if (fl_cursor && (!sliders.isEmpty()))
						if ((System.currentTimeMillis() - _time_down) > 250) // 0.25 s

						// many sliders or none: don't care
						if (sliders.get(0).getLedCursor())
							unfold();
						else
							fold();
					
				} else if (isFold)
					unfold();
					
				else if (fl_cursor && (!sliders.isEmpty()))
					if ((System.currentTimeMillis() - _time_down) > 250) // 0.25 s

					// many sliders or none: don't care
					if (sliders.get(0).getLedCursor())
						unfold();
					else
						fold();
				
				invalidate();
			}
			break;

		case MotionEvent.ACTION_DOWN:

			_time_down = System.currentTimeMillis();
			x0 = x;
			prepare_scroll(x);
			
			flMove = false;
			_fl_highlight = true;
			invalidate();
			break;
			
		case MotionEvent.ACTION_MOVE:

			// The finger must travel more than 20 px from the down point before the gesture counts
			// as a drag.
			if (Math.abs(x0 - x) > 20) {
				flMove = true;
				_fl_highlight = false;
				this.invalidate();
				progress_scroll(x);
			}
			break;

		default:

			// Other events, such as cancel, only clear the highlight.
			_fl_highlight = false;
			invalidate();

		}
	}

	private void fold() {

		// check that at least one slider id is visible
		boolean visible = false;

		for (DxSlider sli: this.sliders)
			if (sli.getVisibility() == View.VISIBLE) {

				visible = true;
				break;

			}

		// Folding with no visible slider would give a zero width, so it is refused.
		if (!visible)
			return;
		
		for (int c = 0; c < this.getChildCount(); c++) {
			
			View b = this.getChildAt(c);

			if (b instanceof DxSlider)
				((DxSlider)b).setLedCursor(true);
			else
				b.setVisibility(View.GONE);
		}
		
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)getLayoutParams();

		// The unfolded width is kept for unfold().
		oldWidth = lp.width;

		// count visible sliders
		int cpt = 0;

		for (DxSlider sli: this.sliders)
			if (sli.getVisibility() == View.VISIBLE)
				cpt ++;
		
		// resize
		lp.width = sliderWidth * cpt;

		this.setLayoutParams(lp);

		if (persist != null)
			MyPreferences.putBoolean(persist, true);

		isFold = true;
	}

	public void unfold() {

		// oldWidth is -1 until the first fold, so unfold does nothing before then.
		if (oldWidth <= 0)
			return; // nothing to restore
		
		for (int c = 0; c < this.getChildCount(); c++) {

			View b = this.getChildAt(c);

			if (b instanceof DxSlider)
				((DxSlider)b).setLedCursor(false);
			else
				b.setVisibility(View.VISIBLE);			
		}		

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)getLayoutParams();

		lp.width = oldWidth;

		this.setLayoutParams(lp);
		
		if (persist != null) 
			MyPreferences.putBoolean(persist, false);

		isFold = false;
	}

	public void resetSliderLayout() {

		// A copy is iterated because delSlider removes entries from sliders.
		List<DxSlider> ls = new ArrayList<DxSlider>();

		for (DxSlider sld: this.sliders)
			ls.add(sld);

		for (DxSlider sld: ls)
			delSlider(sld.getBoundWidget());

		DxWidget w = null;
		
		for (int k = 0; k < this.getChildCount(); k++) {

			View c = this.getChildAt(k);

			if (c instanceof LinearLayout)
				for (int kk = 0; kk < ((LinearLayout)c).getChildCount(); kk ++) {

					View lay = ((LinearLayout)c).getChildAt(kk);

					if (lay instanceof DxWidget) {
						
						// dans une boite ni opérateur ni beat !!!)
						if ((lay instanceof DxWidgetOper) || (lay instanceof DxWidgetBeat))
							continue;

						// Only the first cursorable widget is rebound.
						if ((w == null)
							&&
							((DxWidget)lay).isCursorable())
							w = (DxWidget)lay;

					}
				}
		}

		if (w != null)
			bindSlider(w);

	}

	public void prepare_scroll(short x) {

		// The maximum scroll is the right edge of the parent's last child minus the parent's
		// visible width. _parent is set in onAttachedToWindow.
		_parent_max = Math.max(0, _parent.getChildAt(_parent.getChildCount() - 1).getRight() - _parent.getWidth());
		_prev = x;

	}

	public void progress_scroll(short x) {

		int sx = _parent.getScrollX();

		// The finger motion is tripled and inverted, then clamped to [0, _parent_max]. With sx =
		// 100, prev = 50, x = 40 and max = 120: delta = 30, clamped to 20.
		int delta = 3 * (_prev - x);

		if ((sx + delta) < 0)
			delta = -sx;
		else if ((sx + delta) > _parent_max)
			delta = _parent_max - sx;

		_parent.scrollBy(delta, 0);

		_prev = x;

	}

	public void setSliderVisibility(DxWidget w, int visibility) {

		for (DxSlider sl: this.sliders)
			if (sl.getBoundWidget() == w) {

				int from = sl.getVisibility();
				sl.setVisibility(visibility);

				// Width changes only when a slider enters or leaves GONE; INVISIBLE still takes
				// space. Every slider bound to w is updated.
				if ((visibility == View.GONE) && (from != View.GONE))
					this.getLayoutParams().width -= sliderWidth;
				else if ((visibility != View.GONE) && (from == View.GONE))
					this.getLayoutParams().width += sliderWidth;
			}
	}
}
