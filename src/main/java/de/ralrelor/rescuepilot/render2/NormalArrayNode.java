/*
 * Supplies per-vertex normals to OpenGL ES as a RenderNode: the constructor copies the floats into
 * a native-order direct buffer, and apply and restore enable and disable the normal array after
 * delegating to the parent.
 */
package de.ralrelor.rescuepilot.render2;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class NormalArrayNode extends RenderNode {
	private FloatBuffer normalBuffer;
	public NormalArrayNode(float[] normals) {
		this(normals, null);
	}
	public NormalArrayNode(float[] normals, RenderNode parent) {
		super(parent);
		normalBuffer = RenderObject.allocateBuffer(normals.length * 4).asFloatBuffer();
		RenderObject.fillFloatBuffer(normalBuffer, normals);
	}
	@Override
	public void apply(GL10 gl) {
		super.apply(gl);
		// Normals are always three floats each, tightly packed, so normals needs three entries per
		// vertex drawn.
		gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
	}
	@Override
	public void restore(GL10 gl) {
		super.restore(gl);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
	}
}
