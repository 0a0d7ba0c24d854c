package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import src.GameMidlet;

/**
 * The game's canvas and loop. Each frame runs the current screen (MenuScreen.drawScreen's ids: 0
 * the game, 1 the title, 2 start a game, 3 the scrolling text, 4 the pop-up menu, 5 help, 6 quit)
 * and draws it. The game alternates walking maps and boss arenas; the 128x128 play view sits in
 * the middle of the screen, with room above it for LionBoss's speech box.
 */
public final class GameLevel extends Canvas implements Runnable {

    public static int cameraX;
    public static int cameraY;
    public static final int screenWidth = 128;
    public static final int screenHeight = 128;
    public static int mapWidth;
    public static int mapHeight;
    public static Sprite[] platforms;
    public static boolean invincible = false;

    public static int screen = -1;
    public static int returnScreen = 1;
    public static int lastKey;
    public static boolean keyDown;
    public static int screenTimer;
    public static Image backgroundImage;
    /** 0 running, 4 held until a key: a pause, or a beaten boss. */
    public static int state;
    public static int stateTicks;
    public static int textBoxHeight = 32;

    // Map files in play order; every second one is a boss arena.
    private static final String[] mapFiles = {"/m1.map", "/m2.map", "/m3.map", "/m4.map", "/m5.map", "/m6.map"};
    private static final int playerLife = 60;
    // Tile values: 0 empty, 1 solid, 2 a ledge to stand on; in the map files 16 places an
    // EnemySprite, 17 a WalkerSprite and 18 a moving platform, on an empty tile.
    private static final int enemyTile = 16;
    private static final int walkerTile = 17;
    private static final int platformTile = 18;

    private static byte[] tiles;
    private static int level;
    private static int jumpDirection;
    private static int heldKeys;
    // Keys pressed since the last tick, so that a press released before it still acts once.
    private static int tappedKeys;

    private final MenuScreen menu = new MenuScreen();
    private final ScrollingMap map = new ScrollingMap();
    private Image tileset;
    private Image playerImage;
    private Image enemyImage;
    private Image walkerImage;
    private Image platformImage;
    private PlayerSprite player;
    private Sprite[] enemies;
    private Sprite boss;

    // Bits of heldKeys.
    private static final int walkLeftKey = 1;
    private static final int walkRightKey = 2;
    private static final int jumpKey = 4;
    private static final int shootKey = 8;

    public GameLevel() {
        setFullScreenMode(true);
        backgroundImage = load("/title.png");
        tileset = load("/tiles.png");
        playerImage = load("/player.png");
        enemyImage = load("/enemy.png");
        walkerImage = load("/walker.png");
        platformImage = load("/platform.png");
        map.setViewSize(screenWidth, screenHeight);
    }

