package com.zennonor.fm.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 *  view strip of framed widgets. Children can be rearranged and their
 *    rank is kept, first column being the arpeggiator.
 *
 */
public class DxLayoutStrip extends DxLayout implements GetViewer {
  
  
  /**
   *  Constructor.
   * @param context Context
   * @param attrs AttributeSet
   */
  public DxLayoutStrip(Context context,AttributeSet attrs){
    super(context,attrs);
  }
  
  public DxLayoutStrip(Context context){
    super(context);
  }
  
  

  /* --(non-Javadoc)
   * @see android.view.View#onAttachedToWindow()
   */
  @Override
  public void onAttachedToWindow(){
    super.onAttachedToWindow();
    // Without the flexlayout preference the saved order is dropped, and every child's initial and
    // current rank become its index.
    if(!MyPreferences.getBoolean("flexlayout",false)){
      for(int i=0;i<getChildCount();i++){
        ((DxLayoutFramed)(getChildAt(i))).setInitRank(i);
        ((DxLayoutFramed)(getChildAt(i))).resetRank();
      }
      return;
    }
    int n=getChildCount();
    int _m;
    DxLayoutFramed[] rel=new DxLayoutFramed[n];
    
    // Snapshot the children and record their declared order as initial rank before removeAllViews
    // empties the list.
    for(int m=0;m<getChildCount();m++){
      rel[m] = ((DxLayoutFramed)(getChildAt(m)));
      rel[m].setInitRank(m);
    }
    removeAllViews();
    // Re-add children by ascending saved rank. Children that share a rank are all added at that
    // step, in snapshot order.
    for(int i=0;i<n;i++){
      for(_m=0;_m<n;_m++){
        if(rel[_m]!=null && rel[_m].getRank()==i){
          addView(rel[_m]);
          rel[_m].setRank(getChildCount() - 1);
          rel[_m]=null; // already handled
        }
      }
    }
    /*
     *  handle unsorted and unclassified rest at end
     */
    for(int m=0;m<n;m++){
      if(rel[m]!=null){
        addView(rel[m]);
        rel[m].setRank(getChildCount() - 1);
      }
    }
  }
  
  /**
   *  push back
   * @param currentRank DxLayoutFramed
   */
  public void moveLeft(DxLayoutFramed currentRank){
    int i;
    
    if ((i=indexOfChild(currentRank))==-1) return;
    if (i==0) return;
    boolean r=(currentRank instanceof DxArpeggiator);
    // Arpeggiator updates stay inhibited while it is briefly detached and re-added.
    if(r)((DxArpeggiator)currentRank).setInhibitUpdate(true);
    removeViewAt(i);
    addView(currentRank,i-1);
    if(r)((DxArpeggiator)currentRank).setInhibitUpdate(false);
    currentRank.setRank(i-1);
    currentRank.invalidate();
    // update the rank of the widget that took the old place
    DxLayoutFramed rel=(DxLayoutFramed)(getChildAt(i));
    if (rel!=null){
      rel.setRank(i);
      rel.invalidate();
    }
  }

  
  /**
   *  bring forward
   * @param currentRank DxLayoutFramed
   */
  public void moveRight(DxLayoutFramed currentRank){
    int i;
    if((i=indexOfChild(currentRank))<0) return;
    // The last child cannot move further right.
    if (i>=getChildCount()-1) return;
    boolean r=(currentRank instanceof DxArpeggiator);
    if(r)((DxArpeggiator)currentRank).setInhibitUpdate(true);

    removeViewAt(i);
    addView(currentRank,i+1);
    if(r)((DxArpeggiator)currentRank).setInhibitUpdate(false);
    currentRank.setRank(i+1);
    currentRank.invalidate();
    // update the rank of the widget that took the old place
    DxLayoutFramed rel=(DxLayoutFramed)(getChildAt(i));
    if (rel!=null){
      rel.setRank(i);
      rel.invalidate();
    }
  }


  
  /**
   *  return True if shuffled
   * @return true if some child is not at its rank
   */
  private boolean isShuffled(){
    // Stops at the first child whose rank differs from its index; an empty strip returns false.
    for(int m=0;m<getChildCount();m++){
      DxLayoutFramed f=(DxLayoutFramed)(getChildAt(m));
      if (f.getRank()!=m)
        return true;
    }
    return false;
  }


  
  /**
   *  unshuffle
   */
  public void resetStrips(){
    int i;
    
    int n=getChildCount();
    int _m;
    DxLayoutFramed[] rel=new DxLayoutFramed[n];
    
    for(int m=0;m<getChildCount();m++){
      rel[m] = ((DxLayoutFramed)(getChildAt(m)));
    }
    removeAllViews();
    // Rebuild in initial-rank order and renumber ranks to the new positions, undoing any moves.
    for(int g=0;g<n;g++){
      for(_m=0;_m<n;_m++){
        if(rel[_m]!=null && rel[_m].getInitRank()==g){
          addView(rel[_m]);
          rel[_m].setRank(g);
          rel[_m]=null; // already handled
        }
      }
    }
    /*
     *  handle unsorted and unclassified rest at end
     */
    for(i=0;i<n;i++){
      if(rel[i]!=null){
        addView(rel[i]);
        rel[i].setRank(i);
      }
    }
    
    // Every child is also unfolded and has its slider layout reset.
    for(i=0;i<getChildCount();i++){
      ((DxLayoutFramed)getChildAt(i)).unfold();
      ((DxLayoutFramed)getChildAt(i)).resetSliderLayout();
    }
  }

} /* class DxLayoutStrip */
