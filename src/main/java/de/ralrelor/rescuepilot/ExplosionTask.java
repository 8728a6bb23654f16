/*
 * Sleeps a second on its own thread, then reports GameState.FAILED through the game's listener.
 */
package de.ralrelor.rescuepilot;

/**
 * a worker thread for delaying the mission failure after the helicopter was destroyed
 */
class ExplosionTask implements Runnable {

	final HelicopterGame game;

	ExplosionTask(HelicopterGame game) {
		this.game = game;
	}

	/**
	 * Waits 1000 ms, so the explosion can be seen and heard, then reports FAILED.
	 */
	@Override
	public void run() {
		// An interrupt cuts the wait short, but FAILED is still reported.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Called on this worker thread, not on the thread that started the task.
		game.listener.onStateChange(GameState.FAILED);
	}
}
