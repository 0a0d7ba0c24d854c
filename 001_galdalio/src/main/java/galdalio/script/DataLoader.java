package galdalio.script;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Loads the game data and plays a mission. The data files are plain text: numbers and names
 * separated by white space, with '#' starting a comment that runs to the end of the line.
 *
 * The engine is stepped once per 100 ms frame by beginFrame and endFrame, and tells its handler
 * what happens.
 */
public final class DataLoader {
    private static final Random random = new Random();

    // Kinds of scene objects.
    static final int targetKind = 0;
    static final int bossKind = 1;
    static final int shotKind = 2;
    static final int enemyShotKind = 3;

    // Drops of a destroyed target: bounds[0] of the item definition is the medal, bounds[2] fuel.
    private static final int medalDrop = 1;
    private static final int fuelDrop = 2;

    private static final int planeSpeed = 4;
    private static final int collisionCost = 10;
    private static final int fuelItem = 20;
    private static final int maxThings = 120;
    private static final int maxItems = 16;

    public boolean autoFire;
    public boolean invincible;
    /** Index of the first scene object above the ground layers, set by clearFrame. */
    public int phase;

    private final InputHandler handler;
    private int screenWidth;
    private int screenHeight;

    private ScriptData script;
    private ClippedSprite[] images;
    private Grid[] grids;
    private Level[] defs;
    private Frame paths;

    private Grid grid;
    private int scrollSpeed;
    private int scroll;
    private int frameCount;
    private int scriptPos;
    private int eventsLeft;
    private int nextEventFrame;
    private int[] pendingBoss;
    private int bossTimer;

    private Level plane;
    private ObjectState[] mounts;
    private int mountCount;
    private int planeLeft;
    private int planeTop;
    private int bank;
    private int specialAmmo;
    private int fuel;
    private int keys;
    private int fireTick;
    private int hitBlink;
    private boolean crashed;
    private int crashTimer;
    private int clearTimer;

    private final Thing[] things = new Thing[maxThings];
    private int thingCount;
    private final int[] itemX = new int[maxItems];
    private final int[] itemY = new int[maxItems];
    private final int[] itemKind = new int[maxItems];
    private int itemCount;

    public DataLoader(InputHandler handler) {
        this.handler = handler;
        for (int i = 0; i < maxThings; i++) {
            things[i] = new Thing();
        }
    }

