/*
 * A scrolling dialog body with two labelled strips: one picks the loop slot file to overwrite or
 * create, the other picks a scale that fits a given set of keys. Keys are 12-bit masks with one
 * bit per semitone. match tries all 12 transpositions of every built-in scale and keeps those
 * containing all the keys, then appends the keys themselves as Custom and Chromatic. Callers read
 * the choices through getLoopSlot and getScale.
 */
package com.zennonor.fm.core;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zennonor.fm.R;

import java.util.ArrayList;
import java.util.List;

/**
 *  select dst slot and prospective output scale
 *
 */
public class DxLoopSaver extends ScrollView {
  /**
   *  Keys.
   *    one bit per semitone, C at bit 0.
   */
  static short C = (1 <<  0);
  static short Csharp = (1 <<  1);
  static short D = (1 <<  2);
  static short Dsharp = (1 <<  3);
  static short E = (1 <<  4);
  static short F = (1 <<  5);
  static short Fsharp = (1 <<  6);
  static short G = (1 <<  7);
  static short Gsharp = (1 <<  8);
  static short A = (1 <<  9);
  static short Asharp = (1 << 10);
  static short B = (1 << 11);

  /**
   * Flat aliases reuse the bit of the matching sharp.
   */
  static short Dflat = Csharp;
  static short Eflat = Dsharp;
  static short Gflat = Fsharp;
  static short Aflat = Gsharp;
  static short Bflat = Asharp;

  /**
   * Spelled-out neighbours wrap within the octave: Bsharp is C and Cflat is B, with no octave
   * change.
   */
  static short Esharp = F;
  static short Fflat = E;
  static short Bsharp = C;
  static short Cflat = B;

  /**
   *  Scales.
   */
  static short major = (short) (C|D|E|F|G|A|B);
  /**
   * Every scale is written with its root on C; the other roots come from rotateLeft in match.
   */
  static short minor =  (short) (C|D|Dsharp|F|G|Gsharp|Asharp);
  static short minorH = (short) (C|D|Dsharp|F|G|Gsharp|B);
  static short minorM = (short) (C|D|Dsharp|F|G|A|B);
  static short oriental = (short) (C|D|Dsharp|Fsharp|G|Gsharp|B);
  static short chroma = (short) (C|Csharp|D|Dsharp|E|F|Fsharp|G|Gsharp|A|Asharp|B);
  static short tone = (short) (C|D|E|Fsharp|Gsharp|Asharp);
  static short octaSemitoneTone = (short) (C|Csharp|Dsharp|E|Fsharp|G|A|Asharp);
  static short octaToneSemitone = (short) (C|D|Dsharp|F|Fsharp|Gsharp|A|B);

  static short pentaMajor = (short) (C|D|E|G|A);
  static short pentaMinor = (short) (C|Dsharp|F|G|Asharp);

  static short blueNoteMajor = (short) (C|D|Dsharp|F|G|A|Asharp);
  static short blueNoteMinor = (short) (C|Dsharp|F|Fsharp|G|Asharp);

  private SpinnerLoopSaver loopSaver;
  private SpinnerScales spinnerScales;
  private DxWidgetChoice completeBeat;

  /**
   * Indexed by semitone bit number; toString uses it to name a scale's root.
   */
  static String[] names1={ "C","C#","D","D#","E","F","F#","G","G#","A","A#","B" };
  static String[] names2={ "C","Db","D","Eb","E","F","Gb","G","Ab","A","Bb","Cb" };

  /**
   *  Scale.
   */
  static class Scale {
    public final String name;
    /**
     * Holds the rotation applied in match, which equals the root's semitone index; 0xffff means no
     * root.
     */
    public final char base;
    public final short keys;

    public Scale(String name, short keys, char base) {
      this.name=name;
      this.keys=keys;
      this.base=base;
    }

    public Scale(String name,short keys) {
      this(name,keys,(char)0xffff);
    }

