/*
 * Drives the player character by tying a Box2D body, a Spine skeleton, particle trails, sounds and
 * a ring of rewind checkpoints to one scene2d actor. Each frame the game calls update to cast
 * ground rays and adjust run speed on the physics side. It calls act to move the actor onto the
 * body, pick an animation, record or replay shadow data and step checkpoints, and draw renders the
 * result. Input arrives through run and jump, and a contact listener installed on the world
 * reports wall crashes, item sensors and deadzones. World y grows in the direction gravity pulls
 * when flipFactor is 1, and the actor y is the body y negated.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.RayCastCallback;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.TimeUtils;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Event;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.esotericsoftware.spine.SkeletonRendererDebug;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;
import com.zallalia.fastlikeafox.rendering.Ribbon;
import com.zallalia.fastlikeafox.rendering.Utils;

/**
 * Owns a single dynamic body in the given world and replaces that world's contact listener, so a
 * second Player in the same world would take over crash and item handling.
 */
public class Player extends Actor {
    /**
     * Minimum gap between two stored checkpoints; with 10 slots the ring covers about two seconds
     * of ground time.
     */
    private static final float CHECKPOINT_INTERVAL_SECONDS = 0.2f;
    /**
     * Length of the rewind animation; moveTowardCheckpoint divides it by 2 to get a 1-to-0 curve
     * parameter, so changing it also changes the curve.
     */
    private static final float CHECKPOINT_ANIMATION_SECONDS = 2f;
    private static final int MAX_CHECKPOINTS = 10;
    
    // Level modifiers.
    // Default values, game may tweak these at runtime.
    @Uplink.Tweakable(min = 0, max = 2f) private static float sRestitution = 0;
    /**
     * These tunables are static, so they are shared by every Player. Density, friction,
     * restitution, radius and gravity scale are read only in createBody, while the rest are read
     * each time they are used.
     */
    @Uplink.Tweakable(min = 0, max = 5f) private static float sSlowDownFactor = 0.65f;
    @Uplink.Tweakable(min = 0, max = 5f) private static float sSlowDownFactorGoldenFox = 0.75f;
    @Uplink.Tweakable(min = 0, max = 5f) private static float sRunSpeedIncrease = 1f;
    @Uplink.Tweakable(min = 0, max = 5f) private static float sRunSpeedIncreaseGoldenFox = 1.25f;
    @Uplink.Tweakable(min = 0, max = 1f) private static float sRunSpeedJumpIncrease = 0.05f;
    @Uplink.Tweakable(min = 0, max = 100f) private static float sRunSpeedAfterGoal = 30f;
    @Uplink.Tweakable(min = 0, max = 5f) private static float sUphillSlowDown = 0.3f;
    @Uplink.Tweakable(min = 0, max = 5f) private static float sDownhillSpeedUp = 0.3f;
    @Uplink.Tweakable(min = 0, max = 2f) private static float sFriction = 0.01f;
    @Uplink.Tweakable(min = 0, max = 100f) private static float sMaxSpeed = 50f;
    @Uplink.Tweakable(min = 0, max = 100f) private static float sMaxSpeedGoldenFox = 75f;
    @Uplink.Tweakable(min = 0, max = 50f) private static float sDensity = 5f;
    @Uplink.Tweakable(min = 0, max = 50f) private static float sJumpVelocity = 16f;
    @Uplink.Tweakable(min = 0, max = 100f) private static float sMaxAirRunSpeed = 10f;
    @Uplink.Tweakable(min = 0, max = 100f) private static float sMaxAirRunSpeedGoldenFox = 15f;
    @Uplink.Tweakable(min = 0, max = 10f) private static float sPlayerFeetLength = 1.5f;
    @Uplink.Tweakable(min = 0, max = 10f) private static float sPlayerBodyRadius = 0.9f;
    @Uplink.Tweakable(min = 0, max = 5f) private static float sRoosterJumpBoost = 1.5f;
    @Uplink.Tweakable(min = 0, max = 10f) private static float sPlayerGravityScale = 2.7f;

    // State.
    public int direction = 1;
    /**
     * Cleared by run and by reset, and not read anywhere else in this class.
     */
    public boolean standing = true;
    /**
     * Set false at the start of every updateOnGround and back to true only by onGroundCallback, so
     * it reflects the rays of the latest update call.
     */
    public boolean onGround = true;
    /**
     * Holds last frame's onGround; act compares the two to play the land sound and snap the drawn
     * normal on landing.
     */
    public boolean wasOnGround = false;
    public boolean inDeadzone = false;
    public boolean hide = false;
    public boolean didDoubleJump = false;
    /**
     * Nanosecond timestamp of the last crash, or 0 when no crash is showing; act also reads it to
     * keep the crash animation on screen for half a second.
     */
    public long crashTime = 0; // Prevents duplicate notifications.
    /**
     * When true, run and jump do nothing, crashes and landings make no sound, and no checkpoints
     * are recorded.
     */
    public boolean inhibitMovemement = false;

    public int coins;
    public int specialCoins;
    public int roosterCoins;

    /**
     * Surface normal from the nearest ray hit while grounded; in the air act overwrites it with
     * straight up plus a tilt from vertical speed.
     */
    public Vector2 groundNormal = new Vector2(0, -1);
    public Vector2 groundPosition = new Vector2();
    public Vector2 startPosition = new Vector2(190, 567);
    /**
     * Smoothed normal used for drawing; act eases it toward groundNormal and derives the actor
     * rotation and offset from it.
     */
    private Vector2 mTargetNormal = new Vector2(0, -1);
    /**
     * Nanosecond time of the last run input that took effect; slowDown starts braking once it is
     * more than a third of a second old.
     */
    private long mLastRunTime;
    private long mLastJumpTime;
    /**
     * Horizontal speed the body is driven at; run adds to it, slowDown and updateSpeed pull it
     * down, and act uses it to choose walk or run and how fast to play them.
     */
    public float targetRunSpeed;
    private float mAnimationSpeed;
    /**
     * Warp requests are stored and applied at the start of the next act.
     */
    private boolean mWarpPending = false;
    private float mWarpX;
    private float mWarpY;

    // Last checkpoint is mCheckpoints[(mCheckpointIndex - 1) % mCheckpoints.length];
    public static class Checkpoint {
        // Physical state.
        public float x, y, velX, velY, angle;
        /**
         * Run speed at the moment the snapshot was taken, restored so the player keeps going after
         * a rewind.
         */
        public float targetRunSpeed;
        // Game state.
        public long timeNanos; // Checkpoint not active if 0.
        public int coins;
        public int specialCoins;
        public int roosterCoins;
    }
    /**
     * Ring buffer of snapshots. Its slots are created by clearCheckpoints, which reset reaches
     * from the constructor before recordCheckpoint can touch them.
     */
    Checkpoint[] mCheckpoints = new Checkpoint[MAX_CHECKPOINTS];
    /**
     * Slot that recordCheckpoint writes next; when the ring is full it is also the oldest entry.
     */
    private int mCheckpointIndex;
    /**
     * Seconds left in the rewind animation, counting down from CHECKPOINT_ANIMATION_SECONDS.
     */
    float mCheckpointAnimationTime;
    Checkpoint mDestinationCheckpoint; // If not null, we are animating towards this checkpoint.
    /**
     * Offsets from the destination to where the body stood when the rewind began; scaling them by
     * a curve that goes from 1 to 0 moves the body onto the destination.
     */
    Vector2 mCheckpointPositionDelta = new Vector2();
    Vector2 mCheckpointVelocityDelta = new Vector2();
    /**
     * Body angle at the start of the rewind; the animation scales it toward 0.
     */
    float mCheckpointAngleDelta;

