/*
 * Keeps the USB devices reported by UsbManager in a SparseArray and opens them as MIDI inputs.
 * Each entry records the first bulk IN endpoint and its interface. An entry is marked forbidden,
 * and the lookups skip it, if it has no such endpoint, lacked permission at startup, was refused
 * permission or failed to open. A caller picks a device with getMidiDevice, checks or requests
 * permission and connects with pingMIDI and getMIDI, and feeds the permission answer to
 * connectMIDI. disconnect drops the entry so the device can be found afresh.
 */
package com.zennonor.fm;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.SparseArray;

import java.util.HashMap;

@SuppressLint("NewApi")
@SuppressWarnings("UnusedDeclaration")
public class USBDeviceCollection
{
	private UsbManager _um;
	private Context    _ctx;
	private SparseArray<_usb_dev>  _by_id;

	/**
	 * Vendor id in the upper 16 bits, product id in the lower: vendor 0x1234 with product 0x5678
	 * gives 0x12345678.
	 */
	private static int _device_id(UsbDevice dev)
	{
		return (dev.getVendorId() << 16) + (dev.getProductId());
	}

	public USBDeviceCollection(Context ctx)
	{
		_ctx = ctx;
		_um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> h = _um.getDeviceList();
		_by_id = new SparseArray<>();

		for (UsbDevice dev : h.values())
		{
			int id = _device_id(dev);
			_usb_dev d = new _usb_dev(dev);

			// Stays forbidden until disconnect removes the entry, since a later grant never clears
			// the flag.
			if (!_um.hasPermission(d.getDev()))
				d.set_forbidden(true);
			_by_id.put(id, d);
		}
	}

	/**
	 * Returns the first known device that is not forbidden. Failing that, it adds every listed
	 * device not yet known and returns the first one that is not forbidden. Returns -1 when
	 * neither exists.
	 */
	public synchronized int getMidiDevice()
	{
		for (int i = 0; i < _by_id.size(); i++)
		{
			_usb_dev d = _by_id.valueAt(i);
			if (!d.is_forbidden())
				return d.getId();
		}
		// new USB may have been disconnected and reconnected
		HashMap<String, UsbDevice> h = _um.getDeviceList();

		for (UsbDevice dev : h.values())
		{
			int id = _device_id(dev);

			// Known devices are not re-added, so a forbidden one stays skipped; a new entry is
			// forbidden only if it lacks a bulk IN endpoint.
			if (_by_id.get(id) == null)
			{
				_usb_dev d = new _usb_dev(dev);
				_by_id.put(id, d);
				if (!d.is_forbidden())
					return id;
			}
		}
		return -1;
	}

	/**
	 * Connects only if permission is already held and never asks for it; null for unknown,
	 * forbidden or unpermitted ids.
	 */
	public synchronized MIDI checkMIDI(int id)
	{
		_usb_dev d = _by_id.get(id);

		if (d == null)
			return null;
		if (d.is_forbidden())
			return null;
		if (_um.hasPermission(d.getDev()))
			return d.connect();
		return null;
	}

	public synchronized boolean pingMIDI(int id)
	{
		_usb_dev d = _by_id.get(id);

		if (d == null)
			return false;
		if (d.is_forbidden())
			return false;
		return _um.hasPermission(d.getDev());
	}

	/**
	 * Without permission it sends a request whose answer arrives later as a broadcast with action
	 * perm, and it returns null. With permission but a failed connect, the entry is marked
	 * forbidden so detection moves past it.
	 */
	public synchronized MIDI getMIDI(int id, String perm)
	{
		MIDI midi = null;
		_usb_dev d = _by_id.get(id);

		if (d == null)
			return null;
		if (d.is_forbidden())
			return null;
		if (!_um.hasPermission(d.getDev()))
		{
			PendingIntent pi = PendingIntent.getBroadcast(_ctx, 0, new Intent(perm), 0);
			_um.requestPermission(d.getDev(), pi);
			midi = null;
		}
		else if ((midi = d.connect()) == null)
		{
			d.set_forbidden(true);
		}
		return midi;
	}

	/**
	 * Handles the answer to a permission request: a grant connects, while a refusal marks the
	 * entry forbidden. An unknown device gives null.
	 */
	public synchronized MIDI connectMIDI(UsbDevice dev, boolean fl_grant)
	{
		MIDI midi = null;
		int id = _device_id(dev);
		_usb_dev d = _by_id.get(id);

		if (d != null)
		{
			if (fl_grant)
				midi = d.connect();
			else
				d.set_forbidden(true);
		}
		return midi;
	}

	public synchronized void disconnect(UsbDevice dev)
	{
		int id = _device_id(dev);
		_usb_dev d = _by_id.get(id);

		if (d != null)
		{
			d.disconnect();
			// Removing the entry lets getMidiDevice add the device again, with a fresh forbidden
			// flag, when it is reattached.
			_by_id.remove(id);
		}
	}

	private class _usb_dev
	{
		private boolean _forbidden;

		private UsbDevice _dev;
		private UsbInterface _intf;
		private UsbEndpoint _midi_in;

		public _usb_dev(UsbDevice dev)
		{
			_dev = dev;
			_midi_in = null;
			int n_itf, n_ep;
			n_itf = dev.getInterfaceCount();
			// The search ends at the first interface holding a bulk IN endpoint, and _intf keeps
			// that interface for claimInterface in connect.
			for (int i = 0; i < n_itf && _midi_in == null; i++)
			{
				_intf = dev.getInterface(i);
				n_ep  = _intf.getEndpointCount();
				if (n_ep < 1)
					continue;
				for (int e = 0; e < n_ep; e++)
				{
					UsbEndpoint ep = _intf.getEndpoint(e);

					if (ep.getDirection() == UsbConstants.USB_DIR_IN && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
					{
						// got it...
						_midi_in = ep;
						break;
					}
				}
			}
			_forbidden = (_midi_in != null) ? false : true;
		}

		public boolean is_forbidden()
		{
			return _forbidden;
		}

		public void set_forbidden(boolean _forbidden)
		{
			this._forbidden = _forbidden;
		}

		public int getId()
		{
			return _device_id(_dev);
		}

		public UsbDevice getDev()
		{
			return _dev;
		}

		public MIDI connect()
		{
			MIDI midi = null;
			UsbDeviceConnection connection;

			try
			{
				// Either exception from openDevice is treated as a failed open.
				connection = _um.openDevice(_dev);
			}
			catch (SecurityException | IllegalArgumentException ignore)
			{
				return null;
			}

			if (connection != null)
			{
				// force=true lets the claim detach a kernel driver; on failure the connection is
				// closed so it does not stay open.
				if (connection.claimInterface(_intf, true))
				{
					// For example, the device name followed by " [1234/5678]", in lowercase hex
					// without leading zeros.
					String devname = _dev.getDeviceName() + " [" + String.format("%x", _dev.getVendorId()) + '/' + String.format("%x", _dev.getProductId()) + ']';
					midi = new MIDI(connection, _midi_in, _midi_in.getMaxPacketSize(), devname, _device_id(_dev));
				}
				else
					connection.close();
			}
			return midi;
		}

		public void disconnect()
		{
			// dunno if we have anything to do
		}
	}
}
