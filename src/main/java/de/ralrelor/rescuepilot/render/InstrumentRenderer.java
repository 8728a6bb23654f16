/*
 * Draws up to four round instruments, airspeed, vertical speed and two altitude dials, each with a
 * text label above it and a shared needle rotated by the instrument's current value. Labels are
 * chosen once from string resources in the constructor. onSurfaceChanged sizes the dials from the
 * surface, turns each label into a bitmap texture and tracks the tallest label. onDrawFrame places
 * each enabled dial in the next free slot, alternating between the left and right screen edges.
 * Textures are loaded in onSurfaceCreated and only looked up later, so that call must come first.
 */
package de.ralrelor.rescuepilot.render;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import de.ralrelor.rescuepilot.HelicopterGame;
import de.ralrelor.rescuepilot.R;
import de.ralrelor.rescuepilot.render2.RectangleObject;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the virtual instruments (with labels).
 *
 */
public class InstrumentRenderer implements GLSurfaceView.Renderer {
	/**
	 * Slot order for enabled dials: first left, first right, second left, second right; the sign
	 * gives the edge and the magnitude the column.
	 */
	private static final int[] ALIGNMENTS = new int[]{1,-1,2,-2};
	private final float ratio = 0.15f;
	private int width, iconSize = 0, iconMargin = 0, labelHeight;
	private final float textSize;
	
	private final HelicopterGame state;
	private final RectangleObject[] labels, gauges;
	private final boolean[] enabled;
	private final boolean transparent; 
	private final String[] labelTexts;
	
	public InstrumentRenderer (HelicopterGame state, float textSize, 
			boolean[] enabled, boolean transparent, Resources resources) {
		this.state = state;
		this.gauges = new RectangleObject[4];
		this.labels = new RectangleObject[4];
		this.textSize = textSize;
		this.labelHeight = 0;
		this.enabled = enabled;
		this.transparent = transparent;
		this.labelTexts = new String[4];
		
		final String packageName = resources.getResourcePackageName(R.string.app_name);
		// Separate ground and sea-level altitude labels are used only when both altitude dials are
		// enabled; otherwise both read as plain altitude.
		final boolean showAGL = enabled[2] && enabled[1] ;
		final int labelsIndex = 0;
		// labelTexts holds airspeed at 0, sea-level altitude at 1, ground altitude at 2 and
		// vertical speed at 3; onSurfaceChanged stores them in labels in a different order.
		labelTexts[labelsIndex + 0] = resources.getString(resources.getIdentifier("airspeed", "string", packageName));
		labelTexts[labelsIndex + 3] = resources.getString(resources.getIdentifier("vario", "string", packageName));
		labelTexts[labelsIndex + 2] = resources.getString(resources.getIdentifier(showAGL ? "altgnd" : "altitude", "string", packageName));
		labelTexts[labelsIndex + 1] = resources.getString(resources.getIdentifier(showAGL ? "altmsl" : "altitude", "string", packageName));
	}

	/* Creates an instrument gauge icon. */
	private RectangleObject createIcon(int iconResourceId) {
		// iconSize/2 is integer division, so an odd size loses a pixel, e.g. 97 gives a 96-pixel
		// square centred on the origin.
		RectangleObject icon = new RectangleObject(
				-iconSize / 2, iconSize / 2, iconSize / 2, -iconSize / 2);
		icon.setTextureId(TextureLoader.getTextureId(iconResourceId));
		return icon;
	}
	
	/* Creates an instrument label with the given text. */
	private RectangleObject createLabel(String text) {
		// The label's top edge is at 0 and it hangs down by the bitmap height, centred
		// horizontally; labelHeight grows to the tallest label built so far.
		Bitmap textBitmap = TextLabel.renderTextBitmap(text, textSize/96f);
		RectangleObject textObject = new RectangleObject(-textBitmap.getWidth()/2f, 0, textBitmap.getWidth()/2f, -textBitmap.getHeight());
		labelHeight = Math.max(labelHeight, textBitmap.getHeight());
		// The bitmap is recycled only after upload, since the texture now holds its pixels.
		int textureId = TextureLoader.uploadBitmap(textBitmap);
		textBitmap.recycle(); textBitmap = null; System.gc();
		textObject.setTextureId(textureId);
		return textObject;
	}
	
