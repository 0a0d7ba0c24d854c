/*
 * Shared static game state, a one-slot player built on Nokia Sound, and fixed string tables. A
 * SoundManager must be constructed first so that instance exists. loadSounds then builds ten Sound
 * objects from the byte tables and registers instance as the listener on each. playSound fills the
 * single slot (playingSoundIndex with currentSound) when the gates and priorities allow, and
 * stopSound empties it. soundStateChanged also empties it when the sound holding it reports state
 * 1. loadImage is a separate helper that loads PNGs from /res/img/.
 */
package galdalio.galdalio;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import javax.microedition.lcdui.Image;

public final class SoundManager implements SoundListener {
    /**
     * Read by GaldaLio.mas_startApp, where 0 or 2 makes it call gameCanvas.init() before start().
     */
    public static int gameState = 0;
    public static boolean cheatEnabled = false;

    public static int loadingBarHeight = 16;
    public static boolean creditsShowing = false;
    public static int lastAboutPage = 5;
    public static int aboutLinesPerPage = 10;
    public static int aboutLineHeight = 14;
    public static int aboutTop = 35;
    public static int helpLineHeight = 14;
    public static int helpTop = 30;
    /**
     * Starts false, so playSound does nothing until some code sets it true.
     */
    public static boolean sfxReady;
    /**
     * -1 means the slot is free. playSound, stopSound and soundStateChanged keep it in step with
     * currentSound.
     */
    public static int playingSoundIndex = -1;
    public static Sound currentSound = null;
    /**
     * Either musicPaused being true or soundOn being false blocks every playSound call.
     */
    public static boolean musicPaused = false;
    public static boolean soundOn = true;
    /**
     * Indexed 0 to 9 like soundPriorities, and null until loadSounds runs.
     */
    public static Sound[] sounds;
    // A playing sound is only interrupted by one of equal or higher priority
    public static int[] soundPriorities = {1, 10, 7, 6, 8, 9, 4, 3, 1, 2};

