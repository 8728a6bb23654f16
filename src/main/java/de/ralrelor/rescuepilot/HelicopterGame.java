package de.ralrelor.rescuepilot;

import android.os.Vibrator;
import android.util.Log;

import de.ralrelor.lib.util.AngleUtil;
import de.ralrelor.lib.game.GameLoop;
import de.ralrelor.lib.game.SoundClient;
import de.ralrelor.lib.game.SoundManager;
import de.ralrelor.lib.util.Vector2;
import de.ralrelor.lib.game.anim.LinearValue;
import de.ralrelor.lib.game.anim.SpringValue;
import de.ralrelor.rescuepilot.flight.Helicopter;

import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A simple helicopter simulation.
 */
public class HelicopterGame extends GameLoop implements
		SoundClient {

	/** the maximum tilt angle */
	private static final double MAX_TILT = AngleUtil.toRadians(45);
	/** true while the low fuel alarm is playing */
	private boolean alarmPlaying = false;
	
	/**
	 * Hard mode doubles health, fuel tank and charges, and multiplies thrust and fuel burn by
	 * 1.25.
	 */
	private final boolean hardMode;

	private Vibrator vibrator;

	/**
	 * -1 means dropping is off. 0 releases a charge on the next updateDrop, which then counts down
	 * so drops fall every 15 ticks.
	 */
	private int dropTimer = -1;

	/**
	 * allows to notify state changes (accomplished or failed) in a generic way
	 */
	GameStateListener listener;
	
	/**
	 * is the game temporarily paused?
	 */
	public boolean paused;
	/**
	 * a generic Cooldown timer for the game 
	 */
	private int cooldown;
	private SoundManager sound;
	private final Vector2 workVector;
	/**
	 * if true, the engine sound is no longer updated (crashed or paused in flight)
	 */
	private boolean crashed;
	/** the target value for the rotor speed */
	private float targetThrottle;
	/** the actual rotor speed in degrees per tick */
	public float rotorSpeed;

	/**
	 * reference to the Level currently being played
	 */
	public final Level level;

	/**
	 * the published position of the helicopter, copied from the simulated position every tick
	 */
	public final Vector2 position;
	/**
	 * x and y position of the helicopter
	 */
	private final Vector2 heliPosition;
	/**
	 * the current velocity vector of the helicopter
	 */
	public final Vector2 velocity;
	/**
	 * signed acceleration due to the rotor force.
	 */
	public double thrust;
	/**
	 * the signed tilt angle in radians. 0 means level
	 */
	public SpringValue tiltAngle;
	/**
	 * the rotor angle in degrees 0..360
	 */
	public float rotorAngle;
	/**
	 * contains the point where the last crash occured for particle simulation
	 */
	public final Vector2 impactPoint;
	/**
	 * runs from 0 to 2 after each hit against terrain, for the impact ring
	 */
	public final LinearValue impactTimer;

	/**
	 * fills while the helicopter hovers above a survivor in the water; the survivor
	 * is picked up once it is full
	 */
	public final LinearValue settleTimer;
	
	/**
	 * rises while the drop charges are refilled above the water
	 */
	public final LinearValue refillTimer;
	
	/**
	 * true while the helicopter is flying
	 */
	private boolean airborne;

	/**
	 * the initial health; doubled in hard mode
	 */
	public int maxHealth;
	/**
	 * amount of integrity. This value is set to maxHealth when the game starts and is decreased
	 * with every collision. when health expires the game is crashed.
	 */
	public double health;
	/** when set to true, the helicopter levels out automatically */
	private boolean autoLevel;
	/**
	 * the number of picked up passengers ranging from 0 to 5.
	 */
	public int passengers;
	/** the number of landed (or rescued) passengers */
	public int rescuedCount;
	/** the time since mission start in milliseconds */
	public long elapsedMs;
	/**
	 * a vector used as temporary object
	 */
	private final Vector2 tempVector;
	/** follows the horizontal velocity, used for the pose of the helicopter body */
	public SpringValue facing;
	/** moves towards 1 while landed and towards 0 while airborne */
	public SpringValue landedFactor;
	/**
	 * contains the difficulty level of the game, which determines all factors
	 * like damage, max fuel
	 */
	final Difficulty difficulty;
	/**
	 * current fuel level 0..maxFuel
	 */
	public double fuel;
	/**
	 * current number of drop charges 0..maxCharges
	 */
	public double charges;
	/**
	 * contains all fires that are not yet put out.
	 */
	public final ConcurrentLinkedQueue<Ship> fires;
	/**
	 * all falling drop loads
	 */
	public final ParticleSystem drops;
	/** clouds in the background */
	public final Asteroid[] clouds;
	/** trail emitted at the helicopter; its interval depends on the damage */
	public final TrailEmitter smokeTrail;
	
	public final HudInstruments instruments;
	
	public final OscillatingBody[] ships;

	private final double fuelBurnRate;
	private LinearValue walkSpeed;

	public final Helicopter collider;
	
	public final Vector2[] particles = new Vector2[5];

	/**
	 * creates a new game instance with default parameters
	 * 
	 * @param l
	 *            the level to play
	 */
	public HelicopterGame(Vibrator vib, GameStateListener listener, Level l, SoundManager sound, DifficultyMode dm, boolean hardmode) {
		// The 12 matches the 12 ms that step() adds to elapsedMs and takes off cooldown each tick.
		super(12, false);
		// A NaN x marks a free slot. step() skips free slots and frees a slot again once it rises
		// above 1.5.
		for(int i=0;i<particles.length;i++) particles[i] = new Vector2(Double.NaN, Double.NaN);
		this.hardMode = hardmode;
		this.vibrator = vib;
		this.listener = listener;
		paused = true;
		cooldown = 0;
		this.sound = sound;
		if(this.sound != null) this.sound.attach(this, true);
		workVector = new Vector2(0, 0);
		crashed = false;
		targetThrottle = 0.5f;
		rotorSpeed = 0.5f;
		level = l;
		// 0.12 is the skid height above the terrain, used again for ground contact and the impact
		// point.
		position = new Vector2(level.getPlayerMinX(), level
				.getTerrainHeight(level.getPlayerMinX(), true, true) + 0.12f);
		heliPosition = new Vector2(0, 0);
		velocity = new Vector2(0, 0);
		thrust = 0;
		tiltAngle = new SpringValue(0, -Math.PI / 2, Math.PI / 2, 1.0 / 1000);
		rotorAngle = 0;
		impactPoint = new Vector2(0, 0); 
		impactTimer = new LinearValue(0, 0, 2, 0.05);
		settleTimer = new LinearValue(0, 0, 1, 1.0/300);
		refillTimer = new LinearValue(0, 0, 1, 1.0/300);
		airborne = false;
		// 100, or 200 in hard mode. applyDamage scales health by 100, not by maxHealth.
		maxHealth = (int) (100*(hardMode?2.0:1));
		health = maxHealth;
		autoLevel = false;
		passengers = 0;
		rescuedCount = 0;
		elapsedMs = 0;
		tempVector = new Vector2(0, 0);
		facing = new SpringValue(0, -1, 1, 2.0 / 10000);
		landedFactor = new SpringValue(0, 0, 1, 5.0 / 10000);
		walkSpeed = new LinearValue(0, -0.001, 0.001, 2.0/100000);
		collider = new Helicopter(l);
		difficulty = new Difficulty(dm);
		fuel = getMaxFuel();
		charges = getMaxCharges();
		fires = new ConcurrentLinkedQueue<Ship>();
		// Each ship keeps its layer 6 index so a sunk ship can clear its own terrain entry. Its
		// size lies in 0.5..1.5.
		Random r = new Random();
		for (int i = 0; i < level.getTerrain().getLayer(TerrainGenerator.FIRES)
				.length; i++) {
			double coord = level.getTerrain().getLayer(TerrainGenerator.FIRES)[i];
			double h = level.getTerrainHeight(coord, false, true);
			// raise ships that stand close to a position of layer 3
			if(Math.abs(level.nearestValue(coord, TerrainGenerator.TREES) - coord) < 0.2)
				h+=0.6;
			fires.add(new Ship(new Vector2(coord, h), 1 * (1 + 2
					* (r.nextDouble() - 0.5) * 0.5), i));
		}
		drops = new ParticleSystem();
		clouds = AsteroidBelt.createBelt(cloudCountFor(l.levelNumber), 50, 0.001);
		smokeTrail = new TrailEmitter();
		instruments = new HudInstruments(this);
		double[] ships = level.getTerrain().getLayer(TerrainGenerator.SHIPS);
		// Layer 10 is read as triples, and a trailing incomplete triple is ignored. The second
		// value of each triple is written back every tick in step().
		this.ships = new OscillatingBody[ships.length / 3];
		for(int i=0;i<ships.length/3;i++)
		{
			this.ships[i] = new OscillatingBody(ships[i*3+1], ships[i*3], ships[i*3+2]);
		}
		// 0.012 per thrusting tick, or 0.015 in hard mode. For example, a tank of 10 lasts 834
		// thrusting ticks.
		fuelBurnRate = (hardMode?1.25:1)*12.0/1000;
	}

	/**
	 * reflects the velocity relative to the ground at the ground surface and
	 * measures how far the scaled reflection lies from the relative velocity
	 * 
	 * @param restitution
	 *            the factor the reflected vector is scaled by
	 * @param groundOrientation
	 *            the orientation angle of the ground surface
	 * @param groundSpeed
	 *            the horizontal velocity of the ground
	 * @return the length of the difference vector
	 */
	private double bounce(double restitution,
			final double groundOrientation, double groundSpeed) {
		// make the velocity relative to the moving ground
		velocity.subtract(groundSpeed, 0);
		// angle between the velocity and the ground
		double angle = AngleUtil.angleBetween(-velocity.angle(), Math.PI - groundOrientation);
		// workVector keeps the relative velocity before the reflection. velocity is left holding
		// the reflected, scaled bounce in absolute terms, which is how callers make the helicopter
		// rebound.
		workVector.set(velocity);
		// reflect and scale
		velocity.rotate(2 * angle);
		velocity.scale(restitution);
		workVector.subtract(velocity);
		// restore the absolute velocity
		velocity.add(groundSpeed, 0);
		return workVector.length();
	}
	/**
	 * checks the ships for one whose position is very near a given x value
	 * @param x
	 * @return
	 */
	private OscillatingBody findShipAt(double x) {
		// Returns the first body within 1 of x, or null if there is none.
		for (OscillatingBody p : ships)
			if (Math.abs(p.position.x - x) < 1)
				return p;
		return null;
	}
	/**
	 * returns a ship which is just beneath the helicopter skids
	 * at the given position.
	 * @param position
	 * @return
	 */
	private OscillatingBody findShipBelow(Vector2 position) {
		for (OscillatingBody p : ships)
			if (!Double.isNaN(level.platformHeight(p.position.x, position.x)))
				return p;
		return null;
	}

	/**
	 * basic collision detection for the land skid collides with terrain
	 * 
	 * @param pos
	 *            the helicopters position in world coords
	 * @param groundSpeed
	 *            the horizontal velocity of the ground below
	 * @return true if the helicopter still has health left
	 */
	private boolean collideWithGround(Vector2 pos, double groundSpeed) {
		// velocity relative to the moving ground
		workVector.set(velocity);
		// groundSpeed is the ground's horizontal velocity here, not an angle.
		workVector.subtract(groundSpeed, 0);
		// Below 0.001 relative speed the helicopter rests: its velocity is zeroed, and it lands
		// only when thrust is 0.
		if (workVector.length() > 0.001) {
			double diff = bounce(0.5, level.getTerrainSlope(pos.getX(),
					true, true), groundSpeed) - 0.008;
			// Impacts within 0.002 of the 0.008 base do no harm. Damage grows quadratically, so
			// diff 0.005 gives scaled 0.5 and damage 25.
			if (diff > 0.002) {
				// rescale gradual crash
				double scaled = diff / 0.01;
				applyDamage(scaled * (100 * scaled));
				impactTimer.setValue(0); // reset any impact ring
				impactTimer.setTarget(2); // trigger the impact ring
				impactPoint.set(pos.getX(), pos.getY() - 0.12f);
				if(sound != null) sound.play(R.raw.hit, false, 1, 1);
			}
		} else {// stop
			velocity.set(0, 0);
			if (thrust == 0) {
				airborne = false;
				tiltAngle.reset();
			}
		}
		return health > 0;
	}

	
	private int cloudCountFor(int levelNumber) {
		if(levelNumber < 29)
			return 10;
		return 0;
	}

	/**
	 * call this method for damaging the helicopter
	 * 
	 * @param amount
	 *            damage amount 1=100 means total damage
	 */
	private void applyDamage(double amount) {
		if (amount <= 0)
			return;
		health -= amount;
		health = Math.max(0, health);
		// In hard mode the trail only starts to change below 75 of 200 health.
		double h = health / 100;
		if (h < 0.75) {
			// compute the trail interval from the remaining health
			double t = h * (h / 0.75 * h / 0.75) / 0.75;
			smokeTrail.setInterval((int) ((1 - t) * 12 + 150 * t));
		}
		if(vibrator != null){
			// Vibrates 2 ms per damage point, clamped to 50..200 ms, and 300 ms on destruction.
			// amount is truncated before doubling.
			long v = Math.max(50, Math.min(200, (long)amount*2));
			if(health == 0)
				v = 300;
			vibrator.vibrate(v);
		}
	}

	private void checkEvents() {
		if (health <= 0) {
			crashed = true;
			// Setting paused below keeps this branch from firing again on later ticks.
			new Thread(new ExplosionTask(this)).start();
			if(sound != null){
				sound.play(R.raw.explosion, false, 1, 1);
				// we need to stop the helicopter sound manually:
				sound.adjust(R.raw.helicopter, 1, 0);
			}
			paused = true;
		}
		// Ends the mission when every layer 2 survivor is delivered, no fire remains, and the
		// helicopter is landed within 0.5 of a layer 5 or layer 10 value.
		if (rescuedCount == level.getSampleCount(TerrainGenerator.CASUALTIES)
				&& fires.size() == 0 && airborne == false && (Math.abs(level.nearestValue(position.x, TerrainGenerator.RESCUE_POINTS) - position.x) < 0.5 || Math.abs(level.nearestValue(position.x, TerrainGenerator.SHIPS)-position.x)<0.5)) {
			paused = true;
			if(sound != null)sound.stop(R.raw.bling_high);
			new Thread(new MissionEndTask(this)).start();
		}
	}
	
	private void updateAlarm() {
		if(sound == null || !sound.isEnabled() || crashed) return;
		// Fuel exactly at 10 leaves the alarm in whatever state it is in.
		if(fuel < 10 && !alarmPlaying) {
			sound.play(R.raw.bling_high, true, 1, 1);
			alarmPlaying = true;
		}
		if(fuel > 10 && alarmPlaying) {
			sound.stop(R.raw.bling_high);
			alarmPlaying = false;
		}
	}

	private void updateDrop() {
		// With dropping on and charges spent, requestDrop toggles it off, since dropTimer != -1
		// passes its check.
		if (dropTimer == -1 || charges<=0) {
			if (dropTimer != -1)
				requestDrop();
			return;
		}
		if (dropTimer == 0) {
			tempVector.set(velocity);
			// A drop inherits the helicopter's velocity plus 0.003 downwards.
			tempVector.add(0, -0.003);
			drops.addParticle(position, tempVector);
			dropTimer = 15;
			charges--;
		}
		dropTimer--;
	}

	@Override
	protected void step() {
		// the rotor keeps turning unless the game is paused in flight
		if(!paused || !airborne)
			rotorAngle = (rotorAngle + rotorSpeed) % 360;
		// update rotor speed
		if (thrust > 0)
			targetThrottle = 1.3f;
		else if(airborne && fuel > 0)
			// normal flight, allow to hover, though
			targetThrottle = 0.8f;
		else{
			targetThrottle = 0.5f;
		}
		// The rotor speed moves 0.008 per tick towards the target, so idle 0.5 to full 1.3 takes
		// 100 ticks.
		if (targetThrottle != rotorSpeed) {
			targetThrottle = Math.max(0, Math.min(1.3f, targetThrottle));
			if (Math.abs(targetThrottle-rotorSpeed)<0.008f) rotorSpeed = targetThrottle;
			else rotorSpeed += 0.008f * Math.signum(targetThrottle-rotorSpeed);
			rotorSpeed = Math.max(0, Math.min(1.3f, rotorSpeed));
			if(sound != null && sound.isEnabled() && !crashed)
				sound.adjust(R.raw.helicopter, rotorSpeed, rotorSpeed/1.3f);
		}
		// move the particles of rescued passengers upwards
		synchronized (particles) {
			for (int i=0;i<particles.length;i++) {
				if (!Double.isNaN(particles[i].getX())) {
					double shipX = level.nearestShipX(particles[i].x);
					if (Double.isNaN(shipX))
						shipX = Double.NEGATIVE_INFINITY;
					double p = level.nearestValue(particles[i].x, TerrainGenerator.RESCUE_POINTS);
					if (Double.isNaN(p))
						p = Double.NEGATIVE_INFINITY;
					// drift with the nearest ship
					if (!paused && Math.abs(shipX - particles[i].x) < Math.abs(p - particles[i].x)) {
						particles[i].x += findShipAt(shipX).velocity.x;
					}
					particles[i].y+=0.001;
					if (particles[i].y > 1.5) particles[i].set(Double.NaN, Double.NaN);
				}
			}
		}

		impactTimer.update();
		if (!paused) {
			for (Asteroid a : clouds)
				a.update();
			// checkEvents may pause the game, hence the second check.
			checkEvents();
			if (!paused) {
				instruments.update(this); // animate
				heliPosition.set(position);
				// A horizontal speed of 0.0125 per tick gives the target 1.
				facing.setTarget(velocity.getX() * 80);
				landedFactor.update();
				if(airborne)
				{
					landedFactor.setTarget(0);
					facing.update();
				}
				else
					landedFactor.setTarget(1);
				
				elapsedMs+=12;

				// decrement the pickup cooldown
				cooldown = Math.max(0, cooldown-12);
				
				if (fuel <= 0) {
					fuel = 0;
					// Clearing thrust matters because setControls leaves the old thrust untouched
					// once fuel is gone.
					thrust = 0;
				}
				
				// In the air, thrust is ignored while the tilt is 45° or steeper.
				if (thrust > 0 && (Math.abs(tiltAngle.getCurrent()) < MAX_TILT || !airborne)) {
					airborne = true;
					tempVector.setAngle(tiltAngle.value + Math.PI / 2);
					// the thrust weakens with altitude
					double lift = Math.pow(2, heliPosition.getY()/20.0);
					velocity.addScaled(tempVector, thrust / lift);
					double v = velocity.length();
					// Speed is capped at 0.0825 per tick.
					if (v > 0.0825) {
						velocity.scale(0.0825 / v);
					}
					fuel -= fuelBurnRate;
					updateAlarm();
				}
				if (airborne) {
					// Auto levelling shrinks the tilt target by 1% per tick, but only more than
					// 0.2 above the terrain.
					if (autoLevel
							&& heliPosition.y > level.getTerrainHeight(heliPosition.x, false, false) + 0.2) {
						// dampen the auto level
						tiltAngle.setTarget(tiltAngle.getTarget() / 1.01);
					}
					velocity.add(0, getGravity());
					// Gravity is applied first, then a 0.2% drag per tick.
					velocity.scale(0.998);
						
					heliPosition.add(velocity);
					tiltAngle.update();

					// find nearest ship:
					double groundSpeed = 0;
					double nearestValue = level.nearestShipX(heliPosition.x);
					if (Math.abs(nearestValue - heliPosition.x) < 5) {
						OscillatingBody p = findShipAt(nearestValue);
						// the x-value of the terrain's velocity vector must be
						// subtracted from the helicopter velocity in order to
						// obtain the relative velocity
						groundSpeed = p.velocity.x;
					}

					Vector2 hit = collider.findCollision(heliPosition, Math
							.sin((Math.PI * facing.value) / 2), tiltAngle.value, groundSpeed);
					if (hit != null) {
						Log.d("Rescue Pilot", "collisionObjectVelocity: " + groundSpeed + " v: " + velocity.x);
						// Undoes this tick's move relative to the moving ground. bounce
						// then sets the rebound velocity.
						heliPosition.subtract(velocity.x - groundSpeed, velocity.y);
						double collisionSlope = collider.getCollisionSlope();
						Log.d("Rescue Pilot", "collisionSlope: " + collisionSlope);
						double groundSlide = bounce(0.5, collisionSlope, groundSpeed);
						// A slide of 0.028 gives 1, adding 100 damage on top of the fixed crash
						// damage.
						double slideAmount = Math.max(0, ((groundSlide - 0.008) / 0.01)/2);
						applyDamage((slideAmount * slideAmount + difficulty.getCrashDamage()) * 100);
						tiltAngle.setSpeed(-tiltAngle.getSpeed() * 0.5);
						impactTimer.setValue(0); // reset any impact ring
						impactTimer.setTarget(2); // trigger the impact ring
						impactPoint.set(hit);
						if(sound != null)sound.play(R.raw.hit, false, 1, 1);
					} else if (heliPosition.getY() < level.getTerrainHeight(heliPosition.getX(), false, true) + 0.12f) {
						OscillatingBody p = findShipBelow(heliPosition);
						if (collideWithGround(heliPosition, p!=null?p.velocity.x:0))
							tiltAngle.setValue(level.getTerrainSlope(heliPosition.getX(), true, true));
						heliPosition.set(heliPosition.getX(), level
								.getTerrainHeight(heliPosition.getX(), true, true) + 0.12f);
					}
					// Held low while flying so that survivors start walking only some time after
					// touchdown, once walkSpeed turns positive.
					walkSpeed.setValue(-0.001);
				} else {
					OscillatingBody p = findShipBelow(heliPosition);
					if(p!=null){
						// On the ground the helicopter rides the body below it.
						heliPosition.add(p.velocity);
						velocity.set(p.velocity);
					}
				}
				if(!airborne){
					walkSpeed.setTarget(0.001);
					walkSpeed.update();
					double xp = heliPosition.getX();
					double[] a = level.getTerrain().getLayer(TerrainGenerator.CASUALTIES);
					// Layer 2 walkers within 1 walk towards the helicopter. Within 0.15 one boards
					// if the cooldown is 0 and fewer than 5 are aboard, and its entry becomes NaN.
					// The break allows one boarding per tick, and NaN entries fail the distance
					// test.
					for (int i=0;i<a.length;i++) {
						double coord = a[i];
						if (coord != Double.NaN && Math.abs(coord - xp) < 1) {
							// survivor picked up
							if(Math.abs(coord-xp) < 0.15)
							{
								if (cooldown==0 && passengers < 5) {
									passengers++;
									cooldown = 300;
									a[i] = Double.NaN;
									if(sound != null) sound.play(R.raw.bling, false, 1, 1);
									break;
								}
							} // move the survivor towards the helicopter
							else 
								a[i] += Math.signum(xp - coord) * Math.max(0, walkSpeed.value);
						}
					}
					// These hold the maxima.
					double maxFuel = getMaxFuel();
					double maxCharges = getMaxCharges();
					// check fuel-pit refill
					double endPos = level.nearestValue(xp, TerrainGenerator.FUEL_STATIONS);
					double nearestShipPos = level.nearestShipX(xp);
					if(Double.isNaN(nearestShipPos))
						nearestShipPos = Double.NEGATIVE_INFINITY;
					if(Double.isNaN(endPos))
						endPos = Double.NEGATIVE_INFINITY;
					// Refuels 0.15 per tick within 0.5 of a layer 1 value or a ship's x.
					// Math.min makes the full-tank chime test exact.
					if(Math.min(Math.abs(endPos - xp), Math.abs(nearestShipPos - xp)) < 0.5)
					{
						if(fuel < maxFuel){
						    fuel = Math.min(maxFuel, fuel + 0.15);
						    if(sound!=null)
						    {
						    	if(fuel == maxFuel)
						    		sound.play(R.raw.bling_high, false, 1, 1);
						    }
							updateAlarm();
						}
					}
					if(charges < maxCharges){
						// Charges refill at layer 4 values or the ship's x.
						endPos = level.nearestValue(xp, TerrainGenerator.HOSPITALS);
						if(Double.isNaN(endPos))
							endPos = Double.NEGATIVE_INFINITY;
						if(Math.min(Math.abs(endPos - xp), Math.abs(nearestShipPos - xp)) < 0.5)
						{
						      charges = Math.min(maxCharges, charges + 0.15);
						      if(sound!=null)
						      {
						    	  if(charges == maxCharges)
						    	  {
						    		  if(!alarmPlaying) sound.play(R.raw.bling_high, false, 1, 1);
						    	  }
						      }
						}
					}
					// One passenger leaves per 800 ms cooldown. The scroll drops the oldest
					// particle, and the new one at y 0.15 is freed after 1350 ticks.
					if (passengers > 0 && cooldown == 0) {
						double nearestLanding = level.nearestValue(xp, TerrainGenerator.RESCUE_POINTS);
						if(Double.isNaN(nearestLanding))
							nearestLanding = Double.NEGATIVE_INFINITY;
						if(Math.min(Math.abs(nearestLanding - xp), Math.abs(nearestShipPos - xp)) < 0.5)
						{
							rescuedCount++;
							passengers--;
							// scroll particle array
							synchronized(particles)
								{
									for(int i=particles.length-2;i>=0;i--)
										particles[i+1].set(particles[i]);
									particles[0].set(heliPosition.getX(), 0.15);
								}
							cooldown = 800;
							if(sound != null) sound.play(R.raw.bling, false, 1, 1);
						}
					}
				}
				else{
					double xp = heliPosition.getX() + (-0.1);
					double[] a = level.getTerrain().getLayer(TerrainGenerator.CASUALTIES);
					int casualtyIndex = level.findNearestIndex(xp, TerrainGenerator.CASUALTIES, 1, 0);
					// A NaN position fails the distance tests below.
					double casualtyPos = casualtyIndex == -1 ? Double.NaN : level.getTerrain().getLayer(TerrainGenerator.CASUALTIES)[casualtyIndex];
					boolean onWaterValid = false;
					boolean onWater = false;
					// a survivor in the water below the helicopter
					if (casualtyPos != Double.NaN && level.getTerrainHeight(casualtyPos, false, true) < 0) {
						if (Math.abs(casualtyPos - xp) < 0.15 && heliPosition.y < 0.6) {
							onWaterValid = true;
							onWater = true;
						} else if (Math.abs(casualtyPos - xp) < 2 && heliPosition.y < 2) {
							onWater = true;
						}
					}
					settleTimer.setTarget(onWater ? 1 : 0);
					settleTimer.update();
					if (hasFires()) {
						// refill the drop charges while hovering low above the water
						refillTimer.setTarget(
								settleTimer.value < 0.0000001 &&
								level.getTerrainHeight(heliPosition.x, false, false) < 0 &&
								heliPosition.y<0.7 &&
								charges < getMaxCharges() ? 1 : 0);
						refillTimer.update();
						double maxCharges = getMaxCharges();
						// For example, at y=0.3 the timer must reach 0.786.
						if(refillTimer.value*0.7>=heliPosition.y+0.25)
						{
							if(charges < maxCharges){
							      charges = Math.min(maxCharges, charges + 0.15);
							      if(sound!=null)
							      {
							    	  if(charges == maxCharges)
							    	  {
							    		  if(!alarmPlaying) sound.play(R.raw.bling_high, false, 1, 1);
							    	  }
							      }
							}
						}
				    }
					// Every airborne tick without a full settle sets the cooldown to 1200. Land
					// pickups and deliveries therefore wait 100 ticks after touchdown.
					if (onWaterValid && settleTimer.value > 0.9999) {
						if (cooldown == 0 && passengers < 5) {
							passengers++;
							cooldown = 300;
							a[casualtyIndex] = Double.NaN;
							if(sound != null) sound.play(R.raw.bling, false, 1, 1);
						}
					} else
						cooldown = 1200;
				}
				collider.getOutline().placePoint(tempVector, 0, heliPosition, Math.sin(
						(Math.PI * facing.value) / 2), tiltAngle.value);
				// The trail starts 0.1 above the traced outline point.
				tempVector.add(0, 0.1);
				smokeTrail.update(tempVector);

				synchronized (drops) {
					// The published position, the drops and layer 10 change together under the
					// drops lock.
					position.set(heliPosition);
					drops.update();
					for(int i=0;i<ships.length;i++)
					{
						ships[i].update();
						// Level lookups on layer 10, as in checkEvents, see the moved positions.
						level.getTerrain().getLayer(TerrainGenerator.SHIPS)[i*3+1] = ships[i].position.x;
					}
				}
				updateDrop();
				if (drops.collideAll(fires)) {
					Iterator<Ship> it = fires.iterator();
					while (it.hasNext()) {
						Ship s = it.next();
						// Sunk ships are cleared from layer 6 and removed through the iterator,
						// which is allowed on this queue.
						if (s.isDepleted()) { // remove from terrain collection
							level.getTerrain().getLayer(TerrainGenerator.FIRES)[s.getIndex()] = Double.NaN;
							// remove from fire queue
							it.remove();
						}
					}
				}
				// damage the helicopter when it gets too close to a ship
				tempVector.set(position);
				tempVector.add(0, -0.2);
				for (Ship s : fires) {
					s.update();
					double distance = s.getPosition().distance(tempVector);
					if (distance < Math.min(0.6, 0.3 * s.getIntensity()))
						applyDamage((0.3 - distance) * 1 * s.getIntensity());
				}
			}
		}
	}

	/**
	 * allows setting tilt and thrust parameters
	 * 
	 * @param tilt
	 *            the target angle for the helicopter, NaN levels out automatically
	 * @param thrust
	 *            the (unsigned) helicopter thrust
	 */
	public void setControls(double tilt, double thrust) {
		// NaN keeps the previous target and only turns on auto levelling.
		if (!Double.isNaN(tilt)) {
			tiltAngle.setTarget(tilt);
			autoLevel = false;
		} else
			autoLevel = true;
		// thrust only with fuel left
		if (fuel > 0){
			this.thrust = (hardMode?1.25:1)* thrust;
		}
	}

	@Override
	protected void onFrame(int i) {
	}

	/**
	 * (un)pauses the game
	 * 
	 * @param b
	 */
	public void setPaused(boolean b) {
		if (b) {
			// crashed doubles as the engine mute flag, and only a helicopter in the air is muted
			// or restored.
			if (airborne && sound != null) {
				crashed = true;
				sound.adjust(R.raw.helicopter, rotorSpeed, 0.0f);
				sound.stop(R.raw.bling_high);
				alarmPlaying = false;
			}
		} else if (airborne && sound != null) {
			crashed = false;
			sound.adjust(R.raw.helicopter, rotorSpeed, rotorSpeed/1.3f);
			updateAlarm();
		}

		paused = b;
	}
	
	@Override
	public void prepare()
	{
		// 5/13 equals 0.5/1.3, matching the initial rotor speed and the volume step() uses.
		if(sound!=null)sound.play(R.raw.helicopter, true, 0.5f, 5.0f/13.0f);
	}
	/**
	 * stops the sound and the timer
	 */
	@Override
	public void stop() {
		// Sound is paused before the loop stops and resumed after it starts.
		if(sound!=null)sound.pauseAll();
		super.stop();
	}
	
	/** starts timer and sound */
	@Override
	public void start() {
		super.start();
		if(sound!=null)sound.resumeAll();
	}

	/**
	 * gravity of the game, increased by the weight of the passengers
	 * 
	 * @return
	 */
	public double getGravity() {
		// With weight factor 1 and 5 passengers this gives -0.00014.
		return -((1 + difficulty.getPassengerWeight() * 0.08*passengers) * 0.0001);
	}

	/**
	 * 
	 * @return true if there are fires left to put out
	 */
	public boolean hasFires() {
		return !fires.isEmpty();
	}

	/**
	 * retrieves a percentage value which determines the amount of damage of the
	 * helicopter resulting from collisions
	 * 
	 * @return value between 0 and 100
	 */
	public int getDamagePercent() {
		// Scales by maxHealth, so it gives 0..100 in both modes. For example, 150 of 200 gives 25.
		return (int) Math.ceil(100 * (maxHealth - health) / maxHealth);
	}

	/**
	 * retrieves the score value of the game. this value is used for computing
	 * star values.
	 * 
	 * @return
	 */
	public int getScore() {
		// Seconds plus damage percent, where lower is better.
		return (int) (elapsedMs / 1000 + getDamagePercent());
	}

	/**
	 * 
	 * @return a value between 0 and 3 (3 means 3 stars) representing the
	 *         achieved rating
	 */
	public int getRating() {
		int score = getScore();
		// Score up to starTimes[0] earns 3, up to [1] earns 2, up to [2] earns 1, and above that
		// 0.
		if (score <= level.starTimes[0])
			return 3;
		if (score > level.starTimes[1])
			if (score <= level.starTimes[2])
				return 1;
			else
				return 0;
		return 2;
	}
	/**
	 * retrieves the maximum amount of fuel allowed in the tanks
	 * @return
	 */
	public double getMaxFuel() {
		return difficulty.getFuel() * (hardMode?1.5:1);
	}
	/**
	 * retrieves the maximum amount of charges for the drop weapon
	 * @return
	 */
	public double getMaxCharges() {
		return difficulty.getCharges() * (hardMode?2:1);
	}

	/**
	 * starts or stops dropping charges
	 */
	public void requestDrop() {
		// Without fires, dropping can only be turned off.
		if (hasFires() || dropTimer != -1) {
			if(sound != null)sound.play(R.raw.bling, false, 1, 0.5f);
			dropTimer = dropTimer < 0 ? 0 : -1;
		}
	}
}
