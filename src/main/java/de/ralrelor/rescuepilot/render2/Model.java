/*
 * Passes the corner coordinates to PolygonObject together with one fixed texture-coordinate table.
 */
package de.ralrelor.rescuepilot.render2;

/**
 * A textured quad given by its four corners (12 floats, triangle-strip order), mapped with the
 * same texture coordinates as RectangleObject.
 */
public class Model extends PolygonObject {
	/**
	 * One u,v pair per corner, in the order of the corners in xyz.
	 */
	private static final float[] texCoords2 = {
		0, 1, 1, 1,
		0, 0, 1, 0
	};
	public Model(float[] xyz) {
		super(xyz, texCoords2);
	}
}
