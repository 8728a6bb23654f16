package de.ralrelor.lib.game;

/**
 * Is told by a {@link SoundManager} it is attached to when the loaded sounds are ready to play.
 */
public interface SoundClient {
	/** called once, when every sound loaded so far is ready */
	void prepare();
}
