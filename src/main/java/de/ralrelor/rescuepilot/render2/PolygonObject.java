/*
 * Draws one vertex-array polygon in OpenGL ES, placed by the inherited 2D position and heading.
 * Vertex, texture coordinate and colour data are copied into native-order direct buffers when they
 * are set. draw pushes a matrix only when a translation or rotation is needed, applies either
 * colours or a texture, issues glDrawArrays, and then undoes every state it changed. A unit normal
 * is computed once from the first three vertices.
 */
package de.ralrelor.rescuepilot.render2;

import de.ralrelor.lib.util.AngleUtil;
import de.ralrelor.lib.util.Vector2;
import de.ralrelor.math.geometry.Vector3;
import de.ralrelor.rescuepilot.Motion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class PolygonObject extends Motion {
	private int drawMode;
	protected final float[] vertices;
	private FloatBuffer vertexBuffer;
	private final float[] texCoords;
	private final FloatBuffer texCoordBuffer;
	protected int textureId;
	private float[] colors;
	private FloatBuffer colorBuffer;
	private final Vector3 normal;
	
	public PolygonObject(float[] vertices, float[] texCoords) {
		this(vertices, texCoords, GL10.GL_TRIANGLE_STRIP);
	}
	public PolygonObject(float[] vertices, float[] texCoords, int drawMode) {
		// Requires at least 9 vertex floats, since the normal below reads vertices[0] through
		// vertices[8].
		super(new Vector2(0, 0), new Vector2(0, 0), 0, 0);
		this.drawMode = drawMode;
		// Vertices are copied, so later changes to the caller's array do not reach the GL buffer.
		this.vertices = new float[vertices.length];
		System.arraycopy(vertices, 0, this.vertices, 0, vertices.length);
		vertexBuffer = toFloatBuffer(this.vertices);
		
		// Texture coordinates may be null; draw then binds no texture.
		if (texCoords != null) {
			this.texCoords = new float[texCoords.length];
			System.arraycopy(texCoords, 0, this.texCoords, 0, texCoords.length);
			texCoordBuffer = toFloatBuffer(this.texCoords);
		} else {
			this.texCoords = null;
			texCoordBuffer = null;
		}
		
		textureId = 0;
		colors = null;
		colorBuffer = null;
		
		/* normal from the first two edges of the polygon */
		normal = new Vector3(0, 0, 0);
		normal.setCrossProduct(vertices[3] - vertices[0], vertices[4] - vertices[1], vertices[5] - vertices[2], 
				vertices[6] - vertices[0], vertices[7] - vertices[1], vertices[8] - vertices[2]);
		normal.normalize();
	}
	/**
	 * Direct native-order storage is what the GL pointer calls read; position is reset to 0 so GL
	 * reads from the first float.
	 */
	private static FloatBuffer toFloatBuffer(float[] vals) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(vals.length * 4);
		buffer.order(ByteOrder.nativeOrder());
		FloatBuffer floatBuffer = buffer.asFloatBuffer();
		floatBuffer.put(vals);
		floatBuffer.position(0);
		return floatBuffer;
	}
	
	public void setTextureId(int textureId) {
		this.textureId = textureId;
	}
	
	public void draw(GL10 gl) {
		boolean pushed = false;
		// The matrix is pushed only when a translation or rotation is needed, and pushed records
		// whether it has to be popped afterwards.
		if (position.length() >= 1e-12) {
			gl.glPushMatrix();
			gl.glTranslatef((float) position.getX(), (float) position.getY(), 0);
			pushed = true;
		}
		if (heading != 0) {
			if (!pushed) {
				gl.glPushMatrix();
				pushed = true;
			}
			gl.glRotatef((float) AngleUtil.toDegrees(heading), 0, 0, 1);
		}
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// Colours take precedence over texture coordinates; a four-float array is a single uniform
		// colour, and any other length is a per-vertex colour array.
		if (colors != null) {
			if (colors.length == 4) {
				gl.glColor4f(colors[0], colors[1], colors[2], colors[3]);
			} else {
				gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
				// Components per colour are derived from the array lengths, e.g. 16 colour floats
				// for 12 vertex floats (four vertices) gives 16 * 3 / 12 = 4.
				gl.glColorPointer(colors.length * 3 / vertices.length, GL10.GL_FLOAT, 0, colorBuffer);
			}
		} else if (texCoords != null) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			// Same derivation as for colours: the rectangle's 8 texture floats over 12 vertex
			// floats give 8 * 3 / 12 = 2 components.
			gl.glTexCoordPointer(texCoords.length * 3 / vertices.length, GL10.GL_FLOAT, 0, texCoordBuffer);
		}
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		// Each vertex is three floats, so 12 floats draw four vertices.
		gl.glDrawArrays(drawMode, 0, vertices.length / 3);
		if (texCoords != null) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		if (pushed)
			gl.glPopMatrix();
		// Resets the uniform colour to opaque white, or switches the colour array off, so later
		// drawing starts from the default state.
		if (colors != null) {
			if (colors.length == 4) {
				gl.glColor4f(1, 1, 1, 1);
			} else {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			}
		}
	}
	/**
	 * Copies the colours into a fresh array and buffer; they take effect on the next draw.
	 */
	public void setColors(float[] colors) {
		this.colors = new float[colors.length];
		System.arraycopy(colors, 0, this.colors, 0, colors.length);
		colorBuffer = toFloatBuffer(this.colors);
	}
}
