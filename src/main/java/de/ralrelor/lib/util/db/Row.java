/*
 * Copies one cursor row into a map from column name to string value, so it stays readable after
 * the cursor closes.
 */
package de.ralrelor.lib.util.db;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of one table row, read as text by column name.
 */
public class Row {
	private final Map<String, String> values = new HashMap<>();

	Row(Cursor cursor) {
		for (int i = 0; i < cursor.getColumnCount(); i++)
			values.put(cursor.getColumnName(i), cursor.getString(i));
	}

	/** Returns null for a column the row does not have or a null value. */
	public String getValue(String column) {
		return values.get(column);
	}

	public int getId() {
		// Integer.parseInt throws NumberFormatException when _id is absent or not a number.
		return Integer.parseInt(getValue("_id"));
	}
}
