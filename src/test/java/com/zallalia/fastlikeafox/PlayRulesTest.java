package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.TimeUtils;
import com.zallalia.fastlikeafox.GameState.Character;
import com.zallalia.fastlikeafox.Level.ItemType;
import com.zallalia.fastlikeafox.resources.I18N;

import device.Device;

/** The rules the play jobs rest on, checked on a running level's Player, Item and Game. */
@RunWith(RobolectricTestRunner.class)
public class PlayRulesTest {
    private Device device;
    private Game game;
    private Level level;

    /** 1_/01 as a FOX: its Game, box2d world and level data make the players and items below. */
    @Before
    public void start() {
        device = PlayResultsTest.play("http://quickgame.example/play/1_/01");
        game = ((App) device.app()).gameLoader.getCurrentScreen().game;
        level = ((App) device.app()).gameLoader.getCurrentScreen().gameLevel;
    }

    @After
    public void finish() {
        device.finish();
    }

    private static float jump(Player p, boolean onGround, float vx) {
        p.onGround = onGround;
        p.body.setLinearVelocity(vx, 0);
        p.jump();
        return p.body.getLinearVelocity().y;
    }

    private static Player.Checkpoint checkpoint(Player p, int slot, float x, long ageMillis, int coins) {
        Player.Checkpoint cp = p.mCheckpoints[slot];
        cp.x = x;
        cp.timeNanos = TimeUtils.nanoTime() - ageMillis * 1_000_000L;
        cp.coins = coins;
        cp.targetRunSpeed = 7;
        return cp;
    }

    private Item item(Player p, ItemType type, int id) {
        Item item = new Item(game, level, p, -1000, 1000, type, id);
        item.init(p.body.getWorld());
        return item;
    }

    /** The jump: vy = -(16 + 5% of |vx|) against gravity, only on the ground; a ROOSTER jumps once in the air, 125 ms on, at 1.5x. */
    @Test
    public void jumpRules() throws InterruptedException {
        Player fox = game.createPlayer(Character.FOX);
        checkpoint(fox, 0, 300, 100, 0);
        Player.Checkpoint old = checkpoint(fox, 1, 300, 1000, 0);
        assertEquals(-18f, jump(fox, true, 40), 0.01f);
        // a jump drops the checkpoints younger than 0.25 s
        assertEquals(0, fox.mCheckpoints[0].timeNanos);
        assertTrue(old.timeNanos != 0);
        assertEquals(0f, jump(fox, false, 40), 0f);
        fox.body.getWorld().setGravity(new Vector2(0, -20));
        assertEquals(16f, jump(fox, true, 0), 0.01f);
        fox.body.getWorld().setGravity(new Vector2(0, 20));
        Player rooster = game.createPlayer(Character.ROOSTER);
        assertEquals(-18f, jump(rooster, true, 40), 0.01f);
        assertEquals(0f, jump(rooster, false, 40), 0f);
        Thread.sleep(130);
        assertEquals(-27f, jump(rooster, false, 40), 0.01f);
        assertTrue(rooster.didDoubleJump);
        Thread.sleep(130);
        assertEquals(0f, jump(rooster, false, 40), 0f);
    }

    /**
     * A death with no usable checkpoint ends the run at once (next level offered with a scoreboard); a respawn
     * takes the first set checkpoint past x = 240 of the three oldest; no pickups while gliding; its end restores coins and speed.
     */
    @Test
    public void checkpointsAndGameOver() {
        level.worldLevel.scoreBoard = new ScoreBoard(level.worldLevel.path, 1, 0, 0, 10_000_000_000L, GameState.GameType.NORMAL);
        game.didDie();
        String screen = device.frames(30).screen();
        assertTrue(screen, screen.contains("\"" + I18N.__("retry") + "\""));
        assertTrue(screen, screen.contains("\"" + I18N.__("nextLevel") + "\""));
        Player p = game.createPlayer(Character.FOX);
        checkpoint(p, 0, 100, 1800, 0);
        checkpoint(p, 3, 300, 1200, 0);
        assertFalse(p.canRestoreCheckpoint()); // slot 3 is not among the three oldest
        Player.Checkpoint chosen = checkpoint(p, 1, 300, 1600, 2);
        checkpoint(p, 2, 320, 1400, 3);
        p.coins = 5;
        p.restoreCheckpoint();
        assertSame(chosen, p.mDestinationCheckpoint);
        item(p, ItemType.COIN, 0).activate();
        assertEquals(5, p.coins);
        p.moveTowardCheckpoint(5f);
        assertNull(p.mDestinationCheckpoint);
        assertEquals(2, p.coins);
        assertEquals(7f, p.targetRunSpeed, 0f);
    }

    /** Each item once; boost +25; trampoline 32 against gravity; flipper; rock good or bad at 25; teleports pair by id. */
    @Test
    public void itemEffects() {
        Player p = game.createPlayer(Character.FOX);
        Item coin = item(p, ItemType.COIN, 0);
        coin.activate(); // once only
        coin.activate();
        assertEquals(1, p.coins);
        p.targetRunSpeed = 10;
        item(p, ItemType.BOOST, 0).activate();
        assertEquals(35f, p.targetRunSpeed, 0f);
        p.body.setLinearVelocity(5, 0);
        item(p, ItemType.TRAMPOLINE, 0).activate();
        assertEquals(-32f, p.body.getLinearVelocity().y, 0f);
        item(p, ItemType.FLIPPER, 0).activate();
        assertEquals(-20f, p.body.getWorld().getGravity().y, 0f);
        item(p, ItemType.TRAMPOLINE, 0).activate();
        assertEquals(32f, p.body.getLinearVelocity().y, 0f);
        p.body.getWorld().setGravity(new Vector2(0, 20));
        p.body.setLinearVelocity(30, 0);
        item(p, ItemType.ROCK, 0).activate();
        assertEquals(35f, p.targetRunSpeed, 0f);
        p.body.setLinearVelocity(10, 0);
        item(p, ItemType.ROCK, 1).activate();
        assertEquals(10f, p.targetRunSpeed, 0f);
        assertTrue(p.body.getLinearVelocity().y < 0);
        p.targetRunSpeed = 10;
        item(p, ItemType.ROCK, 2).activate();
        assertEquals(0f, p.targetRunSpeed, 0f);
        Item one = item(p, ItemType.TELEPORT, 1), two = item(p, ItemType.TELEPORT, 2);
        game.items = new Item[] {one, two};
        one.activate();
        assertFalse(p.hide);
        Item partner = item(p, ItemType.TELEPORT, 2);
        game.items = new Item[] {one, two, partner}; // partner pairs with two
        partner.activate();
        assertTrue(p.hide); // no pickups while hidden
        item(p, ItemType.COIN, 1).activate();
        assertEquals(1, p.coins);
    }
}
