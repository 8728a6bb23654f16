/*
 * Supplies per-vertex RGBA colours to OpenGL ES as a node in a RenderNode chain: the constructor
 * copies the floats into a native-order direct buffer, and apply and restore switch the colour
 * array on and off after the parent's state.
 */
package de.ralrelor.rescuepilot.render2;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ColorArrayNode extends RenderNode {
	private FloatBuffer colorBuffer;
	public ColorArrayNode(float[] colors) {
		this(colors, null);
	}
	public ColorArrayNode(float[] colors, RenderNode parent) {
		super(parent);
		colorBuffer = RenderObject.allocateBuffer(colors.length * 4).asFloatBuffer();
		RenderObject.fillFloatBuffer(colorBuffer, colors);
	}
	@Override
	public void apply(GL10 gl) {
		super.apply(gl);
		// Four floats per vertex, tightly packed, so colors needs four entries for every vertex
		// drawn.
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
	}
	@Override
	public void restore(GL10 gl) {
		super.restore(gl);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}
}
