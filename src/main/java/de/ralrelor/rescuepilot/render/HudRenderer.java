/*
 * Draws the head-up display over the game: fuel, water and health gauges in the top-right corner,
 * the instrument dials, a timer coloured by medal thresholds, three rescue counters and an
 * optional frame rate. Each gauge first draws an empty icon tinted by a blinking warning colour,
 * then the full icon over the same rectangle with a scissor box that hides its top in proportion
 * to the missing amount. onSurfaceCreated loads textures and builds text labels, onSurfaceChanged
 * lays everything out in pixels, and onDrawFrame reads the game state each frame. The
 * InstrumentRenderer is driven through the same three calls.
 */
package de.ralrelor.rescuepilot.render;

import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;

import de.ralrelor.rescuepilot.HelicopterGame;
import de.ralrelor.rescuepilot.PlayActivity;
import de.ralrelor.rescuepilot.R;
import de.ralrelor.rescuepilot.TerrainGenerator;
import de.ralrelor.rescuepilot.render2.RectangleObject;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the overlays that indicate game-specific statistics.
 *
 */
public class HudRenderer implements GLSurfaceView.Renderer {
	/**
	 * Written from outside this class; shown with one decimal when showFps is set.
	 */
	public double fps = 0;
	
	/**
	 * Placeholder sizes that onSurfaceChanged replaces with values derived from the surface size.
	 */
	private int iconSize = 58, margin = 17;
	private HelicopterGame game;
	
	private int width, height;

	private RectangleObject heartIcon, heartEmptyIcon, fuelIcon, fuelGaugeEmpty,
			waterIcon, waterGaugeEmpty, exclamationIcon, successIcon, jumpIcon;
	
	private final float scale;
	private TextLabel timerText, fpsText;
	private TextLabel[] countTexts;
	private final InstrumentRenderer instruments;
	private final boolean showFps;

