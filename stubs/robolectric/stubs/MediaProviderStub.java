/*
 * Backs MediaStore.Audio with an in-memory SQLite table. insert creates the file and stores its
 * path in _data. A uri ending in digits adds "_id = ?" to the selection, with the id as the last
 * argument.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * STAND-IN for the host (Robolectric lacks it): a small media provider for MediaStore.Audio.
 * Rows live in an in-memory table; each row's file is stored under the primary volume at its
 * relative path (Music/...), created on insert, opened by openFile and removed by delete.
 */
public class MediaProviderStub extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, _data TEXT,"
				+ " mime_type TEXT, title TEXT, relative_path TEXT, date_added INTEGER, datetaken INTEGER, is_pending INTEGER)");
		return true;
	}

	private static String where(Uri uri, String selection) {
		if (!isRow(uri)) return selection;
		String id = MediaStore.MediaColumns._ID + " = ?";
		return selection == null ? id : "(" + selection + ") AND " + id;
	}

	/** The selection's arguments, then the row id of a row's uri. */
	private static String[] args(Uri uri, String[] args) {
		if (!isRow(uri)) return args;
		String[] all = args == null ? new String[1] : Arrays.copyOf(args, args.length + 1);
		all[all.length - 1] = String.valueOf(ContentUris.parseId(uri));
		return all;
	}

	private static boolean isRow(Uri uri) {
		return uri.getLastPathSegment().matches("\\d+");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query("audio", projection, where(uri, selection), args(uri, args), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		File dir = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		try {
			if (!dir.isDirectory() && !dir.mkdirs() || !file.exists() && !file.createNewFile()) return null;
		} catch (IOException e) {
			return null;
		}
		ContentValues row = new ContentValues(values);
		row.put(MediaStore.MediaColumns.DATA, file.getPath());
		return ContentUris.withAppendedId(uri, db.insert("audio", null, row));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
			if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, args, null)) {
			while (c.moveToNext()) new File(c.getString(0)).delete();
		}
		return db.delete("audio", where(uri, selection), args(uri, args));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update("audio", values, where(uri, selection), args(uri, args));
	}

	@Override
	public String getType(Uri uri) {
		// Always null, where Android's media provider gives the row's MIME type.
		return null;
	}
}
