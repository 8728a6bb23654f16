/*
 * Loads a Wavefront OBJ model and its material library from Android assets into a list of indexed
 * triangle meshes, one per run of faces sharing a material. loadObj streams the file line by line,
 * collecting positions, texture coordinates and normals, and addFaceVertex turns each distinct
 * v/vt/vn combination into one output vertex through a shared lookup map. When the material
 * changes, addPart turns the accumulated arrays into a RenderObject with a colour or texture node,
 * and the working lists are cleared. draw renders the parts in list order.
 */
package de.ralrelor.rescuepilot.render2;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.ralrelor.rescuepilot.render.TextureLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class ObjModel {
	protected RenderObject[] parts;
	
	/**
	 * Copies the raw list into an array, so later changes to the list do not affect the model.
	 */
	public ObjModel(ArrayList parts) {
		this.parts = new RenderObject[parts.size()];
		for (int i = 0; i < this.parts.length; i++) {
			this.parts[i] = (RenderObject) parts.get(i); 
		}
	}
	
	/**
	 * Reads n components from the space-separated tokens after the keyword, e.g. "vt 0.5 0.25"
	 * with n = 2 adds 0.5 and 0.25; tokens past n are ignored.
	 */
	private static void parseVector(ArrayList list, String line, int n) {
		String[] values = line.split(" ");
		list.add(Float.parseFloat(values[1]));
		if (n > 1) list.add(Float.parseFloat(values[2]));
		if (n > 2) list.add(Float.parseFloat(values[3]));
		if (n > 3) list.add(Float.parseFloat(values[4]));
	}
	
	private static float[] toFloatArray(ArrayList list) {
		float[] arr = new float[list.size()];
		for (int i = 0; i < arr.length; i++)
			arr[i] = (Float) list.get(i);
		return arr;
	}
	private static short[] toShortArray(ArrayList list) {
		short[] arr = new short[list.size()];
		for (int i = 0; i < arr.length; i++)
			arr[i] = (Short) list.get(i);
		return arr;
	}
	
	
	/**
	 * OBJ indices are 1-based and become 0-based here; an absent texture or normal index becomes 0
	 * but is not used because the matching flag is false. Example: "3//2" splits into "3", "" and
	 * "2", giving v = 2, no texture coordinate and vn = 1.
	 */
	private static void addFaceVertex(HashMap vertexMap,
			ArrayList indices, ArrayList vertexOut, ArrayList texCoordOut, ArrayList normalOut,
			String faceVertex, ArrayList vertices, ArrayList texCoords, ArrayList normals) {
		/* faceVertex might be of the format v/ or v// or v/t/ or v//n (v, v/vt, v/vt/vn) */
		String[] vals = faceVertex.split("/");
		boolean hasTexCoord = vals.length > 1 && vals[1].length() > 0;
		boolean hasNormal = vals.length > 2 && vals[2].length() > 0;
		short v = vals[0].length() == 0 ? 0 : (short) (Short.parseShort(vals[0]) - 1);
		short vt = hasTexCoord ?   (short) (Short.parseShort(vals[1]) - 1) : 0;
		short vn = hasNormal ?     (short) (Short.parseShort(vals[2]) - 1) : 0;
		/* the three indices packed into one map key */
		long key = (long) v + (((long) vt) << 16) + (((long) vn) << 32);
		// Key packs v into the low 16 bits, vt into the next 16 and vn from bit 32, e.g. v = 2, vt
		// = 1, vn = 0 gives 65538; an equal key reuses an existing output vertex.
		Short index = (Short) vertexMap.get(key);
		if (index == null) { /* vertex not found in map */
			// The new vertex's number is the count of positions already emitted, since every
			// output vertex adds exactly three position floats.
			index = (short) (vertexOut.size() / 3);
			vertexOut.add(vertices.get(v * 3));
			vertexOut.add(vertices.get(v * 3 + 1));
			vertexOut.add(vertices.get(v * 3 + 2));
			if (hasTexCoord) {
				texCoordOut.add(texCoords.get(vt * 2));
				texCoordOut.add(texCoords.get(vt * 2 + 1));
			}
			if (hasNormal) {
				normalOut.add(normals.get(vn * 3));
				normalOut.add(normals.get(vn * 3 + 1));
				normalOut.add(normals.get(vn * 3 + 2));
			}
			vertexMap.put(key, index);
		}
		indices.add(index);
	}
	
	/**
	 * Only the first three vertices of a face line are read, so each face contributes one triangle
	 * of three indices.
	 */
	private static void addFace(HashMap vertexMap,
			ArrayList indices, ArrayList vertexOut, ArrayList texCoordOut, ArrayList normalOut,
			String line, ArrayList vertices, ArrayList texCoords, ArrayList normals) {
		String[] faceVertices = line.split(" ");
		addFaceVertex(vertexMap, indices, vertexOut, texCoordOut, normalOut,
				faceVertices[1], vertices, texCoords, normals);
		addFaceVertex(vertexMap, indices, vertexOut, texCoordOut, normalOut,
				faceVertices[2], vertices, texCoords, normals);
		addFaceVertex(vertexMap, indices, vertexOut, texCoordOut, normalOut,
				faceVertices[3], vertices, texCoords, normals);
	}
	
	/**
	 * Converts the lists collected for one material into arrays and builds one RenderObject from
	 * them; the caller clears the lists afterwards.
	 */
	private static void addPart(ArrayList parts,
			ArrayList indices, ArrayList vertexOut, ArrayList texCoordOut, ArrayList normalOut,
			float[] material) {
		float[] vertexArray = toFloatArray(vertexOut);
		float[] texCoordArray = toFloatArray(texCoordOut);
		float[] normalArray = toFloatArray(normalOut);
		short[] indexArray = toShortArray(indices);
		NormalArrayNode normal = new NormalArrayNode(normalArray);
		RenderNode materialNode;
		// Index 0 means insertion at the front of the list, so coloured parts are drawn before the
		// textured parts that are appended after them.
		int index = 0;
		/* a textured material has NaN colour components and the texture id in the last slot;
		   textured parts are appended, coloured parts go to the front */
		if (Float.isNaN(material[0])) {
			materialNode = new TextureCoordNode((int) material[3], texCoordArray);
			index = parts.size();
		} else {
			// The normal node becomes the colour node's parent, so applying the colour also
			// enables the normal array.
			materialNode = new UniformColorNode(material, normal);
		}
		RenderObject part = new RenderObject(vertexArray, indexArray, GL10.GL_TRIANGLES, materialNode);
		parts.add(index, part);
	}
	
	/**
	 * Material and texture files are looked up relative to the OBJ file's directory, e.g.
	 * "models/heli.obj" gives the prefix "models/"; a path without a separator uses no prefix.
	 */
	public static ObjModel loadObj(AssetManager assetManager,  String path) {
		ArrayList parts = new ArrayList();
		int lastIndex = path.lastIndexOf(File.separator);
		String dirName = lastIndex == -1 ? "" : path.substring(0, lastIndex + 1);
		try {
			ArrayList vertices = new ArrayList();
			ArrayList texCoords = new ArrayList();
			ArrayList normals = new ArrayList();
			HashMap vertexMap = new HashMap();
			
			ArrayList vertexOut = new ArrayList();
			ArrayList texCoordOut = new ArrayList();
			ArrayList normalOut = new ArrayList();
			ArrayList indices = new ArrayList();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(assetManager.open(path)));
			String line;
			Map materials = null;
			String materialName = "";
			while ((line = in.readLine()) != null) {
				if (line.startsWith("#"))
					continue;
				// Prefix order matters: "vt" and "vn" must be tested before "v", because every one
				// of those lines also starts with "v".
				if (line.startsWith("mtllib")) {
					materials = loadMaterials(assetManager, dirName, line.split(" ")[1]);
				} else if (line.startsWith("vt"))
					parseVector(texCoords, line, 2);
				else if (line.startsWith("vn"))
					parseVector(normals, line, 3);
				else if (line.startsWith("v"))
					parseVector(vertices, line, 3);
				else if (line.startsWith("f"))
					addFace(vertexMap, indices, vertexOut, texCoordOut, normalOut,
							line, vertices, texCoords, normals);
				else if (line.startsWith("usemtl")) {
					String newMaterialName = line.split(" ")[1];
					// A part is flushed only when the material actually changes; repeated usemtl
					// lines with the same name keep extending the current part.
					if (materialName.length() > 0 && !materialName.equals(newMaterialName)) {
						addPart(parts, indices, vertexOut, texCoordOut, normalOut,
								(float[]) materials.get(materialName));
						vertexMap.clear();
						indices.clear();
						vertexOut.clear();
						texCoordOut.clear();
						normalOut.clear();
					}
					materialName = newMaterialName;
				}
			}
			in.close();

			// The faces after the last material switch are still pending here and form the final
			// part.
			addPart(parts, indices, vertexOut, texCoordOut, normalOut,
					(float[]) materials.get(materialName));
			
			return new ObjModel(parts);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Returns a map from material name to four floats: a diffuse RGBA colour, or three NaNs
	 * followed by the uploaded texture id.
	 */
	private static Map loadMaterials(AssetManager assetManager, String dirName, String fileName) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(assetManager.open(dirName + fileName)));
		String line;
		Map materials = new HashMap();
		String materialName = "";
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Disables density scaling, so the texture is uploaded at the image file's own pixel size.
		options.inScaled = false;
		try {
			while ((line = in.readLine()) != null) {
				if (line.startsWith("#"))
					continue;
				String[] tokens = line.split(" ");
				if (tokens[0].equals("newmtl")) {
					materialName = tokens[1];
				}
				if (tokens[0].equals("map_Kd")) {
					String textureName = tokens[1];
					InputStream texture = assetManager.open(dirName + textureName);
					Bitmap bitmap = BitmapFactory.decodeStream(texture, null, options);
					texture.close();
					// The bitmap is needed only for the upload and is recycled right after it.
					int textureId = TextureLoader.uploadBitmap(bitmap);
					bitmap.recycle();
					System.gc();
					materials.put(materialName, new float[] { Float.NaN, Float.NaN, Float.NaN, textureId });
				}
				// Kd is stored only if nothing is stored yet under that name, so a map_Kd texture
				// wins whether it comes before or after Kd.
				if (tokens[0].equals("Kd")) {
					float[] val = new float[] { Float.parseFloat(tokens[1]), Float.parseFloat(tokens[2]),
							Float.parseFloat(tokens[3]), 1 };
					if (!materials.containsKey(materialName))
						materials.put(materialName, val);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		in.close();
		return materials;
	}
	
	/**
	 * Parts are drawn in list order: the coloured parts from the front first, then the textured
	 * ones.
	 */
	public void draw(GL10 gl) {
		for (RenderObject part : parts)
			part.draw(gl);
	}
}
