/*
 * Parses the shipped grid, sprite, frame and level files into the test's arrays before each test,
 * then checks their contents and runs DataLoader as an engine on tiny or shipped missions. Each
 * engine test parses a script, then calls load, reset and setupScene in that order, and advances
 * time with frames. A Recorder stands in for the game, so its counters show what the engine
 * reported. Where a test plays twice on one Recorder, its counts add up across both plays.
 */
package galdalio.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;

/** The loaders' rules on the shipped data, and the engine's rules on small missions. */
public class DataLoaderTest {
    Level[] defs = new Level[60];
    ClippedSprite[] images = new ClippedSprite[65];
    Frame paths = new Frame();
    Grid[] grids;
    ScriptData script = new ScriptData();
    Recorder handler = new Recorder();
    DataLoader engine = new DataLoader(handler);

    /** Counts what the engine tells the game. */
    static final class Recorder implements InputHandler {
        int[] selected = new int[60];
        int[] effects = new int[21];
        /**
         * fuel and ammo start at -1 so that a test can tell a setter that was never called from
         * one called with 0.
         */
        int appeared, destroyed, medals, points, fuel = -1, ammo = -1, cleared, over;

        public void signal(int id) { selected[id]++; }
        public void spawnEffect(int type, int x, int y) { effects[type]++; }
        public void addHits(int n) { destroyed += n; }
        public void addMedal(int n) { medals += n; }
        public void addTargets(int n) { appeared += n; }
        public void addScore(int n) { points += n; }
        public void gameOver() { over++; }
        public void setSpecialAmmo(int n) { ammo = n; }
        public void setFuel(int n) { fuel = n; }
        public void stageCleared() { cleared++; }
    }

