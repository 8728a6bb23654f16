/*
 * Loads one level from the levels XML resource into a TerrainGenerator, pads it with generated
 * terrain, and answers geometric queries on the result. load parses the matching level element
 * into layers, star times and the player start, then generates terrain, shifts the player by the
 * same lead-in and reads the stored best stars and time. getTerrainHeight and getTerrainSlope
 * interpolate the padded height samples and, when asked to snap, first check hospital roofs and
 * ship platforms through snapHeight and platformHeight. findNearestIndex is the shared scan behind
 * nearestValue and nearestShipX.
 */
package de.ralrelor.rescuepilot;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import de.ralrelor.lib.util.db.Row;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Level {
	private final TerrainGenerator terrain;
	/**
	 * Read from the player element, then shifted by the lead-in in load.
	 */
	private double playerMinX = Double.NaN;
	private double playerMaxX = Double.NaN;
	/**
	 * Indexed in the order of the objectives attributes: gold, silver, bronze.
	 */
	public int starTimes[] = new int[3];
	public int levelNumber;
	public int bestStars;
	public int descriptionId;
	/**
	 * Integer.MAX_VALUE when no progress row exists for the level.
	 */
	public int bestTime;
	
	private Level() {
		terrain = new TerrainGenerator();
	}
	
	/**
	 * Returns null when the level number is not in the XML or parsing fails; otherwise a generated
	 * level with its stored progress.
	 */
	public static Level load(Context context, int levelNumber) {
		Resources res = context.getResources();
		
		XmlResourceParser parser = res.getXml(R.xml.levels);
		
		int eventType = 0;
		Level result = null;
		
		try {
			eventType = parser.next();
			boolean inLevel = false;
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				// getName is only read in the tag branches, where the parser gives a tag name.
				String name = parser.getName();

				if(eventType == XmlPullParser.START_TAG) {
					// A level tag opens or closes capture: only children of the level whose number
					// matches are read, and any other level tag resets the flag.
					if(name.equals("level")) {
						final int[] values = parseIntAttributes(parser, "number");
						
						if(values[0] == levelNumber) {
							result = new Level();
							inLevel = true;
						} else
							inLevel = false;
					}
					
					if(inLevel) {
						if(name.equals("player")) {
							result.playerMinX = parseDouble(parser);
						} else if(name.equals("hospitals")) {
							result.terrain.setLayer(TerrainGenerator.HOSPITALS, parseDoubles(parser));
						} else if(name.equals("casualties")) {
							result.terrain.setLayer(TerrainGenerator.CASUALTIES, parseDoubles(parser));
						} else if(name.equals("fires")) {
							result.terrain.setLayer(TerrainGenerator.FIRES, parseDoubles(parser));
						} else if(name.equals("ships")) {
							result.terrain.setLayer(TerrainGenerator.SHIPS, parseDoubles(parser));
						} else if(name.equals("rescue-points")) {
							result.terrain.setLayer(TerrainGenerator.RESCUE_POINTS, parseDoubles(parser));
						} else if(name.equals("fuel-stations")) {
							result.terrain.setLayer(TerrainGenerator.FUEL_STATIONS, parseDoubles(parser));
						} else if(name.equals("terrain")) {
							result.terrain.setLayer(TerrainGenerator.TERRAIN, parseDoubles(parser));
						} else if(name.equals("trees")) {
							result.terrain.setLayer(TerrainGenerator.TREES, parseDoubles(parser));
						} else if(name.equals("terrain-colors")) {
							result.terrain.setLayer(TerrainGenerator.TERRAIN_COLORS, parseColors(parser));
						} else if(name.equals("side-colors")) {
							result.terrain.setLayer(TerrainGenerator.SIDE_COLORS, parseColors(parser));
						} else if(name.equals("terrain-lines")) {
							result.terrain.setLayer(TerrainGenerator.TERRAIN_LINES, parseDoubles(parser));
						} else if(name.equals("objectives")) {
							result.starTimes = parseIntAttributes(parser, "goldtime", "silvertime", "bronzetime");
						}					
					}
				} else if(eventType == XmlPullParser.END_TAG) {
					// Stopping at the matching level's end tag skips the rest of the file.
					if(name.equals("level") && inLevel)
						break;
				}
				
				eventType = parser.next();
			}
	
			if(result == null)
				return null;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			parser.close();
		}

		// fetch description string id
		String pkg = res.getResourcePackageName(R.string.app_name);
		result.descriptionId = res.getIdentifier("level_description" + levelNumber, "string", pkg);
		
		result.levelNumber = levelNumber;
		// The level number seeds the lead-in and lead-out walks, so a level's padding comes out
		// the same on each load.
		result.terrain.generate(300, 300, 1.0, levelNumber);
		
		// Shift the player position by the terrain lead-in
		final int leadIn = 300;
		// Must match the lead-in passed to generate above, which shifts the object layers by that
		// amount.
		result.playerMinX += leadIn;
		result.playerMaxX += leadIn;
		
		// The progress row stores best star count and best time as strings.
		Row r = AppDataManager.getInstance(context).findRow("LevelProgress", LevelProgressTable.levelColumn + " = " + levelNumber);
		if(r != null) {
			result.bestStars = Integer.parseInt(r.getValue(LevelProgressTable.progressColumn));
			result.bestTime = Integer.parseInt(r.getValue(LevelProgressTable.timeColumn));
		} else {
			result.bestStars = 0;
			result.bestTime = Integer.MAX_VALUE;
		}
		
		return result;
	}
	
	/**
	 * Reads the element's text as comma-separated doubles; an empty element yields an empty array
	 * instead of a parse error, and Double.parseDouble trims spaces, so "1, 2.5" parses too.
	 */
	private static double[] parseDoubles(XmlResourceParser parser) throws IOException, XmlPullParserException {
		String text = parser.nextText();
		
		if(text.length() != 0) {
			String[] values = text.split(",");
			
			double[] doubles = new double[values.length];
			
			for(int i = 0; i < values.length; ++i)
				doubles[i] = Double.parseDouble(values[i]);

			return doubles;
		}
		return new double[0];
	}
	
	/**
	 * Results follow the order of the requested names, not the XML order, and a requested
	 * attribute not found stays 0; e.g. asking for goldtime, silvertime, bronzetime fills indexes
	 * 0, 1, 2. Throws when the tag has fewer attributes than requested.
	 */
	private static int[] parseIntAttributes(XmlResourceParser parser, String... attributes) {
		int[] values = new int[attributes.length];
		
		if(parser.getAttributeCount() < attributes.length)
			throw new IllegalArgumentException("Error in Level.parseAttributes: not enough attributes in xml tag");
		
		for(int i = 0; i < attributes.length; ++i) {
			String name = parser.getAttributeName(i);
			
			for(int j = 0; j < attributes.length; ++j) {
				if(name.equals(attributes[j]))
					values[j] = parser.getAttributeIntValue(i, 0);
			}
		}
		
		return values;
	}
	
	/**
	 * Returns a fixed height over the first hospital whose footprint contains screenX, then over
	 * the first ship platform, and NaN when none applies; e.g. a hospital at 10 snaps x 10.5 to
	 * its terrain height plus 1.6 and x 11.0 to plus 2.4.
	 */
	private double snapHeight(double screenX) {
		for(double house : terrain.getLayer(TerrainGenerator.HOSPITALS)) {
			if(screenX < house + 0.8 && screenX > house - 0.8) {
				// snap is false here so the lookup cannot recurse into snapHeight.
				return getTerrainHeight(house, false, false) + 1.6;
			} else if(screenX >= house + 0.8 && screenX < house + 2.4)
				return getTerrainHeight(house, false, false) + 2.4; 
		}
		
		final double[] ships = terrain.getLayer(TerrainGenerator.SHIPS);
		// Ships are stored as groups of three values, and the second of each group is passed as
		// the platform's left edge.
		final int sampleCount = ships.length / 3;
		
		for(int i = 0; i < sampleCount; ++i) {
			final double value = platformHeight(ships[i * 3 + 1], screenX);
			
			if(!Double.isNaN(value)) {
				return value;
			}
		}
		
		return Double.NaN;
	}
	
	/**
	 * Like parseDoubles but each value is hex; parsing as long and narrowing to int lets
	 * eight-digit values wrap to negative ints, e.g. ff000000 becomes -16777216.
	 */
	private static double[] parseColors(XmlResourceParser parser) throws IOException, XmlPullParserException {
		String text = parser.nextText();
		
		if(text.length() != 0) {
			String[] values = text.split(",");
			
			double[] colors = new double[values.length];
			
			for(int i = 0; i < values.length; ++i)
				colors[i] = (int)Long.parseLong(values[i], 16);

			return colors;
		}
		return new double[0];
	}
	
	private static double parseDouble(XmlResourceParser parser) throws IOException, XmlPullParserException {
		return Double.parseDouble(parser.nextText());
	}
	
	public double getPlayerMinX() {
		return playerMinX;
	}

	/**
	 * Scans the ship layer from index 1 in steps of 3, the same slot snapHeight uses as the left
	 * edge, and returns that value; NaN when no ship value is found.
	 */
	public double nearestShipX(double screenX) {
		int index = findNearestIndex(screenX, TerrainGenerator.SHIPS, 3, 1);
		
		if(index == -1)
			return Double.NaN;
		else
			return terrain.getLayer(TerrainGenerator.SHIPS)[index];
	}
	
	/**
	 * NaN outside the window from 1.3 left of the platform to 4.1 right; inside, bands are checked
	 * in order, e.g. with left 0, x 1.5 gives 1.38, x 2.0 gives 1.15, x 3.3 gives 0.75 and x 0
	 * gives 0.5.
	 */
	public double platformHeight(double platformLeft, double screenX) {
		final double PLATFORM_WIDTH = 1.7;
		final double PLATFORM_HEIGHT_OFFSET = 3.47;
		final double PLATFORM_HEIGHT_OFFSET2 = 2.15;
		
		double height;
	
		if(screenX < platformLeft + 4.1 && screenX > platformLeft - 1.3) {
			if(screenX < platformLeft + PLATFORM_WIDTH && screenX > platformLeft + 1.47) {
				height = 1.38;
			} else if(screenX < platformLeft + PLATFORM_HEIGHT_OFFSET && screenX > platformLeft + 3.2) {
				height = 0.75;
			} else if(screenX < platformLeft + PLATFORM_HEIGHT_OFFSET2 && screenX > platformLeft + 1.15) {
				height = 1.15;
			} else {
				height = 0.5;
			}
		} else
			return Double.NaN;
		
		return height;
	}

	/**
	 * Nearest entry to screenX in a one-value-per-object layer, or NaN when the layer is empty or
	 * all NaN.
	 */
	public double nearestValue(double screenX, int key) {
		int index = findNearestIndex(screenX, key, 1, 0);
		
		if(index == -1)
			return Double.NaN;
		else
			return terrain.getLayer(key)[index];
	}
	
	public double getTerrainHeight(double screenX, boolean clampBelowZero, boolean snap) {
		if(snap) {
			double h = snapHeight(screenX);
			
			if(!Double.isNaN(h))
				return h;
		}
		
		final double[] z = terrain.getLayer(TerrainGenerator.TERRAIN);
		
		// Clamping keeps both indices inside the array, so positions beyond either end take the
		// edge height.
		double pos = Math.max(0, Math.min(z.length - 1, screenX));
		
		int lowerIndex = (int)Math.floor(pos);
		int upperIndex = (int)Math.ceil(pos);
		
		// Example: pos 2.25 gives indices 2 and 3 and a lower weight of 0.75, so the height is
		// 0.75 of z[2] plus 0.25 of z[3]; at a whole pos both indices match and that sample is
		// returned.
		double lowerWeight = upperIndex - pos;
		
		// linear interpolation between the neighbouring samples
		double height = (1.0 - lowerWeight) * z[upperIndex] + z[lowerIndex] * lowerWeight;
		
		if(clampBelowZero && height < 0.0)
			return 0.0;
		
		return height;
	}
	
	/**
	 * Linear scan from start in strides of step, skipping NaN; ties keep the earlier index, and -1
	 * means nothing was found.
	 */
	public int findNearestIndex(double screenX, int key, int step, int start) {
		final double[] px = terrain.getLayer(key);
		
		final int xcount = px.length;
		
		double nearestDistance = Double.POSITIVE_INFINITY;
		int nearestIndex = -1;
		
		for(int x = start; x < xcount; x += step) {
			final double value = px[x];
			if(!Double.isNaN(value)) {
				final double distance = Math.abs(value - screenX);
				if(distance < nearestDistance) {
					nearestIndex = x;
					nearestDistance = distance;
				}
			}
		}
		
		return nearestIndex;
	}

	public int getSampleCount(int key) {
		return terrain.getLayer(key).length;
	}
	
	/**
	 * Returns the angle in radians of the line between the two samples around screenX; a snapped
	 * position counts as flat, and so does one whose snapped height is below zero when clamping.
	 */
	public double getTerrainSlope(double screenX, boolean clampBelowZero, boolean snap) {
		if(snap) {
			if(!Double.isNaN(snapHeight(screenX)))
				return 0.0;
		}
		
		final double[] z = terrain.getLayer(TerrainGenerator.TERRAIN);
		
		double pos = Math.max(0, Math.min(z.length - 1, screenX));
		
		if(clampBelowZero && getTerrainHeight(pos, false, true) < 0.0) {
			return 0.0;
		}
	
		// At a whole pos both indices are equal, so the slope there is 0.
		int lowerIndex = (int)Math.floor(pos);
		int upperIndex = (int)Math.ceil(pos);
		
		double lowerHeight = z[lowerIndex];
		double upperHeight = z[upperIndex];

		double slope = Math.atan(upperHeight - lowerHeight);
		
		return slope;
	}
	
	public TerrainGenerator getTerrain() {
		return terrain;
	}
}
