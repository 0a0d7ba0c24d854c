package galdalio.galdalio;

import com.fourthpass.billing.midp.TrialOnLaunches;
import com.pellevel.logo.LogoScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Starts the splash on its own thread, then hands over to gameCanvas. running stays true until the
 * splash finishes.
 */
public class GaldaLio extends MIDlet implements Runnable {
    private GameCanvas gameCanvas;
    private Thread runner;
    private boolean running = true;
    private static boolean isMasTrialStarted = false;

    public GaldaLio() {
        this.gameCanvas = new GameCanvas(this);
    }

    /**
     * The trial check runs once per process. If expirationOnLaunches returns true, startApp
     * returns without starting anything.
     */
    protected void startApp() throws MIDletStateChangeException {
        if (!isMasTrialStarted) {
            if (TrialOnLaunches.expirationOnLaunches(this)) {
                return;
            }

            isMasTrialStarted = true;
            TrialOnLaunches.setIsCheckedExpiration();
        }

        this.mas_startApp();
    }

    /**
     * The first call starts the splash thread and the game, and a call while the splash still runs
     * does nothing. Once the splash has ended, later calls only put gameCanvas back on the display.
     */
    public final void mas_startApp() {
        try {
            if (this.running && this.runner != null) {
                return;
            }

            if (this.running) {
                this.runner = new Thread(this);
                this.runner.start();
            } else {
                Display.getDisplay(this).setCurrent(this.gameCanvas);
            }

            if (this.running) {
                // A new game is started only when gameState is 0 or 2.
                if (SoundManager.gameState == 0 || SoundManager.gameState == 2) {
                    this.gameCanvas.init();
                }

                this.gameCanvas.start();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The splash runs on this thread so startApp returns at once. running is cleared only after
     * gameCanvas is shown, so a resume never replays the splash.
     */
    public final void run() {
        LogoScreen splash = new LogoScreen();
        Display.getDisplay(this).setCurrent(splash);
        splash.run();
        Display.getDisplay(this).setCurrent(this.gameCanvas);
        this.running = false;
    }

    public final void pauseApp() {
        // intentionally empty
    }

    public final void destroyApp(boolean unconditional) {
        // The canvas is dropped before gc so it can be reclaimed.
        this.gameCanvas = null;
        System.gc();
        this.notifyDestroyed();
    }
}
