/*
 * Launches another MIDlet of the suite once, which leaves a launch count of 1 in the
 * trial_launches record store. It then writes FREE_LAUNCHES into that record and restarts GaldaLio
 * on the same stores, checking that neither a runner nor sprite images were set up.
 */
package galdalio.galdalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static testhost.Host.get;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.fourthpass.billing.midp.TrialOnLaunches;

import testhost.Host;

/** Once the suite's free launches are used up, GaldaLio's start starts nothing. */
public class TrialExpiredTest {

    @Test
    public void anExpiredTrialStartsNothing() throws Exception {
        Host.start("src.GameMidlet");
        RecordStore store = RecordStore.openRecordStore("trial_launches", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.setRecord(1, new byte[] {(byte) TrialOnLaunches.FREE_LAUNCHES}, 0, 1);
        store.closeRecordStore();
        MIDlet midlet = Host.restart("galdalio.galdalio.GaldaLio");
        // This gives the restarted MIDlet half a second before its fields are read.
        Thread.sleep(500);
        assertNull(get(midlet, "runner"));
        assertNull(((GameCanvas) get(midlet, "gameCanvas")).spriteImages);
    }
}
