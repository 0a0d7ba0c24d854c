/*
 * Turns music on from the menu, quits, and polls record store clmx2 until the option is saved. It
 * then resets the static fields and restarts the MIDlet to check that the option comes back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testhost.Host.get;
import static testhost.Host.waitFor;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import src.GameMidlet;
import testhost.Host;

/** The sound option is saved when the game quits and put back at the next start. */
public class GameMidletOptionsTest {

    @Test
    public void quitSavesTheSoundOptionAndTheNextStartRestoresIt() throws Exception {
        MIDlet midlet = Host.start("src.GameMidlet");
        GameLevel canvas = ((GameMidlet) midlet).gameLevel;
        assertTrue(waitFor(() -> GameLevel.screen == 4));
        assertTrue(GameMidlet.musicDisabled);
        MenuScreen.selectedIndex = 2;
        canvas.keyPressed(53);
        assertTrue(waitFor(() -> !GameMidlet.musicDisabled));
        MenuScreen.selectedIndex = 3;
        canvas.keyPressed(53);
        assertTrue(waitFor(() -> GameLevel.screen == 6));
        // Polled because the record may not be written yet when screen 6 appears; the store is
        // reopened and closed on each try.
        assertTrue(waitFor(() -> {
            RecordStore store = RecordStore.openRecordStore("clmx2", false);
            byte[] saved = store.getRecord(1);
            store.closeRecordStore();
            return saved[0] == 1 && saved[1] == 1;
        }));

        // A new process starts with the class's defaults.
        GameMidlet.sounds = null;
        GameMidlet.musicDisabled = true;
        GameLevel.screen = -1;
        MIDlet again = Host.restart("src.GameMidlet");
        // sounds turning non-null again marks that the restarted MIDlet has got past its start-up.
        assertTrue(waitFor(() -> GameMidlet.sounds != null));
        assertFalse(GameMidlet.musicDisabled);
        assertEquals(1, ((byte[]) get(again, "saveData"))[0]);
    }
}
