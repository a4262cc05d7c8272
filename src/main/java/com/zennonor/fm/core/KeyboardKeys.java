/*
 * Tracks the drawing state of each key on a keyboard. The report_* methods map a MIDI note to an
 * entry by subtracting 36, ignore notes outside the array, and set or clear flag bits in that
 * entry. setScale marks keys as out of scale from a 12-bit mask, all_up releases keys through the
 * native engine, and get_key_color turns an entry's flags and colors into a Paint taken from a
 * KeyboardColorSet.
 */
package com.zennonor.fm.core;

import android.graphics.Paint;

class KeyboardKeys {

	private static final int midiDeltaDx = 36;
	/**
	 * Engine index passed to Native.dx_all_key_off by all_up.
	 */
	private final int dx;

	private final KeyProps keys[];

	private static class KeyProps {

		public final byte key;
		public byte flags;  // mask bitfield
		public byte rtDyn;
		public byte heldDyn;
		/**
		 * -1 means no sequencer color; any other value is a 0..3 index made by makeColorIdx.
		 */
		public byte seqColor;

		/**
		 * KEY_ON is set while the note sounds; KEY_ACTIVE stays set after keyOff until keyEnd
		 * clears it.
		 */
		private final byte KEY_ON    =   1;
		private final byte KEY_ACTIVE=   2;
		private final byte KEY_HELD  =   4;
		private final byte KEY_BASE_LOOP =   8;
		private final byte KEY_OUT_SCALED    =   16;

		public KeyProps(byte key) { this.key = key; reset(); }

		public void reset() { flags = 0; rtDyn = 0; heldDyn=0;  seqColor = -1;  }

		/**
		 * Clears only on, active and the live dynamic; held, base loop, out-of-scale and seqColor
		 * survive.
		 */
		public void resetKeepSeq() { 

			flags &= ~(KEY_ON|KEY_ACTIVE);
			rtDyn = 0;
		}

		//Input SEQ trigger AND / OR release
		public void keySeqIn(byte color) { seqColor = makeColorIdx(color); } 

		public void keySeqOut() { 

			seqColor = -1; 
			flags &= ~KEY_BASE_LOOP;
		}

		/**
		 * The raw color goes into heldDyn, while seqColor gets only its 0..3 index.
		 */
		public void keyHold(byte color) { keySeqIn(color); heldDyn = color; flags |= KEY_HELD;  }

		/**
		 * Also drops the sequencer color and base-loop flag through keySeqOut.
		 */
		public void keyUnhold() { keySeqOut(); flags &= ~(KEY_HELD|KEY_ON); }
		
		
		public void keyOn(byte color) { flags |= (KEY_ON|KEY_ACTIVE); rtDyn = color;  }

		public void keyOutScaled() { flags |= KEY_OUT_SCALED; }

		public void keyInScaled() { flags &= ~KEY_OUT_SCALED; }

		public void keyOff() { flags &= ~KEY_ON; }

		/**
		 * Does nothing while the key is still on; after keyOff it clears the lingering active
		 * flag.
		 */
		public void keyEnd() { if (!isOn()) { flags &= ~(KEY_ON|KEY_ACTIVE); }   } // reset if no longer on

		public void keyBaseLoop(boolean on) { 
			
			if (on) flags |= KEY_BASE_LOOP; else flags &= ~KEY_BASE_LOOP; 
		}
		
		public short getVal() {

			// heldDyn shifted left two bits with the low bit set; heldDyn 3 gives 13.
			return  (short)((heldDyn<<2) | 1);
		}

		// function of 
		//		Scale matching
		//		On/Active
		//		Base Loop
		//		Seq Colored
		Paint getColor(boolean natural /* natural key or altered key */, PaintBox.KeyboardColorSet keyboardPaints) {

			// Checks run in priority order: out of scale, then on, then active, then idle; base
			// loop wins over dynamic and sequencer colors once the key is not on.
			if (!isInScale()) {

				return (natural) ? 

						keyboardPaints.getDisabledNaturalKeys() 
						: 
						keyboardPaints.getDisabledAlteredKeys();

			} else if (isOn()) {

				return keyboardPaints.getKeyOns()[ makeColorIdx(rtDyn) ];

			} else if (isActive() ) { 

				if (isBaseLoop()) {

					return keyboardPaints.getBaseLoopOff();

				} else {

					return (natural)? keyboardPaints.getNaturalKeyOffs()[ makeColorIdx(rtDyn) ] : keyboardPaints.getAlteredKeyOffs()[ makeColorIdx(rtDyn) ];
				}

			} else {

				if (isBaseLoop()) {

					return keyboardPaints.getBaseLoopOff();

				} else if (seqColor != -1) {

					return (natural)? keyboardPaints.getNaturalKeyOffs()[seqColor] : keyboardPaints.getAlteredKeyOffs()[seqColor];

				}
			}

			// Reached by an idle key with neither base loop nor sequencer color.
			return natural ? keyboardPaints.getNaturalKeys() : keyboardPaints.getAlteredKeys();
		}
		
