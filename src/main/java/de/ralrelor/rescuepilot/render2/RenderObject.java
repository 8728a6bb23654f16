/*
 * Holds one indexed mesh in native-order direct buffers and draws it, optionally limited to a
 * sub-range of the indices. draw runs bindVertices, drawElements and unbindVertices in that order:
 * the material chain and vertex array are set up first and torn down afterwards.
 */
package de.ralrelor.rescuepilot.render2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class RenderObject {
	/**
	 * Counts of indices skipped at the start and the end of the index buffer; both are 0 until
	 * setRange is called.
	 */
	private int startOffset, endOffset;
	protected final int vertexCount, indexCount;
	private final FloatBuffer vertexBuffer;
	private final ShortBuffer indexBuffer;
	private final int drawMode;
	private RenderNode material;
	
	public RenderObject(float[] vertices, short[] indices, int drawMode, RenderNode material) {
		vertexCount = vertices.length / 3;
		indexCount = indices.length;
		startOffset = endOffset = 0;
		this.drawMode = drawMode;
		if (vertices.length % 3 != 0)
			throw new IllegalArgumentException("Invalid call of RenderObject constructor");
		// Four bytes per float and two bytes per short give the buffer sizes.
		vertexBuffer = allocateBuffer(vertexCount * 3 * 4).asFloatBuffer();
		indexBuffer =  allocateBuffer(indexCount * 2).asShortBuffer();
		
		this.material = material;
		
		fillFloatBuffer(vertexBuffer, vertices);
		fillShortBuffer(indexBuffer, indices);
	}
	
	protected static ByteBuffer allocateBuffer(int size) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(size);
		buffer.order(ByteOrder.nativeOrder());
		return buffer;
	}
	
	protected static void fillFloatBuffer(FloatBuffer buffer, float[] values) {
		// The buffer must have been sized for exactly this many values.
		if (buffer.capacity() != values.length)
			throw new IllegalArgumentException("Invalid call of updateFloatBuffer()");
		buffer.put(values);
		buffer.position(0);
	}
	
	protected static void fillShortBuffer(ShortBuffer buffer, short[] values) {
		if (buffer.capacity() != values.length)
			throw new IllegalArgumentException("Invalid call of updateFloatBuffer()");
		buffer.put(values);
		buffer.position(0);
	}
	
	/**
	 * Bounds are clamped to 0..indexCount, and the end is stored as a count from the back.
	 * Example: with 12 indices, setRange(3, 9) gives startOffset 3 and endOffset 3, so six indices
	 * are drawn starting at index 3.
	 */
	public void setRange(int start, int end) {
		// bound check!
		start = Math.max(0, Math.min(start, indexCount));
		end = Math.max(0, Math.min(end, indexCount));
		if (start > end)
			throw new IllegalArgumentException();
		startOffset = start;
		endOffset = indexCount - end;
	}
	
	/**
	 * The index position set here is where drawElements starts reading, so this must run before
	 * drawElements.
	 */
	public void bindVertices(GL10 gl) {
		material.apply(gl);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		indexBuffer.position(startOffset);
	}
	
	public void drawElements(GL10 gl) {
		// The index count is what remains after removing both offsets.
		gl.glDrawElements(drawMode, indexCount - startOffset - endOffset, GL10.GL_UNSIGNED_SHORT, indexBuffer);
	}
	
	public void draw(GL10 gl) {
		bindVertices(gl);
		drawElements(gl);
		unbindVertices(gl);
	}
	
	public void unbindVertices(GL10 gl) {
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		material.restore(gl);
	}
}
