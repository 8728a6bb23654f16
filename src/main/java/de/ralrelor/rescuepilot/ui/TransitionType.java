/*
 * Chooses which animation sequence plays, and activity changes use Exit.
 */
package de.ralrelor.rescuepilot.ui;

public enum TransitionType { 
	Enter, Exit
}
