/*
 * Defines the numeric codes used across the program: class codes, key-action and special-action
 * codes with their subtype groups, and a table of control indices from 0 to 213 with a matching
 * names array. Nothing here runs; the values are compile-time constants that other code compares
 * against or uses as array indices. Several groups restart at 0, so the same number means
 * different things in different groups. The Control_ indices and the names array must stay
 * aligned: names[i] is the name of the constant whose value is i, so adding, removing or
 * renumbering a control needs the same edit in both places.
 */
package com.zennonor.fm.plugs;

/**
 * Only static members are declared, so the class is used through ControlMeta.X and no instance
 * carries state. Every short field here is a static final set to a constant, so Java copies its
 * value into each class that reads it; a changed number takes effect there only after those
 * classes are recompiled.
 */
public class ControlMeta {

	/**
	 * Four class codes, 0 to 3. The other code groups below also start at 0, so a value such as 1
	 * is keyAct_OFF, specAct_TEXT, SpecSimple_ABORT or Control_MIDI_WHEEL depending on context,
	 * and a stored value has to be read against the group it was written from.
	 */
	public final static short class_SPECIAL		= 0;
	public final static short class_KEY			= 1;
 	public final static short class_CONTROL		= 2;
	public final static short class_PATCH		= 3;

 	/**
 	 * Key action codes run without gaps from 0 to 9, so a check from keyAct_ON to
 	 * keyAct_VECTORKEYOFF covers the whole set; the four VECTOR codes take 6 to 9, after the six
 	 * codes 0 to 5.
 	 */
 	public final static short keyAct_ON			= 0;
 	public final static short keyAct_OFF			= 1;
 	public final static short keyAct_AT			= 2;
 	public final static short keyAct_CHON		= 3;
 	public final static short keyAct_CHOFF		= 4;
 	public final static short keyAct_ONPRESS		= 5;
 	public final static short keyAct_VECTORIN	= 6;
 	public final static short keyAct_VECTOROUT	= 7;
 	public final static short keyAct_VECTORKEYON	= 8;
 	public final static short keyAct_VECTORKEYOFF 	= 9;

 	/**
 	 * Special action codes 0 to 3 share their words with the SpecSimple_, SpecText_ and
 	 * SpecHexBin_ groups further down; LISTTEXT has no group of its own in this class.
 	 */
 	public final static short specAct_SIMPLE		= 0;
 	public final static short specAct_TEXT		= 1;
 	public final static short specAct_HEXBIN		= 2;
 	public final static short specAct_LISTTEXT	= 3;

