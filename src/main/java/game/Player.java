/*
 * Drives the player character, a Box2D circle body whose horizontal motion is steered by a
 * separate speed value. It also draws the character as a scene2d Actor with a skeleton animation,
 * a particle trail and, for the golden fox, three ripple trails. update raycasts for ground and
 * feeds speed into the body. act records or replays rewind history, picks an animation, and
 * derives the drawn position and tilt from the body and a smoothed ground normal. A contact
 * listener set up in the constructor turns hard side impacts into bumps and handles sensor pickups
 * and respawn triggers; reset rebuilds the body and state and allocates the history snapshots that
 * later calls read.
 */
package game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.badlogic.gdx.scenes.scene2d.Actor;

import app.Gdx;
import app.PlatformInfo;
import app.graphics.shader.GlSupport;
import app.graphics.shader.TrailRenderer;
import app.physics.ContactCallback;
import app.physics.FixtureDef;
import app.physics.RayCastCallback;
import services.PlatformServices;
import services.Profiler;
import math.FloatPoint;
import math.MathUtils;
import timing.Clock;
import scene.Animation;
import scene.AnimationController;
import scene.AnimationState;
import scene.AnimationStateData;
import scene.Bone;
import scene.Skeleton;
import scene.SkeletonRenderer;
import scene.SpineEvent;

public class Player extends Actor {

    /**
     * Copy of the state needed to rewind: body position, velocity and angle plus speed and the
     * three counters; timestamp 0 marks an empty slot.
     */
    public static class Snapshot {
        public long timestamp;
        public float x;
        public float y;
        public float velX;
        public float velY;
        public float angle;
        public float speed;
        public int coins;
        public int stars;
        public int hits;
    }

    /**
     * Tunables are static, so every Player shares them; each annotation gives the allowed range.
     * The golden variants replace maxSpeed, slideThreshold, brakeRate and runAcceleration when the
     * character is the golden fox.
     */
    @Tweaks.Range(max = 100, min = 0)
    private static float maxSpeedGolden = 75;

    @Tweaks.Range(max = 100, min = 0)
    private static float slideThresholdGolden = 15;

    @Tweaks.Range(max = 5, min = 0)
    private static float brakeGolden = 0.75f;

    /**
     * Slope gain applied in updateSpeed when the ground normal leans toward negative x; accelRight
     * covers positive x.
     */
    @Tweaks.Range(max = 5, min = 0)
    private static float accelLeft = 0.30f;

    @Tweaks.Range(max = 5, min = 0)
    private static float accelRight = 0.30f;

    /**
     * Extra jump speed per unit of horizontal speed: at vx 40 the launch is 16 + 40 * 0.05 = 18.
     */
    @Tweaks.Range(max = 1, min = 0)
    private static float jumpSlopeFactor = 0.05f;

    /**
     * Value speed is forced to once the screen reports finished, in updateSpeed.
     */
    @Tweaks.Range(max = 100, min = 0)
    private static float crashSpeed = 30;

    @Tweaks.Range(max = 5, min = 0)
    private static float roosterRecoveryFactor = 1.5f;

    @Tweaks.Range(max = 10, min = 0)
    private static float circleRadius = 0.9f;

    @Tweaks.Range(max = 10, min = 0)
    private static float linearDamping = 2.7f;

    /**
     * Length of each of the two ground rays cast in checkGround, measured from the body centre
     * toward gravity.
     */
    @Tweaks.Range(max = 10, min = 0)
    private static float groundRayLength = 1.5f;

    @Tweaks.Range(max = 50, min = 0)
    private static float jumpVelocity = 16;

    @Tweaks.Range(max = 50, min = 0)
    private static float fixtureDensity = 5;

    @Tweaks.Range(max = 2, min = 0)
    private static float fixtureFriction = 0.01f;

    @Tweaks.Range(max = 2, min = 0)
    private static float fixtureRestitution = 0.0f;

    @Tweaks.Range(max = 5, min = 0)
    private static float runAcceleration = 1f;

    @Tweaks.Range(max = 100, min = 0)
    private static float maxSpeed = 50;

    @Tweaks.Range(max = 100, min = 0)
    private static float slideThreshold = 10;

    @Tweaks.Range(max = 5, min = 0)
    private static float brakeRate = 0.65f;

    @Tweaks.Range(max = 5, min = 0)
    private static float goldenAcceleration = 1.25f;

    /**
     * Target horizontal velocity; updateVelocity writes it into the body, so it is the main driver
     * of horizontal motion.
     */
    public float speed;
    public int coins;
    public int stars;
    public int hits;
    public int stage = 1;
    public boolean idle = true;
    public boolean onGround = true;
    public boolean wasOnGround = false;
    public boolean dead = false;
    public boolean finished = false;
    public boolean doubleJumped = false;
    /**
     * Clock time of the last side impact, or 0 when no bump is in progress; act plays the crash
     * animation while it is set.
     */
    public long bumpTime = 0;
    public boolean frozen = false;
    private RayCastCallback groundRayCallback;
    public Body body;
    /**
     * Normal of the last ground hit, or a gravity-opposing vector set in act while airborne; used
     * for slope speed and tilt.
     */
    public FloatPoint groundNormal = new FloatPoint(0, -1);
    public FloatPoint groundPoint = new FloatPoint();
    /**
     * reset places the body here before snapToCeiling adjusts it.
     */
    public FloatPoint spawnPoint = new FloatPoint(190, 567);