    public String toString() {
      // Example: Major rotated by 7 prints as "Major/G", while Custom and Chromatic print their
      // names alone.
      return base!=0xffff ? name+"/"+names1[base] : name;
    }
  }

  /**
   *  scales.
   */
  static Scale Chromatic = new Scale("Chromatic",chroma);
  static Scale[] scales = {
    new Scale("Major",major),
    new Scale("Minor",minor),
    new Scale("Minor Harmonic",minorH),
    new Scale("Minor Melodic",minorM),
    new Scale("Oriental",oriental),
    new Scale("Tone",tone),
    new Scale("Octatonic ST/Tone",octaSemitoneTone),
    new Scale("Octatonic Tone/ST",octaToneSemitone),
    new Scale("Pentatonic Major",pentaMajor),
    new Scale("Pentatonic Minor",pentaMinor),
    new Scale("Blue Note Major",blueNoteMajor),
    new Scale("Blue Note Minor",blueNoteMinor),
  };


  /**
   *  rotate scale by steps on the left.
   * @param src scale key bits
   * @param steps amount of steps
   * @return rotated scale key bits
   */
  public static short rotateLeft(short src,char steps) {
    // Moves bit k to bit (k+steps) mod 12. For 0 and 12, src is returned without the 0xfff mask.
    if(steps==0||steps==12)
      return src;
    final int mask=((1<<steps)-1)<<(12-steps);
    // mask selects the top steps bits, which wrap to the bottom. Example: major 0xAB5 (C D E F G A
    // B) with steps 2 gives 0xAD6, which is C# D E F# G A B, D major.
    return (short)(((src<<steps)|((src&mask)>>(12-steps)))&0xfff);
  }


  /**
   *  match
   * @param keys key bits
   * @return scales array
   */
  public static Scale[] match(short keys) {
    List<Scale> list=new ArrayList<Scale>();
    for(Scale scale:scales)
      for(char rot=0;rot<12;rot++) {
        final short rotated=rotateLeft(scale.keys,rot);
        // True when every bit in keys is also in rotated. Keys 0 match all 12 rotations of all 12
        // scales, giving 144 entries. Symmetric scales such as Tone repeat the same mask under
        // several roots.
        if((rotated|keys)==rotated)
          list.add(new Scale(scale.name,rotated,rot));
      }
    // Custom keeps the raw keys with no root; Chromatic always comes last.
    list.add(new Scale("Custom",keys));
    list.add(Chromatic);
    return list.toArray(new Scale[0]);
  }

  /**
   *  Constructor.
   * @param ctx Context
   * @param keys key bits for tune
   */
  public DxLoopSaver(Context ctx,short keys) {
    super(ctx);

    setLayoutParams(new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT));
    
    LinearLayout layout=new LinearLayout(ctx);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setLayoutParams(new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
    layout.setWeightSum(3);
    addView(layout);
    
    loopSaver=new SpinnerLoopSaver(ctx);
    loopSaver.selectLast();
    _make_strip(ctx,layout,loopSaver,getResources().getString(R.string.t_mode),true);

    spinnerScales=new SpinnerScales(ctx,keys);
    spinnerScales.refresh();
    _make_strip(ctx,layout,spinnerScales,getResources().getString(R.string.arp_save_scale),false);
  }
  
  /**
   * The position is the loop number, since entry j of the slot list stands for file loop j.
   */
  public int getLoopSlot() {
    return loopSaver.getSelectedItemPosition();
  }
  
  public short getScale() {
    return spinnerScales.getScale();
  }