 	/**
 	 * The two mute codes continue the same numbering at 4 and 5, so values in this group stay
 	 * unique from 0 to 5.
 	 */
 	public final static short specAct_MUTE_CONTROL	= 4;
 	public final static short specAct_MUTE_PATCH	= 5;

// Control indices; names[] below lists them in the same order
	public final static short Control_MIDI_BANK		= 0;
	/**
	 * Indices 0 to 127 whose names carry MIDI_ sit on the standard MIDI control change numbers,
	 * for example 1 for the modulation wheel, 7 for volume and 10 for pan, so the controller
	 * number and the index are the same value. Numbers the MIDI standard leaves undefined, such as
	 * 3, 9, 14, 15 and 20 to 31, hold other controls like Program, ChanAfterTouch, Tuning and
	 * PitchBend.
	 */
	public final static short Control_MIDI_WHEEL	= 1;
	public final static short Control_MIDI_BREATH_CTRL = 2;
	public final static short Control_Program	= 3;
	public final static short Control_MIDI_PEDAL	= 4;
	public final static short Control_MIDI_PORTAMENTO_TIME = 5;
	public final static short Control_MIDI_DATA_ENTRY_SLIDER = 6;
	public final static short Control_MIDI_VOLUME	= 7;
	public final static short Control_MIDI_BALANCE	= 8;
	public final static short Control_ChanAfterTouch = 9;
	public final static short Control_MIDI_PAN_POSITION = 10;
	public final static short Control_MIDI_EXPRESSION = 11;
	public final static short Control_MIDI_EFFECT_1_CTRL = 12;
	public final static short Control_MIDI_EFFECT_2_CTRL = 13;
	public final static short Control_Tuning	= 14;
	public final static short Control_Poly		= 15;
	public final static short Control_MIDI_SLIDER1	= 16;
	public final static short Control_MIDI_SLIDER2	= 17;
	public final static short Control_MIDI_SLIDER3	= 18;
	public final static short Control_MIDI_SLIDER4	= 19;
	public final static short Control_PBRange	= 20;
	public final static short Control_PBStep	= 21;
	public final static short Control_MWRange	= 22;
	public final static short Control_MWPitch	= 23;
	public final static short Control_MWAmpli	= 24;
	public final static short Control_MWEGBias	= 25;
	public final static short Control_ATRange	= 26;
	public final static short Control_ATPitch	= 27;
	public final static short Control_ATAmpli	= 28;
	public final static short Control_ATEGBias	= 29;
	public final static short Control_PitchBend	= 30;
	public final static short Control_BankSource	= 31;
	/**
	 * Each _FINE index is its coarse index plus 32, as in the MIDI pairing of a controller with
	 * its low-order byte: MIDI_BANK 0 gives MIDI_BANK_FINE 32 and MIDI_VOLUME 7 gives 39. The
	 * plus-32 slots of non-MIDI entries hold unrelated names, so PortaGlissando 35 sits above
	 * Program 3 and Temperament 41 above ChanAfterTouch 9.
	 */
	public final static short Control_MIDI_BANK_FINE	= 32;
	public final static short Control_MIDI_WHEELFINE= 33;
	public final static short Control_MIDI_BREATH_CTRL_FINE= 34;
	public final static short Control_PortaGlissando= 35;
	public final static short Control_MIDI_PEDAL_FINE= 36;
	public final static short Control_MIDI_PORTAMENTO_TIME_FINE = 37;
	public final static short Control_MIDI_DATA_ENTRY_SLIDER_FINE = 38;
	public final static short Control_MIDI_VOLUME_FINE= 39;
	public final static short Control_MIDI_BALANCE_FINE= 40;
	public final static short Control_Temperament	= 41;
	public final static short Control_MIDI_PAN_POSITION_FINE = 42;
	public final static short Control_MIDI_EXPRESSION_FINE = 43;
	public final static short Control_MIDI_EFFECT_1_CTRL_FINE = 44;
	public final static short Control_MIDI_EFFECT_2_CTRL_FINE = 45;
	/**
	 * Twelve consecutive indices 46 to 57 in the order C, cd, D, de, E, F, fg, G, ga, A, ab, B;
	 * adding 46 to an entry's zero-based position in that list gives its index, for example G at
	 * position 7 gives 53.
	 */
	public final static short Control_KeyShuffle_C	= 46;
	public final static short Control_KeyShuffle_cd	= 47;
	public final static short Control_KeyShuffle_D	= 48;
	public final static short Control_KeyShuffle_de	= 49;
	public final static short Control_KeyShuffle_E	= 50;
	public final static short Control_KeyShuffle_F	= 51;
	public final static short Control_KeyShuffle_fg	= 52;
	public final static short Control_KeyShuffle_G	= 53;
	public final static short Control_KeyShuffle_ga	= 54;
	public final static short Control_KeyShuffle_A	= 55;
	public final static short Control_KeyShuffle_ab	= 56;
	public final static short Control_KeyShuffle_B	= 57;
	public final static short Control_MixPhase	= 58;
	public final static short Control_MixTrans	= 59;
	public final static short Control_FXType	= 60;
	public final static short Control_FXSwitch	= 61;
	public final static short Control_FXLength	= 62;
	public final static short Control_FXDepth	= 63;

	/**
	 * 64 to 79 follow the MIDI switch and sound controller numbers, from the hold pedal at 64 to
	 * the tenth sound controller at 79.
	 */
	public final static short Control_MIDI_HOLD_PEDAL	= 64;
	public final static short Control_MIDI_PORTAMENTO	= 65;
	public final static short Control_MIDI_SUSTENUTO	= 66;
	public final static short Control_MIDI_SOFT_PEDAL	= 67;
	public final static short Control_MIDI_LEGATO_PEDAL= 68;
	public final static short Control_MIDI_HOLD_2_PEDAL= 69;
	public final static short Control_MIDI_SOUND_VARIATION= 70;
	public final static short Control_MIDI_SOUND_TIMBRE	= 71;
	public final static short Control_MIDI_SOUND_RELEASE_TIME = 72;
	public final static short Control_MIDI_SOUND_ATTACK_TIME= 73;
	public final static short Control_MIDI_SOUND_BRIGHTNESS	= 74;
	public final static short Control_MIDI_SOUND_CTRL6= 75;
	public final static short Control_MIDI_SOUND_CTRL7= 76;
	public final static short Control_MIDI_SOUND_CTRL8= 77;
	public final static short Control_MIDI_SOUND_CTRL9= 78;
	public final static short Control_MIDI_SOUND_CTRL10= 79;

