/*
 * Prepares the host before app code runs: a mounted primary volume with Music, a media provider,
 * cleared MIDI and USB state, and a MIDI binder that answers every call with false, 0 or null.
 */
package stubs;

import android.app.Application;
import android.content.Context;
import android.media.midi.IMidiManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.lang.reflect.Proxy;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the host (Robolectric lacks it): what Android gives the app before it starts, the
 * primary storage volume at the emulated external storage, with its Music folder, the media
 * provider (MediaProviderStub) and the MIDI service (its calls answered by ShadowMidiManager).
 * Robolectric uses this application for every run (robolectric.properties); the app itself
 * declares none.
 */
public class HostApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		File root = Environment.getExternalStorageDirectory();
		new File(root, Environment.DIRECTORY_MUSIC).mkdirs();
		shadowOf(getSystemService(StorageManager.class)).addStorageVolume(
				new StorageVolumeBuilder("primary", root, "Shared storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
						.setIsPrimary(true).setIsEmulated(true).build());
		Robolectric.setupContentProvider(MediaProviderStub.class, MediaStore.AUTHORITY);
		// a new host: no MIDI device plugged, no USB transfer waiting
		ShadowMidiManager.reset();
		ShadowUsbMidiConnection.reset();
		ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, (IMidiManager) Proxy.newProxyInstance(
				IMidiManager.class.getClassLoader(), new Class<?>[]{IMidiManager.class}, (proxy, method, args) -> {
					Class<?> t = method.getReturnType();
					return t == boolean.class ? Boolean.FALSE : t == int.class ? Integer.valueOf(0) : null;
				}));
	}
}
