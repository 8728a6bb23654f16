package de.ralrelor.rescuepilot;

public class Difficulty {
	
	DifficultyMode mode;

	public Difficulty(DifficultyMode mode) {
		this.mode = mode;
	}

	/**
	 * Only TRAINEE differs, with higher speed, wider range and lower gain; every other mode gets
	 * the defaults.
	 */
	public double maxSpeed() {
		switch(mode) {
		case TRAINEE:
			return 90;
		default:
			return 75;
		}		
	}

	public double gain() {
		switch(mode) {
		case TRAINEE:
			return 0.1;
		default:
			return 1;
		}		
	}

	public double bias() {
		switch(mode) {
		default:
			return 0;
		}		
	}

	public double range() {
		switch(mode) {
		case TRAINEE:
			return 60;
		default:
			return 40;
		}		
	}
}
