/*
 * Draws a vertical list of miniature previews, one row for each panel the activity offers (synth
 * players, optional global and operator editors, keyboards), and lets a touch toggle which of
 * those panels are shown. The constructor fixes the row order and counts the shown panels;
 * onMeasure derives the row sizes and the sample envelope and algorithm geometry; onDraw paints
 * each row from that geometry, so it relies on onMeasure having run first (algoMeasures is only
 * created there). notify_touch hides or shows the touched panel, recounts, updates the owner's
 * weight sum and saves the shown set as a bitmask preference.
 */
package com.zennonor.fm;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.zennonor.fm.core.DxFont;
import com.zennonor.fm.core.DxFontDigit;
import com.zennonor.fm.core.DxIconAlgo;
import com.zennonor.fm.core.DxIconEG;
import com.zennonor.fm.core.DxIconVuMeter;
import com.zennonor.fm.core.DxLayout;
import com.zennonor.fm.core.DxSlider;
import com.zennonor.fm.core.Keyboard;
import com.zennonor.fm.core.MyPreferences;
import com.zennonor.fm.core.PaintBox;

import java.util.Arrays;

public class DxViewSelector extends View
{
	private final ZennonorFMActivity act;

	/**
	 * Number of filled slots in t_view, from 2 (player and first keyboard) up to 6.
	 */
	private final byte nb_views_to_display;
	/**
	 * Upper bound on how many panels may be shown at once, and the row count used for the measured
	 * height.
	 */
	private final byte nb_screen_views;
	/**
	 * Count of panels currently shown; notify_touch keeps it at least 1 and at most
	 * nb_screen_views.
	 */
	private int displayed ;

	private static class ViewIdx
	{
		View view;
		/**
		 * Fixed bit position saved in the "views" preference, independent of the row position.
		 */
		byte idx ;
		ViewIdx(View _v, byte _i)
		{
			view = _v ;
			idx = _i ;
		}
		View getView() {return view ;}
		byte getIdx() {return idx ;}
	}
	private final ViewIdx[] t_view;

	private int measuredW, realW ;
	private int realViewH, viewH ;
	private int envHeight, envGap ;
	private int sustainW, halfSustainW ;
	private DxIconAlgo.AlgoMeasures algoMeasures ;
	private final short[] rate = new short[4];
	private final short[] level = new short[4];

	private final byte[] dummy_val = { 11, 9 };
	private final byte[] dummy_val2 = { 14, 15 };

	private final short[] dummy_rate = { 30, 50, 30, 10 };
	private final short[] dummy_level = { 90, 60, 40, 0 };
	private final Rect clip = new Rect();


	public DxViewSelector(ZennonorFMActivity _act, byte _nb_views_to_display)
	{
		super(_act);
		act = _act ;
		boolean disp_edittablevz = MyPreferences.getBoolean("expert_mode", false) ;
		byte i = 0 ;
		// Editor rows are listed only in expert mode and only when both editor views exist.
		disp_edittablevz = disp_edittablevz && ((act.editoper_1 != null)&&(act.editglob_1 != null));
		t_view = new ViewIdx[6];
		Arrays.fill(t_view, null) ;
		t_view[i++] = new ViewIdx(act.play_1, (byte) 0);
		if (disp_edittablevz)
		{
			t_view[i++] = new ViewIdx(act.editglob_1, (byte) 1);
			t_view[i++] = new ViewIdx(act.editoper_1, (byte) 2);
		}
		// Without a second keyboard the second player is listed above the keyboard; otherwise the
		// first keyboard comes before the second player and second keyboard.
		if ((act.dxkbd2 == null)&&(act.play_2 != null))
		{
			t_view[i++] = new ViewIdx(act.play_2, (byte) 4);
			t_view[i++] = new ViewIdx(act.dxkbd1, (byte) 3);
		}
		else
		{
			t_view[i++] = new ViewIdx(act.dxkbd1, (byte) 3);
			if (act.play_2 != null) t_view[i++] = new ViewIdx(act.play_2, (byte) 4);
			if (act.dxkbd2 != null) t_view[i++] = new ViewIdx(act.dxkbd2, (byte) 5);
		}

		nb_views_to_display = i ;
		// Caps the requested count at the available rows, e.g. a request of 4 with 3 rows gives 3.
		nb_screen_views = _nb_views_to_display>nb_views_to_display ? nb_views_to_display : _nb_views_to_display;
		
		displayed = 0 ;
		for(i=0; i<nb_views_to_display; i++) if(t_view[i].getView().isShown()) displayed++;
	}

