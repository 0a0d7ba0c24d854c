/*
 * Launches GameMidlet once in the test host and drives its GameLevel canvas with key codes,
 * starting from screen 4. The canvas and the static GameLevel, MenuScreen and GameMidlet fields
 * are shared by every test. Each test therefore starts by waiting for screen 4 and clearing the
 * selection, then reads screens and flags straight from those statics after each press.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testhost.Host.waitFor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.nokia.mid.sound.Sound;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import src.GameMidlet;
import testhost.Host;

/** GameMidlet started in the host: its title, pop-up menu, scrolling text and help. */
public class GameLevelTest {
    static MIDlet midlet;
    static GameLevel canvas;

    @BeforeClass
    public static void launch() throws Exception {
        midlet = Host.start("src.GameMidlet");
        canvas = ((GameMidlet) midlet).gameLevel;
    }

    /** A key press, taken by the next frame. */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        // A cleared keyDown means a frame has consumed the press, so state read right after
        // reflects it; the 200 ms pause lets that frame's follow-up work finish.
        assertTrue(waitFor(() -> !GameLevel.keyDown));
        Thread.sleep(200);
    }

    @Before
    public void atTitleMenu() throws Exception {
        assertTrue(waitFor(() -> GameLevel.screen == 4));
        // The tests run in any order on one canvas, so a selection left by an earlier test is
        // reset.
        MenuScreen.selectedIndex = 0;
    }

    @Test
    public void launchAppliesTheSavedOptionsAndOpensTheTitleMenu() throws Exception {
        assertEquals(1, GameLevel.returnScreen);
        assertNotNull(GameLevel.backgroundImage);
        // A fresh store holds music off and effects on.
        assertTrue(GameMidlet.musicDisabled);
        assertFalse(GameMidlet.sfxDisabled);
    }

    @Test
    public void menuMovesTogglesSoundAndShowsTheScrollingText() throws Exception {
        press(56);
        press(-2);
        // Starting from index 0, the presses of 56 and -2 leave the selection at 2.
        assertEquals(2, MenuScreen.selectedIndex);
        press(50);
        press(56);
        boolean music = GameMidlet.musicDisabled;
        // A one-element array lets the lambda record the last state; -1 means no callback has come
        // yet.
        int[] tune = {-1};
        GameMidlet.sounds[0].setSoundListener((sound, state) -> tune[0] = state);
        press(53);
        assertEquals(!music, GameMidlet.musicDisabled);
        assertEquals(!music, GameMidlet.sfxDisabled);
        // With music off (true) beforehand, the toggle clears both flags and the listener hears
        // SOUND_PLAYING.
        assertEquals(music ? Sound.SOUND_PLAYING : Sound.SOUND_STOPPED, tune[0]);
        press(-6);
        assertEquals(music, GameMidlet.musicDisabled);
        // Switched back on, the music plays again.
        assertEquals(music ? Sound.SOUND_STOPPED : Sound.SOUND_PLAYING, tune[0]);
        press(35);
        assertEquals(3, GameLevel.screen);
        press(49);
        assertEquals(4, GameLevel.screen);
    }

    @Test
    public void helpTurnsThreePagesAndReturnsToTheTitle() throws Exception {
        press(56);
        press(53);
        assertEquals(5, GameLevel.screen);
        press(49);
        press(49);
        // Two presses of 49 stay on screen 5 and the third leaves it, so help has three pages.
        assertEquals(5, GameLevel.screen);
        press(49);
        assertEquals(1, GameLevel.screen);
        // The title waits out its timer before a key opens the menu again.
        assertTrue(waitFor(() -> GameLevel.screenTimer == 0));
        press(49);
        assertEquals(4, GameLevel.screen);
    }
}