    // Scrap vecs.
    private Vector2 mTmpVec = new Vector2();
    private Vector2 mStartPoint = new Vector2();
    private Vector2 mEndPoint = new Vector2();

    private Game mGame;
    private GameState.GameType mGameType;
    private GameState.Character mCharacter;
    private com.badlogic.gdx.physics.box2d.World mWorld;
    public Body body;
    private Level mLevel;
    private Tracing mTracing;

    public Level.Sprite sprite;
    private Ribbon[] mRibbons;
    private float mRibbonWidth;
    private float mRibbonWidthTarget;

    private Skeleton mSkeleton;
    private SkeletonRenderer mSkeletonRenderer;
    private SkeletonRendererDebug mSkeletonRendererDebug;
    private Animation mWalkAnimation;
    private Animation mRunAnimation;
    private Animation mStandAnimation;
    private Animation mJumpAnimation;
    private Animation mDoubleJumpAnimation;
    private Animation mCrashAnimation;
    private Animation mSitAnimation;
    public AnimationStateData animationStateData;
    private AnimationState mAnimationState;
    private ParticleEffect mTrailEffect;
    private boolean mDustEffectFlipped;
    private MultiSound mJumpSounds;
    private MultiSound mLandSounds;
    private MultiSound mCrashSounds;

    /**
     * Shared by both feet rays in updateOnGround. Each accepted hit overwrites groundNormal and
     * groundPosition, so the later ray's nearest hit wins.
     */
    private RayCastCallback onGroundCallback = new RayCastCallback() {
        @Override
        public float reportRayFixture(Fixture fixture, Vector2 point, Vector2 normal, float fraction) {
            // Only static, solid fixtures that are not the player count as ground, so items,
            // sensors and moving bodies never make the player grounded.
            if (fixture.getBody() != body && !fixture.isSensor() &&
                    fixture.getBody().getType() == BodyDef.BodyType.StaticBody) {
                onGround = true;
                groundNormal.set(normal);
                groundPosition.set(point);
                // Returning the fraction clips the ray at this point, so Box2D reports only nearer
                // fixtures after it and the last accepted hit is the closest one.
                return fraction;
            }
            // Returning -1 tells Box2D to ignore this fixture and carry on along the full ray.
            return -1;
        }
    };

    public ShadowPlayer shadowPlayer;
    private ShadowRecorder mShadowRecorder;