	/* Draw a dial with a certain label and rotation. The alignment indicates
	 * whether the gauge is drawn from the left or the right screen's edge. */
	private void drawDial (RectangleObject gauge, RectangleObject label, float rot, GL10 gl, int alignment) {
		gl.glPushMatrix();
		
		float iconOffsetX = iconMargin * (alignment < 0 ? -1 : 1);
		// With iconSize 120 and iconMargin 17, slot 1 centres at 77 and slot 2 at 197; slot -1
		// centres at -17-180 plus width+120, i.e. 723 on an 800 px wide surface.
		float iconCenterX = iconOffsetX + (alignment - 1 + 0.5f) * iconSize;
		// Raising by labelHeight puts the bottom of the tallest label at y 0, so every dial shares
		// one text line.
		gl.glTranslatef(iconCenterX + (alignment < 0 ? width + iconSize: 0), labelHeight, 0);
		
		/* Draw label with its baseline being at 0. */
		label.draw(gl);
		
		/* Draw icon. */
		gl.glTranslatef(0, -labelHeight, 0);
		// The dial centre sits one margin plus half an icon above the bottom edge, clear of the
		// label.
		gl.glTranslatef(0, iconMargin + 0.5f * iconSize, 0);
		gauge.draw(gl);
		/* Draw needle rotated by the given value. */
		gl.glRotatef(rot, 0, 0, -1);
		// One needle sprite serves every dial, drawn over the dial face after the rotation.
		gauges[3].draw(gl);
		// Popping restores the matrix, so each dial starts from the same origin.
		gl.glPopMatrix();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Transparency dims all dials to 70% alpha, and full white is restored afterwards so later
		// drawing is not affected.
		if (transparent) gl.glColor4f(1f, 1f, 1f, 0.7f);
		// off counts only the dials drawn, so a disabled dial leaves no gap in the slot order.
		int off = 0;
		// Airspeed dial with the airspeed label.
		if (enabled[0]) { drawDial (gauges[0], labels[2], (float)state.instruments.gauges[0].value, gl, ALIGNMENTS[off++]); }
		// Vertical-speed dial with its label.
		if (enabled[3]) { drawDial (gauges[2], labels[3], (float)state.instruments.gauges[3].value, gl, ALIGNMENTS[off++]); }
		// Both altitude dials share the altitude face; this one uses the sea-level label and the
		// next the ground label.
		if (enabled[1]) { drawDial (gauges[1], labels[0], (float)state.instruments.gauges[1].value, gl, ALIGNMENTS[off++]); }
		if (enabled[2]) { drawDial (gauges[1], labels[1], (float)state.instruments.gauges[2].value, gl, ALIGNMENTS[off++]); }
		if (transparent) gl.glColor4f(1f, 1f, 1f, 1f);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		// E.g. an 800x480 surface gives iconSize 120 and iconMargin 16 (16.8 truncated).
		iconSize = (int)(width * ratio);
		iconMargin = (int)(height * 0.035);
		
		/* Create texture gauges. */
		gauges[0] = createIcon(R.drawable.indicator_airspeed);
		gauges[1] = createIcon(R.drawable.indicator_altitude); 
		gauges[2] = createIcon(R.drawable.indicator_vario);
		gauges[3] = createIcon(R.drawable.indicator_needle);
		
		/* Create texts. */
		labels[0] = createLabel(labelTexts[1]);
		labels[1] = createLabel(labelTexts[2]);
		labels[2] = createLabel(labelTexts[0]);
		labels[3] = createLabel(labelTexts[3]);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		/* Load textures. */
		TextureLoader.loadTexture(R.drawable.indicator_airspeed);
		TextureLoader.loadTexture(R.drawable.indicator_altitude);
		TextureLoader.loadTexture(R.drawable.indicator_vario);
		TextureLoader.loadTexture(R.drawable.indicator_needle);
	}

}
