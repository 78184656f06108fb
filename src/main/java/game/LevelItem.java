/*
 * Acts as a single level pickup or obstacle: a scene2d Actor backed by a Box2D body. The
 * constructor picks the asset for its type from levelData.itemDefs and prepares idle and activate
 * animations when an atlas exists. createBody must run next: it stores the world, optionally moves
 * the item onto a nearby surface by ray casts, and builds the body. collect applies the type's
 * effect (counters, trampoline bounce, boost, paired teleport, flip, rock shattering) and marks
 * the item collected. act then plays the activate animation and either removes the body or re-arms
 * the item. Actor y is always the negated world y.
 */
package game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;
import game.LevelData.ItemType;
import profiling.Diagnostics;
import profiling.Profiler;

import java.util.Random;

public class LevelItem extends Actor {
    private com.badlogic.gdx.graphics.g2d.l_2 fallbackRegion;
    /**
     * Reset to 0 by collect and at the end of a teleport glide; compared against activateAnim.c()
     * in act to decide when activation ends.
     */
    float animTime = 0;
    private boolean collected = false;
    private World world;
    private Player player;
    private LevelData levelData;
    private Body body;
    public ItemType type;
    private PlayScreen screen;
    /**
     * For ROCK_PIECE it picks one of three piece assets; for TELEPORT it pairs items that share
     * the same value.
     */
    private int index;

    private u0.h_2 animState;
    private u0.n_2 animRenderer;
    private u0.a_2 idleAnim;
    private u0.a_2 activateAnim;
    k0.n_2 tmpVector = new k0.n_2();
    private Random random = new Random();

    /**
     * Set on the destination teleport by the source teleport's collect and consumed by the
     * destination's act.
     */
    private boolean teleporting;
    private float teleportFromX, teleportFromY, savedSpeed, timeScale;
    @DebugTweaks.Range(min = 0, max = 50)
    private static float trampolineSpeed = 32;
    @DebugTweaks.Range(min = 0, max = 200)
    private static float boostAmount = 25;
    @DebugTweaks.Range(min = 0, max = 100)
    private static float rockSpeedLimit = 25;
    /**
     * Spawn position in world coordinates; createBody resets the actor here, and a teleport glide
     * moves the player toward it.
     */
    float startX, startY;
    private Profiler profiler;


    /**
     * ROCK_PIECE keys cycle through three assets: index 4 gives 4 % 3 + 1 = 2, so "rock_piece2".
     */
    public LevelItem(PlayScreen screen, LevelData levelData, Player player, float x, float y, ItemType type,
                     int index) {
        this.screen = screen;
        this.levelData = levelData;
        this.player = player;
        this.type = type;
        this.index = index;
        startX = x;
        startY = y;

        profiler = Diagnostics.getInstance().getProfiler();

        LevelData.ItemAsset item = null;

        switch (type) {
            case COIN: item = this.levelData.itemDefs.get("coin"); break;
            case GOAL: item = this.levelData.itemDefs.get("goal"); break;
            case BLACKDIAMOND: item = this.levelData.itemDefs.get("blackdiamond"); break;
            case TRAMPOLINE: item = this.levelData.itemDefs.get("trampoline"); break;
            case BOOST: item = this.levelData.itemDefs.get("boost"); break;
            case TELEPORT: item = this.levelData.itemDefs.get("teleport"); break;
            case FLIPPER: item = this.levelData.itemDefs.get("flipper"); break;
            case SPECIAL_COIN: item = this.levelData.itemDefs.get("special_coin"); break;
            case ROOSTER_COIN: item = this.levelData.itemDefs.get("rooster_coin"); break;
            case ROCK: item = this.levelData.itemDefs.get("rock"); break;
            case ROCK_PIECE: item = this.levelData.itemDefs.get("rock_piece" + (index % 3 + 1)); break;
            case LAMP: item = this.levelData.itemDefs.get("lamp"); break;

            default: break;
        }

        if (item != null && item.atlas != null) {
            animState = new u0.h_2(item.atlas);
            animRenderer = new u0.n_2();
            animRenderer.b(true);

            idleAnim = item.atlas.f("idle");
            activateAnim = item.atlas.f("activate");
        }

        setWidth(1f);
        setHeight(1f);
        // The world y is negated for the actor's coordinate system.
        setPosition(x, -y);
    }

