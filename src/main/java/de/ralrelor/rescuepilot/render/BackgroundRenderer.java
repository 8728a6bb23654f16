package de.ralrelor.rescuepilot.render;

import android.opengl.GLSurfaceView;

import de.ralrelor.rescuepilot.render2.RectangleObject;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer that draws the background picture in the start screen.
 *
 */
public class BackgroundRenderer implements GLSurfaceView.Renderer {
	/* Photo quad rendered in background. */ 
	private RectangleObject quad; 

	/* Texture identifier. */
	final int textureId;

	/* Initializes the background renderer. textureId is the texture identifier
	 * of the background picture. */
	public BackgroundRenderer(int textureId) {
		this.textureId = textureId;
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		/* Reset the projection matrix. */
		gl.glMatrixMode(GL10.GL_PROJECTION);
		// With an identity projection, the quad's corners at -1 and +1 line up with the clip-space
		// edges.
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	
		/* Render quad. */
		quad.draw(gl);

	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		/* Create a quad on which the picture is drawn. */
		quad = new RectangleObject(-1, +1, +1, -1);
		// GL textures belong to the context, so the picture is loaded again each time a surface is
		// created.
		quad.setTextureId(TextureLoader.loadTexture(textureId));
	}
	
}
