/*
 * Sets one RGBA colour for everything drawn while the node is applied, and resets the colour to
 * opaque white on restore.
 */
package de.ralrelor.rescuepilot.render2;

import javax.microedition.khronos.opengles.GL10;

public class UniformColorNode extends RenderNode {
	private float[] color;
	public UniformColorNode(float[] color) {
		this(color, null);
	}
	public UniformColorNode(float[] color, RenderNode parent) {
		super(parent);
		// Exactly four components are required; the colour is copied so the caller's array can
		// change without affecting this node.
		if (4 != color.length) 
			throw new IllegalArgumentException("Invalid call of UniformColoredRenderObject constructor");
		this.color = new float[4];
		System.arraycopy(color, 0, this.color, 0, 4);
	}
	@Override
	public void apply(GL10 gl) {
		super.apply(gl);
		gl.glColor4f(color[0], color[1], color[2], color[3]);
	}
	@Override
	public void restore(GL10 gl) {
		super.restore(gl);
		gl.glColor4f(1, 1, 1, 1);
	}
}
