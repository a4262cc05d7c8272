/*
 * Static registries that route incoming controller messages (keys, wheels, hold, portamento,
 * dynamics, patch and bank) to whatever was registered for a keyboard index. The register methods
 * must run first. A message for an index beyond a registry's size is dropped by catching
 * ArrayIndexOutOfBoundsException.
 */
package com.zennonor.fm.core;

import java.util.Vector;

public class ControlProxy
{
    private static Vector<DxKeyboard> vk=new Vector<DxKeyboard>();
    private static Vector<DxSysexPatch> sp=new Vector<DxSysexPatch>();
    private static Vector<DxArpeggiator> arp=new Vector<DxArpeggiator>();
    private static Vector<DxWidgetInteger> vporta=new Vector<DxWidgetInteger>(),
	dynav=new Vector<DxWidgetInteger>();
    /**
     * Flips how _set_hold maps controller values to hold on or off.
     */
    public static boolean fl_reverse_sustain_polarity=false;

    public ControlProxy()
    {
    }
	
    public static void key_on(byte i, byte key, byte dyn)
    {
	try {
	    DxKeyboard k=vk.elementAt(i);
	    k.kbd.key_on(key,dyn,false);
	} catch (ArrayIndexOutOfBoundsException e) {
	}
    }

    public static void key_off(byte i, byte key)
    {
	try {
	    DxKeyboard k=vk.elementAt(i);
	    k.kbd.key_off(key);
	} catch (ArrayIndexOutOfBoundsException e) {
	}
    }

    public static void _set_mw(byte i, byte val)
    {
	try {
	    DxKeyboard k=vk.elementAt(i);
	    k.set_mw(val);
	} catch (ArrayIndexOutOfBoundsException e) {
	}
    }
	
    public static void _set_hold(byte i, byte val)
    {
	try {
	    DxArpeggiator a=arp.elementAt(i);
	    // Values above 63 mean pressed, so 127 turns hold on and 0 turns it off; both are inverted
	    // when fl_reverse_sustain_polarity is set.
	    a.set_hold(val>63 ? !fl_reverse_sustain_polarity : fl_reverse_sustain_polarity);
	} catch (ArrayIndexOutOfBoundsException e) {
	}
    }
	
    public static void set_portatime(byte i, byte val)
    {
	try {
	    DxWidgetInteger k=vporta.elementAt(i);
	    k.setValNotify(val);
	} catch (ArrayIndexOutOfBoundsException e) {
	}
    }
	
    public static void set_dynav(byte i, byte val)
    {
	try {
	    DxWidgetInteger k=dynav.elementAt(i);
	    k.setValNotify(val);
	} catch (ArrayIndexOutOfBoundsException e) {
	}
    }
	
    public static void set_pb(byte i, short val)
    {
	try {
	    DxKeyboard k=vk.elementAt(i);
	    k.set_pb(val);
	} catch (ArrayIndexOutOfBoundsException e) {
	}
    }

    public static void set_patch(byte i, byte val)
    {
	try {
	    DxSysexPatch k=sp.elementAt(i);
	    k.setPatch(val);
	} catch (ArrayIndexOutOfBoundsException e) {
	}
    }

    public static void set_bank(byte i, byte val)
    {
	try {
	    DxSysexPatch k=sp.elementAt(i);
	    k.setBank(val);
	} catch (ArrayIndexOutOfBoundsException e) {
	}
    }

    /**
     * Grows the registry to dx+1 and overwrites any earlier entry; registering index 2 first
     * leaves indexes 0 and 1 as null.
     */
    public static void register(int dx, DxKeyboard k)
    {
	if (dx>=vk.size())
	    vk.setSize(dx+1);
	vk.setElementAt(k,dx);
    }

    public static void register(int dx, DxSysexPatch k)
    {
	if (dx>=sp.size())
	    sp.setSize(dx+1);
	sp.setElementAt(k,dx);
    }

    public static void register(int dx, DxArpeggiator a)
    {
	if (dx>=arp.size())
	    arp.setSize(dx+1);
	arp.setElementAt(a,dx);
    }

    public static void registerPortatime(int dx, DxWidgetInteger a)
    {
	if (dx>=vporta.size())
	    vporta.setSize(dx+1);
	vporta.setElementAt(a,dx);
    }
	
    public static void registerDynav(int dx, DxWidgetInteger a)
    {
	if (dx>=dynav.size())
	    dynav.setSize(dx+1);
	dynav.setElementAt(a,dx);
    }
}