	public final static short Control_MIDI_BUTTON1		= 80;
	public final static short Control_MIDI_BUTTON2		= 81;
	public final static short Control_MIDI_BUTTON3		= 82;
	public final static short Control_MIDI_BUTTON4		= 83;

	public final static short Control_ARPMode		= 84;
	public final static short Control_ARPClock		= 85;
	public final static short Control_ARPSpeed		= 86;
	public final static short Control_ARPAlgo		= 87;
	public final static short Control_ARPOctAlgo	= 88;
	public final static short Control_ARPOctNb		= 89;
	public final static short Control_ARPSustain	= 90;

	/**
	 * 91 to 95 match the five MIDI effect depth controllers, from effect level to phaser level.
	 */
	public final static short Control_MIDI_EFFECT_LEVEL	= 91;
	public final static short Control_MIDI_TREMOLO_LEVEL= 92;
	public final static short Control_MIDI_CHORUS_LEVEL = 93;
	public final static short Control_MIDI_CELESTE_LEVEL= 94;
	public final static short Control_MIDI_PHASER_LEVEL	= 95;

	/**
	 * 96 and 97 are the MIDI data increment and decrement numbers, and 98 and 99 the fine and
	 * coarse halves of the non-registered parameter number, fine first as in the standard.
	 */
	public final static short Control_MIDI_DATA_INC	= 96;
	public final static short Control_MIDI_DATA_DEC	= 97;
	public final static short Control_MIDI_NRP_FINE	= 98;
	public final static short Control_MIDI_NRP_COARSE	= 99;

	public final static short Control_OP_Num		= 100;

	public final static short Control_MIDI_RP_FINE	= 101;
	public final static short Control_MIDI_RP_COARSE	= 102;

	/**
	 * KeyTuning repeats the KeyShuffle order at a fixed distance of 57, so KeyShuffle_A 55 plus 57
	 * gives KeyTuning_A 112, and KeyTuning_C is 103 plus 0 for the first position.
	 */
	public final static short Control_KeyTuning_C	= 103;
	public final static short Control_KeyTuning_cd	= 104;
	public final static short Control_KeyTuning_D	= 105;
	public final static short Control_KeyTuning_de	= 106;
	public final static short Control_KeyTuning_E	= 107;
	public final static short Control_KeyTuning_F	= 108;
	public final static short Control_KeyTuning_fg	= 109;
	public final static short Control_KeyTuning_G	= 110;
	public final static short Control_KeyTuning_ga	= 111;
	public final static short Control_KeyTuning_A	= 112;
	public final static short Control_KeyTuning_ab	= 113;
	public final static short Control_KeyTuning_B	= 114;

	public final static short Control_VoiceInit	= 115;
	public final static short Control_VoiceSave	= 116;
	public final static short Control_VoiceDrop	= 117;
	public final static short Control_VoiceEdited	= 118;
	public final static short Control_RealVolume	= 119;

	/**
	 * 120 to 127 are the MIDI channel mode messages in standard order, from all sound off to poly
	 * operation.
	 */
	public final static short Control_MIDI_ALL_SOUND_OFF= 120;
	public final static short Control_MIDI_ALL_CONTROLLERS_OFF= 121;
	public final static short Control_MIDI_LOCAL_KEYBOARD_ON_OFF= 122;
	public final static short Control_MIDI_ALL_NOTES_OFF= 123;
	public final static short Control_MIDI_OMNI_MODE_OFF= 124;
	public final static short Control_MIDI_OMNI_MODE_ON= 125;
	public final static short Control_MIDI_MONO_OPERATION= 126;
	public final static short Control_MIDI_POLY_OPERATION= 127;

