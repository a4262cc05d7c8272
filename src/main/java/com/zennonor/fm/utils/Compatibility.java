/*
 * Static helpers that hide Android version differences for permissions, storage volumes, memory
 * and disk space. Each one checks Build.VERSION.SDK_INT and uses the newer platform call when it
 * exists, or a fallback otherwise. The class also defines file suffixes and MIME types and pairs
 * them in mediaDescriptors. Apart from the private instance method getNumberOfCores, nothing keeps
 * state.
 */
package com.zennonor.fm.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;
import java.util.regex.Pattern;

public class Compatibility {
	/**
	 * Takes the larger of availableProcessors and the number of /sys/devices/system/cpu entries
	 * named cpu followed by digits, so cores that are offline still count. Example: 4 online and 8
	 * cpuN entries give 8.
	 */
	private int getNumberOfCores() {
        int cores = Runtime.getRuntime().availableProcessors();
        int cpuDevices = 1;
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new FileFilter() {
                @Override
				public boolean accept(File pathname) {
                    //Check if filename is "cpu", followed by a number
                    if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }

                    return false;
                }

            });

            // Number of cores (virtual CPU devices)
            cpuDevices = files.length;
        } catch(Exception e) {
            // keep the default device count
        }
        if (cores < cpuDevices) cores = cpuDevices;
        // Never returns less than 1.
        return cores >= 1 ? cores : 1;
    }
	
	public static final String  extensionLoop   =  "-loop.spz";

	public static final String  extensionRender =  "-render.spz";

	public static final String  extensionWave   =    ".wav";

	public static final String  extensionSysex  =    ".syx";

	public static final String  extensionDebug  = "-debug.txt";

	public static final  int typeWave   = 2;
	public static final  int typeRender = 1;

	public static final String mimeBin  = "application/octet-stream";

	public static final String mimeWave = "audio/x-wav";
	
	/**
	 * One entry per suffix above; only the wave file has an audio MIME type and is marked as
	 * scoped audio.
	 */
	public static final MediaDescriptor[] mediaDescriptors = {
		new MediaDescriptor(extensionLoop  , mimeBin , false),
		new MediaDescriptor(extensionRender, mimeBin , false),
		new MediaDescriptor(extensionWave  , mimeWave, true),
		new MediaDescriptor(extensionSysex , mimeBin , false),
		new MediaDescriptor(extensionDebug , mimeBin , false)
	};
	
	/**
	 * Links a file suffix to its MIME type and a flag that says whether the file is scoped audio.
	 */
	public static class MediaDescriptor {
		private final String extension;
		private final String mime;
		private final boolean isScopedAudio;

		public MediaDescriptor(String pextension, String pmime, boolean isScopedAudio) {
			this.extension = pextension;
			this.mime      = pmime;
			this.isScopedAudio=isScopedAudio;
		}
		
	}

	/**
	 * The result comes from context.checkPermission for this process's pid and uid. A null
	 * permission throws.
	 */
	public static boolean isSelfPermissionGranted(Context context, String permission) {
		if (permission == null) {
			throw new IllegalArgumentException("permission is null");
		}
		context.getPackageManager().checkPermission(permission, "com.zennonor.fm");

	    return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) ==
	        PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Determine whether you have been granted a particular permission.
	 */
	public static int  checkSelfPermission(Context context, String permission) {
	      if (permission == null) {
			throw new IllegalArgumentException("permission is null");
		}

	    // A grant that the package manager reports for the fixed package name wins; otherwise the
	    // per-process check decides between PERMISSION_GRANTED and PERMISSION_DENIED.
	    int pm = context.getPackageManager()
         .checkPermission(permission, "com.zennonor.fm");
		if (pm == PackageManager.PERMISSION_GRANTED)
			return PackageManager.PERMISSION_GRANTED;
	    return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
	}


	public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
		final int length = permissions.length;
		for (int i = 0; i <length; i++) {
			Log.e("STORE", "request permissions: "+permissions[i]);
		}
		
		// From API 23 the Activity shows the system dialog and reports back through
		// onRequestPermissionsResult with this requestCode.
		if (Build.VERSION.SDK_INT >= 23) {
			// An empty permissions array throws here.
			Log.e("JMD", "android 7.1+ perm: "+permissions[0]);
			activity.requestPermissions(permissions, requestCode);
		} else {
			// On older versions permissions are granted at install, so the else branch only reads
			// each state from the package manager on the main thread.
			Handler handle = new Handler(Looper.getMainLooper());
			handle.post(() -> {
                 int[] grantResults = new int[length];

                 PackageManager packageManager = activity.getPackageManager();
                 String packageName = activity.getPackageName();

                 int permissionCount = length;
                 for (int i = 0; i < permissionCount; i++) {
                     grantResults[i] = packageManager.checkPermission(permissions[i], packageName);
                 }

                 if (Build.VERSION.SDK_INT >= 23) {
                     activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
                 }

            });
		}
	}


	public static File[] getExternalFilesDirs(Context context, String type) {
		if (Build.VERSION.SDK_INT >= 19) {
			return context.getExternalFilesDirs(type);
		} else {
			// Before API 19 only the primary storage exists here, so the array holds one entry,
			// which may be null.
			File[] res = new File[1];
			res[0] = context.getExternalFilesDir(type);
			return res;
		}
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		if (Build.VERSION.SDK_INT >= 23) {
			return activity.shouldShowRequestPermissionRationale(permission);
		} else {
			// There is no runtime permission rationale before API 23.
			return false;
		}
	}

	/**
	 * Before API 30 the name is rebuilt: the primary volume maps to "external_primary", and a
	 * secondary volume maps to its UUID in lower case, for example "ABCD-1234" becomes
	 * "abcd-1234". A volume without a UUID maps to the platform default UUID from API 26, or to
	 * the literal below before that.
	 */
	public static String getMediaStoreVolumeName(StorageVolume volume) {
		if (Build.VERSION.SDK_INT >= 30) {
			return volume.getMediaStoreVolumeName();
		} else {
			if (volume.isPrimary()) {
				return "external_primary";
			} else {
				String uuid = volume.getUuid();
				if (uuid != null) {
					return uuid.toLowerCase(Locale.US);
				} else {
					if (Build.VERSION.SDK_INT >= 26) {
						return StorageManager.UUID_DEFAULT.toString().toLowerCase(Locale.US);
					}
					return "41217664-9172-527a-b3d5-edabb50a7d69";
				}

			}
		}
	}

	/**
	 * Before API 30 the volume cannot give its path, so the caller's file is returned only while
	 * the volume is mounted, either read-write or read-only, and null otherwise.
	 */
	public static File getDirectory(StorageVolume volume, File fichier) {
		if (Build.VERSION.SDK_INT >= 30) {
			return volume.getDirectory();
		} else {
			String state = volume.getState();

			switch (state) {
				case Environment.MEDIA_MOUNTED:
				case Environment.MEDIA_MOUNTED_READ_ONLY:
					return fichier;
				default:
					return null;
			}
		}
	}

	public static long getAvailableRAM(Activity activity) {
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		// Memory the system reports as available now, in bytes.
		return memoryInfo.availMem;
	}

	public static long getTotalRAM(Activity activity) {
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.totalMem;
	}

	public static String getDirectoryMusic() {
		return Environment.DIRECTORY_MUSIC;
	}

	public static String getDirectoryDownload() {
		return Environment.DIRECTORY_DOWNLOADS;
	}

	public static long getFreeSpace(File sampleDir) {
		// Bytes this app may still write on that file system.
		return sampleDir.getUsableSpace();
	}

	/**
	 * Snapshot taken once, in the constructor. Any StatFs failure zeroes every count, so
	 * percentBusy and both sizes come out 0. Sizes are in decimal megabytes. Example: 1,000,000
	 * blocks of 4096 bytes with 250,000 free give percentBusy 75, spaceMega 4096 and
	 * spaceAvailableMega 1024.
	 */
	public static class FileSystemSpace {
		public int blockSize;
		public long nbBlock;
		public long nbBlockAvailable;

		public final float percentBusy;
		public final int spaceMega;
		public final int spaceAvailableMega;

		public FileSystemSpace(String path) {
			try {
				StatFs stat = new StatFs(path);
				blockSize = (int) stat.getBlockSizeLong();
				nbBlock = stat.getBlockCountLong();
				nbBlockAvailable = stat.getAvailableBlocksLong();
			} catch (Exception e) {
				blockSize = 0;
				nbBlock = 0;
				nbBlockAvailable = 0;
			}
			if (nbBlock==0) percentBusy = 0f;
			else percentBusy = (float) ((nbBlock-nbBlockAvailable) * 100d / nbBlock);
			// The product is computed as long because nbBlock is long, so it cannot overflow
			// before the division.
			spaceMega = (int) ((nbBlock * blockSize)/1000000);
			spaceAvailableMega = (int) ((this.nbBlockAvailable * blockSize)/1000000);
		}
	}
	public static FileSystemSpace getFileSystemSpace(File fichier) {
		return getFileSystemSpace(fichier.getPath());
	}

	public static FileSystemSpace getFileSystemSpace(String path) {
		return new FileSystemSpace(path);
	}

	public static boolean isEmulated(File fichier) {
		return isEmulated(fichier, null);
	}

	/**
	 * A volume is asked directly only from API 24. From API 21 the path decides. Before that the
	 * answer is about primary external storage, whatever the file.
	 */
	public static boolean isEmulated(File fichier, StorageVolume volume) {
		if (volume!=null   &&
				Build.VERSION.SDK_INT >= 24) {
			return volume.isEmulated();
		} else if (Build.VERSION.SDK_INT >= 21) {
			return Environment.isExternalStorageEmulated(fichier);
		} else {
			return Environment.isExternalStorageEmulated();
		}
	}

	public static boolean isRemovable(File fichier) {
		return isRemovable(fichier, null);
	}

	/**
	 * Same order of choices as isEmulated: volume, then path, then primary storage.
	 */
	public static boolean isRemovable(File fichier, StorageVolume volume) {
		if (volume!=null   &&
				Build.VERSION.SDK_INT >= 24) {
			return volume.isRemovable();
		} else if (Build.VERSION.SDK_INT >= 21) {
			return Environment.isExternalStorageRemovable(fichier);
		} else {
			return Environment.isExternalStorageRemovable();
		}
	}

	public static String getState(File fichier) {
		return getState(fichier, null);
	}

	/**
	 * Returns an Environment media state string such as MEDIA_MOUNTED, chosen the same way as
	 * isEmulated.
	 */
	public static String getState(File fichier, StorageVolume volume) {
		if (volume!=null   &&
				Build.VERSION.SDK_INT >= 24) {
			return volume.getState();
		} else if (Build.VERSION.SDK_INT >= 21) {
			return Environment.getExternalStorageState(fichier);
		} else {
			return Environment.getExternalStorageState();
		}
	}


}
