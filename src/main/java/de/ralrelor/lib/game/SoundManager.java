/*
 * Loads raw resources into a SoundPool, counts loads in flight in pending and, when the last one
 * completes, calls prepare() on the clients attach() queued. sounds maps each raw id to its pool
 * sample and streams to its last playback, so adjust and stop act on one stream per sound. All
 * state is guarded by this object's lock, and released turns every later call into a no-op.
 */
package de.ralrelor.lib.game;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays short sounds from raw resources through a {@link SoundPool}. Sounds are named by their
 * raw resource id; each sound has at most one stream, the one it was last played on. After
 * {@link #release()} every call does nothing.
 */
public class SoundManager implements SoundPool.OnLoadCompleteListener {
	/**
	 * Needed by every pool.load call to reach the raw resources.
	 */
	private final Context context;
	private final SoundPool pool;
	/** raw id to sound id, for the sounds that loaded */
	private final Map<Integer, Integer> sounds = new HashMap<Integer, Integer>();
	/** raw id to the stream it was last played on */
	private final Map<Integer, Integer> streams = new HashMap<Integer, Integer>();
	/** clients waiting for the sounds to be ready */
	private final List<SoundClient> clients = new ArrayList<SoundClient>();
	/** number of sounds still loading */
	private int pending;
	private boolean released;

	@SuppressWarnings("deprecation")
	public SoundManager(Context context, int maxStreams) {
		this.context = context;
		// Up to maxStreams playbacks at once, on the music audio stream.
		pool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
		pool.setOnLoadCompleteListener(this);
	}

	/** starts loading the given raw resource */
	public synchronized void load(int rawId) {
		if (released)
			return;
		// Counted before load() so the completion callback always finds this load included in
		// pending.
		pending++;
		// The sample id is stored at once, so play() can reach it before the load has finished.
		sounds.put(rawId, pool.load(context, rawId, 1));
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// Clients are collected under the lock but notified after it, so prepare() never runs
		// while the lock is held.
		List<SoundClient> ready = new ArrayList<SoundClient>();
		synchronized (this) {
			if (released)
				return;
			// A nonzero status marks a failed load; its mapping is removed so play() ignores that
			// raw id.
			if (status != 0)
				sounds.values().remove(sampleId);
			// Failed loads count down too, so one bad resource does not keep clients waiting.
			pending--;
			if (pending == 0) {
				ready.addAll(clients);
				clients.clear();
			}
		}
		for (SoundClient c : ready)
			c.prepare();
	}

	/**
	 * lets the client know when the sounds are ready: its prepare() is called once, at once if
	 * they are ready already
	 * 
	 * @param replace
	 *            if true, clients attached before and still waiting are dropped
	 */
	public void attach(SoundClient client, boolean replace) {
		synchronized (this) {
			if (released)
				return;
			if (replace)
				clients.clear();
			// While loads are pending the client is queued; otherwise, also when nothing was ever
			// loaded, prepare() runs at once on the caller's thread after the lock is left.
			if (pending > 0) {
				clients.add(client);
				return;
			}
		}
		client.prepare();
	}

	/** true while the manager is not released and every loaded sound is ready */
	public synchronized boolean isEnabled() {
		return !released && pending == 0;
	}

	/**
	 * plays a loaded sound
	 * 
	 * @param loop
	 *            repeats the sound until it is stopped
	 * @param rate
	 *            playback rate, 1 is normal speed
	 * @param volume
	 *            0..1
	 */
	public synchronized void play(int rawId, boolean loop, float rate, float volume) {
		Integer sound = sounds.get(rawId);
		if (released || sound == null)
			return;
		// Both channels get the same volume; loop -1 repeats without end, 0 plays once.
		int stream = pool.play(sound, volume, volume, 1, loop ? -1 : 0, rate);
		// A zero stream id means the play failed; the previous stream of this sound stays
		// recorded.
		if (stream != 0)
			streams.put(rawId, stream);
	}

	/** changes rate and volume of the stream the sound was last played on */
	public synchronized void adjust(int rawId, float rate, float volume) {
		Integer stream = streams.get(rawId);
		if (released || stream == null)
			return;
		pool.setRate(stream, rate);
		pool.setVolume(stream, volume, volume);
	}

	/** stops the stream the sound was last played on */
	public synchronized void stop(int rawId) {
		// Removed before the check, so a later stop or adjust for this sound finds nothing until
		// it plays again.
		Integer stream = streams.remove(rawId);
		if (released || stream == null)
			return;
		pool.stop(stream);
	}

	public synchronized void stopAll() {
		if (released)
			return;
		// Stops only the last stream of each sound; clearing afterwards makes adjust and stop
		// no-ops until the next play.
		for (int stream : streams.values())
			pool.stop(stream);
		streams.clear();
	}

	public synchronized void pauseAll() {
		if (!released)
			pool.autoPause();
	}

	public synchronized void resumeAll() {
		if (!released)
			pool.autoResume();
	}

	/** frees the pool; the manager cannot be used afterwards */
	public synchronized void release() {
		if (released)
			return;
		// Set before the pool is freed so a late onLoadComplete, or any other call, returns early.
		released = true;
		clients.clear();
		streams.clear();
		pool.release();
	}
}
