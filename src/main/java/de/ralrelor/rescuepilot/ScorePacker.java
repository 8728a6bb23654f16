package de.ralrelor.rescuepilot;

/**
 * Stores two scores in one int: the first in the upper 16 bits,
 * the second in the lower 16 bits.
 */
public class ScorePacker {
	static int pack(int high, int low) {
		// Low must stay within 0 to 65535; pack(3, 2) gives 196610.
		return (high << 16) + low;
	}
	
	static int high(int score) {
		return score >>> 16;
	}
	
	static int low(int score) {
		return score % (1 << 16);
	}
}
