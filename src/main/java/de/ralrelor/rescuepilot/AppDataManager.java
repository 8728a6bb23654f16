/*
 * Lazily creates one shared DatabaseHelper for the RescuePilot database, version 3, holding only
 * the LevelProgress table. Callers must go through getInstance, whose lock keeps concurrent first
 * calls from building two helpers.
 */
package de.ralrelor.rescuepilot;

import android.content.Context;

import de.ralrelor.lib.util.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class AppDataManager {
    static DatabaseHelper instance;

    public static synchronized DatabaseHelper getInstance(
            Context context) {
        if (instance==null) {
            // The helper is built from the application context rather than the caller's, so a
            // short-lived context is not kept alive by the static field.
            init(context.getApplicationContext());
        }
        return instance;
    }

    private static void init(Context context) {
        instance = createManager(context);
    }

    private static DatabaseHelper createManager(Context context) {
        List tables = new ArrayList<>();
        tables.add(new LevelProgressTable());
        return new DatabaseHelper(context, "RescuePilot", tables, 3);
    }
}