    /**
     * Raw data for sounds[0]. Each table is handed to a Sound in loadSounds and then released.
     */
    private static byte[] menuData = {
            2, 74, 58, 64, 4, 0, 67, 30, -94, -16, 51, 3, 85, 32, -62, -80, 52, 68, -102, -127, -56, 40, -108, 9, -64,
            -85, 16, 106, 4, 32, -94, 80, 39, 2, -80, 45, 3, 12, 73, 40, 16, -126, -116, 64, -84, 11, -64, -52, 13, 48, 0
    };
    private static byte[] engineData = {
            2, 74, 58, 64, 4, 0, -9, 28, -94, 112, 33, 2, -80, 33, 2, -16, 33, 2, -16, 33, 2, -12, 47, 66, -20, 32, -61,
            9, 49, 67, 21, 32, -61, 20, 33, 2, 20, 49, 66, 16, 33, 67, 21, 33, 3, 20, 33, 2, 20, 38, -62, -11, 33, 2,
            -16, 33, 2, -12, 47, 66, -20, 33, 3, 84, 48, -109, 20, 49, 82, 12, 49, 66, 16, 33, 67, 20, 33, 2, 20, 49,
            82, 16, 49, 66, 16, 33, 68, -104, -127, 8, 26, -127, 8, 28, -127, 8, 40, -116, 8, 65, 39, 32, 106, 6, 16, -125,
            16, 33, 4, -107, -127, 8, 24, -127, 8, 26, -127, 8, 27, -127, -88, 24, -127, 100, 32, -76, 8, 65, 36, -40, 89,
            -124, 32, 106, 6, 40, 66, 4, 40, 98, -122, 40, 98, -124, 32, 66, -122, 40, 98, -122, 40, 66, 4, 40, 98, -122,
            40, 98, -124, 32, 66, -122, 40, 98, -122, 32, 65, 4, 32, -94, 52, 39, 66, -80, 32, -62, 112, 32, -62, 53, 33,
            2, 53, 0
    };
    private static byte[] stallData = {
            2, 74, 58, 64, 4, 0, 47, 32, 114, -118, 47, 68, -100, -94, -114, 81, 39, 40, -78, -108, 73, -54, 44, -51, 18,
            114, -121, 40, 114, -121, 40, -125, -108, 0
    };
    private static byte[] ambientData = {
            2, 74, 58, 64, 4, 0, 63, 32, -125, -108, 73, -54, 32, -27, 20, 114, -120, 57, 68, -100, -94, 14, 81, 71, 40,
            -125, -108, 57, 67, -108, 57, 67, -108, 57, 67, -108, 57, 67, -108, 57, 67, -108, 57, 67, -108, 0
    };
    private static byte[] explosionData = {
            2, 74, 58, 64, 4, 0, 23, 28, -125, 84, 73, 42, 26, -94, -119, 80, -83, 12, -48, -47, 0, 0
    };
    private static byte[] victoryData = {
            2, 74, 58, 64, 4, 0, 17, 28, -126, 112, 32, -123, 19, 65, 4, 19, 64, 0
    };
    private static byte[] gunData = {
            2, 74, 58, 64, 4, 0, 73, 32, -94, -44, 41, 66, 84, 35, 66, 116, 73, -54, 40, -75, 18, 106, -118, 41, 66, 116,
            43, 66, 52, 41, 68, -100, -94, -116, 80, -115, 9, -47, 38, 104, 114, -118, 41, 66, -12, 55, 66, -108, 37, 68,
            28, -96, 0
    };
    private static byte[] crashData = {
            2, 74, 58, 64, 4, 0, 43, 32, -94, -108, 39, 66, -76, 35, 66, -108, 73, -54, 25, -94, -120, -47, 37, -24, 114,
            -118, 37, 68, -107, -94, 10, -48, 0
    };
    private static byte[] alarmData = {2, 74, 58, 64, 4, 0, 25, 32, -94, -108, 73, -54, 25, -94, -120, -47, 37, -24, -126, 52, 0
    };
    private static byte[] bombData = {
            2, 74, 58, 64, 4, 0, 19, 24, -93, 116, 55, 67, 116, 55, 67, 116, 65, -70, 0, 0
    };

    public SoundManager() {
        instance = this;
    }

    /**
     * Must run once, after the constructor has set instance, because each table is set to null
     * once its Sound is built.
     */
    public static void loadSounds() {
        sounds = new Sound[10];
        sounds[0] = new Sound(menuData, 1);
        sounds[1] = new Sound(engineData, 1);
        sounds[2] = new Sound(stallData, 1);
        sounds[3] = new Sound(ambientData, 1);
        sounds[4] = new Sound(explosionData, 1);
        sounds[5] = new Sound(victoryData, 1);
        sounds[6] = new Sound(gunData, 1);
        sounds[7] = new Sound(crashData, 1);
        sounds[8] = new Sound(alarmData, 1);
        sounds[9] = new Sound(bombData, 1);

        // Each sound reports its state changes to instance, which soundStateChanged uses to free
        // the slot.
        for (int i = 0; i < 10; ++i) {
            sounds[i].setSoundListener(instance);
        }

        // Releases the tables; only the Sound objects stay in use.
        menuData = null;
        engineData = null;
        stallData = null;
        ambientData = null;
        explosionData = null;
        victoryData = null;
        gunData = null;
        crashData = null;
        alarmData = null;
        bombData = null;
    }

