/*
 * Builds a SQLiteOpenHelper from a list of Table objects: on the first open each table creates
 * itself, on a version change each upgrades itself. The row helpers fetch the database on every
 * call; findRow reads just the first match into a Row, and update, insert and reset write through
 * the writable database.
 */
package de.ralrelor.lib.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * Opens a database made of the given tables, creating or upgrading each table as needed. Every
 * call asks for the database anew, so a caller may close the one it got from
 * getReadableDatabase and later calls reopen it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private final List<Table> tables;

	public DatabaseHelper(Context context, String dbName, List<Table> tables, int version) {
		// No cursor factory; version decides whether onCreate or onUpgrade runs on open.
		super(context, dbName, null, version);
		this.tables = tables;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables are created in list order, inside the open that created the database.
		for (Table table : tables)
			table.create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (Table table : tables)
			table.onUpgrade(db, oldVersion, newVersion);
	}

	/** Returns the first row matching the where clause, or null if none does. */
	public Row findRow(String table, String where) {
		return queryFirst(table, where, getReadableDatabase());
	}

	/** Like findRow, on a database the caller opened; the database stays open. */
	public Row queryFirst(String table, String where, SQLiteDatabase db) {
		// Limit "1" stops the query after the first match; where is raw SQL with no bound
		// arguments.
		Cursor cursor = db.query(table, null, where, null, null, null, null, "1");
		try {
			if (!cursor.moveToFirst())
				return null;
			return new Row(cursor);
		} finally {
			// Row copies the strings, so the cursor can close before the Row is used.
			cursor.close();
		}
	}

	public void update(String table, int id, ContentValues values) {
		// Rows are matched by their _id column, with id bound as a parameter.
		getWritableDatabase().update(table, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	public void insert(String table, ContentValues values) {
		getWritableDatabase().insert(table, null, values);
	}

	/** Deletes all rows of the table. */
	public void reset(String table) {
		// A null where clause deletes every row; the table itself remains.
		getWritableDatabase().delete(table, null, null);
	}
}
