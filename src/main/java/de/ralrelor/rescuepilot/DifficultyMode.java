/*
 * Lists the two play modes; Difficulty gives TRAINEE more fuel, more charges and lighter
 * passengers.
 */
package de.ralrelor.rescuepilot;

public enum DifficultyMode {
	TRAINEE, REALISTIC
}
