/*
 * Draws markers for level objects read from terrain layers: fuel stations, rescue points, ships,
 * casualties and fires. Each frame first draws a fixed black triangle, then shifts the view by a
 * vertical offset and by the negated game position. Markers are then placed at each layer sample's
 * x, clamped to a band around the game position, and all at the position's y, so objects beyond
 * the band sit at its edge. onSurfaceCreated has to run before onDrawFrame, since it builds the
 * mesh and sprites that drawing uses.
 */
package de.ralrelor.rescuepilot.render;

import android.opengl.GLSurfaceView;

import de.ralrelor.rescuepilot.HelicopterGame;
import de.ralrelor.rescuepilot.R;
import de.ralrelor.rescuepilot.TerrainGenerator;
import de.ralrelor.rescuepilot.render2.RectangleObject;
import de.ralrelor.rescuepilot.render2.RenderObject;
import de.ralrelor.rescuepilot.render2.UniformColorNode;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws markers for level objects, clamped to a range around a reference position.
 *
 */
public class GridRenderer implements GLSurfaceView.Renderer {	
	private HelicopterGame state;
	private RectangleObject fuelSprite, arrowSprite, exclamationSprite;
	private RenderObject triangleMesh;
	private float offsetY;
	
	public GridRenderer(HelicopterGame state) {
		this.state = state;
	} 
	
	/**
	 * Clamps to position x ± 15.51; a position at 100 gives a range of 84.49..115.51.
	 */
	private double clampX(double x) {
		return Math.min(Math.max(x, state.position.getX() - 15.51), 
				state.position.getX() + 15.51);
	}
	
	private void drawAt(GL10 gl, RectangleObject rect, double x, double y) {
		// The same rectangle is moved and redrawn for every marker, so one sprite object serves
		// all markers of its kind.
		rect.position.set(x,y);
		rect.draw(gl);
	}
	
	/**
	 * Walks the samples from offset in steps of incrementBy; NaN entries are skipped, so a layer
	 * may mark empty slots with NaN.
	 */
	private void drawSamples (GL10 gl, double[] samples, RectangleObject rect, int incrementBy, int offset) {
		for (int i = offset; i < samples.length; i+=incrementBy) {
			if (!Double.isNaN(samples[i])) {
				drawAt(gl, rect, clampX(samples[i]), state.position.getY());
			}
		}
	}
	
	/* Vertical camera offset. */
	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		// Drawn before the translations below, so the triangle stays in the frame that was current
		// on entry.
		triangleMesh.draw(gl); 	
		
		// Neither translation is undone in this method; both compose with whatever modelview
		// matrix is current.
		gl.glTranslatef(0, offsetY, 0);
		gl.glTranslatef((float)-state.position.getX(), (float)-state.position.getY(), 0);
		/* Draw landing pads with the fuel icon. */
		drawSamples(gl, state.level.getTerrain().getLayer(TerrainGenerator.FUEL_STATIONS), fuelSprite, 1, 0);
		
		/* Draw arrow markers. */
		drawSamples(gl, state.level.getTerrain().getLayer(TerrainGenerator.RESCUE_POINTS), arrowSprite, 1, 0);
		// Ships are read with stride 3 starting at index 1, so only entries 1, 4, 7 and so on
		// become markers.
		drawSamples(gl, state.level.getTerrain().getLayer(TerrainGenerator.SHIPS), arrowSprite, 3, 1);
		
		drawSamples(gl, state.level.getTerrain().getLayer(TerrainGenerator.CASUALTIES), exclamationSprite, 1, 0);
		drawSamples(gl, state.level.getTerrain().getLayer(TerrainGenerator.FIRES), exclamationSprite, 1, 0);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A black downward-pointing triangle, one unit wide, with its tip half a unit below the
		// origin.
		triangleMesh = new RenderObject(new float[]{
				-0.5f, 0.0f, 0.0f,
				0.0f, -0.5f, 0.0f,
				0.5f, 0.0f,  0.0f}, new short[]{0, 1, 2}, GL10.GL_TRIANGLES,
				new UniformColorNode(new float[]{0,0,0,1f}));
		
		// The exclamation sprite is narrower (0.54 wide) than the fuel and arrow sprites (1.4
		// wide); all three are 1.4 tall.
		exclamationSprite = new RectangleObject(-0.27f, 0.7f, 0.27f, -0.7f);
		fuelSprite = new RectangleObject(-0.7f, 0.7f, 0.7f, -0.7f);
		arrowSprite = new RectangleObject(-0.7f, 0.7f, 0.7f, -0.7f);
		
		exclamationSprite.setTextureId(TextureLoader.loadTexture(R.drawable.exclamation_mark));
		fuelSprite.setTextureId(TextureLoader.loadTexture(R.drawable.fuel));
		arrowSprite.setTextureId(TextureLoader.loadTexture(R.drawable.green_arrow));		
	}
}
