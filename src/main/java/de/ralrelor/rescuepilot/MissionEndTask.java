/*
 * Runs on its own thread after a mission ends. It waits 200 ms, then tells the game's listener the
 * outcome.
 */
package de.ralrelor.rescuepilot;

/**
 * a worker thread for delaying the mission end effect
 */
class MissionEndTask implements Runnable {

	final HelicopterGame game;

	MissionEndTask(HelicopterGame game) {
		this.game = game;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The score is elapsed seconds plus damage percent. Exceeding the third star threshold
		// counts as failure.
		if(game.getScore()>game.level.starTimes[2])
			game.listener.onStateChange(GameState.FAILED);
		else
			game.listener.onStateChange(GameState.ACCOMPLISHED);
	}
}