    /**
     * Builds /res/img/<name>.png. Any failure, including a missing file, gives null, so callers
     * must check the result.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(new StringBuffer().append("/res/img/").append(name).append(".png").toString());
        } catch (Exception e) {
            return null;
        }
    }

    public static void playSound(int index) {
        // A request passes only with sfxReady set, music not paused and sound on. Even then, the
        // slot must be free or the playing sound's priority must be no higher. Example: with index
        // 1 (priority 10) playing, playSound(3) (priority 6) is dropped, while with 3 playing,
        // playSound(1) stops it and plays. Equal priorities, such as 0 and 8, replace each other,
        // and a sound can restart itself.
        if (sfxReady && !musicPaused && soundOn && (playingSoundIndex < 0 || soundPriorities[playingSoundIndex] <= soundPriorities[index])) {
            // The slot holds one sound, so the old one is stopped and cleared before the new one
            // takes it.
            stopSound();
            playingSoundIndex = index;
            currentSound = sounds[index];

            try {
                // play(1) plays the sound once. A failure is swallowed, and the slot stays set to
                // this index.
                currentSound.play(1);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * On state 1 of the sound that holds the slot, the slot is freed, so a sound of any priority
     * can play next.
     */
    public final void soundStateChanged(Sound sound, int state) {
        if (state == 1) {
            try {
                // Every sound reaching state 1 is stopped, whether or not it holds the slot.
                sound.stop();
            } catch (Exception e) {
                // ignore
            }

            // An identity check, so a report from an older, replaced sound does not free the slot
            // of the sound now playing.
            if (sound == currentSound) {
                playingSoundIndex = -1;
                currentSound = null;
            }
        }
    }

    /**
     * Always leaves the slot empty, and returns false only when stop() throws. When the index is
     * already -1, the held sound is dropped without being stopped.
     */
    public static boolean stopSound() {
        if (currentSound == null) {
            playingSoundIndex = -1;
            return true;
        } else if (playingSoundIndex < 0) {
            currentSound = null;
            return true;
        } else {
            try {
                currentSound.stop();
            } catch (Exception e) {
                playingSoundIndex = -1;
                currentSound = null;
                return false;
            }

            playingSoundIndex = -1;
            currentSound = null;
            return true;
        }
    }

