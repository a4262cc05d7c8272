/*
 * Maps each patch parameter to a fixed slot number and back to a printable name. The names array
 * holds one string per slot, and each short Patch_ constant gives a parameter's slot, so
 * names[Patch_X] is "X", the constant's name without its Patch_ prefix. Slots run from 0 to 155
 * with no gaps: first six blocks of 21 operator slots, from OP6 down to OP1, then the GEN
 * parameters, then a final sentinel. The class has no methods, and the two lists agree only
 * because their entries are written in the same order.
 */
package com.zennonor.fm.plugs;

/**
 * The names reference is final, but its elements can still be assigned, so a write such as
 * names[i] = ... changes the name that every reader sees. Inserting or removing an entry in either
 * list shifts every later slot, so both lists must be edited together and every later constant
 * renumbered.
 */
public class DxPm16Meta {
	// parameter names, indexed by the Patch_ constants below
	public final static					      String				   names[]	= {"OP6_EG_LEV1"	  //  OP6_EG_LEV1[0]
	        ,"OP6_EG_LEV2"
	        ,"OP6_EG_LEV3"
	        ,"OP6_EG_LEV4"
	        ,"OP6_EG_RATE1"
	        ,"OP6_EG_RATE2"
	        ,"OP6_EG_RATE3"	         // OP6_EG_RATE3[6]
	        ,"OP6_EG_RATE4"	         // OP6_EG_RATE4[7]
	        ,"OP6_KLS_BP"
	        ,"OP6_KLS_DEPTH_LEFT"
	        ,"OP6_KLS_DEPTH_RIGHT"
	        ,"OP6_KLS_CURVE_LEFT"
	        ,"OP6_KLS_CURVE_RIGHT"
	        ,"OP6_KRS"
	        ,"OP6_MOD_SENS_AMP"	     // OP6_MOD_SENS_AMP=14
	        ,"OP6_KVS"
	        ,"OP6_OUTPUT_LEVEL"
	        ,"OP6_FIXED_FREQ"
	        ,"OP6_FREQ_COARSE"
	        ,"OP6_FREQ_FINE"
	        ,"OP6_DETUNE"	           // OP6_DETUNE[20]
	        ,"OP5_EG_LEV1"
	        ,"OP5_EG_LEV2"
	        ,"OP5_EG_LEV3"
	        ,"OP5_EG_LEV4"
	        ,"OP5_EG_RATE1"
	        ,"OP5_EG_RATE2"
	        ,"OP5_EG_RATE3"
	        ,"OP5_EG_RATE4"
	        ,"OP5_KLS_BP"
	        ,"OP5_KLS_DEPTH_LEFT"
	        ,"OP5_KLS_DEPTH_RIGHT"
	        ,"OP5_KLS_CURVE_LEFT"
	        ,"OP5_KLS_CURVE_RIGHT"
	        ,"OP5_KRS"
	        ,"OP5_MOD_SENS_AMP"
	        ,"OP5_KVS"
	        ,"OP5_OUTPUT_LEVEL"
	        ,"OP5_FIXED_FREQ"
	        ,"OP5_FREQ_COARSE"
	        ,"OP5_FREQ_FINE"
	        ,"OP5_DETUNE"
	        ,"OP4_EG_LEV1"
	        ,"OP4_EG_LEV2"
	        ,"OP4_EG_LEV3"
	        ,"OP4_EG_LEV4"
	        ,"OP4_EG_RATE1"
	        ,"OP4_EG_RATE2"
	        ,"OP4_EG_RATE3"
	        ,"OP4_EG_RATE4"
	        ,"OP4_KLS_BP"
	        ,"OP4_KLS_DEPTH_LEFT"
	        ,"OP4_KLS_DEPTH_RIGHT"
	        ,"OP4_KLS_CURVE_LEFT"
	        ,"OP4_KLS_CURVE_RIGHT"
	        ,"OP4_KRS"
	        ,"OP4_MOD_SENS_AMP"
	        ,"OP4_KVS"
	        ,"OP4_OUTPUT_LEVEL"
	        ,"OP4_FIXED_FREQ"
	        ,"OP4_FREQ_COARSE"
	        ,"OP4_FREQ_FINE"
	        ,"OP4_DETUNE"
	        ,"OP3_EG_LEV1"
	        ,"OP3_EG_LEV2"
	        ,"OP3_EG_LEV3"
	        ,"OP3_EG_LEV4"
	        ,"OP3_EG_RATE1"
	        ,"OP3_EG_RATE2"
	        ,"OP3_EG_RATE3"
	        ,"OP3_EG_RATE4"
	        ,"OP3_KLS_BP"
	        ,"OP3_KLS_DEPTH_LEFT"
	        ,"OP3_KLS_DEPTH_RIGHT"
	        ,"OP3_KLS_CURVE_LEFT"
	        ,"OP3_KLS_CURVE_RIGHT"
	        ,"OP3_KRS"
	        ,"OP3_MOD_SENS_AMP"
	        ,"OP3_KVS"
	        ,"OP3_OUTPUT_LEVEL"
	        ,"OP3_FIXED_FREQ"
	        ,"OP3_FREQ_COARSE"
	        ,"OP3_FREQ_FINE"
	        ,"OP3_DETUNE"
	        ,"OP2_EG_LEV1"
	        ,"OP2_EG_LEV2"
	        ,"OP2_EG_LEV3"
	        ,"OP2_EG_LEV4"
	        ,"OP2_EG_RATE1"
	        ,"OP2_EG_RATE2"
	        ,"OP2_EG_RATE3"
	        ,"OP2_EG_RATE4"
	        ,"OP2_KLS_BP"
	        ,"OP2_KLS_DEPTH_LEFT"
	        ,"OP2_KLS_DEPTH_RIGHT"
	        ,"OP2_KLS_CURVE_LEFT"
	        ,"OP2_KLS_CURVE_RIGHT"
	        ,"OP2_KRS"
	        ,"OP2_MOD_SENS_AMP"
	        ,"OP2_KVS"
	        ,"OP2_OUTPUT_LEVEL"
	        ,"OP2_FIXED_FREQ"
	        ,"OP2_FREQ_COARSE"
	        ,"OP2_FREQ_FINE"
	        ,"OP2_DETUNE"
	        ,"OP1_EG_LEV1"
	        ,"OP1_EG_LEV2"
	        ,"OP1_EG_LEV3"
	        ,"OP1_EG_LEV4"
	        ,"OP1_EG_RATE1"
	        ,"OP1_EG_RATE2"
	        ,"OP1_EG_RATE3"
	        ,"OP1_EG_RATE4"
	        ,"OP1_KLS_BP"
	        ,"OP1_KLS_DEPTH_LEFT"
	        ,"OP1_KLS_DEPTH_RIGHT"
	        ,"OP1_KLS_CURVE_LEFT"
	        ,"OP1_KLS_CURVE_RIGHT"
	        ,"OP1_KRS"
	        ,"OP1_MOD_SENS_AMP"
	        ,"OP1_KVS"
	        ,"OP1_OUTPUT_LEVEL"
	        ,"OP1_FIXED_RATIO"
	        ,"OP1_FREQ_COARSE"
	        ,"OP1_FREQ_FINE"
	        ,"OP1_DETUNE"	          // OP1_DETUNE[125]
	        ,"GEN_PITCH_EG_LEV1"
	        ,"GEN_PITCH_EG_LEV2"
	        ,"GEN_PITCH_EG_LEV3"
	        ,"GEN_PITCH_EG_LEV4"
	        ,"GEN_PITCH_EG_RATE1"
	        ,"GEN_PITCH_EG_RATE2"
	        ,"GEN_PITCH_EG_RATE3"
	        ,"GEN_PITCH_EG_RATE4"
	        ,"GEN_ALGO"
	        ,"GEN_FEEDBACK"
	        ,"GEN_OSC_KEY_SYNC"
	        ,"GEN_LFO_SPEED"
	        ,"GEN_LFO_DELAY"
	        ,"GEN_LFO_PMD"
	        ,"GEN_LFO_AMD"
	        ,"GEN_LFO_SYNC"
	        ,"GEN_LFO_WAVE"
	        ,"GEN_MOD_SENS_PITCH"
	        ,"GEN_KEY_TRANSPOSE"
	        ,"GEN_VOICE_NAME1"
	        ,"GEN_VOICE_NAME2"
	        ,"GEN_VOICE_NAME3"
	        ,"GEN_VOICE_NAME4"
	        ,"GEN_VOICE_NAME5"
	        ,"GEN_VOICE_NAME6"
	        ,"GEN_VOICE_NAME7"
	        ,"GEN_VOICE_NAME8"
	        ,"GEN_VOICE_NAME9"
	        ,"GEN_VOICE_NAME10"
	        ,"__SENTINEL__"	  	  // __SENTINEL__[155]
	};
	/**
	 * Each operator block has the same 21 fields in the same order at offsets 0 to 20. A slot is
	 * therefore (6 - op) * 21 + offset. For example, OP3 output level is (6 - 3) * 21 + 16 = 79,
	 * which matches Patch_OP3_OUTPUT_LEVEL. OP6 comes first, so its base is 0 and its slots equal
	 * their offsets.
	 */
	public static final  short					  Patch_OP6_EG_LEV1	  =0;
	public static final  short					  Patch_OP6_EG_LEV2	  =1;
	public static final  short					  Patch_OP6_EG_LEV3	  =2;
	public static final  short					  Patch_OP6_EG_LEV4	  =3;
	/**
	 * Offsets 4 to 7 hold the four envelope rates. They come right after the four levels at
	 * offsets 0 to 3, so LEVk sits at offset k - 1 and RATEk at offset k + 3. For example, OP6
	 * RATE2 is 0 + 2 + 3 = 5.
	 */
	public static final  short					  Patch_OP6_EG_RATE1	  =4;
	public static final  short					  Patch_OP6_EG_RATE2	  =5;
	public static final  short					  Patch_OP6_EG_RATE3	  =6;
	public static final  short					  Patch_OP6_EG_RATE4	  =7;
	/**
	 * Offsets 8 to 12 form one group: a breakpoint followed by left and right depth and left and
	 * right curve, always with left before right.
	 */
	public static final  short					  Patch_OP6_KLS_BP	   =8;
	public static final  short					  Patch_OP6_KLS_DEPTH_LEFT	   =9;
	public static final  short					  Patch_OP6_KLS_DEPTH_RIGHT	  =10;
	public static final  short					  Patch_OP6_KLS_CURVE_LEFT	  =11;
	public static final  short					  Patch_OP6_KLS_CURVE_RIGHT	  =12;
	/**
	 * Offsets 13 to 15 are three single per-operator settings, so OP6_MOD_SENS_AMP at 14 sits
	 * between KRS and KVS.
	 */
	public static final  short					  Patch_OP6_KRS	=13;
	public static final  short					  Patch_OP6_MOD_SENS_AMP	=14;
	public static final  short					  Patch_OP6_KVS	=15;
	/**
	 * Output level is at offset 16 in every block, so operator levels are spaced 21 slots apart:
	 * 16, 37, 58, 79, 100, 121.
	 */
	public static final  short					  Patch_OP6_OUTPUT_LEVEL	  =16;
	/**
	 * Offsets 17 to 19 are the frequency fields. These constants are short, so using one as an
	 * array index widens it to int with no cast needed.
	 */
	public static final  short					  Patch_OP6_FIXED_FREQ	  =17;
	public static final  short					  Patch_OP6_FREQ_COARSE	  =18;
	public static final  short					  Patch_OP6_FREQ_FINE	 =19;
	/**
	 * Detune is always the last offset, 20, so the detune slot plus 1 is the next block's first
	 * level. Here 20 + 1 = 21, which is Patch_OP5_EG_LEV1.
	 */
	public static final  short					  Patch_OP6_DETUNE   =20;
	/**
	 * OP5 block base is (6 - 5) * 21 = 21. Every OP5 constant equals the matching OP6 constant
	 * plus 21.
	 */
	public static final  short					  Patch_OP5_EG_LEV1  =21;
	public static final  short					  Patch_OP5_EG_LEV2  =22;
	public static final  short					  Patch_OP5_EG_LEV3  =23;
	public static final  short					  Patch_OP5_EG_LEV4  =24;
	public static final  short					  Patch_OP5_EG_RATE1	  =25;
	public static final  short					  Patch_OP5_EG_RATE2	  =26;
	public static final  short					  Patch_OP5_EG_RATE3	  =27;
	public static final  short					  Patch_OP5_EG_RATE4	  =28;
	public static final  short					  Patch_OP5_KLS_BP	   =29;
	public static final  short					  Patch_OP5_KLS_DEPTH_LEFT	   =30;
	public static final  short					  Patch_OP5_KLS_DEPTH_RIGHT	  =31;
	public static final  short					  Patch_OP5_KLS_CURVE_LEFT	  =32;
	public static final  short					  Patch_OP5_KLS_CURVE_RIGHT	  =33;
	public static final  short					  Patch_OP5_KRS	=34;
	public static final  short					  Patch_OP5_MOD_SENS_AMP	=35;
	public static final  short					  Patch_OP5_KVS	=36;
	public static final  short					  Patch_OP5_OUTPUT_LEVEL	  =37;
	public static final  short					  Patch_OP5_FIXED_FREQ	  =38;
	public static final  short					  Patch_OP5_FREQ_COARSE	  =39;
	public static final  short					  Patch_OP5_FREQ_FINE	 =40;
	public static final  short					  Patch_OP5_DETUNE   =41;
	/**
	 * OP4 block base is (6 - 4) * 21 = 42, covering slots 42 to 62.
	 */
	public static final  short					  Patch_OP4_EG_LEV1  =42;
	public static final  short					  Patch_OP4_EG_LEV2  =43;
	public static final  short					  Patch_OP4_EG_LEV3  =44;
	public static final  short					  Patch_OP4_EG_LEV4  =45;
	public static final  short					  Patch_OP4_EG_RATE1	  =46;
	public static final  short					  Patch_OP4_EG_RATE2	  =47;
	public static final  short					  Patch_OP4_EG_RATE3	  =48;
	public static final  short					  Patch_OP4_EG_RATE4	  =49;
	public static final  short					  Patch_OP4_KLS_BP	   =50;
	public static final  short					  Patch_OP4_KLS_DEPTH_LEFT	   =51;
	public static final  short					  Patch_OP4_KLS_DEPTH_RIGHT	  =52;
	public static final  short					  Patch_OP4_KLS_CURVE_LEFT	  =53;
	public static final  short					  Patch_OP4_KLS_CURVE_RIGHT	  =54;
	public static final  short					  Patch_OP4_KRS	=55;
	public static final  short					  Patch_OP4_MOD_SENS_AMP	=56;
	public static final  short					  Patch_OP4_KVS	=57;
	public static final  short					  Patch_OP4_OUTPUT_LEVEL	  =58;
	public static final  short					  Patch_OP4_FIXED_FREQ	  =59;
	public static final  short					  Patch_OP4_FREQ_COARSE	  =60;
	public static final  short					  Patch_OP4_FREQ_FINE	 =61;
	public static final  short					  Patch_OP4_DETUNE   =62;
	/**
	 * OP3 block base is (6 - 3) * 21 = 63, covering slots 63 to 83.
	 */
	public static final  short					  Patch_OP3_EG_LEV1  =63;
	public static final  short					  Patch_OP3_EG_LEV2  =64;
	public static final  short					  Patch_OP3_EG_LEV3  =65;
	public static final  short					  Patch_OP3_EG_LEV4  =66;
	public static final  short					  Patch_OP3_EG_RATE1	  =67;
	public static final  short					  Patch_OP3_EG_RATE2	  =68;
	public static final  short					  Patch_OP3_EG_RATE3	  =69;
	public static final  short					  Patch_OP3_EG_RATE4	  =70;
	public static final  short					  Patch_OP3_KLS_BP	   =71;
	public static final  short					  Patch_OP3_KLS_DEPTH_LEFT	   =72;
	public static final  short					  Patch_OP3_KLS_DEPTH_RIGHT	  =73;
	public static final  short					  Patch_OP3_KLS_CURVE_LEFT	  =74;
	public static final  short					  Patch_OP3_KLS_CURVE_RIGHT	  =75;
	public static final  short					  Patch_OP3_KRS	=76;
	public static final  short					  Patch_OP3_MOD_SENS_AMP	=77;
	public static final  short					  Patch_OP3_KVS	=78;
	public static final  short					  Patch_OP3_OUTPUT_LEVEL	  =79;
	public static final  short					  Patch_OP3_FIXED_FREQ	  =80;
	public static final  short					  Patch_OP3_FREQ_COARSE	  =81;
	public static final  short					  Patch_OP3_FREQ_FINE	 =82;
	public static final  short					  Patch_OP3_DETUNE   =83;
	/**
	 * OP2 block base is (6 - 2) * 21 = 84, covering slots 84 to 104.
	 */
	public static final  short					  Patch_OP2_EG_LEV1  =84;
	public static final  short					  Patch_OP2_EG_LEV2  =85;
	public static final  short					  Patch_OP2_EG_LEV3  =86;
	public static final  short					  Patch_OP2_EG_LEV4  =87;
	public static final  short					  Patch_OP2_EG_RATE1	  =88;
	public static final  short					  Patch_OP2_EG_RATE2	  =89;
	public static final  short					  Patch_OP2_EG_RATE3	  =90;
	public static final  short					  Patch_OP2_EG_RATE4	  =91;
	public static final  short					  Patch_OP2_KLS_BP	   =92;
	public static final  short					  Patch_OP2_KLS_DEPTH_LEFT	   =93;
	public static final  short					  Patch_OP2_KLS_DEPTH_RIGHT	  =94;
	public static final  short					  Patch_OP2_KLS_CURVE_LEFT	  =95;
	public static final  short					  Patch_OP2_KLS_CURVE_RIGHT	  =96;
	public static final  short					  Patch_OP2_KRS	=97;
	public static final  short					  Patch_OP2_MOD_SENS_AMP	=98;
	public static final  short					  Patch_OP2_KVS	=99;
	public static final  short					  Patch_OP2_OUTPUT_LEVEL	  =100;
	public static final  short					  Patch_OP2_FIXED_FREQ	  =101;
	public static final  short					  Patch_OP2_FREQ_COARSE	  =102;
	public static final  short					  Patch_OP2_FREQ_FINE	 =103;
	public static final  short					  Patch_OP2_DETUNE   =104;
	/**
	 * OP1 block base is (6 - 1) * 21 = 105. It is the last operator block, so the operator slots
	 * end at 105 + 20 = 125.
	 */
	public static final  short					  Patch_OP1_EG_LEV1  =105;
	public static final  short					  Patch_OP1_EG_LEV2  =106;
	public static final  short					  Patch_OP1_EG_LEV3  =107;
	public static final  short					  Patch_OP1_EG_LEV4  =108;
	public static final  short					  Patch_OP1_EG_RATE1	  =109;
	public static final  short					  Patch_OP1_EG_RATE2	  =110;
	public static final  short					  Patch_OP1_EG_RATE3	  =111;
	public static final  short					  Patch_OP1_EG_RATE4	  =112;
	public static final  short					  Patch_OP1_KLS_BP	   =113;
	public static final  short					  Patch_OP1_KLS_DEPTH_LEFT	   =114;
	public static final  short					  Patch_OP1_KLS_DEPTH_RIGHT	  =115;
	public static final  short					  Patch_OP1_KLS_CURVE_LEFT	  =116;
	public static final  short					  Patch_OP1_KLS_CURVE_RIGHT	  =117;
	public static final  short					  Patch_OP1_KRS	=118;
	public static final  short					  Patch_OP1_MOD_SENS_AMP	=119;
	public static final  short					  Patch_OP1_KVS	=120;
	public static final  short					  Patch_OP1_OUTPUT_LEVEL	  =121;
	/**
	 * At offset 17 this block uses FIXED_RATIO, where the other five blocks use FIXED_FREQ. The
	 * names array has the same spelling at slot 122, so a lookup by name string for this slot must
	 * use FIXED_RATIO. Code that builds names from an operator number and a suffix will not find
	 * FIXED_FREQ for OP1.
	 */
	public static final  short					  Patch_OP1_FIXED_RATIO	  =122;
	public static final  short					  Patch_OP1_FREQ_COARSE	  =123;
	public static final  short					  Patch_OP1_FREQ_FINE	 =124;
	public static final  short					  Patch_OP1_DETUNE   =125;
	/**
	 * The global slots start at 126, which is 6 * 21, right after the operator blocks. The pitch
	 * envelope keeps the operator envelope order: four levels at 126 to 129, then four rates at
	 * 130 to 133. So LEVk is 125 + k and RATEk is 129 + k.
	 */
	public static final  short					  Patch_GEN_PITCH_EG_LEV1  =126;
	public static final  short					  Patch_GEN_PITCH_EG_LEV2  =127;
	public static final  short					  Patch_GEN_PITCH_EG_LEV3  =128;
	public static final  short					  Patch_GEN_PITCH_EG_LEV4  =129;
	public static final  short					  Patch_GEN_PITCH_EG_RATE1	=130;
	public static final  short					  Patch_GEN_PITCH_EG_RATE2	=131;
	public static final  short					  Patch_GEN_PITCH_EG_RATE3	=132;
	public static final  short					  Patch_GEN_PITCH_EG_RATE4	=133;
	/**
	 * Slots 134 to 144 are eleven single global settings with no internal grouping. Their
	 * positions follow only the order written here, so no formula derives them.
	 */
	public static final  short					  Patch_GEN_ALGO	=134;
	public static final  short					  Patch_GEN_FEEDBACK  =135;
	public static final  short					  Patch_GEN_OSC_KEY_SYNC	 =136;
	/**
	 * The LFO settings are contiguous from 137 to 142 and are the only global run spelled with the
	 * LFO prefix. A range check of 137 to 142 selects all six.
	 */
	public static final  short					  Patch_GEN_LFO_SPEED	=137;
	public static final  short					  Patch_GEN_LFO_DELAY	=138;
	public static final  short					  Patch_GEN_LFO_PMD   =139;
	public static final  short					  Patch_GEN_LFO_AMD   =140;
	public static final  short					  Patch_GEN_LFO_SYNC  =141;
	public static final  short					  Patch_GEN_LFO_WAVE  =142;
	public static final  short					  Patch_GEN_MOD_SENS_PITCH	=143;
	/**
	 * Key transpose at 144 is the last single setting. The slot after it starts the numbered name
	 * run.
	 */
	public static final  short					  Patch_GEN_KEY_TRANSPOSE	 =144;
	/**
	 * VOICE_NAME1 through VOICE_NAME10 are ten consecutive slots, 145 to 154. VOICE_NAMEk sits at
	 * 144 + k, so VOICE_NAME10 is 154, the highest slot that names a real parameter.
	 */
	public static final  short					  Patch_GEN_VOICE_NAME1	=145;
	public static final  short					  Patch_GEN_VOICE_NAME2	=146;
	public static final  short					  Patch_GEN_VOICE_NAME3	=147;
	public static final  short					  Patch_GEN_VOICE_NAME4	=148;
	public static final  short					  Patch_GEN_VOICE_NAME5	=149;
	public static final  short					  Patch_GEN_VOICE_NAME6	=150;
	public static final  short					  Patch_GEN_VOICE_NAME7	=151;
	public static final  short					  Patch_GEN_VOICE_NAME8	=152;
	public static final  short					  Patch_GEN_VOICE_NAME9	=153;
	public static final  short					  Patch_GEN_VOICE_NAME10	=154;
	/**
	 * The sentinel equals names.length - 1 and also the number of real parameters, 155, because
	 * slots 0 to 154 are all filled. A loop written as i < Patch___SENTINEL__ visits every real
	 * parameter and skips the sentinel. Any new parameter placed before it means raising this
	 * value and the sentinel's position in names together.
	 */
	public static final  short				  	  Patch___SENTINEL__	  =155;
}
