/*
 * Drives a fixed-rate step() on a thread it owns: start() creates the thread, loop() runs the
 * steps that are due, calls onFrame with their count and sleeps until the next deadline. The
 * volatile field thread is the only stop signal; stop() clears it, interrupts the sleep and joins.
 * released blocks every later start, so release() is final.
 */
package de.ralrelor.lib.game;

/**
 * Runs {@link #step()} every stepMs milliseconds on its own thread while it is started.
 * pause(), resume() and release() may be called repeatedly and from any thread; pause and
 * resume go through {@link #stop()} and {@link #start()}, so overrides of those see them.
 */
public abstract class GameLoop {
	/** at most this many steps are run in a row to catch up */
	private static final int MAX_CATCH_UP = 10;

	/**
	 * Time between deadlines; next advances by it after every step, so the deadlines do not drift
	 * with the time a step takes.
	 */
	private final long stepNanos;
	private final boolean catchUp;
	/**
	 * Volatile because the loop thread reads it on every pass while other threads clear it; a loop
	 * thread ends as soon as this field no longer names it.
	 */
	private volatile Thread thread;
	private boolean released;

	/**
	 * @param stepMs
	 *            the time between two steps in milliseconds
	 * @param catchUp
	 *            if true, steps missed because the thread fell behind are run at once; if false,
	 *            they are dropped
	 */
	public GameLoop(int stepMs, boolean catchUp) {
		// The long literal keeps the product from overflowing int; 20 ms gives 20000000 ns.
		this.stepNanos = stepMs * 1000000L;
		this.catchUp = catchUp;
	}

	/** advances the game by one step; runs on the loop thread */
	protected abstract void step();

	/**
	 * called on the loop thread after the steps that were due have run
	 * 
	 * @param steps
	 *            the number of steps just run
	 */
	protected void onFrame(int steps) {
	}

	/** starts the loop thread unless it is running or the loop is released */
	public synchronized void start() {
		if (thread != null || released)
			return;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				loop();
			}
		}, "GameLoop");
		thread.start();
	}

	/** stops the loop thread and waits for its current step to end */
	public synchronized void stop() {
		Thread t = thread;
		if (t == null)
			return;
		thread = null;
		t.interrupt();
		// stop() called from inside step() runs on the loop thread, and joining itself would never
		// return; the loop then ends once step returns and the condition is checked.
		if (t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				// join consumed the caller's interrupt, so the flag is set again for the caller to
				// see.
				Thread.currentThread().interrupt();
			}
		}
	}

	/** stops the loop if it is running */
	public synchronized void pause() {
		if (thread != null)
			stop();
	}

	/** starts the loop if it is not running and not released */
	public synchronized void resume() {
		if (thread == null && !released)
			start();
	}

	/** stops the loop for good */
	public synchronized void release() {
		pause();
		released = true;
	}

	private void loop() {
		long next = System.nanoTime();
		while (thread == Thread.currentThread()) {
			int steps = 0;
			// With catchUp, steps repeat while the deadline has already passed, up to
			// MAX_CATCH_UP; with 20 ms steps and the loop 50 ms late, three run in a row.
			do {
				step();
				steps++;
				next += stepNanos;
			} while (catchUp && steps < MAX_CATCH_UP && System.nanoTime() - next >= 0
					&& thread == Thread.currentThread());
			onFrame(steps);
			// A wait of zero or less means the loop is behind; if it cannot catch up further, next
			// is reset to now so the missed time is not replayed later.
			long wait = next - System.nanoTime();
			if (wait > 0) {
				try {
					// Splits the nanosecond wait into whole milliseconds and the remaining
					// nanoseconds, the two arguments Thread.sleep takes.
					Thread.sleep(wait / 1000000, (int) (wait % 1000000));
				} catch (InterruptedException e) {
					// stop() interrupts the wait; the loop condition ends the thread
				}
			} else if (!catchUp || steps == MAX_CATCH_UP) {
				// too far behind: continue from now
				next = System.nanoTime();
			}
		}
	}
}