    /**
     * Builds the visual and audio parts first, then the body, and finishes with reset(null), which
     * rebuilds the body and places it at startPosition with no shadow recorder.
     */
    public Player(
            Game game,
            com.badlogic.gdx.physics.box2d.World world,
            Level level,
            GameState.Character character) {
        mGame = game;
        mGameType = game.gameType();
        mCharacter = character;
        mWorld = world;
        mLevel = level;
        mTracing = PlatformUtil.getInstance().getTracing();

        // Rooster and golden fox try their own sprite; any other character, or a level without
        // that sprite, falls back to "player". Only the golden fox gets the three ribbons.
        if (mCharacter == GameState.Character.ROOSTER) {
            sprite = mLevel.sprites.get("player_rooster");
        } else if (mCharacter == GameState.Character.GOLDEN_FOX) {
            sprite = mLevel.sprites.get("player_golden");
            mRibbons = new Ribbon[3];
            mRibbons[0] = new Ribbon(mLevel.spriteTextureAtlas.findRegion("FlipperRipple"), 64, 0.1f);
            mRibbons[1] = new Ribbon(mLevel.spriteTextureAtlas.findRegion("FlipperRipple"), 64, 0.1f);
            mRibbons[2] = new Ribbon(mLevel.spriteTextureAtlas.findRegion("FlipperRipple"), 64, 0.1f);
        }
        if (sprite == null) {
            sprite = mLevel.sprites.get("player");
        }
        // Skeleton data is the one thing the player cannot run without; missing animations are
        // tolerated later because transitionToAnimation ignores nulls.
        if (sprite == null || sprite.skeletonData == null) {
            throw new RuntimeException("Tried to create player without valid animation data");
        }

        mSkeleton = new Skeleton(sprite.skeletonData);
        mSkeletonRenderer = new SkeletonRenderer();
        // The skeleton is drawn with premultiplied alpha, so the batch colour it copies in draw
        // must be premultiplied too.
        mSkeletonRenderer.setPremultipliedAlpha(true);
        mSkeletonRendererDebug = new SkeletonRendererDebug();
        mWalkAnimation = sprite.skeletonData.findAnimation("walk");
        mRunAnimation = sprite.skeletonData.findAnimation("run");
        mStandAnimation = sprite.skeletonData.findAnimation("stand");
        mJumpAnimation = sprite.skeletonData.findAnimation("jump");
        mDoubleJumpAnimation = sprite.skeletonData.findAnimation("double_jump");
        mCrashAnimation = sprite.skeletonData.findAnimation("crash");
        mSitAnimation = sprite.skeletonData.findAnimation("sit");

        // Fall back to existing animations when the sprite lacks these.
        if (mDoubleJumpAnimation == null) {
          // Falling back keeps the double jump and attract-mode branches of act showing something
          // instead of leaving the previous animation running.
          mDoubleJumpAnimation = mJumpAnimation;
        }
        if (mSitAnimation == null) {
          mSitAnimation = mStandAnimation;
        }

        // Setup all mixing animations.
        animationStateData = new AnimationStateData(sprite.skeletonData);
        // Mixes are set only for animation pairs that both exist, because AnimationStateData needs
        // real animations. Walk and run blend over 0.2 s, while crash blends in and out over 0.05
        // s so it reads as an impact.
        if (mWalkAnimation != null && mRunAnimation != null) {
            animationStateData.setMix(mWalkAnimation, mRunAnimation, 0.2f);
            animationStateData.setMix(mRunAnimation, mWalkAnimation, 0.2f);
        }
        if (mStandAnimation != null && mWalkAnimation != null) {
            animationStateData.setMix(mStandAnimation, mWalkAnimation, 0.2f);
            animationStateData.setMix(mWalkAnimation, mStandAnimation, 0.2f);
        }
        if (mCrashAnimation != null) {
            if (mWalkAnimation != null) {
              animationStateData.setMix(mCrashAnimation, mWalkAnimation, 0.05f);
              animationStateData.setMix(mWalkAnimation, mCrashAnimation, 0.05f);
            }
            if (mRunAnimation != null) {
              animationStateData.setMix(mCrashAnimation, mRunAnimation, 0.05f);
              animationStateData.setMix(mRunAnimation, mCrashAnimation, 0.05f);
            }
            if (mJumpAnimation != null) {
              animationStateData.setMix(mCrashAnimation, mJumpAnimation, 0.05f);
              animationStateData.setMix(mJumpAnimation, mCrashAnimation, 0.05f);
            }
        }

        // Trail effects come from the level; either can be missing, which is why every use of
        // mTrailEffect checks for null.
        mAnimationState = new AnimationState(animationStateData);
        if (mCharacter == GameState.Character.GOLDEN_FOX) {
            mTrailEffect = mLevel.particleEffects.get("goldentrail");
        } else {
            mTrailEffect = mLevel.particleEffects.get("dust");
        }
        // One MultiSound per event name; the constructor passes the level and a base name.
        mJumpSounds = new MultiSound(mLevel, "jump");
        mLandSounds = new MultiSound(mLevel, "land");
        mCrashSounds = new MultiSound(mLevel, "crash");

        // Box2D keeps one contact listener per world, so installing this one replaces any listener
        // set before.
        mWorld.setContactListener(new ContactListener() {
            Vector2 mVector = new Vector2();

            @Override
            public void beginContact(Contact contact) {
                Fixture fixtureA = contact.getFixtureA();
                Fixture fixtureB = contact.getFixtureB();

                // Normalize. If fixtureB is the player, reverse A and B.
                if (fixtureB.getBody() == body) {
                    Fixture swap = fixtureB;
                    fixtureB = fixtureA;
                    fixtureA = swap;
                }

                // If fixtureA is not the player, abort.
                if (fixtureA.getBody() != body) {
                    // Contacts that do not involve the player body are ignored entirely.
                    return;
                }

                // Crash detection runs only against solid static geometry and only while the
                // player is playing normally, not hidden, inhibited or rewinding.
                if (!fixtureB.isSensor() &&
                        fixtureB.getBody().getType() == BodyDef.BodyType.StaticBody &&
                        !inhibitMovemement &&
                        !hide &&
                        mDestinationCheckpoint == null) {
                    WorldManifold manifold = contact.getWorldManifold();
                    // A normal that is more vertical than horizontal means floor or ceiling
                    // contact, which is not a crash.
                    if (Math.abs(manifold.getNormal().x) < Math.abs(manifold.getNormal().y)) {
                        // Not running into a wall.
                        return;
                    }

                    // The body velocity is copied into the listener's own vector so the Box2D
                    // object is not changed.
                    mVector.set(fixtureA.getBody().getLinearVelocity());
                    if (Math.abs(mVector.x) < Math.abs(mVector.y)) {
                        // Also not actually running, just going down a hill.
                        return;
                    }

                    // Reversing the velocity lets it be compared with the contact normal, which
                    // points from the wall back toward the player in a head-on hit.
                    mVector.scl(-1);
                    long now = TimeUtils.nanoTime();
                    // A crash needs a speed above 15, a direction within 15 degrees of the normal,
                    // and more than half a second (5e8 ns) since the last crash; the last check
                    // keeps one impact from buzzing and sounding several times.
                    if (mVector.len() > 15 && manifold.getNormal().angle(mVector) < 15 &&
                            now - crashTime > 5e8) {
                        crashTime = now;
                        // Vibration is skipped on iOS; everywhere else it lasts 30 ms.
                        if (Gdx.app.getType() != Application.ApplicationType.iOS) {
                            Gdx.input.vibrate(30);
                        }
                        mCrashSounds.play();
                    }
                }

                // Everything after this point handles sensors only; solid contacts stop here.
                if (!fixtureB.isSensor()) {
                    return;
                }

                // Items react on first touch through activate; shouldActivateItem is there for
                // items that need to know whether the player is hidden or rewinding.
                if (fixtureB.getBody().getUserData() instanceof Item) {
                    ((Item) fixtureB.getBody().getUserData()).activate();
                } else if (fixtureB.getBody().getUserData() instanceof Level.Shape &&
                        ((Level.Shape) fixtureB.getBody().getUserData()).deadzone &&
                        !inDeadzone) {
                    // inDeadzone is set right away so overlapping deadzone sensors in the same
                    // step post didDie once; reset and a finished rewind clear it.
                    inDeadzone = true;
                    // didDie runs later on the application thread, outside the physics step in
                    // which this callback fires.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            mGame.didDie();
                        }
                    });
                }
            }
            @Override public void endContact(Contact contact) {}
            @Override public void preSolve(Contact contact, Manifold oldManifold) {}
            @Override public void postSolve(Contact contact, ContactImpulse impulse) {}
        });

        // The body is created here and destroyed and recreated by reset just after, because reset
        // expects a body to exist.
        createBody();
        // Passing null means no shadow is recorded until the game calls reset with a recorder.
        reset(null);
    }

    /**
     * Only records the target; act moves the body there next frame and keeps its current angle and
     * velocity.
     */
    public void warpTo(float x, float y) {
        mWarpPending = true;
        mWarpX = x;
        mWarpY = y;
    }

    /**
     * Reads the static tunables each time, so calling reset applies any values changed at runtime.
     */
    private void createBody() {
        // Create a simple player body
        BodyDef playerBodyDef = new BodyDef();
        playerBodyDef.type = BodyDef.BodyType.DynamicBody;
        playerBodyDef.fixedRotation = true;

        // This body is where all the movement occurs
        body = mWorld.createBody(playerBodyDef);

        // Gravity on the player is scaled above the world's, 2.7 by default.
        body.setGravityScale(sPlayerGravityScale);
        // Bullet mode gives the fast-moving player continuous collision, so it does not tunnel
        // through thin ground at high speed.
        body.setBullet(true);

        // The body is a single circle; sPlayerBodyRadius is also the distance dropToFloor keeps
        // from the floor.
        CircleShape bodyShape = new CircleShape();
        bodyShape.setRadius(sPlayerBodyRadius);

        // Create a fixture definition to apply our shape to
        FixtureDef playerBodyFixtureDef = new FixtureDef();
        // Clearing bit 2 from the mask makes the player ignore fixtures whose category includes
        // that bit.
        playerBodyFixtureDef.filter.maskBits &= ~2;
        playerBodyFixtureDef.density = sDensity;
        playerBodyFixtureDef.friction = sFriction;
        playerBodyFixtureDef.restitution = sRestitution;
        playerBodyFixtureDef.shape = bodyShape;

        // Create our fixture and attach it to the body
        body.createFixture(playerBodyFixtureDef);
        // The fixture holds its own copy of the shape, so the native shape can be freed here.
        bodyShape.dispose();
    }

    /**
     * Puts the player back at the start with zeroed speed, coins, checkpoints and flags, and
     * stores the recorder that act and transitionToAnimation will feed. A null recorder turns
     * recording off.
     */
    public void reset(ShadowRecorder shadowRecorder) {
        // The old body is destroyed and a new one created so that changed tunables take effect and
        // no contacts or velocity carry over.
        body.getWorld().destroyBody(body);
        createBody();
        body.setTransform(startPosition, 0);
        body.setLinearVelocity(new Vector2(0, 0));
        body.setAngularVelocity(0);
        body.setAwake(true);
        // dropToFloor needs the new body in place, because it moves that body onto the surface
        // below startPosition.
        dropToFloor();

        direction = 1;
        // Both flags start true so act neither plays a landing sound nor snaps the normal on the
        // first frame.
        standing = false;
        targetRunSpeed = 0;
        onGround = true;
        wasOnGround = true;
        inDeadzone = false;
        crashTime = 0;
        hide = false;
        mAnimationState.clearTracks();
        mTargetNormal.set(0, -1);
        inhibitMovemement = false;

        // The write index goes back to slot 0 before the slots are cleared; clearCheckpoints also
        // creates the slot objects on the first call.
        mCheckpointIndex = 0;
        clearCheckpoints();

        coins = 0;
        specialCoins = 0;
        roosterCoins = 0;

        // The recorder is set after clearTracks, so the first animation of the new run is recorded
        // as a fresh setAnimation.
        mShadowRecorder = shadowRecorder;
        resetRibbon();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Parent alpha multiplies only alpha here; the skeleton copies this batch colour below.
        Color c = getColor();
        batch.setColor(c.r, c.g, c.b, c.a * parentAlpha);
        // Trail and ribbons are drawn before the hide check, so they stay visible and fade out
        // naturally while the fox is hidden.
        if (mTrailEffect != null) {
            mTrailEffect.draw(batch);
        }
        if (mRibbons != null) {
            for (int i = 0; i < mRibbons.length; i++) {
                mRibbons[i].draw(batch, parentAlpha);
            }
        }
        if (hide) {
            return;
        }
        // While rewinding, the skeleton is skipped during the first 50 ms of every 100 ms, giving
        // a 10 Hz blink.
        if (mDestinationCheckpoint != null && TimeUtils.millis() % 100 < 50) {
            return;
        }

        if (mSkeletonRenderer != null) {
            // The skeleton is anchored at the actor's bottom centre. When mirrored, the root
            // rotation is negated so the tilt still follows the slope.
            boolean flip = flipFactor() < 0;
            mSkeleton.setX(getX() + getWidth() / 2);
            mSkeleton.setY(getY());
            mSkeleton.setFlipX(flip);
            Bone rootBone = mSkeleton.getRootBone();
            rootBone.setRotation(flip ? -getRotation() : getRotation());
            // Copying the batch colour passes actor tint and parent alpha to the skeleton
            // renderer.
            mSkeleton.getColor().set(batch.getColor());
            mTracing.begin("player skel");
            mSkeleton.updateWorldTransform();
            mTracing.end();
            mTracing.begin("player draw");
            mSkeletonRenderer.draw(batch, mSkeleton);
            mTracing.end();
        }
    }

    /**
     * Switches track 0 to the given animation without restarting one already playing, and mirrors
     * each change to the shadow recorder so a replay sees the same sequence. A null animation is
     * ignored.
     */
    private void transitionToAnimation(final Animation animation, boolean loop) {
        if (animation == null) {
            return;
        }
        // An empty track takes the animation directly with no mix.
        AnimationState.TrackEntry current = mAnimationState.getCurrent(0);
        if (current == null) {
            mAnimationState.setAnimation(0, animation, loop);
            if (mShadowRecorder != null) {
                mShadowRecorder.recordSetAnimation(animation, loop);
            }
            return;
        } else if (current.getAnimation() == animation) {
            return;
        } else if (current.getAnimation() == mJumpAnimation || animation == mJumpAnimation ||
                current.getAnimation() == mDoubleJumpAnimation || animation == mDoubleJumpAnimation ||
                animation == mCrashAnimation) {
            // Always play jump and double jump animations until the end.
            // Also immediately transition to crash.
            AnimationState.TrackEntry entry = mAnimationState.setAnimation(0, animation, loop);
            // Jump, double jump and crash replace the track at once rather than queueing, and the
            // listener rewinds the new entry to time 0 when it starts.
            restartAnimation(entry);
            if (mShadowRecorder != null) {
                mShadowRecorder.recordSetAnimation(animation, loop);
            }
        } else {
            // Add this transition to the animation queue.
            if (current.getNext() != null) {
                // The queued transition already goes to this animation, so nothing needs to
                // change.
                if (current.getNext().getAnimation() == animation) {
                    return;
                }
                // Don't queue more than one transition.
                mAnimationState.setAnimation(0, current.getAnimation(), current.getLoop());
                if (mShadowRecorder != null) {
                    mShadowRecorder.recordSetAnimation(current.getAnimation(), current.getLoop());
                }
            }
            // The new animation is queued with a 0.2 s delay; walk, run and stand changes
            // therefore lag slightly behind speed changes.
            AnimationState.TrackEntry entry = mAnimationState.addAnimation(0, animation, loop, 0.2f);
            // Stand also starts from its first frame rather than from the time mixed in from the
            // previous track.
            if (animation == mStandAnimation) {
                restartAnimation(entry);
            }
            if (mShadowRecorder != null) {
                mShadowRecorder.recordAddAnimation(animation, loop, 0.2f);
            }
        }
    }

    /**
     * Attaches a listener whose only job is to set the entry's track time to 0 when it starts; the
     * other callbacks are left empty.
     */
    private void restartAnimation(final AnimationState.TrackEntry entry) {
        entry.setListener(new AnimationState.AnimationStateAdapter() {
            @Override
            public void start(AnimationState.TrackEntry trackEntry) {
                entry.setTrackTime(0);
            }

            @Override
            public void complete(AnimationState.TrackEntry trackEntry) {
            }

            @Override
            public void end(AnimationState.TrackEntry trackEntry) {
            }

            @Override
            public void event(AnimationState.TrackEntry trackEntry, Event event) {
            }
        });
    }

    /**
     * Runs once per frame after update. The order matters: apply warps, then step or record
     * checkpoints, then pick the animation, then place the actor from the body, then draw ribbons,
     * then record or replay the shadow.
     */
    @Override
    public void act(float delta) {
        super.act(delta);

        // Recorder time advances only between the start of the game and reaching the goal, so
        // recordings line up with the timed part of a run.
        if (mShadowRecorder != null && mGame.hasStartedGame() && !mGame.hasReachedGoal()) {
            mShadowRecorder.advanceTime(delta);
        }

        // The pending warp is applied here, at a point between physics steps.
        if (mWarpPending) {
            mWarpPending = false;
            mTmpVec.set(mWarpX, mWarpY);
            body.setTransform(mTmpVec, body.getAngle());
        }

        // During a rewind the body is driven by the animation and no new checkpoints are taken;
        // otherwise one may be recorded this frame.
        if (mDestinationCheckpoint != null) {
            moveTowardCheckpoint(delta);
        } else {
            recordCheckpoint();
        }

        // A landing sound plays on the frame onGround changes from false to true, unless movement
        // is inhibited.
        if (!wasOnGround && onGround && !inhibitMovemement) {
            mLandSounds.play();
        }

        // Animation time defaults to real time; walk and run replace it below with a speed-scaled
        // value.
        mAnimationSpeed = delta;
        // Branches run from highest to lowest priority: attract mode sits, before the start the
        // player stands, a fresh crash shows, then air, then ground by speed.
        if (mGameType == GameState.GameType.ATTRACT_MODE) {
            transitionToAnimation(mSitAnimation, true);
        } else if (!mGame.hasStartedGame()) {
            transitionToAnimation(mStandAnimation, true);
        } else if (crashTime != 0) {
            // The crash animation holds for half a second after the last crash; after that
            // crashTime is cleared so the next frame falls through to the normal branches.
            long now = TimeUtils.nanoTime();
            // A crashTime of 0 (set just above) makes now - crashTime large, so the valve below
            // only clears it again.
            if (now - crashTime < 5e8f) {
                transitionToAnimation(mCrashAnimation, true);
            } else {
                crashTime = 0;
            }

            // Safety valve to avoid a crash animation that continues forever.
            if (now - crashTime > 2.5e8f && Math.abs(body.getLinearVelocity().x) > 5) {
                crashTime = 0;
            }
        } else if (!onGround) {
            // A double jump shows its own animation once didDoubleJump is set; the flag is cleared
            // on the next frame where the feet rays find ground.
            if (didDoubleJump) {
                transitionToAnimation(mDoubleJumpAnimation, false);
            } else {
                transitionToAnimation(mJumpAnimation, false);
            }
            // Golden fox keeps its trails going.
            if (mCharacter == GameState.Character.GOLDEN_FOX) {
                startDustCloud();
            } else {
                stopDustCloud();
            }
        } else if (targetRunSpeed < 0.5f) {
            // Below 0.5 the player counts as standing and the ground dust stops.
            transitionToAnimation(mStandAnimation, true);
            stopDustCloud();
        } else if (targetRunSpeed < 15) {
            transitionToAnimation(mWalkAnimation, true);

            // Scale the animation speed to the current run speed.
            mAnimationSpeed = targetRunSpeed * delta / 4;
            // For example, targetRunSpeed 8 at delta 1/60 gives 8/60/4, about 0.033, so walk plays
            // at twice real time; the golden fox keeps its trail at walking speed.
            if (mCharacter != GameState.Character.GOLDEN_FOX) {
                stopDustCloud();
            }
        } else {
            transitionToAnimation(mRunAnimation, true);

            // Scale the animation speed to the current run speed.
            mAnimationSpeed = targetRunSpeed * delta / 8;
            startDustCloud();
        }
        // update advances the track by mAnimationSpeed, and apply writes the resulting pose into
        // the skeleton that draw renders.
        mAnimationState.update(mAnimationSpeed);
        mAnimationState.apply(mSkeleton);

        // The golden trail advances in real time. The dust runs faster at high speed: max(1,
        // speed/32) makes it 2x at 64 and 1x at 32 or below.
        if (mTrailEffect != null) {
            if (mCharacter == GameState.Character.GOLDEN_FOX) {
                mTrailEffect.update(delta);
            } else {
                mTrailEffect.update(Math.max(1, targetRunSpeed / 32) * delta);
            }
        }

        // Actor size is fixed at 2 by 1.7 world units; the height also sets how far the sprite is
        // offset along the normal below.
        int flip = flipFactor();
        setWidth(2);
        setHeight(1.7f);
        if (!onGround) {
            // In the air the normal is straight opposite gravity; if its y sign differs from the
            // smoothed normal, gravity has flipped, so the smoothed normal snaps instead of
            // swinging through sideways.
            groundNormal.set(0, -flip);
            if ((groundNormal.y < 0 && mTargetNormal.y > 0) || (groundNormal.y > 0 && mTargetNormal.y < 0)) {
               mTargetNormal.set(groundNormal);
            }

            // Add some angle for velocity. (except rooster)
            if (mCharacter != GameState.Character.ROOSTER) {
                // Tilts the airborne pose with vertical speed: rising and falling lean the fox in
                // opposite directions.
                groundNormal.add(0.02f * flip * body.getLinearVelocity().y, 0);
            }
        } else {
            // If we just landed, set the normal directly to the ground normal.
            if (onGround && !wasOnGround) {
                // Snapping on landing avoids a visible rotation from the airborne tilt to the
                // slope.
                mTargetNormal.set(groundNormal);
            }
        }
        // wasOnGround is updated only after both onGround comparisons above have used the old
        // value.
        wasOnGround = onGround;

        // Interpolate the target normal into the true normal.
        mTargetNormal.set(
                mTargetNormal.x + (groundNormal.x - mTargetNormal.x) * delta * 9,
                mTargetNormal.y + (groundNormal.y - mTargetNormal.y) * delta * 9);
        // The blend factor is delta*9 (0.15 at 60 fps). Normalising keeps atan2 and the offsets
        // based on a unit vector.
        mTargetNormal.nor();
        // Arguments are (x, y) rather than (y, x), and 180 degrees is added below, so the flat
        // normal (0, -1) gives atan2 = 180 degrees, which becomes a rotation of 360, the same as
        // upright.
        float angle = MathUtils.atan2(mTargetNormal.x, mTargetNormal.y);
        // The sprite sits half its height along the normal from the body centre, so on a slope it
        // leans about the contact point instead of floating.
        float offsetX = mTargetNormal.x * getHeight() / 2;
        float offsetY = mTargetNormal.y * getHeight() / 2;
        // Actor y is the negated body y, matching the flip between world coordinates and drawing
        // coordinates.
        setPosition(
            body.getWorldCenter().x - getWidth() / 2 - offsetX,
            -body.getWorldCenter().y + offsetY);
        setRotation(angle * MathUtils.radiansToDegrees + 180);

        // Ribbons are updated only while the golden fox is visible and not rewinding; resetRibbon
        // snaps them back afterwards.
        if (mRibbons != null && !hide && mDestinationCheckpoint == null) {
            // The width eases 40% per frame toward a target that itself decays by 10% per frame,
            // so pulseRibbon's 4 gives a short swell that dies away.
            mRibbonWidth += (mRibbonWidthTarget - mRibbonWidth) * 0.4f;
            mRibbonWidthTarget *= 0.9f;

            // Ribbon opacity grows with horizontal body speed through Utils.smoothstep, from 20 to
            // 30 for the centre ribbon and from 20 to 50 for the two side ribbons.
            float lineAlpha = 0.3f * Utils.smoothstep(20, 30,  body.getLinearVelocity().x);
            float lineAlpha2 = 0.25f * Utils.smoothstep(20, 50,  body.getLinearVelocity().x);
            // The side ribbons move sideways along the normal with sine and cosine of the actor x,
            // so they weave around the centre ribbon at different rates.
            float ribbonDelta = MathUtils.sin(getX() / 7) * (mRibbonWidth + 4) * lineAlpha2;
            float ribbonDelta2 = MathUtils.cos(getX() / 5) * (mRibbonWidth + 4) * lineAlpha2;
            float rx = getX() + 3;
            float ry = getY();
            float normX = -mTargetNormal.x;
            float normY = mTargetNormal.y;
            float alpha2 = lineAlpha2;
            // Each colour channel is scaled by the same alpha that is passed last, so the colour
            // values are already premultiplied.
            mRibbons[0].moveTo(true, rx, ry, normX, normY, 1f, 233f/255f * lineAlpha, 201f/255f * lineAlpha, 76f/255f * lineAlpha, lineAlpha);
            mRibbons[1].moveTo(true, rx + ribbonDelta * normX, ry + ribbonDelta * normY, normX, normY, 0.5f + mRibbonWidth * 0.3f, 233f/255f * alpha2, 201f/255f * alpha2, 76f/255f * alpha2, alpha2);
            mRibbons[2].moveTo(true, rx + ribbonDelta2 * normX, ry + ribbonDelta2 * normY, normX, normY, 0.5f + mRibbonWidth * 0.3f, 233f/255f * alpha2, 201f/255f * alpha2, 76f/255f * alpha2, alpha2);
        }

        // If playing shadow recorder, record. Otherwise, play back with shadow
        // transformed.
        if (mShadowRecorder != null && mGame.hasStartedGame()) {
            // The body centre is recorded with the drawn pose, so a replay can put the body where
            // the shadow was.
            mShadowRecorder.recordTransform(
                    getX(), getY(),
                    body.getWorldCenter().x, body.getWorldCenter().y,
                    getRotation(), flip < 0, hide);
            mShadowRecorder.recordAnimationUpdate(mAnimationSpeed);
        }
        // In a time demo the recorded shadow overrides everything computed above, once its
        // position is nonzero on both axes.
        ShadowPlayer p = mGame.shadowPlayer();
        if (mGame.gameType() == GameState.GameType.TIMEDEMO && p != null && p.getX() != 0 && p.getY() != 0) {
            setPosition(p.getX(), p.getY());
            setRotation(p.getRotation());
            p.animationState().apply(mSkeleton);
            hide = p.isHidden();
            // The body is pinned to the recorded centre with zero velocity, so physics does not
            // drift away from the replay.
            body.setTransform(p.bodyX(), p.bodyY(), 0);
            body.setLinearVelocity(0, 0);
            body.setAngularVelocity(0);
        }
    }

    /**
     * Moves the emitter far outside any level instead of ending the effect, so startDustCloud only
     * has to move it back.
     */
    private void stopDustCloud() {
        if (mTrailEffect != null) {
            mTrailEffect.setPosition(-1e9f, -1e9f);
        }
    }

    private void startDustCloud() {
        // Non-golden dust is emitted only while grounded; the golden trail keeps running in the
        // air.
        if ((mCharacter != GameState.Character.GOLDEN_FOX && !onGround) || mTrailEffect == null) {
            return;
        }
        // The golden trail follows the body centre and the dust follows the ground hit point, both
        // with y negated into drawing space.
        if (mCharacter == GameState.Character.GOLDEN_FOX) {
            // Golden fox trail follows the body.
            mTrailEffect.setPosition(body.getPosition().x, -body.getPosition().y);
        } else {
            mTrailEffect.setPosition(groundPosition.x, -groundPosition.y);
        }

        // A finished effect is restarted, so the dust keeps going for as long as this is called.
        if (mTrailEffect.isComplete()) {
            mTrailEffect.start();
        }

        // mDustEffectFlipped records how many times flipY has been applied, so the effect is
        // flipped once on each change of gravity sign rather than every frame.
        if ((flipFactor() < 0) != mDustEffectFlipped) {
            mTrailEffect.flipY();
            mDustEffectFlipped = !mDustEffectFlipped;
        }
    }

    /**
     * Recomputes onGround, groundNormal and groundPosition from two rays below the body, and
     * clears the double jump flag when ground is found.
     */
    private void updateOnGround() {
        onGround = false;

        // While rewinding, onGround stays false, so run, jump and slowDown treat the player as
        // airborne.
        if (mDestinationCheckpoint != null) {
            // If we are animating the destination checkpoint, don't run normal onGround
            // checks.
            return;
        }

        // Cast two rays down from the player.
        Vector2 offset = body.getWorldCenter();
        // Rays start at body centre x ±0.5 and reach sPlayerFeetLength (1.5) in the direction of
        // gravity; flipFactor turns them round when gravity is reversed.
        int flipFactor = flipFactor();
        mStartPoint.set(offset).add(0.5f, 0);
        mEndPoint.set(offset).add(0.5f, flipFactor * sPlayerFeetLength);
        // Two feet let the player stay grounded over a small gap or edge under one side.
        mWorld.rayCast(onGroundCallback, mStartPoint, mEndPoint);

        mStartPoint.set(offset).add(-0.5f, 0);
        mEndPoint.set(offset).add(-0.5f, flipFactor * sPlayerFeetLength);
        mWorld.rayCast(onGroundCallback, mStartPoint, mEndPoint);

        // Landing restores the double jump for the rooster.
        if (onGround) {
            didDoubleJump = false;
        }
    }

    /**
     * Returns +1 or -1 from the sign of world gravity y, or 0 if gravity y is zero; in a time demo
     * the recorded shadow decides instead.
     */
    private int flipFactor() {
        if (mGame.gameType() != GameState.GameType.TIMEDEMO) {
            return (int) Math.signum(mWorld.getGravity().y);
        }
        // Without a shadow player in a time demo, gravity is taken as normal (+1).
        ShadowPlayer p = mGame.shadowPlayer();
        return (p != null && p.flip()) ? -1 : 1;
    }

    /**
     * Brings targetRunSpeed toward the real speed when the body is slower, then drives the body at
     * targetRunSpeed unless it is airborne and already over the air speed cap.
     */
    private void updateSpeed(float frames) {
        // When a wall or slope holds the body back, the target loses 10% of the gap per 60 Hz
        // frame; for example target 20 and velocity x 10 give 19 after one frame.
        if (Math.abs(body.getLinearVelocity().x) < Math.abs(targetRunSpeed)) {
            targetRunSpeed += (body.getLinearVelocity().x - targetRunSpeed) * 0.1f * frames;
        }
        // Ensure we aren't skipping up to light speed in the air.
        if (onGround || Math.abs(body.getLinearVelocity().x) < (mCharacter == GameState.Character.GOLDEN_FOX ? sMaxAirRunSpeedGoldenFox : sMaxAirRunSpeed)) {
            // Only the x velocity is replaced; gravity and jumps keep control of y.
            mFinalVelocity.set(targetRunSpeed, body.getLinearVelocity().y);
            body.setLinearVelocity(mFinalVelocity);
        }
    }

    /**
     * Applies slope effects, the speed cap, braking when there is no run input, and the fixed
     * speed after the goal, all only while grounded.
     */
    private void slowDown(float frames) {
        if (!onGround) {
            return;
        }
        // normal.x below 0 is uphill and slows; above 0 is downhill and speeds up. For example x =
        // -0.5 with sUphillSlowDown 0.3 removes 0.15 per frame.
        if (groundNormal.x < 0) {
            // Uphill.
            targetRunSpeed += groundNormal.x * sUphillSlowDown * frames;
        } else if (groundNormal.x > 0) {
            // Downhill.
            targetRunSpeed += groundNormal.x * sDownhillSpeedUp * frames;
        }
        // The cap is applied before braking, so speed can never rise above 50 (75 for the golden
        // fox).
        targetRunSpeed = Math.min(targetRunSpeed, mCharacter == GameState.Character.GOLDEN_FOX ? sMaxSpeedGoldenFox : sMaxSpeed);
        // Braking starts a third of a second after the last run input; at 0.65 per frame a speed
        // of 30 reaches 0 in about 46 frames, and it never goes below 0.
        if (TimeUtils.nanoTime() - mLastRunTime > 1e9 / 3) {
            targetRunSpeed = Math.max(
                    0,
                    targetRunSpeed -
                        frames * (mCharacter == GameState.Character.GOLDEN_FOX ? sSlowDownFactorGoldenFox : sSlowDownFactor));
        }
        // After the goal the speed is fixed at sRunSpeedAfterGoal, and run and jump are refused.
        if (mGame.hasReachedGoal()) {
            targetRunSpeed = sRunSpeedAfterGoal;
        }
    }

    public long lastRunTime() {
        return mLastRunTime;
    }

    public long lastJumpTime() {
        return mLastJumpTime;
    }

    public float animationSpeed() {
        return mAnimationSpeed;
    }

    public GameState.Character character() {
      return mCharacter;
    }

    /**
     * Physics-side step, expected before act each frame. Ground must be checked first, because
     * updateSpeed and slowDown both read onGround and groundNormal.
     */
    public void update(float delta) {

        // Converts seconds into 60 Hz frames, so the per-frame constants stay the same at any
        // frame rate; delta 1/30 gives 2.
        float frames = delta / (1 / 60f);
        updateOnGround();
        updateSpeed(frames);
        slowDown(frames);
    }

    /**
     * Reused by updateSpeed and jump so they do not create a vector each call.
     */
    private Vector2 mFinalVelocity = new Vector2();

    /**
     * Each run input starts the game if needed and adds a fixed step to the target speed; run
     * inputs in the air are ignored.
     */
    public void run() {
        mGame.startGameIfNeeded();
        if (!inhibitMovemement && onGround && !mGame.hasReachedGoal()) {
            if (mCharacter == GameState.Character.GOLDEN_FOX) {
                targetRunSpeed += sRunSpeedIncreaseGoldenFox;
            } else {
                targetRunSpeed += sRunSpeedIncrease;
            }
            // This timestamp postpones braking in slowDown for a third of a second.
            mLastRunTime = TimeUtils.nanoTime();
            standing = false;
        }
    }

    /**
     * Sets an upward velocity when jumping is allowed: always from the ground, and for the rooster
     * once in the air.
     */
    public void jump() {
        if (inhibitMovemement || mGame.hasReachedGoal()) {
            return;
        }

        // All vertical values below are multiplied by flip, so with reversed gravity the jump
        // points the other way.
        int flip = flipFactor();

        // Rooster gets extra inputs for double-jump and jump boost.
        boolean jumpAllowed = onGround;
        // The rooster's air jump needs 125 ms since the last jump and no earlier air jump since
        // landing; it is 1.5 times stronger.
        float velocityCoeff = 1;
        if (mCharacter == GameState.Character.ROOSTER) {
            // Double jump allowed.
            jumpAllowed |= !didDoubleJump && TimeUtils.nanoTime() - mLastJumpTime > 125e6;

            // Rooster jumps higher in the air.
            if (!onGround) velocityCoeff = sRoosterJumpBoost;
        }

        if (jumpAllowed) {
            mLastJumpTime = TimeUtils.nanoTime();
            // The sound plays and recent checkpoints are cleared only when the body is not already
            // rising faster than half the jump speed, so repeated presses during one rise stay
            // silent.
            if (body.getLinearVelocity().y * flip > -sJumpVelocity / 2) {
                mJumpSounds.play();
                clearRecentCheckpoints();
            }
            // Jump speed grows with run speed: at velocity x 40 it is -(16 + 40*0.05) = -18, and a
            // rooster air jump gives -27.
            mFinalVelocity.set(
                body.getLinearVelocity().x,
                flip * (-sJumpVelocity - Math.abs(body.getLinearVelocity().x * sRunSpeedJumpIncrease)) * velocityCoeff);
            body.setLinearVelocity(mFinalVelocity);

            // Any allowed jump in the air counts as the double jump; updateOnGround clears the
            // flag when the feet rays find ground.
            if (!onGround) {
                didDoubleJump = true;
            }
        }
    }

    /**
     * Jumps every ribbon to the actor's current position, so no long streak is drawn after a reset
     * or a rewind.
     */
    public void resetRibbon() {
        if (mRibbons != null) {
            for (int i = 0; i < mRibbons.length; i++) {
                mRibbons[i].warpTo(getX(), getY());
            }
        }
    }

    /**
     * The width takes effect gradually through the easing in act.
     */
    public void pulseRibbon() {
        mRibbonWidthTarget = 4;
    }

    /**
     * Stores the body's physical state and coin counts in the next ring slot, at most once per 0.2
     * s, and only while grounded, visible, free to move and with normal gravity.
     */
    private void recordCheckpoint() {
        if (!onGround || hide || inhibitMovemement || flipFactor() != 1) {
            return;
        }
        long now = TimeUtils.nanoTime();
        // Adding the length before the modulo keeps the index non-negative, so with index 0 the
        // previous slot is 9, not -1.
        int lastCheckpoint = (mCheckpointIndex - 1 + mCheckpoints.length) % mCheckpoints.length;
        if (mCheckpoints[lastCheckpoint].timeNanos != 0 &&
                now - mCheckpoints[lastCheckpoint].timeNanos < CHECKPOINT_INTERVAL_SECONDS * 1e9) {
            return;
        }
        // A non-zero timeNanos marks the slot as set; every reader checks it.
        mCheckpoints[mCheckpointIndex].timeNanos = now;
        mCheckpoints[mCheckpointIndex].x = body.getWorldCenter().x;
        mCheckpoints[mCheckpointIndex].y = body.getWorldCenter().y;
        mCheckpoints[mCheckpointIndex].velX = body.getLinearVelocity().x;
        mCheckpoints[mCheckpointIndex].velY = body.getLinearVelocity().y;
        mCheckpoints[mCheckpointIndex].angle = body.getAngle();
        mCheckpoints[mCheckpointIndex].targetRunSpeed = targetRunSpeed;
        mCheckpoints[mCheckpointIndex].coins = coins;
        mCheckpoints[mCheckpointIndex].specialCoins = specialCoins;
        mCheckpoints[mCheckpointIndex].roosterCoins = roosterCoins;
        // Advancing wraps at 10, so the oldest snapshot is overwritten first.
        mCheckpointIndex = (mCheckpointIndex + 1) % mCheckpoints.length;
    }

    /**
     * Must be true before restoreCheckpoint is called, because restoreCheckpoint uses the found
     * checkpoint directly.
     */
    public boolean canRestoreCheckpoint() {
        return findUseableCheckpoint() != null;
    }

    /**
     * Searches the three oldest slots (10 / 3 = 3), starting at the next write index, and returns
     * the first one that is set and allowed, so a rewind goes back about as far as the ring
     * reaches.
     */
    private Checkpoint findUseableCheckpoint() {
        for (int i = 0; i < mCheckpoints.length / 3; i++) {
            Checkpoint cp = mCheckpoints[(mCheckpointIndex + i) % mCheckpoints.length];
            // Outside race mode, snapshots with x below 240 are skipped, as are empty slots.
            if ((cp.x < 240 && mGameType != GameState.GameType.RACE) || cp.timeNanos == 0) {
                // Not set, or save was in the intro. Skip it.
                continue;
            }

            return cp;
        }
        return null;
    }

    /**
     * Called by act during a rewind. While time remains it moves the body along eased curves from
     * its old state to the checkpoint; on the last step it restores the checkpoint exactly and
     * starts recording fresh.
     */
    public void moveTowardCheckpoint(float delta) {
        if (mCheckpointAnimationTime > delta) {
            // Animation is still happening.
            // Turn a linear t into a smooth 0->1 curve.
            float t = mCheckpointAnimationTime / 2;
            // t runs from 1 down to 0 over the two seconds. t2 stays 0 for the second half, so the
            // vertical part arrives in the first second while the horizontal part takes both.
            float t2 = Math.max(0, t - 0.5f) * 2;
            // With cosine easing, at t = 0.75 curveX is (1 + 0.707)/2 = 0.85, and curveY (from t2
            // = 0.5) is 0.5; both reach 0 at the destination.
            float curveX = (1 - MathUtils.cos(t * MathUtils.PI)) / 2;
            float curveY = (1 - MathUtils.cos(t2 * MathUtils.PI)) / 2;
            float x = mDestinationCheckpoint.x + mCheckpointPositionDelta.x * curveX;
            float y = mDestinationCheckpoint.y + mCheckpointPositionDelta.y * curveY;
            float velX = mDestinationCheckpoint.velX + mCheckpointVelocityDelta.x * curveX;
            float velY = mDestinationCheckpoint.velY + mCheckpointVelocityDelta.y * curveX;
            // The angle eases from the starting angle toward 0; the final step sets the
            // destination angle.
            float angle = mCheckpointAngleDelta * curveX;

            mCheckpointAnimationTime -= delta;
            body.setTransform(x, y, angle);
            body.setLinearVelocity(velX, velY);
            body.setAngularVelocity(0);

            // Every fixture becomes a sensor so the body passes through terrain on the way back;
            // the final step turns them solid again.
            for (int i = 0; i < body.getFixtureList().size; i++) {
                body.getFixtureList().get(i).setSensor(true);
            }
        } else {
            // Animation done, restore final checkpoint state.

            // Treat the final target checkpoint as an anchor, recompute all the
            // checkpoints around it.
            Checkpoint destination = mDestinationCheckpoint;
            // The body takes the exact stored pose and velocity, removing any error left over from
            // the last eased step.
            body.setTransform(destination.x, destination.y, destination.angle);
            body.setLinearVelocity(destination.velX, destination.velY);
            for (int i = 0; i < body.getFixtureList().size; i++) {
                body.getFixtureList().get(i).setSensor(false);
            }

            // Re-initialize game state from checkpoint.
            targetRunSpeed = destination.targetRunSpeed;
            coins = destination.coins;
            specialCoins = destination.specialCoins;
            roosterCoins = destination.roosterCoins;

            // Reset game flags.
            inDeadzone = false;

            // Recompute the checkpoints.
            clearCheckpoints();
            // clearCheckpoints has emptied the ring, so these calls start a new history from the
            // restored state; each goes through recordCheckpoint's ground and interval checks.
            for (int i = 0; i < mCheckpoints.length; i++) {
                recordCheckpoint();
            }
            // clearCheckpoints has already set this field to null; setting it here makes the end
            // of the rewind explicit for act and draw.
            mDestinationCheckpoint = null;
            resetRibbon();
        }
    }

    /**
     * Starts a rewind toward the oldest usable checkpoint. Body state is captured now as deltas,
     * and the movement happens over the following act calls.
     */
    public void restoreCheckpoint() {
        mDestinationCheckpoint = findUseableCheckpoint();
        mCheckpointAnimationTime = CHECKPOINT_ANIMATION_SECONDS;

        // Deltas are current minus destination, matching the destination-plus-delta formula in
        // moveTowardCheckpoint.
        mCheckpointPositionDelta.set(
                body.getWorldCenter().x - mDestinationCheckpoint.x,
                body.getWorldCenter().y - mDestinationCheckpoint.y);
        mCheckpointVelocityDelta.set(
                body.getLinearVelocity().x - mDestinationCheckpoint.velX,
                body.getLinearVelocity().y - mDestinationCheckpoint.velY);
        // The starting angle is stored alone because the animation eases the angle toward 0.
        mCheckpointAngleDelta = body.getAngle();
    }

    /**
     * Ends any rewind and marks every slot unset; missing slot objects are created, and the write
     * index is left where it was.
     */
    public void clearCheckpoints() {
        mDestinationCheckpoint = null;
        for (int i = 0; i < mCheckpoints.length; i++) {
            if (mCheckpoints[i] == null) {
                mCheckpoints[i] = new Checkpoint();
            }
            mCheckpoints[i].timeNanos = 0;
        }
    }

    /**
     * Removes snapshots younger than a quarter second; jump calls this so a rewind never lands on
     * the moment of a take-off.
     */
    public void clearRecentCheckpoints() {
        long now = TimeUtils.nanoTime();
        for (int i = 0; i < mCheckpoints.length; i++) {
            // Unset slots have timeNanos 0 and are skipped, so only recorded times are compared.
            if (mCheckpoints[i].timeNanos != 0 &&
                    now - mCheckpoints[i].timeNanos < 2.5e8f) {
                mCheckpoints[i].timeNanos = 0;
            }
        }
    }

    /**
     * False while hidden or rewinding, when touching an item should have no effect.
     */
    public boolean shouldActivateItem() {
        return !hide && mDestinationCheckpoint == null;
    }

    // Drop a ray below start until you hit the ground.
    public void dropToFloor() {
        // -1e9 is a sentinel; if it survives the ray cast, no floor was found and the body stays
        // at startPosition.
        final Vector2 bestPosition = new Vector2(-1e9f, -1e9f);
        // Returning -1 ignores a fixture, and returning the fraction clips the ray, so
        // bestPosition ends at the nearest qualifying floor.
        RayCastCallback callback = new RayCastCallback() {
            @Override public float reportRayFixture(Fixture fixture, Vector2 point, Vector2 normal, float fraction) {
                // Hits at a fraction below 0.001 lie at the ray origin and are treated as the
                // player itself.
                if (fixture.isSensor() || fraction < 0.001f) {
                    // Skip self and sensors.
                    return -1;
                }
                // A normal with positive y faces the direction of gravity, such as a ceiling seen
                // from below, so it is not treated as floor.
                if (normal.y > 0) {
                    // Not really a floor, keep trying.
                    return -1;
                }

                // Put the character one body size away from the ground.
                bestPosition.set(
                        point.x + normal.x * sPlayerBodyRadius,
                        point.y + normal.y * sPlayerBodyRadius);
                return fraction;
            }
        };
        // The ray reaches 3 units from startPosition in the +y direction, the way gravity pulls
        // when the world's gravity y is positive.
        Vector2 end = new Vector2(startPosition.x, startPosition.y + 3);
        mWorld.rayCast(callback, startPosition, end);
        // Only the x of the sentinel is checked, since a found floor sets both coordinates
        // together.
        if (bestPosition.x != -1e9f) {
            body.setTransform(bestPosition, 0);
        }
    }
}