    /**
     * The body is destroyed only once the item is collected; nulling body makes later calls do
     * nothing.
     */
    private void removeBody() {
        if (body != null && body.h() == BodyDef.BodyType.DynamicBody) {
            screen.removeWorldActor(this);
        }

        if (collected) {
            if (body != null) {
                world.destroyBody(body);
                body = null;
            }
        }
    }

    /**
     * These types are snapped onto a surface in createBody and are drawn at the actor position
     * with rotation-based flipping.
     */
    private boolean needsGroundSnap() {
        return type == ItemType.TRAMPOLINE || type == ItemType.BOOST || type == ItemType.TELEPORT
                || type == ItemType.ROCK || type == ItemType.FLIPPER || type == ItemType.LAMP;
    }

    public void collect() {
        // The early return means each activation happens once until act re-arms the item or
        // createBody resets it.
        if (collected || !player.isActive()) return;
        collected = true;
        animTime = 0;
        if (type == ItemType.COIN) {
            // The count before incrementing selects the sound, and SoundPlayer wraps it modulo its
            // size; with three sounds the fifth coin (coins = 4) plays sound 1.
            screen.coinSound.playAt(player.coins);
            player.coins++;
            player.onCoinsChanged();
        } else if (type == ItemType.SPECIAL_COIN) {
            screen.specialCoinSound.playAt(player.stars);
            player.stars++;
            player.onCoinsChanged();
        } else if (type == ItemType.ROOSTER_COIN) {
            screen.roosterCoinSound.playAt(player.hits);
            player.hits++;
            player.onCoinsChanged();
        } else if (type == ItemType.BLACKDIAMOND) {
            N.i_2.a.n(new Runnable() {
                @Override
                public void run() {
                    screen.onBlackDiamondCollected();
                }
            });
        }
        else if (type == ItemType.GOAL) {
            N.i_2.a.n(new Runnable() {
                @Override
                public void run() {
                    screen.onGoalReached();
                }
            });
        } else if (type == ItemType.TRAMPOLINE) {
            screen.trampolineSound.playRandom();

            // dir is -1, 0 or 1, so the bounce flips with the sign of world.E().e; for example dir
            // -1 gives +32 with the default trampolineSpeed, and dir 0 gives 0.
            int dir = (int) Math.signum(world.E().e);

            // Modify Y-axis velocity and retain X-axis.
            player.body.r(new k0.n_2(player.body.f().d, dir * -trampolineSpeed));
        } else if (type == ItemType.BOOST) {
            screen.boostSound.playRandom();
            // With the default boostAmount, a player at speed 10 goes to 35.
            player.speed += boostAmount;
        } else if (type == ItemType.TELEPORT) {
            screen.teleportSound.playRandom();

            // The partner is the first other uncollected TELEPORT with the same index. Because
            // this item is already marked collected, the partner's own collect call does not pair
            // back to it. If no partner exists, only the sound plays.
            teleporting = false;
            for (int i = 0; i < screen.coins.length; i++) {
                LevelItem item = screen.coins[i];
                if (item != this && item.type == ItemType.TELEPORT && item.index == index && !item.collected) {
                    tmpVector.m(getX(), getY());
                    tmpVector.p(item.getX(), item.getY());

                    item.collect();
                    item.teleporting = true;
                    item.savedSpeed = player.speed;
                    item.teleportFromX = player.body.g().d;
                    item.teleportFromY = player.body.g().e;
                    // timeScale is capped at 1, so the glide only ever slows; a tmpVector.h() of
                    // 100 gives 0.5.
                    item.timeScale = Math.min(1f, 50 / tmpVector.h());

                    player.finished = true;
                    return;
                }
            }
        } else if (type == ItemType.FLIPPER) {
            screen.flipperSound.playRandom();
            // Negates the e component of world.E() and writes it back through world.S, keeping d.
            world.S(new k0.n_2(world.E().d, -world.E().e));
        } else if (type == ItemType.ROCK) {
            final k0.n_2 velocity = new k0.n_2(player.body.f());
            // Below the limit, speed loses boostAmount, floored at 0: speed 20 becomes 0, and 40
            // becomes 15. Otherwise only the break sound plays. Either way, eight pieces spawn.
            if (velocity.d < rockSpeedLimit) {
                player.body.a(new k0.n_2(0, -100), player.body.k(), true);
                player.speed = Math.max(0, player.speed - boostAmount);
                screen.rockSound.playRandom();
            } else {
                screen.rockPieceSound.playRandom();
            }
            screen.postPhysicsTask(new Runnable() {
                @Override
                public void run() {
                    // Each piece takes 70% of the player's first velocity component and a zeroed
                    // second component, then random offsets in [-10, 20) and [-5, 15). It is
                    // collected at once, so it plays its activate animation and is removed when
                    // that ends.
                    for (int i = 0; i < 8; i++) {
                        velocity.n(player.body.f());
                        velocity.d *= 0.7f;
                        velocity.e = 0;
                        velocity.a(random.nextFloat() * 30 - 10, random.nextFloat() * 20 - 5);

                        LevelItem item = new LevelItem(screen, levelData, player, getX() - 1, -(getY() + 0.5f),
                                ItemType.ROCK_PIECE, i);
                        item.createBody(world);
                        item.body.r(velocity);
                        item.collect();
                        screen.addActor(item);
                    }
                }
            });
        } else if (type == ItemType.LAMP) {
            screen.lampSound.playRandom();
        }
    }

