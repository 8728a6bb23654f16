package de.ralrelor.rescuepilot.render;

import android.opengl.GLSurfaceView;

import de.ralrelor.lib.util.Vector2;

/* Base class for renderers that track an offset position. */
abstract public class BaseRenderer implements GLSurfaceView.Renderer {
	/**
	 * The vector is final, so setOffset overwrites its contents instead of replacing the
	 * reference.
	 */
	protected final Vector2 offset = new Vector2(0,0);
	
	/* Sets the current offset. */
	public void setOffset(Vector2 offset) {
		this.offset.set(offset);
	}
}