		public boolean isActive() { return (flags & KEY_ACTIVE) != 0; }

		public boolean isOn() { return (flags & KEY_ON) != 0; }
		
		public boolean isHeld() { return (flags & KEY_HELD) != 0; }

		public boolean isBaseLoop() { return (flags & KEY_BASE_LOOP) != 0; }

		public boolean isInScale() { return (flags & KEY_OUT_SCALED) == 0; }
		
		/**
		 * Keeps bits 5 and 6 of color as an index from 0 to 3; 100 shifted right five bits is 3,
		 * and 64 gives 2.
		 */
		static byte makeColorIdx(byte color) { return (byte) ((color>>5)&3); }

	} // * end of key info

	public KeyboardKeys(int amount_of_keys, int core_dx) {

		keys = new KeyProps[amount_of_keys];
		
		// Entry i gets key value i, its position in the array.
		for (byte i = 0; i < keys.length; ++i) keys[i] = new KeyProps(i);

		dx = core_dx; 
	}

	private KeyProps getProps(int key) {

		// Note 36 maps to entry 0 and note 60 to entry 24; anything below 36 or past the end
		// yields null, so each report_* call silently ignores it.
		byte field = (byte) (key - 36);

		return (field < 0 || field >= keys.length) ? null : keys[field];
	}

	public void report_key_on(byte key, byte color) {

		KeyProps kp = getProps(key);

		if (kp == null) return;

		kp.keyOn(color);  
		
	} 

	public void report_key_loop_on(byte key, byte color) {

		KeyProps kp = getProps(key); 

		if (kp == null) return;

		kp.keySeqIn(color); 
	}

	public void report_key_off(byte key) {

		KeyProps kp = getProps(key); 

		if (kp == null) return;

		kp.keyOff();	
	}

	public void report_key_eok(byte key) {

		KeyProps kp = getProps(key); 

		if (kp == null) return;

		kp.keyEnd();
	}

	public void report_key_loop_off(byte key) { 

		KeyProps kp = getProps(key); 

		if (kp == null) return;

		kp.keySeqOut();
	}

	public void report_key_base_loop_on(byte key) {

		KeyProps kp = getProps(key); 

		if (kp == null) return;

		kp.keyBaseLoop(true);
	}

	public void report_key_base_loop_off(byte key) {

		KeyProps kp = getProps(key); 

		if (kp == null) return;

		kp.keyBaseLoop(false);
	}

	public void setScale(short scale) {

		for (int i = 0; i < keys.length; ++i) {  

			// Entry i uses bit i mod 12, so entries 0, 12 and 24 share bit 0; scale 5 puts entries
			// 0, 2, 12, 14 and so on in scale.
			if ( 0 != (scale & (1<<(i % 12)))) 
				keys[i].keyInScaled();
			else
				keys[i].keyOutScaled();
		}
	}
	
	public void all_up() {

		// Asks the engine to release every key, then clears on and active state locally while
		// keeping scale, sequencer, held and base-loop state.
		Native.dx_all_key_off(dx); 

		for (KeyProps k: keys) k.resetKeepSeq(); 
	}

	/**
	 * Takes an array position, not a note number as the report_* methods do; positions out of
	 * range get the plain key paint.
	 */
	public Paint get_key_color(int keyproppos, boolean natural, PaintBox.KeyboardColorSet keyboardPaints) {

		return (keyproppos >= 0 && keyproppos < keys.length) ? 

				keys[keyproppos].getColor(natural, keyboardPaints) : 
					
					natural ? keyboardPaints.getNaturalKeys() : keyboardPaints.getAlteredKeys();
	}

	/**
	 * Clears every flag, including out-of-scale, so setScale must be called again to restore scale
	 * marking.
	 */
	public void setAllFree() { for (KeyProps k: keys)  k.reset(); }
	

}