	/**
	 * From 128 up the indices exceed the 0 to 127 range a MIDI controller number can take, so
	 * these entries have no controller-number counterpart and exist only as indices in this table.
	 */
	public final static short Control_ProductVariant= 128;
	public final static short Control_RealPoly08	= 129;
	public final static short Control_Compressor	= 130;
	public final static short Control_ARPLoop		= 131;
	public final static short Control_ARPLoopKeyIdx = 132;
	public final static short Control_ARPLoopSize	= 133;
	public final static short Control_ARPLoopKey	= 134;
	public final static short Control_ARPLoopKeyDyn = 135;
	public final static short Control_ARPLoopSilence= 136;
	public final static short Control_ARPLoopBegin	= 137;
	public final static short Control_ARPLoopEnd	= 138;
	public final static short Control_ARPLoopSave	= 139;
	public final static short Control_ARPLoopNewKey	= 140;

	public final static short Control_RecordStart	= 141;
	public final static short Control_RecordStop	= 142;
	public final static short Control_SwitchTamper	= 143;
	public final static short Control_SwitchTamperExt	= 144;
	public final static short Control_LevelModulators	= 145;
	public final static short Control_LevelCarriers	= 146;
	public final static short Control_EGRateAscending	= 147;
	public final static short Control_EGRateDescending= 148;
	public final static short Control_ForcedVibrato	= 149;
	public final static short Control_ForcedTremolo	= 150;
	public final static short Control_ForcedWhawha	= 151;
	/**
	 * Groups of six run consecutively: DriftPMS n is 151 plus n, SwitchOP n is 157 plus n and
	 * CarrierOP n is 175 plus n, so SwitchOP4 is 161, and a loop over a group can add a zero-based
	 * offset to its first member.
	 */
	public final static short Control_DriftPMS1		= 152;
	public final static short Control_DriftPMS2		= 153;
	public final static short Control_DriftPMS3		= 154;
	public final static short Control_DriftPMS4		= 155;
	public final static short Control_DriftPMS5		= 156;
	public final static short Control_DriftPMS6		= 157;

	public final static short Control_SwitchOP1		= 158;
	public final static short Control_SwitchOP2		= 159;
	public final static short Control_SwitchOP3		= 160;
	public final static short Control_SwitchOP4		= 161;
	public final static short Control_SwitchOP5		= 162;
	public final static short Control_SwitchOP6		= 163;
	public final static short Control_AllOffAndARP	= 164;
	public final static short Control_ARPRecord		= 165;
	public final static short Control_ARPRatio		= 166;
	public final static short Control_ProgramSelect	= 167;
	public final static short Control_MetaBankRefresh= 168;
	public final static short Control_DynAverage	= 169;
	public final static short Control_DynRange		= 170;
	public final static short Control_Sequence		= 171;
	public final static short Control_Tempo			= 172;
	public final static short Control_ARPSync		= 173;
	public final static short Control_ARPSyncRestart= 174;
	public final static short Control_ARPHold		= 175;

	public final static short Control_CarrierOP1	= 176;
	public final static short Control_CarrierOP2	= 177;
	public final static short Control_CarrierOP3	= 178;
	public final static short Control_CarrierOP4	= 179;
	public final static short Control_CarrierOP5	= 180;
	public final static short Control_CarrierOP6	= 181;

	/**
	 * Constant_0 and Constant_1 are ordinary indices, 182 and 183; their values are not 0 and 1.
	 */
	public final static short Control_Constant_0	= 182;
	public final static short Control_Constant_1	= 183;

	public final static short Control_PopupInitConfirm= 184;
	public final static short Control_PopupSaveConfirm= 185;
	public final static short Control_SaverType		= 186;
	public final static short Control_MIDI_BANK_Save= 187;
	public final static short Control_MIDI_BANK_SelectSave= 188;
	public final static short Control_ProgramSave	= 189;
	public final static short Control_ProgramSelectSave= 190;
	public final static short Control_PopupCreateSysex= 191;

	public final static short Control_SustainReversePolarity= 192;
	public final static short Control_MidiSplit		= 193;
	public final static short Control_MidiSplitKey	= 194;
	public final static short Control_SensTremolo	= 195;
	public final static short Control_SensWhawha	= 196;
	public final static short Control_SensVibrato	= 197;
	public final static short Control_ForcedLFOSpeed= 198;
	public final static short Control_HoldType		= 199;

