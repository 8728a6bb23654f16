/*
 * Draws strings made from a fixed glyph set as textured quads, placed by the position and heading
 * inherited from Motion. initGlyphs renders each glyph once into a bitmap and texture and records
 * a mesh and a pixel width for it in static arrays. draw then lays the glyph meshes side by side,
 * so initGlyphs must run before any label is drawn or measured.
 */
package de.ralrelor.rescuepilot.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import de.ralrelor.lib.util.AngleUtil;
import de.ralrelor.lib.util.Vector2;
import de.ralrelor.rescuepilot.Motion;
import de.ralrelor.rescuepilot.render2.RenderObject;
import de.ralrelor.rescuepilot.render2.TextureCoordNode;

import javax.microedition.khronos.opengles.GL10;

public class TextLabel extends Motion {

	private static final Rect textBounds = new Rect();
	private static final Paint paint = new Paint();
	/**
	 * These arrays are indexed by a glyph's position in the character set string and are filled by
	 * buildGlyph.
	 */
	private static final int[] glyphTextures = new int["0123456789:/().- \u21e1"
			.length()];
	private static final RenderObject[] glyphMeshes = new RenderObject["0123456789:/().- \u21e1"
			.length()];
	private static final int[] glyphWidths = new int["0123456789:/().- \u21e1"
			.length()];
	/**
	 * Height in pixels of the tallest glyph built so far; getHeight scales it.
	 */
	private static int maxHeight = 0;

	static {
		paint.setTextSize(96);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setStrokeWidth(3f);
	}

	private String text = "";
	private float scale;
	private boolean outlined;

	public TextLabel(float scale) {
		this(scale, false);
	}

	public TextLabel(float scale, boolean outlined) {
		super(new Vector2(0, 0), new Vector2(0, 0), 0f, 0);
		this.scale = scale;
		this.outlined = outlined;
	}

	/**
	 * The bitmap is as tall as the text bounds plus 2 and as wide as the advance, at least 10. The
	 * baseline sits at height - 1 - bounds.bottom so descenders fit. A white fill is drawn first,
	 * then a black stroke over it as an outline; finally the shared paint is set back to size 96
	 * and stroke 3.
	 */
	public static Bitmap renderTextBitmap(String text, float scale) {
		paint.setTextSize(96*scale);
		paint.setStrokeWidth(3f*scale);
		paint.getTextBounds(text, 0, text.length(), textBounds);
		int height = textBounds.bottom - textBounds.top + 2;
		Bitmap textBitmap = Bitmap
				.createBitmap(
						Math.max(10, (int) paint.measureText(text)),// w
						height, Bitmap.Config.ARGB_8888); // h
		Canvas canvas = new Canvas(textBitmap);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawText(text, 0, height - 1 - textBounds.bottom, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		canvas.drawText(text, 0, height - 1 - textBounds.bottom, paint);
		paint.setTextSize(96);
		paint.setStrokeWidth(3f);
		return textBitmap;
	}

	private static void buildGlyph(int i) {
		String s = "0123456789:/().- \u21e1".substring(i, i + 1);
		Bitmap bitmap = renderTextBitmap(s, 1.0f);
		int texture = TextureLoader.uploadBitmap(bitmap);
		bitmap.recycle();
		System.gc();
		glyphTextures[i] = texture;
		TextureCoordNode texcoord = new TextureCoordNode(texture,
				new float[] { 0, 1, 0, 0, 1, 1, 1, 0 });
		short[] inds = { 0, 2, 1, 1, 2, 3 };

		// The paint is back at size 96 here, which matches the bitmap rendered at scale 1.0, so
		// the quad has the bitmap's pixel size.
		paint.getTextBounds(s, 0, s.length(), textBounds);
		int height = textBounds.bottom - textBounds.top + 2;
		int width = Math.max(10, (int) paint.measureText(s));
		float[] vertices = { 0, 0, 0, 0, height, 0, width, 0, 0, width, height, 0 };

		glyphMeshes[i] = new RenderObject(vertices, inds, GL10.GL_TRIANGLES, texcoord);
		glyphWidths[i] = width;
		if (height > maxHeight) {
			maxHeight = height;
		}
	}

	public static void initGlyphs() {
		for (int i = 0; i < "0123456789:/().- \u21e1".length(); i++) {
			buildGlyph(i);
		}
	}

	public void setText(String s) {
		text = s;
	}

	public void draw(GL10 gl) {
		gl.glPushMatrix();
		gl.glTranslatef((float) position.getX(), (float) position.getY(), 0.0f);
		gl.glScalef(scale, scale, 1.0f);
		gl.glRotatef((float) AngleUtil.toDegrees(heading), 0.0f, 0.0f, 1.0f);
		for (int j = 0; j < text.length(); j++) {
			// Characters outside the glyph set are skipped and add no advance; getWidth skips them
			// the same way.
			int i = ("0123456789:/().- \u21e1"
					.indexOf(text.charAt(j)));
			if (i >= 0) {
				glyphMeshes[i].draw(gl);
				// The advance is in local units, so it is already scaled and rotated with the
				// label.
				gl.glTranslatef(glyphWidths[i], 0, 0);
			}
		}
		gl.glPopMatrix();
	}

	public int getHeight() {
		return (int) (scale * maxHeight);
	}

	public int getWidth() {
		float w = 0.0f;
		for (int i = 0; i < text.length(); i++) {
			int glyph = "0123456789:/().- \u21e1".indexOf(text.charAt(i));
			if (glyph >= 0) {
				w += glyphWidths[glyph] * scale;
			}
		}
		return (int) w;
	}

}
