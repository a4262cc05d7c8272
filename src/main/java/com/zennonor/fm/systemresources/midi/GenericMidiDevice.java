package com.zennonor.fm.systemresources.midi;

/**
 * Base MIDI device. id is never null and is the lookup key. interface_rank -1 means none.
 * connected changes only in notifyConnection.
 */
public abstract class GenericMidiDevice
	{
	protected final String id;
	protected final String name;
    protected boolean checked = false;
    protected boolean connected = false;
    protected int interface_rank = -1;
    private final boolean flUSB;

	/********** MANDATORY IMPLEMENTATIONS **************************************************************************************/
	
    /**
     * CTOR
     * @param id
     * @param name
     */
	public GenericMidiDevice (String id, String name, boolean flUSB)
		{
		this.flUSB = flUSB;
    	    
		if (id == null)
    			throw new ExceptionInInitializerError ("GenericMidiDevice ID IS NULL");
    	    
		this.id = id;
		this.name = name;
		}

    /**
     * @param caller the object that wants to connect, for interface type identification
     * @return TRUE if success
     */
	protected abstract boolean connect (Object caller);
    
    /**
     * breaks the connection
     */
	public abstract void disconnect();
    
    //*********** METHODS ***************************************************************************************
    

	public void connectDevice (Object source)
		{
		// remember that this device has been checked by the MIDI services scanner
		setChecked (true);
	
		// Connecting an already connected device only marks it checked.
		if (connected)
			{
			if (MidiTools.isTraced())
				MidiTools.writeStrings ("GenericMidiDevice: won't connect device " + id + " is already connected");
	        	
			return;
			}
	    
		if (MidiTools.isTraced())
			MidiTools.writeStrings ("GenericMidiDevice: connecting for " + id);
	    
	    // Success is not notified here. connected becomes true only through
	    // notifyConnection(true).
	    if (!connect (source))		// link to the input (the parameter can be useful for the BTLE interface)
	    	{
	    	// notify (our caller) that we didn't connect the device
            notifyConnection (false);
	    	}
	    }

	
	/**
	 * breaks the connection if the device is connected
	 */
	public void disconnectDevice()
		{
		if (connected)
			{
			if (MidiTools.isTraced())
				MidiTools.writeStrings ("GenericMidiDevice: disconnect device " + getId());
	        	
			// disconnect() is called here only when the connected flag is true.
			disconnect();
			}
		else if (MidiTools.isTraced())
			MidiTools.writeStrings ("GenericMidiDevice: won't disconnect unconnected device " + getId());
		}

	/************************************************************************************************************
	 * @param connected TRUE: device is connected, FALSE disconnected
	 * do the needed thing in MIDI service
	 */
	protected void notifyConnection (boolean connected)
		{
		if (MidiTools.isTraced())
			MidiTools.writeStrings ("GenericMidiDevice: notifyConnection flag: " + connected + ", id: " + getId());
			
		if (connected)
	        {
	        // The service is called before the connected field changes, so it still sees the old
	        // value.
	        MidiService.get().connectDevice (this);
	    	if (MidiTools.isTraced())
	    		MidiTools.writeStrings ("GenericMidiDevice: connected on interface " + interface_rank);
	        }
		else
			{
	        MidiService.get().disconnectDevice (this);
			// Reset before the trace, so the trace line always shows -1.
			interface_rank = -1;
	    	if (MidiTools.isTraced())
	    		MidiTools.writeStrings ("GenericMidiDevice: disconnected on interface " + interface_rank);
			}
		this.connected = connected;
		}
	
	
    //********** READERS ********************************************************************************************

	/**
	 * @return the device ID
	 */
	public String getId() {return id;}
	

    /**
     * @return the device name
     */
    public String getName () {return name;}


    //************ WRITERS ******************************************************************************************
    

    /**
     * set the MIDI channel
     */
    public void setChannel (int channel)
    	{
	    if (MidiTools.isTraced())
			MidiTools.writeStrings ("GenericMidiDevice setChannel: " + channel);
    	
    	// Channel and interface rank share this one field.
    	interface_rank = channel;
    	}

    
    /**
     * get the MIDI channel
     */
    public int getChannel() {return interface_rank;}

    
    /**
     * check the device
     */
    public void setChecked (boolean flag) {checked = flag; }
    
    
    /**
     * @return TRUE if the device use USB
     */
    public boolean isUSB() {return flUSB; }
	}
