/*
 * Draws the game world: the terrain through its own renderer, landing pads at fuel-station
 * positions, a fading shadow below the tracked offset position and the tree sprites. Each frame
 * uses depth testing for pads and trees and turns it off for the shadow. The offset inherited from
 * BaseRenderer, set through setOffset, decides where the shadow falls and how strong it is.
 * onSurfaceCreated builds the sprite and models, forwards surface creation to the terrain renderer
 * and loads their textures, so it must run before the first frame.
 */
package de.ralrelor.rescuepilot.render;

import de.ralrelor.rescuepilot.HelicopterGame;
import de.ralrelor.rescuepilot.R;
import de.ralrelor.rescuepilot.TerrainGenerator;
import de.ralrelor.rescuepilot.render2.Model;
import de.ralrelor.rescuepilot.render2.RectangleObject;
import de.ralrelor.lib.util.AngleUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws actors/geometry in the game world space.
 *
 */
public class WorldRenderer extends BaseRenderer {
	private RectangleObject treeSprite;
	private HelicopterGame state;
	TerrainRenderer terrain;
	protected Model shadowModel;
	private Model landingPadModel;
	
	public WorldRenderer(HelicopterGame state) {
		this.state = state;
		this.terrain = new TerrainRenderer(state);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		/* Draw points three pixels wide. */
		gl.glPointSize(3f);
		
		terrain.onDrawFrame(gl);
		
		gl.glEnable(GL10.GL_DEPTH_TEST);
		/* Disable depth buffer writing - the quads are static on the ground. */
		gl.glDepthMask(false);
		/* Landing pads. */
		for (double x : state.level.getTerrain().getLayer(TerrainGenerator.FUEL_STATIONS)) {
			// Lifting the pad 0.001 above the terrain height keeps it just above the ground
			// surface instead of coinciding with it.
			landingPadModel.position.set(x, state.level.getTerrainHeight(x,true, false) + 0.001);
			landingPadModel.draw(gl);
		}
		
		// Depth writes are restored before the shadow and trees, which rely on them.
		gl.glDepthMask(true);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		
		double x = offset.getX();
		double gndAt = state.level.getTerrainHeight(x, true, false);
		// Alpha falls linearly with height above ground, e.g. 0 gives 1, 0.75 gives 0.5, and from
		// 1.5 up it is 0.
		float alpha = Math.max(0, 
				Math.min(1, (float)(1.5f - offset.getY() + gndAt)/1.5f));
		/* Render nearly invisible shadow for better depth impression. */
		if (alpha > 0) {
			gl.glPushMatrix();
			gl.glTranslatef((float)x, (float)gndAt + 0.001f, 0);
			gl.glColor4f(0, 0, 0, alpha);
			// Tilts the shadow to the terrain slope under x, converted to degrees.
			gl.glRotatef((float)AngleUtil.toDegrees(state.level.getTerrainSlope(x, true, true)), 0, 0, 1);
			// The shadow shrinks as it fades, from a scale of about 0.833 at ground level to 0.5.
			gl.glScalef(0.5f + alpha/3f, 0.5f + alpha/3f, 0.5f + alpha/3f);
			shadowModel.draw(gl);
			// The colour is reset before popping because it is not part of the matrix stack.
			gl.glColor4f(1,1,1,1);
			gl.glPopMatrix();
		}
		/* Render trees. */
		/* Enable depth buffer. */
		gl.glEnable(GL10.GL_DEPTH_TEST);
		// Alpha testing with depth testing drops the sprite's transparent pixels instead of
		// letting them hide trees behind.
		gl.glEnable(GL10.GL_ALPHA_TEST);
		/* Trees. */
		for (double x2 : state.level.getTerrain().getLayer(TerrainGenerator.TREES)) {
			// Trees take their height from the terrain with different flags than the landing pads.
			treeSprite.position.set(x2, state.level.getTerrainHeight(x2, false, false));
			treeSprite.draw(gl);
		}
		gl.glDisable(GL10.GL_ALPHA_TEST);
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) { }

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// The tree sprite reaches 0.1 below its anchor and 0.6 above it, so its base sinks
		// slightly into the ground.
		treeSprite = new RectangleObject(-0.2f, 0.6f, 
				0.2f, -0.1f);
		
		/* Load landing pad model. */
		landingPadModel = new Model(new float[]{
			-0.5f, 0f, 0.5f, /* 1 */
			 0.5f, 0f, 0.5f, /* 2 */
			-0.5f, 0f, -0.5f,/* 3 */
			 0.5f, 0f, -0.5f /* 4 */
		});
		
		shadowModel = new Model(new float[]{
				-0.5f, 0f, 0.5f, /* 1 */
				0.5f, 0f, 0.5f, /* 2 */
				-0.5f, 0f, -0.5f,/* 3 */
				0.5f, 0f, -0.5f  /* 4 */
			});
		
		// Terrain surface setup runs here, before the remaining textures are loaded.
		terrain.onSurfaceCreated(gl, config);
		
		landingPadModel.setTextureId(TextureLoader.loadTexture(R.drawable.landing_pad));
		treeSprite.setTextureId(TextureLoader.loadTexture(R.drawable.tree));
		
		shadowModel.setTextureId(TextureLoader.loadTexture(R.drawable.shadow_map));
	}
	
}