	/**
	 * 200 to 211 list the MIDI system message kinds in the order of their status bytes, from
	 * system exclusive to reset, with the undefined status bytes left out. The index is therefore
	 * not a fixed offset from the status byte: system exclusive maps to 200, but tune request, six
	 * status values later, maps to 204.
	 */
	public final static short Control_MIDI_SYSTEM_EXCLUSIVE = 200;
	public final static short Control_MIDI_SYSTEM_MTC_QUARTER_FRAME_MESSAGE= 201;
	public final static short Control_MIDI_SYSTEM_SONG_POSITION_POINTER= 202;
	public final static short Control_MIDI_SYSTEM_SONG_SELECT= 203;
	public final static short Control_MIDI_SYSTEM_TUNE_REQUEST= 204;
	public final static short Control_MIDI_SYSTEM_EXCLUSIVE_END= 205;
	public final static short Control_MIDI_SYSTEM_MIDI_CLOCK= 206;
	public final static short Control_MIDI_SYSTEM_MIDI_START= 207;
	public final static short Control_MIDI_SYSTEM_MIDI_CONTINUE= 208;
	public final static short Control_MIDI_SYSTEM_MIDI_STOP= 209;
	public final static short Control_MIDI_SYSTEM_ACTIVE_SENSE = 210;
	public final static short Control_MIDI_SYSTEM_RESET_OR_META= 211;
	/**
	 * SetItemsByMask at 212 is the last real control; a new control goes here, and both the
	 * sentinel value and the names array have to move with it.
	 */
	public final static short Control_SetItemsByMask = 212;
	/**
	 * The sentinel equals the number of real controls, 213, so it can serve as an array length or
	 * an exclusive upper bound for indices 0 to 212. The names array still has an entry at 213
	 * holding "__SENTINEL__", which makes names.length 214.
	 */
	public final static short Control___SENTINEL__	= 213;

	/**
	 * Simple special codes run from 0 to 10 without gaps. The listening codes come in start and
	 * stop pairs, patch at 4 and 5 and control at 6 and 7, with start on the even value in both
	 * pairs.
	 */
	public final static short SpecSimple_NOP		= 0;
	public final static short SpecSimple_ABORT		= 1;
	public final static short SpecSimple_EOT		= 2;
	public final static short SpecSimple_MUTE		= 3;
 	public final static short SpecSimple_STARTLISTENINGPATCH = 4;
	public final static short SpecSimple_STOPLISTENINGPATCH = 5;
	public final static short SpecSimple_STARTLISTENINGCONTROL = 6;
	public final static short SpecSimple_STOPLISTENINGCONTROL = 7;
	public final static short SpecSimple_IGNORE		= 8;
	public final static short SpecSimple_SELECTOR	= 9;
 	public final static short SpecSimple_ALERT		= 10;

	/**
	 * Five codes, 0 to 4, again starting at 0 and so overlapping the values of the SpecSimple_ and
	 * SpecText_ groups.
	 */
	public final static short SpecHexBin_SYSEX		= 0;
	public final static short SpecHexBin_TIME_SIGNATURE= 1;
	public final static short SpecHexBin_KEY_SIGNATURE= 2;
	public final static short SpecHexBin_SMPTE_OFFSET= 3;
	public final static short SpecHexBin_CONTEXT	= 4;

	// Refresh when:
	public final static short SpecRefresh_GET_PATCH	= 0;
	/**
	 * Only two refresh codes exist, 0 for patch and 1 for control.
	 */
	public final static short SpecRefresh_GET_CONTROL= 1;

 	/**
 	 * The plain TEXT code takes 0, ahead of the eight named text kinds that follow.
 	 */
 	public final static short SpecText_TEXT			= 0;

	/**
	 * The named text kinds run from 1 to 8 without gaps; a check from SpecText_TEXT to
	 * SpecText_SEQUENCER covers the whole group.
	 */
	public final static short SpecText_COPYRIGHT	= 1;
	public final static short SpecText_TRACK_NAME	= 2;
	public final static short SpecText_INSTRUMENT	= 3;
	public final static short SpecText_LYRIC		= 4;
	public final static short SpecText_CUE_POINT	= 5;
	public final static short SpecText_MARKER		= 6;
	public final static short SpecText_DEVICE_NAME	= 7;
	public final static short SpecText_SEQUENCER	= 8;