    /**
     * One callback serves every ray, so closestFraction carries across them. Since all rays are 3
     * units long, fractions are comparable and the nearest hit in any direction wins. mNewPosition
     * keeps its -1e9 sentinel when nothing is hit, leaving the position unchanged.
     */
    public void snapToSurface() {
        // Points where we have found a landing position.
        final k0.n_2 mNewPosition = new k0.n_2(-1e9f, -1e9f);

        // List of directions we will trace from center.
        float[] mDirs = new float[]{-3, 0, 3, 0, 0, 3, 0, -3};

        // We will use the lowest fraction value (closest surface hit)
        final n0.f_2 mCallback = new n0.f_2() {
            // Starts above any fraction reported by a ray cast.
            float closestFraction = 1e9f;

            @Override
            public float a(Fixture fixture, k0.n_2 point, k0.n_2 normal,
                                 float fraction) {
                // Ignore sensors.
                if (fixture.c()) return -1;

                // Ignore hits very close to the start point.
                if (fraction < 0.001f) return -1;

                // Keep shortest distance only.
                if (fraction > closestFraction) return closestFraction;

                float angle = k0.h_2.a(normal.d, normal.e);
                mNewPosition.m(point.d, -point.e);

                // Align with the surface normal.
                setRotation(180 + ((float) (angle * 57.295776f)));
                closestFraction = fraction;
                return fraction;
            }
        };

        // Trace each vector from center to new position.
        for (int i = 0; i < 8; i += 2) {
            // Boost and lamp test every direction, other items only the vertical ones.
            if (type == ItemType.BOOST || type == ItemType.LAMP || i >= 4) {
                // Don't check this direction for rock.
                if (type != ItemType.ROCK || i != 4) {
                    // Ray ends are built in world coordinates by negating the actor y.
                    k0.n_2 a = new k0.n_2(getX(), -getY());
                    k0.n_2 b = new k0.n_2(getX() + mDirs[i], -(getY() + mDirs[i + 1]));
                    world.P(mCallback, a, b);
                }
            }
        }

        // Apply new position if it was updated.
        if (mNewPosition.d != -1e9f) {
            setPosition(mNewPosition.d, mNewPosition.e);
        }
    }

    /**
     * Resetting to startX/startY first means a recreated body starts from the spawn point rather
     * than wherever the actor was left.
     */
    public void createBody(World world) {
        this.world = world;

        setPosition(startX, -startY);

        if (needsGroundSnap()) {
            snapToSurface();
        }

        BodyDef bodyDef = new BodyDef();
        // setAsBox takes half extents, so a ROCK is 2 by 2, other static items are 2 by 1, and
        // rock pieces are 0.6 by 0.6.
        bodyDef.type = BodyDef.BodyType.StaticBody;
        if (type == ItemType.ROCK_PIECE) {
            bodyDef.type = BodyDef.BodyType.DynamicBody;
            bodyDef.m = 1.5f;
        }

        n0.c_2 fixDef = new n0.c_2();
        PolygonShape shape = new PolygonShape();
        if (bodyDef.type == BodyDef.BodyType.StaticBody) {
            if (type == ItemType.ROCK) {
                shape.setAsBox(1, 1);
            } else {
                shape.setAsBox(1, 0.5f);
            }

            fixDef.e = true;
        } else {
            shape.setAsBox(0.3f, 0.3f);
            fixDef.d = 5;
            fixDef.b = 1;
            fixDef.c = 0.1f;
            n0.b_2 filter = fixDef.f;
            filter.a = 2;
            filter.b = 3;
        }
        fixDef.a = shape;
        body = world.createBody(bodyDef);
        body.b(fixDef);
        // The shape is disposed only after body.b has used fixDef.
        shape.dispose();
        body.setUserData(this);
        body.t(new k0.n_2(getX(), -getY()), 0);

        // Re-arms the item so a reused LevelItem can be collected again.
        collected = false;
    }

