/*
 * Dialog click handler that clears the LevelProgress table through the shared database helper,
 * whichever button was clicked; Prefs serves as the Context.
 */
package de.ralrelor.rescuepilot;

import android.content.DialogInterface;

/**
* Click listener resetting the level progress.
*/
class ResetProgressListener implements DialogInterface.OnClickListener {
    final Prefs prefs;

    ResetProgressListener(Prefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        AppDataManager.getInstance(prefs).reset(
                "LevelProgress");
    }
}
