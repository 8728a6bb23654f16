/*
 * Builds an axis-aligned rectangle at depth z as a four-vertex triangle strip whose texture
 * coordinates map the full texture, with the (0,1) coordinate at the x0, y1 corner.
 */
package de.ralrelor.rescuepilot.render2;

public class RectangleObject extends PolygonObject {
	private static final float[] texCoords2 = {
		0, 1, 1, 1,
		0, 0, 1, 0
	};
	private final float width;
	public RectangleObject(float x0, float y0, float x1, float y1) {
		this(x0, y0, x1, y1, 0);
	}
	public RectangleObject(float x0, float y0, float x1, float y1, float z) {
		super(rectangleVertices(x0, y0, x1, y1, z), texCoords2);
		width = x1 - x0;
	}
	/**
	 * Vertex order top-left, top-right, bottom-left, bottom-right forms two triangles in strip
	 * mode.
	 */
	private static float[] rectangleVertices(float x0, float y0, float x1, float y1, float z) {
		return new float[] {
			x0, y1, z,
			x1, y1, z,
			x0, y0, z,
			x1, y0, z
		};
	}
}
