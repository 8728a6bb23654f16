/*
 * Uploads bitmaps as GL textures with linear filtering and clamped edges, and maps drawable
 * resource ids to the texture names loaded for them. setResources must be called before
 * loadTexture, and loadTexture and uploadBitmap need a current GL context.
 */
package de.ralrelor.rescuepilot.render;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.SparseArray;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.opengles.GL10;

public class TextureLoader {

	private static WeakReference resourcesRef;
	private static SparseArray textureIds = new SparseArray();

	public static int loadTexture(int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Keeps the bitmap at its stored pixel size instead of scaling it for screen density.
		options.inScaled = false;
		Bitmap textureBitmap = BitmapFactory.decodeResource((Resources)resourcesRef.get(), resId,options);
		int texId = uploadBitmap(textureBitmap);
		textureBitmap.recycle();
		System.gc();
		synchronized (textureIds) {
			textureIds.append(resId, texId);
		}
		return texId;
	}

	public static int uploadBitmap(Bitmap bitmap) {
		return createTexture(bitmap);
	}

	public static void setResources(Resources resources) {
		resourcesRef = new WeakReference(resources);
	}

	public static int getTextureId(int resId) {
		synchronized (textureIds) {
			// Unboxing a missing entry throws a NullPointerException when resId was never loaded.
			return (Integer) textureIds.get(resId);
		}
	}

	
	private static int createTexture(Bitmap bitmap) {
		int[] textures = new int[1];

		GLES20.glGenTextures(1, textures, 0);
		if (textures[0] != 0) {
			GLES20.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
			GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);


			GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		}
		// glGenTextures gives 0 when it cannot make a name; in that case nothing is bound or
		// uploaded before the exception.
		if (textures[0] == 0) {
			throw new RuntimeException("Error loading texture.");
		}

		return textures[0];
	}

}