	public HudRenderer(HelicopterGame game, Display display, boolean showFps, 
			boolean[] enabledInstruments, boolean transparentInstruments, Resources resources) {
		this.showFps = showFps;
		this.game = game;
		
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Base text scale as 7% of the display height, e.g. 1080 px gives 75.6; text labels use
		// scale/96 and the instruments get 55% of it.
		scale = metrics.heightPixels * 0.07f;
		
		instruments = new InstrumentRenderer(game, scale * 0.55f, 
				enabledInstruments, transparentInstruments, resources);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		long time = SystemClock.uptimeMillis();
		// Triangle wave with a 500 ms period running from 1 down to 0 and back, e.g. time%500 of 0
		// gives 1 and 250 gives 0; it tints red only while fuel is below 10.
		float fuelBlink = Math.abs(time % 500 - 250) / 250f;
		gl.glColor4f(Math.max(0, fuelBlink * (game.fuel < 10 ? 1 : 0)), 0, 0, 1);
		fuelGaugeEmpty.draw(gl);
		if (game.hasFires()) {
			/* Water gauge. */
			gl.glColor4f(0, 0, 0, 1);
			waterGaugeEmpty.draw(gl);
		}
		// Same wave shifted by 75 ms; the factor 1 - 2*health/maxHealth is positive only below
		// half health, e.g. 25 of 100 gives 0.5, and max(0) keeps it black above half.
		float heartBlink = Math.abs(((SystemClock.uptimeMillis() - 75) % 500) - 250) / 250f;
		heartBlink *= (float)(1 - 2.0 * game.health / game.maxHealth);
		gl.glColor4f(Math.max(0, heartBlink), 0, 0, 1);
		heartEmptyIcon.draw(gl);
		
		gl.glColor4f(1, 1, 1, 1);
		/* Render fuel gauge. */
		double fuelFrac = game.fuel/game.getMaxFuel();
		// The full icon spans height-margin down to height-margin-iconSize, so this box keeps only
		// its lower fuelFrac, e.g. iconSize 58 at half fuel cuts 29 px off the top.
		gl.glScissor(0, 0, width, (int)(height-(1 - fuelFrac)*iconSize) - margin);
		gl.glEnable(GL10.GL_SCISSOR_TEST);
		fuelIcon.draw(gl);
		
		if (game.hasFires()) {
			/* Render water gauge. */
			double waterFrac = game.charges/game.getMaxCharges();
			// Same clipping one icon plus one margin lower, matching where waterIcon sits.
			gl.glScissor(0, 0, width, (int)(height - iconSize - (1 - waterFrac)*iconSize)- margin * 2);
			waterIcon.draw(gl);
		}
		
		/* Render health gauge. */
		double healthFrac = game.health/game.maxHealth;
		// Any health below full is trimmed by a further 3%, e.g. 0.99 becomes 0.9603, so a small
		// loss still shows on the heart.
		healthFrac = healthFrac == 1 ? healthFrac : healthFrac * 0.97;
		gl.glScissor(0, 0, width, (int)(height - (1 - healthFrac)*iconSize)- margin);
		heartIcon.draw(gl);
		
		// Scissoring is switched off before the instruments and texts, which must not be clipped.
		gl.glDisable(GL10.GL_SCISSOR_TEST);
		
		/* Draw instruments. */
		instruments.onDrawFrame(gl);
		
		// The score is capped at 3599 before both the colour choice and the timer text.
		long score = Math.min(3599, game.getScore());
		// This expects starTimes in ascending order: gold at or under [0], then silver, bronze,
		// and red past [2].
		if (game.level.starTimes[0]-score < 0) {
			if (game.level.starTimes[1]-score < 0) {
				if (game.level.starTimes[2]-score < 0) {
					gl.glColor4f(1f, 0, 0, 1f);
				} else {
					/* Medal Bronze (#b4781f). */
					gl.glColor4f(0.7058824f, 0.47058824f, 0.12156863f, 1f);
				}
			} else {
				/* Medal Silver (#a6a6a6). */
				gl.glColor4f(0.6509804f, 0.6509804f, 0.6509804f, 1f);
			}
		} else {
			/* Medal Gold (#fcd000). */
			gl.glColor4f(0.9882353f, 0.8156863f, 0f, 1);
		}
		// The label takes the colour set by whichever medal branch ran.
		timerText.setText(PlayActivity.formatTime(score));
		timerText.draw(gl);
		
		// Resets to white so the icons and counters are not tinted by the medal colour.
		gl.glColor4f(1,1,1,1);
		int rescued = game.rescuedCount, onBoard = game.passengers;
		// This equals the casualties minus onBoard minus rescued plus fires.size().
		int toRescue = game.level.getSampleCount(TerrainGenerator.CASUALTIES) - onBoard - rescued + game.fires.size();
		
		exclamationIcon.draw(gl);
		successIcon.draw(gl);
		jumpIcon.draw(gl);
		
		/* Render rescue count texts. */
		countTexts[0].setText("" + toRescue);
		// Shows passengers against five seats; the count turns red below when all five are taken.
		countTexts[1].setText(onBoard + "/5");
		countTexts[2].setText(rescued + "");
		countTexts[0].draw(gl);
		/* Red seat count. */
		if (onBoard == 5) {
			// White is restored right after, so the rescued counter stays white.
			gl.glColor4f(1, 0,0,1); countTexts[1].draw(gl); gl.glColor4f(1, 1,1,1);
		} else {
			countTexts[1].draw(gl);
		}
		countTexts[2].draw(gl);
		
		if (showFps) {
			// Rounds to one decimal, e.g. 28.76 becomes 287.6, rounds to 288 and shows as 28.8.
			fpsText.setText((Math.round(fps*10)/10d) + " fps");
			fpsText.draw(gl);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Sizes follow the surface, e.g. 800x480 gives iconSize 58 and margin 17, the same as the
		// field defaults.
		iconSize = (int)(width * 0.0725);
		margin = (int)(height * 0.035417);
		this.width = width;
		this.height = height;
		
		// The full icons are rebuilt on each surface change, since their pixel coordinates depend
		// on width and height.
		fuelIcon = new RectangleObject(
				this.width-iconSize, this.height-margin, 
				this.width, this.height-iconSize-margin);
		waterIcon = new RectangleObject(
				this.width-iconSize, this.height-margin*2-iconSize, 
				this.width, this.height-iconSize*2-margin*2);
		heartIcon = new RectangleObject(
				this.width-1.8f*iconSize, this.height-margin, 
				this.width-0.8f*iconSize, this.height-iconSize-margin);
		
		// Each empty gauge uses exactly the rectangle of its full icon, so the clipped full icon
		// covers it from the bottom up.
		fuelGaugeEmpty = new RectangleObject(
				this.width-iconSize, this.height-margin, 
				this.width, this.height-iconSize-margin);
		waterGaugeEmpty = new RectangleObject(
				this.width-iconSize, this.height-margin*2-iconSize, 
				this.width, this.height-iconSize*2-margin*2);
		heartEmptyIcon = new RectangleObject(
				this.width-1.8f*iconSize, this.height-margin, 
				this.width-0.8f*iconSize, this.height-iconSize-margin);
		
		// getTextureId looks up textures loaded in onSurfaceCreated, which GLSurfaceView calls
		// before onSurfaceChanged.
		heartIcon.setTextureId(TextureLoader.getTextureId(R.drawable.heart));
		fuelIcon.setTextureId(TextureLoader.getTextureId(R.drawable.fuel));
		waterIcon.setTextureId(TextureLoader.getTextureId(R.drawable.water_symbol));
		
		heartEmptyIcon.setTextureId(TextureLoader.getTextureId(R.drawable.heart_empty));
		fuelGaugeEmpty.setTextureId(TextureLoader.getTextureId(R.drawable.fuel_empty));
		waterGaugeEmpty.setTextureId(TextureLoader.getTextureId(R.drawable.fuel_empty));
	
		// The timer sits 5 px from the left and 5 px below the top edge.
		timerText.position.set(5, height - timerText.getHeight() - 5);
		
		// Counter rows step down by the text height plus 10 px, each with an icon at the left and
		// its text at x 28.
		float y = height - (timerText.getHeight() + 10) * 2;
		exclamationIcon = new RectangleObject(10, y + timerText.getHeight(), 20, y);
		countTexts[0].position.set(28, y);
		y = height - (timerText.getHeight() + 10) * 3;
		jumpIcon = new RectangleObject(5, y + timerText.getHeight(), 25, y);
		countTexts[1].position.set(28, y);
		y = height - (timerText.getHeight() + 10) * 4;
		successIcon = new RectangleObject(5, y + timerText.getHeight(), 25, y);
		countTexts[2].position.set(28, y);
		
		// A sample string sets the label width for centring, and the text is then cleared until
		// the first frame sets the real value.
		fpsText.setText("28.8");
		fpsText.position.set(this.width / 2f - fpsText.getWidth()/2f, 5);
		fpsText.setText("");
		
		jumpIcon.setTextureId(TextureLoader.getTextureId(R.drawable.jump));
		exclamationIcon.setTextureId(TextureLoader.getTextureId(R.drawable.exclamation_mark));
		successIcon.setTextureId(TextureLoader.getTextureId(R.drawable.success));
		
		// Instruments lay out after the HUD, using the same surface size.
		instruments.onSurfaceChanged(gl, width, height);
	}


	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Loaded here so the lookups in onSurfaceChanged find them.
		TextureLoader.loadTexture(R.drawable.heart);
		TextureLoader.loadTexture(R.drawable.fuel);
		TextureLoader.loadTexture(R.drawable.water_symbol);
		
		TextureLoader.loadTexture(R.drawable.heart_empty);
		TextureLoader.loadTexture(R.drawable.fuel_empty);
		
		TextureLoader.loadTexture(R.drawable.success);
		TextureLoader.loadTexture(R.drawable.jump);
		
		// Glyphs are set up before any TextLabel below is created.
		TextLabel.initGlyphs();
		timerText = new TextLabel(scale/96f);
		
		countTexts = new TextLabel[3];
		countTexts[0] = new TextLabel(scale/96f);
		countTexts[1] = new TextLabel(scale/96f);
		countTexts[2] = new TextLabel(scale/96f);
		
		// The frame-rate label is drawn at 57% of the size of the other texts.
		fpsText = new TextLabel(scale * 0.57f/96f);
	
		instruments.onSurfaceCreated(gl, config);
	}

}
