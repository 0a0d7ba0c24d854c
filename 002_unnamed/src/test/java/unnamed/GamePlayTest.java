/*
 * Plays GameMidlet through GameLevel's key handlers and checks the result in public statics and,
 * through Host.get, in the canvas's private fields. One launch serves all tests, so newGame backs
 * out of whatever screen the previous test left and starts a fresh run with invincibility off.
 * Tests move the player with setPosition and then poll with waitFor, because sprites change
 * between frames rather than at the call.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testhost.Host.get;
import static testhost.Host.waitFor;

import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import src.GameMidlet;
import testhost.Host;

/** GameMidlet's play, driven through GameLevel's keys as the host delivers them. */
public class GamePlayTest {
    static GameMidlet midlet;
    static GameLevel canvas;

    @BeforeClass
    public static void launch() throws Exception {
        midlet = (GameMidlet) Host.start("src.GameMidlet");
        canvas = midlet.gameLevel;
    }

    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        assertTrue(waitFor(() -> !GameLevel.keyDown));
        Thread.sleep(200);
    }

    /**
     * The field is fetched anew on each call, so a map change that replaces it, as tiles and boss
     * are below, is seen.
     */
    static PlayerSprite player() throws Exception {
        return (PlayerSprite) get(canvas, "player");
    }

    static Sprite boss() throws Exception {
        return (Sprite) get(canvas, "boss");
    }

    static Sprite[] enemies() throws Exception {
        return (Sprite[]) get(canvas, "enemies");
    }

    @Before
    public void newGame() throws Exception {
        GameLevel.invincible = false;
        // If a run is in progress (screen 0), -6 and then item 3 with 53 leave it; the wait below
        // accepts screen 1 or 4.
        if (GameLevel.screen == 0) {
            press(-6);
            MenuScreen.selectedIndex = 3;
            press(53);
        }
        assertTrue(waitFor(() -> GameLevel.screen == 1 || GameLevel.screen == 4));
        if (GameLevel.screen == 1) {
            assertTrue(waitFor(() -> GameLevel.screenTimer == 0));
            press(53);
        }
        MenuScreen.selectedIndex = 0;
        press(53);
        assertTrue(waitFor(() -> GameLevel.screen == 0));
        assertEquals(0, GameLevel.returnScreen);
    }

    /** Walks the player to the map's right end, into the next map. */
    static void toNextMap() throws Exception {
        Object map = get(canvas, "tiles");
        // With 8-pixel tiles this puts the player 14 pixels short of the right edge, e.g. x 786 on
        // a 100-tile map. The wait ends when tiles holds a new map object.
        player().setPosition(GameLevel.mapWidth * 8 - 14, 8);
        assertTrue(waitFor(() -> get(canvas, "tiles") != map));
        Thread.sleep(200);
    }

    @Test
    public void playerWalksJumpsShootsAndTheCameraFollows() throws Exception {
        PlayerSprite player = player();
        // The player has settled when it has no vertical speed and collisionAt finds a solid tile
        // 8 right of and 13 below its position.
        assertTrue(waitFor(() -> player.speedY == 0 && GameLevel.collisionAt(player.x + 8, player.y + 13) > 0));
        canvas.keyPressed(54);
        assertTrue(waitFor(() -> player.x > 80 && GameLevel.cameraX < 0));
        canvas.keyReleased(54);
        // Once it scrolls, the camera keeps the player 64 pixels into the view: for x 90, cameraX
        // is about -26, with a tolerance of 2 for frames run before the read.
        assertEquals(64 - player.x, GameLevel.cameraX, 2);
        int ground = player.y;
        canvas.keyPressed(50);
        assertTrue(waitFor(() -> player.y < ground - 5));
        canvas.keyReleased(50);
        canvas.keyPressed(53);
        assertTrue(waitFor(() -> player.fireball.active));
        canvas.keyReleased(53);
        int x = player.x;
        canvas.keyPressed(49);
        assertTrue(waitFor(() -> player.x < x - 10 && !player.facingRight));
        canvas.keyReleased(49);
    }

    @Test
    public void aKeyTappedBetweenTwoFramesStillActs() throws Exception {
        PlayerSprite player = player();
        assertTrue(waitFor(() -> player.speedY == 0 && GameLevel.collisionAt(player.x + 8, player.y + 13) > 0));
        int ground = player.y;
        press(53);
        assertTrue(waitFor(() -> player.fireball.active));
        press(50);
        assertTrue(waitFor(() -> player.y < ground - 5));
    }

    @Test
    public void collisionAtReadsTheMapsTiles() throws Exception {
        // Pixels map to tiles by dividing by 8: (0,104) is column 0, row 13, and (323,75) is
        // column 40, row 9, which holds type 2.
        assertEquals(1, GameLevel.collisionAt(0, 13 * 8));
        assertEquals(0, GameLevel.collisionAt(0, 0));
        assertEquals(2, GameLevel.collisionAt(40 * 8 + 3, 9 * 8 + 3));
        // Points left of the map or below it read as 0; mapHeight*8 is the first pixel row past
        // the bottom.
        assertEquals(0, GameLevel.collisionAt(-1, 13 * 8));
        assertEquals(0, GameLevel.collisionAt(8, GameLevel.mapHeight * 8));
    }

    @Test
    public void aMapHandedOutInPiecesIsReadWhole() throws Exception {
        byte[] whole = new byte[4096], pieces = new byte[4096];
        StreamUtil.readFully(GameLevel.class.getResourceAsStream("/m1.map"), whole, whole.length);
        StreamUtil.readFully(new FilterInputStream(GameLevel.class.getResourceAsStream("/m1.map")) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping each read at 100 bytes makes readFully loop, at least 41 reads for 4096
                // bytes, yet the result must match the plain stream.
                return super.read(b, off, Math.min(len, 100));
            }
        }, pieces, pieces.length);
        assertArrayEquals(whole, pieces);
    }

    @Test
    public void enemiesWalkHurtOnTouchAndDieToArrows() throws Exception {
        Sprite[] enemies = enemies();
        EnemySprite enemy = null;
        WalkerSprite walker = null;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] instanceof EnemySprite && enemy == null) enemy = (EnemySprite) enemies[i];
            if (enemies[i] instanceof WalkerSprite && walker == null) walker = (WalkerSprite) enemies[i];
        }
        PlayerSprite player = player();
        int life = player.lifeTimer;
        EnemySprite target = enemy;
        // Placed 2 pixels left of the enemy at its height, the player is touched and loses
        // lifeTimer.
        player.setPosition(target.x - 2, target.y);
        assertTrue(waitFor(() -> player.lifeTimer < life));
        GameLevel.invincible = true;
        WalkerSprite other = walker;
        int wx = other.x;
        // The walker's x is expected to change once the player stands 60 pixels to its left.
        player.setPosition(other.x - 60, other.y - 2);
        assertTrue(waitFor(() -> other.x != wx));
        player.setPosition(target.x - 24, target.y - 1);
        player.facingRight = true;
        canvas.keyPressed(53);
        // Standing 24 pixels left of the target and facing right, the player fires; the target's
        // lifeTimer reaching 0 shows the shot killed it.
        assertTrue(waitFor(() -> target.lifeTimer == 0));
        canvas.keyReleased(53);
    }

    @Test
    public void movingPlatformsCarryThePlayer() throws Exception {
        Sprite platform = GameLevel.platforms[0];
        PlayerSprite player = player();
        GameLevel.invincible = true;
        player.setPosition(platform.x + 4, platform.y - 12);
        Thread.sleep(300);
        int x = player.x;
        // With no key held, the player must drift more than 6 pixels sideways while its feet (y +
        // 13) stay within 3 pixels of the platform top.
        assertTrue(waitFor(() -> Math.abs(player.x - x) > 6 && Math.abs(player.y + 13 - platform.y) < 3));
    }

    @Test
    public void eachWalkingMapLeadsToItsBossAndABeatenBossLeadsOn() throws Exception {
        GameLevel.invincible = true;
        toNextMap();
        assertTrue(boss() instanceof ShooterSprite);
        Sprite shooter = boss();
        long ticks = shooter.ticks;
        assertTrue(waitFor(() -> shooter.ticks > ticks + 5));
        shooter.lifeTimer = 0;
        assertTrue(waitFor(() -> GameLevel.state == 4));
        // State 4 must still hold after 200 ms, waiting for a key; 49 then resumes play with no
        // boss.
        Thread.sleep(200);
        assertEquals(4, GameLevel.state);
        press(49);
        assertEquals(0, GameLevel.state);
        assertEquals(null, boss());
        toNextMap();
        assertTrue(boss() instanceof BossSprite);
        boss().lifeTimer = 0;
        assertTrue(waitFor(() -> GameLevel.state == 4));
        press(49);
        toNextMap();
        assertTrue(boss() instanceof LionBoss);
        LionBoss lion = (LionBoss) boss();
        // State 5 and lifeTimer 1 let one fireball finish the lion, which then ends in state 6.
        lion.state = 5;
        lion.lifeTimer = 1;
        PlayerSprite player = player();
        player.setPosition(lion.x - 30, lion.y + 16);
        player.facingRight = true;
        canvas.keyPressed(53);
        assertTrue(waitFor(() -> GameLevel.state == 4));
        canvas.keyReleased(53);
        assertEquals(6, lion.state);
        press(49);
        assertEquals(1, GameLevel.screen);
    }

    @Test
    public void deathEndsTheRunAtTheTitle() throws Exception {
        player().lifeTimer = 0;
        assertTrue(waitFor(() -> GameLevel.screen == 1));
        assertEquals(1, GameLevel.returnScreen);
    }

    @Test
    public void inGameMenuContinuesShowsHelpAndAPhoneInterruptHolds() throws Exception {
        press(-6);
        assertEquals(4, GameLevel.screen);
        press(53);
        assertEquals(0, GameLevel.screen);
        press(-6);
        press(56);
        press(53);
        assertEquals(5, GameLevel.screen);
        press(49);
        press(49);
        press(49);
        // Help opened from the running game's menu returns to screen 4 after three pages, not to
        // screen 1 as from the title.
        assertEquals(4, GameLevel.screen);
        MenuScreen.selectedIndex = 0;
        press(53);
        assertEquals(0, GameLevel.screen);
        midlet.pauseApp();
        // pauseApp holds play in state 4: the player's x stays put for 300 ms, until 49 resumes
        // state 0.
        assertEquals(4, GameLevel.state);
        int x = player().x;
        Thread.sleep(300);
        assertEquals(x, player().x);
        press(49);
        assertEquals(0, GameLevel.state);
    }
}
