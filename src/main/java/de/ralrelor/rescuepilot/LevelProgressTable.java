/*
 * Defines the LevelProgress table, with one row per level holding a time and the progress for each
 * mode. onUpgrade adds the columns that older schema versions lack.
 */
package de.ralrelor.rescuepilot;

import android.database.sqlite.SQLiteDatabase;

import de.ralrelor.lib.util.db.Table;

public class LevelProgressTable extends Table {
	private static final String[] columns = new String[] { "_id", "level",
			"progress", "time", "progress_trainee"	};
	public static final String levelColumn = columns[1];
	public static final String progressColumn = columns[2];
	public static final String timeColumn = columns[3];
	public static final String traineeProgressColumn = columns[4];
	
	public LevelProgressTable() {
		// Both progress columns default to 0 and time defaults to Integer.MAX_VALUE, so a row
		// created with only a level reads as unplayed.
		super("LevelProgress", columns, "_id integer primary key autoincrement,"
				+ " level int not null,"
				+ " progress int not null default 0,"
				+ " time int not null default " + Integer.MAX_VALUE + ", "
				+ "progress_trainee int not null default 0");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The two checks run on their own, so a version 1 database gets the time column first and
		// then the trainee column.
		if (oldVersion < 2) {
			// add "time" column (v1 lacks this column):
			db.execSQL("ALTER TABLE LevelProgress ADD COLUMN time int not null default " + Integer.MAX_VALUE + ";");
		}
		// add column for the trainee progress
		if(oldVersion < 3) {
			db.execSQL("ALTER TABLE LevelProgress ADD COLUMN progress_trainee int not null default 0;");
		}
	}
}
