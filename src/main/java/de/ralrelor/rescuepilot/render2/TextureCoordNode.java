/*
 * Binds a 2D texture together with its per-vertex texture coordinates as a RenderNode: the
 * constructor copies the coordinates into a direct buffer, apply points GL at them and binds the
 * texture after the parent's state, and restore unbinds the texture and disables the coordinate
 * array.
 */
package de.ralrelor.rescuepilot.render2;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TextureCoordNode extends RenderNode {
	private final FloatBuffer texCoordBuffer;
	private int textureId;
	public TextureCoordNode(int textureId, float[] texCoords) {
		this(textureId, texCoords, null);
	}
	public TextureCoordNode(int textureId, float[] texCoords, RenderNode parent) {
		super(parent);
		this.textureId = textureId;
		texCoordBuffer = RenderObject.allocateBuffer(texCoords.length * 4).asFloatBuffer();
		RenderObject.fillFloatBuffer(texCoordBuffer, texCoords);
	}
	@Override
	public void apply(GL10 gl) {
		super.apply(gl);
		// Two floats per vertex, tightly packed.
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
	}
	@Override
	public void restore(GL10 gl) {
		super.restore(gl);
		// Binding texture 0 leaves no texture bound for drawing that follows.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
}
