package src;

import com.fourthpass.billing.midp.TrialOnLaunches;
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.GameLevel;

public class GameMidlet extends MIDlet {
	
    /**
     * Static, so the launch-count trial check runs once per process and startApp after a pause
     * skips it.
     */
    private static boolean isMasTrialStarted = false;
    public final void mas_startApp() {
        // The first start puts the saved options back and starts the game's loop; a start after a
        // pause finds the loop running.
        if (sounds != null) return;
        musicDisabled = saveData[0] == 0;
        sfxDisabled = saveData[1] == 0;
        // No tunes ship; a sound's length sets how long the device plays it.
        sounds = new Sound[7];
        sounds[0] = new Sound(new byte[400], 1);
        for (int i = 1; i < sounds.length; i++) sounds[i] = new Sound(new byte[10], 1);
        new Thread(gameLevel).start();
    }

    protected void startApp() throws MIDletStateChangeException {
        if (!isMasTrialStarted) {
            // When this returns true the game is not started.
            if (TrialOnLaunches.expirationOnLaunches(this)) return;
            isMasTrialStarted = true;
            TrialOnLaunches.setIsCheckedExpiration();
        }
        mas_startApp(); 
    }
	
	/**
	 * Reference to the static instance of GameMidlet
	 */
    public static GameMidlet instance;

    // Options the user switched off; written to saveData on exit
    public static boolean musicDisabled = false;
    public static boolean sfxDisabled = false;

    // Saved option flags, one byte per option, 1 meaning enabled
    public byte[] saveData = new byte[2];
    public Display display;
    public GameLevel gameLevel;

	/**
	 * Sounds used by the game
	 */
	public static Sound[] sounds;
	
	/**
	 * Saves the option flags to persistent storage
	 */
    private void writeSave() {
		RecordStore rs = null;	
		try
		{
			// An empty store gets its first record added, which MIDP numbers 1; every later save
			// overwrites record 1 in place.
			if ( (rs =RecordStore.openRecordStore("clmx2", true) ).getNumRecords() == 0) {
				rs.addRecord(saveData, 0, saveData.length);
			}
			else {
				rs.setRecord(1, saveData, 0, saveData.length);
			}
		}
		catch(Exception ex)
		{
			// Saving is best effort
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch(Exception ex) { }
		}
    }
	
	/**
	 * Loads the option flags into our saveData array
	 */
    private void loadSave() {
		RecordStore rs = null;	
		try
		{
			if ( ( rs = RecordStore.openRecordStore("clmx2", true) ).getNumRecords() == 0) {
				rs.addRecord(saveData, 0, saveData.length);
			}
			else {
				// The stored record replaces the array, so its length is whatever was last written
				// rather than always 2.
				saveData = rs.getRecord(1);
			}
		}
		catch(Exception ex)
		{
			// Keep the defaults when nothing can be loaded
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch(Exception ex) { }
		}
    }
	/**
	 * Called upon MIDlet entering paused state
	 */
    public final void pauseApp() {
        //Switch a running game to the pause state when the phone interrupts
        if (gameLevel != null) {
			// Only state 0 is switched; any other state is left as it was. stateTicks restarts so
			// the new state counts from zero.
			if (GameLevel.state == 0) {
				GameLevel.state = 4;
                GameLevel.stateTicks = 0;
			}
		}
    }
	/**
	 * Called when MIDlet enters destroyed state
	 * @param unconditional whether the MIDlet has to be destroyed
	 */
    public final void destroyApp(boolean unconditional) {
        //Before destroying fetch the values of our options from the static
        //fields, write to the savedata, then write to persistent storage
        saveData[0] = 0;
        // Stored flags are the inverse of the disabled fields: 1 means the option is on.
        saveData[1] = 0;
        if (!musicDisabled)
            saveData[0] = 1;
        if (!sfxDisabled)
            saveData[1] = 1;

        writeSave();
        display.setCurrent(null);
        notifyDestroyed();
    }
	
	/**
	 * Constructor 
	 */
    public GameMidlet() {
		//Defaults used when no record exists yet
		saveData[1] = 1;
		//Set global instance of GameMidlet
		instance = this;
		//Get this Display context
        display = Display.getDisplay(this);
		//Load saved game data
        loadSave();
		//Create a new gameLevel instance
        gameLevel = new GameLevel();
		//Set the GameLevel to be the current displayable
        display.setCurrent(gameLevel);
    }
}