    /**
     * Set by the constructor. loadSounds gives it to every Sound as listener, so the constructor
     * has to run before loadSounds for soundStateChanged to free the slot.
     */
    public static SoundManager instance;
    public static final String[] shipNames = new String[]{
            "T-REX \u6218\u673a", "CYCLOPS \u5821\u5792", "NIEUPORT \u6218\u673a", "AMF-2 \u6218\u673a", "NEXUS \u822a\u6bcd"
    };
    public static final String[] pilotNames = new String[]{
            "\u72ec\u884c\u8005", "\u51b0\u96ea\u98ce\u66b4"
    };
    public static final String[] menuItems = new String[]{
            "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u8bbe\u7f6e", "\u6392\u884c\u699c", "\u5173\u4e8e", "\u9000\u51fa"
    };
    public static final String[] aboutTexts = new String[]{
            "\u7248\u672c\uff1a1.0.0", "BulidNO.1", "\u8bed\u8a00\uff1a\u7b80\u4f53\u4e2d\u6587", "\u8be6\u60c5\uff1a",
            "www.studio.example", "\u5ba2\u6237\u670d\u52a1\uff1a", "\u8bf7\u53d1\u4fe1\u81f3\uff1a", "cs@studio.example", "\u6216\u81f4\u7535\uff1a",
            "000-00000000", "\u58ee\u5fd7\u51cc\u4e91II ", "COPYRIGHT 2004", "EXAMPLE FILMS.", "ALL RIGHTS RESERVED.", "PUBLISHED BY",
            "ACME GAMES LTD", "DEVELOPED BY", "ACME GAMES", "", "", "\u5f00 \u53d1 \u4eba \u5458:", " \u5236 \u4f5c \u4eba", "HAN, DA-EUN",
            " \u6e38 \u620f \u7b56 \u5212", "YOON, SE-RA", " \u7f8e \u672f", "YOON, SE-RA", "BAEK, TAE-HO", " \u97f3 \u4e50", "RYU, CHAN-WOO", "",
            " \u7f16 \u8f91 \u5668 \u7a0b \u5e8f", " \u5f15 \u64ce \u7a0b \u5e8f", "SONG, MIN-HO", " \u811a \u672c \u8bbe \u8ba1", "OH, GEON-WOO",
            " \u6d4b \u8bd5", "LIM, DO-YUN", "CHA, YE-JIN", "", "", "\u79fb \u690d \u4eba \u5458:", " \u5236 \u4f5c \u4eba", "\u674e  \u660e  \u534e",
            "\u6e38 \u620f \u7b56 \u5212", " \u5218 \u4f1f \u5f3a", " \u7f8e    \u672f", " \u5468      \u78ca", " \u7a0b    \u5e8f", " \u5b59     \u519b", "",
            " \u6280 \u672f \u652f \u6301", "\u5434 \u6d0b,\u90d1 \u6770 \u6d9b", " \u6d4b     \u8bd5", "\u6797 \u8d85,\u4f55 \u5e73 \u6ce2", "\u9ad8 \u5b87,\u9a6c \u6d69",
            "", "", "", "", ""
    };
    public static final String[] creditNames = new String[]{
            "\u5f00\u53d1\u4eba\u5458:", "\u5236 \u4f5c \u4eba", "HAN, DA-EUN", "\u6e38 \u620f \u7b56 \u5212", "YOON, SE-RA",
            "\u7f8e \u672f", "YOON, SE-RA", "BAEK, TAE-HO", "\u97f3 \u4e50", "RYU, CHAN-WOO", "\u7f16 \u8f91 \u5668 \u7a0b \u5e8f",
            "\u5f15 \u64ce \u7a0b \u5e8f", "SONG, MIN-HO", "\u811a \u672c \u8bbe \u8ba1", "OH, GEON-WOO", "\u6d4b \u8bd5", "LIM, DO-YUN",
            "CHA, YE-JIN", "\u79fb \u690d \u4eba \u5458:", "\u5236 \u4f5c \u4eba", "\u674e \u660e \u534e", "\u6e38 \u620f \u7b56 \u5212", "\u5218\u4f1f\u5f3a",
            " \u7f8e    \u672f", "\u5468      \u78ca", " \u7a0b    \u5e8f", "\u5b59      \u519b", " \u6280 \u672f \u652f \u6301", "\u5434 \u6d0b,\u90d1 \u6770 \u6d9b",
            " \u6d4b     \u8bd5", "\u6797\u8d85,\u4f55\u5e73\u6ce2", "\u9ad8\u5b87,\u9a6c\u6d69"
    };
    public static final String[] helpTexts = new String[]{
            "\u6218\u673a\u79fb\u52a8", "\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e2\uff0c4\uff0c6\uff0c8", "\u5f00\u706b", "\u5f53\u81ea\u52a8\u653b\u51fb\u9009\u9879\u4e3a\u5173\u95ed\u65f6", "\u65b9\u5411\u952e\u7684\u4e2d\u952e\u6216\u6570\u5b57\u952e5",
            "\u7279\u6b8a\u6b66\u5668", "\u6570\u5b57\u952e7", "\u6e38\u620f\u6682\u505c", "\u5de6\u8f6f\u952e", "\u5f53\u4f60\u88ab\u51fb\u4e2d\uff0c\u6216\u4e0e\u654c\u673a\u76f8\u649e", "\u65f6\u71c3\u6599\u4f1a\u51cf\u5c11\u3002", "\u5f53\u71c3\u6599\u5c11\u4e8e20%\u65f6\uff0c\u71c3\u6599\u663e",
            "\u793a\u4f1a\u53d8\u7ea2\u5e76\u95ea\u70c1\u3002", "", "    \u7528\u6765\u589e\u52a0\u71c3\u6599\u3002", "", "    \u6bcf\u5173\u7ed3\u675f\u540e\u53ef\u7528\u6765", "    \u8d2d\u4e70\u6b66\u5668\uff0c\u71c3\u6599\u3002"
    };
}
