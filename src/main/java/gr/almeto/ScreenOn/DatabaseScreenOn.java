/*
 * Keeps the set of checked list keys in a one-column SQLite table, and the column's primary key
 * stores each key once. Callers must call open() first: it fills the shared db field that every
 * insert, delete and query below uses, and that field is null until then. close() comes from
 * SQLiteOpenHelper.
 */
package gr.almeto.ScreenOn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The checked keys of the list: a condition's label or an app's package name, each stored once.
 */
public class DatabaseScreenOn extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "screenon.db";
	private static final String TABLE = "titles";
	private static final String KEY_TITLE = "title";
	private SQLiteDatabase db;

	public DatabaseScreenOn(Context context) {
		// Schema version 1 with the default cursor factory, so onCreate runs only when the
		// database file does not exist yet.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_TITLE + " TEXT PRIMARY KEY)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void open() {
		db = getWritableDatabase();
	}

	public void insertTitle(String title) {
		ContentValues values = new ContentValues();
		values.put(KEY_TITLE, title);
		// CONFLICT_IGNORE turns a second insert of a stored key into a no-op instead of an error,
		// so checking a row twice keeps one entry.
		db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void deleteTitle(String title) {
		db.delete(TABLE, KEY_TITLE + " = ?", new String[] {title});
	}

	public void deleteALLTitles() {
		// A null where clause deletes every row.
		db.delete(TABLE, null, null);
	}

	/** Whether the key is stored. */
	public boolean getSpecificApplicationsName(String title) {
		Cursor cursor = db.query(TABLE, null, KEY_TITLE + " = ?", new String[] {title}, null, null, null);
		try {
			// The primary key caps the count at one, so this is true exactly when the key is
			// stored.
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	public ArrayList<String> getAllApplicationsNames() {
		ArrayList<String> titles = new ArrayList<String>();
		Cursor cursor = db.query(TABLE, new String[] {KEY_TITLE}, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				titles.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return titles;
	}
}
