/*
 * Receives the mission outcome, called by the mission-end task on its own thread.
 */
package de.ralrelor.rescuepilot;

public interface GameStateListener {
	void onStateChange(GameState state);
}
