/*
 * Starts GaldaLio once for the whole class and drives its GameCanvas by calling the key handlers
 * directly, reading state, choice and private fields to check each title-menu entry. Before each
 * test the canvas is brought to state 11 with the cursor on entry 0. Each test opens one entry and
 * returns to 11, and the exit entry is checked last, in the @AfterClass method.
 */
package galdalio.galdalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testhost.Host.get;
import static testhost.Host.waitFor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pellevel.logo.LogoScreen;

import testhost.Host;

/** GaldaLio started in the host, driven through its canvas's key handler. */
public class GaldaLioTest {
    /**
     * These are shared by every test, so each test must leave the canvas where toTitleMenu can
     * bring it back to state 11.
     */
    static MIDlet midlet;
    static GameCanvas canvas;
    static boolean splashShown;

    @BeforeClass
    public static void launch() throws Exception {
        midlet = Host.start("galdalio.galdalio.GaldaLio");
        // The splash is recorded here, not asserted. waitFor polls every 5 ms for up to ten
        // seconds, so a splash already gone by the first poll leaves this false and fails only the
        // splash test.
        splashShown = waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof LogoScreen);
        assertTrue(waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof GameCanvas));
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    @Before
    public void toTitleMenu() throws Exception {
        // Either state 1 or state 11 may be current when a test starts; key 53 (KEY_NUM5) moves 1
        // on to 11.
        assertTrue("state " + canvas.state, waitFor(() -> canvas.state == 1 || canvas.state == 11));
        if (canvas.state == 1) {
            press(53);
        }
        // Tests leave the cursor where they moved it, so it goes back to the first entry.
        canvas.choice = 0;
        assertEquals(11, canvas.state);
    }

    /**
     * The handlers run on the test thread. The assertions right after a press expect the handler
     * itself to change state, not a later frame.
     */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    @Test
    public void launchShowsSplashThenTitleAfterLoading() throws Exception {
        assertTrue(splashShown);
        assertTrue(canvas.openImage != null && canvas.fontSmall != null);
    }

    @Test
    public void titleMenuWrapsAndConfirms() throws Exception {
        // From entry 0, key 50 (KEY_NUM2) wraps to entry 6, the last of seven. Key 56 (KEY_NUM8)
        // twice then goes from 6 to 0 to 1.
        press(50);
        assertEquals(6, canvas.choice);
        press(56);
        press(56);
        assertEquals(1, canvas.choice);
        canvas.choice = 0;
        press(-6);
        assertEquals(19, canvas.state);
        press(-7);
        assertEquals(11, canvas.state);
    }

    @Test
    public void continueWithoutSaveShowsMessageThenMenu() throws Exception {
        canvas.choice = 1;
        press(53);
        assertEquals(16, canvas.state);
        assertTrue(waitFor(() -> canvas.state == 11));
    }

    @Test
    public void helpTurnsPagesAndGoesBack() throws Exception {
        canvas.choice = 2;
        press(53);
        assertEquals(13, canvas.state);
        press(-7);
        // After key -7 and a pause the canvas is still on help, so that key turns pages rather
        // than leaving.
        Thread.sleep(250);
        assertEquals(13, canvas.state);
        press(-6);
        assertEquals(11, canvas.state);
    }

    @Test
    public void settingsAreKeptOverARestart() throws Exception {
        canvas.choice = 3;
        press(53);
        assertEquals(14, canvas.state);
        press(52);
        press(56);
        press(56);
        press(53);
        assertEquals(11, canvas.state);
        assertFalse(canvas.autoFireSaved);
        GameCanvas restarted = new GameCanvas((GaldaLio) midlet);
        restarted.init();
        assertFalse(restarted.autoFireSaved);
        // Cancel keeps the saved value; the cursor stays where it was left.
        canvas.choice = 3;
        press(53);
        press(56);
        press(52);
        press(56);
        press(56);
        press(54);
        press(53);
        assertFalse(canvas.autoFireSaved);
    }

    @Test
    public void rankingShowsTheDefaults() throws Exception {
        canvas.choice = 4;
        press(53);
        assertEquals(15, canvas.state);
        int[] scores = (int[]) get(canvas, "rankScores");
        assertEquals(2500, scores[0]);
        assertEquals(200, scores[7]);
        press(53);
        assertEquals(11, canvas.state);
    }

    @Test
    public void aboutStepsRoundSixPages() throws Exception {
        canvas.choice = 5;
        press(53);
        assertEquals(17, canvas.state);
        for (int i = 1; i <= 6; i++) {
            press(-7);
            // Six presses take aboutPage through 1 to 5 and back to 0.
            assertEquals(i % 6, get(canvas, "aboutPage"));
        }
        press(-6);
        assertEquals(11, canvas.state);
    }

    /** Runs last, since the host then leaves the game. */
    @AfterClass
    public static void exitFromTheTitleMenuDestroysTheMidlet() throws Exception {
        // This needs the canvas still on the title menu; confirming entry 6 leaves the MIDlet's
        // gameCanvas field null.
        assertEquals(11, canvas.state);
        canvas.choice = 6;
        press(53);
        assertEquals(null, get(midlet, "gameCanvas"));
    }
}
