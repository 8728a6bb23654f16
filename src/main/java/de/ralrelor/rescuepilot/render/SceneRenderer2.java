/*
 * Draws the rescue helicopter scene with the OpenGL ES 1.x fixed pipeline from the HelicopterGame
 * state, in a set order: sky, terrain via WorldRenderer, casualties, hospitals, ships and their
 * smoke, fuel tanks, the helicopter, ladders, water drops, fires, dust ring, then clouds.
 * onSurfaceCreated must run before onDrawFrame, as it builds every model, quad and texture the
 * frame uses. Each frame sets the inherited camera offset from game.position and passes it to the
 * world and terrain renderers. World objects sit under a translation by minus that offset, while
 * the helicopter is drawn without it, so it stays at the view origin.
 */
package de.ralrelor.rescuepilot.render;

import android.content.res.AssetManager;

import de.ralrelor.lib.util.AngleUtil;
import de.ralrelor.lib.util.Vector2;
import de.ralrelor.rescuepilot.Asteroid;
import de.ralrelor.rescuepilot.GravityParticle;
import de.ralrelor.rescuepilot.HelicopterGame;
import de.ralrelor.rescuepilot.OscillatingBody;
import de.ralrelor.rescuepilot.R;
import de.ralrelor.rescuepilot.Ship;
import de.ralrelor.rescuepilot.TerrainGenerator;
import de.ralrelor.rescuepilot.TimedMotion;
import de.ralrelor.rescuepilot.render2.Model;
import de.ralrelor.rescuepilot.render2.ObjModel;
import de.ralrelor.rescuepilot.render2.RectangleObject;
import de.ralrelor.rescuepilot.render2.RenderObject;
import de.ralrelor.rescuepilot.render2.TextureCoordNode;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SceneRenderer2 extends BaseRenderer {
  
  private final HelicopterGame game;

  /**
   * One flat textured square, drawn twice per frame: as the main rotor and, turned upright and
   * scaled, as the tail rotor.
   */
  protected Model rotators;
  /**
   * When false, onDrawFrame skips casualties, smoke, the helicopter, ladders, drops, fires and the
   * dust ring, and draws one cloud layer instead of three.
   */
  private boolean detailed;

  protected RectangleObject ladder;

  private ObjModel helicopter;

  private ObjModel casualty;

  private ObjModel hospital;

  private ObjModel fuelTank;
  
  /**
   * Scratch buffer for applySkew, reused for every fire so no array is allocated per frame.
   */
  private float[] matrix = new float[16];

  private RenderObject fireEmitter;

  private RenderObject smoke;

  private RectangleObject water;

  private RectangleObject skyGradient;

  /**
   * Indexed by Asteroid.variant, so each variant must be in 0..3.
   */
  private RectangleObject[] clouds;

  private ObjModel ship;

  private RectangleObject dustRing;

  private AssetManager assets;

  private final WorldRenderer world;

  private final Vector2 offset2;

  /**
   * Chooses the military helicopter model in onSurfaceCreated.
   */
  private boolean military;

  public SceneRenderer2(AssetManager assets, HelicopterGame game, boolean military) {
    super();
    this.assets = assets;
    this.game = game;
    this.world = new WorldRenderer(game);
    this.detailed = true;
    this.offset2 = new Vector2(0.0, 0.0);
    this.military = military;
  }

  private void drawLadder(GL10 gl) {    
    // Nothing is drawn while the refill timer is effectively zero.
    if(game.refillTimer.value < 0.000000001) return;
    
    // The texture translation slides the ladder texture as the refill timer grows: at 0.5 the t
    // shift is 0.9 - 0.35 = 0.55, and from about 1.29 on it stays at 0. It assumes the texture
    // matrix is identity on entry, which the reset at the end keeps true.
    gl.glMatrixMode(GL10.GL_TEXTURE);
    gl.glTranslatef(0.7f, Math.max(0, 0.9f - (float)(0.7 * game.refillTimer.value)), 0.0f);
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    
    // Depth writes are off so the ladder does not hide what is drawn after it.
    gl.glDepthMask(false);
    gl.glPushMatrix();    
    gl.glTranslatef((float)offset.x, (float)offset.y + 0.08f, 0.0f);
    // The hook point moves with facing: x shift 0.03 at facing 0, -0.02 at facing 1.
    gl.glTranslatef(0.03f - 0.05f * (float)game.facing.value, 0.0f, 0.0f);

    // Rotating by the tilt, stepping down 0.08 and rotating back swings the hook point with the
    // tilt while the ladder itself still hangs straight down.
    float angle = (float)AngleUtil.toDegrees(game.tiltAngle.value);
    gl.glRotatef(angle, 0, 0, 1);
    gl.glTranslatef(0.0f, -0.08f, 0.0f);
    gl.glRotatef(-angle, 0, 0, 1);

    ladder.draw(gl);
    gl.glPopMatrix();
    gl.glDepthMask(true);
    
    // Without this reset the next texture translation would add to this one.
    gl.glMatrixMode(GL10.GL_TEXTURE);
    gl.glLoadIdentity();
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    
  }
  
  /**
   * Multiplies a column-major shear onto the current matrix: x' = x + ax*y and y' = y + ay*x. With
   * ax = 0.5, a vertex at y = 0.5 moves 0.25 in x.
   */
  private void applySkew(GL10 gl, float ax, float ay) {
    
    matrix[0] = matrix[5] = matrix[10] = matrix[15] = 1.0f;
    matrix[1] = ay;    
    matrix[3] = matrix[2] = 0.0f;
    matrix[4] = ax;
    matrix[7] = matrix[6] = 0.0f;
    matrix[9] = matrix[8] = 0.0f;
    matrix[11] = 0.0f;    
    matrix[14] = matrix[13] = matrix[12] = 0.0f;
    gl.glMultMatrixf(matrix, 0);
  }
  
  private void drawRescueLadder(GL10 gl) {
    // Same pattern as drawLadder, but driven by the settle timer; the texture shift is 1 - settle,
    // so it reaches 0 when the timer reaches 1.
    if(game.settleTimer.value < 0.000000001) return;
    
    gl.glMatrixMode(GL10.GL_TEXTURE);
    
    gl.glTranslatef(0.0f, 1.0f - (float)game.settleTimer.value, 0.0f);
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    
    gl.glDepthMask(false);
    gl.glPushMatrix();    
    gl.glTranslatef((float)offset.x, (float)offset.y, 0.0f);
    // Facing 0 gives -90 degrees and facing 1 gives 0.
    float degnick = (float)(game.facing.value - 1) * 90f;
    // avoid viewing the ladder exactly edge-on
    if(Math.abs(degnick + 90) < 5) {
      if(degnick < -90) degnick = -95; else degnick = -85;      
    }

    // The tilt rotation, the pitch about y and the counter-rotation about the facing-dependent
    // axis together keep the ladder hanging vertically in the turned frame.
    float angle = (float)AngleUtil.toDegrees(game.tiltAngle.value);
    gl.glRotatef(angle, 0, 0, 1);    
    gl.glRotatef(degnick, 0, 1, 0);       
    gl.glTranslatef(0.0f, -0.08f, 0.1f);
    // The axis turns from x at facing 0 to z at facing 1.
    float xa = (float)game.facing.value * (float)Math.PI / 2;    
    gl.glRotatef(-angle, (float)Math.cos(xa), 0, (float)Math.sin(xa));
    
    ladder.draw(gl);
    gl.glPopMatrix();
    
    gl.glDepthMask(true);
    gl.glMatrixMode(GL10.GL_TEXTURE);
    gl.glLoadIdentity();
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    
  }

  /**
   * Takes effect on the next onDrawFrame.
   */
  public void setDetailed(boolean detailed) {
    this.detailed = detailed;
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    // This push is matched by the pop after the fuel tanks, which ends the camera-translated world
    // pass.
    gl.glPushMatrix();
    
    // The position and the drops are read under the drops lock.
    synchronized (game.drops) {
      setOffset(game.position);
      
      for (GravityParticle s : game.drops.particles) {
        if(s.isFinished()) continue;
        s.setFrozen(false);
        s.setFrozen(true);
      }

    }

    // Both renderers get the offset after it has been updated, so the terrain matches this frame's
    // camera.
    world.setOffset(offset);    
    world.terrain.setOffset(offset);
    
    // Only the vertical offset applies to the sky gradient, so it follows the camera sideways. It is
    // drawn with depth test and lighting off, so everything later covers it.
    gl.glTranslatef(0.0f, (float)-offset.getY(), 0.0f);
    gl.glDisable(GL10.GL_DEPTH_TEST);
    
    gl.glDisable(GL10.GL_LIGHTING);
    skyGradient.draw(gl);
    
    // The horizontal offset comes after the sky gradient so the terrain and objects sit in world x.
    gl.glTranslatef((float)-offset.getX(), 0.0f, 0.0f);
    gl.glEnable(GL10.GL_DEPTH_TEST);    
    world.onDrawFrame(gl);
    gl.glEnable(GL10.GL_LIGHTING);
    
    // Layer entries are x positions; NaN marks an empty slot and is skipped.
    if(detailed) for(double a : game.level.getTerrain().getLayer(TerrainGenerator.CASUALTIES)) {
      if(!Double.isNaN(a)) {
        float y = (float)game.level.getTerrainHeight(a, false, true);
        gl.glPushMatrix();
        // The height is held at no less than -0.1.
        gl.glTranslatef((float)a, Math.max(-0.1f, y), 0);
        // As landedFactor goes from 0 to 1 the casualty turns up to 90 degrees toward the
        // helicopter side; with the helicopter to the right and landedFactor 0.5 that is +45.
        // Directly below it, signum is 0 and nothing turns.
        gl.glRotatef(90 * (float)game.landedFactor.value * (float)Math.signum(offset.x - a), 0.0f, 1.0f, 0.0f);                
        casualty.draw(gl);
        gl.glPopMatrix();
      }
    }

    if(detailed) synchronized(game.particles) {
      // x is where the terrain height is sampled; the model is drawn at x + y.
      for(Vector2 p : game.particles) {
        if(Double.isNaN(p.x))
          continue;
        
        float y = (float)game.level.getTerrainHeight(p.x, false, true);
        gl.glPushMatrix();
        gl.glTranslatef((float)p.x + (float)p.y, y, 0);
        gl.glRotatef(90.0f, 0.0f, 1.0f, 0.0f);                
        casualty.draw(gl);
        gl.glPopMatrix();
      }
    }

    // Alpha test stays on for the hospitals, ships and ship smoke and is turned off before the
    // fuel tanks.
    gl.glEnable(GL10.GL_ALPHA_TEST);
    for(double a : game.level.getTerrain().getLayer(TerrainGenerator.HOSPITALS)) {
      if(!Double.isNaN(a)) {
        float y = (float)game.level.getTerrainHeight(a, false, false);
        gl.glPushMatrix();
        gl.glTranslatef((float)a, y, 0.0f);                
        hospital.draw(gl);
        gl.glPopMatrix();
      }
    }

    for(OscillatingBody b : game.ships) {
      gl.glPushMatrix();
      float x = (float)b.position.x;
      gl.glTranslatef(x, 0.0f, 0.0f);
      
      // Front faces are culled only for the ship model; back-face culling is restored for
      // everything after it.
      gl.glCullFace(GL10.GL_FRONT);
      ship.draw(gl);
      gl.glCullFace(GL10.GL_BACK);
      gl.glDepthMask(false);
      // The smoke vertices are bound once and drawn per particle, then unbound.
      smoke.bindVertices(gl);
      for(TimedMotion p : b.trail.particles) {
        gl.glPushMatrix();
        // The ship's x is already applied, so trail positions are made relative to it.
        gl.glTranslatef((float)p.position.x - x, (float)p.position.y, 0.0f);        
        float degRot = (float) (p.heading * 180 / Math.PI);
        gl.glRotatef(degRot, 0, 0, 1);
        float prog = (float) p.getProgress();
        // Fades in over the first tenth of the life and out linearly: at progress 0.05 alpha is
        // min(0.95, 0.5) * 0.75 = 0.375.
        float alpha = Math.min(1.0f - prog, (float)p.getProgress() * 10f);
        gl.glColor4f(1, 1, 1, alpha * 0.75f);
        
        float scl = prog * 2.0f + 0.5f;
        gl.glTranslatef(1.58f, 1.4f, 0f);        
        gl.glScalef(scl, scl, scl);
        smoke.drawElements(gl);
        // The scale is undone before the second step so that translation is not scaled.
        gl.glScalef(1 / scl, 1 / scl, 1 / scl);
        
        gl.glTranslatef(1.6899999f, -0.61499995f, 0.0f);
        gl.glScalef(scl * 1.3f, scl * 1.3f, scl * 1.3f);
        smoke.drawElements(gl);                
        gl.glPopMatrix();            
      }        
      smoke.unbindVertices(gl);      
      gl.glDepthMask(true);
      gl.glPopMatrix();
    }
    gl.glDisable(GL10.GL_ALPHA_TEST);    
    
    for(double a : game.level.getTerrain().getLayer(TerrainGenerator.FUEL_STATIONS)) {
      if(!Double.isNaN(a)) {
        // Tanks stand 0.7 to the right of the station entry, and the height is sampled there.
        a += 0.7;
        float y = (float)game.level.getTerrainHeight(a, false, false);
        gl.glPushMatrix();
        gl.glTranslatef((float)a, y, 0.0f);
        fuelTank.draw(gl);        
        gl.glPopMatrix();
      }
    }
    gl.glPopMatrix();    

    // From here on positions are in view space, so the smoke trail subtracts the offset itself.
    if(detailed) {
      
      gl.glDepthMask(false);
      smoke.bindVertices(gl);
      
      for(TimedMotion m : game.smokeTrail.particles) {
        gl.glPushMatrix();
        
        float prg = (float)m.getProgress();
        float alpha = Math.min(1.0f - prg, 10 * prg);
        gl.glTranslatef((float)m.position.x - (float)offset.getX(), (float)m.position.y - (float)offset.getY(), 0.0f);
        
        // Puffs grow from 0.5 to 4.5 times the quad size over their life.
        float scl = 0.5f + 4.0f * prg;        
        gl.glScalef(scl, scl, scl);
        
        gl.glColor4f(0.0f, 0.0f, 0.0f, alpha);        
        smoke.drawElements(gl);
        gl.glPopMatrix();
      }
      smoke.unbindVertices(gl);
      gl.glColor4f(1, 1, 1, 1);
      gl.glDepthMask(true);
      
      gl.glPushMatrix();
      
      float angle = (float)AngleUtil.toDegrees(game.tiltAngle.value);
      gl.glRotatef(angle, 0, 0, 1);
      // Equal to the pitch used in drawRescueLadder, with the sign applied at the rotation.
      float degnick = (1-(float)(game.facing.value)) * 90.0f;
      gl.glRotatef(-degnick, 0, 1, 0);
      helicopter.draw(gl);          

      // Rotors are drawn unlit, from both sides, with transparent texels cut away.
      gl.glDisable(GL10.GL_LIGHTING);
      gl.glDisable(GL10.GL_CULL_FACE);
      gl.glEnable(GL10.GL_ALPHA_TEST);
      gl.glPushMatrix();
      // Tail rotor: moved behind the body, stood upright by the x rotation, and spun at twice the
      // main rotor's rate.
      gl.glTranslatef(-0.55f, 0.03f, 0.0f);
      gl.glRotatef(-90, 1, 0, 0);
      
      gl.glScalef(0.3f, 0.3f, 0.3f);
      gl.glRotatef(20 * game.rotorAngle, 0.0f, 1.0f, 0.0f);
      rotators.draw(gl);
      gl.glPopMatrix();
      
      // Main rotor, still in the helicopter's tilted and turned frame.
      gl.glRotatef(10 * game.rotorAngle, 0.0f, 1.0f, 0.0f);
      rotators.draw(gl);
      gl.glPopMatrix();
    }
    
    
    // The minus offset translation makes later world positions relative to the helicopter.
    gl.glPushMatrix();

    gl.glTranslatef((float)-offset.getX(), (float)-offset.getY(), 0);

    if((detailed)) {
      drawLadder(gl);
      drawRescueLadder(gl);
    }
    
    
    // Read under the drops lock, as at the start of the frame.
    if(detailed) synchronized (game.drops) { for(GravityParticle g : game.drops.particles) {
          
        if(g.isFinished()) continue;
        
        float t = (float)g.getProgress();

        gl.glPushMatrix();
        // A drop stays opaque until t = 1/3, then fades; at t = 0.5 alpha is 0.75 and scale 0.5.
        gl.glColor4f(1.0f, 1.0f, 1.0f, Math.min(1, 1.5f * (1 - t)));
        gl.glTranslatef((float)g.position.x, (float)g.position.y, 0.0f);
        gl.glScalef(Math.min(1, t), Math.min(1, t), 1.0f);
        water.draw(gl);
        gl.glPopMatrix();
      } }

    if(detailed) {
      fireEmitter.bindVertices(gl);
      for(Ship s : game.fires) {
        // Fires more than 20 units away horizontally are skipped.
        if(Math.abs(s.getPosition().x - offset.x) > 20) continue;
        gl.glPushMatrix();
        double x = s.getPosition().x;
        double y = s.getPosition().y;
        // h = ln(1 + intensity), so 0 gives 0 and about 6.39 gives 2. Alpha is held between 0.25
        // and 0.6.
        float h = (float)Math.log(1 + s.getIntensity());
        gl.glColor4f(1.0f, 1.0f, 1.0f, Math.max(0.25f, Math.min(h / 2, 0.6f)));
        double hfire = game.level.getTerrainHeight(x, false, true);
        // The fire sinks by up to 4/20 = 0.2 with its strength but never below the terrain.
        gl.glTranslatef((float)x, (float)Math.max(hfire, y - Math.min(4, h) / 20), 0.0f);
                
        // Wind leans the top of the flame sideways in proportion to its height.
        applySkew(gl, (float)s.getWindStrength(), 0.0f);
        // Only fires resting on the ground follow the slope, which getTerrainSlope gives in radians.
        if(y < hfire + 0.01) {
          gl.glRotatef((float)Math.toDegrees(game.level.getTerrainSlope(x, false, false)), 0, 0, 1);
        }
        
        // With intensity 3, h is about 1.39, so width scale 1 and height scale about 0.35.
        gl.glScalef(Math.min(1, h), h /4, 1.0f);
        fireEmitter.drawElements(gl);
        gl.glPopMatrix();      
      }
      fireEmitter.unbindVertices(gl);
      
      gl.glDepthMask(false);
      smoke.bindVertices(gl);
      for(Ship s : game.fires) {
        if(Math.abs(s.getPosition().x - offset.x) > 20) continue;
        // Smoke fades out over the last 2 units of intensity.
        float base_alpha = Math.max(0, Math.min(1.0f, (float)s.getIntensity() / 2));
        for(TimedMotion m : s.getParticles()) {
          
          gl.glPushMatrix();
          gl.glTranslatef((float)m.position.x, (float)m.position.y, 0.0f);
          float degRot = (float) (m.heading * 180 / Math.PI);
          gl.glRotatef(degRot, 0, 0, 1);
          // Each puff is capped by the fire's fading base alpha and fades in over its first tenth.
          gl.glColor4f(1, 1, 1, Math.min((1.0f - (float)m.getProgress()) * base_alpha, (float)m.getProgress() * 10f));
          smoke.drawElements(gl);
          
          gl.glPopMatrix();
        }
      }
      smoke.unbindVertices(gl);
      
      gl.glDepthMask(true);
      // Depth test is off from here on, so the dust ring and clouds are drawn over everything
      // before them.
      gl.glDisable(GL10.GL_DEPTH_TEST);
  
  
      gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
      gl.glDisable(GL10.GL_ALPHA_TEST);
      gl.glEnable(GL10.GL_CULL_FACE);
      
      
      // The ring only shows during the first 2 units of the timer.
      if(game.impactTimer.value < 2) {
        gl.glPushMatrix();        
        float e = (float)game.impactTimer.value;
        float a = e / 2;
        gl.glTranslatef((float)game.impactPoint.x, (float)game.impactPoint.y, 0.f);
        // The ring grows with the timer: at 1.5 the scale is 0.75 and alpha 0.5.
        gl.glScalef(a, a, a);
  
        // fade in during the first half, fade out during the second
        gl.glColor4f(1.0f, 1.0f, 1.0f, e > 1 ? 2 - e : e);
        dustRing.draw(gl);
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        gl.glPopMatrix();
      }
    }
    
    
    gl.glDisable(GL10.GL_DEPTH_TEST);

    
    for(Asteroid a : game.clouds) {
      gl.glPushMatrix();
      // Cloud x is taken from the offset, and y is used as it stands.
      float x = (float)a.worldPosition(offset.x);
      float y = (float)a.position.y;
      gl.glTranslatef(x, y, 1.301f);      
        
      for(int i = 0; i < (detailed ? 3 : 1); ++i) {
      
        // Brightness is 1 while the cloud is at or above the terrain there and reaches 0 when it
        // is 4 below.
        float brightness = Math.min(1, Math.max(0, (4 + y - (float)game.level.getTerrainHeight(x, false, false)) / 4));
      
        gl.glColor4f(1, 1, 1, (detailed ? 0.4f : 0.8f) * brightness);
        clouds[a.variant].draw(gl);
        // Each detailed layer sits 0.1 further back, stacking three fainter copies.
        gl.glTranslatef(0.0f, 0.0f, -0.1f);
      }
      
      gl.glColor4f(1, 1, 1, 1);
      gl.glPopMatrix();
    }

    gl.glPopMatrix();    
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {    
  }

  /**
   * Runs with a live GL context, so all textures and buffers are built here.
   */
  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {    
    // A 0.6 by 0.6 square lying flat at y = 0.13, spun about y as a rotor.
    rotators = new Model(new float[] {
        -0.3f, 0.13f,  0.3f,
         0.3f, 0.13f,  0.3f,
        -0.3f, 0.13f, -0.3f,
         0.3f, 0.13f, -0.3f
    });
    
    dustRing = new RectangleObject(-0.2f, 0.2f, 0.2f, -0.2f);
    // The ladder hangs from its hook point at y = 0 down to -0.5.
    ladder = new RectangleObject(-0.04f, 0.0f, 0.04f, -0.5f);
    // A 200 wide, 50 tall quad starting at y = 0, whose vertex colors blend from sky blue to
    // transparent.
    skyGradient = new RectangleObject(-100.0f, 50.0f, 100.0f, 0.0f);
    skyGradient.setColors(new float[] {
        0.3f, 0.75f, 1.0f, 1.0f,
        0.3f, 0.75f, 1.0f, 1.0f,
        0.0f, 0.0f, 0.0f, 0.0f,
        0.0f, 0.0f, 0.0f, 0.0f
    });
    
    rotators.setTextureId(TextureLoader.loadTexture(R.drawable.main_rotators));
    dustRing.setTextureId(TextureLoader.loadTexture(R.drawable.dustring));
    ladder.setTextureId(TextureLoader.loadTexture(R.drawable.ladder));
    
    // The world renderer sets up its own resources in the same context.
    world.onSurfaceCreated(gl, config);

    casualty = ObjModel.loadObj(assets, "models/casualty/casualty.obj");
    
    helicopter = ObjModel.loadObj(assets, military ? "models/helicopter_military/helicopter_military.obj" : "models/helicopter/helicopter.obj");

    hospital = ObjModel.loadObj(assets, "models/hospital/hospital.obj");
    
    ship = ObjModel.loadObj(assets, "models/ship/ship.obj");

    fuelTank = ObjModel.loadObj(assets, "models/fueltank/fueltank.obj");
    
    TextureCoordNode nodeFire = new TextureCoordNode(TextureLoader.loadTexture(R.drawable.fire),
        new float[] {0, 1,  1, 1,   0, 0,  1, 0});    
    
    // The flame quad's base is at y = 0, so scaling grows it upward from the ground.
    fireEmitter = new RenderObject(
        new float[] {
            -0.2f, 0.0f, 0.001f,
             0.2f, 0.0f, 0.001f,
            -0.2f, 0.5f, 0.001f,
             0.2f, 0.5f, 0.001f        
        },
        new short[] {0, 1, 2, 3}, GL10.GL_TRIANGLE_STRIP, nodeFire);
    
    water = new RectangleObject(-0.2f, 0.5f, 0.2f, 0.0f, 0.001f);
    water.setTextureId(TextureLoader.loadTexture(R.drawable.water));
        
    TextureCoordNode coord = new TextureCoordNode(TextureLoader.loadTexture(R.drawable.smoke),
        new float[] {0, 1,  1, 1,   0, 0,  1, 0});    
    
    // The smoke quad is centered on its origin, so puffs grow around their position.
    smoke = new RenderObject(
        new float[] {
            -0.2f, -0.2f, 0.001f,
             0.2f, -0.2f, 0.001f,
            -0.2f,  0.2f, 0.001f,
             0.2f,  0.2f, 0.001f        
        },
        new short[] {0, 1, 2, 3}, GL10.GL_TRIANGLE_STRIP, coord);

    
    // All four cloud quads are 4 wide, 2 tall and sit on y = 0, differing only in texture.
    clouds = new RectangleObject[4];
    clouds[0] = new RectangleObject(-2.0f, 2.0f, 2.0f, 0.0f);
    clouds[0].setTextureId(TextureLoader.loadTexture(R.drawable.clouds1));
    clouds[1] = new RectangleObject(-2.0f, 2.0f, 2.0f, 0.0f);
    clouds[1].setTextureId(TextureLoader.loadTexture(R.drawable.clouds2));
    clouds[2] = new RectangleObject(-2.0f, 2.0f, 2.0f, 0.0f);
    clouds[2].setTextureId(TextureLoader.loadTexture(R.drawable.clouds3));
    clouds[3] = new RectangleObject(-2.0f, 2.0f, 2.0f, 0.0f);
    clouds[3].setTextureId(TextureLoader.loadTexture(R.drawable.clouds4));
  }

}