    /**
     * Time fed to the animation controller; act scales it by speed for walk and run.
     */
    private float frameDelta;
    private long lastFlapTime;
    private long lastBoostTime;
    /**
     * Unit vector eased toward groundNormal in every act call; gives the drawn tilt and the offset
     * from body to sprite.
     */
    private FloatPoint smoothedDirection = new FloatPoint(0, -1);
    private boolean facingLeft;
    /**
     * Ring buffer of snapshots for rewinding; historyIndex is the next slot to write and therefore
     * the oldest entry. Slots stay null until clearHistory runs.
     */
    Snapshot[] history = new Snapshot[10];
    /**
     * Difference between the body state at beginRewind and the chosen snapshot; rewindStep eases
     * it down to zero.
     */
    FloatPoint rewindPosOffset = new FloatPoint();
    FloatPoint rewindVelOffset = new FloatPoint();
    /**
     * Non-null while a rewind runs; bumps, ground checks, history recording and control are
     * suspended meanwhile.
     */
    Snapshot rewindState;
    float rewindTime;
    float rewindRotation;
    private PlayScreen screen;
    private SaveData.GameMode mode;
    private SaveData.Character characterType;
    private World world;
    private LevelData level;
    private Profiler profiler;
    public LevelData.ItemAsset characterSprite;

    private TrailRenderer[] flipperRipples;
    private FloatPoint pendingPosition;
    private FloatPoint rayStart;
    private FloatPoint rayEnd;
    private FloatPoint velocityBuffer;

    private Skeleton skeleton;
    private SkeletonRenderer skeletonRenderer;
    private AnimationStateData stateData;
    private Animation walkAnim, runAnim, standAnim, jumpAnim, doubleJumpAnim, crashAnim, sitAnim;
    public AnimationState animationState;
    private AnimationController animationController;
    private ParticleEffect trailEffect;

    private SoundPlayer jumpSound, landSound, crashSound;
    private RecordingBuilder effects;