  /**
   *  create layout strip
   * @param ctx Context
   * @param layout LinearLayout
   * @param spinner View to use as spinner
   * @param name String name
   * @param first true if first
   * @return strip layout
   */
  private LinearLayout _make_strip(Context ctx,LinearLayout layout,View spinner,String name,boolean first) {
    // Builds a vertical strip with a 1 px top spacer (first strip only), a row holding the spinner
    // on the left and the label on the right, and a 1 px bottom spacer, then appends it to layout.
    final LinearLayout strip=new LinearLayout(ctx);
    strip.setOrientation(LinearLayout.VERTICAL);
    strip.setLayoutParams(new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        1));
    strip.setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());
    
    if(first) {
      final View top=new View(ctx);
      top.setLayoutParams(new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,1));
      top.setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());
      strip.addView(top);
    }
    
    final LinearLayout layout2=new LinearLayout(ctx);
    layout2.setOrientation(LinearLayout.HORIZONTAL);
    FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin=20;
    layout2.setLayoutParams(lp);

    layout2.setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());
    layout2.setPadding(
        MyPreferences.dpsToPix(10),0,
        MyPreferences.dpsToPix(10),0);
    strip.addView(layout2);

    lp=new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT);
    lp.gravity=Gravity.LEFT|Gravity.CENTER_VERTICAL;
    spinner.setLayoutParams(lp);
    spinner.setPadding(0,MyPreferences.dpsToPix(15),0,MyPreferences.dpsToPix(15));
    spinner.setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());
    layout2.addView(spinner);

    final TextView text=new TextView(ctx);
    text.setText(name);
    text.setTextColor(PaintBox.themeWidgetLayout.getText().getColor());
    lp=new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    lp.gravity=Gravity.RIGHT|Gravity.CENTER_VERTICAL;
    text.setLayoutParams(lp);
    text.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
    text.setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());
    layout2.addView(text);

    final View bottom=new View(ctx);
    bottom.setLayoutParams(new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,1));
    bottom.setBackgroundColor(PaintBox.themeWidgetLayout.getBackground().getColor());
    strip.addView(bottom);

    layout.addView(strip);
    return strip;
  }
  
  /**
   *  loop save spinner
   *
   */
  private class SpinnerLoopSaver extends DxSpinner {
    public SpinnerLoopSaver(Context ctx) {
      super(ctx,12);
    }

    @Override
    protected String[] _get_names() {
      int i;
      // Finds the first missing file among loop00.spz to loop99.spz; i is its index, or 100 if
      // none is missing.
      for(i=0;i<100;i++)
        if(MyExtStorage.missingDataFile(String.format("loop%02d.spz",i)))
          break;
      
      // Example: loop00 and loop01 exist and loop02 is missing, so i is 2 and the list is
      // "overwrite #0", "overwrite #1", "create #2". When all 100 exist, the list stops at 100
      // entries and the last one reads "overwrite #99".
      i=Math.min(i+1,100);
      final String[] names=new String[i];
      
      for(int j=0;j<(i-1);j++)
        names[j]="overwrite #"+j;
      
      // The last entry is rechecked because it is either the missing file found above or, when the
      // scan hit 100, loop99, which exists.
      if(MyExtStorage.missingDataFile(String.format("loop%02d.spz",i-1)))
        names[i-1]="create #"+(i-1);
      else
        names[i-1]="overwrite #"+(i-1);
      return names;
    }

    @Override
    protected void _activate_pos(int pos) { }
  }
  
  /**
   *  scale spinner
   *
   */
  private class SpinnerScales extends DxSpinner {
    /**
     * Parallel to keyMaps: both are filled in match order, so a spinner position indexes both.
     */
    private final String[] names;
    private final short[] keyMaps;

    public SpinnerScales(Context context,short keys) {
      super(context,23);

      final Scale[] scales=match(keys);
      names=new String[scales.length];
      keyMaps=new short[scales.length];
      int i=0;
      for(Scale scale:scales) {
        names[i]=scale.toString();
        keyMaps[i]=scale.keys;
        i++;
      }
    }

    @Override
    protected String[] _get_names() {
      return names;
    }

    @Override
    protected void _activate_pos(int pos) {
    }
    
    public short getScale() {
      int pos=getSelectedItemPosition();
      // A position of -1 (nothing selected) or one out of range returns the chromatic mask.
      if(pos>=0 && pos<keyMaps.length)
        return keyMaps[pos];
      return Chromatic.keys;
    }
  }
} /* class DxLoopSaver */
