package stubs;

import android.app.Application;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the host (Robolectric lacks it): what Android gives the app before it starts, the
 * primary storage volume at the emulated external storage, with its Music folder, and the media
 * provider (MediaProviderStub). Robolectric uses this application for every run
 * (robolectric.properties); the app itself declares none.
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
	}
}
