/*
 * Base of a chain of GL state nodes; apply and restore delegate to the parent before the
 * subclass's own work.
 */
package de.ralrelor.rescuepilot.render2;

import javax.microedition.khronos.opengles.GL10;

public class RenderNode {
	private RenderNode parent;
	
	public RenderNode(RenderNode parent) {
		this.parent = parent;
	}
	
	void apply(GL10 gl) {
		if (parent != null)
			parent.apply(gl);
	}
	void restore(GL10 gl) {
		if (parent != null)
			parent.restore(gl);
	}
}