    private static Image load(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        }
    }

    public final void run() {
        playSound(0);
        while (screen != 6) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        GameMidlet.instance.destroyApp(true);
    }

    /** 0 for empty space and anything outside the map, 1 for a solid tile, 2 for a ledge. */
    public static int collisionAt(int x, int y) {
        if (tiles == null || x < 0 || y < 0 || x >= mapWidth * 8 || y >= mapHeight * 8) {
            return 0;
        }
        return tiles[(y / 8) * mapWidth + x / 8];
    }

    /** Sound 0 is the music, which musicDisabled silences; the others are effects. */
    public static void playSound(int i) {
        if (GameMidlet.sounds == null || (i == 0 ? GameMidlet.musicDisabled : GameMidlet.sfxDisabled)) {
            return;
        }
        GameMidlet.sounds[i].play(i == 0 ? 0 : 1);
    }

    public static void onMenuKey(int key) {
        playSound(3);
    }

    public static void changeState(int newState) {
        state = newState;
        stateTicks = 0;
    }

    /** Ends the run: back to the title, which waits out screenTimer before it takes a key. */
    public static void resetGame() {
        screen = 1;
        returnScreen = 1;
        state = 0;
        level = 0;
        screenTimer = 10;
        heldKeys = 0;
        MenuScreen.selectedIndex = 0;
    }

    protected final void keyPressed(int key) {
        lastKey = key;
        keyDown = true;
        int bits = heldBits(key);
        heldKeys |= bits;
        if (screen == 0 && state == 0) tappedKeys |= bits;
        // 1 jumps back and 3 jumps forward, away from or along the way the player faces.
        if ((key == KEY_NUM1 || key == KEY_NUM3) && player != null) {
            jumpDirection = (key == KEY_NUM3) == player.facingRight ? 1 : -1;
        }
    }

    protected final void keyReleased(int key) {
        heldKeys &= ~heldBits(key);
    }

    /** The heldKeys bits that a key drives: digits and '*', '#' by their codes, others by action. */
    private int heldBits(int key) {
        int action = key >= KEY_NUM0 && key <= KEY_NUM9 || key == KEY_POUND || key == KEY_STAR ? 0 : getGameAction(key);
        int bits = 0;
        if (key == KEY_NUM4 || action == LEFT) bits |= walkLeftKey;
        if (key == KEY_NUM6 || action == RIGHT) bits |= walkRightKey;
        if (key == KEY_NUM2 || key == KEY_NUM1 || key == KEY_NUM3 || action == UP) bits |= jumpKey;
        if (key == KEY_NUM5 || action == FIRE) bits |= shootKey;
        return bits;
    }

    /** One frame: the current screen runs and is drawn. */
    protected final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setClip(0, 0, w, h);
        switch (screen) {
            case 0:
                if (state == 0) {
                    // The left soft key opens the pop-up menu; other keys only steer the player.
                    boolean menuKey = keyDown && lastKey == -6;
                    keyDown = false;
                    lastKey = 0;
                    if (menuKey) {
                        screen = 4;
                        returnScreen = 0;
                    } else {
                        tick();
                    }
                } else {
                    stateTicks++;
                    if (keyDown) {
                        keyDown = false;
                        lastKey = 0;
                        state = 0;
                        if (boss != null && boss.lifeTimer <= 0) {
                            nextMap();
                        }
                    }
                }
                if (screen == 0) {
                    drawGame(g, w, h);
                }
                break;
            case 1:
                g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                if (screenTimer > 0) {
                    screenTimer--;
                } else if (keyDown) {
                    keyDown = false;
                    lastKey = 0;
                    screen = 4;
                }
                break;
            case 2:
                startGame();
                break;
            case 6:
                break;
            default:
                if (screen == 4 || screen == -1) {
                    if (returnScreen == 0) {
                        drawGame(g, w, h);
                    } else {
                        g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    }
                }
                screen = menu.drawScreen(g, lastKey, keyDown, w, h);
                break;
        }
    }

    private void startGame() {
        level = 0;
        player = new PlayerSprite(playerImage);
        loadMap();
        screen = 0;
        returnScreen = 0;
        state = 0;
        heldKeys = 0;
    }

    /** A walking map leads to its boss arena; a beaten boss to the next map, or the end. */
    private void nextMap() {
        level++;
        if (level >= mapFiles.length) {
            resetGame();
            return;
        }
        loadMap();
    }

    private void loadMap() {
        byte[] data = new byte[4096];
        StreamUtil.readFully(getClass().getResourceAsStream(mapFiles[level]), data, data.length);
        mapWidth = data[0];
        mapHeight = data[1];
        tiles = new byte[mapWidth * mapHeight];
        System.arraycopy(data, 2, tiles, 0, tiles.length);
        int enemyCount = 0;
        int platformCount = 0;
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] == enemyTile || tiles[i] == walkerTile) enemyCount++;
            if (tiles[i] == platformTile) platformCount++;
        }
        enemies = new Sprite[enemyCount];
        platforms = new Sprite[platformCount];
        enemyCount = 0;
        platformCount = 0;
        for (int i = 0; i < tiles.length; i++) {
            int x = (i % mapWidth) * 8;
            int y = (i / mapWidth) * 8;
            if (tiles[i] == enemyTile) {
                enemies[enemyCount] = new EnemySprite(enemyImage, 16, 16, 30, 0, 0);
                enemies[enemyCount++].setPosition(x, y - 8);
            } else if (tiles[i] == walkerTile) {
                enemies[enemyCount] = new WalkerSprite(walkerImage, 22, 12, 32, 0, 0);
                enemies[enemyCount++].setPosition(x, y - 4);
            } else if (tiles[i] == platformTile) {
                platforms[platformCount] = new Sprite(platformImage, 24, 6, 1, 0, 0);
                platforms[platformCount++].setMotion(x, y + 2, 100, 0);
            } else {
                continue;
            }
            tiles[i] = 0;
        }
        boss = null;
        if (level == 1) {
            boss = new ShooterSprite(load("/shooter.png"), 24, 28, 16, 0, 0);
        } else if (level == 3) {
            boss = new BossSprite(load("/boss.png"), 24, 30, 16, 0, 0);
        } else if (level == 5) {
            boss = new LionBoss(load("/lion.png"), 25, 32, 30, 0, 0);
        }
        player.setPosition(8, 8);
        player.lifeTimer = playerLife;
        player.speedX = 0;
        player.speedY = 0;
        map.setMap(tiles, mapWidth, mapHeight, tileset, 4);
        moveCamera();
    }

    private void tick() {
        int keys = heldKeys | tappedKeys;
        tappedKeys = 0;
        // 1 and 3 set the jump's direction until their jump is neither held nor pending.
        if ((keys & jumpKey) == 0) jumpDirection = 0;
        int direction = 0;
        if ((keys & walkLeftKey) != 0) direction = -1;
        if ((keys & walkRightKey) != 0) direction = 1;
        if (jumpDirection != 0) direction = jumpDirection;
        player.update(direction, (keys & jumpKey) != 0 ? -1 : 0, (keys & shootKey) != 0);
        // Platforms go back and forth, turning every 60 ticks.
        for (int i = 0; i < platforms.length; i++) {
            platforms[i].tick();
            if (platforms[i].ticks % 60 == 0) platforms[i].velX = -platforms[i].velX;
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].onPlayerTouch(player);
        }
        if (boss != null) {
            boss.onPlayerTouch(player);
            if (boss.lifeTimer <= 0 && state == 0) changeState(4);
        } else if (player.x >= mapWidth * 8 - 16) {
            nextMap();
        }
        moveCamera();
        if (!player.alive) {
            resetGame();
        }
    }

    private void moveCamera() {
        cameraX = Math.min(0, Math.max(screenWidth - mapWidth * 8, screenWidth / 2 - player.x));
        cameraY = Math.min(0, Math.max(screenHeight - mapHeight * 8, screenHeight / 2 - player.y));
    }

    private void drawGame(Graphics g, int w, int h) {
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        int left = (w - screenWidth) / 2;
        int top = (h - screenHeight) / 2;
        g.translate(left, top);
        map.scrollTo(-cameraX, -cameraY);
        map.draw(g);
        for (int i = 0; i < platforms.length; i++) platforms[i].draw(g);
        for (int i = 0; i < enemies.length; i++) enemies[i].draw(g);
        if (boss != null) boss.draw(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        player.draw(g);
        g.setClip(0, screenHeight, screenWidth, 10);
        g.setColor(0x912000);
        g.fillRect(0, screenHeight + 4, Math.max(0, player.lifeTimer) * screenWidth / playerLife, 4);
        if (state == 4) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("按任意键继续", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
        }
        g.translate(-left, -top);
    }
}