	public byte getNb_views_to_display()
	{
		return nb_views_to_display;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.getClipBounds(clip);
		clip.right--;
		clip.bottom--; // avoids clipping
		canvas.drawRect(clip,PaintBox.themeWidgetLayout.getBackground()); // background

		canvas.getClipBounds(clip);
		int x, y, barW, barH, gapW, k = 1;
		int barBottom;
		for (byte viewIdx = 0; viewIdx<nb_views_to_display; viewIdx++)
		{
			// Centers a row of width realW in the measured width.
			final int left = (measuredW-realW) / 2 ;
			final int right = left + realW ;
			// Each row starts 1/20 of its slot below the slot top, e.g. slot height 100 puts row 2
			// at 205.
			final int top = viewIdx * realViewH + realViewH / 20;
			gapW = 10;
			barW = realW / 5 ;
			barH = viewH - 5 ;
			barBottom = viewH - 2 ;
			final View v_ch = t_view[viewIdx].getView();

			if((v_ch==act.dxkbd1)||(v_ch==act.dxkbd2))
			{	
				Keyboard.drawSmallKbd(canvas, left + 1, top + 2, realW, viewH - 2, 7, v_ch == act.dxkbd1 ? PaintBox.themeColorSet : PaintBox.themeReverseColorSet);
				canvas.drawText("kbd" + (v_ch==act.dxkbd1 ? 1 : 2), left - 2, (float) (top + viewH / 2.0),PaintBox.themeWidgetLayout.getRightText());
			}
			else if((v_ch==act.play_1)||(v_ch==act.play_2))
			{
				x = left + gapW / 2 ;
				y = top ;
				canvas.translate(x, y);
				// Translating first lets the icon helpers draw at their own origin; each translate
				// is undone right after so the next element starts from the row origin.
				DxIconVuMeter.drawVuMeter(canvas, barW / 12, barH, barW, barBottom, (v_ch == act.play_1 ? dummy_val : dummy_val2), barW / 3, viewH / 16,1,null,PaintBox.themeWidgetLayout);
				canvas.translate(-x, -y);
				int dummyValue = 25 + (v_ch == act.play_1 ? 0 : 10);
				x += barW + gapW / 2 ;
				canvas.translate(x, y);
				DxSlider.drawSlider(canvas, barW, barBottom, true, viewH/8,0,99,barH,dummyValue,null,false,false);
				canvas.translate(-x, -y);
				x += barW + gapW / 2 ;
				canvas.translate(x, y + (viewH - DxFont.getH()) / 2);
				DxFont.draw(canvas, (v_ch == act.play_1 ? "E.PIANO" : "HARP 2 "), 7, false, PaintBox.themeWidgetLayout);
				canvas.translate(-x, -(y + (viewH - DxFont.getH()) / 2));
				canvas.drawText("synth" + (v_ch==act.play_1 ? 1 : 2), left - 2, (float) (top + viewH / 2.0),PaintBox.themeWidgetLayout.getRightText());
			}
			else if(v_ch==act.editglob_1)
			{
				x = left + gapW ;
				y = top + (viewH - DxFont.getH()) / 2 ;
				canvas.translate(x, y);
				DxFont.draw(canvas, "32", 2, false, PaintBox.themeWidgetLayout);
				canvas.translate(-x, -y);
				x += DxFont.getW(2) + gapW ;
		
				// Vertical extent of the algorithm icon, used with topy and boty to center it in
				// the row.
				int msr = algoMeasures.gapY + algoMeasures.gapX*2+algoMeasures.offsetY ;
				int topy = algoMeasures.gapY + algoMeasures.offsetY ;
				int boty = msr - algoMeasures.opY ;
	
				int msrx = algoMeasures.gridX * 5 ;
				// Splits the width left after the label and icon equally on both sides, centering
				// the icon horizontally.
				int opx = (right - x - algoMeasures.opX - msrx) / 2 ;
				x += opx ;
				// vertically center the algorithm icon in the row
				y = top + viewH - (viewH - (topy - boty))/ 2 ;
				canvas.translate(x, y);
				DxIconAlgo.draw(canvas, (byte) 31, algoMeasures);
				canvas.translate(-x, -y);
				canvas.drawText("edit glob", left - 2, (float) (top + viewH / 2.0),PaintBox.themeWidgetLayout.getRightText());
			}
			else if(v_ch==act.editoper_1)
			{
				x = left + gapW ;
				y = top + (viewH - DxFontDigit.getH()) / 2 ;
				canvas.translate(x, y);
				DxFontDigit.draw(canvas, 6, 1, false, false);
				canvas.translate(-x, -y);
				x += DxFontDigit.getW(1.0) + gapW ;
				canvas.translate(x, y = top);
				DxSlider.drawSlider(canvas, barW, barBottom, false, viewH / 8, 0, 99, barH, 50, null, false, false);
				canvas.translate(-x, -y);
				x += barW + gapW / 2 ;
				// Reuses the clip rectangle as a local bound for the envelope, in coordinates
				// relative to the translated origin.
				clip.bottom =  viewH - 1 ;
				clip.top = 0 ;
				clip.left = 0 ;
				int envHeight = realW/8 + rate[0] + rate[1] + rate[2] + halfSustainW + rate[3] ;
				clip.right = right - x ;
				canvas.translate(x, y = top);
				DxIconEG.draw(canvas, clip, halfSustainW, envHeight, sustainW, this.envHeight, envGap, rate, level, PaintBox.themeWidgetLayout);
				canvas.translate(-x, -y);
				canvas.drawText("edit oper", left - 2, (float) (top + viewH / 2.0),PaintBox.themeWidgetLayout.getRightText());
			}
			
			// Shown panels get a frame and a running number k, so the numbers follow display order
			// and skip hidden rows.
			if (t_view[viewIdx].getView().isShown())
			{
				canvas.drawRect(left, top, left + realW - 1, top + viewH - 1, PaintBox.themeWidgetLayout.getLineHigh()); // border to show that we added a line on the list
				canvas.drawText("" + (k++), (float) (left + realW + 10), (float) (top + viewH / 2.0),PaintBox.themeWidgetLayout.getText());
			}
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Natural size is the width of 20 font characters and one font line per screen row,
		// converted from dp.
		int measureWidth = 2 * DxFont.getW(10) ;
		int measureHeight = DxFont.getH() ;
		this.measuredW = MyPreferences.getActualMeasure(widthMeasureSpec,measureWidth);

		measureHeight *= nb_screen_views ;
		measureHeight = MyPreferences.dpsToPix(measureHeight);
		int measuredH = MyPreferences.getActualMeasure(heightMeasureSpec,measureHeight);

		setMeasuredDimension(measuredW, measuredH);

		// Rows share the height equally; e.g. 300 px over 3 rows gives realViewH 100, viewH 90,
		// envHeight 80 and envGap 10.
		realViewH = measuredH / nb_views_to_display ;
		viewH = realViewH - realViewH / 10 ;
		// Previews are at most 200 dp wide and shrink to the measured width when it is smaller.
		realW = MyPreferences.dpsToPix(200.0f);
		if (realW > measuredW) realW = measuredW ;
		
		envHeight = viewH * 8 / 9 ;
		envGap = viewH - envHeight ;
		sustainW = realW / 8 ;
		halfSustainW = sustainW / 2 ;
		
		for (int i = 0 ; i < 4 ; i++)
		{
			// Faster sample rates give shorter segments; with realW 400 (sustainW 50) a rate of 30
			// gives (69*50)/100 = 34 px, and level 90 gives 80 - 72 = 8 px from the top.
			rate[i] = (short) (((99-dummy_rate[i]) * sustainW)/100) ;
			level[i] = (short) (envHeight - ((double) (dummy_level[i] * envHeight) / 100.0)) ;
		}
		algoMeasures = new DxIconAlgo.AlgoMeasures((short) (realW/3),(short) (viewH/2));
	}

	public void notify_touch(DxLayout owner, float x, float y)
	{
		if (realViewH <= 0) return ; // should never happen...
		// Maps the touch to a row, e.g. y 250 with 100 px rows selects row 2; the following checks
		// clamp it into the table.
		int target = (int) y / realViewH;
		if (target >= nb_views_to_display) target = nb_views_to_display-1;
		if (target > t_view.length) target = t_view.length-1;
		if (target < 0) target = 0 ;
		if ((t_view[target] != null)&&
		    (t_view[target].getView() != null)&&
		    (t_view[target].getView().isShown()))
		{
			// Refuses to hide the last shown panel.
			if(displayed<=1) return ;

			t_view[target].getView().setVisibility(View.GONE);
		}
		else
		{
			// Refuses to show more panels than nb_screen_views.
			if (displayed >= nb_screen_views) return ;
			if ((t_view[target] != null)&&(t_view[target].getView() != null)) t_view[target].getView().setVisibility(View.VISIBLE);
		}

		displayed = 0 ;
		// Recounts from the views themselves rather than adjusting by one, so the count matches
		// actual visibility.
		for (ViewIdx vi : t_view)
			if ((vi != null)&&(vi.getView() != null)&&(vi.getView().isShown()))
				displayed++ ;
		// The owner's weight sum tracks the shown panels so each takes an equal share of the
		// layout.
		owner.setWeightSum(displayed);
		invalidate();
		
		int _views = 0 ;
		// Saves one bit per shown panel at its fixed index, e.g. first player and first keyboard
		// shown gives 1 + 8 = 9.
		for(byte i=0; i<nb_views_to_display; i++) if((t_view[i].getView() != null)&&(t_view[i].getView().isShown())) _views |= (1<<t_view[i].getIdx()) ;
		MyPreferences.putInt("views", _views);

	}

	static Paint RED ;

	static
	{
		RED = new Paint() ;
		RED.setColor(Color.RED);
		RED.setStyle(Paint.Style.FILL);
		RED.setAlpha(255);
	}



}
