package de.ralrelor.rescuepilot.render;

import android.content.res.Resources;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;

import de.ralrelor.rescuepilot.GameState;
import de.ralrelor.rescuepilot.HelicopterGame;
import de.ralrelor.rescuepilot.MissionStateHandler;
import de.ralrelor.rescuepilot.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SceneRenderer implements GLSurfaceView.Renderer {
    /* this RectF contains the relative position (as a fraction of the screen) of
    the overview map in the screen coordinates:
     - left
     - top
     - right
     - bottom
    */
    private final RectF viewportRect = new RectF(0.15f,0.95f,0.85f,0.85f);
    protected int viewWidth; //cached width and height
    protected int viewHeight;

    /**
     * Starting at Long.MAX_VALUE makes the first frame fail the check below, so no fps estimate is
     * built from a bogus interval.
     */
    private long lastFrameTime = Long.MAX_VALUE; //time of the last frame, to track the fps
    private final HelicopterGame state;
    private float tilt = 0; //horizontal camera offset, follows the velocity smoothly
    private HudRenderer instruments;
    private final GridRenderer tape;
    private final SceneRenderer2 scene;
    private MissionStateHandler navigator;
    private final BackgroundRenderer skyMap, frame;
    private boolean briefingPending = true;
    private float fadeLevel = 1.0f;


    /**
     * Construct a new SceneRenderer
     *
     * @param display the display, for the screen orientation
     * @param res     the resources object, for getting the assets
     * @param state   the state of the game, needed for all renderers
     * @param navi    a navigator to tell the activity to control Android views
     */
    public SceneRenderer(Display display, Resources res, HelicopterGame state, MissionStateHandler navi,
                         boolean showFps, boolean[] enabledInstruments, boolean transparentInstruments, boolean military) {
        this.navigator = navi;
        this.state = state;
        this.instruments = new HudRenderer(state, display, showFps, enabledInstruments, transparentInstruments, res);
        this.tape = new GridRenderer(state);
        this.scene = new SceneRenderer2(res.getAssets(), state, military);
        this.skyMap = new BackgroundRenderer(R.drawable.skymap);
        this.frame = new BackgroundRenderer(R.drawable.frame);
    }

    // Helper method to set orthographic projection: origin is in
    // lower left corner, z goes behind the screen.
    public static void setOrthoProjection(GL10 gl, float x, float y) {
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0,x,0,y, -1,100);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    public static void setPerspectiveProjection(GL10 gl, int width, int height) {
        // Projection mode, and set the camera
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        float r = (float)width/height;
        gl.glFrustumf(-r, r, -1, 1, 2.5f, 100);

        // Set ModelView.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // update the fps estimate
        long now = SystemClock.uptimeMillis();
        if (lastFrameTime <= now) {
            // Each frame adds one and divides by one plus the elapsed seconds, which settles where
            // fps equals one over the frame time: 20 ms frames give 50.
            instruments.fps = (instruments.fps + 1d) / (1 + (now - lastFrameTime) / 1000d);
        }
        lastFrameTime = now;

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        // Reset to the full screen because the previous frame left the viewport on the overview
        // rectangle.
        gl.glViewport(0, 0, viewWidth, viewHeight);
        gl.glLoadIdentity();

        // set the background
        skyMap.onDrawFrame(gl);

        // set the 3D view
        setPerspectiveProjection(gl, viewWidth, viewHeight);
        float scale = 20f;
        // Moves a twentieth of the way toward 70 times the horizontal velocity each frame: from 0
        // toward a target of 7 gives 0.35.
        tilt += (70f * (float)state.velocity.getX()-tilt)/scale;
        tilt = Math.min(5.25f, tilt); //clamp the camera offset
        tilt = Math.max(-5.25f, tilt);
        GLU.gluLookAt(gl, -tilt, 0.5f, 5f, 0f,0f,0f, 0,1,0);

        this.scene.setDetailed(true);
        this.scene.onDrawFrame(gl);
        // Drop the look-at camera so the frame overlay is not drawn through it.
        gl.glLoadIdentity();

        // Fade up/down the menu background
        if (state.paused) fadeLevel = Math.min(1f, fadeLevel+0.05f);
        else  fadeLevel = Math.max(0f, fadeLevel-0.05f);
        // The fade steps by 0.05 per frame, so a full fade takes 20 frames, and the overlay is
        // skipped once it is fully transparent.
        if (fadeLevel > 0f) {
            gl.glColor4f(1f, 1f, 1f, fadeLevel);
            frame.onDrawFrame(gl);
            // Restore opaque white so later draws are not tinted or faded.
            gl.glColor4f(1f, 1f, 1f, 1f);
        }
        // draw the instruments
        setOrthoProjection(gl, viewWidth, viewHeight);
        instruments.onDrawFrame(gl);

        // draw the overview
        int width = (int)(viewWidth*(viewportRect.right-viewportRect.left));
        int height = (int)(viewHeight*(viewportRect.top-viewportRect.bottom));
        gl.glViewport((int)(viewWidth*viewportRect.left), (int)(viewHeight*viewportRect.bottom), width, height);
        gl.glScissor((int)(viewWidth*viewportRect.left), (int)(viewHeight*viewportRect.bottom), width, height);
        gl.glEnable(GL10.GL_SCISSOR_TEST);
        // The scissor limits this clear to the overview, wiping the 3D scene and its depth so the
        // overview is not hidden behind it.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        // Drawing is kept one pixel inside, so the cleared outer ring stays as a border.
        gl.glScissor((int)(viewWidth*viewportRect.left)+1, 1+(int)(viewHeight*viewportRect.bottom), width-2, height-2);
        // One unit across and height/width units up keeps x and y units equal.
        setOrthoProjection(gl, 1, (float)height/width); //use a square projection for square tiles
        GLU.gluLookAt(gl, 0f,0f,5f, 0f,0f,0f, 0,1,0);
        gl.glTranslatef(0.5f, (float)height/width*0.9f, 0); //center horizontally, near the top of the overview
        // 33 scene units span the overview width.
        gl.glScalef(1f/33f, 1f/33f, 1f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        this.scene.setDetailed(false);
        this.scene.onDrawFrame(gl);
        // Shift up by a tenth of the overview height, expressed in scene units.
        gl.glTranslatef(0f, (float)height/width*33f*0.1f, 0);
        gl.glDisable(GL10.GL_DEPTH_TEST);

        // draw the tape
        tape.setOffsetY((float)-height/width*33f*0.5f);
        tape.onDrawFrame(gl);

        // glClear obeys the scissor, so leaving it on would confine the next frame's full-screen
        // clear to the overview.
        gl.glDisable(GL10.GL_SCISSOR_TEST);
        // Runs only once per renderer, after one frame has been drawn.
        if (briefingPending) { // after the first frame, immediately call the briefing
            briefingPending = false;
            navigator.onStateChange(GameState.BRIEFING);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.instruments.onSurfaceChanged(gl, width, height);
        this.scene.onSurfaceChanged(gl, width, height);
        this.tape.onSurfaceChanged(gl, width, height);
        this.skyMap.onSurfaceChanged(gl, width, height);
        this.frame.onSurfaceChanged(gl, width, height);
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Called when the surface is created or recreated.
     *
     * @param gl     the GL interface. Use <code>instanceof</code> to test if the interface supports GL11 or higher interfaces.
     * @param config the EGLConfig of the created surface. Can be used to create matching pbuffers.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d("Rescue Pilot", gl.glGetString(GL10.GL_VERSION));
        gl.glClearColor(0, 0, 0, 1);  // Black Background
        gl.glEnable(GL10.GL_CULL_FACE); //remove inner faces: performance gain
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        gl.glAlphaFunc(GL10.GL_GREATER,0.01f);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); //transparent background effect

        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,
                GL10.GL_NICEST);

        gl.glEnable(GL10.GL_LIGHT0);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glEnable(GL10.GL_COLOR_MATERIAL);
        // Set the ambient light of light 0 to gray.
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT,
                new float[] {0.5f, 0.5f, 0.5f, 1.0f }, 0);

        // Set the diffuse and specular light of light 0.
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE,
                new float[] {0.7f, 0.7f, 0.7f, 1.0f }, 0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR,
                new float[] {0f, 0f, 1f, 1.0f }, 0);
        // Set the position of light 0
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION,
                new float[] {-10.f, 20f, 10f, 0f}, 0);
        gl.glMaterialfv(GL10.GL_FRONT, GL10.GL_AMBIENT_AND_DIFFUSE,
                new float[] {0.5f, 0.5f, 0.5f, 1.0f }, 0);

        this.instruments.onSurfaceCreated(gl, config);
        this.scene.onSurfaceCreated(gl, config);
        this.tape.onSurfaceCreated(gl, config);
        this.skyMap.onSurfaceCreated(gl, config);
        this.frame.onSurfaceCreated(gl, config);
    }

}
