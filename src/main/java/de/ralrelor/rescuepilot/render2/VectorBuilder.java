/*
 * Fills a float array vertex by vertex, with a fixed vertex count and component count, checking
 * every add against both. reset chooses the layout and can reuse the existing array, and build or
 * buildShorts hand out the result once the array is completely filled.
 */
package de.ralrelor.rescuepilot.render2;

public final class VectorBuilder {
	private int vertexCount;
	private int componentsPerVertex;
	private int position;
	private float[] data = null;

	public VectorBuilder(int vertexCount, int componentsPerVertex) {
		reset(vertexCount, componentsPerVertex);
	}
	
	/**
	 * The add method used must match componentsPerVertex, e.g. addVec3 on a two-component builder
	 * fails, and no add may go past vertexCount vertices.
	 */
	private void checkComponents(int n) {
		if (componentsPerVertex != n)
			throw new IllegalArgumentException("Wrong call in VectorBuilder");
		if (position + n > componentsPerVertex * vertexCount)
			throw new IllegalStateException("End of data in VectorBuilder");
	}
	
	public VectorBuilder addVec2(float x, float y) {
		checkComponents(2);
		data[position++] = x;
		data[position++] = y;
		return this;
	}

	public VectorBuilder addVec3(float x, float y, float z) {
		checkComponents(3);
		data[position++] = x;
		data[position++] = y;
		data[position++] = z;
		return this;
	}
	
	public VectorBuilder addVec4(float x, float y, float z, float w) {
		checkComponents(4);
		data[position++] = x;
		data[position++] = y;
		data[position++] = z;
		data[position++] = w;
		return this;
	}
	
	public void reset(int vertexCount, int componentsPerVertex) {
		this.vertexCount = vertexCount;
		this.componentsPerVertex = componentsPerVertex;
		// A larger existing array is kept, so after shrinking, build can return an array longer
		// than vertexCount * componentsPerVertex.
		if (data == null || data.length < vertexCount * componentsPerVertex)
			data = new float[this.vertexCount * this.componentsPerVertex]; 
		position = 0;
	}
	
	public float[] build() {
		if (position != vertexCount * componentsPerVertex)
			throw new IllegalStateException("VectorBuilder: not enough data to build()");
		// Returns the internal array itself, so a later reset and new adds overwrite what the
		// caller holds.
		return data;
	}
	
	public short[] buildShorts() {
		if (position != vertexCount * componentsPerVertex)
			throw new IllegalStateException("VectorBuilder: not enough data to build()");
		// Each float is narrowed to a short by truncation toward zero, e.g. 2.9 becomes 2.
		short[] shorts = new short[vertexCount * componentsPerVertex];
		for (int i = 0; i < vertexCount * componentsPerVertex; i++)
			shorts[i] = (short) data[i];
		return shorts;
	}
	
	public void rewind() {
		position = 0;
	}
}
