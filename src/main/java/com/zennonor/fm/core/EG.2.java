package com.zennonor.fm.core;

/**
 *	Groups 8 widgets so that an operator change is applied to all of them.
 */

public class EG
{
      private final DxWidget [] op = new DxWidgetInteger[8];
      
      public EG(DxWidgetInteger p0, DxWidgetInteger p1, DxWidgetInteger p2, DxWidgetInteger p3, DxWidgetInteger p4, DxWidgetInteger p5, DxWidgetInteger p6, DxWidgetInteger p7)
      {
              op[0] = p0;
              op[1] = p1;
              op[2] = p2;
              op[3] = p3;
              op[4] = p4;
              op[5] = p5;
              op[6] = p6;
              op[7] = p7;
      }

      /**
       * Null slots are skipped, so unused positions may be passed as null, and every widget gets
       * changeOper(0).
       */
      public void changeOper()
      {
    	  for(DxWidget p: op) {
    		  if(p != null) {
    			  p.changeOper(0);
    		  }
    	  }
      }
}
