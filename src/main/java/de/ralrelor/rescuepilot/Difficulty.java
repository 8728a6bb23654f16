package de.ralrelor.rescuepilot;

public class Difficulty {
	
	DifficultyMode mode;

	public Difficulty(DifficultyMode mode) {
		this.mode = mode;
	}

	/**
	 * Only TRAINEE differs, with more fuel, more charges and lighter passengers; every other mode
	 * gets the defaults.
	 */
	public double getFuel() {
		switch(mode) {
		case TRAINEE:
			return 90;
		default:
			return 75;
		}		
	}

	public double getPassengerWeight() {
		switch(mode) {
		case TRAINEE:
			return 0.1;
		default:
			return 1;
		}		
	}

	public double getCrashDamage() {
		switch(mode) {
		default:
			return 0;
		}		
	}

	public double getCharges() {
		switch(mode) {
		case TRAINEE:
			return 60;
		default:
			return 40;
		}		
	}
}
