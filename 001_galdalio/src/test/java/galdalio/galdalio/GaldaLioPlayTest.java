/*
 * Drives the game's MIDlet through its GameCanvas on a host that starts the MIDlet and reads and
 * writes private fields by reflection. One launch is shared by every test, and a one-millisecond
 * frame delay makes missions run fast. Each test sends raw key codes through keyPressed and
 * keyReleased and waits on the canvas's state number. Each test must end with the canvas back in
 * state 11, because the next test's setup waits for that state and reuses the same engine.
 */
package galdalio.galdalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testhost.Host.get;
import static testhost.Host.set;
import static testhost.Host.waitFor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import galdalio.script.DataLoader;
import testhost.Host;

/** GaldaLio's missions played through its canvas and engine, on a fast frame clock. */
public class GaldaLioPlayTest {
    /**
     * Static so that all tests share the single MIDlet and canvas opened in launch.
     */
    static MIDlet midlet;
    static GameCanvas canvas;

    @BeforeClass
    public static void launch() throws Exception {
        midlet = Host.start("galdalio.galdalio.GaldaLio");
        assertTrue(waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof GameCanvas));
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        set(canvas, "frameDelay", Integer.valueOf(1));
        // The canvas must reach state 1 before key 53 is accepted to move it on.
        assertTrue(waitFor(() -> canvas.state == 1));
        press(53);
    }

    /**
     * The key is released at once, so the engine's held-key bits are set only briefly; holding a
     * key needs separate calls, as in the movement test.
     */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static DataLoader engine() throws Exception {
        return (DataLoader) get(canvas, "engine");
    }

    static int field(String name) throws Exception {
        return ((Integer) get(canvas, name)).intValue();
    }

    static void waitState(int state, long millis) throws Exception {
        assertTrue("state " + canvas.state, waitFor(millis, () -> canvas.state == state));
    }

    /** From the title menu, the first plane into the mission's play. */
    static void newGame() throws Exception {
        canvas.choice = 0;
        press(53);
        assertEquals(19, canvas.state);
        assertTrue(waitFor(() -> canvas.slideTimer == 0));
        press(53);
        waitState(21, 10000);
    }

    @Before
    public void atTitleMenu() throws Exception {
        // Clears invincible, since an earlier test may have left it set on the shared engine.
        waitState(11, 10000);
        engine().invincible = false;
    }

    /**
     * Key -6 must open state 23, and key 51 there must lead to the title menu; both steps are
     * waited on because the canvas changes state on its own thread.
     */
    static void backToTitle() throws Exception {
        press(-6);
        waitState(23, 2000);
        press(51);
        waitState(11, 2000);
    }

    @Test
    public void newGameChoosesAPlaneAndBriefsTheMission() throws Exception {
        canvas.choice = 0;
        press(53);
        assertTrue(waitFor(() -> canvas.slideTimer == 0));
        press(54);
        assertFalse((Boolean) get(canvas, "soloPlane"));
        press(-7);
        assertEquals(11, canvas.state);
        press(53);
        assertTrue(waitFor(() -> canvas.slideTimer == 0));
        press(53);
        waitState(22, 2000);
        assertEquals(SoundManager.shipNames[0], canvas.missionText);
        waitState(21, 5000);
        assertEquals(1, field("level"));
        backToTitle();
    }

    @Test
    public void playMovesThePlaneFiresAndScores() throws Exception {
        newGame();
        int x = engine().planeX();
        // The key stays held until planeX has fallen by more than 20 px; at planeSpeed 4 px per
        // frame that takes at least 6 frames.
        canvas.keyPressed(52);
        assertTrue(waitFor(() -> engine().planeX() < x - 20));
        canvas.keyReleased(52);
        assertTrue(waitFor(() -> field("totalTargets") > 0 && field("score") > 0));
        // Key 55 is Canvas.KEY_NUM7, which DataLoader.holdKey sends to fireSpecial; the check
        // expects the canvas's count to be 0 afterwards.
        press(55);
        assertEquals(0, field("specialAmmo"));
        backToTitle();
    }

    @Test
    public void pauseMenuAndPhoneInterruptResume() throws Exception {
        newGame();
        press(-6);
        assertEquals(23, canvas.state);
        press(49);
        assertEquals(21, canvas.state);
        // hideNotify must pause the music, and key 53 must resume it while play stays in state 21.
        canvas.hideNotify();
        assertTrue(SoundManager.musicPaused);
        press(53);
        assertFalse(SoundManager.musicPaused);
        assertEquals(21, canvas.state);
        backToTitle();
    }

    @Test
    public void clearedStageIsTalliedSavedUpgradedAndContinued() throws Exception {
        newGame();
        // With invincible set, hitPlane only blinks and costs no fuel, so the mission runs until
        // the boss falls and clearTimer reaches 30.
        engine().invincible = true;
        waitState(31, 60000);
        int score = field("score");
        press(53);
        assertTrue(field("score") > score);
        assertEquals(32, canvas.state);
        press(53);
        assertEquals(33, canvas.state);
        waitState(41, 5000);
        set(canvas, "medals", Integer.valueOf(10));
        press(53);
        assertEquals(2, ((int[]) get(canvas, "weaponLevels"))[0]);
        assertEquals(8, field("medals"));
        set(canvas, "medals", Integer.valueOf(0));
        press(56);
        press(53);
        assertEquals(43, canvas.state);
        waitState(41, 5000);
        press(-7);
        press(56);
        press(56);
        press(53);
        assertEquals(1, ((int[]) get(canvas, "weaponLevels"))[0]);
        press(-7);
        press(53);
        assertEquals(2, field("level"));
        waitState(21, 10000);
        backToTitle();
        canvas.choice = 1;
        press(53);
        assertEquals(12, canvas.state);
        press(53);
        assertEquals(1, field("level"));
        waitState(41, 5000);
        // Setting the state directly returns to the title menu that the next test's setup waits
        // for.
        canvas.state = 11;
    }

    @Test
    public void lastStageEndsWithCreditsNameEntryAndRanking() throws Exception {
        newGame();
        engine().invincible = true;
        waitState(31, 60000);
        press(53);
        press(54);
        press(53);
        waitState(41, 5000);
        press(-7);
        set(canvas, "level", Integer.valueOf(4));
        press(53);
        waitState(21, 10000);
        assertEquals(5, field("level"));
        engine().invincible = true;
        waitState(31, 60000);
        press(53);
        assertEquals(51, canvas.state);
        assertTrue(waitFor(() -> field("scrollY") > 391));
        press(53);
        assertEquals(18, canvas.state);
        press(50);
        press(54);
        press(54);
        press(54);
        press(53);
        assertEquals(15, canvas.state);
        int rank = canvas.highlightRank;
        assertEquals(field("score"), ((int[]) get(canvas, "rankScores"))[rank]);
        assertEquals('#', ((char[][]) get(canvas, "rankNames"))[rank][0]);
        press(53);
    }

    @Test
    public void emptyTankCrashesIntoGameOver() throws Exception {
        newGame();
        set(engine(), "fuel", Integer.valueOf(1));
        assertTrue(waitFor(30000, () -> (Boolean) get(canvas, "gameOverShown")));
        press(-6);
        assertEquals(21, canvas.state);
        assertTrue(waitFor(() -> canvas.state == 15 || canvas.state == 18));
        canvas.state = 11;
    }

    /** Runs last, since the host then leaves the game. */
    @AfterClass
    public static void exitFromThePauseMenu() throws Exception {
        // Key 52 in the pause menu must close the game, leaving the MIDlet's gameCanvas field
        // null.
        newGame();
        press(-6);
        press(52);
        assertEquals(null, get(midlet, "gameCanvas"));
    }
}
