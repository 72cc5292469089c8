/*
 * Answers any URI with the one temp photo file in getFilesDir(), typed image/jpeg. openFile gives
 * a read-only descriptor and query gives the file's name and size; insert, update and delete
 * change nothing.
 */
package tr.brirovex.extras;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the app's temporary photo, kept in internal storage (getFilesDir()), to other apps
 * through CONTENT_URI, so they can read a picture the app saved without external storage.
 */
public class InternalStorageContentProvider extends ContentProvider {
	public static final String AUTHORITY = "cy.brirovex.gloriajeanscoffeesnc.internalstorage";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");
	/** The name the screens save the temporary photo under. */
	public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";

	/**
	 * Built anew on each call, so every check sees whether the file exists at that moment.
	 */
	private File file() {
		return new File(getContext().getFilesDir(), TEMP_PHOTO_FILE_NAME);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File f = file();
		// A missing photo fails the open with FileNotFoundException. The requested mode is
		// ignored, and read-only is the only access given.
		if (!f.exists()) throw new FileNotFoundException(f.getPath());
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File f = file();
		MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
		// With no photo the cursor has its two columns but no rows, so a caller gets an empty
		// result rather than a size of 0.
		if (f.exists()) c.addRow(new Object[]{f.getName(), f.length()});
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
