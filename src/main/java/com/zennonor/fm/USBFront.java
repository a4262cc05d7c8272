/*
 * Runs a background thread that finds a USB MIDI device, gets permission for it and then calls
 * MIDI.run on it repeatedly, driven by a three-state machine. In USB_DETECT the thread polls the
 * device collection once a second: a device lacking permission moves it to USB_WAIT_PERM, and a
 * device that opens moves it to USB_USE. onReceive handles the permission answer and device detach
 * broadcasts, switching state and starting the thread again. _fl_thread keeps the outer loop
 * going, while clearing _fl_loop ends the inner loop of the current state so that _state is read
 * again.
 */
package com.zennonor.fm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.zennonor.fm.core.MyPreferences;
import com.zennonor.fm.core.ScreenSaverMan;
import com.zennonor.fm.core.Toaster;

@SuppressLint("InlinedApi")
public class USBFront extends BroadcastReceiver implements Runnable
{
	enum state { USB_USE, USB_DETECT, USB_WAIT_PERM }
	
	private  state  _state       = state.USB_DETECT;
	/**
	 * Set at each outer pass; cleared by run itself or by a detach to leave the current state's
	 * inner loop.
	 */
	private volatile boolean _fl_loop;
	/**
	 * Cleared by stop and destroy; the thread ends once its current step returns.
	 */
	private volatile boolean _fl_thread;
	
	private MIDI _midi;
	/**
	 * Preference key under which the id of the connected device is stored.
	 */
	static final String ZennonorStorageMidiDev = "mididev";
	
	private USBDeviceCollection _devices;
	
	private Activity _ctx;

	public static final String ZennonorFMUSBPermission = "ZennonorFMUSBPermission";
	
	private Thread _th_poll;
	/**
	 * Id whose permission was requested, or -1 when none is pending.
	 */
	private int 	 _waiting_id;

	@Override
	public void run()
	{
		int id;
		
		while (_fl_thread)
		{
			_fl_loop = true;
			switch (_state)
			{
			default:
				break;

			case USB_USE:
				if (_midi != null)
				{
					while (_fl_thread && _fl_loop)
						try
						{
							// Exceptions are ignored so a failed read does not end the thread; the
							// loop ends on a detach or a stop.
							_midi.run();
						}
						catch (Exception ignore) {}
					_midi = null;
				}
				break;
				
			case USB_DETECT:
				while (_fl_thread && _fl_loop)
				{
					id = _devices.getMidiDevice();
					if (id == -1)
					{
						try
						{
							Thread.sleep(1000);
						}
						catch (InterruptedException ignore) {}
					}
					else
					{
						// Permission is asked for only when the device lacks it; a device that has it
						// and still fails to open is left, and polling goes on.
						boolean granted = _devices.pingMIDI(id);
						_midi = _devices.getMIDI(id, ZennonorFMUSBPermission);
						if (_midi == null && !granted)
						{
							_state = state.USB_WAIT_PERM;
							_waiting_id = id;
							_fl_loop = false;
						}
						else if (_midi != null)
						{
							_state = state.USB_USE;
							ScreenSaverMan.startUSB(_ctx);
							break;
						}
					}
				}
				break;
			}
		}
	}

	public USBFront(Activity ctx) throws ClassNotFoundException
	{
		// Throws ClassNotFoundException if the platform lacks the USB host classes, before any USB
		// object is made.
		Class.forName("android.hardware.usb.UsbDevice");

		_devices = new USBDeviceCollection(ctx);
		_ctx = ctx;
		_th_poll = null;
		_fl_thread = false;
		_waiting_id = -1;
	}

	private synchronized void _start_thread()
	{
		// A thread that still runs, even one told to stop, is kept going instead of starting a
		// second one.
		_fl_thread = true;
		if (_th_poll == null || !_th_poll.isAlive())
		{
			_th_poll = new Thread(this);
			_th_poll.start();
		}
	}

	private void _stop_thread()
	{
		_fl_thread = false;
	}

	public void resume()
	{
		switch (_state)
		{
			case USB_USE:
			case USB_DETECT:
				_start_thread();
				break;

			case USB_WAIT_PERM:
				// new Handler() binds to the calling thread's Looper, so resume must run on a
				// thread that has one; after 2 seconds a toast is shown if the request is still
				// unanswered.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (_state == state.USB_WAIT_PERM)
						{
							if (!_devices.pingMIDI(_waiting_id))
								Toaster.toast(_ctx, _ctx.getResources().getString(R.string.USB_wait));
						}
					}
				}, 2000);
				break;
		}
	}
	
	public void stop()
	{
		_stop_thread();
	}

	public void destroy()
	{
		_stop_thread();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String        action;
		UsbDevice     device;
		
		action = intent.getAction();
		device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		
		if (ZennonorFMUSBPermission.equals(action))
		{
			// Answers that arrive outside USB_WAIT_PERM are ignored.
			if (_state != state.USB_WAIT_PERM)
				return;

			// A missing EXTRA_PERMISSION_GRANTED counts as a refusal, which marks the device
			// forbidden and sends the state back to detection.
			_midi = _devices.connectMIDI(device, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));

			if (_midi == null)
				_state = state.USB_DETECT;
			else
			{
				_state = state.USB_USE;
				_waiting_id = -1;
				Toaster.toast(_ctx, String.format(context.getResources().getString(R.string.USB_cnx), _midi.getDevname()));
				ScreenSaverMan.startUSB(_ctx);
				MyPreferences.putInt(ZennonorStorageMidiDev, _midi.getDevnum());				
			}
			
			// Starts a new thread if the old one has ended; otherwise the running one picks up the
			// new state.
			_start_thread();
		}
		if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) 
		{
			_devices.disconnect(device);
			_state = state.USB_DETECT;
			// Clearing _fl_loop ends the USB_USE inner loop after its current MIDI.run call, so
			// the thread returns to detection.
			_fl_loop = false;
			ScreenSaverMan.stopUSB(_ctx);
		}
	}
}
