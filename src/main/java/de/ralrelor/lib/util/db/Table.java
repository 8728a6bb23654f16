/*
 * Describes a table by name and column definitions; create() issues its CREATE TABLE statement and
 * subclasses supply onUpgrade.
 */
package de.ralrelor.lib.util.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * One table of a database: its name, its column names and the SQL that defines its columns.
 * Subclasses say how an older version of the table is upgraded.
 */
public abstract class Table {
	private final String name;
	private final String[] columns;
	private final String columnDefsSql;

	public Table(String name, String[] columns, String columnDefsSql) {
		this.name = name;
		this.columns = columns;
		this.columnDefsSql = columnDefsSql;
	}

	/** Creates the table in a fresh database. */
	public void create(SQLiteDatabase db) {
		// Name t with definitions "_id INTEGER PRIMARY KEY" gives CREATE TABLE t (_id INTEGER
		// PRIMARY KEY);.
		db.execSQL("CREATE TABLE " + name + " (" + columnDefsSql + ");");
	}

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