    /** Returns a whole number from min to max, both included. */
    public static int randomBetween(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    /**
     * Backgrounds: their count, then for each grid its columns, rows, cell width and height, and
     * one colour (0xRRGGBB) per cell, row by row.
     */
    public static Grid[] parseGrids(byte[] data, int offset, Object unused) {
        Reader in = new Reader(data, offset);
        Grid[] result = new Grid[in.nextInt()];
        for (int i = 0; i < result.length; i++) {
            Grid g = new Grid();
            g.cols = in.nextInt();
            g.rows = in.nextInt();
            g.cellWidth = in.nextInt();
            g.cellHeight = in.nextInt();
            g.cells = new int[g.rows][g.cols];
            for (int r = 0; r < g.rows; r++) {
                for (int c = 0; c < g.cols; c++) {
                    g.cells[r][c] = in.nextInt();
                }
            }
            result[i] = g;
        }
        return result;
    }

    /**
     * Sprite images: their count, then one name each; every slot of out gets its name. The images
     * are loaded later by name, so preload is not used: every caller passes false.
     */
    public static void parseSprites(ClippedSprite[] out, byte[] data, int offset, Object unused, boolean preload) {
        Reader in = new Reader(data, offset);
        int count = in.nextInt();
        for (int i = 0; i < count; i++) {
            out[i] = new ClippedSprite();
            out[i].name = in.nextWord();
        }
    }

    /**
     * Paths: their count, then for each its speed in pixels per frame, its number of points and
     * the points (x y). Frame.data holds each path's start in xs and ys as two bytes; at the start
     * xs holds the number of points and ys the speed, and the points follow.
     */
    public static void parseFrames(Frame out, byte[] data, int offset, Object unused) {
        Reader in = new Reader(data, offset);
        out.count = in.nextInt();
        out.data = new byte[out.count * 2];
        // Every entry is two numbers of the text, so the data's length in bytes is room enough.
        int[] xs = new int[data.length];
        int[] ys = new int[data.length];
        int size = 0;
        for (int p = 0; p < out.count; p++) {
            int speed = in.nextInt();
            int points = in.nextInt();
            out.data[p * 2] = (byte) (size >> 8);
            out.data[p * 2 + 1] = (byte) size;
            xs[size] = points;
            ys[size] = speed;
            size++;
            for (int k = 0; k < points; k++) {
                xs[size] = in.nextInt();
                ys[size] = in.nextInt();
                size++;
            }
        }
        out.xs = xs;
        out.ys = ys;
    }

    /**
     * Definitions, one for each slot of out: the sprite image, points for destroying it (score),
     * hit points or, for a shot, its power, the fire period in frames (0 for none), the frames
     * (anchor x, anchor y, width, height each) and the guns (groups: shot definition, x and y
     * speed each; both speeds 0 aims at the plane). A definition with guns also has an alternate
     * image, shown when it is hit.
     */
    public static void parseLevels(Level[] out, byte[] data, int offset, Object unused) {
        Reader in = new Reader(data, offset);
        int count = in.nextInt();
        for (int i = 0; i < count; i++) {
            Level d = new Level();
            d.imageIndex = in.nextInt();
            d.score = in.nextInt();
            d.hitPoints = in.nextInt();
            d.firePeriod = in.nextInt();
            d.boundsCount = in.nextInt();
            d.bounds = new Bounds[d.boundsCount];
            for (int b = 0; b < d.boundsCount; b++) {
                Bounds bounds = new Bounds();
                bounds.anchorX = in.nextInt();
                bounds.anchorY = in.nextInt();
                bounds.width = in.nextInt();
                bounds.height = in.nextInt();
                d.bounds[b] = bounds;
            }
            d.groupCount = in.nextInt();
            d.groups = new Vec3[d.groupCount];
            for (int g = 0; g < d.groupCount; g++) {
                Vec3 gun = new Vec3();
                gun.type = in.nextInt();
                gun.from = in.nextInt();
                gun.to = in.nextInt();
                d.groups[g] = gun;
            }
            out[i] = d;
        }
    }

    /**
     * A mission: the background grid and its scroll speed, the sprite images it uses (their count
     * and indices, put in script.next), then its events in order of time, seven numbers each:
     * frame, definition, path (-1 for a ground target that scrolls with the background), x, y,
     * layer, and drop (0 none, 1 medal, 2 fuel, 9 the boss, announced by the warning banner).
     */
    public static void parseScript(ScriptData script, byte[] data) {
        Reader in = new Reader(data, 0);
        in.nextInt();
        in.nextInt();
        int images = in.nextInt();
        script.next.writePos = 0;
        script.next.readPos = 0;
        for (int i = 0; i < images; i++) {
            script.next.values[script.next.writePos++] = in.nextInt();
        }
        script.data = data;
        script.length = data.length;
        script.offset = in.pos;
        int numbers = 0;
        while (in.hasMore()) {
            in.nextInt();
            numbers++;
        }
        script.count = numbers / 7;
    }

    public final void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /** Forgets the scene: no plane, no objects, no mission running. */
    public final void clearState() {
        plane = null;
        thingCount = 0;
        itemCount = 0;
        keys = 0;
        pendingBoss = null;
        eventsLeft = 0;
    }

    public final void load(ScriptData script, ClippedSprite[] images, Grid[] grids, Level[] defs, Frame paths) {
        this.script = script;
        this.images = images;
        this.grids = grids;
        this.defs = defs;
        this.paths = paths;
    }

    /** Starts the loaded mission from its first event. */
    public final void reset() {
        Reader in = new Reader(script.data, 0);
        grid = grids[in.nextInt()];
        scrollSpeed = in.nextInt();
        scriptPos = script.offset;
        eventsLeft = script.count;
        readEventFrame();
        scroll = 0;
        frameCount = 0;
        thingCount = 0;
        itemCount = 0;
        pendingBoss = null;
        crashed = false;
        crashTimer = -1;
        clearTimer = -1;
    }

    /**
     * Puts the plane in the scene with its mounts, each an ObjectState: x and y from the plane's
     * corner, the fire period (originX) and start delay (originY), the shot (level, and its motion
     * in definition), the muzzle flash (frame, -1 for none), and visible for a shot that homes on
     * the nearest target. newScene also puts the plane back at the start.
     */
    public final void setupScene(Level plane, ObjectState[] mounts, boolean soloPlane, int mountCount, int specialAmmo, int fuel, boolean newScene) {
        this.plane = plane;
        this.mounts = mounts;
        this.mountCount = mountCount;
        this.specialAmmo = specialAmmo;
        this.fuel = fuel;
        if (newScene) {
            planeLeft = (screenWidth - plane.bounds[2].width) / 2;
            planeTop = screenHeight - plane.bounds[2].height - 24;
            keys = 0;
            fireTick = 0;
            hitBlink = 0;
        }
    }

    /** GameCanvas forwards Canvas game actions, and the raw code of key '7' for the special weapon. */
    public final void holdKey(int key) {
        if (key == Canvas.KEY_NUM7) {
            fireSpecial();
        } else {
            keys |= 1 << key;
        }
    }

    public final void releaseKey(int key) {
        if (key == -100) {
            keys = 0;
        } else if (key != Canvas.KEY_NUM7) {
            keys &= ~(1 << key);
        }
    }

    private boolean held(int action) {
        return (keys & (1 << action)) != 0;
    }

    /** Moves the world on by one frame. */
    public final void beginFrame() {
        if (plane == null) {
            return;
        }
        frameCount++;
        scroll += scrollSpeed;
        runScript();
        movePlane();
        fireMounts();
        for (int i = 0; i < thingCount; i++) {
            move(things[i]);
        }
        moveItems();
        collide();
    }

    /** Removes what is gone and runs the crash and stage-clear sequences. */
    public final void endFrame() {
        if (plane == null) {
            return;
        }
        int kept = 0;
        for (int i = 0; i < thingCount; i++) {
            Thing t = things[i];
            if (!t.dead) {
                things[i] = things[kept];
                things[kept++] = t;
            }
        }
        thingCount = kept;
        if (hitBlink > 0) {
            hitBlink--;
        }
        if (crashTimer >= 0) {
            crashTimer++;
            if (crashTimer == 10) {
                handler.signal(31);
            } else if (crashTimer == 40) {
                crashTimer = -1;
                handler.gameOver();
            }
        } else if (clearTimer >= 0) {
            clearTimer++;
            if (clearTimer == 30) {
                clearTimer = -1;
                handler.stageCleared();
            }
        }
    }

    private void readEventFrame() {
        if (eventsLeft > 0) {
            Reader in = new Reader(script.data, scriptPos);
            nextEventFrame = in.nextInt();
        }
    }

    private void runScript() {
        while (eventsLeft > 0 && frameCount >= nextEventFrame) {
            Reader in = new Reader(script.data, scriptPos);
            int[] event = new int[7];
            for (int i = 0; i < 7; i++) {
                event[i] = in.nextInt();
            }
            scriptPos = in.pos;
            eventsLeft--;
            readEventFrame();
            if (event[6] == 9) {
                pendingBoss = event;
                bossTimer = 22;
                handler.spawnEffect(9, 0, 0);
            } else {
                spawnTarget(event, targetKind);
            }
        }
        if (pendingBoss != null && --bossTimer <= 0) {
            spawnTarget(pendingBoss, bossKind);
            pendingBoss = null;
        }
    }

    private void spawnTarget(int[] event, int kind) {
        Thing t = add(defs[event[1]], kind, event[5], event[3], event[4]);
        if (t == null) {
            return;
        }
        t.hp = t.def.hitPoints;
        t.path = event[2];
        t.originX = event[3];
        t.originY = event[4];
        t.drop = event[6];
        handler.addTargets(1);
    }

    /** Adds an object at (x, y) in pixels, kept in order of layer; null when the scene is full. */
    private Thing add(Level def, int kind, int layer, int x, int y) {
        if (thingCount >= maxThings) {
            return null;
        }
        int at = thingCount;
        Thing t = things[at];
        while (at > 0 && things[at - 1].layer > layer) {
            things[at] = things[at - 1];
            at--;
        }
        things[at] = t;
        thingCount++;
        t.def = def;
        t.kind = kind;
        t.layer = layer;
        t.x = x << 4;
        t.y = y << 4;
        t.vx = 0;
        t.vy = 0;
        t.hp = 1;
        t.path = -1;
        t.point = 1;
        t.age = 0;
        t.flash = 0;
        t.homing = false;
        t.dead = false;
        return t;
    }

    private void movePlane() {
        if (crashed) {
            return;
        }
        Bounds size = plane.bounds[2];
        if (held(Canvas.LEFT)) {
            planeLeft = Math.max(0, planeLeft - planeSpeed);
        }
        if (held(Canvas.RIGHT)) {
            planeLeft = Math.min(screenWidth - size.width, planeLeft + planeSpeed);
        }
        if (held(Canvas.UP)) {
            planeTop = Math.max(0, planeTop - planeSpeed);
        }
        if (held(Canvas.DOWN)) {
            planeTop = Math.min(screenHeight - size.height, planeTop + planeSpeed);
        }
    }

    /** Each mount fires on its period once its start delay has passed, while fire is on. */
    private void fireMounts() {
        if (crashed || clearTimer >= 0 || !(autoFire || held(Canvas.FIRE))) {
            fireTick = 0;
            return;
        }
        for (int i = 0; i < mountCount; i++) {
            ObjectState mount = mounts[i];
            int t = fireTick - mount.originY;
            if (t < 0 || t % mount.originX != 0) {
                continue;
            }
            Thing shot = add(mount.level, shotKind, 11, planeLeft + mount.x, planeTop + mount.y);
            if (shot == null) {
                break;
            }
            shot.vx = mount.definition.from << 4;
            shot.vy = mount.definition.to << 4;
            shot.hp = mount.level.hitPoints;
            shot.homing = mount.visible;
            if (mount.frame >= 0) {
                handler.signal(mount.frame);
                handler.signal(54);
            }
        }
        fireTick++;
    }

    private void fireSpecial() {
        if (plane == null || crashed || clearTimer >= 0 || specialAmmo <= 0) {
            return;
        }
        specialAmmo--;
        handler.setSpecialAmmo(specialAmmo);
        handler.signal(50);
        for (int i = 0; i < thingCount; i++) {
            Thing t = things[i];
            if (t.kind == enemyShotKind) {
                t.dead = true;
            } else if (isTarget(t) && onScreen(t)) {
                handler.spawnEffect(2, centreX(t), centreY(t));
                damage(t, 30);
            }
        }
    }

    private void move(Thing t) {
        t.age++;
        if (t.flash > 0) {
            t.flash--;
        }
        if (isTarget(t)) {
            if (t.path < 0) {
                t.y += scrollSpeed << 4;
                if ((t.y >> 4) > screenHeight + 8) {
                    t.dead = true;
                }
            } else {
                followPath(t);
            }
            if (t.def.firePeriod > 0 && t.age % t.def.firePeriod == 0 && onScreen(t) && !crashed && clearTimer < 0) {
                fireGuns(t);
            }
            return;
        }
        if (t.homing) {
            Thing aim = nearestTarget(t);
            if (aim != null) {
                t.vx += (centreX(aim) << 4) > t.x ? 8 : -8;
                t.vx = Math.max(-48, Math.min(48, t.vx));
            }
        }
        t.x += t.vx;
        t.y += t.vy;
        if (!onScreen(t)) {
            t.dead = true;
        }
    }

    /**
     * Targets head for the points of their path in turn and leave at its end; a boss goes round
     * its path from its second point for ever.
     */
    private void followPath(Thing t) {
        int start = ((paths.data[t.path * 2] & 0xff) << 8) | (paths.data[t.path * 2 + 1] & 0xff);
        int points = paths.xs[start];
        int speed = paths.ys[start] << 4;
        if (t.point > points) {
            if (t.kind == bossKind) {
                t.point = 2;
            } else {
                t.dead = true;
                return;
            }
        }
        int dx = ((t.originX + paths.xs[start + t.point]) << 4) - t.x;
        int dy = ((t.originY + paths.ys[start + t.point]) << 4) - t.y;
        int distance = (int) Math.sqrt((double) dx * dx + (double) dy * dy);
        if (distance <= speed) {
            t.x += dx;
            t.y += dy;
            t.point++;
        } else {
            t.x += dx * speed / distance;
            t.y += dy * speed / distance;
        }
    }

    private void fireGuns(Thing t) {
        for (int g = 0; g < t.def.groupCount; g++) {
            Vec3 gun = t.def.groups[g];
            Level shotDef = defs[gun.type];
            Bounds size = shotDef.bounds[0];
            Thing shot = add(shotDef, enemyShotKind, 13, centreX(t) - size.width / 2, centreY(t) - size.height / 2);
            if (shot == null) {
                return;
            }
            shot.hp = shotDef.hitPoints;
            if (gun.from == 0 && gun.to == 0) {
                int dx = (planeX() - centreX(t)) << 4;
                int dy = ((planeTop + plane.bounds[2].height / 2) - centreY(t)) << 4;
                int distance = Math.max(1, (int) Math.sqrt((double) dx * dx + (double) dy * dy));
                shot.vx = dx * 48 / distance;
                shot.vy = dy * 48 / distance;
            } else {
                shot.vx = gun.from << 4;
                shot.vy = gun.to << 4;
            }
        }
    }

    private void moveItems() {
        for (int i = 0; i < itemCount; i++) {
            itemY[i]++;
            Bounds item = defs[8].bounds[itemKind[i] == medalDrop ? 0 : 2];
            boolean taken = !crashed && overlap(itemX[i], itemY[i], item.width, item.height,
                    planeLeft, planeTop, plane.bounds[2].width, plane.bounds[2].height);
            if (taken) {
                if (itemKind[i] == medalDrop) {
                    handler.addMedal(1);
                } else {
                    fuel = Math.min(100, fuel + fuelItem);
                    handler.setFuel(fuel);
                }
                handler.signal(57);
            }
            if (taken || itemY[i] > screenHeight) {
                itemCount--;
                itemX[i] = itemX[itemCount];
                itemY[i] = itemY[itemCount];
                itemKind[i] = itemKind[itemCount];
                i--;
            }
        }
    }

    private void collide() {
        Bounds body = plane.bounds[2];
        for (int i = 0; i < thingCount; i++) {
            Thing t = things[i];
            if (t.dead) {
                continue;
            }
            if (t.kind == shotKind) {
                for (int j = 0; j < thingCount; j++) {
                    Thing target = things[j];
                    if (!target.dead && isTarget(target) && touches(t, target)) {
                        t.dead = true;
                        handler.spawnEffect(0, t.x >> 4, t.y >> 4);
                        damage(target, t.hp);
                        break;
                    }
                }
            } else if (!crashed && clearTimer < 0 && (t.kind == enemyShotKind || isTarget(t) && t.path >= 0)
                    && overlap(t.x >> 4, t.y >> 4, t.def.bounds[0].width, t.def.bounds[0].height,
                    planeLeft, planeTop, body.width, body.height)) {
                if (t.kind == enemyShotKind) {
                    t.dead = true;
                    hitPlane(t.hp);
                } else if (hitBlink == 0) {
                    damage(t, collisionCost);
                    hitPlane(collisionCost);
                }
            }
        }
    }

    /** A hit costs fuel unless invincible; with no fuel left the plane crashes. */
    private void hitPlane(int cost) {
        if (hitBlink > 0) {
            return;
        }
        hitBlink = 10;
        handler.signal(58);
        if (invincible) {
            return;
        }
        fuel = Math.max(0, fuel - cost);
        handler.setFuel(fuel);
        if (fuel == 0) {
            crashed = true;
            crashTimer = 0;
            keys = 0;
            handler.spawnEffect(5, planeX(), planeTop + plane.bounds[2].height / 2);
            handler.signal(53);
        }
    }

    private void damage(Thing t, int power) {
        t.hp -= power;
        t.flash = 1;
        if (t.hp > 0) {
            return;
        }
        t.dead = true;
        handler.addHits(1);
        handler.addScore(t.def.score);
        int x = centreX(t);
        int y = centreY(t);
        if (t.kind == bossKind) {
            handler.spawnEffect(4, x, y);
            handler.signal(51);
            clearTimer = 0;
            for (int i = 0; i < thingCount; i++) {
                if (things[i].kind == enemyShotKind) {
                    things[i].dead = true;
                }
            }
            return;
        }
        handler.spawnEffect(t.path < 0 ? 2 : 1, x, y);
        handler.signal(51);
        if ((t.drop == medalDrop || t.drop == fuelDrop) && itemCount < maxItems) {
            Bounds item = defs[8].bounds[t.drop == medalDrop ? 0 : 2];
            itemX[itemCount] = x - item.width / 2;
            itemY[itemCount] = y - item.height / 2;
            itemKind[itemCount] = t.drop;
            itemCount++;
        }
    }

    private Thing nearestTarget(Thing from) {
        Thing best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < thingCount; i++) {
            Thing t = things[i];
            if (!t.dead && isTarget(t) && onScreen(t)) {
                int distance = Math.abs(t.x - from.x) + Math.abs(t.y - from.y);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = t;
                }
            }
        }
        return best;
    }

    private static boolean isTarget(Thing t) {
        return t.kind == targetKind || t.kind == bossKind;
    }

    private boolean onScreen(Thing t) {
        Bounds size = t.def.bounds[0];
        int x = t.x >> 4;
        int y = t.y >> 4;
        return x + size.width > 0 && x < screenWidth && y + size.height > 0 && y < screenHeight;
    }

    private static boolean touches(Thing a, Thing b) {
        return overlap(a.x >> 4, a.y >> 4, a.def.bounds[0].width, a.def.bounds[0].height,
                b.x >> 4, b.y >> 4, b.def.bounds[0].width, b.def.bounds[0].height);
    }

    private static boolean overlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
    }

    private static int centreX(Thing t) {
        return (t.x >> 4) + t.def.bounds[0].width / 2;
    }

    private static int centreY(Thing t) {
        return (t.y >> 4) + t.def.bounds[0].height / 2;
    }

    /** Draws the scrolling background and the ground layers (below 10). */
    public final void clearFrame(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (grid == null) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        int height = grid.rows * grid.cellHeight;
        int top = scroll % height;
        for (int y = top - height; y < screenHeight; y += grid.cellHeight) {
            int row = ((y - top) / grid.cellHeight % grid.rows + grid.rows) % grid.rows;
            for (int c = 0; c < grid.cols; c++) {
                g.setColor(grid.cells[grid.rows - 1 - row][c]);
                g.fillRect(c * grid.cellWidth, y, grid.cellWidth, grid.cellHeight);
            }
        }
        phase = drawGauge(g, 0, 10);
    }

    /** Draws the objects from index from while their layer is below layerLimit. */
    public final int drawGauge(Graphics g, int from, int layerLimit) {
        int i = from;
        for (; i < thingCount && things[i].layer < layerLimit; i++) {
            Thing t = things[i];
            if (t.dead) {
                continue;
            }
            int frame = t.kind == shotKind && t.def.boundsCount > 1 ? t.age % t.def.boundsCount : 0;
            if (t.flash > 0 && t.def.groupCount > 0) {
                images[t.def.imageIndex].drawAltInBounds(g, t.x >> 4, t.y >> 4, t.def.bounds[frame]);
            } else {
                images[t.def.imageIndex].drawInBounds(g, t.x >> 4, t.y >> 4, t.def.bounds[frame]);
            }
        }
        return i;
    }

    /** Banks the plane with the held keys; false while no scene is set up. */
    public final boolean updatePlane(Graphics g) {
        if (plane == null) {
            return false;
        }
        bank = held(Canvas.LEFT) ? 0 : held(Canvas.RIGHT) ? 1 : 2;
        return true;
    }

    /** The plane blinks after a hit and is gone once it has crashed. */
    public final void drawPlane(Graphics g) {
        if (crashed || hitBlink % 2 == 1) {
            return;
        }
        images[plane.imageIndex].drawInBounds(g, planeLeft, planeTop, plane.bounds[bank]);
    }

    public final int planeX() {
        return planeLeft + plane.bounds[2].width / 2;
    }

    public final int planeY() {
        return planeTop;
    }

    public final void drawItem(Graphics g, Level itemDef) {
        for (int i = 0; i < itemCount; i++) {
            images[itemDef.imageIndex].drawInBounds(g, itemX[i], itemY[i], itemDef.bounds[itemKind[i] == medalDrop ? 0 : 2]);
        }
    }

    /** Reads numbers and names from a data file's text. */
    static final class Reader {
        private final byte[] data;
        int pos;

        Reader(byte[] data, int pos) {
            this.data = data;
            this.pos = pos;
        }

        boolean hasMore() {
            while (pos < data.length) {
                if (data[pos] == '#') {
                    while (pos < data.length && data[pos] != '\n') {
                        pos++;
                    }
                } else if (data[pos] <= ' ') {
                    pos++;
                } else {
                    return true;
                }
            }
            return false;
        }

        String nextWord() {
            if (!hasMore()) {
                throw new IllegalArgumentException("data ends early");
            }
            int start = pos;
            while (pos < data.length && data[pos] > ' ') {
                pos++;
            }
            return new String(data, start, pos - start);
        }

        int nextInt() {
            String word = nextWord();
            if (word.startsWith("0x")) {
                return Integer.parseInt(word.substring(2), 16);
            }
            return Integer.parseInt(word);
        }
    }
}

/** One object of the scene: a target, a boss or a shot. Positions are in 1/16 px. */
final class Thing {
    Level def;
    int kind;
    int layer;
    int x;
    int y;
    int vx;
    int vy;
    int hp;
    int path;
    int point;
    int originX;
    int originY;
    int drop;
    int age;
    int flash;
    boolean homing;
    boolean dead;
}
