/*
 * Decides where the app keeps its data files and opens them. Most files live as plain files in an
 * external app folder, while on Android R and later .wav files are MediaStore audio entries on a
 * chosen storage volume. activeStorage must run first: it sets the shared static state (resolver,
 * folder paths, volume, audio collection URI) and saves the chosen paths through MyPreferences.
 * Later calls go through getUri, which picks a file URI or a MediaStore URI by extension and API
 * level. getOutputStream and getFileDescriptor then open that URI through the resolver.
 */
package com.zennonor.fm.core;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import com.zennonor.fm.R;
import com.zennonor.fm.ZennonorFMActivity;
import com.zennonor.fm.utils.Compatibility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class MyExtStorage {

    /**
     * Directory path of the selected storage volume, used only when isMedia() is true; null when
     * no volume matched or the volume has no directory.
     */
    private static	   String		 _root_storage_media;
    /**
     * Volume whose MediaStore name gives _audio_content_uri; getUri refuses .wav access while this
     * is null.
     */
    private static     StorageVolume  _storage_volume;
	/**
	 * Folder for every non-.wav file, and for .wav files before Android R; null when no external
	 * files directory exists.
	 */
	private static	   String		 _root_storage;
	/**
	 * Set by activeStorage; every resolver-based method below needs it set first.
	 */
	private static	   ContentResolver _resolver;
	/**
	 * Audio collection of the selected volume, used for all .wav queries, inserts and deletes;
	 * cleared when a saved volume is not found.
	 */
	private static	   Uri			 _audio_content_uri;
    
	/**
	 * Subfolder under Music that new .wav entries are placed in.
	 */
	private static final String _type       = "com.zennonor.fm";    
	private static final String filePrefix  = "zennonor-";    
    /**
     * Column order matters: index 0 (display name) is read by listFileNames and index 3 (_ID) by
     * getReadURI.
     */
    private static final String[] columns   = {MediaStore.Audio.Media.DISPLAY_NAME,
    										  MediaStore.Audio.Media.DATA,
    									      MediaStore.Audio.Media.MIME_TYPE,
    				                          MediaStore.Audio.Media._ID};
    private static final String mimeWave    = "audio/x-wav";
    private static final String mimeBin     = "application/octet-stream";    

    
    /**
     * Android R is API 30; from there on .wav files go through MediaStore instead of the file
     * system.
     */
    public static boolean isMedia() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
	}
	
    /**
     * Sets up all shared state: the resolver, then on R and later the media volume, then the data
     * folder, saving each result back to preferences.
     */
    public static void activeStorage(Context context) {
		_resolver  = context.getContentResolver();
        if (isMedia()) {
            _root_storage_media = MyPreferences.getMedia();
            // A saved path that no longer matches any volume clears the media fields, so the next
            // line falls back to the first volume.
            if (_root_storage_media != null) _reload_default_media(context, _root_storage_media);
            if (_root_storage_media == null) _define_default_media(context);
            if (_root_storage_media != null) MyPreferences.putMedia(_root_storage_media);
        }
        _root_storage       = MyPreferences.getStorage();
        // The write test reads the field just loaded from preferences, so an unwritable saved
        // folder is replaced by the first external files directory.
        if (_root_storage == null || !isStorageWritable()) _define_default_storage(context);
        if (_root_storage != null) {
        	// Creating the folder here lets doesStorageExist pass on the first run.
        	new File(_root_storage).mkdirs();
        	MyPreferences.putStorage(_root_storage);
        }
	}
    
	/**
	 * Returns true only when the folders exist. When the write test fails and the write permission
	 * is missing, it asks for the permission with display as the request code and returns false; a
	 * failed test with the permission granted still goes on to the existence check.
	 */
	public static boolean canPersist(ZennonorFMActivity activity, int display) {
		if (!isStorageWritable()) {
			if (Compatibility.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED) {
				String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				Compatibility.requestPermissions(activity, perms, display);
				return false;
			}
		}
		if (!doesStorageExist()) {
            DxDialog.display(activity,
            		display,
            		activity.getString(R.string.syx_dirnocfg),
                    activity,
                    null,
                    new String[]{activity.getString(R.string.dia_ok)});
            return false;
		}
		return true;
	}
    
	/**
	 * On R and later the media volume must also contain a Music folder, e.g. media root X requires
	 * the directory X/Music.
	 */
	public static boolean doesStorageExist() {
    	if (_root_storage == null) return false;
    	if (isMedia()) {
    		if (_root_storage_media == null) return false;
    		File _external = new File(_root_storage_media + "/Music");
    		if (!_external.exists() || !_external.isDirectory()) return false;
    	}
        File _internal = new File(_root_storage);
        if (!_internal.exists() || !_internal.isDirectory()) return false;
        return true;
	}
	
	/**
	 * Probes the data folder by writing one byte to testfile.bin in "wt" mode and deleting it
	 * again. It returns false when no folder is set, when opening fails, or when the resolver
	 * stream is not a FileOutputStream.
	 */
	public static boolean isStorageWritable() {
		FileOutputStream stream = getOutputStream("testfile.bin", "wt");
		if (stream == null) return false;
		try {
			stream.write(0);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				stream.close();
			} catch (IOException ee) {
				ee.printStackTrace();
			}
			deleteFile("testfile.bin");
			return false;
		}
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		deleteFile("testfile.bin");
		return true;
	}
	
	/**
	 * Counts only .spz and .syx files; .wav files are ignored here.
	 */
	public static boolean isStorageEmpty() {
        return getNbLoops() + getNbSysex() == 0;
	}

	public static int getNbSysex() {
		return getSysexNames().length;
	}
	
	/**
	 * Names come from listFileNames and are cut to 14 characters.
	 */
	public static String[] getSysexNames() {
		if (_root_storage == null) return new String[0];
		return listFileNames(_root_storage, ".syx");
	}
	
	/**
	 * For .wav on R and later the file counts as missing unless exactly one MediaStore entry has
	 * that display name. With no data folder set, it reports false.
	 */
	static boolean missingDataFile(String fileName) {
		if (fileName.toLowerCase().endsWith(".wav") && isMedia()) {
			return getReadURI(fileName, mimeWave) == null;
		}
		if (_root_storage == null) return false;
        File file = new File(_root_storage + "/" + fileName);
        return !file.exists();
	}
	
	public static int getNbLoops() {
		if (_root_storage == null) return 0;
		return listFileNames(_root_storage, ".spz").length;
	}

    /**
     * Reads the saved preference, not the field; on R and later setStorage does not update that
     * preference.
     */
    public static String getStorage() {
		return MyPreferences.getStorage();
	}

    public static String getMediaOrStorage() {
		return isMedia() ? MyPreferences.getMedia() : MyPreferences.getStorage();
	}

	/**
	 * The MediaStore branch ignores directory, and the file-system branch matches the extension
	 * against the lower-cased name, so the extension must be given in lower case.
	 */
	private static String[] listFileNames(String directory, String extension) {
		boolean wav = extension.toLowerCase().equals(".wav");
		if (wav && isMedia()) {
			// Matches MediaStore names such as "zennonor-%.wav", so .wav files without the prefix
			// are not listed.
			String whereClause = MediaStore.Audio.Media.MIME_TYPE + " = '"  +
		                         mimeWave                                    +
	    			             "' and "                                    +
    			                 MediaStore.Audio.Media.DISPLAY_NAME + " like " +
    			                 "'"                                         +
    			                 (wav ? filePrefix : "")                     +
	    			             "%"                                         +
    			                 extension                                   +
    			                 "'";                                        
	    	// Passing -1 as the count accepts any number of rows.
	    	Cursor cursor = getCursor(_audio_content_uri, whereClause, null, -1);
	    	if (cursor == null) return new String[0];
	    	// The array is sized from the row count and filled with column 0 in query order.
	    	String[] result = new String[cursor.getCount()];
	    	int i = 0;
	    	cursor.moveToFirst();
	        while (!cursor.isAfterLast()) {
	        	logCursor(cursor);
	        	result[i] = cursor.getString(0);
	            cursor.moveToNext();
	            ++i;
	        }           
	    	cursor.close();
	    	return result;
        }
		FilenameFilter filter = new FilenameFilter() {
	        	@Override
	        	public boolean accept(File dir, String name) {
	            	return name.toLowerCase().endsWith(extension);
	        	}
	    };
	    // File.list gives null when the folder is missing or unreadable; that becomes an empty
	    // array.
	    String[] result = new File(directory).list(filter);
	    if (result == null) return new String[0];
	    // names are cut to 14 characters
	    for (int i = 0; i < result.length; i ++) {
		    // E.g. a 19-character "my_long_name_01.syx" becomes "my_long_name_0"; .wav names from
		    // MediaStore are not cut.
		    if (result[i].length() > 14) {
		    	result[i] = result[i].substring(0, 14);
		    }
	    }
	    return result;
	}

	/**
	 * Returns the number of entries removed: the resolver's row count for .wav on R and later (0
	 * on any exception), otherwise 1 if the file existed.
	 */
	public static int deleteFile(String fileName) {
		if (fileName.toLowerCase().endsWith(".wav") && isMedia()) {
			String whereClause = MediaStore.Audio.Media.MIME_TYPE + " = '" + mimeWave + "' and " +
			                     MediaStore.Audio.Media.DISPLAY_NAME + " = ?";
			try {
        		return _resolver.delete(_audio_content_uri, whereClause, new String[]{fileName});
        	} catch (Exception e) {
        		return 0;
        	}			
		}
		if (_root_storage == null) return 0;
        File file = new File(_root_storage + "/" + fileName);
		if (file.exists()) {
			file.delete();
			return 1;
		}
		return 0;
	}
	
	/**
	 * Picks the first listed volume; its directory may be null, leaving the media path null while
	 * the volume and collection URI are still set.
	 */
	private static void _define_default_media(Context context) {
        StorageVolume[] array_of_volumes = _list_all_media(context);
        if (array_of_volumes.length != 0) {
            _storage_volume = array_of_volumes[0];
            _root_storage_media = (_storage_volume.getDirectory() != null ?
                                   _storage_volume.getDirectory().getPath() : null);
            _audio_content_uri = MediaStore.Audio.Media.getContentUri(_storage_volume.
            														  getMediaStoreVolumeName());
        } else {
            _root_storage_media = null;				// no media
            _storage_volume     = null;
        }
	}

    /**
     * A null path selects the last listed volume. Otherwise the volume whose directory equals the
     * path exactly is selected, and volumes without a directory throw inside the try and are
     * skipped. If nothing matches, all three media fields are cleared.
     */
    private static void _reload_default_media(Context context, String media) {
        StorageVolume[] array_of_volumes = _list_all_media(context);
        if (media == null) {
        	if (array_of_volumes.length != 0) {
            	_root_storage_media = ( array_of_volumes[array_of_volumes.length - 1].getDirectory() != null ?
                	             		array_of_volumes[array_of_volumes.length - 1].getDirectory().getPath() : null);
            	_storage_volume     = array_of_volumes[array_of_volumes.length - 1];
            	_audio_content_uri  = MediaStore.Audio.Media.getContentUri(_storage_volume.
																		   getMediaStoreVolumeName());
            	return;
            }
        } else {
            for (StorageVolume volume : array_of_volumes)
                try {
                    String path = volume.getDirectory().getPath();
                    if (media.equals(path)) {
                        _root_storage_media = media;
                        _storage_volume = volume;
                        _audio_content_uri = MediaStore.Audio.Media.getContentUri(_storage_volume.
								                                                  getMediaStoreVolumeName());
                        return;
                    }
                } catch (Exception ne) { }
        }
        _storage_volume = null;                // not found
        _root_storage_media = null;            // no media
        _audio_content_uri  = null;
    }

    /**
     * Copies the volume list into an array; a single null entry makes the whole result empty.
     */
    private static StorageVolume[] _list_all_media(Context context) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> volume_list = storageManager.getStorageVolumes();
        if (volume_list == null || volume_list.size() == 0) return new StorageVolume[0];
        StorageVolume[]     array_of_volumes = new StorageVolume[volume_list.size()];
        int i = 0;
        for (StorageVolume volume : volume_list) {
        	if (volume == null) return new StorageVolume[0];
            array_of_volumes[i++] = volume;
        }
        return array_of_volumes;
    }

    /**
     * Takes the first external files directory, or null when there is none.
     */
    private static void _define_default_storage(Context context) {
    	String[] storages = _list_all_storages(context);
        _root_storage = (storages.length != 0 ? storages[0] : null);
	}
	
    /**
     * From KitKat on, unavailable volumes come back as null entries. These are skipped but the
     * array keeps its length, so any gaps end up as trailing nulls.
     */
    private static String[] _list_all_storages(Context context) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    		File[] storages = context.getExternalFilesDirs(null);
    		if (storages == null) return new String[0];
    		String[] result  = new String[storages.length];
    		int i = 0;
    		for (File file : storages) {
    			if (file != null) result[i++] = file.getPath();
    		}
    		return result;
    	}
    	File storage = context.getExternalFilesDir(null);
        if (storage == null) return new String[0];
		return new String[] {storage.getPath()};
	}

	/**
	 * Checks in order: folder missing, then (for synths only) no .syx or .spz files, otherwise the
	 * not-writable message prefixed with the saved folder path.
	 */
	public static String generalMessage(Context context, boolean synths) {
		String message;
		if (!doesStorageExist())
			message = context.getString(R.string.syx_dirnocfg);
		else if (synths && isStorageEmpty())
			message = context.getString(R.string.syx_dirempty);
		else
        	message =  getStorage()      +
                       ": "              +
            		   context.getString(R.string.syx_dirnowr);
		return message;
	}
	
	/**
	 * Returns a raw descriptor detached from its ParcelFileDescriptor, so the caller owns and must
	 * close it; -1 when no URI is found or opening fails. An access mode containing "w" may create
	 * a new .wav entry through getUri.
	 */
	public static int getFileDescriptor(String fileName, String access) {
		Uri uri = getUri(fileName, access);
		if (uri == null) return -1;
		ParcelFileDescriptor parcelFileDescriptor;
		try {
			parcelFileDescriptor = _resolver.
                                    openFileDescriptor(uri, access);
		} catch (FileNotFoundException e) {
			return -1;
		}
	    return parcelFileDescriptor.detachFd();
	}

    /**
     * The access mode only decides whether getUri may create a .wav entry; openOutputStream is
     * called with its default mode.
     */
    public static FileOutputStream getOutputStream(String fileName, String access) {
        Uri uri = getUri(fileName, access);
        if (uri == null) return null;
        OutputStream stream;
        try {
            stream = _resolver.openOutputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        if (!(stream instanceof FileOutputStream)) return null;
        return (FileOutputStream) stream;
    }

	/**
	 * E.g. "a.syx" gives a file URI under the data folder. "a.wav" on R and later with no entry
	 * gives null for "r" but a newly inserted entry for "wt".
	 */
	public static Uri getUri(String fileName, String access) {
		Uri fileUri = null;
		if (!fileName.toLowerCase().endsWith(".wav") || !isMedia()) {
			if (_root_storage == null) return null;
			fileUri = Uri.fromFile(new File(_root_storage + "/" + fileName));
		} else {
			if (_storage_volume == null) return null;
			fileUri = getReadURI(fileName, mimeWave);
			if (fileUri == null) {
				if (!access.contains("w")) return null;
				fileUri = makeWriteURI(fileName, mimeWave);
			}
		}
		return fileUri;
	}
	
	/**
	 * DATE_ADDED is in seconds while DATE_TAKEN is in milliseconds; the file name is used as both
	 * title and display name.
	 */
	private static ContentValues _make_wave_values(String fileName) {
	    ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.MIME_TYPE,    mimeWave);
        values.put(MediaStore.Audio.Media.DATE_ADDED,  System.currentTimeMillis() / 1000);
        values.put(MediaStore.Audio.Media.TITLE,       fileName);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Audio.Media.DATE_TAKEN,   System.currentTimeMillis());                
        // Stores under Music/com.zennonor.fm; IS_PENDING 0 makes the entry visible at once.
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC +
                                                         '/'                          +
                                                         _type);
        values.put(MediaStore.Audio.Media.IS_PENDING, 0);
        return values;
	}
	
	/**
	 * Returns a cursor positioned on its first row that the caller must close. It returns null
	 * when the query throws or returns null, or when count is not -1 and the row count differs, in
	 * which case the cursor is closed first.
	 */
	private static Cursor getCursor(Uri uri, String whereClause, String[] whereArgs, int count) {
        Cursor cursor;
        try {
        	cursor = _resolver.query(uri, columns, whereClause, whereArgs, null);
        } catch (Exception e) {
        	return null;
        }
    	if (cursor == null) return null;
    	cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	logCursor(cursor);
            cursor.moveToNext();
        }
        if (count != -1) {
        	if (cursor.getCount() != count) {
        		cursor.close();
        		return null;
        	}
        }
    	cursor.moveToFirst();
        return cursor;
	}
	
    /**
     * Two entries with the same display name give null, since exactly one row is required. The URI
     * is the collection URI with the row's _ID appended, e.g. id 42 gives the collection URI
     * followed by /42.
     */
    private static Uri getReadURI(String fileName, String mime) {
        if (fileName == null) return null;
    	String whereClause = MediaStore.Audio.Media.MIME_TYPE + " = '"  +
    			             mime                                        +
    			             "' and "                                    +
                             MediaStore.Audio.Media.DISPLAY_NAME + " = ?";
    	Cursor cursor = getCursor(_audio_content_uri, whereClause, new String[]{fileName}, 1);
    	if (cursor == null) return null;
    	logCursor(cursor);
        String id = cursor.getString(3);
    	cursor.close();
    	return ContentUris.withAppendedId(_audio_content_uri, Long.parseLong(id));
    }

	private static Uri makeWriteURI(String fileName, String mime) {
        ContentValues values = _make_wave_values(fileName);
        Uri uri;
        try {
        	uri = _resolver.insert(_audio_content_uri, values);
        } catch (Exception e) {
        	return null;
        }
        if (uri == null) return null;
        return uri;
	}

	/**
	 * index needs at least one slot. Volumes without a directory are skipped, leaving trailing
	 * nulls, and index[0] stays unchanged when no path matches _root_storage_media.
	 */
	public static String[] listAudio(Context context, int[] index) {
        // Lists the directories of all volumes and marks the selected one in index[0].
        if (isMedia()) {
            int i = 0;
        	StorageVolume[] volumes = _list_all_media(context);
        	String[] result = new String[volumes.length];
            for (StorageVolume volume : volumes) {
                 if (volume != null && volume.getDirectory() != null) {
                 	result[i] = volume.getDirectory().getPath();
                 	if (_root_storage_media != null && _root_storage_media.equals(result[i])) index[0] = i;
                 	++i;
                 }
            }
            return result;
        } else {                                        // Android lower than R
        	// Before R the choices are the external files directories instead.
        	return list(context, index);
        }
	}
	
	/**
	 * Finds the current data folder among the external files directories and returns its position
	 * in index[0]. E.g. with directories [A, B]: current B gives index 1, and current C gives [C,
	 * A, B] with index 0. A null current folder leaves the list as is with index 0.
	 */
	public static String[] list(Context context, int[] index) {
		boolean include = false;
		int                i      = 0;
		String[]           result = _list_all_storages(context);
		for (String path : result) {
		    if (path != null && path.equals(_root_storage)) {
		    	include  = true;
		    	index[0] = i;
		    	break;
		    }
		    ++i;
		}
		if (!include && _root_storage != null) {
		    String[] result1 = result;
		    result = new String[result1.length + 1];
		    index[0] = 0;
		    int        j = 1;
		    result[0] = _root_storage;
		    for (String path : result1) result[j++] = path;
		} else {
			if (i < result.length) index[0] = i;
			else                   index[0] = 0;
		}
		return result;
	}
	
	private static void logCursor(Cursor cursor) {
	}

	/**
	 * On R and later this only reselects the media volume by path (null picks the last volume) and
	 * saves nothing; before R it sets and saves the data folder without checking that it exists.
	 */
	public static void setStorage(Context context, String storage) {
		if (isMedia()) {
			_reload_default_media(context, storage);
		} else {
			_root_storage = storage;
			MyPreferences.putStorage(_root_storage);
		}
	}
	
	public static void renewStorage(Context context, String storage, String media) {
		// This is a prefix test, so a current folder lying under the given path counts as
		// unchanged and nothing is reset.
		if (_root_storage != null && _root_storage.startsWith(storage)) return;
	    MyPreferences.putMedia(media);
        MyPreferences.putStorage(storage);

	    // Rerunning setup revalidates the new paths, falling back to defaults when they do not
	    // match or are not writable.
	    activeStorage(context);
	}

}
