/*
 * Lists the phases of a mission, including its two outcomes.
 */
package de.ralrelor.rescuepilot;

public enum GameState {

	BRIEFING, RUNNING, FAILED, ACCOMPLISHED
	
}
