package com.zennonor.fm.systemresources.midi;

import com.zennonor.fm.activities.setup.Passivable;

import java.util.Vector;

/**
 * Base MIDI source. Devices are found in MidiService by the id from makeDeviceId, so the same info
 * must give the same id on connect and disconnect.
 */
public abstract class GenericMidiInterface implements MidiInterface
	{
    protected Passivable listener;		// callback for MidiDevice scanner


	// ************ INPLEMENTABLE METHODS ***********************************************************************************************************
	
	
    /**
     * @return a new device
     */
	abstract protected GenericMidiDevice makeGenericDevice (String id, String name);
	
	abstract protected String makeDeviceId (Object info);
	abstract protected String makeDeviceName (Object info);
	
	/**
	 *  Attach to the MIDI service all the devices existing at the moment.
	 */
	protected abstract void attachAllDevices();

    
    		
		
	// ************ DEFAULT/OVERRIDABLE METHODS ******************************************************************************************

    
	/**
     * CTOR
     */
	public GenericMidiInterface()
		{
		if (MidiTools.isTraced())
			MidiTools.writeStrings ("GenericMidiInterface: CTOR");
		}
	
    
	/**
   	 * identify the currently connected interfaces 
     */
    @Override
	public void start()
    	{
    	if (MidiTools.isTraced())
    		MidiTools.writeStrings ("GenericMidiInterface: start");
    			
		attachAllDevices();
		}

    
	@Override
	public void stop()
		{
    	if (MidiTools.isTraced())
    		MidiTools.writeStrings ("GenericMidiInterface: stop");
		
		// make a temporary storage for each USB GenericMidiDevice
		Vector<GenericMidiDevice> genericMidiDevices = new Vector<GenericMidiDevice>();

		// fill the collection
		for (GenericMidiDevice device: MidiService.get().getGenericMidiDevices())
			{
			// Only USB devices are detached; null entries and other devices are left as they are.
			if ((device != null) && device.isUSB())
				genericMidiDevices.add (device);
			}
		
		if (genericMidiDevices.size() != 0)
			{
			// disconnect each device one-by-one
			for (GenericMidiDevice device: genericMidiDevices)
				{
				if (MidiTools.isTraced())
		    		MidiTools.writeStrings ("GenericMidiInterface: detach " + device);		
				// Calls disconnect() directly, without the connected check that disconnectDevice()
				// does.
				device.disconnect();
				}
			}
		else
			if (MidiTools.isTraced())
	    		MidiTools.writeStrings ("GenericMidiInterface: nothing to detach");
		}
	
	
	// ******* COMMON METGHODS ************************************************************************************************
	
    protected GenericMidiDevice getDevice (Object info)
    	{
    	String id = makeDeviceId (info);
    	// Null when the service holds no device with this id.
    	return MidiService.get().getGenericMidiDevice (id);
    	}

    
	/*******************************************************************************************************************
	 * make a device corresponding to this interface and information coming from it
	 * @param info the object PARTLY describing the device, that's why there's several ways to make a GenericMidiDevice()
	 */
	protected GenericMidiDevice makeDevice (Object info)
		{
    	String id = makeDeviceId (info);
    	String name = makeDeviceName (info);
		if (MidiTools.isTraced())
			MidiTools.writeStrings ("GenericMidiInterface: makeDevice for " + info + " id: " + id + " name: " + name);
		
		return makeGenericDevice (id, name);
    	}
	
	/**
     * connect a device, coming from a specific MIDI interface.
     */
    public void connectDevice (Object info)
    	{
		if (MidiTools.isTraced())
			MidiTools.writeStrings ("GenericMidiInterface: connect device: " + info);

		GenericMidiDevice device = getDevice (info);
		
		if (device == null)
			{
			// the system doesn't know yet about this device (can happen)
			if (MidiTools.isTraced())
				MidiTools.writeStrings ("GenericMidiInterface: need to create a GenericMidiDevice for: " + info);
			
			// The new device is not added to the service here.
			device = makeDevice (info);
			
			if (device.getId() == null)
				{
				if (MidiTools.isTraced())
					MidiTools.writeStrings ("GenericMidiInterface: GenericMidiDevice.getId() null for: " + info);
				
				throw new ExceptionInInitializerError ("GenericMidiInterface NULL ID for " + device);
				}
			}
		
		// info is passed as the caller object that connect() receives.
		device.connectDevice (info);
		}
	
	/**
	 * @param info : any object to describe the MIDI source interface
	 */
	protected void disconnectDevice (Object info)
		{
		if (MidiTools.isTraced())
			MidiTools.writeStrings ("GenericMidiInterface: disconnect: " + info);
		
		GenericMidiDevice device = getDevice (info);
		
		// An unknown device is only traced, never created.
		if (device != null)
			{
			// found this device in the system list of devices
			device.disconnectDevice();
			}
		else if (MidiTools.isTraced())
			MidiTools.writeStrings ("GenericMidiInterface: MIDI device to disconnect not found for " + info);
		}
	
	
	}
