/*
 * Loads a native library by trying each method in turn until one works, and returns true at the
 * first success or false if all fail. It first checks whether the library is already usable, then
 * tries System.loadLibrary, then ReLinker. As a last resort it copies lib/<abi>/lib<name>.so out
 * of the installed APK into the app's files folder, then its cache folder, and loads it by full
 * path. Each attempt catches any Throwable and moves on to the next.
 */
package com.zennonor.fm.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import com.getkeepsafe.relinker.ReLinker;
import com.zennonor.fm.core.Native;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/*
 * stratégie pour chargement cross-platforme nativ
 * 
 * 1♣ essaie first standard loader sans prise de tête
 * 
 * 2♣ méthode api java largement répandue sur android
 * 3♣ force extract sur le disque puis le system
 */


public class NativeLoader {
	public static boolean load(Context context, String libraryName){
		
		// a tout hasard
		try {
			// If this call returns without throwing, the library counts as already loaded.
			Native.dx_get_nb_dx();
	        Log.w("JMD","library already loaded");
			return true;
		} catch (Throwable e1) {
			Log.i("JMD", "need to load library: " + e1);
		}
		
		// 1
		try {
			
			System.loadLibrary(libraryName);
	        Log.i("JMD","CLASSIC Loadlibrary OK");
			return true;
		} catch (Throwable e2) {
	        Log.e("JMD","cannot not load library: "+e2);
		}
	
		// 2
		try {
			
			ReLinker.loadLibrary(context,libraryName);
	        Log.i("JMD","RELINK Loadlibrary OK");
			return true;
		} catch (Throwable e3) {
	        Log.e("JMD","cannot relink load library: "+e3);
		}

		ApplicationInfo ai = context.getApplicationInfo();
		final String loadname = "lib" + libraryName + ".so";
		final String abis[];
		// ABIs are listed in the device's order of preference; before Lollipop only the single
		// CPU_ABI is known.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) abis = Build.SUPPORTED_ABIS;
		else                                                       abis = new String[]{Build.CPU_ABI};
		// 3
		if (extract(ai, context.getFilesDir().toString(), loadname, abis)) {
			Log.i("JMD","LOADED IN FILES DIR");
			return true;
		}
		// The app's own cache is tried only when it exists. Code is loaded only from the app's
		// private folders, which no other app can write.
		if (context.getCacheDir() != null  &&
			extract(ai, context.getCacheDir().toString(), loadname, abis)) {
			Log.i("JMD","LOADED IN CACHE FILES DIR");
			return true;
		}
		
		return false;
	}

	
    /**
     * Tries each ABI in order and stops at the first one whose entry exists in the APK and loads.
     * Example: abis {arm64-v8a, armeabi-v7a} with libfoo.so look for lib/arm64-v8a/libfoo.so
     * first. Errors for one ABI are logged and the next is tried.
     */
    public static boolean extract(final ApplicationInfo ai, final String libFolder, final String loadname, final String[] abis) { 
    	final String soName = libFolder + File.separator + loadname;
    	for(final String s : abis) {
    		final String zipFilePath = "lib/" + s + "/" + loadname;
    		Log.i("JMD","so name: "+soName+" zip file path: "+zipFilePath);
    		try {
    			(new java.io.File(soName)).delete();
	    		if (extractFile(ai.sourceDir, zipFilePath, libFolder)){
	    			Log.i("JMD","trying to sys load "+soName);
		 	    	System.load(soName);
		    		return true;
	    		}
    		} catch (final Throwable t) {
                Log.e("JMD","Exception in extract/load "+zipFilePath+":"+t);
                t.printStackTrace();
    		}
    	}
        Log.e("JMD","no ABI matched");
        return false;
    }

    /**
     * Scans the APK's zip entries in order for a file whose name matches exactly. The entry is
     * written into libFolder under its last path segment. Returns false if no entry matches;
     * IOExceptions go up to extract, which catches them.
     */
    private static boolean extractFile(final String zipFilePath, final String soZipPath, final String libFolder) throws IOException {
        Log.i("JMD", "zipFilePath: " + zipFilePath);
        try (final ZipInputStream zipIS = new ZipInputStream(new FileInputStream(zipFilePath))) {
        ZipEntry curZipEntry = zipIS.getNextEntry();
        boolean extracted = false;
        while (curZipEntry != null) {
    		Log.i("JMD", "entry: "+curZipEntry);
            if (!curZipEntry.isDirectory() && soZipPath.equals(curZipEntry.getName())) {
                final String fileName = curZipEntry.getName();
                final int pos = fileName.lastIndexOf(File.separator);
                final String soSimpleFileName = pos > -1 ? fileName.substring(pos + 1, fileName.length()) : fileName;
                final String soExtFileName = libFolder + File.separator + soSimpleFileName;
                Log.i("JMD","EXTRACTING "+zipIS+" "+ soExtFileName);
                try (final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(soExtFileName))) {
                final byte[] readBuffer = new byte[4096];
                int bytesIn = 0;
                // Copies the entry in 4 KB chunks until the zip stream reports the end of this
                // entry.
                while ((bytesIn = zipIS.read(readBuffer)) != -1) {
                    bufferedOutputStream.write(readBuffer, 0, bytesIn);
                }
                }
                extracted = true;
                break;
            }
            // Skips past the rest of an entry that does not match.
            zipIS.closeEntry();
            curZipEntry = zipIS.getNextEntry();
        }
        return extracted;
        }
    }

}
