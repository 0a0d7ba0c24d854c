package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the billing SDK's launch-count trial (a billing service that no registry serves).
 * It always answers unpaid: the suite has FREE_LAUNCHES free launches, counted in the record store
 * "trial_launches"; once they are used up every check answers that the trial is over.
 */
public final class TrialOnLaunches {
    public static final int FREE_LAUNCHES = 30;
    private static final String STORE = "trial_launches";

    private TrialOnLaunches() {
    }

    /**
     * Counts this launch and returns true when the trial is over, so that the caller starts
     * nothing. A store that cannot be read counts as over.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            int launches = 0;
            if (store.getNumRecords() > 0) {
                launches = store.getRecord(1)[0] & 0xff;
            }
            if (launches >= FREE_LAUNCHES) {
                return true;
            }
            byte[] count = {(byte) (launches + 1)};
            if (store.getNumRecords() == 0) {
                store.addRecord(count, 0, 1);
            } else {
                store.setRecord(1, count, 0, 1);
            }
            return false;
        } catch (Exception e) {
            return true;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /** Told that this process has made its check; the count is already kept by the check. */
    public static void setIsCheckedExpiration() {
    }
}
