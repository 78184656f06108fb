/*
 * Represents one level object, such as a coin, trampoline, teleport or rock, as a scene2d actor
 * with a Box2D body and an optional Spine skeleton. The constructor picks a sprite by item type.
 * init builds the body and first snaps floor-bound types onto nearby surfaces by ray casting. When
 * activate is called, the item applies its effect to the player, game or world once. act then
 * plays the activate animation and afterwards either destroys the body or rearms the item. Actor y
 * is the negation of physics y, so y flips sign on every crossing between the two.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.RayCastCallback;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.zallalia.fastlikeafox.Level.ItemType;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;

import java.util.Random;

public class Item extends Actor {
	public Level.ItemType type;
	
	
	/**
	 * Added to the player's target run speed by a boost, and also subtracted, floored at zero,
	 * when the player hits a rock too slowly.
	 */
	@Uplink.Tweakable(min=0, max=200)
	private static float sBoostVelocity = 25.0f;

	/**
	 * Horizontal player velocity at or above which hitting a rock carries no penalty.
	 */
	@Uplink.Tweakable(min = 0, max = 100)
	private static float sRockBreakVelocity = 25.0f; 
	
	/**
	 * Vertical speed given by a trampoline; its sign is set against the current gravity.
	 */
	@Uplink.Tweakable(min = 0, max = 50)
	private static float sTrampolineVelocity = 32.0f;

	private TextureRegion mRegion;

	private Skeleton mSkeleton;
	private SkeletonRenderer mSkeletonRenderer;

	private Animation mIdleAnimation;
	private Animation mActivateAnimation;

	private Level mLevel;
	/**
	 * Spawn position in physics coordinates. It is used to reset the actor in init and as the
	 * arrival point of a teleport.
	 */
	float mOrigX, mOrigY;
	
	/**
	 * Set on the destination teleport by the source's activate: the run speed to restore, the
	 * player's start point for the glide, and a playback rate factor.
	 */
	private float	mTeleportRunSpeed;
	private float	mTeleportSourceX;
	private float	mTeleportSourceY;
	private float	mTeleportSpeed;
	
	private boolean	mIsTeleportDestination;

	private boolean mActivated = false;
	private Player mPlayer;
	/**
	 * Pairs teleports that share a value; for rock pieces it also chooses the piece sprite.
	 */
	private int mId;

	private Random mRandom = new Random();
	Vector2 mTmpVec = new Vector2();

	private Body mBody;
	private Game mGame;

	private com.badlogic.gdx.physics.box2d.World mWorld;

	/**
	 * Seconds into the current animation; reset to zero on activation.
	 */
	float mAnimationTime;

	private Tracing mTracing;

	public Item(Game game, Level level, Player player, float x, float y, ItemType type, int id) {
		mGame = game;
		mLevel = level;
		mPlayer = player;
		this.type = type;
		mId = id;	// used to pair teleports
		mOrigX = x;
		mOrigY = y;

		mTracing = PlatformUtil.getInstance().getTracing();

		Level.Sprite sprite = null;

		switch (type) {
		case COIN:
			sprite = mLevel.sprites.get("coin");
			break;
		case GOAL:
			sprite = mLevel.sprites.get("goal");
			break;		
		case BLACKDIAMOND:
			sprite = mLevel.sprites.get("blackdiamond");
			break;		
		case TRAMPOLINE:
			sprite = mLevel.sprites.get("trampoline");
			break;
		case BOOST:
			sprite = mLevel.sprites.get("boost");
			break;
		case TELEPORT:
			sprite = mLevel.sprites.get("teleport");
			break;	
		case FLIPPER:
			sprite = mLevel.sprites.get("flipper");
			break;	
			
		case SPECIAL_COIN:
			sprite = mLevel.sprites.get("special_coin");
			break;
		case ROOSTER_COIN:
			sprite = mLevel.sprites.get("rooster_coin");
			break;
		case ROCK:
			sprite = mLevel.sprites.get("rock");
			break;
		case ROCK_PIECE:
			// Cycles through three piece sprites, e.g. id 4 gives 4 % 3 + 1 = 2, so "rock_piece2".
			sprite = mLevel.sprites.get("rock_piece"+((id % 3) +1));
			break;
		case LAMP:
			sprite = mLevel.sprites.get("lamp");
			break;
		default:
			break;
		}

		// Without skeleton data no skeleton or renderer is made, and draw takes the texture-region
		// path.
		if (sprite != null && sprite.skeletonData != null) {
			mSkeleton = new Skeleton(sprite.skeletonData);
			mSkeletonRenderer = new SkeletonRenderer();
			mSkeletonRenderer.setPremultipliedAlpha(true);

			mIdleAnimation = sprite.skeletonData.findAnimation("idle");
			mActivateAnimation = sprite.skeletonData.findAnimation("activate");

		}

		setWidth(1.0f);
		setHeight(1.0f);

		setPosition(x, -y);
	}

	private boolean	shouldDropToFloor() {
		return type == ItemType.TRAMPOLINE || type == ItemType.BOOST || type == ItemType.TELEPORT || type == ItemType.ROCK || type == ItemType.FLIPPER || type == ItemType.LAMP;
	}
	
	public void init(com.badlogic.gdx.physics.box2d.World world) {
		mWorld = world;

		// Resets from the spawn point, so dropToFloor always casts from the original location.
		setPosition(mOrigX, -mOrigY);

		if (shouldDropToFloor()) {
			dropToFloor();
		}
		
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyType.StaticBody; 
		// Rock pieces are the only dynamic bodies; they fall at 1.5 times gravity.
		if (type == ItemType.ROCK_PIECE) {
			bodyDef.type = BodyType.DynamicBody;
			bodyDef.gravityScale = 1.5f;
		}
		
		FixtureDef fixtureDef = new FixtureDef();
		PolygonShape shape = new PolygonShape();
		// Static items are sensors, so they report overlap without pushing the player. Rocks get a
		// 2x2 box (half-extents 1,1) and the rest get 2x1.
		if (bodyDef.type == BodyDef.BodyType.StaticBody) {
			if (type == ItemType.ROCK) {
				shape.setAsBox(1.0f, 1.0f);
			} else {
				shape.setAsBox(1.0f, 0.5f);
			}
			fixtureDef.isSensor = true;
		} else {
			shape.setAsBox(0.3f, 0.3f);
			fixtureDef.density = 5.0f;
			fixtureDef.friction = 1.0f;
			fixtureDef.restitution = 0.1f;
			// Category 2 with mask 3 lets pieces collide with fixtures in category bit 1 or 2.
			fixtureDef.filter.categoryBits = 2;
			fixtureDef.filter.maskBits = 3;
		}
		fixtureDef.shape = shape;

		mBody = world.createBody(bodyDef);
		mBody.createFixture(fixtureDef);
		// Box2D copies the shape into the fixture, so it can be disposed here.
		shape.dispose();
		mBody.setUserData(this);
		mBody.setTransform(new Vector2(getX(), -getY()), 0);
		mActivated = false;
	}

	public void dropToFloor() {
		// Sentinel: if no ray reports a hit, x stays at -1e9 and the position is left unchanged.
		final Vector2 bestPosition = new Vector2(-1e9f, -1e9f);
		// Pairs of (dx, dy) in actor space. Because y is negated, (0,3) casts 3 units down in
		// physics space and (0,-3) casts 3 units up.
		float[] offsets = new float[]{
				-3, 0,
				3, 0,
				0, 3,
				0, -3
		};

		// bestFraction persists across every rayCast call, so the nearest hit over all rays wins.
		// That comparison is fair because every ray is 3 units long.
		RayCastCallback callback = new RayCastCallback() {
			float bestFraction = 1e9f;

			@Override 
			public float reportRayFixture(Fixture fixture, Vector2 point, Vector2 normal, float fraction) {
				// Returning -1 makes Box2D ignore this fixture and continue the ray.
				if (fixture.isSensor()) {
					return -1;
				}

				// if we hit the surface of something we're standing on, ignore
				if (fraction < 0.001f) {
					return -1;
				}

				// if we're not the closest, ignore
				if (fraction > bestFraction) {
					// Returning the best fraction so far clips the ray so farther fixtures stop
					// reporting.
					return bestFraction;
				}

				// Gives the normal's angle measured from +y. For example, a floor normal (0,1)
				// gives 0, so rotation is 180, and a ceiling normal (0,-1) gives 360.
				float angle = MathUtils.atan2(normal.x, normal.y);
				bestPosition.set(point.x, -point.y);
				setRotation(180 + angle * 180 / MathUtils.PI);
				bestFraction = fraction;
				return fraction;
			}
		};

		// Steps through the offset pairs: i 0 and 2 are the horizontal rays, i 4 and 6 the
		// vertical ones. A rock casts only the upward ray at i 6.
		for (int i = 0; i < 8; i += 2) {
			// horizontal rays only for boost and lamp
			if (type == ItemType.BOOST || type == ItemType.LAMP || i >= 4) {
				// rock skips the third ray
				if (type == ItemType.ROCK && i == 4) {
					continue;
				}
				Vector2 from = new Vector2(getX(), -getY());
				Vector2 to = new Vector2(getX() + offsets[i], -(getY() + offsets[i + 1]));
				mWorld.rayCast(callback, from, to);
			}
		}

		if (bestPosition.x != -1e9f) {
			setPosition(bestPosition.x, bestPosition.y);
		}
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// An activated item with no activate animation disappears at once.
		if (mActivated && mActivateAnimation == null) return;
		if (mBody == null) return;

		// Skips drawing when outside the camera's horizontal span, with a margin of one actor
		// width.
		if (getX() < mGame.rootCameraTopLeft().x - getWidth()) return;
		if (getX() > mGame.rootCameraBottomRight().x + getWidth()) return;

		Color color = getColor();
		batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
		if (mSkeletonRenderer != null) {
			mTracing.begin("item draw");
			if (shouldDropToFloor()) {
				mSkeleton.setX(getX());
				mSkeleton.setY(getY());
				if (mSkeleton.getRootBone() != null) {
					// A floor-mounted item at rotation 180 falls in this range, so it is drawn
					// flipped with root rotation -180.
					if (getRotation() > 90 && getRotation() < 270) {
						mSkeleton.setFlipX(true);
						mSkeleton.getRootBone().setRotation(-getRotation());
					} else {
						mSkeleton.setFlipX(false);
						mSkeleton.getRootBone().setRotation(getRotation());
					}
				}
			} else {
				// Non-floor items are centred in the 1x1 actor box. This branch assumes a root
				// bone exists.
				mSkeleton.setX(getX() + getWidth() / 2);
				mSkeleton.setY(getY() + getHeight() / 2);
				mSkeleton.getRootBone().setRotation(getRotation());
			}
			if (mSkeleton.getRootBone() != null) {
				// Scale 2 matches the 2-unit-wide sensor box.
				mSkeleton.getRootBone().setScale(2.0f);
			}
			mSkeleton.updateWorldTransform();
			mSkeletonRenderer.draw(batch, mSkeleton);
			mTracing.end();
		} else {
			if (mRegion != null) {
				batch.draw(mRegion, getX(), getY(), getWidth(), getHeight());
			}
		}
	}

	public void activate() {
		if (mActivated) {
			return;
		}

		// The player can veto activation, and the item then stays unactivated.
		if (!mPlayer.shouldActivateItem()) {
			return;
		}

		mActivated = true;
		mAnimationTime = 0;

		if (type == ItemType.COIN) {
			// The sound is chosen from the count before the increment.
			mGame.coinSounds.play(mPlayer.coins);
			mPlayer.coins++;
			mPlayer.pulseRibbon();
		} else if (type == ItemType.SPECIAL_COIN) {
			mGame.specialCoinSounds.play(mPlayer.specialCoins);
			mPlayer.specialCoins++;
			mPlayer.pulseRibbon();
		} else if (type == ItemType.ROOSTER_COIN) {
			mGame.roosterCoinSounds.play(mPlayer.roosterCoins);
			mPlayer.roosterCoins++;
			mPlayer.pulseRibbon();
		} else if (type == ItemType.BLACKDIAMOND) {
			// Deferred with postRunnable so the game-level handler runs on a later frame, outside
			// the current update.
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					mGame.blackDiamondCollected();
				}
			});
		} else if (type == ItemType.GOAL) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					mGame.didReachGoal();
				}
			});
		} else if (type == ItemType.TRAMPOLINE) {
			mGame.trampolineSounds.play();
			// Under normal downward gravity the sign is -1, so the player gets +32 upward; under
			// flipped gravity the player gets -32.
			int sign = (int)Math.signum(mWorld.getGravity().y);
			mPlayer.body.setLinearVelocity(new Vector2(mPlayer.body.getLinearVelocity().x, sign * -sTrampolineVelocity));
		} else if (type == ItemType.BOOST) {
			mGame.boostSounds.play();
			mPlayer.targetRunSpeed += sBoostVelocity;
		} else if (type == ItemType.TELEPORT) {
			mGame.teleportSounds.play();
			mIsTeleportDestination = false;
			// Finds the first unactivated teleport with the same id. That partner becomes the
			// destination and moves the player in its act.
			for (int i = 0; i < mGame.items.length; i++) {
				if (mGame.items[i] == this) {continue;}
				if (mGame.items[i].type != ItemType.TELEPORT) {continue;}
				if (mGame.items[i].mId != mId) {continue;}
				Item partner = mGame.items[i];

				if (partner.mActivated) {
					continue;
				}
				
				mTmpVec.set(getX(), getY());
				mTmpVec.sub(partner.getX(), partner.getY());

				// The partner's own activate clears mIsTeleportDestination, so the flag must be
				// set after this call. The search skips this item because it is already activated.
				partner.activate();
				partner.mIsTeleportDestination = true;
				partner.mTeleportRunSpeed = mPlayer.targetRunSpeed;
				partner.mTeleportSourceX = mPlayer.body.getPosition().x;
				partner.mTeleportSourceY = mPlayer.body.getPosition().y;
				// For example, partners 100 units apart give 0.5, so the animation plays at half
				// speed; within 50 units it plays at full speed.
				partner.mTeleportSpeed = Math.min(1.0f, 50.0f / mTmpVec.len());
				mPlayer.hide = true;

				break;
			}
		} else if (type == ItemType.FLIPPER) {
			mGame.flipSounds.play();
			// Inverts vertical gravity for every body in the world.
			mWorld.setGravity(new Vector2(mWorld.getGravity().x, -mWorld.getGravity().y));
		} else if (type == ItemType.ROCK) {
			final Vector2 vel = new Vector2(mPlayer.body.getLinearVelocity());
			// A slow hit knocks the player with a (0,-100) impulse and costs one boost of run
			// speed.
			if (vel.x < sRockBreakVelocity) {
				mPlayer.body.applyLinearImpulse(new Vector2(0, -100), mPlayer.body.getWorldCenter(), true);
				mPlayer.targetRunSpeed = Math.max(0.0f, mPlayer.targetRunSpeed - sBoostVelocity);
				mGame.rockBadSounds.play();
			} else {
				mGame.rockGoodSounds.play();
			}
			// Box2D forbids creating bodies while the world is stepping, so the pieces are created
			// after the physics update.
			mGame.postPhysicsUpdateRunnable(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < 8; i++) {
						vel.set(mPlayer.body.getLinearVelocity());
						vel.x *= 0.7f;
						vel.y = 0;
						// Adds a random x offset in [-10,20) and a random y offset in [-5,15) to
						// 70% of the player's horizontal velocity.
						vel.add(mRandom.nextFloat() * 30-10, mRandom.nextFloat() * 20-5);

						// Spawns one unit left and half a unit lower in physics space. The index i
						// picks the piece sprite.
						Item piece = new Item(mGame, mLevel, mPlayer, getX() -1, -(getY() + 0.5f), ItemType.ROCK_PIECE, i);
						piece.init(mWorld);
						piece.mBody.setLinearVelocity(vel);
						// Activated at once, so each piece plays its activate animation and is
						// then destroyed.
						piece.activate();
						mGame.addActor(piece);
					}
				}
			});

		} else if (type == ItemType.LAMP) {
			mGame.lampSounds.play();
		}
	}

	private void destroy() {
		// Only dynamic rock pieces are removed from the stage; static items remain as actors.
		if (mBody != null && mBody.getType() == BodyType.DynamicBody) {
			mGame.removeActor(this);
		}

		// Nulling the body makes draw skip this item from then on.
		if (mActivated && mBody != null) {
			mWorld.destroyBody(mBody);
			mBody = null;
		}
	}


	@Override
	public void act(float delta) {
		if (mActivated) {
			if (mActivateAnimation == null) {
				destroy();
				return;
			}

			float lastAnimationTime = mAnimationTime;

			if (type == ItemType.TELEPORT && mIsTeleportDestination) {
				// The player's glide lasts the first eighth of the animation. The cosine eases p
				// from 0 to 1, e.g. a raw 0.5 stays 0.5, while 0.25 becomes about 0.15.
				float p = mAnimationTime / (mActivateAnimation.getDuration() / 8.0f);
				if (p < 1.0f) {
					p = (1.0f - MathUtils.cos(p * MathUtils.PI)) / 2.0f;
					float px = mTeleportSourceX + (mOrigX - mTeleportSourceX) * p;
					float py = mTeleportSourceY + (mOrigY - mTeleportSourceY) * p;

					mPlayer.warpTo(px, py);
				} else {
					// On arrival the run speed and visibility are restored and the animation
					// restarts from zero.
					mAnimationTime = 0;
					mPlayer.targetRunSpeed = mTeleportRunSpeed;
					mIsTeleportDestination = false;
					mTeleportSpeed = 1.0f;
					mPlayer.hide = false;
					mPlayer.resetRibbon();
				}
				// Scales the frame step by the distance-based rate. Each frame then applies the
				// range 0 to delta, not continuing from the last time.
				delta *= mTeleportSpeed;
				lastAnimationTime = 0;
			}

			mActivateAnimation.apply(mSkeleton, lastAnimationTime, lastAnimationTime + delta, false, null, 1f, Animation.MixPose.current, Animation.MixDirection.in);

			// Collectibles, goal and rock types are destroyed after the animation; other types
			// rearm and can fire again.
			if (mAnimationTime > mActivateAnimation.getDuration()) {
				if (type == ItemType.COIN ||
					type == ItemType.SPECIAL_COIN ||
					type == ItemType.ROOSTER_COIN ||
					type == ItemType.GOAL ||
					type == ItemType.ROCK ||
					type == ItemType.ROCK_PIECE) {
					destroy();
				} else {
					mActivated = false;
				}
				return;
			}
		} else if (mIdleAnimation != null) {
			mIdleAnimation.apply(mSkeleton, mAnimationTime, mAnimationTime + delta, true, null, 1f, Animation.MixPose.current, Animation.MixDirection.in);
		}

		mAnimationTime += delta;

		// Dynamic pieces follow their body. Radians become degrees, negated for the flipped y and
		// offset by 180 as in dropToFloor.
		if (mBody.getType() == BodyDef.BodyType.DynamicBody) {
			setPosition(mBody.getWorldCenter().x - getWidth()/2, -mBody.getWorldCenter().y - getHeight()/2);
			setRotation(-mBody.getAngle() * 180 / MathUtils.PI + 180);
		}
	}
}