    @Override
    public void act(float delta) {
        if (collected) {
            if (activateAnim != null) {
                float startTime = animTime;

                // The glide lasts while animTime is below an eighth of activateAnim.c(): with c()
                // = 2, until animTime reaches 0.25. Scaling delta by timeScale below slows
                // animTime's growth, so at timeScale 0.5 the glide takes 0.5 of real time. When it
                // ends, the player's saved speed and state are restored.
                if (type == ItemType.TELEPORT && teleporting) {
                    float tTime = startTime / (activateAnim.c() / 8);
                    if (tTime < 1) {
                        float phase = (1 - k0.h_2.e(tTime * 3.1415927f)) / 2;
                        float v1 = teleportFromX + (startX - teleportFromX) * phase;
                        float v2 = teleportFromY + (startY - teleportFromY) * phase;
                        player.moveTo(v1, v2);
                    } else {
                        animTime = 0;
                        player.speed = savedSpeed;
                        teleporting = false;
                        timeScale = 1;
                        player.finished = false;
                        player.onTeleportFinished();
                    }

                    delta *= timeScale;
                    startTime = 0;
                }

                activateAnim.a(animState, startTime, startTime + delta, false, null);

                // Consumable types lose their body for good; the others stay in place and are
                // re-armed. The return skips the animTime increment and the body sync.
                if (animTime > activateAnim.c()) {
                    if (type == ItemType.COIN || type == ItemType.SPECIAL_COIN
                            || type == ItemType.ROOSTER_COIN
                            || type == ItemType.GOAL
                            || type == ItemType.ROCK
                            || type == ItemType.ROCK_PIECE) {
                        removeBody();
                    } else {
                        // Other items can be triggered again.
                        collected = false;
                    }
                    return;
                }
            } else {
                // Without an activate animation, a collected item's body is removed immediately.
                removeBody();
                return;
            }
        } else {
            if (idleAnim != null) {
                idleAnim.a(animState, animTime, animTime + delta, true, null);
            }
        }

        animTime += delta;

        // Dynamic rock pieces copy position and rotation from their body each frame, with y
        // negated and the 1 by 1 actor centred on the body.
        if (body.h() == BodyDef.BodyType.DynamicBody) {
            setPosition(body.k().d - getWidth() / 2, -body.k().e - getHeight() / 2);
            setRotation(-body.c() * 57.295776f + 180);
        }
    }

    @Override
    public void draw(com.badlogic.gdx.graphics.g2d.a_2 batch, float parentAlpha) {
        if (collected && activateAnim == null) return;
        if (body == null) return;
        // Items are culled when they lie more than one width outside the camera's horizontal
        // range.
        if (getX() < screen.getCameraMin().d - getWidth()) return;
        if (getX() > screen.getCameraMax().d + getWidth()) return;

        Color color = getColor();
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);

        if (animRenderer != null) {
            profiler.begin("item draw");

            if (needsGroundSnap()) {
                animState.h(getX());
                animState.i(getY());
                if (animState.c() != null) {
                    // Rotations strictly between 90 and 270 take the flipped branch with the
                    // rotation negated.
                    if (getRotation() > 90 && getRotation() < 270) {
                        animState.f(true);
                        animState.c().o(-getRotation());
                    } else {
                        animState.f(false);
                        animState.c().o(getRotation());
                    }
                }
            } else {
                animState.h(getX() + getWidth() / 2);
                animState.i(getY() + getHeight() / 2);
                animState.c().o(getRotation());
            }

            if (animState.c() != null) {
                animState.c().p(2);
            }

            animState.j();
            animRenderer.a(batch, animState);

            profiler.end();
        } else if (fallbackRegion != null) {
            batch.D(fallbackRegion, getX(), getY(), getWidth(), getHeight());
        }
    }
}
