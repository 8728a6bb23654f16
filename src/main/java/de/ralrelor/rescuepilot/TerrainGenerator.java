/*
 * Holds a level's data as eleven numeric layers indexed by the constants and, in generate, extends
 * the height layer with seeded random lead-in and lead-out terrain. Object layers are shifted by
 * the lead-in in place so their positions still line up with the padded heights.
 */
package de.ralrelor.rescuepilot;

import java.util.Random;

public class TerrainGenerator {
	/**
	 * Every layer starts empty so getLayer returns an array before any setLayer.
	 */
	private final double[][] layers = new double[11][];
	private double maxOffset = 5.0;
	private double minOffset = -5.0;
	
	public static final int TERRAIN = 0;
	public static final int FUEL_STATIONS = 1;
	public static final int CASUALTIES = 2;
	public static final int TREES = 3;
	public static final int HOSPITALS = 4;
	public static final int RESCUE_POINTS = 5;
	public static final int FIRES = 6;
	public static final int TERRAIN_COLORS = 7;
	public static final int SIDE_COLORS = 8;
	public static final int TERRAIN_LINES = 9;
	public static final int SHIPS = 10;
	
	public TerrainGenerator() {
		for(int i = 0; i < 11; ++i)
			layers[i] = new double[0];
	}
	
	/**
	 * Changes the stored array in place, so each call to generate shifts the objects again.
	 */
	private void offsetLayer(int layer, int offset) {
		double[] field = getLayer(layer);
		
		for(int i = 0; i < field.length; ++i)
			field[i] += offset;
	}

	/**
	 * Fills field from the sample after start up to, not including, end, in either direction; each
	 * height is the previous one plus a running delta.
	 */
	private void randomWalk(double[] field, int start, int end, double width, Random rnd) {
		int x1 = start;
		int x2 = end;
		int direction;
		
		if(x1 > x2)
			direction = -1;
		else
			direction = 1;
		
		double z1 = field[x1];
		double lowerBound = z1 + minOffset;
		double upperBound = z1 + maxOffset;
		double delta = 0.0;
		
		for(int x = x1 + direction; x != x2; x += direction) {
			// Subtracting a quarter of delta pulls the slope back toward flat; e.g. width 1, a
			// draw of 0.7 and delta 0 give 0.2, raising delta to 0.1.
			double randomNumber = rnd.nextFloat() - 0.5 - delta / 4.0;
			
			// bound to the start height with minimum/maximum deltas
			if(z1 < lowerBound) {
				randomNumber += 0.5;
			}
			
			if(z1 > upperBound) {
				randomNumber -= 0.5;
			}

			delta += randomNumber * 0.5 / width;
			
			field[x] = z1 + delta;
			z1 = field[x];
		}
	}

	protected void generate(int leadIn, int leadOut, double width, int seed) {
		offsetLayer(FUEL_STATIONS, leadIn);
		offsetLayer(CASUALTIES, leadIn);
		offsetLayer(TREES, leadIn);
		offsetLayer(HOSPITALS, leadIn);
		offsetLayer(RESCUE_POINTS, leadIn);
		offsetLayer(FIRES, leadIn);
		offsetLayer(SHIPS, leadIn);
		
		double[] field = layers[TERRAIN];
		double[] newField = new double[field.length + leadIn + leadOut];
				
		System.arraycopy(field, 0, newField, leadIn, field.length);
			
		Random rnd = new Random(seed);
		
		// create lead in
		randomWalk(newField, leadIn, -1, width, rnd);
		
		// create lead out
		randomWalk(newField, field.length + leadIn - 1, field.length + leadIn + leadOut, width, rnd);
		
		layers[TERRAIN] = newField;
	}
	
	protected void setLayer(int index, double[] data) {
		layers[index] = data;
	}
	
	public double[] getLayer(int index) {
		return layers[index];
	}
}