 	/**
 	 * Entry i is the name of the Control_ constant whose value is i, with the Control_ prefix
 	 * removed, so names[Control_MIDI_VOLUME] is "MIDI_VOLUME" and names[Control_ARPHold] is
 	 * "ARPHold". The array is indexed only by those values, so an index outside 0 to 213 throws
 	 * ArrayIndexOutOfBoundsException, and finding a control from its name needs a linear search.
 	 */
 	public static final String[] names = { "MIDI_BANK",
 		  "MIDI_WHEEL",
 		  "MIDI_BREATH_CTRL",
 		  "Program",
 		  "MIDI_PEDAL",
 		  "MIDI_PORTAMENTO_TIME",
 		  "MIDI_DATA_ENTRY_SLIDER",
 		  "MIDI_VOLUME",
 		  "MIDI_BALANCE",
 		  "ChanAfterTouch",
 		  "MIDI_PAN_POSITION",
 		  "MIDI_EXPRESSION",
 		  "MIDI_EFFECT_1_CTRL",
 		  "MIDI_EFFECT_2_CTRL",
 		  "Tuning",
 		  "Poly",
 		  "MIDI_SLIDER1",
 		  "MIDI_SLIDER2",
 		  "MIDI_SLIDER3",
 		  "MIDI_SLIDER4",
 		  "PBRange",
 		  "PBStep",
 		  "MWRange",
 		  "MWPitch",
 		  "MWAmpli",
 		  "MWEGBias",
 		  "ATRange",
 		  "ATPitch",
 		  "ATAmpli",
 		  "ATEGBias",
 		  "PitchBend",
 		  "BankSource",
 		  "MIDI_BANK_FINE",
 		  "MIDI_WHEELFINE",
 		  "MIDI_BREATH_CTRL_FINE",
 		  "PortaGlissando",
 		  "MIDI_PEDAL_FINE",
 		  "MIDI_PORTAMENTO_TIME_FINE",
 		  "MIDI_DATA_ENTRY_SLIDER_FINE",
 		  "MIDI_VOLUME_FINE",
 		  "MIDI_BALANCE_FINE",
 		  "Temperament",
 		  "MIDI_PAN_POSITION_FINE",
 		  "MIDI_EXPRESSION_FINE",
 		  "MIDI_EFFECT_1_CTRL_FINE",
 		  "MIDI_EFFECT_2_CTRL_FINE",
 		  "KeyShuffle_C",
 		  "KeyShuffle_cd",
 		  "KeyShuffle_D",
 		  "KeyShuffle_de",
 		  "KeyShuffle_E",
 		  "KeyShuffle_F",
 		  "KeyShuffle_fg",
 		  "KeyShuffle_G",
 		  "KeyShuffle_ga",
 		  "KeyShuffle_A",
 		  "KeyShuffle_ab",
 		  "KeyShuffle_B",
 		  "MixPhase",
 		  "MixTrans",
 		  "FXType",
 		  "FXSwitch",
 		  "FXLength",
 		  "FXDepth",
 		  "MIDI_HOLD_PEDAL",
 		  "MIDI_PORTAMENTO",
 		  "MIDI_SUSTENUTO",
 		  "MIDI_SOFT_PEDAL",
 		  "MIDI_LEGATO_PEDAL",
 		  "MIDI_HOLD_2_PEDAL",
 		  "MIDI_SOUND_VARIATION",
 		  "MIDI_SOUND_TIMBRE",
 		  "MIDI_SOUND_RELEASE_TIME",
 		  "MIDI_SOUND_ATTACK_TIME",
 		  "MIDI_SOUND_BRIGHTNESS",
 		  "MIDI_SOUND_CTRL6",
 		  "MIDI_SOUND_CTRL7",
 		  "MIDI_SOUND_CTRL8",
 		  "MIDI_SOUND_CTRL9",
 		  "MIDI_SOUND_CTRL10",
 		  "MIDI_BUTTON1",
 		  "MIDI_BUTTON2",
 		  "MIDI_BUTTON3",
 		  "MIDI_BUTTON4",
 		  "ARPMode",
 		  "ARPClock",
 		  "ARPSpeed",
 		  "ARPAlgo",
 		  "ARPOctAlgo",
 		  "ARPOctNb",
 		  "ARPSustain",
 		  "MIDI_EFFECT_LEVEL",
 		  "MIDI_TREMOLO_LEVEL",
 		  "MIDI_CHORUS_LEVEL",
 		  "MIDI_CELESTE_LEVEL",
 		  "MIDI_PHASER_LEVEL",
 		  "MIDI_DATA_INC",
 		  "MIDI_DATA_DEC",
 		  "MIDI_NRP_FINE",
 		  "MIDI_NRP_COARSE",
 		  "OP_Num",
 		  "MIDI_RP_FINE",
 		  "MIDI_RP_COARSE",
 		  "KeyTuning_C",
 		  "KeyTuning_cd",
 		  "KeyTuning_D",
 		  "KeyTuning_de",
 		  "KeyTuning_E",
 		  "KeyTuning_F",
 		  "KeyTuning_fg",
 		  "KeyTuning_G",
 		  "KeyTuning_ga",
 		  "KeyTuning_A",
 		  "KeyTuning_ab",
 		  "KeyTuning_B",
 		  "VoiceInit",
 		  "VoiceSave",
 		  "VoiceDrop",
 		  "VoiceEdited",
 		  "RealVolume",
 		  "MIDI_ALL_SOUND_OFF",
 		  "MIDI_ALL_CONTROLLERS_OFF",
 		  "MIDI_LOCAL_KEYBOARD_ON_OFF",
 		  "MIDI_ALL_NOTES_OFF",
 		  "MIDI_OMNI_MODE_OFF",
 		  "MIDI_OMNI_MODE_ON",
 		  "MIDI_MONO_OPERATION",
 		  "MIDI_POLY_OPERATION",
 		  "ProductVariant",
 		  "RealPoly08",
 		  "Compressor",
 		  "ARPLoop",
 		  "ARPLoopKeyIdx",
 		  "ARPLoopSize",
 		  "ARPLoopKey",
 		  "ARPLoopKeyDyn",
 		  "ARPLoopSilence",
 		  "ARPLoopBegin",
 		  "ARPLoopEnd",
 		  "ARPLoopSave",
 		  "ARPLoopNewKey",
 		  "RecordStart",
 		  "RecordStop",
 		  "SwitchTamper",
 		  "SwitchTamperExt",
 		  "LevelModulators",
 		  "LevelCarriers",
 		  "EGRateAscending",
 		  "EGRateDescending",
 		  "ForcedVibrato",
 		  "ForcedTremolo",
 		  "ForcedWhawha",
 		  "DriftPMS1",
 		  "DriftPMS2",
 		  "DriftPMS3",
 		  "DriftPMS4",
 		  "DriftPMS5",
 		  "DriftPMS6",
 		  "SwitchOP1",
 		  "SwitchOP2",
 		  "SwitchOP3",
 		  "SwitchOP4",
 		  "SwitchOP5",
 		  "SwitchOP6",
 		  "AllOffAndARP",
 		  "ARPRecord",
 		  "ARPRatio",
 		  "ProgramSelect",
 		  "MetaBankRefresh",
 		  "DynAverage",
 		  "DynRange",
 		  "Sequence",
 		  "Tempo",
 		  "ARPSync",
 		  "ARPSyncRestart",
 		  "ARPHold",
 		  "CarrierOP1",
 		  "CarrierOP2",
 		  "CarrierOP3",
 		  "CarrierOP4",
 		  "CarrierOP5",
 		  "CarrierOP6",
 		  "Constant_0",
 		  "Constant_1",
 		  "PopupInitConfirm",
 		  "PopupSaveConfirm",
 		  "SaverType",
 		  "MIDI_BANK_Save",
 		  "MIDI_BANK_SelectSave",
 		  "ProgramSave",
 		  "ProgramSelectSave",
 		  "PopupCreateSysex",
 		  "SustainReversePolarity",
 		  "MidiSplit",
 		  "MidiSplitKey",
 		  "SensTremolo",
 		  "SensWhawha",
 		  "SensVibrato",
 		  "ForcedLFOSpeed",
 		  "HoldType",
 		  "MIDI_SYSTEM_EXCLUSIVE",
 		  "MIDI_SYSTEM_MTC_QUARTER_FRAME_MESSAGE",
 		  "MIDI_SYSTEM_SONG_POSITION_POINTER",
 		  "MIDI_SYSTEM_SONG_SELECT",
 		  "MIDI_SYSTEM_TUNE_REQUEST",
 		  "MIDI_SYSTEM_EXCLUSIVE_END",
 		  "MIDI_SYSTEM_MIDI_CLOCK",
 		  "MIDI_SYSTEM_MIDI_START",
 		  "MIDI_SYSTEM_MIDI_CONTINUE",
 		  "MIDI_SYSTEM_MIDI_STOP",
 		  "MIDI_SYSTEM_ACTIVE_SENSE",
 		  "MIDI_SYSTEM_RESET_OR_META",
 		  "SetItemsByMask",
		  "__SENTINEL__" };
}