	public Player(final PlayScreen screen, World world, final LevelData level, SaveData.Character character) {
        pendingPosition = new FloatPoint();
        rayStart = new FloatPoint();
        rayEnd = new FloatPoint();

        velocityBuffer = new FloatPoint();

        // Reports only non-sensor static fixtures other than the player's own; returning fraction
        // clips the ray so the nearest hit wins, returning -1 ignores the fixture. Any reported
        // hit marks the player grounded.
        groundRayCallback = new RayCastCallback() {
            @Override
            public float reportFixture(Fixture f, FloatPoint point, FloatPoint normal, float fraction) {
                if (f.getBody() != body && !f.isSensor() && f.getBody().getType() == BodyDef.BodyType.StaticBody) {
                    onGround = true;
                    groundNormal.set(normal);
                    groundPoint.set(point);

                    return fraction;
                }

                return -1;
            }
        };

		this.screen = screen;
		this.mode = screen.getMode();
		this.characterType = character;
		this.world = world;
		this.level = level;
        profiler = PlatformServices.getInstance().getProfiler();

		// Only the golden fox gets ripple trails, so flipperRipples stays null for other
		// characters and every ripple path checks for that.
		if (characterType == SaveData.Character.ROOSTER) {
			characterSprite = level.itemDefs.get("player_rooster");
		} else if (characterType == SaveData.Character.GOLDEN_FOX) {
			characterSprite = level.itemDefs.get("player_golden");

            flipperRipples = new TrailRenderer[3];
			flipperRipples[0] = new TrailRenderer(level.footerAtlas.findRegion("FlipperRipple"), 64, 0.1f);
			flipperRipples[1] = new TrailRenderer(level.footerAtlas.findRegion("FlipperRipple"), 64, 0.1f);
			flipperRipples[2] = new TrailRenderer(level.footerAtlas.findRegion("FlipperRipple"), 64, 0.1f);
        }

		// Falls back to the generic player definition when no character-specific one exists.
		if (characterSprite == null) {
			characterSprite = level.itemDefs.get("player");
		}

		if (characterSprite == null || characterSprite.atlas == null) {
			throw new RuntimeException("Tried to create player without valid animation data");
		} else {
            skeleton = new Skeleton(characterSprite.atlas);
            skeletonRenderer = new SkeletonRenderer();
			skeletonRenderer.setPremultipliedAlpha(true);
			stateData = new AnimationStateData();

			walkAnim = characterSprite.atlas.findAnimation("walk");
			runAnim = characterSprite.atlas.findAnimation("run");
			standAnim = characterSprite.atlas.findAnimation("stand");
			jumpAnim = characterSprite.atlas.findAnimation("jump");
            doubleJumpAnim = characterSprite.atlas.findAnimation("double_jump");
            crashAnim = characterSprite.atlas.findAnimation("crash");
            sitAnim = characterSprite.atlas.findAnimation("sit");

            // Optional animations reuse a base one so later code can play them directly; the
            // others may still be null, which playAnimation ignores.
            if (doubleJumpAnim == null) {
                doubleJumpAnim = jumpAnim;
            }

            if (sitAnim == null) {
                sitAnim = standAnim;
            }

            animationState = new AnimationState(characterSprite.atlas);

            // Mixes blend between animations over the given seconds; crash transitions use a short
            // 0.05 so the impact shows at once.
            if (walkAnim != null && runAnim != null) {
                animationState.setMix(walkAnim, runAnim, 0.2f);
                animationState.setMix(runAnim, walkAnim, 0.2f);
            }

            if (standAnim != null && walkAnim != null) {
                animationState.setMix(standAnim, walkAnim, 0.2f);
                animationState.setMix(walkAnim, standAnim, 0.2f);
            }

            if (crashAnim != null) {
                if (walkAnim != null) {
                    animationState.setMix(crashAnim, walkAnim, 0.05f);
                    animationState.setMix(walkAnim, crashAnim, 0.05f);
                }

                if (runAnim != null) {
                    animationState.setMix(crashAnim, runAnim, 0.05f);
                    animationState.setMix(runAnim, crashAnim, 0.05f);
                }

                if (jumpAnim != null) {
                    animationState.setMix(crashAnim, jumpAnim, 0.05f);
                    animationState.setMix(jumpAnim, crashAnim, 0.05f);
                }
            }

            animationController = new AnimationController(animationState);

			if (characterType == SaveData.Character.GOLDEN_FOX) {
				trailEffect = level.regions.get("goldentrail");
			} else {
				trailEffect = level.regions.get("dust");
			}

            jumpSound = new SoundPlayer(level, "jump");
            landSound = new SoundPlayer(level, "land");
            crashSound = new SoundPlayer(level, "crash");

            // Replaces the world's contact listener; it returns early unless one fixture belongs
            // to this body.
            world.setContactListener(new ContactCallback() {

                FloatPoint normal = new FloatPoint();

                @Override
                public void beginContact(Contact contact) {
                    Fixture fa = contact.getFixtureA();
                    Fixture fb = contact.getFixtureB();

                    // Swap so fa is the player's fixture and fb the other one.
                    if (fb.getBody() == body) {
                        Fixture temp = fb;
                        fb = fa;
                        fa = temp;
                    }

                    if (fa.getBody() != body) {
                        return;
                    }

                    // Impacts against solid level geometry; ignored while frozen, finished or
                    // rewinding.
                    if (!fb.isSensor() && fb.getBody().getType() == BodyDef.BodyType.StaticBody) {
                        if (frozen || finished || rewindState != null) {
                            return;
                        }

                        WorldManifold manifold = contact.getWorldManifold();

                        // Contacts whose normal is more vertical than horizontal are floor or
                        // ceiling touches, not bumps.
                        if (Math.abs(manifold.getNormal().x) < Math.abs(manifold.getNormal().y)) {
                            return;
                        }

                        // normal is reused here to hold the negated velocity; mostly vertical
                        // motion is not a bump.
                        normal.set(fa.getBody().getLinearVelocity());

                        if (Math.abs(normal.x) < Math.abs(normal.y)) {
                            return;
                        }

                        normal.scl(-1);
                        long now = Clock.now();

                        // A bump needs a velocity longer than 15, a normal-velocity dot product
                        // under 15, and at least 5e8 clock units since the previous bump, so one
                        // wall hit does not retrigger on later contacts.
                        if (normal.len() > 15.0f) {
                            if (manifold.getNormal().dot(normal) < 15) {
                                if (now - bumpTime > 5e8) {
                                    bumpTime = now;

                                    if (Gdx.Logger.getType() != PlatformInfo.PlatformType.iOS) {
                                        Gdx.haptics.vibrate(30);
                                    }

                                    crashSound.playRandom();
                                }
                            }
                        }
                    }

                    // Sensors are pickups or sequence triggers, told apart by their body's user
                    // data.
                    if (fb.isSensor()) {
                        if (fb.getBody().getUserData() instanceof LevelItem) {
                            ((LevelItem) fb.getBody().getUserData()).collect();
                        } else if (fb.getBody().getUserData() instanceof LevelData.Sequence) {
                            LevelData.Sequence sequence = (LevelData.Sequence) fb.getBody().getUserData();

                            // A looping sequence kills the player once; dead blocks repeats until
                            // a reset or rewind clears it. The respawn is posted rather than
                            // called so it runs outside the physics callback, where Box2D locks
                            // the world against body changes.
                            if (sequence.loop && !dead) {
                                dead = true;

                                Gdx.Logger.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        screen.tryRespawn();
                                    }
                                });
                            }
                        }
                    }
                }

                @Override
                public void endContact(Contact contacts) {

                }

                @Override
                public void preSolve(Contact contact, Manifold oldManifold) {

                }

                @Override
                public void postSolve(Contact contact, ContactImpulse contactImpulse) {

                }
            });

			// reset destroys the body just created and builds a new one; it also allocates the
			// history snapshots.
			createBody();
			reset(null);
		}
	}

	/**
	 * Builds a fixed-rotation dynamic circle; bullet mode enables continuous collision so fast
	 * movement does not tunnel through thin bodies. Tunables are read here, so changes take effect
	 * on the next reset.
	 */
	private void createBody() {
		BodyDef def = new BodyDef();
		def.type = BodyDef.BodyType.DynamicBody;
		def.fixedRotation = true;

		body = world.createBody(def);
		body.setLinearDamping(linearDamping);
		body.setBullet(true);

		Shape shape = new CircleShape();
		shape.setRadius(circleRadius);

		FixtureDef fixtureDef = new FixtureDef();
		// no collisions with category bit 2
		fixtureDef.filter.maskBits &= ~2;
		fixtureDef.density = fixtureDensity;
		fixtureDef.friction = fixtureFriction;
		fixtureDef.restitution = fixtureRestitution;
		fixtureDef.shape = shape;

		body.createFixture(fixtureDef);
		shape.dispose();
	}

    /**
     * Scans the three oldest slots from historyIndex on and returns the first filled one; outside
     * race mode a snapshot with x under 240 is skipped. Example: historyIndex 4 checks slots 4, 5
     * and 6. Returns null when none qualify.
     */
    private Snapshot findRewindState() {
        for (int i = 0; i < history.length / 3; i++) {
            Snapshot c = history[(historyIndex + i) % history.length];

            if ((c.x < 240 && mode != SaveData.GameMode.RACE) || c.timestamp == 0) {
                continue;
            }

            return c;
        }

        return null;
    }

    private int historyIndex = 0;

    /**
     * Gives 1 or -1 from gravity's vertical sign, so flipped gravity flips rays, jumps and
     * drawing; in timed demo the ghost actor's flip decides instead. Gravity with zero y gives 0.
     */
    private int getDirection() {
        if (screen.getMode() != SaveData.GameMode.TIMEDEMO) {
            return (int) Math.signum(world.getGravity().y);
        } else {
            PlayerActor c = screen.getGhostActor();

            if (c != null && c.isFlipped()) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Records only grounded, unfinished, unfrozen play with direction 1, at most once per 0.2e9
     * clock units. The previous slot is (historyIndex - 1 + length) % length, e.g. slot 9 when
     * historyIndex is 0.
     */
    private void recordHistory() {
        if (!onGround || finished || frozen || getDirection() != 1) {
            return;
        }

        long timestamp = Clock.now();

        if (history[(historyIndex - 1 + history.length) % history.length].timestamp != 0) {
            if (timestamp - history[(historyIndex - 1 + history.length) % history.length].timestamp < 0.2f * 1e9) {
                return;
            }
        }

        history[historyIndex].timestamp = timestamp;
        history[historyIndex].x = body.getPosition().x;
        history[historyIndex].y = body.getPosition().y;
        history[historyIndex].velX = body.getLinearVelocity().x;
        history[historyIndex].velY = body.getLinearVelocity().y;
        history[historyIndex].angle = body.getAngle();
        history[historyIndex].speed = speed;
        history[historyIndex].coins = coins;
        history[historyIndex].stars = stars;
        history[historyIndex].hits = hits;
        historyIndex = (historyIndex + 1) % history.length;
    }

    /**
     * When the track ends its time is set back to 0.
     */
    private void freezeOnTrackEnd(final AnimationController.Track track) {
        track.addListener(new AnimationController.TrackListener() {
            @Override
            public void start(int track) {

            }

            @Override
            public void end(int trackIndex) {
                track.setTrackTime(0);
            }

            @Override
            public void complete(int track, int loopCount) {

            }

            @Override
            public void event(int track, SpineEvent event) {

            }
        });
    }

    /**
     * delta is in 60 fps steps. On the ground a slope adds normal.x times that side's gain, e.g.
     * normal.x -0.3 with gain 0.3 subtracts 0.09 per step. Speed is capped at the character's
     * maximum, then, once 3.33e8 clock units have passed since the last boost, braked toward 0
     * without going negative.
     */
    private void updateSpeed(float delta) {
        if (onGround) {
            if (groundNormal.x < 0) {
                speed += groundNormal.x * accelLeft * delta;
            } else if (groundNormal.x > 0) {
                speed += groundNormal.x * accelRight * delta;
            }

            speed = Math.min(speed, characterType == SaveData.Character.GOLDEN_FOX ? maxSpeedGolden : maxSpeed);

            if (Clock.now() - lastBoostTime > 3.333333333e8) {
                speed = Math.max(0, speed - delta * (characterType == SaveData.Character.GOLDEN_FOX ? brakeGolden : brakeRate));
            }

            if (screen.isFinished()) {
                speed = crashSpeed;
            }
        }
    }

    /**
     * The golden fox trails from the body centre, in the air too; other characters emit at the
     * ground point only while grounded. y is negated because stage y runs opposite to physics y.
     * The effect is flipped whenever the gravity direction differs from the recorded facing.
     */
    private void updateTrailEffect() {
        if (characterType == SaveData.Character.GOLDEN_FOX || onGround) {
            if (trailEffect != null) {
                if (characterType == SaveData.Character.GOLDEN_FOX) {
                    trailEffect.setPosition(body.getWorldCenter().x, -body.getWorldCenter().y);
                } else {
                    trailEffect.setPosition(groundPoint.x, -groundPoint.y);
                }

                if (trailEffect.isComplete()) {
                    trailEffect.reset();
                }

                if ((getDirection() < 0) != facingLeft) {
                    trailEffect.flipY();
                    facingLeft = !facingLeft;
                }
            }
        }
    }

    /**
     * Moves the effect far off screen instead of stopping it; act still updates it, so it can
     * resume.
     */
    private void hideTrailEffect() {
        if (trailEffect != null) {
            trailEffect.setPosition(-1e9f, -1e9f);
        }
    }

    /**
     * Switches to or from jump or double jump, and into crash, happen at once. Other changes are
     * queued with a 0.2 delay; if another animation is already queued, the current one is set
     * again to drop the queue, unless the queued one is the requested animation. Every change is
     * mirrored to the effects recorder when one is present.
     */
    private void playAnimation(Animation animation, boolean loop) {
        if (animation == null) {
            return;
        }

        AnimationController.Track currentTrack = animationController.getCurrent(0);

        if (currentTrack == null) {
            animationController.setAnimation(0, animation, loop);

            if (effects != null) {
                effects.addAnimation(animation, loop);
            }
        } else if (currentTrack.getAnimation() != animation) {
            if (currentTrack.getAnimation() == jumpAnim || animation == jumpAnim || currentTrack.getAnimation() == doubleJumpAnim || animation == doubleJumpAnim || animation == crashAnim) {
                AnimationController.Track track = animationController.setAnimation(0, animation, loop);

                freezeOnTrackEnd(track);

                if (effects != null) {
                    effects.addAnimation(animation, loop);
                }
            } else {
                if (currentTrack.getNext() != null) {
                    if  (currentTrack.getNext().getAnimation() == animation) {
                        return;
                    }

                    animationController.setAnimation(0, currentTrack.getAnimation(), currentTrack.getLoop());

                    if (effects != null) {
                        effects.addAnimation(currentTrack.getAnimation(), currentTrack.getLoop());
                    }
                }

                AnimationController.Track track = animationController.addAnimation(0, animation, loop, 0.2f);

                if (animation == standAnim) {
                    freezeOnTrackEnd(track);
                }

                if (effects != null) {
                    effects.addAnimationWithSpeed(animation, loop, 0.2f);
                }
            }
        }
    }

    /**
     * Casts two rays 0.5 units either side of the centre toward gravity; either hit sets onGround,
     * and the later ray's normal and point win. No ground is found during a rewind. Landing clears
     * doubleJumped.
     */
    private void checkGround() {
        onGround = false;

        if (rewindState == null) {
            FloatPoint p = body.getPosition();
            int direction = getDirection();

            rayStart.set(p).add(0.5f, 0);
            rayEnd.set(p).add(0.5f, groundRayLength * direction);

            world.rayCast(groundRayCallback, rayStart, rayEnd);

            rayStart.set(p).add(-0.5f, 0);
            rayEnd.set(p).add(-0.5f, groundRayLength * direction);

            world.rayCast(groundRayCallback, rayStart, rayEnd);

            if (onGround) {
                doubleJumped = false;
            }
        }
    }

    /**
     * When the body moves slower horizontally than speed, speed relaxes 10% per step toward it:
     * speed 20 against vx 10 becomes 19. Speed is then written into vx while grounded or sliding
     * slower than the threshold, keeping vy; fast airborne motion is left to physics.
     */
    private void updateVelocity(float delta) {
        if (Math.abs((body.getLinearVelocity().x)) < Math.abs(speed)) {
            speed += (body.getLinearVelocity().x - speed) * 0.1f * delta;
        }

        if (onGround || (Math.abs(body.getLinearVelocity().x) < (characterType == SaveData.Character.GOLDEN_FOX ? slideThresholdGolden : slideThreshold))) {
            velocityBuffer.set(speed, body.getLinearVelocity().y);

            body.setLinearVelocity(velocityBuffer);
        }
    }

    public float getFrameDelta() { return this.frameDelta; }

    public boolean hasRewindState() {
        return findRewindState() != null;
    }

    /**
     * Also allocates missing snapshots, which recordHistory and findRewindState rely on.
     */
    public void clearHistory() {
        rewindState = null;

        for (int i = 0; i < history.length; i++) {
            if (history[i] == null) {
                history[i] = new Snapshot();
            }

            history[i].timestamp = 0;
        }
    }

    /**
     * Empties snapshots younger than 2.5e8 clock units so findRewindState cannot pick them.
     */
    public void expireHistory() {
        long t = Clock.now();
        float dur = 2.5e8f;

        for (int i = 0; i < history.length; i++) {
            Snapshot c = history[i];

            if (c.timestamp != 0 && (t - c.timestamp) < dur) {
                c.timestamp = 0;
            }
        }
    }

    /**
     * Casts from spawnPoint 3 units toward +y, ignoring sensors, hits at the very start and faces
     * whose normal points +y; the nearest remaining hit wins. The body is placed one radius out
     * along that normal, touching the surface, and the -1e9 x marks no hit, leaving the body where
     * it was.
     */
    public void snapToCeiling() {
        final FloatPoint c = new FloatPoint(-1e9f, -1e9f);

        RayCastCallback callback = new RayCastCallback() {
            @Override
            public float reportFixture(Fixture fixture, FloatPoint point, FloatPoint normal, float fraction) {
                if (fixture.isSensor() || fraction < 0.001f) {
                    return -1;
                } else if (normal.y > 0) {  // we are looking downwards, ignore this fixture
                    return -1;
                } else {
                    c.set(point.x + normal.x * circleRadius, point.y + normal.y * circleRadius);

                    return fraction;
                }
            }
        };

        FloatPoint t = new FloatPoint(spawnPoint.x, spawnPoint.y + 3);
        world.rayCast(callback, spawnPoint, t);

        if (c.x != -1e9f) {
            body.setTransform(c, 0);
        }
    }

    /**
     * Grounded characters can always jump; the rooster may also flap once in the air if 1.25e8
     * clock units passed since the last flap, at 1.5 strength. Example: vx 40, direction 1,
     * rooster mid-air gives vy -(16 + 2) * 1.5 = -27.
     */
    public void jump() {
        if (frozen || screen.isFinished()) {
            return;
        }

        int direction = getDirection();
        boolean canJump = onGround;
        float strength = 1.0f;

        // the rooster may flap again in mid-air
        if (characterType == SaveData.Character.ROOSTER) {
            canJump |= !doubleJumped && Clock.now() - lastFlapTime > 1.25e8;

            if (!onGround) {
                strength = roosterRecoveryFactor;
            }
        }

        if (canJump) {
            lastFlapTime = Clock.now();

            // Sound and history expiry happen only when not already rising faster than half the
            // jump speed.
            if (body.getLinearVelocity().y * direction > -jumpVelocity / 2.0f) {
                jumpSound.playRandom();
                expireHistory();
            }

            velocityBuffer.set(body.getLinearVelocity().x, direction * (-jumpVelocity - Math.abs(body.getLinearVelocity().x * jumpSlopeFactor)) * strength);
            body.setLinearVelocity(velocityBuffer);

            // Only an airborne jump counts as the double jump; checkGround clears it on landing.
            if (!onGround) {
                doubleJumped = true;
            }
        }
    }

    public boolean isControllable() {
        return !finished && rewindState == null;
    }

    public long getLastFlapTime() { return this.lastFlapTime; }
    public long getLastBoostTime() { return this.lastBoostTime; }

    private float pendingX, pendingY;
    private boolean hasPendingPosition;

    /**
     * The position is applied at the start of the next act, not immediately.
     */
    public void setPendingPosition(float x, float y) {
        hasPendingPosition = true;
        pendingX = x;
        pendingY = y;
    }

    private float rippleLevel, rippleTarget;

    /**
     * Order matters: the pending teleport and rewind or history run first, landing is detected
     * against last frame's wasOnGround before it is overwritten, then animation, tilt and screen
     * position are derived from the body.
     */
    @Override
	public void act(float delta) {
		super.act(delta);

        if (effects != null && screen.isTimerRunning() && !screen.isFinished()) {
            effects.advance(delta);
        }

        if (hasPendingPosition) {
            hasPendingPosition = false;
            pendingPosition.set(pendingX, pendingY);
            body.setTransform(pendingPosition, body.getAngle());
        }

        if (rewindState != null) {
            rewindStep(delta);
        } else {
            recordHistory();
        }

        if (!wasOnGround && onGround && !frozen) {
            landSound.playRandom();
        }

        frameDelta = delta;

        // Animation priority: attract mode sits, a stopped timer stands, a recent bump crashes,
        // then airborne or speed-based ground animations.
        if (mode == SaveData.GameMode.ATTRACT_MODE) {
            playAnimation(sitAnim, true);
        } else if (!screen.isTimerRunning()) {
            playAnimation(standAnim, true);
        } else if (bumpTime != 0) {
            // The crash plays for 5e8 clock units; after 2.5e8 it ends early once horizontal speed
            // exceeds 5 again.
            long in = Clock.now();

            if (in - bumpTime < 5e8f) {
                playAnimation(crashAnim, true);
            } else {
                bumpTime = 0;
            }

            if (in - bumpTime > 2.5e8f) {
                if (Math.abs(body.getLinearVelocity().x) > 5) {
                    bumpTime = 0;
                }
            }
        } else if (!onGround) {
            if (doubleJumped) {
                playAnimation(doubleJumpAnim, false);
            } else {
                playAnimation(jumpAnim, false);
            }

            if (characterType == SaveData.Character.GOLDEN_FOX) {
                updateTrailEffect();
            } else {
                hideTrailEffect();
            }
        } else {
            // Playback rate follows speed: walking at speed 8 runs at twice real time (8 / 4),
            // running at speed 24 at three times (24 / 8).
            if (speed < 0.5f) {
                playAnimation(standAnim, true);
                hideTrailEffect();
            } else if (speed < 15.0f) {
                playAnimation(walkAnim, true);
                this.frameDelta = delta * speed / 4.0f;

                if (characterType != SaveData.Character.GOLDEN_FOX) {
                    hideTrailEffect();
                }
            } else {
                playAnimation(runAnim, true);
                this.frameDelta = delta * speed / 8.0f;

                updateTrailEffect();
            }
        }

		animationController.update(frameDelta);
        animationController.apply(skeleton);

        if (trailEffect != null) {
            if (characterType == SaveData.Character.GOLDEN_FOX) {
                trailEffect.update(delta);
            } else {
                // Dust runs faster at high speed, e.g. speed 64 doubles its rate, but never slower
                // than real time.
                trailEffect.update(Math.max(1.0f, speed / 32.0f) * delta);
            }
        }

		int direction = getDirection();

		setWidth(2);
		setHeight(1.7f);

		// Airborne, the target normal opposes gravity; if smoothedDirection points the other way,
		// as after a gravity flip, it snaps instead of easing. Non-rooster characters tilt with
		// vertical velocity, 0.02 per unit of vy.
		if (!onGround) {
			groundNormal.set(0, -direction);

			if ((groundNormal.y < 0 && smoothedDirection.y > 0) || (groundNormal.y > 0 && smoothedDirection.y < 0)) {
				smoothedDirection.set(groundNormal);
			}

			if (characterType != SaveData.Character.ROOSTER) {
				groundNormal.add(direction * 0.02f * body.getLinearVelocity().y, 0);
			}
		} else if (onGround && !wasOnGround) {
			smoothedDirection.set(groundNormal);
		}

		wasOnGround = onGround;

		// Eases by delta * 9 per frame, about 15% at 60 fps, then renormalizes.
		smoothedDirection.set(smoothedDirection.x + (this.groundNormal.x - smoothedDirection.x) * delta * 9, smoothedDirection.y + (this.groundNormal.y - smoothedDirection.y) * delta * 9);
		smoothedDirection.nor();

		// atan2(x, y) measures the angle from the y axis; the sprite is shifted half its height
		// along the normal so it sits on the ground, with y negated into stage space. 57.295776
		// converts radians to degrees.
		float angle = MathUtils.atan2(smoothedDirection.x, smoothedDirection.y);
		float px = smoothedDirection.x * getHeight() / 2;
		float py = smoothedDirection.y * getHeight() / 2;

		setPosition(body.getPosition().x - getWidth() / 2 - px, -body.getPosition().y + py);
		setRotation(180 + 57.295776f * angle);

		// rippleLevel eases 40% toward rippleTarget while the target decays 10% per frame, so
		// boostRipple's 4 fades out. speedF fades in between vx 20 and 30, anim between 20 and 50;
		// the two side trails wobble along the normal by sine and cosine of x.
		if (flipperRipples != null && !finished && rewindState == null) {
			rippleLevel += (rippleTarget - rippleLevel) * 0.4f;
			rippleTarget *= 0.9f;

			float speedF = 0.3f * GlSupport.smoothStep(20, 30, body.getLinearVelocity().x);
			float anim = GlSupport.smoothStep(20, 50, body.getLinearVelocity().x) * 0.25f;

			float gx = getX() + 3;
			float gy = getY();

			float dx = -smoothedDirection.x;
			float dy = smoothedDirection.y;

			float offX = MathUtils.sin(getX() / 7.0f) * dx * (rippleLevel + 4) * anim;
			float offY = MathUtils.sin(getX() / 7.0f) * dy * (rippleLevel + 4) * anim;

			float offX2 = MathUtils.cos(getX() / 5.0f) * dx * (rippleLevel + 4) * anim;
			float offY2 = MathUtils.cos(getX() / 5.0f) * dy * (rippleLevel + 4) * anim;

			float yellowR = 233.0f * anim / 255.0f;
			float yellowG = 201.0f * anim / 255.0f;
			float yellowB = 76.0f * anim / 255.0f;

			flipperRipples[0].addPoint(true, gx, gy, dx, dy, 1.0f, speedF * 233.0f / 255.0f, speedF * 201.0f / 255.0f, speedF * 76.0f / 255.0f, speedF);
			flipperRipples[1].addPoint(true, gx + offX, gy + offY, dx, dy, 0.5f + rippleLevel * 0.3f, yellowR, yellowG, yellowB, anim);
			flipperRipples[2].addPoint(true, gx + offX2, gy + offY2, dx, dy, 0.5f + rippleLevel * 0.3f, yellowR, yellowG, yellowB, anim);
		}

        // Records this frame's pose and animation rate for the effects recorder.
        if (effects != null && screen.isTimerRunning()) {
            effects.setTransform(getX(), getY(), body.getPosition().x, body.getPosition().y, getRotation(), direction < 0, finished);
            effects.setAnimationSpeed(frameDelta);
        }

        PlayerActor c = screen.getGhostActor();

        // In timed demo the ghost actor's pose replaces this frame's result and the body is parked
        // at its pivot with no velocity; skipped while either ghost coordinate is exactly 0.
        if (screen.getMode() == SaveData.GameMode.TIMEDEMO && c != null && c.getX() != 0 && c.getY() != 0) {
            setPosition(c.getX(), c.getY());
            setRotation(c.getRotation());

            c.getEffects().apply(skeleton);

            finished = c.isGhost();
            body.setTransform(c.getPivotX(), c.getPivotY(),  0);
            body.setLinearVelocity(0, 0);
            body.setAngularVelocity(0);
        }
	}

	/**
	 * rewindTime counts down from 2. t eases from 1 to 0 over the whole time, while u reaches 0 at
	 * the halfway point, so height returns in the first half. Example: rewindTime 1.5 gives c
	 * 0.75, t about 0.85 and u 0.5. Fixtures become sensors so the body passes through geometry.
	 */
	public void rewindStep(float delta) {
        if (rewindTime > delta) {
            float c = rewindTime / 2.0f;
            float k = Math.max(0.0f, c - 0.5f) * 2;
            float t = (1.0f - MathUtils.cos(c * 3.1415927f)) / 2;
            float u = (1.0f - MathUtils.cos(k * 3.1415927f)) / 2;

            float x = rewindState.x + rewindPosOffset.x * t;
            float y = rewindState.y + rewindPosOffset.y * u;
            float vx = rewindState.velX + rewindVelOffset.x * t;
            float vy = rewindState.velY + rewindVelOffset.y * t;
            float a = rewindRotation * t;

            rewindTime -= delta;

            body.setTransform(x, y, a);
            body.setLinearVelocity(vx, vy);
            body.setAngularVelocity(0);

            for (int i = 0; i < body.getFixtureList().size; i++) {
                body.getFixtureList().get(i).setSensor(true);
            }

            return;
        }

        // Final step: restore the snapshot exactly, make fixtures solid again, restore counters
        // and revive the player.
        Snapshot w = rewindState;

        body.setTransform(w.x, w.y, w.angle);
        body.setLinearVelocity(w.velX, w.velY);

        for (int i = 0; i < body.getFixtureList().size; i++) {
            body.getFixtureList().get(i).setSensor(false);
        }

        speed = w.speed;
        coins = w.coins;
        stars = w.stars;
        hits = w.hits;

        dead = false;

        // clearHistory also nulls rewindState; every slot is then filled with the restored
        // snapshot stamped now, until new recordings replace them.
        clearHistory();

        long now = Clock.now();

        for (int i = 0; i < history.length; i++) {
            Snapshot s = history[i];

            s.timestamp = now;
            s.x = w.x;
            s.y = w.y;
            s.velX = w.velX;
            s.velY = w.velY;
            s.angle = w.angle;
            s.speed = w.speed;
            s.coins = w.coins;
            s.stars = w.stars;
            s.hits = w.hits;
        }

        rewindState = null;

        updateFlipperPositions();
    }

	@Override
	public void draw(final Batch batch, float parentAlpha) {
		Color color = getColor();
		batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);

		if (trailEffect != null) {
			trailEffect.draw(batch);
		}

		if (flipperRipples != null) {
			for (int i = 0; i < flipperRipples.length; i++) {
				flipperRipples[i].render(batch, parentAlpha);
			}
		}

        // blink while rewinding
        if (!finished && (rewindState == null || (Clock.tick() % 100) >= 50)) {
            // Hidden once finished; during a rewind visible only when the tick modulo 100 is 50 or
            // more.
            if (skeletonRenderer != null) {
                // Mirroring flips x, so the root rotation is negated to keep the tilt matching the
                // actor's rotation.
                boolean flip = getDirection() < 0;

                skeleton.setX(getX() + getWidth() / 2);
				skeleton.setY(getY());
				skeleton.setFlipX(flip);

                Bone root = skeleton.getRootBone();
                float rot = getRotation();

				root.setRotation(flip ? -rot : rot);
				skeleton.getColor().set(batch.getColor());

                profiler.begin("player skel");
                skeleton.updateWorldTransform();
                profiler.end();

                profiler.begin("player draw");
                skeletonRenderer.draw(batch, skeleton);
                profiler.end();
			}
		}
	}

	public void boostRipple() {
		rippleTarget = 4.0f;
	}

	/**
	 * Destroys and recreates the body, which also drops any sensor state a rewind left; a body
	 * must already exist, so the constructor runs createBody first. The recorder, possibly null,
	 * captures animation and transform changes from now on.
	 */
	public void reset(RecordingBuilder effectsRecorder) {
		body.getWorld().destroyBody(body);
		createBody();
		body.setTransform(spawnPoint, 0);
		body.setLinearVelocity(new FloatPoint(0, 0));
		body.setAngularVelocity(0);
		body.setAwake(true);
		snapToCeiling();
		stage = 1;
		idle = false;
		speed = 0;
		onGround = true;
		wasOnGround = true;
		dead = false;
		bumpTime = 0;
		finished = false;
		animationController.clearTracks();
		smoothedDirection.set(0, -1);
		frozen = false;
		// clearHistory allocates the snapshots on its first call.
		historyIndex = 0;
		clearHistory();
		coins = 0;
		stars = 0;
		hits = 0;
		effects = effectsRecorder;

        updateFlipperPositions();
	}

	public void updateFlipperPositions() {
        if (flipperRipples != null) {
            for (int i = 0; i < flipperRipples.length; i++) {
                flipperRipples[i].clear(getX(), getY());
            }
        }
    }

	/**
	 * Reads the snapshot's fields directly, so it relies on findRewindState finding one, as
	 * hasRewindState reports. The offsets start the interpolation at the body's current state.
	 */
	public void beginRewind() {
        rewindState = findRewindState();
        rewindTime = 2.0f;
        rewindPosOffset.set(body.getPosition().x - rewindState.x, body.getPosition().y - rewindState.y);
        rewindVelOffset.set(body.getLinearVelocity().x - rewindState.velX, body.getLinearVelocity().y - rewindState.velY);
        rewindRotation = body.getAngle();
    }

	/**
	 * The timer start is tried even when the boost is refused. Each boost adds a fixed amount and
	 * postpones braking in updateSpeed.
	 */
	public void startBoost() {
        screen.startTimerIfAllowed();

        if (frozen || !onGround || screen.isFinished()) {
            return;
        }

        if (characterType == SaveData.Character.GOLDEN_FOX) {
            speed += goldenAcceleration;
        } else {
            speed += runAcceleration;
        }

        lastBoostTime = Clock.now();
        idle = false;
    }

	/**
	 * delta becomes 60 fps steps, e.g. 1/30 s gives 2. Ground is checked first so velocity and
	 * speed use this step's onGround and groundNormal.
	 */
	public void update(float delta) {
        // scale relative to a 60 fps frame
        float step = delta / (1.0f / 60.0f);

        checkGround();
        updateVelocity(step);

        updateSpeed(step);
    }
}