    static byte[] resource(String name) throws Exception {
        InputStream in = DataLoaderTest.class.getResourceAsStream("/res/scriptdata/" + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Before
    public void loadShippedData() throws Exception {
        grids = DataLoader.parseGrids(resource("galdalio.bg"), 0, null);
        DataLoader.parseSprites(images, resource("galdalio.sr"), 0, null, false);
        DataLoader.parseFrames(paths, resource("galdalio.sp"), 0, null);
        DataLoader.parseLevels(defs, resource("galdalio.so"), 0, null);
        // The script's two buffers are made before any parse; tests read next's writePos and
        // values after parseScript.
        script.next = new Buffer(28);
        script.owner = new Buffer(68);
        engine.setScreenSize(176, 208);
    }

    @Test
    public void shippedDataFillsEverySlotAndEveryMissionParses() throws Exception {
        assertEquals(5, grids.length);
        for (int i = 0; i < 65; i++) {
            assertNotNull(images[i].name);
        }
        for (int i = 0; i < 10; i++) {
            assertImageShips(defs[i].imageIndex);
        }
        for (int i = 0; i < 60; i++) {
            assertTrue(defs[i].bounds.length > 0);
            for (int g = 0; g < defs[i].groupCount; g++) {
                // Group types stay below 60, the length of defs and of Recorder.selected.
                assertTrue(defs[i].groups[g].type < 60);
            }
        }
        assertEquals(4, defs[4].boundsCount);
        assertTrue(defs[8].boundsCount >= 3);
        for (int level = 1; level <= 5; level++) {
            // The missions are galdalio.ss1 to ss5. Every value written into script.next must be
            // an image slot whose file ships.
            DataLoader.parseScript(script, resource("galdalio.ss" + level));
            assertTrue(script.count > 10);
            assertTrue(script.next.writePos > 0);
            for (int i = 0; i < script.next.writePos; i++) {
                assertImageShips(script.next.values[i]);
            }
        }
    }

    /**
     * The image that GameCanvas loads for a slot ships, and so does its alternate where the slot's
     * first definition has guns.
     */
    private void assertImageShips(int slot) {
        // Because of the return, only the first definition that uses the slot decides whether the
        // op- image is needed; a slot that no definition uses needs only its plain image.
        assertNotNull(DataLoaderTest.class.getResource("/res/img/" + images[slot].name + ".png"));
        for (int j = 0; j < 60; j++) {
            if (defs[j].imageIndex == slot) {
                if (defs[j].groupCount > 0) {
                    assertNotNull(DataLoaderTest.class.getResource("/res/img/op-" + images[slot].name + ".png"));
                }
                return;
            }
        }
    }

    @Test
    public void textFormatTakesCommentsHexAndLongPaths() {
        // Text after # is skipped, and a 0x value is read as hex.
        Grid[] g = DataLoader.parseGrids("1 # one grid\n1 1 8 8 0xff00ff".getBytes(), 0, null);
        assertEquals(0xff00ff, g[0].cells[0][0]);
        Frame f = new Frame();
        StringBuffer many = new StringBuffer("2 1 300");
        for (int i = 0; i < 300; i++) {
            many.append(" ").append(i).append(" 0");
        }
        many.append(" 5 1 7 8");
        DataLoader.parseFrames(f, many.toString().getBytes(), 0, null);
        // The second path's start index is stored big-endian in bytes 2 and 3. After the 300 pairs
        // before it, the start is 301, beyond one byte: (1 << 8) | 45 = 301.
        int start = ((f.data[2] & 0xff) << 8) | (f.data[3] & 0xff);
        assertEquals(301, start);
        assertEquals(7, f.xs[start + 1]);
        assertEquals(5, f.ys[start]);
    }

    @Test
    public void randomBetweenIncludesBothEnds() {
        // v + 1 maps -1..1 onto indexes 0..2, so in 1000 draws all three values, both ends
        // included, must appear.
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 1000; i++) {
            int v = DataLoader.randomBetween(-1, 1);
            assertTrue(v >= -1 && v <= 1);
            seen[v + 1] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    private ObjectState mount(int period, int delay, int flash) {
        ObjectState m = new ObjectState();
        m.setup(defs[1], 13, -10, period, delay, 0, flash, false, false);
        return m;
    }

    private void play(String events, ObjectState mount, int fuel) {
        // Each event list gets the same fixed prefix. The engine is then loaded, reset and given
        // defs[0] with the single mount.
        DataLoader.parseScript(script, ("0 1 0 " + events).getBytes());
        engine.load(script, images, grids, defs, paths);
        engine.reset();
        engine.setupScene(defs[0], new ObjectState[] {mount}, true, 1, 1, fuel, true);
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            engine.beginFrame();
            engine.endFrame();
        }
    }

    @Test
    public void mountsFireOnTheirPeriodAfterTheirDelayWhileFireIsOn() {
        play("", mount(3, 2, 10), 100);
        frames(6);
        assertEquals(0, handler.selected[10]);
        engine.holdKey(8);
        frames(6);
        assertEquals(2, handler.selected[10]);
        engine.releaseKey(-100);
        frames(6);
        assertEquals(2, handler.selected[10]);
        engine.autoFire = true;
        frames(3);
        assertEquals(3, handler.selected[10]);
    }

    @Test
    public void collisionsCostFuelUnlessInvincibleAndAnEmptyTankEndsTheGame() {
        // A fighter flies straight down onto the plane, which starts at (73, 156).
        play("1 12 0 73 100 10 0  1 12 0 73 60 10 0", mount(100, 100, -1), 15);
        // While invincible, the first fighter's collision raises signal 58 but never calls
        // setFuel, so fuel stays -1.
        engine.invincible = true;
        frames(30);
        assertEquals(-1, handler.fuel);
        assertEquals(1, handler.selected[58]);
        engine.invincible = false;
        // Without invincibility, the second fighter's hit takes fuel from 15 to 5, a cost of 10.
        frames(40);
        assertEquals(5, handler.fuel);
        // A fresh play with 10 fuel: one hit empties the tank and shows effect 5. Signal 31 comes
        // within 10 more frames, but gameOver only after a further 30.
        play("1 12 0 73 100 10 0", mount(100, 100, -1), 10);
        frames(30);
        assertEquals(0, handler.fuel);
        assertEquals(1, handler.effects[5]);
        assertEquals(1, handler.selected[53]);
        frames(10);
        assertEquals(1, handler.selected[31]);
        assertEquals(0, handler.over);
        frames(30);
        assertEquals(1, handler.over);
    }

    @Test
    public void destroyedTargetsScoreAndDropItemsThatThePlaneCollects() {
        // This is set before play and still holds after its reset, since no key is held and the
        // mounts must shoot both fighters.
        engine.autoFire = true;
        // Two fighters hover above the plane; one leaves a medal, the other fuel.
        play("1 12 6 73 40 10 1  40 12 6 73 40 10 2", mount(2, 0, -1), 50);
        frames(200);
        assertEquals(2, handler.appeared);
        assertEquals(2, handler.destroyed);
        assertEquals(2 * defs[12].score, handler.points);
        assertEquals(1, handler.medals);
        // The fuel item adds 20, taking fuel from 50 to 70.
        assertEquals(70, handler.fuel);
    }

    @Test
    public void specialWeaponSpendsAmmoAndHitsWhatIsOnScreen() {
        play("1 16 6 70 20 10 0", mount(100, 100, -1), 100);
        frames(30);
        // Key 55 uses the special weapon at once, without a frame: ammo drops to 0 and the fighter
        // on screen is destroyed. A second press right after brings no second use.
        engine.holdKey(55);
        assertEquals(0, handler.ammo);
        assertEquals(1, handler.selected[50]);
        assertEquals(1, handler.destroyed);
        engine.holdKey(55);
        assertEquals(1, handler.selected[50]);
    }

    @Test
    public void everyShippedMissionCanBeClearedAndLost() throws Exception {
        // The same two mounts, the second moved to x 20, serve every mission.
        ObjectState[] mounts = {mount(2, 0, 10), mount(2, 1, -1)};
        mounts[1].x = 20;
        for (int level = 1; level <= 5; level++) {
            // A new Recorder and engine for each mission keep its counts apart from the last
            // mission's.
            handler = new Recorder();
            engine = new DataLoader(handler);
            engine.setScreenSize(176, 208);
            DataLoader.parseScript(script, resource("galdalio.ss" + level));
            engine.load(script, images, grids, defs, paths);
            engine.autoFire = true;
            engine.invincible = true;
            engine.reset();
            engine.setupScene(defs[0], mounts, true, 2, 1, 100, true);
            // Invincible with autoFire, 5000 frames must clear the mission exactly once and show
            // effect 9 once.
            frames(5000);
            assertEquals("mission " + level, 1, handler.cleared);
            assertEquals(1, handler.effects[9]);
            engine.invincible = false;
            // reset and setupScene on the same engine replay the mission; without invincibility it
            // must end in one gameOver.
            engine.reset();
            engine.setupScene(defs[0], mounts, true, 2, 1, 100, true);
            frames(5000);
            assertEquals("mission " + level, 1, handler.over);
        }
    }
}
