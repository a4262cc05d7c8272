/*
 * MIDI debug tracing. While a trace file is open, each line gets an HH:mm:ss.mmm timestamp and
 * goes to both that file and the log. Lines are either free text or a protocol-tagged hex dump of
 * bytes. setTrace opens or closes the file, and isTraced lets callers skip building messages when
 * tracing is off.
 */
package com.zennonor.fm.systemresources.midi;

import android.util.Log;

import com.zennonor.fm.core.MyExtStorage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

//==========================================================================
//
//                             DEBUG TOOLS
//
//=========================================================================

public class MidiTools
	{
    /**
     * writeBytes maps these to the prefixes MID, MD2 and USB; any other value gives ???.
     */
    public static final byte PROTO_USB = 1;
    public static final byte PROTO_MIDI = 2;
    public static final byte PROTO_MIDI_COOKED = 3;
    
	/**
	 * Null means tracing is off, and write then does nothing.
	 */
	private static FileOutputStream bufferedWriter;
	
	private static final DateFormat dateFormat = new SimpleDateFormat ("HH:mm:ss");
	/**
	 * Calendar and SimpleDateFormat are shared, so they are used only inside the synchronized
	 * write.
	 */
	private static final Calendar calendar = Calendar.getInstance();

	static final private char[] hexArray = "0123456789ABCDEF".toCharArray();

	//***************************************************************************************************
	
	/**
	 * @param bytes : input bytes
	 * @param bytesNb : number of bytes, can be different than bytes.length !
	 * @return an HEX string
	 */
	public static String bytesToHex (byte[] bytes, int bytesNb)
		{
		String saRet;
		try
			{
			// Each byte becomes two characters. For example, byte -100 masks to 156, which gives
			// nibbles 9 and 12, so the output is "9C".
			char[] hexChars = new char[bytesNb * 2];
			int v;
			for (int j = 0; j < bytesNb; j++)
				{
				v = bytes[j] & 0xFF;
			    hexChars[j * 2] = hexArray[(v >>> 4) & 0x0F];
			    hexChars[j * 2 + 1] = hexArray[v & 0x0F];
				}
			saRet = new String (hexChars);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			saRet = "<void>";
			}
		
		return saRet;
		}
	
	
	public static void writeStrings (String text)
		{
		write ("TXT: " + text);
		}
	
	public static void writeBytes (int protocol, byte[] data, int length)
		{
		String sProto;
		
		if (protocol == PROTO_MIDI)
			sProto = "MID";
		else if (protocol == PROTO_MIDI_COOKED)
			sProto = "MD2";
		else if (protocol == PROTO_USB)
			sProto = "USB";
		else
			sProto = "???";
		
		// For example, three bytes 0x90 0x3C 0x7F under PROTO_MIDI give "MID: (3) 903C7F".
		write (sProto + ": (" + length + ") " + bytesToHex (data, length));
		}

	public static void writeBytes (int protocol, byte[] data)
		{
		writeBytes (protocol, data, data.length);
		}
	
	
	private synchronized static void write (String string)
		{
		if (bufferedWriter == null)
			return;
		
		// time stamp
		long ms = System.currentTimeMillis();
	    calendar.setTimeInMillis (ms);
		// The milliseconds are zero-padded, so ms % 1000 = 7 gives ".007".
		String date = dateFormat.format (calendar.getTime()) + String.format (".%03d", ms % 1000);
	    
	    try
	        {
	        String line = date + " " + string + "\n";
	        bufferedWriter.write (line.getBytes());
			Log.e ("JMD", line);
	        // Flushing each line means the file holds every line written so far.
	        bufferedWriter.flush();
	        }
	    catch (IOException e)
	        {
			e.printStackTrace();
	        }
		}
		
	public synchronized static void setTrace (boolean flag)
		{
		if ((bufferedWriter != null) && !flag)
			{
			// close the debugging session
			try
				{
				// The end marker is written while the stream is still open, before closing.
				writeStrings ("==== end trace");
				bufferedWriter.close();
				}
			catch (IOException e)
				{
				e.printStackTrace();
				}
			bufferedWriter = null;
			}
		
		// If tracing is already on, asking for it again does nothing.
		if (flag && (bufferedWriter == null))
			{
			// start the debugging session in a fresh file
			try
				{
				// The old file is deleted first, so each session starts empty.
				MyExtStorage.deleteFile ("miditrace.bin");
				bufferedWriter = MyExtStorage.getOutputStream ("miditrace.bin", "wt");
				}
			catch (Exception e)
				{
				e.printStackTrace();
				bufferedWriter = null;
				}			

			// The service status is listed even if the file failed to open; it is then traced only
			// if the stream is non-null.
			MidiService.get().listCurrentStatus();
			}
		}
	
	public static boolean isTraced() {return (bufferedWriter != null); }
	}
