/*
 * Drives a 176x208 scrolling shooter on one thread. Each frame, run() dispatches on the integer
 * state field to a draw method that paints into the off-screen backBuffer, then repaints and
 * sleeps to hold frameDelay milliseconds. keyPressed and keyReleased move between states, edit
 * menu cursors and player stats, and forward flight keys to the DataLoader engine. The engine
 * calls back through signal, spawnEffect, addScore, stageCleared, gameOver and the other public
 * hooks. Progress is packed into the 12-byte saveBytes array, and saveGame and loadSave keep it
 * with the settings and an eight-row ranking in one RecordStore record; the draw methods use
 * images and data that init loads.
 */
package galdalio.galdalio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.pellevel.ui.BaseCanvas;

import galdalio.script.ClippedSprite;
import galdalio.script.DataLoader;
import galdalio.script.Frame;
import galdalio.script.Grid;
import galdalio.script.InputHandler;
import galdalio.script.Buffer;
import galdalio.script.Level;
import galdalio.script.ObjectState;
import galdalio.script.ScriptData;

final class GameCanvas extends BaseCanvas implements Runnable, InputHandler
{
    /**
     * Characters offered in name entry. nameIndices point into this table, UP/DOWN wrap modulo its
     * 45 entries, and ranking names are copied from it. Letters and digits draw from the font
     * strips, everything else through drawSymbol.
     */
    private static final char[] glyphChars;
    /**
     * Highest level that leads to the save prompt rather than the ending. A clear below it goes to
     * state 32; a clear on it raises level past it and starts the credits, and the ranking labels
     * any stored level above it as cleared.
     */
    private static int maxLevel;
    /**
     * Target frame length in milliseconds for the pacing in run().
     */
    private int frameDelay = 100;
    /**
     * Load prompt cursor: 0 loads the saved game, 1 declines; flipped with 1 - loadChoice.
     */
    int loadChoice;
    /**
     * Save prompt cursor in state 32; true writes progress before the shop opens.
     */
    boolean saveYes;
    /**
     * Plane choice. true uses spriteDefs[0] and the first mount layout in renderFrame, false uses
     * spriteDefs[9] and the second; it also swaps the icons of shop rows 0 and 2.
     */
    private boolean soloPlane;
    /**
     * Temporary streams, store and buffers used only inside saveGame and loadSave; both set them
     * back to null in their finally blocks.
     */
    private ByteArrayOutputStream saveOut;
    private ByteArrayInputStream saveIn;
    /**
     * Special weapon stock, 0 to 4 as the shop and debug screen allow; passed to the engine in
     * renderFrame and written back by it through setSpecialAmmo.
     */
    private int specialAmmo;
    /**
     * One {x, y} pair per briefing unit. drawStageIntro adds 44 to y, so the values are relative
     * to the briefing panel.
     */
    int slotPos[][];
    /**
     * Frames since the briefing began; drawStageIntro uses it as its timeline and starts the
     * flight when it runs out.
     */
    int briefTick;
    /**
     * Indexes into slotUnits that flash one after another in the briefing; null or empty goes
     * straight to the closing text.
     */
    int revealOrder[];
    /**
     * Target name for the briefing, taken from SoundManager.shipNames by level.
     */
    String missionText;
    /**
     * Number of valid slotUnits and slotPos entries for the briefing; 0 draws a placeholder row
     * instead. The local of the same name in renderFrame is unrelated.
     */
    int slotCount;
    /**
     * Sprite definitions pictured in the briefing, filled per level by startMission.
     */
    Level slotUnits[];
    /**
     * Every draw method renders through graphics into backBuffer. paint only copies the finished
     * image, so a half-drawn frame never reaches the screen.
     */
    Graphics graphics;
    Image backBuffer;
    /**
     * Start x of each glyph in the large font strip, A-Z then 0-9. A glyph's width is the next
     * entry minus its own, so 37 entries describe 36 glyphs; for example, 'A' spans 0 to 11 and is
     * 11 px wide.
     */
    private static final int[] bigFontOffsets;
    /**
     * Same layout for the small strip. Most cells are 8 px; 'I' (64 to 70) and '1' (215 to 221)
     * are 6 px and 'W' (174 to 183) is 9 px. measureText hard-codes these widths minus one.
     */
    private static final int[] smallFontOffsets;
    /**
     * Cell starts in the symbol strip. Cells 1 to 8 hold ? - . , % ! * # in that order, and cell 0
     * is drawn for any character drawSymbol does not list.
     */
    private static final int[] symbolFontOffsets;
    /**
     * Two RGB band colours for plane selection: index 0 for the plane chosen when soloPlane is
     * true, 1 for the other.
     */
    static final int[] sideColors;
    private SoundManager soundManager;
    /**
     * Propeller frame 0 to 3, advanced once per animatePropeller call.
     */
    int animFrame;
    /**
     * Blink counter shared by the menus. Each menu advances it modulo 3 or 6 and draws its cursor
     * only in the lower part of the cycle.
     */
    int blinkPhase;
    /**
     * State to enter after a transition. run() handles state 10 by calling resetLevel and
     * switching to it, and the settings screen returns to it on leaving.
     */
    int nextState;
    private DataInputStream loadStream;
    private DataOutputStream saveStream;
    /**
     * Credits progress. Each credits frame adds 1 and each key in state 51 adds 10; above 391 the
     * credits end.
     */
    private int scrollY;
    /**
     * Low-fuel blink counter 0 to 5 for the fuel bar.
     */
    int flashPhase;
    /**
     * Countdown of the fuel-gauge flash, decremented once per flight frame.
     */
    int hitFlash;
    private DataLoader engine;
    /**
     * Letter indexes into glyphChars for name entry. Only the first three are read, though the
     * array is sized to the table.
     */
    int nameIndices[];
    /**
     * 0 to 2 select a letter, 3 selects the finish box.
     */
    int nameCursor;
    /**
     * Frames left for four explosion overlays drawn around the player plane. Signal codes 10 to 13
     * set one of them to 1, so each overlay shows for a single frame.
     */
    int hitTimers[];
    /**
     * Crash explosion sequence stored as {x, y, step}. updateExplosions advances step from 0 to 7;
     * -1 means idle.
     */
    int crashEffectAt[];
    /**
     * Fixed pool of 30 effects. spawnEffect takes the first inactive slot, and drawGameplay frees
     * a slot when its animation ends.
     */
    Effect effects[];
    /**
     * Hit explosion sequence with the same {x, y, step} layout, two steps long.
     */
    int hitEffectAt[];
    /**
     * Effect definitions spriteDefs[4] to [7], set in init; spawnEffect indexes this array by
     * effect type.
     */
    Level weapons[];
    /**
     * Sum of addMedal deltas in the current mission, reset in startMission; each is worth 100
     * points at mission clear.
     */
    private int bonusStars;
    /**
     * Selected shop row 0 to 4: three weapons, then fuel, then special weapon.
     */
    int menuIndex;
    /**
     * Frames of the purchase flash on the selected shop row.
     */
    int feedbackTimer;
    /**
     * Frames left for the notice in state 43. resultKind picks its text: 0 level complete, 1
     * shortage of medals, 2 upgrade hint.
     */
    int resultTimer;
    int resultKind;
    /**
     * Next-level prompt cursor: 0 proceeds, 1 returns to the shop, 2 restores savedStats.
     */
    int confirmIndex;
    /**
     * Snapshot of the three weapon levels, fuel, special ammo and medals, taken before the shop
     * opens. Option 2 of the next-level prompt restores it to undo purchases.
     */
    int savedStats[];
    /**
     * Help page 0 or 1; raw key -7 flips it with 1 - helpPage.
     */
    private static int helpPage;
    /**
     * Ranking table of eight rows in descending score order: score, level reached and a
     * three-letter name per row. Name entry keeps the order by inserting at highlightRank and
     * shifting the rest down.
     */
    private int[] rankLevels;
    private int[] rankScores;
    /**
     * Row the current score earned, or -1 if it did not qualify. drawRanking frames this row, and
     * name entry inserts there.
     */
    int highlightRank;
    private char[][] rankNames;
    Image fontBig;
    Image fontSmall;
    Image fontSymbols;
    Image endingImage;
    Image ieLabel;
    Image fuelIcon;
    Image arrowImage;
    Image explosionImage;
    Image gauzeImage;
    Image iconImage;
    Image bombIcon;
    Image propellerImage;
    Image openImage;
    Image pressImage;
    Image buttonImage;
    Image tileImage;
    Image closeIcon;
    Image warningImage;
    /**
     * True while plane details are drawn; false during the selection slide animation.
     */
    boolean planeListShown;
    /**
     * spriteDefs[8]. Its bounds frames 0 and 2 are the icons drawn beside medal counts and fuel
     * figures in the shop, help and result screens.
     */
    Level upgradeSprite;
    /**
     * Counters the engine raises through addHits and addTargets, reset in startMission. hitCount *
     * 100 / totalTargets is the destruction percentage at mission clear.
     */
    private int hitCount;
    /**
     * Scale of the loading bar. drawLoading increments loadProgress and fills loadProgress * 150 /
     * loadTotal pixels.
     */
    int loadTotal;
    int noSaveTimer;
    int choice;
    private GaldaLio midlet;
    /**
     * Part of the mission bonus already counted into the shown total on the clear screen.
     */
    int displayScore;
    private int aboutPage;
    int loadProgress;
    /**
     * autoFireSaved is the persisted setting handed to the engine. autoFire, soundOn and
     * confirmYes are working copies edited in the settings screen and committed only on confirm.
     */
    boolean autoFireSaved;
    boolean autoFire;
    boolean confirmYes;
    /**
     * Settings rows: 0 auto-fire, 1 sound, 2 confirm/cancel. Row 1 is skipped when
     * SoundManager.soundOn is false.
     */
    int settingsCursor;
    boolean soundOn;
    /**
     * Counter 0 to 9 that times the title prompt blink.
     */
    int promptTick;
    /**
     * Pause menu entry 0 to 3.
     */
    int pauseCursor;
    /**
     * Fuel from 1 to 100 as the shop and debug screen clamp it; shown as a percentage and as the
     * HUD bar height.
     */
    private int fuel;
    /**
     * Thirteen reusable slots that renderFrame configures as gun mounts. Thirteen is the most it
     * fills: 5 + 6 + 2 for the first plane at the top weapon levels.
     */
    ObjectState spriteSlots[];
    private int totalTargets;
    /**
     * Mode code that run() dispatches on. -1 matches no draw branch and is used while init and
     * startMission load.
     */
    int state = -1;
    byte saveData[];
    RecordStore saveStore;
    /**
     * Current level. Only the debug screen can set it to 0, and confirming there jumps to the
     * credits.
     */
    private int level;
    int saveTimer;
    /**
     * Progress record. saveBytes[0] being 0 means no saved game, which the main menu checks before
     * offering to load.
     */
    private byte saveBytes[];
    Grid backgrounds[];
    Level spriteDefs[];
    Frame sceneData;
    ClippedSprite spriteImages[];
    ScriptData script;
    /**
     * Pixel offsets of the two selection bands per slide frame, indexed by slideTimer from 4 down
     * to 0.
     */
    static final int slideOffsets[];
    /**
     * Frames left in the plane-switch slide: set to 5 by a direction key and counted down in
     * drawPlaneSelect.
     */
    int slideTimer;
    static final int slideTextOffsets[];
    /**
     * Set by signal code 31. While set, the flight screen shows the game-over text and -6 cannot
     * open the pause menu.
     */
    private boolean gameOverShown;
    /**
     * True until the upgrade hint (result kind 2) has been shown once. Loading a save clears it.
     */
    private boolean upgradeRequired;
    int bonusCountdown;
    /**
     * Selected row 0 to 8 of the debug screen.
     */
    int debugLevel;
    /**
     * Number of active effects, kept equal to the count of active flags so drawGameplay can stop
     * scanning once it has drawn them all.
     */
    private int effectCount;
    /**
     * Currency spent in the shop.
     */
    private int medals;
    private int score;
    /**
     * Warning banner frame 0 to 21, or -1 when hidden; spawnEffect type 9 starts it at 0.
     */
    int bannerIndex;
    /**
     * Main gun level 1 to 4 and two secondary weapons 0 to 3; renderFrame turns them into gun
     * mount layouts.
     */
    private int[] weaponLevels;
    /**
     * Caps for each weaponLevels entry, checked before a shop purchase.
     */
    private static final int[] maxWeaponLevels = {
        4, 3, 3
    };

    static
    {
        maxLevel = 5;
        bigFontOffsets = new int[] {
            0, 11, 20, 29, 38, 46, 54, 63, 72, 77,
            86, 96, 104, 118, 128, 137, 146, 155, 165, 174,
            183, 193, 203, 218, 229, 240, 249, 259, 265, 274,
            283, 294, 303, 312, 321, 330, 339
        };
        smallFontOffsets = new int[] {
            0, 8, 16, 24, 32, 40, 48, 56, 64, 70,
            78, 86, 94, 102, 110, 118, 126, 134, 142, 150,
            158, 166, 174, 183, 191, 199, 207, 215, 221, 229,
            237, 245, 253, 261, 269, 277, 285
        };
        symbolFontOffsets = new int[] {
            0, 6, 14, 22, 25, 28, 36, 40, 51, 61
        };
        sideColors = new int[] {
            10690304, 23715
        };
        slideOffsets = new int[] {
            0, 1, 2, 4, 7
        };
        slideTextOffsets = new int[] {
            0, 1, 3, 6, 10
        };
        glyphChars = new char[] {
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
            'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
            'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', ' ', '?', '-', ',',
            '.', '%', '!', '*', '#'
        };
    }

    /**
     * Allocates arrays and the 176x208 back buffer only. The Effect and ObjectState elements,
     * images and game data come later from init, and spawnEffect and the draw methods dereference
     * them.
     */
    public GameCanvas(GaldaLio midlet)
    {
        nextState = -1;
        weaponLevels = new int[] {
            1, 0, 0
        };
        specialAmmo = 1;
        medals = 0;
        bonusStars = 0;
        soloPlane = true;
        spriteSlots = new ObjectState[13];
        upgradeRequired = true;
        rankScores = new int[8];
        rankNames = new char[8][3];
        rankLevels = new int[8];
        saveBytes = new byte[12];
        openImage = null;
        hitTimers = new int[4];
        effects = new Effect[30];
        hitEffectAt = new int[3];
        crashEffectAt = new int[3];
        weapons = new Level[4];
        slotUnits = new Level[4];
        animFrame = 0;
        debugLevel = 0;
        promptTick = 0;
        savedStats = new int[6];
        nameIndices = new int[glyphChars.length];
        // With SoundManager.gameState 0 and cheatEnabled set, the ending follows level 3 instead
        // of level 5.
        if(SoundManager.gameState == 0 && SoundManager.cheatEnabled) {
            maxLevel = 3;
        }
        soundManager = new SoundManager();
        backBuffer = Image.createImage(176, 208);
        graphics = backBuffer.getGraphics();
        this.midlet = midlet;
    }

    /**
     * Requests a collection and pauses 30 ms. Called after resource reads, parses, saves and
     * releases; an interrupted sleep is ignored.
     */
    private static void pauseGc()
    {
        System.gc();
        try
        {
            Thread.sleep(30L);
        }
        catch(Exception e) { }
    }

    /**
     * Engine event hook. Codes 50 to 55, 57 and 58 play a sound, 10 to 13 show one frame of a hit
     * overlay, 31 marks game over and -5151 advances the loading bar. Any other code does nothing.
     */
    public final void signal(int selection)
    {
        switch(selection)
        {
        case 50:
            SoundManager.playSound(9);
            break;

        case 51:
            SoundManager.playSound(4);
            break;

        case 52:
            SoundManager.playSound(8);
            break;

        case 53:
            SoundManager.playSound(7);
            break;

        case 54:
            SoundManager.playSound(6);
            break;

        case 55:
            SoundManager.playSound(0);
            break;

        case 57:
            SoundManager.playSound(3);
            break;

        case 58:
            SoundManager.playSound(2);
            break;

        case 10:
            hitTimers[0] = 1;
            break;

        case 11:
            hitTimers[1] = 1;
            break;

        case 12:
            hitTimers[2] = 1;
            break;

        case 13:
            hitTimers[3] = 1;
            break;

        case 31:
            gameOverShown = true;
            break;
        }
        // drawLoading both redraws the bar and adds one to loadProgress, so each -5151 moves the
        // bar one step.
        if(selection == -5151) {
			drawLoading();
		}
    }

    /**
     * Types 4 and 5 spawn no sprite directly: they store the centre and set the sequence step to
     * 0, and updateExplosions spawns their bursts over the following frames. Type 9 starts the
     * warning banner. Type 20 reuses weapons[0]; any other type is an index into weapons.
     */
    public final void spawnEffect(int effectType, int x, int y)
    {
        if(effectType == 4) {
			hitEffectAt[2] = 0;
            hitEffectAt[0] = x;
            hitEffectAt[1] = y;
            return;
        }
        if(effectType == 5) {
			crashEffectAt[2] = 0;
            crashEffectAt[0] = x;
            crashEffectAt[1] = y;
            return;
        }
        if(effectType == 9) {
			SoundManager.playSound(5);
            bannerIndex = 0;
            return;
        }
        // setFuel changes fuel and starts a three-frame flash of the gauge.
        int slot;
        // Linear search for the first inactive slot. When all 30 are active the effect is silently
        // dropped.
        for(slot = 0; slot < 30 && effects[slot].active; slot++) { }
        if(slot >= 30)
            return;
        // Types other than 20 index weapons directly, so they have to be 0 to 3.
        if(effectType == 20)
        {
            effects[slot].definition = weapons[0];
            effects[slot].sprite = spriteImages[weapons[0].imageIndex];
        } else
        {
            effects[slot].definition = weapons[effectType];
            effects[slot].sprite = spriteImages[weapons[effectType].imageIndex];
        }
        // Centres the effect on (x, y) using its first frame's size: a 24 x 16 frame requested at
        // (100, 50) gets its corner at (88, 42).
        effects[slot].x = x - (effects[slot].definition.bounds[0].width >> 1);
        effects[slot].y = y - (effects[slot].definition.bounds[0].height >> 1);
        effects[slot].frame = 0;
        effects[slot].active = true;
        // effectCount has to match the number of active slots, because drawGameplay stops scanning
        // after drawing that many.
        effectCount++;
    }

    public final void addHits(int delta)
    {
        hitCount += delta;
    }

    /**
     * Each call earns one shop medal regardless of delta; delta only adds to the mission's bonus
     * stars.
     */
    public final void addMedal(int delta)
    {
        medals++;
        bonusStars += delta;
    }

    public final void addTargets(int delta)
    {
        totalTargets += delta;
    }

    /**
     * Spawns count effects around (cx, cy). Each axis gets a magnitude from randomBetween(min,
     * max) and an independent random sign, so a min above 0 leaves a gap around the centre.
     */
    private void spawnBurst(int count, int effectType, int cx, int cy, int min, int max)
    {
        for(int n = 0; n < count; n++)
        {
            int ex = DataLoader.randomBetween(min, max);
            if(DataLoader.randomBetween(0, 1) == 1) {
				ex = -ex;
			}
            int ey = DataLoader.randomBetween(min, max);
            if(DataLoader.randomBetween(0, 1) == 1) {
				ey = -ey;
			}
            spawnEffect(effectType, cx + ex, cy + ey);
        }
    }

    /**
     * Scales points by level. The product delta * (level + 1) is formed first and then halved by
     * the shift, rounding down: 10 points give 10 at level 1, 15 at level 2 and 30 at level 5.
     */
    public final void addScore(int delta)
    {
        score += delta * (level + 1) >> 1;
    }

    /**
     * Sets a new game's stats and clears level state through resetLevel. Plane choice, settings
     * and ranking are left as they are.
     */
    private void resetGame()
    {
        fuel = 100;
        weaponLevels[0] = 1;
        weaponLevels[1] = 0;
        weaponLevels[2] = 0;
        specialAmmo = 1;
        level = 1;
        medals = 0;
        score = 0;
        resetLevel();
    }

    /**
     * Draws a bevelled frame from five nested outline colours. With filled, the inside is cleared
     * first, to black or in gameState 0 to a fixed colour. Unfilled panels are covered with the
     * gauze pattern in gameState 1 or 2 and keep what is underneath in gameState 0.
     */
    private void drawPanel(int x, int y, int w, int h, boolean filled)
    {
        if(filled)
        {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            if(SoundManager.gameState == 0) {
				graphics.setColor(4347273);
			}
            graphics.fillRect(x, y, w, h);
        } else
        if(SoundManager.gameState == 1 || SoundManager.gameState == 2) {
			fillTiled(x, y, w, h);
		}
        // Each colour draws a pair of lines, stepping one pixel inward per colour, so the edges
        // read as stacked strokes rather than one rectangle.
        graphics.setColor(10264512);
        graphics.drawLine(x + 2, y + 2, (x + w) - 4, y + 2);
        graphics.drawLine(x + 2, y + 2, x + 2, (y + h) - 4);
        graphics.setColor(7238038);
        graphics.drawLine(x + 1, y + 1, (x + w) - 3, y + 1);
        graphics.drawLine(x + 1, y + 1, x + 1, (y + h) - 3);
        graphics.setColor(4349316);
        graphics.drawLine(x, y, (x + w) - 2, y);
        graphics.drawLine(x, y, x, (y + h) - 1);
        graphics.drawLine(x + 2, (y + h) - 3, (x + w) - 4, (y + h) - 3);
        graphics.drawLine((x + w) - 3, y + 2, (x + w) - 3, (y + h) - 4);
        graphics.setColor(3093611);
        graphics.drawLine(x + 1, (y + h) - 2, (x + w) - 2, (y + h) - 2);
        graphics.drawLine((x + w) - 2, y + 2, (x + w) - 2, (y + h) - 2);
        graphics.setColor(1580102);
        graphics.drawLine(x, (y + h) - 1, (x + w) - 1, (y + h) - 1);
        graphics.drawLine((x + w) - 1, y, (x + w) - 1, (y + h) - 1);
    }

    /**
     * Draws bitmap text from cursorX: style 0 uses the small font and any other style the large
     * one. Each glyph is drawn by clipping to its cell and shifting the whole strip left by the
     * cell's start offset.
     */
    private void drawGlyphs(char chars[], int cursorX, int y, int style)
    {
        int length = chars.length;
        for(int idx = 0; idx < length; idx++)
        {
            if(chars[idx] == ' ')
            {
                if(style == 0) {
					cursorX += 4;
				} else {
					cursorX += 5;
				}
            } else
            {
                int glyph;
                // Letters map to glyphs 0 to 25 and digits to 26 to 35. Anything else goes through
                // drawSymbol, which returns its own advance.
                if(chars[idx] >= 'A' && chars[idx] <= 90) {
					glyph = chars[idx] - 65;
				} else
                if(chars[idx] >= '0' && chars[idx] <= 57) {
					glyph = (chars[idx] - 48) + 26;
				} else
                {
                    cursorX += drawSymbol(chars[idx], cursorX, y);
                    continue;
                }
                int glyphWidth;
                if(style == 0)
                {
                    glyphWidth = smallFontOffsets[glyph + 1] - smallFontOffsets[glyph];
                    graphics.setClip(cursorX, y, glyphWidth, 7);
                    graphics.drawImage(fontSmall, cursorX - smallFontOffsets[glyph], y, Graphics.LEFT | Graphics.TOP);
                } else
                {
                    glyphWidth = bigFontOffsets[glyph + 1] - bigFontOffsets[glyph];
                    graphics.setClip(cursorX, y, glyphWidth, 20);
                    graphics.drawImage(fontBig, cursorX - bigFontOffsets[glyph], y, Graphics.LEFT | Graphics.TOP);
                    // The pairs TA and AT are drawn 2 px closer in the large font. measureText
                    // applies the same kerning, so centring stays exact.
                    if(idx < length - 1)
                        if(chars[idx] == 'T' && chars[idx + 1] == 'A')
                            cursorX -= 2;
                        else
                        if(chars[idx] == 'A' && chars[idx + 1] == 'T')
                            cursorX -= 2;
                }
                // The cursor advances one pixel less than the cell width, so neighbouring cells
                // overlap by a pixel: in the small font 'A' (8 px) moves the cursor 7.
                cursorX += glyphWidth - 1;
            }
        }
    }

    /**
     * Draws a label in the bottom left or right corner. The key handlers treat raw key -6 as the
     * left label's action and -7 as the right one's. In gameState 0 a solid strip is painted
     * behind the label first.
     */
    private void drawButton(String label, boolean alignLeft)
    {
        if(alignLeft)
        {
            if(SoundManager.gameState == 0)
            {
                graphics.setColor(4347273);
                graphics.setClip(0, 0, 176, 208);
                graphics.fillRect(0, 193, 40, 20);
            }
            // Labels use the system font through drawText, not the bitmap fonts.
            drawText(label, 0, 195, 0, Graphics.LEFT | Graphics.TOP);
        } else
        {
            if(SoundManager.gameState == 0)
            {
                graphics.setColor(4347273);
                graphics.setClip(0, 0, 176, 208);
                graphics.fillRect(141, 193, 40, 20);
            }
            drawText(label, 176, 195, 0, Graphics.RIGHT);
        }
    }

    /**
     * Covers a rectangle with gauzeImage placed every 60 px across and 10 px down. The clip trims
     * tiles that overrun the right or bottom edge; a row also starts exactly at the bottom edge
     * and is clipped away entirely.
     */
    private void fillTiled(int x0, int y0, int width, int height)
    {
        int startX = x0;
        graphics.setClip(x0, y0, width, height);
        int bottom = height + y0;
        int right = width + x0;
        int startY = y0;
        do
        {
            if(startY > bottom) {
				break;
			}
            do
            {
                if(startX >= right) {
					break;
				}
                graphics.drawImage(gauzeImage, startX, startY, Graphics.LEFT | Graphics.TOP);
                startX += 60;
            } while(true);
            startX = x0;
            startY += 10;
        } while(true);
    }

    /**
     * Graphics.HCENTER in anchor centres the text and Graphics.RIGHT right-aligns it.
     */
    private void drawAlignedText(String text, int x, int y, int style, int anchor)
    {
        char chars[] = text.toCharArray();
        if((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			// Subtracts half the measured width to centre: a 40 px string anchored at 88 starts at
			// 68.
			x -= measureText(chars, style) >> 1;
		} else
        if((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			x -= measureText(chars, style);
		}
        drawGlyphs(chars, x, y, style);
    }

    /**
     * Advances the shared propeller frame once per call and draws a 27 x 14 frame at y, y + dy, or
     * both. The strip holds four upper frames followed by four lower ones, so the lower set starts
     * 4 x 27 = 108 px in.
     */
    private void animatePropeller(int x, int y, int dy, boolean drawTop, boolean drawBottom)
    {
        animFrame = (animFrame + 1) % 4;
        if(drawTop)
        {
            graphics.setClip(x, y, 27, 14);
            graphics.drawImage(propellerImage, x - 27 * animFrame, y, Graphics.LEFT | Graphics.TOP);
        }
        if(drawBottom)
        {
            graphics.setClip(x, y + dy, 27, 14);
            graphics.drawImage(propellerImage, (x - 108) - 27 * animFrame, y + dy, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Right-aligns a number in the small font so its last pixel ends one pixel left of right.
     */
    private void drawNumber(int value, int right, int y)
    {
        drawGlyphs(("" + value).toCharArray(), (right - measureText(("" + value).toCharArray(), 0)) - 1, y, 0);
    }

    /**
     * Fills the inside and draws a one-pixel white border; w and h include the border.
     */
    private void drawBox(int x, int y, int w, int h)
    {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        if(SoundManager.gameState == 0)
        {
            graphics.setColor(4347273);
        }
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(0xffffff);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Draws one character from the symbol strip (9 px tall) and returns its advance. Any character
     * not listed, such as the '>' menu cursor, uses cell 0.
     */
    private int drawSymbol(char glyph, int x, int y)
    {
        int sx;
        int width;
        switch(glyph)
        {
        case 63: // '?'
            sx = symbolFontOffsets[1];
            width = symbolFontOffsets[2] - symbolFontOffsets[1];
            break;

        case 45: // '-'
            sx = symbolFontOffsets[2];
            width = symbolFontOffsets[3] - symbolFontOffsets[2];
            break;

        case 46: // '.'
            sx = symbolFontOffsets[3];
            width = symbolFontOffsets[4] - symbolFontOffsets[3];
            break;

        case 44: // ','
            sx = symbolFontOffsets[4];
            width = symbolFontOffsets[5] - symbolFontOffsets[4];
            break;

        case 37: // '%'
            sx = symbolFontOffsets[5];
            width = symbolFontOffsets[6] - symbolFontOffsets[5];
            break;

        case 33: // '!'
            sx = symbolFontOffsets[6];
            width = symbolFontOffsets[7] - symbolFontOffsets[6];
            break;

        case 42: // '*'
            sx = symbolFontOffsets[7];
            width = symbolFontOffsets[8] - symbolFontOffsets[7];
            break;

        case 35: // '#'
            sx = symbolFontOffsets[8];
            width = symbolFontOffsets[9] - symbolFontOffsets[8];
            break;

        default:
            sx = symbolFontOffsets[0];
            width = symbolFontOffsets[1] - symbolFontOffsets[0];
            break;
        }
        graphics.setClip(x, y, width, 9);
        graphics.drawImage(fontSymbols, x - sx, y, Graphics.LEFT | Graphics.TOP);
        // Returning width - 1 gives symbols the same one-pixel overlap as letters.
        return width - 1;
    }

    /**
     * Draws the w x h region at (srcX, srcY) of a sheet at (destX, destY) by clipping and
     * offsetting the whole image. The clip is left set to that region afterwards.
     */
    private void drawClipped(Image image, int destX, int destY, int srcX, int srcY, int w, int h)
    {
        graphics.setClip(destX, destY, w, h);
        graphics.drawImage(image, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Centred and right anchors become HCENTER|TOP and RIGHT|TOP. A size other than 0 or
     * 1 keeps the previous font.
     */
    private void drawText(String text, int x, int y, int size, int anchor)
    {
        if((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			anchor = Graphics.HCENTER | Graphics.TOP;
		} else
        if((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			anchor = Graphics.RIGHT | Graphics.TOP;
		}
        // The clip is reset so system-font text is never cut off by a clip left behind by an
        // earlier sprite draw.
        graphics.setClip(0, 0, 176, 208);
        if(size == 0)
        {
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        } else
        if(size == 1)
        {
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        }
        graphics.setColor(0xffffff);
        // creditsShowing is set only while drawCredits runs, so this colour applies to credit text.
        if(SoundManager.creditsShowing && SoundManager.gameState == 1)
        {
            graphics.setColor(255);
        }
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Tiles tileImage every 40 px across and 38 px down over the whole screen.
     */
    private void drawBackground()
    {
        graphics.setClip(0, 0, 176, 208);
        for(int row = 0; row < 208; row += 38)
        {
            for(int col = 0; col < 176; col += 40)
                graphics.drawImage(tileImage, col, row, Graphics.LEFT | Graphics.TOP);

        }
    }

    /**
     * Decides where a run ends. The first ranking row whose score is at most the current score
     * gets the highlight and leads to name entry (state 18); otherwise the ranking is shown. Ties
     * place above the existing entry, so with the default table 1500 points takes row 1. Both
     * paths go through state 10, so resetLevel runs first.
     */
    public final void gameOver()
    {
        for(int slot = 0; slot < 8; slot++)
            if(rankScores[slot] <= score)
            {
                highlightRank = slot;
                nextState = 18;
                state = 10;
                return;
            }

        highlightRank = -1;
        nextState = 15;
        state = 10;
    }

    /**
     * Returns the width drawGlyphs will use for chars, including the trailing pixel of the last
     * cell. The small style uses fixed advances equal to the small cell widths minus one, so "AB"
     * measures 7 + 7 + 1 = 15.
     */
    private int measureText(char chars[], int style)
    {
        int width = 0;
        int length = chars.length;
        if(style == 0)
        {
            // Symbols are measured by calling drawSymbol at (176, 208), just outside the screen,
            // so the call only yields the advance and paints nothing visible.
            for(int idx = 0; idx < length; idx++)
                if(chars[idx] == ' ')
                    width += 4;
                else
                if(chars[idx] == 'I')
                    width += 5;
                else
                if(chars[idx] == 'W')
                    width += 8;
                else
                if(chars[idx] == '1')
                    width += 5;
                else
                if(chars[idx] >= 'A' && chars[idx] <= 90)
                    width += 7;
                else
                if(chars[idx] >= '0' && chars[idx] <= 57)
                    width += 7;
                else
                    width += drawSymbol(chars[idx], 176, 208);

        } else
        {
            for(int idx = 0; idx < length; idx++)
                if(chars[idx] == ' ')
                    width += 5;
                else
                {
                    // The large style reads widths from bigFontOffsets and treats every character
                    // below 'A' as a digit.
                    int glyph;
                    if(chars[idx] < 'A')
                        glyph = (chars[idx] - 48) + 26;
                    else
                        glyph = chars[idx] - 65;
                    width += (bigFontOffsets[glyph + 1] - bigFontOffsets[glyph]) - 1;
                    if(idx < length - 1)
                        if(chars[idx] == 'T' && chars[idx + 1] == 'A')
                            width -= 2;
                        else
                        if(chars[idx] == 'A' && chars[idx + 1] == 'T')
                            width -= 2;
                }

        }
        // The +1 puts back the pixel that the last glyph's overlap removed.
        return width + 1;
    }

    /**
     * When the canvas is hidden, sound stops and musicPaused makes run() show the resume screen.
     * keyPressed clears the flag on the next key and consumes that key.
     */
    public final void hideNotify()
    {
        SoundManager.stopSound();
        SoundManager.musicPaused = true;
    }

    /**
     * Loads everything in a fixed order while drawing a progress bar over the opening image:
     * sound, fonts and images, then game data and the sheets of the first ten definitions, which
     * stay loaded for the session. resetGame and loadSave come last because they touch the engine,
     * effects and spriteDefs.
     */
    public final void init()
    {
        Image opening = SoundManager.loadImage("open");
        graphics.drawImage(opening, 0, 0, Graphics.LEFT | Graphics.TOP);
        autoFireSaved = true;
        SoundManager.sfxReady = true;
        // The bar jumps to fixed marks (9 after audio, then 12 and 14) and each drawLoading adds
        // one. The last draw therefore shows 15 of 15, the full 150 px.
        loadTotal = 15;
        loadProgress = 0;
        drawLoading();
        initAudio();
        loadFonts();
        loadIcons();
        loadHudImages();
        loadProgress = 12;
        drawLoading();
        engine = new DataLoader(this);
        engine.setScreenSize(176, 208);
        for(int i = 0; i < 30; i++)
            effects[i] = new Effect();

        for(int i = 0; i < 13; i++)
            spriteSlots[i] = new ObjectState();

        loadResources();
        for(int i = 0; i < 10; i++)
        {
            // Sheets referenced by definitions 0 to 9 are loaded now. A definition with groupCount
            // > 0 also loads an alternate image whose name has an "op-" prefix.
            spriteImages[spriteDefs[i].imageIndex].setImage(SoundManager.loadImage(spriteImages[spriteDefs[i].imageIndex].name));
            if(spriteDefs[i].groupCount > 0)
                spriteImages[spriteDefs[i].imageIndex].setAltImage(SoundManager.loadImage("op-" + spriteImages[spriteDefs[i].imageIndex].name));
        }
        // weapons and upgradeSprite point into spriteDefs, so they share the same definition
        // objects the engine receives.
        for(int i = 0; i < 4; i++)
            weapons[i] = spriteDefs[i + 4];

        upgradeSprite = spriteDefs[8];
        pauseGc();
        resetGame();
        loadSave();
        loadProgress = 14;
        drawLoading();
    }

    /**
     * Configures the gun mounts from the plane choice and the three weapon levels, then hands the
     * plane definition, slots, special ammo and fuel to the engine. Each weapon level has a fixed
     * mount layout, packed into spriteSlots from index 0. The first plane needs up to 13 slots,
     * exactly the array size, the second up to 2 + 6 + 2 = 10. A weapon level outside the listed
     * values adds no mounts.
     */
    private void renderFrame(boolean clearHud)
    {
        // This local hides the briefing field slotCount and only counts gun mounts.
        int slotCount = 0;
        if(soloPlane)
        {
            if(weaponLevels[0] == 1)
            {
                spriteSlots[0].setup(spriteDefs[1], 4, -10, 2, 0, 0, 10, false, false);
                spriteSlots[1].setup(spriteDefs[1], 23, -10, 2, 0, 0, 10, false, false);
                slotCount = 2;
            } else
            if(weaponLevels[0] == 2)
            {
                spriteSlots[0].setup(spriteDefs[1], 4, -5, 3, 0, 0, 10, false, false);
                spriteSlots[1].setup(spriteDefs[1], 13, -11, 3, 0, 0, 10, false, false);
                spriteSlots[2].setup(spriteDefs[1], 23, -5, 3, 0, 0, 10, false, false);
                slotCount = 3;
            } else
            if(weaponLevels[0] == 3)
            {
                spriteSlots[0].setup(spriteDefs[1], 4, -5, 3, 0, 0, 10, false, false);
                spriteSlots[1].setup(spriteDefs[1], 9, -11, 3, 0, 0, 10, false, false);
                spriteSlots[2].setup(spriteDefs[1], 18, -11, 3, 0, 0, 10, false, false);
                spriteSlots[3].setup(spriteDefs[1], 23, -5, 3, 0, 0, 10, false, false);
                slotCount = 4;
            } else
            if(weaponLevels[0] == 4)
            {
                spriteSlots[0].setup(spriteDefs[1], 1, -5, 3, 0, 0, 10, false, false);
                spriteSlots[1].setup(spriteDefs[1], 7, -9, 3, 0, 0, 10, false, false);
                spriteSlots[2].setup(spriteDefs[1], 13, -13, 3, 0, 0, 10, false, false);
                spriteSlots[3].setup(spriteDefs[1], 20, -9, 3, 0, 0, 10, false, false);
                spriteSlots[4].setup(spriteDefs[1], 26, -5, 3, 0, 0, 10, false, false);
                slotCount = 5;
            }
            // The second weapon's layouts are the same for both planes; only the main gun and
            // third weapon swap definitions between planes.
            if(weaponLevels[1] == 1)
            {
                spriteSlots[slotCount].setup(spriteDefs[2], -4, -5, 14, 0, 0, -1, false, false);
                spriteSlots[slotCount + 1].setup(spriteDefs[2], 31, -5, 14, 0, 2, -1, false, false);
                slotCount += 2;
            } else
            if(weaponLevels[1] == 2)
            {
                spriteSlots[slotCount].setup(spriteDefs[2], -4, -5, 15, 0, 5, -1, false, false);
                spriteSlots[slotCount + 1].setup(spriteDefs[2], 0, -5, 15, 0, 0, -1, false, false);
                spriteSlots[slotCount + 2].setup(spriteDefs[2], 27, -5, 15, 0, 2, -1, false, false);
                spriteSlots[slotCount + 3].setup(spriteDefs[2], 31, -5, 15, 0, 6, -1, false, false);
                slotCount += 4;
            } else
            if(weaponLevels[1] == 3)
            {
                spriteSlots[slotCount].setup(spriteDefs[2], -6, -5, 17, 0, 5, -1, false, false);
                spriteSlots[slotCount + 1].setup(spriteDefs[2], 0, -5, 17, 0, 0, -1, false, false);
                spriteSlots[slotCount + 2].setup(spriteDefs[2], 0, -7, 17, 0, 3, -1, false, false);
                spriteSlots[slotCount + 3].setup(spriteDefs[2], 27, -7, 17, 0, 4, -1, false, false);
                spriteSlots[slotCount + 4].setup(spriteDefs[2], 27, -5, 17, 0, 2, -1, false, false);
                spriteSlots[slotCount + 5].setup(spriteDefs[2], 33, -5, 17, 0, 6, -1, false, false);
                slotCount += 6;
            }
            if(weaponLevels[2] == 1)
            {
                spriteSlots[slotCount].setup(spriteDefs[3], -7, -18, 32, 16, 0, 12, true, true);
                spriteSlots[slotCount + 1].setup(spriteDefs[3], 34, -18, 32, 0, 0, 13, true, true);
                slotCount += 2;
            } else
            if(weaponLevels[2] == 2)
            {
                spriteSlots[slotCount].setup(spriteDefs[3], -7, -18, 23, 0, 0, 12, true, true);
                spriteSlots[slotCount + 1].setup(spriteDefs[3], 34, -18, 23, 0, 0, 13, true, true);
                slotCount += 2;
            } else
            if(weaponLevels[2] == 3)
            {
                spriteSlots[slotCount].setup(spriteDefs[3], -7, -18, 16, 0, 0, 12, true, true);
                spriteSlots[slotCount + 1].setup(spriteDefs[3], 34, -18, 16, 8, 0, 13, true, true);
                slotCount += 2;
            }
        } else
        {
            if(weaponLevels[0] == 1)
            {
                spriteSlots[0].setup(spriteDefs[3], 12, -28, 6, 0, 0, 11, true, true);
                slotCount = 1;
            } else
            if(weaponLevels[0] == 2)
            {
                spriteSlots[0].setup(spriteDefs[3], 8, -28, 10, 0, 0, 11, true, true);
                spriteSlots[1].setup(spriteDefs[3], 16, -28, 10, 0, 0, 11, true, true);
                slotCount = 2;
            } else
            if(weaponLevels[0] == 3)
            {
                spriteSlots[0].setup(spriteDefs[3], 8, -28, 8, 0, 0, 11, true, true);
                spriteSlots[1].setup(spriteDefs[3], 16, -28, 8, 5, 0, 11, true, true);
                slotCount = 2;
            } else
            if(weaponLevels[0] == 4)
            {
                spriteSlots[0].setup(spriteDefs[3], 8, -28, 7, 0, 0, 11, true, true);
                spriteSlots[1].setup(spriteDefs[3], 16, -28, 7, 0, 0, 11, true, true);
                slotCount = 2;
            }
            if(weaponLevels[1] == 1)
            {
                spriteSlots[slotCount].setup(spriteDefs[2], -4, -5, 14, 0, 0, -1, false, false);
                spriteSlots[slotCount + 1].setup(spriteDefs[2], 31, -5, 14, 0, 2, -1, false, false);
                slotCount += 2;
            } else
            if(weaponLevels[1] == 2)
            {
                spriteSlots[slotCount].setup(spriteDefs[2], -4, -5, 15, 0, 5, -1, false, false);
                spriteSlots[slotCount + 1].setup(spriteDefs[2], 0, -5, 15, 0, 0, -1, false, false);
                spriteSlots[slotCount + 2].setup(spriteDefs[2], 27, -5, 15, 0, 2, -1, false, false);
                spriteSlots[slotCount + 3].setup(spriteDefs[2], 31, -5, 15, 0, 6, -1, false, false);
                slotCount += 4;
            } else
            if(weaponLevels[1] == 3)
            {
                spriteSlots[slotCount].setup(spriteDefs[2], -6, -5, 17, 0, 5, -1, false, false);
                spriteSlots[slotCount + 1].setup(spriteDefs[2], 0, -5, 17, 0, 0, -1, false, false);
                spriteSlots[slotCount + 2].setup(spriteDefs[2], 0, -7, 17, 0, 3, -1, false, false);
                spriteSlots[slotCount + 3].setup(spriteDefs[2], 27, -7, 17, 0, 4, -1, false, false);
                spriteSlots[slotCount + 4].setup(spriteDefs[2], 27, -5, 17, 0, 2, -1, false, false);
                spriteSlots[slotCount + 5].setup(spriteDefs[2], 33, -5, 17, 0, 6, -1, false, false);
                slotCount += 6;
            }
            if(weaponLevels[2] == 1)
            {
                spriteSlots[slotCount].setup(spriteDefs[1], -1, -10, 6, 0, 0, 10, false, false);
                spriteSlots[slotCount + 1].setup(spriteDefs[1], 28, -10, 6, 0, 0, 10, false, false);
                slotCount += 2;
            } else
            if(weaponLevels[2] == 2)
            {
                spriteSlots[slotCount].setup(spriteDefs[1], -1, -10, 4, 2, 0, 10, false, false);
                spriteSlots[slotCount + 1].setup(spriteDefs[1], 28, -10, 4, 0, 0, 10, false, false);
                slotCount += 2;
            } else
            if(weaponLevels[2] == 3)
            {
                spriteSlots[slotCount].setup(spriteDefs[1], -1, -10, 3, 0, 0, 10, false, false);
                spriteSlots[slotCount + 1].setup(spriteDefs[1], 28, -10, 3, 0, 0, 10, false, false);
                slotCount += 2;
            }
        }
        // clearHud is passed straight through; startMission passes true. The engine's autoFire is
        // then overwritten with the saved setting.
        engine.setupScene(spriteDefs[soloPlane ? 0 : 9], spriteSlots, soloPlane, slotCount, specialAmmo, fuel, clearHud);
        engine.autoFire = autoFireSaved;
    }

    /**
     * Parses the four packed data files into backgrounds, 65 sprite sheets, scene frames and 60
     * definitions, collecting garbage after each step. Sheet images are attached later through
     * setImage by init and startMission.
     */
    private void loadResources()
    {
        script = new ScriptData();
        script.next = new Buffer(28);
        script.owner = new Buffer(68);
        backgrounds = DataLoader.parseGrids(readResource("/res/scriptdata/galdalio.bg"), 0, null);
        pauseGc();
        spriteImages = new ClippedSprite[65];
        byte srData[] = readResource("/res/scriptdata/galdalio.sr");
        DataLoader.parseSprites(spriteImages, srData, 0, null, false);
        pauseGc();
        sceneData = new Frame();
        byte spData[] = readResource("/res/scriptdata/galdalio.sp");
        DataLoader.parseFrames(sceneData, spData, 0, null);
        pauseGc();
        spriteDefs = new Level[60];
        byte soData[] = readResource("/res/scriptdata/galdalio.so");
        DataLoader.parseLevels(spriteDefs, soData, 0, null);
        pauseGc();
    }

    /**
     * Keys drive a state machine: the switch on state edits cursors and stats or assigns a new
     * state, and run() draws whatever state is current on its next frame. Raw code -6 acts like
     * FIRE in most states, and -7 is the other soft action (back, next page, done).
     */
    public final void keyPressed(int rawKey)
    {
        // While paused by hideNotify, the first key only resumes; in flight the engine also
        // receives releaseKey(-100).
        if(SoundManager.musicPaused)
        {
            if(state == 21) engine.releaseKey(-100);
			SoundManager.musicPaused = false;
            return;
        }
        int action = -1;
        // Number, star and pound keys get no game action of their own. Outside the pause menu, 2,
        // 4, 6, 8 and 5 are then mapped to the four directions and FIRE.
        if(rawKey >= KEY_NUM0 && rawKey <= KEY_NUM9) {
			action = -1;
		} else
        if(rawKey == KEY_STAR || rawKey == KEY_POUND) {
			action = -1;
		} else {
			action = getGameAction(rawKey);
		}
        if(state != 23) {
			if(rawKey == KEY_NUM2) {
				action = UP;
			} else if(rawKey == KEY_NUM4) {
				action = LEFT;
			} else if(rawKey == KEY_NUM6) {
				action = RIGHT;
			} else if(rawKey == KEY_NUM8) {
				action = DOWN;
			} else if(rawKey == KEY_NUM5) {
				action = FIRE;
			}
		}
        switch(state)
        {
        case 1:
            state = 11;
            return;

        // Pause menu. UP/DOWN wrap over four entries ((0 + 3) % 4 = 3 goes from top to bottom),
        // FIRE or -6 runs the entry, -7 resumes, and keys 1 to 4 pick and run an entry directly.
        // Entry 1 opens settings with nextState 21 so leaving returns to the flight; entry 2
        // returns to the menu through state 10.
        case 23:
            if(rawKey >= KEY_NUM1 && rawKey <= KEY_NUM9) {
				action = -1;
			}
            if(action == UP) {
				pauseCursor = (pauseCursor + 3) % 4;
				return;
			}
            if(action == DOWN) {
				pauseCursor = (pauseCursor + 1) % 4;
				return;
			}
            if(action == FIRE || rawKey == -6)
            {
                if(pauseCursor == 0) {
					state = 21;
				} else
                if(pauseCursor == 1)
                {
                    autoFire = autoFireSaved;
                    soundOn = SoundManager.sfxReady;
                    confirmYes = true;
                    nextState = 21;
                    state = 14;
                } else
                if(pauseCursor == 2)
                {
                    SoundManager.stopSound();
                    nextState = 11;
                    state = 10;
                } else
                if(pauseCursor == 3)
                {
                    SoundManager.stopSound();
                    midlet.destroyApp(true);
                }
                return;
            }
            if(rawKey == -7)
            {
                state = 21;
                return;
            }
            if(rawKey >= KEY_NUM1 && rawKey <= KEY_NUM4)
            {
                pauseCursor = rawKey - KEY_NUM1;
                if(pauseCursor == 0) {
					state = 21;
				} else
                if(pauseCursor == 1)
                {
                    autoFire = autoFireSaved;
                    soundOn = SoundManager.sfxReady;
                    confirmYes = true;
                    nextState = 21;
                    state = 14;
                } else
                if(pauseCursor == 2)
                {
                    SoundManager.stopSound();
                    nextState = 11;
                    state = 10;
                } else
                if(pauseCursor == 3)
                {
                    SoundManager.stopSound();
                    midlet.destroyApp(true);
                }
                return;
            }
            break;

        // Settings only edit the working copies autoFire and soundOn. Choosing row 2 with
        // confirmYes copies them to autoFireSaved and SoundManager.sfxReady and saves; cancel
        // drops them. Either way the state returns to nextState, and when that is the flight the
        // engine's autoFire is refreshed.
        case 14:
            if(action == UP)
            {
                // (cursor + 2) % 3 moves up with wrap. When the device has no sound, row 1 is
                // skipped: from 2 the cursor lands on 1 and is moved to 0.
                settingsCursor = (settingsCursor + 2) % 3;
                if(settingsCursor == 1 && !SoundManager.soundOn) {
					settingsCursor = 0;
				}
                return;
            }
            if(action == DOWN)
            {
                // Moving down from 0 likewise lands on 1 and is moved on to 2 when there is no
                // sound.
                settingsCursor = (settingsCursor + 1) % 3;
                if(settingsCursor == 1 && !SoundManager.soundOn) {
					settingsCursor = 2;
				}
                return;
            }
            if(action == LEFT || action == RIGHT)
            {
                if(settingsCursor == 0) {
					autoFire = !autoFire;
				} else
                if(settingsCursor == 1) {
					soundOn = !soundOn;
				} else {
					confirmYes = !confirmYes;
				}
                return;
            }
            if(action == FIRE || rawKey == -6)
            {
                if(settingsCursor == 0) {
					autoFire = !autoFire;
				} else
                if(settingsCursor == 1) {
					soundOn = !soundOn;
				} else
                if(settingsCursor == 2)
                {
                    if(confirmYes)
                    {
                        autoFireSaved = autoFire;
                        SoundManager.sfxReady = soundOn;
                        if(!SoundManager.sfxReady) {
							SoundManager.stopSound();
						}
                        saveGame();
                    }
                    if(nextState == 21) {
						engine.autoFire = autoFireSaved;
					}
                    state = nextState;
                }
                return;
            }
            break;

        // Plane select. Any direction toggles the plane and restarts the five-frame slide, but is
        // ignored while a slide is still running. FIRE starts a fresh game and mission, and -7
        // goes back to the menu.
        case 19:
            if(action == LEFT || action == RIGHT || action == UP || action == DOWN)
            {
                if(slideTimer > 0) {
					return;
				}
                soloPlane = !soloPlane;
                slideTimer = 5;
                planeListShown = false;
                return;
            }
            if(action == FIRE || rawKey == -6)
            {
                // resetGame leaves soloPlane alone, so the new game keeps the chosen plane.
                resetGame();
                state = 20;
                return;
            }
            if(rawKey == -7)
            {
                state = 11;
                return;
            }
            break;

        case 15:
            state = 11;
            return;

        case 16:
            noSaveTimer = 0;
            state = 11;
            return;

        case 13:
            if(rawKey == -7)
            {
                helpPage = 1 - helpPage;
                return;
            }
            if(rawKey == -6)
            {
                state = 11;
                return;
            }
            break;

        case 17:
            if(rawKey == -7)
            {
                // About pages run from 0 to SoundManager.lastAboutPage and then wrap to 0.
                if(aboutPage < SoundManager.lastAboutPage) {
					aboutPage++;
				} else {
					aboutPage = 0;
				}
                return;
            }
            if(rawKey == -6)
            {
                state = 11;
                return;
            }
            break;

        // Name entry. LEFT/RIGHT move among three letters and the finish box. UP/DOWN step the
        // letter back or forward through glyphChars with wrap. FIRE on a letter steps it forward;
        // on the finish box it inserts the entry and saves.
        case 18:
            if(action == LEFT)
            {
                nameCursor = (nameCursor + 3) % 4;
                return;
            }
            if(action == RIGHT)
            {
                nameCursor = (nameCursor + 1) % 4;
                return;
            }
            if(action == UP)
            {
                if(nameCursor < 3) {
					// Adding length - 1 instead of subtracting 1 keeps the index non-negative:
					// from 0 it wraps to 44, the '#'.
					nameIndices[nameCursor] = (nameIndices[nameCursor] + glyphChars.length - 1) % glyphChars.length;
				}
                return;
            }
            if(action == DOWN)
            {
                if(nameCursor < 3) {
					nameIndices[nameCursor] = (nameIndices[nameCursor] + 1) % glyphChars.length;
				}
                return;
            }
            if(action == FIRE || rawKey == -6)
            {
                if(nameCursor == 3)
                {
                    int pos;
                    // Shifts rows highlightRank to 6 down one place and drops row 7; with
                    // highlightRank 2, rows 2 to 6 move to 3 to 7. The loop ends with pos equal to
                    // highlightRank, so rankLevels[pos] below writes the same row.
                    for(pos = 7; pos > highlightRank; pos--)
                    {
                        rankScores[pos] = rankScores[pos - 1];
                        rankNames[pos][0] = rankNames[pos - 1][0];
                        rankNames[pos][1] = rankNames[pos - 1][1];
                        rankNames[pos][2] = rankNames[pos - 1][2];
                        rankLevels[pos] = rankLevels[pos - 1];
                    }

                    rankScores[highlightRank] = score;
                    rankNames[highlightRank][0] = glyphChars[nameIndices[0]];
                    rankNames[highlightRank][1] = glyphChars[nameIndices[1]];
                    rankNames[highlightRank][2] = glyphChars[nameIndices[2]];
                    rankLevels[pos] = level;
                    saveGame();
                    state = 15;
                    return;
                }
                nameIndices[nameCursor] = (nameIndices[nameCursor] + 1) % glyphChars.length;
                return;
            }
            break;

        // Main menu of seven entries wrapping both ways; FIRE or -6 runs the chosen one.
        case 11:
            if(action == UP)
            {
                choice = (choice + 6) % 7;
                return;
            }
            if(action == DOWN)
            {
                choice = (choice + 1) % 7;
                return;
            }
            if(action == FIRE || rawKey == -6)
            {
                if(choice == 0)
                {
                    slideTimer = 0;
                    planeListShown = true;
                    state = 19;
                } else
                if(choice == 1)
                {
                    // Continue is offered only when saveBytes[0] holds a non-zero level. Otherwise
                    // a notice appears for 20 frames.
                    if(saveBytes[0] != 0)
                    {
                        loadChoice = 0;
                        state = 12;
                    } else
                    {
                        noSaveTimer = 20;
                        state = 16;
                    }
                } else
                if(choice == 2)
                {
                    helpPage = 0;
                    state = 13;
                } else
                if(choice == 3)
                {
                    autoFire = autoFireSaved;
                    soundOn = SoundManager.sfxReady;
                    confirmYes = true;
                    nextState = 11;
                    state = 14;
                } else
                if(choice == 4)
                {
                    highlightRank = -1;
                    state = 15;
                } else
                if(choice == 5)
                {
                    aboutPage = 0;
                    state = 17;
                } else
                if(choice == 6)
                {
                    SoundManager.stopSound();
                    midlet.destroyApp(true);
                }
                return;
            }
            break;

        // Load prompt. Loading restores stats from saveBytes and resumes at the shop. The saved
        // level is the one already completed, and the next-level prompt adds one.
        case 12:
            if(action == UP || action == DOWN)
            {
            	loadChoice = 1 - loadChoice;
            	return;
			}
            if(action == FIRE || rawKey == -6)
            {
                if(loadChoice == 0)
                {
                    // saveBytes: level, three weapon levels, fuel, special ammo, plane, medals, score (big-endian)
                    level = saveBytes[0];
                    weaponLevels[0] = saveBytes[1];
                    weaponLevels[1] = saveBytes[2];
                    weaponLevels[2] = saveBytes[3];
                    fuel = saveBytes[4];
                    specialAmmo = saveBytes[5];
                    if(saveBytes[6] == 1) {
						soloPlane = true;
					} else {
						soloPlane = false;
					}
                    medals = saveBytes[7];
                    // Reassembles the big-endian score; & 0xff stops sign extension of bytes above
                    // 127.
                    score = ((saveBytes[8] & 0xff) << 24) + ((saveBytes[9] & 0xff) << 16) + ((saveBytes[10] & 0xff) << 8) + (saveBytes[11] & 0xff);
                    // savedStats becomes the baseline that the shop's reset option restores.
                    savedStats[0] = weaponLevels[0];
                    savedStats[1] = weaponLevels[1];
                    savedStats[2] = weaponLevels[2];
                    savedStats[3] = fuel;
                    savedStats[4] = specialAmmo;
                    savedStats[5] = medals;
                    // After loading, the first screen is the 30-frame level-complete notice
                    // (result kind 0) and the upgrade hint is skipped.
                    upgradeRequired = false;
                    resultKind = 0;
                    resultTimer = 30;
                    menuIndex = 0;
                    state = 43;
                } else
                {
                    state = 11;
                }
                return;
            }
            break;

        // Shop. UP/DOWN stop at rows 0 and 4, FIRE buys the selected row, and -7 opens the
        // next-level prompt. A purchase without enough medals shows the shortage notice (result
        // kind 1); a row already at its cap does nothing.
        case 41:
            if(action == DOWN)
            {
                if(menuIndex < 4) {
					menuIndex++;
				}
                return;
            }
            if(action == UP)
            {
                if(menuIndex > 0) {
					menuIndex--;
				}
                return;
            }
            if(action == FIRE || rawKey == -6)
            {
                if(menuIndex <= 2)
                {
                    if(weaponLevels[menuIndex] < maxWeaponLevels[menuIndex])
                    {
                        // A weapon level costs the sum of all three weapon levels plus one, so
                        // every purchase raises the next price: at levels 2, 1, 0 it costs 4
                        // medals.
                        if(medals < weaponLevels[0] + weaponLevels[1] + weaponLevels[2] + 1)
                        {
                            resultTimer = 30;
                            resultKind = 1;
                            state = 43;
                        } else
                        {
                            medals -= (weaponLevels[0] + weaponLevels[1] + weaponLevels[2] + 1);
                            weaponLevels[menuIndex]++;
                            feedbackTimer = 3;
                            SoundManager.playSound(4);
                        }
                    }
                } else
                if(menuIndex == 3)
                {
                    // One medal adds 30 fuel, capped at 100: 85 becomes 100.
                    if(fuel < 100)
                    {
                        if(medals < 1)
                        {
                            resultTimer = 30;
                            resultKind = 1;
                            state = 43;
                        } else
                        {
                            medals--;
                            fuel += 30;
                            if(fuel > 100) {
								fuel = 100;
							}
                            feedbackTimer = 3;
                            SoundManager.playSound(4);
                        }
                    }
                } else
                if(specialAmmo < 4)
                {
                    if(medals < 2)
                    {
                        resultTimer = 30;
                        resultKind = 1;
                        state = 43;
                    } else
                    {
                        medals -= 2;
                        specialAmmo++;
                        feedbackTimer = 3;
                        SoundManager.playSound(4);
                    }
                }
                return;
            }
            if(rawKey == -7)
            {
                confirmIndex = 0;
                state = 42;
                return;
            }
            break;

        // Option 0 raises level and starts that mission, option 1 returns to the shop, and option
        // 2 restores the savedStats snapshot to undo purchases made since it was taken.
        case 42:
            if(action == UP)
            {
                confirmIndex = (confirmIndex + 2) % 3;
                return;
            }
            if(action == DOWN)
            {
                confirmIndex = (confirmIndex + 1) % 3;
                return;
            }
            if(action == FIRE || rawKey == -6)
            {
                if(confirmIndex == 0)
                {
                    level++;
                    state = 20;
                    menuIndex = 0;
                } else
                if(confirmIndex == 1)
                {
                    state = 41;
                } else
                {
                    weaponLevels[0] = savedStats[0];
                    weaponLevels[1] = savedStats[1];
                    weaponLevels[2] = savedStats[2];
                    fuel = savedStats[3];
                    specialAmmo = savedStats[4];
                    medals = savedStats[5];
                    state = 41;
                }
                return;
            }
            break;

        // A key skips the saved notice and continues the way drawSavedDone would when its timer
        // runs out.
        case 33:
            if(upgradeRequired)
            {
                resultKind = 2;
                resultTimer = 20;
                upgradeRequired = false;
                menuIndex = 0;
                state = 43;
            } else
            {
                state = 41;
            }
            return;

        // In flight, directions, FIRE and key 7 go to the engine as held keys until keyReleased.
        // -6 opens the pause menu unless the game-over text is showing.
        case 21:
            if(action == LEFT || action == RIGHT || action == UP || action == DOWN || action == FIRE)
            {
                engine.holdKey(action);
                return;
            }
            if(rawKey == KEY_NUM7)
            {
                engine.holdKey(rawKey);
                return;
            }
            if(rawKey == -6)
            {
                if(gameOverShown) {
					return;
				}
                pauseCursor = 0;
                state = 23;
            }
            return;

        // Mission clear adds the bonus drawMissionClear shows: a fuel bonus by tier, 100 per bonus
        // star and 5 per destruction percent. Example: fuel 95 gives 950, 2 stars give 200, and 8
        // of 10 targets (80%) give 400, 1550 in all. Before the last level the save prompt
        // follows; after it the credits start.
        case 31:
            if(fuel >= 90) {
				score += fuel * 10;
			} else
            if(fuel >= 60) {
				score += fuel * 8;
			} else {
				score += fuel * 5;
			}
            score += bonusStars * 100;
            score += (hitCount * 100 / totalTargets) * 5;
            if(level < maxLevel)
            {
                saveYes = true;
                state = 32;
                return;
            }
            level++;
            // resetLevel releases the mission's sheets, and in gameState 1 the ending image is
            // loaded for drawCredits.
            resetLevel();
            if(SoundManager.gameState == 1) {
				endingImage = SoundManager.loadImage("ending");
			}
            scrollY = 0;
            state = 51;
            SoundManager.playSound(1);
            return;

        // Save prompt. Any direction toggles yes/no. FIRE refuels by 30% of the missing fuel, at
        // least 5 and at most up to 100. Example: fuel 40 misses 60, and 60 * 30 / 100 = 18 gives
        // 58; fuel 90 computes 3, so the minimum of 5 gives 95.
        case 32:
            if(action == LEFT || action == RIGHT || action == UP || action == DOWN)
            {
                saveYes = !saveYes;
                return;
            }
            if(action == FIRE || rawKey == -6)
            {
                if((100 - fuel) * 30 / 100 > 5)
                {
                    fuel += (100 - fuel) * 30 / 100;
                } else
                {
                    fuel += 5;
                }
                if(fuel > 100) {
					fuel = 100;
				}
                savedStats[0] = weaponLevels[0];
                savedStats[1] = weaponLevels[1];
                savedStats[2] = weaponLevels[2];
                savedStats[3] = fuel;
                savedStats[4] = specialAmmo;
                savedStats[5] = medals;
                if(saveYes)
                {
                    // level is stored before the next-level prompt raises it, so a loaded game
                    // resumes at this shop.
                    saveBytes[0] = (byte)(level & 0xff);
                    saveBytes[1] = (byte)(weaponLevels[0] & 0xff);
                    saveBytes[2] = (byte)(weaponLevels[1] & 0xff);
                    saveBytes[3] = (byte)(weaponLevels[2] & 0xff);
                    saveBytes[4] = (byte)(fuel & 0xff);
                    saveBytes[5] = (byte)(specialAmmo & 0xff);
                    saveBytes[6] = soloPlane ? (byte)1 : 0;
                    saveBytes[7] = (byte)(medals & 0xff);
                    saveBytes[8] = (byte)(score >> 24 & 0xff);
                    saveBytes[9] = (byte)(score >> 16 & 0xff);
                    saveBytes[10] = (byte)(score >> 8 & 0xff);
                    saveBytes[11] = (byte)(score & 0xff);
                    saveGame();
                    saveTimer = 20;
                    state = 33;
                } else
                if(upgradeRequired)
                {
                    resultKind = 2;
                    resultTimer = 20;
                    upgradeRequired = false;
                    menuIndex = 0;
                    state = 43;
                } else
                {
                    state = 41;
                }
                return;
            }
            break;

        case 43:
            state = 41;
            return;

        // A key during the credits skips 10 scroll steps. Once past 391, the ranking check from
        // gameOver is repeated, but without passing through state 10.
        case 51:
            if(scrollY > 391)
            {
                SoundManager.creditsShowing = false;
                if(SoundManager.gameState == 1) {
					endingImage = null;
				}
                SoundManager.stopSound();
                for(int i = 0; i < 8; i++)
                    if(rankScores[i] <= score)
                    {
                        highlightRank = i;
                        state = 18;
                        return;
                    }

                highlightRank = -1;
                state = 15;
                return;
            }
            scrollY += 10;
            break;

        // Debug screen. UP/DOWN pick one of nine rows. LEFT/RIGHT toggle plane or invincibility or
        // change a value within limits: level 0 to 5, main gun 1 to 4, the other weapons 0 to 3,
        // special 0 to 4, fuel 1 to 100 in steps of 10, medals 0 to 100. FIRE clamps fuel and
        // starts the level; level 0 shows the credits with level set to 10.
        case 1500:
            if(action == UP)
            {
                debugLevel = (debugLevel + 8) % 9;
            } else
            if(action == DOWN)
            {
                debugLevel = (debugLevel + 1) % 9;
            }
            if(action == LEFT)
            {
                if(debugLevel == 0)
                {
                    soloPlane = !soloPlane;
                } else
                if(debugLevel == 1 && level > 0)
                {
                    level--;
                } else
                if(debugLevel == 2 && weaponLevels[0] > 1)
                {
                    weaponLevels[0]--;
                } else
                if(debugLevel == 3 && weaponLevels[1] > 0)
                {
                    weaponLevels[1]--;
                } else
                if(debugLevel == 4 && weaponLevels[2] > 0)
                {
                    weaponLevels[2]--;
                } else
                if(debugLevel == 5 && specialAmmo > 0)
                {
                    specialAmmo--;
                } else
                if(debugLevel == 6)
                {
                    fuel -= 10;
                    if(fuel < 1) {
						fuel = 1;
					}
                } else
                if(debugLevel == 7 && medals > 0)
                {
                    medals--;
                } else
                if(debugLevel == 8) {
					engine.invincible = !engine.invincible;
				}
            } else
            if(action == RIGHT)
            {
                if(debugLevel == 0)
                {
                    soloPlane = !soloPlane;
                } else
                if(debugLevel == 1 && level < 5)
                {
                    level++;
                } else
                if(debugLevel == 2 && weaponLevels[0] < 4)
                {
                    weaponLevels[0]++;
                } else
                if(debugLevel == 3 && weaponLevels[1] < 3)
                {
                    weaponLevels[1]++;
                } else
                if(debugLevel == 4 && weaponLevels[2] < 3)
                {
                    weaponLevels[2]++;
                } else
                if(debugLevel == 5 && specialAmmo < 4)
                {
                    specialAmmo++;
                } else
                if(debugLevel == 6)
                {
                    fuel += 10;
                    if(fuel > 100) {
						fuel = 100;
					}
                } else
                if(debugLevel == 7 && medals < 100)
                {
                    medals++;
                } else
                if(debugLevel == 8) {
					engine.invincible = !engine.invincible;
				}
            }
            if(action == FIRE || rawKey == -6)
            {
                if(fuel < 1) {
					fuel = 1;
				}
                if(fuel > 100) {
					fuel = 100;
				}
                scrollY = 0;
                if(level == 0)
                {
                    level = 10;
                    if(SoundManager.gameState == 1) {
						endingImage = SoundManager.loadImage("ending");
					}
                    state = 51;
                    SoundManager.playSound(1);
                } else
                {
                    state = 20;
                }
                return;
            }
            break;
        }
    }

    /**
     * Only the flight state reacts. The same key mapping as keyPressed is rebuilt and the matching
     * engine key released, pairing each holdKey call.
     */
    public final void keyReleased(int key)
    {
        switch(state)
        {
        case 21:
            int action = getGameAction(key);
            if(key >= KEY_NUM0 && key <= KEY_NUM9)
                action = -1;
            else
            if(key == KEY_STAR || key == KEY_POUND)
                action = -1;
            else
                action = getGameAction(key);
            if(key == KEY_NUM2) {
				action = UP;
			}
            else if(key == KEY_NUM4) {
				action = LEFT;
			}
            else if(key == KEY_NUM6) {
				action = RIGHT;
			}
            else if(key == KEY_NUM8) {
				action = DOWN;
			}
            else if(key == KEY_NUM5) {
				action = FIRE;
			}
            if(action == LEFT || action == RIGHT || action == UP || action == DOWN || action == FIRE) {
				engine.releaseKey(action);
			} else
            if(key == KEY_NUM7) {
				engine.releaseKey(key);
			}
            return;
        }
    }

    /**
     * Loads the large and small letter/digit strips and the symbol strip used by drawGlyphs and
     * drawSymbol.
     */
    private void loadFonts()
    {
        fontBig = SoundManager.loadImage("font1");
        fontSmall = SoundManager.loadImage("font2");
        fontSymbols = SoundManager.loadImage("fontex");
    }

    private void loadHudImages() {
        warningImage = SoundManager.loadImage("warning");
        ieLabel = SoundManager.loadImage("ie");
        explosionImage = SoundManager.loadImage("bs");
        closeIcon = SoundManager.loadImage("x");
        bombIcon = SoundManager.loadImage("ib");
    }

    /**
     * pressImage is loaded only in gameState 1 or 2, the only states in which drawIntro draws it.
     */
    private void loadIcons() {
        openImage = SoundManager.loadImage("open");
        tileImage = SoundManager.loadImage("tile");
        propellerImage = SoundManager.loadImage("ar");
        gauzeImage = SoundManager.loadImage("gauze");
        buttonImage = SoundManager.loadImage("btn");
        iconImage = SoundManager.loadImage("icon");
        fuelIcon = SoundManager.loadImage("ie2");
        arrowImage = SoundManager.loadImage("init");
        if(SoundManager.gameState == 1 || SoundManager.gameState == 2) {
			pressImage = SoundManager.loadImage("press");
		}
    }

    /**
     * Reads settings, ranking and progress from the newest record of the "tg2_saved" store, in the
     * exact order saveGame writes them: two booleans, then per row an int score, an int level and
     * three chars, then the progress bytes. A missing store or any read failure resets the ranking
     * to defaults and writes a fresh record.
     */
    private void loadSave()
    {
        try {
        	// With false the store is not created here; a missing store throws and ends in the
        	// catch block.
        	saveStore = RecordStore.openRecordStore("tg2_saved", false);
            // getNextRecordID() - 1 is the ID of the record added last. saveGame recreates the
            // store with a single record each time.
            saveData = saveStore.getRecord(saveStore.getNextRecordID() - 1);
            saveIn = new ByteArrayInputStream(saveData);
            loadStream = new DataInputStream(saveIn);
            autoFireSaved = loadStream.readBoolean();
            SoundManager.sfxReady = loadStream.readBoolean();
            for(int i = 0; i < 8; i++)
            {
                rankScores[i] = loadStream.readInt();
                rankLevels[i] = loadStream.readInt();
                rankNames[i][0] = loadStream.readChar();
                rankNames[i][1] = loadStream.readChar();
                rankNames[i][2] = loadStream.readChar();
            }

            // read fills at most 12 bytes. If fewer remain, the rest of saveBytes keeps its old
            // values.
            loadStream.read(saveBytes);
        }
        catch(Exception e)
        {
            resetRanking();
            saveGame();
        }
        finally
        {
            try
            {
                if(saveStore != null) {
					saveStore.closeRecordStore();
				}
                if(saveIn != null) {
					saveIn.close();
				}
                if(loadStream != null) {
					loadStream.close();
				}
            }
            catch(Exception e) { }
            saveData = null;
            saveStore = null;
            saveIn = null;
            loadStream = null;
            pauseGc();
        }
    }

    /**
     * Sound files load only when the device supports sound. Either way the bar ends at mark 9,
     * shown as 10 after drawLoading.
     */
    private void initAudio()
    {
        if(!SoundManager.soundOn) {
			loadProgress = 9;
			drawLoading();
			return;
		}
        SoundManager.loadSounds();
        pauseGc();
        loadProgress = 9;
        drawLoading();
    }

    /**
     * Loads the current level: reads its script file, loads the sheets the script lists while
     * advancing the bar, resets the engine, sets up the gun mounts and fills the briefing data,
     * then enters the briefing (state 22). State stays -1 during loading so the frame loop draws
     * no other screen.
     */
    private void startMission()
    {
        try {
        	state = -1;
            SoundManager.stopSound();
            // The opening image serves as the backdrop for the loading bar.
            drawIntro(false);
            byte soData[] = readResource("/res/scriptdata/galdalio.ss" + level);
            DataLoader.parseScript(script, soData);
            // The scale is three more than the number of listed sheets. drawLoading is called once
            // before the loop, once per sheet and once at the end.
            loadTotal = 3 + script.next.writePos;
            loadProgress = 0;
            drawLoading();
            bonusStars = 0;
            totalTargets = 0;
            hitCount = 0;
            // A failure while loading images ends the loop early, but the mission setup below
            // still runs.
            try {
            	for(int i = 0; i < script.next.writePos; i++)
                {
                    drawLoading();
                    spriteImages[script.next.values[i]].setImage(SoundManager.loadImage(spriteImages[script.next.values[i]].name));

                    // The first definition that uses this sheet decides whether its alternate
                    // image is loaded too.
                    for(int j = 0; j < 60; j++)
                    {
                        if(spriteDefs[j].imageIndex != script.next.values[i]) {
							continue;
						}
                        if(spriteDefs[j].groupCount > 0) {
							spriteImages[script.next.values[i]].setAltImage(SoundManager.loadImage("op-" + spriteImages[script.next.values[i]].name));
						}
                        break;
                    }
                }

            } catch(Exception e) { }
            engine.load(script, spriteImages, backgrounds, spriteDefs, sceneData);
            engine.reset();
            renderFrame(true);
            gameOverShown = false;
            // Briefing positions are chained from the first unit. For level 1 they come out as
            // (26, 83), (56, 14), (49, 87) and (88, 87).
            if(level == 1) {
				missionText = SoundManager.shipNames[level - 1];
				slotCount = 4;
				slotUnits[0] = spriteDefs[46];
				slotUnits[1] = spriteDefs[49];
				slotUnits[2] = spriteDefs[47];
				slotUnits[3] = spriteDefs[48];
				slotPos = new int[4][2];
				slotPos[0][0] = 26;
				slotPos[0][1] = 83;
				slotPos[1][0] = slotPos[0][0] + 30;
				slotPos[1][1] = slotPos[0][1] - 69;
				slotPos[2][0] = slotPos[1][0] - 7;
				slotPos[2][1] = slotPos[1][1] + 73;
				slotPos[3][0] = slotPos[1][0] + 32;
				slotPos[3][1] = slotPos[1][1] + 73;
				revealOrder = new int[3];
				revealOrder[0] = 2;
				revealOrder[1] = 3;
				revealOrder[2] = 1;
            } else {
            	if(level == 2) {
					missionText = SoundManager.shipNames[level - 1];
					slotCount = 4;
					slotUnits[0] = spriteDefs[43];
					slotUnits[1] = spriteDefs[45];
					slotUnits[2] = spriteDefs[44];
					slotUnits[3] = spriteDefs[44];
					slotPos = new int[4][2];
					slotPos[0][0] = 31;
					slotPos[0][1] = 35;
					slotPos[1][0] = slotPos[0][0] + 27;
					slotPos[1][1] = slotPos[0][1] - 14;
					slotPos[2][0] = slotPos[1][0] - 47;
					slotPos[2][1] = slotPos[1][1] + 8;
					slotPos[3][0] = slotPos[1][0] + 61;
					slotPos[3][1] = slotPos[1][1] + 9;
					revealOrder = new int[3];
					revealOrder[0] = 2;
					revealOrder[1] = 3;
					revealOrder[2] = 1;
	            } else
	            if(level == 3) {
					missionText = SoundManager.shipNames[level - 1];
					slotCount = 4;
					slotUnits[0] = spriteDefs[39];
					slotUnits[1] = spriteDefs[42];
					slotUnits[2] = spriteDefs[40];
					slotUnits[3] = spriteDefs[41];
					slotPos = new int[4][2];
					slotPos[0][0] = 31;
					slotPos[0][1] = 71;
					slotPos[1][0] = slotPos[0][0] + 28;
					slotPos[1][1] = slotPos[0][1] - 49;
					slotPos[2][0] = slotPos[1][0] - 1;
					slotPos[2][1] = slotPos[1][1] + 60;
					slotPos[3][0] = slotPos[1][0] + 29;
					slotPos[3][1] = slotPos[1][1] + 60;
					revealOrder = new int[3];
					revealOrder[0] = 2;
					revealOrder[1] = 3;
					revealOrder[2] = 1;
	            } else
	            if(level == 4) {
					missionText = SoundManager.shipNames[level - 1];
					// Level 4 pictures one unit and reveals none. revealOrder is empty rather than
					// null, but drawStageIntro times both cases alike.
					slotCount = 1;
					slotUnits[0] = spriteDefs[34];
					slotPos = new int[4][2];
					slotPos[0][0] = 61;
					slotPos[0][1] = 47;
					revealOrder = new int[0];
	            } else {
	            	// Any other level pictures no units, so drawStageIntro shows a placeholder
	            	// row.
	            	missionText = SoundManager.shipNames[4];
					slotCount = 0;
					slotPos = null;
					revealOrder = null;
	            }
            }
            briefTick = 0;
            drawLoading();
            state = 22;
        } catch(Exception e) {
		    return;
        }
    }

    /**
     * Reads a whole resource into memory one byte at a time. Returns null if the resource cannot
     * be opened or read.
     */
    private byte[] readResource(String path)
    {
        ByteArrayOutputStream out = null;
        InputStream in = null;
        byte bytes[] = null;
        try
        {
            in = (getClass()).getResourceAsStream(path);
            out = new ByteArrayOutputStream();
            for(int datum = in.read(); datum >= 0; datum = in.read()) {
				out.write(datum);
			}

            bytes = out.toByteArray();
        }
        catch(Exception e)
        {
            bytes = null;
        }
        finally {
        	try {
        		in.close();
                out.close();
            }
    		catch(Exception e) { }
        }
        pauseGc();
        return bytes;
    }

    /**
     * Only copies the back buffer. All drawing happens on the run thread, and run() waits for this
     * copy through serviceRepaints.
     */
    public final void paint(Graphics canvas)
    {
        canvas.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Advances both explosion sequences one step per frame, spawning effects around their stored
     * centres. The hit sequence takes two frames: a type 2 effect jittered up to 6 px plus five
     * type 3 effects near the centre, then five more 15 to 25 px out. The crash sequence takes
     * eight frames with a pause at step 2, its bursts reaching 25, 38, 47, 56, 65 and 75 px. Step
     * -1 is idle.
     */
    private void updateExplosions()
    {
        switch(hitEffectAt[2])
        {
        case 0:
            spawnEffect(2, hitEffectAt[0] + DataLoader.randomBetween(-6, 6), hitEffectAt[1] + DataLoader.randomBetween(-6, 6));
            spawnBurst(5, 3, hitEffectAt[0], hitEffectAt[1], 0, 15);
            hitEffectAt[2] = 1;
            break;

        case 1:
            spawnBurst(5, 3, hitEffectAt[0], hitEffectAt[1], 15, 25);
            hitEffectAt[2] = -1;
            break;
        }
        switch(crashEffectAt[2])
        {
        case 0:
            spawnEffect(2, crashEffectAt[0] + DataLoader.randomBetween(-6, 6), crashEffectAt[1] + DataLoader.randomBetween(-6, 6));
            crashEffectAt[2]++;
            break;

        case 1:
            spawnBurst(4, 1, crashEffectAt[0], crashEffectAt[1], 15, 25);
            crashEffectAt[2]++;
            break;

        case 2:
            crashEffectAt[2]++;
            break;

        case 3:
            spawnBurst(3, 1, crashEffectAt[0], crashEffectAt[1], 0, 38);
            spawnBurst(3, 3, crashEffectAt[0], crashEffectAt[1], 0, 38);
            crashEffectAt[2]++;
            break;

        case 4:
            spawnBurst(4, 1, crashEffectAt[0], crashEffectAt[1], 0, 47);
            spawnBurst(4, 3, crashEffectAt[0], crashEffectAt[1], 0, 47);
            crashEffectAt[2]++;
            break;

        case 5:
            spawnBurst(5, 1, crashEffectAt[0], crashEffectAt[1], 0, 56);
            spawnBurst(5, 3, crashEffectAt[0], crashEffectAt[1], 0, 56);
            crashEffectAt[2]++;
            break;

        case 6:
            spawnBurst(8, 3, crashEffectAt[0], crashEffectAt[1], 0, 65);
            crashEffectAt[2]++;
            break;

        case 7:
            spawnBurst(6, 3, crashEffectAt[0], crashEffectAt[1], 0, 75);
            crashEffectAt[2] = -1;
            break;
        }
    }

    /**
     * Empties the script buffers and releases the mission's sheets. init loads the sheets of
     * definitions 0 to 9 only once, so they must survive; startMission reloads the others for each
     * level. The outer loop covers all 65 sheets.
     */
    private void clearScripts()
    {
        script.count = 0;
        script.data = null;
        script.next.writePos = 0;
        script.owner.writePos = 0;
        pauseGc();
        for(int stage = 0; stage < 65; stage++)
        {
            int j;
            for(j = 0; j < 10 && spriteDefs[j].imageIndex != stage; j++) { }
            // only sprites not used by the first ten definitions are released
            if(j >= 10) {
            	try {
            		// Exceptions from clear() are ignored, so one failing sheet does not stop the
            		// rest from being released.
            		spriteImages[stage].clear();
                }
            	catch(Exception e) { }
            }
        }

    }

    /**
     * Drops everything tied to a mission: overlays, pooled effects, explosion sequences, the
     * banner, engine state and script sheets. Runs from resetGame, before the ending, and through
     * state 10 whenever a mission ends or the player leaves for the menu.
     */
    private void resetLevel()
    {
        // Only the first two overlays are reset here; signal sets an overlay to 1 and drawGameplay
        // counts it back to 0.
        hitTimers[0] = -1;
        hitTimers[1] = -1;
        for(int i = 0; i < 30; i++) {
			effects[i].active = false;
		}
        effectCount = 0;
        hitEffectAt[2] = -1;
        crashEffectAt[2] = -1;
        bannerIndex = -1;
        engine.clearState();
        clearScripts();
        pauseGc();
    }

    /**
     * Default settings, eight ranking rows in descending score order and a zeroed progress record,
     * so the main menu reports no saved game.
     */
    private void resetRanking()
    {
        autoFireSaved = true;
        SoundManager.sfxReady = true;
        rankScores[0] = 2500;
        rankNames[0][0] = 'T';
        rankNames[0][1] = 'O';
        rankNames[0][2] = 'P';
        rankLevels[0] = 3;
        rankScores[1] = 1500;
        rankNames[1][0] = 'G';
        rankNames[1][1] = 'U';
        rankNames[1][2] = 'N';
        rankLevels[1] = 3;
        rankScores[2] = 1500;
        rankNames[2][0] = 'M';
        rankNames[2][1] = 'A';
        rankNames[2][2] = 'V';
        rankLevels[2] = 3;
        rankScores[3] = 1000;
        rankNames[3][0] = 'I';
        rankNames[3][1] = 'C';
        rankNames[3][2] = 'E';
        rankLevels[3] = 2;
        rankScores[4] = 800;
        rankNames[4][0] = 'V';
        rankNames[4][1] = 'I';
        rankNames[4][2] = 'P';
        rankLevels[4] = 2;
        rankScores[5] = 600;
        rankNames[5][0] = 'B';
        rankNames[5][1] = 'R';
        rankNames[5][2] = 'D';
        rankLevels[5] = 2;
        rankScores[6] = 400;
        rankNames[6][0] = 'G';
        rankNames[6][1] = 'U';
        rankNames[6][2] = 'Z';
        rankLevels[6] = 2;
        rankScores[7] = 200;
        rankNames[7][0] = 'C';
        rankNames[7][1] = 'H';
        rankNames[7][2] = 'R';
        rankLevels[7] = 2;
        for(int i = 0; i < 12; i++) {
			saveBytes[i] = 0;
		}
    }

    /**
     * Frame loop of the game thread. States 10 and 20 are handled first and can change state, so
     * the screen they lead to is drawn in the same frame. While musicPaused is set, a white screen
     * with a resume message is drawn and the thread yields instead of sleeping. Any exception ends
     * the thread.
     */
    public final void run()
    {
        try {
        	// init runs here only when SoundManager.gameState is 1.
        	if(SoundManager.gameState == 1) {
				init();
			}
            pauseGc();
            SoundManager.playSound(0);
            state = 1;
            long frameStart = System.currentTimeMillis();
            do
            {
                if(!SoundManager.musicPaused)
                {
                    if(state == 21)
                    {
                        engine.beginFrame();
                        drawGameplay();
                        engine.endFrame();
                    } else
                    if(state == 10)
                    {
                        resetLevel();
                        state = nextState;
                    } else
                    if(state == 20) {
						startMission();
					}
                    if(state == 22) {
						drawStageIntro();
					}
                    else if(state == 23) {
						drawPause();
					}
                    else if(state == 11) {
						drawTitleMenu();
					}
                    else if(state == 16) {
						drawEmptySave();
					}
                    else if(state == 12) {
						drawLoadMenu();
					}
                    else if(state == 13) {
						drawHelp();
					}
                    else if(state == 14) {
						drawSettings();
					}
                    else if(state == 17) {
						drawAbout();
					}
                    else if(state == 15) {
						drawRanking();
					}
                    else if(state == 18) {
						drawNameEntry();
					}
                    else if(state == 1) {
						drawIntro(true);
					}
                    else if(state == 19) {
						drawPlaneSelect();
					}
                    else if(state == 1500) {
						drawDebug();
					}
                    else if(state == 32) {
						drawSavePrompt();
					}
                    else if(state == 33) {
						drawSavedDone();
					}
                    else if(state == 31) {
						drawMissionClear();
					}
                    else if(state == 41) {
						drawUpgradeMenu();
					}
                    else if(state == 42) {
						drawNextStagePrompt();
					}
                    else if(state == 43) {
						drawResult();
					}
                    else if(state == 51) {
						drawCredits();
					}
                    repaint();
                    serviceRepaints();
                    long now = System.currentTimeMillis();
                    // frameStart is when the current frame was due. With frameDelay 100,
                    // frameStart 1000 and now 1060, the thread sleeps 40 and sets frameStart to
                    // 1100. A slow frame at now 1130 sleeps 0 and sets 1130, so lost time is not
                    // made up later.
                    long sleep = (frameDelay + frameStart) - now;
                    if(sleep < 0L) {
						sleep = 0L;
					}
                    frameStart = now + sleep;
                    Thread.sleep(sleep);
                } else
                {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 176, 208);
                    graphics.setColor(0);
                    graphics.drawString("按任意键继续", 88, 70, Graphics.HCENTER | Graphics.TOP);
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                }
            } while(true);
        }
        catch(Exception e) {
        	return;
        }
    }

    /**
     * Replaces the store with a single record holding the settings, the ranking and saveBytes, in
     * the order loadSave reads them. A failed delete, such as when no store exists yet, is
     * ignored. Write failures are swallowed, and a save that fails after the delete leaves no
     * record, so the next loadSave falls back to defaults.
     */
    private void saveGame() {
        try {
        	RecordStore.deleteRecordStore("tg2_saved");
        }
        catch(Exception e) { }
        try
        {
            saveOut = new ByteArrayOutputStream();
            saveStream = new DataOutputStream(saveOut);
            saveStream.writeBoolean(autoFireSaved);
            saveStream.writeBoolean(SoundManager.sfxReady);
            for(int i = 0; i < 8; i++)
            {
                saveStream.writeInt(rankScores[i]);
                saveStream.writeInt(rankLevels[i]);
                saveStream.writeChar(rankNames[i][0]);
                saveStream.writeChar(rankNames[i][1]);
                saveStream.writeChar(rankNames[i][2]);
            }

            saveStream.write(saveBytes);
            saveData = saveOut.toByteArray();
            saveStore = RecordStore.openRecordStore("tg2_saved", true);
            saveStore.addRecord(saveData, 0, saveData.length);
        }
        catch(Exception e) { }
        finally
        {
            try
            {
                if(saveStore != null) {
					saveStore.closeRecordStore();
				}
                if(saveOut != null) {
					saveOut.close();
				}
                if(saveStream != null) {
					saveStream.close();
				}
            }
            catch(Exception e) { }
            saveData = null;
            saveStore = null;
            saveOut = null;
            saveStream = null;
        }
        pauseGc();
    }

    public final void setSpecialAmmo(int value)
    {
        specialAmmo = value;
    }

    public final void setFuel(int speed)
    {
        hitFlash = 3;
        fuel = speed;
    }

    /**
     * Shows SoundManager.aboutLinesPerPage lines, aboutLineHeight apart; line i of page p comes
     * from index i + aboutLinesPerPage * p.
     */
    private void drawAbout()
    {
        drawBackground();
        if(SoundManager.gameState == 0) {
			drawPanel(5, 24, 166, 165, true);
		} else
        if(SoundManager.gameState == 1 || SoundManager.gameState == 2) {
			drawPanel(5, 24, 166, 165, false);
		}
        if(SoundManager.gameState == 0)
        {
            graphics.setColor(4347273);
            graphics.fillRect(0, 4, 176, 18);
        }
        drawText("关于", 88, 4, 1, Graphics.HCENTER | Graphics.TOP);
        int y = 4 + SoundManager.aboutTop;
        for(int i = 0; i < SoundManager.aboutLinesPerPage; i++)
        {
            drawText(SoundManager.aboutTexts[i + SoundManager.aboutLinesPerPage * aboutPage], 88, y, 0, Graphics.HCENTER | Graphics.TOP);
            y += SoundManager.aboutLineHeight;
        }

        drawButton("返回", true);
        // The right label reflects what -7 will do: advance a page, or wrap to the first page from
        // the last.
        if(aboutPage < SoundManager.lastAboutPage) {
			drawButton("下一页", false);
		} else {
			drawButton("第一页", false);
		}
    }

    /**
     * Load prompt showing the saved level from saveBytes[0]. The cursor is visible in 2 of every 3
     * frames.
     */
    private void drawLoadMenu()
    {
        drawBackground();
        if(SoundManager.gameState == 0) {
			drawPanel(5, 59, 166, 80, true);
		} else
        if(SoundManager.gameState == 1 || SoundManager.gameState == 2) {
			drawPanel(5, 59, 166, 80, false);
		}
        drawText("存档 -", 88, 69, 0, Graphics.HCENTER | Graphics.TOP);
        drawText("关卡 " + saveBytes[0] + " 完成", 88, 81, 0, Graphics.HCENTER | Graphics.TOP);
        drawText("载入存储吗?", 88, 93, 0, Graphics.HCENTER | Graphics.TOP);
        drawText("- 是", 62, 111, 0, Graphics.LEFT | Graphics.TOP);
        drawText("- 否", 62, 123, 0, Graphics.LEFT | Graphics.TOP);
        blinkPhase = (blinkPhase + 1) % 3;
        if(blinkPhase < 2)
        {
            if(loadChoice == 0) {
				drawSymbol('>', 52, 112);
			} else {
				drawSymbol('>', 52, 124);
			}
        }
    }

    /**
     * Same layout and blink as the load prompt; saveYes picks the cursor row.
     */
    private void drawSavePrompt()
    {
        drawBackground();
        if(SoundManager.gameState == 0) {
			drawPanel(5, 56, 166, 95, true);
		} else
        if(SoundManager.gameState == 1 || SoundManager.gameState == 2) {
			drawPanel(5, 56, 166, 95, false);
		}
        drawText("你已经通过关卡" + level, 88, 66, 0, Graphics.HCENTER);
        drawText("保存进度吗？", 88, 78, 0, Graphics.HCENTER);
        drawText("- 是", 62, 92, 0, Graphics.LEFT | Graphics.TOP);
        drawText("- 否", 62, 104, 0, Graphics.LEFT | Graphics.TOP);
        drawText("注意:如果已有存档，", 10, 120, 0, Graphics.LEFT | Graphics.TOP);
        drawText("原来的存档将被覆盖。", 10, 134, 0, Graphics.LEFT | Graphics.TOP);
        blinkPhase = (blinkPhase + 1) % 3;
        if(blinkPhase < 2) {
			if(saveYes) {
				drawSymbol('>', 52, 92);
			} else {
				drawSymbol('>', 52, 104);
			}
		}
    }

    /**
     * Briefing drawn over the frozen flight scene and timed by briefTick. The heading appears
     * after frame 4 and the target name after 12. After frame 20 each revealOrder unit flashes for
     * its four-tick slot in turn (ticks 21 to 23 for the first), then the closing text flashes,
     * stays, and the flight starts.
     */
    private void drawStageIntro()
    {
        briefTick++;
        // Only the first frame runs beginFrame/endFrame, so the scene is built once and later
        // frames redraw it without advancing it.
        if(briefTick == 1)
        {
            engine.beginFrame();
            drawGameplay();
            engine.endFrame();
        } else
        {
            drawGameplay();
        }
        drawText("关卡 " + level, 25, 14, 1, Graphics.LEFT | Graphics.TOP);
        drawPanel(5, 34, 166, 160, true);
        if(briefTick > 4) {
			drawText("主要目标", 10, 39, 0, Graphics.LEFT | Graphics.TOP);
		}
        if(briefTick > 12) {
			drawText(missionText, 166, 46, 0, Graphics.RIGHT);
		}
        int step = 4;
        if(slotCount != 0) {
			for(int i = 0; i < slotCount; i++) {
				spriteImages[slotUnits[i].imageIndex].drawInBounds(graphics, slotPos[i][0], 44 + slotPos[i][1], slotUnits[i].bounds[0]);
			}
		} else {
			drawText("? ? ? ? ?", 88, 112, 0, Graphics.HCENTER);
		}
        if(briefTick <= 20) {
			return;
		}
        int stk;
        if(revealOrder != null)
        {
            // Level 1 trace with three reveals: ticks 21 to 23 flash unit 2, 24 to 27 unit 3, and
            // 28 to 31 unit 1. Then stk is 3, the closing text flashes through tick 35 and stays
            // through 43, and tick 44 plays sound 0 and enters state 21.
            for(stk = 0; stk < revealOrder.length; stk++)
            {
                if(briefTick < 24 + step * stk)
                {
                	// On odd ticks the unit's alternate image is drawn on top, so the unit blinks.
                	if(briefTick % 2 == 1) {
						spriteImages[slotUnits[revealOrder[stk]].imageIndex].drawAlt(graphics, slotPos[revealOrder[stk]][0], 44 + slotPos[revealOrder[stk]][1]);
					}
                    return;
                }
            }
        } else {
			// Without reveals stk is 0: the text flashes on ticks 21 to 23, stays from 24 to 31,
			// and the flight starts at 32.
			stk = 0;
		}
        if(briefTick < 24 + step * stk) {
			if(briefTick % 2 == 1) {
				drawText("祝你好运", 166, 178, 0, Graphics.RIGHT);
			}
        }
        else if(briefTick < 32 + 4 * stk) {
			drawText("祝你好运", 166, 178, 0, Graphics.RIGHT);
		} else {
			SoundManager.playSound(0);
            state = 21;
        }
    }

    /**
     * Scrolls a fixed list of credit lines upward over a solid fill, with endingImage on top in
     * gameState 1. Text stays at y 97 for the first 10 steps, then moves up 2 px per step: scrollY
     * 60 puts the heading at 97 - 100 = -3. Each frame adds one step; past 391 nothing more is
     * drawn and the next key leaves.
     */
    private void drawCredits()
    {
        SoundManager.creditsShowing = true;
        int textY = 97;
        if(scrollY > 391) {
			return;
		}
        // Line spacing alternates 14 and 25 px, so the lines form groups; the gaps of 111 separate
        // the heading and the closing line.
        if(scrollY > 10) {
			textY = 97 - (scrollY - 10) * 2;
		}
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        if(SoundManager.gameState == 0) {
			graphics.setColor(255);
		}
        graphics.fillRect(0, 0, 176, 208);
        if(SoundManager.gameState == 1) {
			graphics.drawImage(endingImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
		}
        drawText("通 关 ！", 88, textY, 1, Graphics.HCENTER | Graphics.TOP);
        textY += 111;
        drawText(SoundManager.creditNames[0], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 25;
        drawText(SoundManager.creditNames[1], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 14;
        drawText(SoundManager.creditNames[2], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 25;
        drawText(SoundManager.creditNames[3], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 14;
        drawText(SoundManager.creditNames[4], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 25;
        drawText(SoundManager.creditNames[5], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 14;
        drawText(SoundManager.creditNames[6], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 14;
        drawText(SoundManager.creditNames[7], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 25;
        drawText(SoundManager.creditNames[8], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 14;
        drawText(SoundManager.creditNames[9], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 25;
        drawText(SoundManager.creditNames[10], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 14;
        drawText(SoundManager.creditNames[11], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 14;
        drawText(SoundManager.creditNames[12], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 25;
        drawText(SoundManager.creditNames[13], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 14;
        drawText(SoundManager.creditNames[14], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 25;
        drawText(SoundManager.creditNames[15], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 14;
        drawText(SoundManager.creditNames[16], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 14;
        drawText(SoundManager.creditNames[17], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 25;
        drawText(SoundManager.creditNames[18], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 25;
        drawText(SoundManager.creditNames[19], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 14;
        drawText(SoundManager.creditNames[20], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 25;
        drawText(SoundManager.creditNames[21], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 14;
        drawText(SoundManager.creditNames[22], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 25;
        drawText(SoundManager.creditNames[23], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 14;
        drawText(SoundManager.creditNames[24], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 25;
        drawText(SoundManager.creditNames[25], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 14;
        drawText(SoundManager.creditNames[26], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 25;
        drawText(SoundManager.creditNames[27], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 14;
        drawText(SoundManager.creditNames[28], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 25;
        drawText(SoundManager.creditNames[29], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 14;
        drawText(SoundManager.creditNames[30], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 14;
        drawText(SoundManager.creditNames[31], 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        textY += 111;
        drawText("WWW.GAMESTUDIO.EXAMPLE", 88, textY, 0, Graphics.HCENTER | Graphics.TOP);
        scrollY++;
        SoundManager.creditsShowing = false;
    }

    /**
     * Each letter sits in a 13 px column starting at x 55, centred at 61, 74 and 87. The selected
     * column is filled white with arrow halves above and below; at cursor 3 the finish label is
     * framed instead.
     */
    private void drawNameEntry()
    {
        drawBackground();
        if(SoundManager.gameState == 0) {
			drawPanel(5, 51, 166, 105, true);
		} else
        if(SoundManager.gameState == 1 || SoundManager.gameState == 2) {
			drawPanel(5, 51, 166, 105, false);
		}
        drawText("第" + (highlightRank + 1) + "名" + " " + score + " 分", 88, 76, 0, Graphics.HCENTER | Graphics.TOP);
        drawText("请输入你的名字", 88, 90, 0, Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(10461087);
        graphics.drawRect(50, 116, 76, 19);
        graphics.setColor(0xffffff);
        if(nameCursor < 3)
        {
            graphics.fillRect(nameCursor * 13 + 55, 117, 13, 18);
            drawClipped(arrowImage, nameCursor * 13 + 57, 110, 0, 0, 9, 5);
            drawClipped(arrowImage, nameCursor * 13 + 57, 137, 9, 0, 9, 5);
        } else
        {
            graphics.drawRect(95, 117, 30, 17);
        }
        drawText("结束", 98, 119, 0, Graphics.LEFT | Graphics.TOP);
        drawAlignedText("" + glyphChars[nameIndices[0]], 61, 122, 0, Graphics.HCENTER | Graphics.TOP);
        drawAlignedText("" + glyphChars[nameIndices[1]], 74, 122, 0, Graphics.HCENTER | Graphics.TOP);
        drawAlignedText("" + glyphChars[nameIndices[2]], 87, 122, 0, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws one flight frame: the engine's background and first drawGauge pass, the plane, hit
     * overlays, pooled effects, further engine passes, the warning banner and the HUD. If
     * updatePlane returns false, the frame stops there without overlays or HUD.
     */
    private void drawGameplay()
    {
        graphics.setClip(0, 0, 176, 208);
        engine.clearFrame(graphics);
        // The drawGauge calls are chained: each returns a value that is passed into the next
        // (gaugeTop, then gaugeLabel).
        int gaugeTop = engine.drawGauge(graphics, engine.phase, 13);
        if(!engine.updatePlane(graphics)) {
			return;
		}
        engine.drawPlane(graphics);
        if(hitTimers[0] > 0) {
			hitTimers[0]--;
			drawClipped(explosionImage, engine.planeX() - 12, engine.planeY() - 15, 0, 0, 24, 17);
		}
        if(hitTimers[1] > 0) {
			hitTimers[1]--;
			drawClipped(explosionImage, engine.planeX() - 11, engine.planeY() - 20, 24, 0, 25, 17);
		}
        if(hitTimers[2] > 0) {
			hitTimers[2]--;
			drawClipped(explosionImage, engine.planeX() - 30, engine.planeY() - 7, 24, 0, 25, 17);
		}
        if(hitTimers[3] > 0) {
			hitTimers[3]--;
			drawClipped(explosionImage, engine.planeX() + 11, engine.planeY() - 7, 24, 0, 25, 17);
		}
        updateExplosions();
        // remaining counts down from effectCount as active slots are drawn and ends the scan once
        // it reaches 0.
        int remaining = effectCount;
        for(int i = 0; i < 30; i++)
        {
            if(effects[i].active)
            {
                effects[i].sprite.drawInBounds(graphics, effects[i].x, effects[i].y, effects[i].definition.bounds[effects[i].frame]);
                effects[i].frame++;
                // Effects built from weapons[0] (types 0 and 20) last two frames. All others last
                // four, with frame indexing bounds 0 to 3.
                if(effects[i].definition == weapons[0] && effects[i].frame > 1)
                {
                    effects[i].active = false;
                    effectCount--;
                } else
                if(effects[i].frame > 3)
                {
                    effects[i].active = false;
                    effectCount--;
                }
                remaining--;
            }
            if(remaining <= 0) {
				break;
			}
        }
        int gaugeLabel = engine.drawGauge(graphics, gaugeTop, 15);
        engine.drawItem(graphics, upgradeSprite);
        engine.drawGauge(graphics, gaugeLabel, 100);
        // The banner runs 22 frames. Frames 0 to 5 and 19 to 21 open and close it with thin strips
        // from warningImage. Frames 6 to 18 show the full banner, replaced by a white box on
        // frames 6, 8, 10 and 12 so it flickers.
        if(bannerIndex >= 0)
        {
            switch(bannerIndex)
            {
            case 0:
            case 21:
                drawClipped(warningImage, 22, 85, 0, 0, 131, 3);
                break;

            case 1:
                drawClipped(warningImage, 22, 85, 0, 3, 131, 3);
                break;

            case 2:
            case 20:
                drawClipped(warningImage, 22, 85, 0, 6, 131, 3);
                break;

            case 3:
                drawClipped(warningImage, 22, 85, 0, 9, 131, 3);
                break;

            case 4:
            case 19:
                drawClipped(warningImage, 22, 79, 0, 11, 131, 14);
                break;

            case 5:
                drawClipped(warningImage, 22, 73, 0, 24, 131, 26);
                break;

            case 6:
            case 8:
            case 10:
            case 12:
                graphics.setClip(22, 70, 131, 32);
                graphics.setColor(0xffffff);
                graphics.fillRect(22, 70, 131, 32);
                break;

            default:
                drawClipped(warningImage, 22, 70, 0, 50, 131, 32);
                break;
            }
            bannerIndex++;
            if(bannerIndex > 21) {
				bannerIndex = -1;
			}
        }
        if(soloPlane) {
			drawClipped(bombIcon, 0, 12, 19, 0, 20, 21);
		} else {
			drawClipped(bombIcon, 0, 12, 0, 0, 19, 21);
		}
        // Special ammo count; a cross is drawn over the icon when it is 0.
        drawAlignedText("X" + specialAmmo, 2, 33, 0, Graphics.LEFT | Graphics.TOP);
        if(specialAmmo == 0) {
			drawClipped(closeIcon, 3, 16, 0, 0, 13, 13);
		}
        drawClipped(bombIcon, 0, 46, 39, 0, 22, 23);
        drawAlignedText("X" + medals, 2, 69, 0, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(ieLabel, 1, 86, Graphics.LEFT | Graphics.TOP);
        // setFuel sets hitFlash to 3, so the bar shows full white on frames 3 and 1 and blinks
        // twice.
        if(hitFlash % 2 == 1)
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(4, 89, 4, 100);
            if(fuel < 25) {
				flashPhase = (flashPhase + 1) % 6;
			}
        } else
        {
            // Black covers the empty top of the 100 px bar: fuel 70 leaves 30 px black. Below 25
            // fuel the cover alternates every three frames between black and a second colour.
            if(fuel < 25) {
                if(flashPhase < 3) {
					graphics.setColor(0);
				} else {
					graphics.setColor(8388608);
				}
                flashPhase = (flashPhase + 1) % 6;
            } else {
				graphics.setColor(0);
			}
            graphics.fillRect(4, 89, 4, 100 - fuel);
        }
        if(hitFlash > 0) {
			hitFlash--;
		}
        if(gameOverShown) {
			drawText("游 戏 结 束", 88, 81, 1, Graphics.HCENTER | Graphics.TOP);
		}
    }

    /**
     * Five shop rows: the selected one is 90 px tall with price and instructions, the others 27
     * px. Starting at y = 59 - 27 * menuIndex keeps the selected row at y 59; with menuIndex 2,
     * rows 0 and 1 sit at 5 and 32. Also draws the medal box and the propeller markers, omitting
     * the upper one on the first row and the lower one on the last.
     */
    private void drawUpgradeMenu()
    {
        drawBackground();
        int y = 59 - menuIndex * 27;
        for(int row = 0; row < 5; row++)
        {
            int offsetY;
            if(row == menuIndex)
            {
                drawBox(7, y, 163, 90);
                // A purchase sets feedbackTimer to 3, which flashes the row on frames 3 and 1.
                if(feedbackTimer > 0)
                {
                    if(feedbackTimer % 2 == 1)
                    {
                        graphics.setColor(0xffffff);
                        if(SoundManager.gameState == 0) {
							graphics.setColor(4347273);
						}
                        graphics.fillRect(8, y + 1, 161, 88);
                    }
                    feedbackTimer--;
                }
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(buttonImage, 14, y + 5, Graphics.LEFT | Graphics.TOP);
                graphics.setColor(0xffffff);
                graphics.drawRect(13, y + 4, 150, 27);
                offsetY = 4;
                if(row <= 2)
                {
                    if(weaponLevels[row] < maxWeaponLevels[row])
                    {
                        // Draws one icon per medal of the price, spaced 78 / price px apart with a
                        // cap of 20 and centred when capped. A price of 3 gives spacing 26, capped
                        // to 20, starting at 9 + 6 * 3 / 2 = 18.
                        int perLevel = weaponLevels[0] + weaponLevels[1] + weaponLevels[2] + 1;
                        int spacing = 78 / perLevel;
                        int startX = 9;
                        if(spacing > 20)
                        {
                            startX = 9 + (spacing - 20) * perLevel / 2;
                            spacing = 20;
                        }
                        while(perLevel > 0)
                        {
                            perLevel--;
                            spriteImages[upgradeSprite.imageIndex].drawInBounds(graphics, startX + 25, y + 34, upgradeSprite.bounds[0]);
                            startX += spacing;
                        }
                        drawText("需要", 10, y + 34 + 6, 0, Graphics.LEFT | Graphics.TOP);
                        drawText("升级", startX + 40 + 10, y + 34 + 6, 0, Graphics.LEFT | Graphics.TOP);
                        drawText("按确定键升级", 12, y + 80 - 5 + 0, 0, Graphics.LEFT | Graphics.TOP);
                    } else
                    {
                        drawText("已达到最高级", 15, y + 68, 0, Graphics.LEFT | Graphics.TOP);
                    }
                    if(row == 0) {
						drawText("主炮", 128, (y + 11) - 4, 0, Graphics.LEFT | Graphics.TOP);
					} else
                    if(row == 1 || row == 2) {
						drawText("副炮", 128, (y + 11) - 4, 0, Graphics.LEFT | Graphics.TOP);
					}
                } else
                if(row == 3)
                {
                    if(fuel < 100)
                    {
                        spriteImages[upgradeSprite.imageIndex].drawInBounds(graphics, 45, y + 34, upgradeSprite.bounds[0]);
                        drawText("需要", 10, (y + 56) - 10, 0, Graphics.LEFT | Graphics.TOP);
                        drawText("增加燃料", 88, (y + 56) - 10, 0, Graphics.LEFT | Graphics.TOP);
                        drawText("按确定键增加燃料", 12, y + 80 - 5 + 0, 0, Graphics.LEFT | Graphics.TOP);
                    } else
                    {
                        drawText("你的油箱已满", 10, y + 68, 0, Graphics.LEFT | Graphics.TOP);
                    }
                } else
                if(specialAmmo < 4)
                {
                    // The special ammo price is a fixed two icons, matching the two medals
                    // keyPressed charges.
                    int iconX = 24;
                    int remainingIcons = 2;
                    while(remainingIcons > 0)
                    {
                        remainingIcons--;
                        spriteImages[upgradeSprite.imageIndex].drawInBounds(graphics, iconX + 25, y + 34, upgradeSprite.bounds[0]);
                        iconX += 16;
                    }
                    drawText("需要", iconX - 40, y + 34 + 6, 0, Graphics.LEFT | Graphics.TOP);
                    drawText("增加", iconX + 40, y + 34 + 6, 0, Graphics.LEFT | Graphics.TOP);
                    drawText("按确定键增加", 12, y + 80 - 8 + 0, 0, Graphics.LEFT | Graphics.TOP);
                } else
                {
                    drawText("已不能加载更多", 15, y + 68, 0, Graphics.LEFT | Graphics.TOP);
                }
            } else
            {
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(buttonImage, 14, y + 1, Graphics.LEFT | Graphics.TOP);
                graphics.setColor(5460864);
                graphics.drawRect(13, y, 150, 27);
                offsetY = 0;
            }
            switch(row)
            {
            case 0:
                if(soloPlane) {
					drawClipped(iconImage, 24, y + 2 + offsetY, 0, 0, 13, 24);
				} else {
					drawClipped(iconImage, 26, y + 1 + offsetY, 40, 0, 9, 26);
				}
                drawText("等级 " + weaponLevels[0], 49, y + 5 + offsetY, 1, Graphics.LEFT | Graphics.TOP);
                break;

            case 1:
                drawClipped(iconImage, 18, y + 3 + offsetY, 13, 1, 27, 22);
                drawText("等级 " + weaponLevels[1], 49, y + 5 + offsetY, 1, Graphics.LEFT | Graphics.TOP);
                break;

            case 2:
                if(soloPlane) {
					drawClipped(iconImage, 26, y + 1 + offsetY, 40, 0, 9, 26);
				} else {
					drawClipped(iconImage, 24, y + 2 + offsetY, 0, 0, 13, 24);
				}
                drawText("等级 " + weaponLevels[2], 49, y + 5 + offsetY, 1, Graphics.LEFT | Graphics.TOP);
                break;

            case 3:
                spriteImages[upgradeSprite.imageIndex].drawInBounds(graphics, 21, y + offsetY - 1, upgradeSprite.bounds[2]);
                drawAlignedText(fuel + "%", 53, y + 9 + offsetY, 0, Graphics.LEFT | Graphics.TOP);
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(fuelIcon, 81, y + 7 + offsetY, Graphics.LEFT | Graphics.TOP);
                graphics.setColor(0);
                // Black covers the missing fuel from the right end at x 156: fuel 50 gives (50 *
                // 72) / 100 = 36 px.
                int barWidth = ((100 - fuel) * 72) / 100;
                graphics.fillRect(156 - barWidth, y + 10 + offsetY, barWidth, 4);
                break;

            case 4:
                if(soloPlane)
                {
                    drawClipped(iconImage, 19, y + 1 + offsetY, 79, 1, 24, 24);
                    for(int lvl = 0; lvl < specialAmmo; lvl++)
                        drawClipped(bombIcon, lvl * 22 + 79, y + 2 + offsetY, 19, 0, 20, 21);

                    break;
                }
                drawClipped(iconImage, 16, y + 1 + offsetY, 49, 0, 30, 26);
                for(int lvl = 0; lvl < specialAmmo; lvl++)
                    drawClipped(bombIcon, lvl * 22 + 79, y + 2 + offsetY, 0, 0, 19, 21);

                break;
            }
            if(row == menuIndex) {
				y += 90;
			} else {
				y += 27;
			}
        }
        drawBox(0, 0, 71, 36);
        spriteImages[upgradeSprite.imageIndex].drawInBounds(graphics, 4, 2, upgradeSprite.bounds[0]);
        drawAlignedText("X" + medals, 37, 12, 1, Graphics.LEFT | Graphics.TOP);
        drawButton("完成", false);
        if(menuIndex == 0) {
			animatePropeller(74, 41, 112, false, true);
		} else
        if(menuIndex == 4) {
			animatePropeller(74, 41, 112, true, false);
		} else {
			animatePropeller(74, 41, 112, true, true);
		}
    }

    /**
     * Draws the shop underneath, tiles over it and shows the notice for resultKind. The shop
     * (state 41) takes over once resultTimer falls below 0, so a timer of 30 lasts 31 frames.
     */
    private void drawResult()
    {
        drawUpgradeMenu();
        fillTiled(0, 0, 176, 208);
        if(resultKind == 0) {
			drawPanel(5, 79, 166, 50, true);
			drawText("关卡 " + level + " 完成", 88, 95, 1, Graphics.HCENTER | Graphics.TOP);
		} else
        if(resultKind == 1)
        {
            drawPanel(5, 79, 166, 50, true);
            drawText("不足", 80, 100, 0, Graphics.LEFT | Graphics.TOP);
            spriteImages[upgradeSprite.imageIndex].drawInBounds(graphics, 35, 90, upgradeSprite.bounds[0]);
        } else
        if(resultKind == 2)
        {
            drawPanel(5, 79, 166, 50, true);
            drawText("使用", 20, 100, 0, Graphics.LEFT | Graphics.TOP);
            drawText("升级", 83, 100, 0, Graphics.LEFT | Graphics.TOP);
            spriteImages[upgradeSprite.imageIndex].drawInBounds(graphics, 46, 90, upgradeSprite.bounds[0]);
        }
        resultTimer--;
        if(resultTimer < 0) {
			state = 41;
		}
    }

    /**
     * Confirm dialog over the shop. The cursor at 88 + 12 * confirmIndex lines up with the three
     * option rows.
     */
    private void drawNextStagePrompt()
    {
        drawUpgradeMenu();
        drawPanel(5, 56, 166, 95, true);
        drawText("准备好进入下一关了吗？", 88, 66, 0, Graphics.HCENTER);
        drawText("- 是", 73, 88, 0, Graphics.LEFT | Graphics.TOP);
        drawText("- 否", 73, 100, 0, Graphics.LEFT | Graphics.TOP);
        drawText("- 重置", 73, 112, 0, Graphics.LEFT | Graphics.TOP);
        blinkPhase = (blinkPhase + 1) % 3;
        if(blinkPhase < 2) {
			drawSymbol('>', 64, 88 + confirmIndex * 12);
		}
    }

    private void drawHelp()
    {
        int pad = 0;
        drawBackground();
        if(SoundManager.gameState == 0) {
			drawPanel(5, 29, 166, 165, true);
		} else
        if(SoundManager.gameState == 1 || SoundManager.gameState == 2) {
			drawPanel(5, 29, 166, 165, false);
		}
        if(SoundManager.gameState == 0)
        {
            graphics.setColor(4347273);
            graphics.fillRect(0, 9, 176, 18);
        }
        drawText("帮助", 88, 9, 1, Graphics.HCENTER | Graphics.TOP);
        int y = 9 + SoundManager.helpTop;
        for(int i = 0; i < 9; i++)
        {
            drawText(SoundManager.helpTexts[i + helpPage * 9], 88, y, 0, Graphics.HCENTER | Graphics.TOP);
            if(helpPage == 1 && i == 4) {
				spriteImages[upgradeSprite.imageIndex].drawInBounds(graphics, 8, y, upgradeSprite.bounds[2]);
			} else
            if(helpPage == 1 && i == 7) {
				spriteImages[upgradeSprite.imageIndex].drawInBounds(graphics, 10, y, upgradeSprite.bounds[0]);
			}
            y += SoundManager.helpLineHeight;
        }

        drawButton("返回", true);
        if(helpPage == 0) {
			drawButton("下一页", false);
		} else {
			drawButton("前一页", false);
		}
    }

    /**
     * Eight rows 14 px apart from y 69: position, bitmap-font name, level or the cleared label,
     * and right-aligned score. The highlightRank row gets a white frame.
     */
    private void drawRanking()
    {
        int y = 29;
        drawBackground();
        if(SoundManager.gameState == 0) {
			drawPanel(5, 59, 166, 139, true);
		} else
        if(SoundManager.gameState == 1 || SoundManager.gameState == 2) {
			drawPanel(5, 59, 166, 139, false);
		}
        if(SoundManager.gameState == 0)
        {
            graphics.setColor(4347273);
            graphics.fillRect(0, 29, 176, 18);
        }
        drawText("排行榜", 88, 29, 1, Graphics.HCENTER | Graphics.TOP);
        y += 40;
        for(int row = 0; row < 8; row++)
        {
            if(highlightRank == row)
            {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0xffffff);
                graphics.drawRect(10, y - 2, 156, 13);
            }
            drawAlignedText("" + (row + 1), 15, y, 0, Graphics.LEFT | Graphics.TOP);
            drawGlyphs(rankNames[row], 31, y, 0);
            if(rankLevels[row] > maxLevel) {
				drawText("通关", 70, y - 2, 0, Graphics.LEFT | Graphics.TOP);
			} else {
				drawText("关卡 " + rankLevels[row], 70, y - 2, 0, Graphics.LEFT | Graphics.TOP);
			}
            drawNumber(rankScores[row], 156, y);
            y += 14;
        }

    }

    /**
     * Shows the previous, current and next entries of the seven-item menu with wraparound; choice
     * 0 shows item 6 above and item 1 below. The middle band is tiled over and the propeller marks
     * the current entry.
     */
    private void drawTitleMenu()
    {
        drawIntro(false);
        fillTiled(0, 0, 176, 208);
        drawPanel(16, 56, 144, 88, true);
        int prevIndex;
        if((prevIndex = choice - 1) < 0) {
			prevIndex = 6;
		}
        drawText(SoundManager.menuItems[prevIndex], 88, 66, 1, Graphics.HCENTER | Graphics.TOP);
        int nextIndex;
        if((nextIndex = choice + 1) > 6) {
			nextIndex = 0;
		}
        drawText(SoundManager.menuItems[nextIndex], 88, 116, 1, Graphics.HCENTER | Graphics.TOP);
        if(SoundManager.gameState == 1 || SoundManager.gameState == 2) {
			fillTiled(20, 64, 136, 72);
		}
        animatePropeller(74, 68, 50, true, true);
        drawText(SoundManager.menuItems[choice], 88, 91, 1, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Shown for the 20 frames set in keyPressed, then back to the main menu.
     */
    private void drawEmptySave()
    {
        drawBackground();
        fillTiled(0, 0, 176, 208);
        drawPanel(5, 79, 166, 50, true);
        drawText("无存储数据。", 88, 99, 0, Graphics.HCENTER | Graphics.TOP);
        noSaveTimer--;
        if(noSaveTimer <= 0) {
			state = 11;
		}
    }

    /**
     * Draws the opening image. With showPrompt, the prompt is visible on ticks 5 to 9 of every 10:
     * as text in gameState 0, as pressImage in gameStates 1 and 2.
     */
    private void drawIntro(boolean showPrompt)
    {
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(openImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        if(showPrompt)
        {
            promptTick = (promptTick + 1) % 10;
            if(promptTick >= 5)
            {
                graphics.setColor(0);
                if(SoundManager.gameState == 0) {
					drawText("按任意键继续", 88, 172, 1, Graphics.HCENTER | Graphics.TOP);
					return;
				}
                if(SoundManager.gameState == 1 || SoundManager.gameState == 2) {
					graphics.drawImage(pressImage, 88, 172, Graphics.HCENTER | Graphics.TOP);
				}
            }
        }
    }

    /**
     * The cursor blinks on 3 of every 6 frames. The sound row is drawn only when
     * SoundManager.soundOn is true, matching the cursor skipping it in keyPressed.
     */
    private void drawSettings()
    {
        blinkPhase = (blinkPhase + 1) % 6;
        drawBackground();
        if(SoundManager.gameState == 0) {
			drawPanel(5, 59, 166, 120, true);
		} else
        if(SoundManager.gameState == 1 || SoundManager.gameState == 2) {
			drawPanel(5, 59, 166, 120, false);
		}
        if(SoundManager.gameState == 0)
        {
            graphics.setColor(4347273);
            graphics.fillRect(0, 29, 176, 18);
        }
        drawText("设置", 88, 29, 1, Graphics.HCENTER | Graphics.TOP);
        drawText("自动开火", 25, 79, 0, Graphics.LEFT | Graphics.TOP);
        if(autoFire) {
			drawText("开", 120, 79, 0, Graphics.HCENTER | Graphics.TOP);
		} else {
			drawText("关", 120, 79, 0, Graphics.HCENTER | Graphics.TOP);
		}
        if(settingsCursor == 0 && blinkPhase < 3) {
			drawSymbol('>', 15, 78);
		}
        if(SoundManager.soundOn) {
			drawText("声音", 25, 109, 0, Graphics.LEFT | Graphics.TOP);
			if(soundOn) {
				drawText("开", 120, 109, 0, Graphics.HCENTER | Graphics.TOP);
			} else {
				drawText("关", 120, 109, 0, Graphics.HCENTER | Graphics.TOP);
			}
            if(settingsCursor == 1 && blinkPhase < 3) {
				drawSymbol('>', 15, 108);
			}
        }
        drawText("确认", 45, 139, 0, Graphics.LEFT | Graphics.TOP);
        drawText("取消", 95, 139, 0, Graphics.LEFT | Graphics.TOP);
        if(settingsCursor == 2 && blinkPhase < 3)
        {
            if(confirmYes) {
				drawSymbol('>', 35, 138);
			} else {
				drawSymbol('>', 85, 138);
			}
        }
    }

    /**
     * Draws the frozen flight scene (no beginFrame/endFrame) with four entries 30 px apart. The
     * highlight at 62 + 30 * pauseCursor lines up with the entry text at 64, 94, 124 and 154.
     */
    private void drawPause()
    {
        drawGameplay();
        drawText("暂停", 88, 24, 1, Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(4347273);
        graphics.fillRect(30, 62 + pauseCursor * 30, 118, 22);
        graphics.setColor(9870784);
        graphics.drawRect(29, 61 + pauseCursor * 30, 119, 23);
        graphics.setColor(0xffffff);
        graphics.drawRect(28, 60 + pauseCursor * 30, 121, 24);
        drawText("1 返回游戏", 40, 64, 1, Graphics.LEFT | Graphics.TOP);
        drawText("2 设置", 40, 94, 1, Graphics.LEFT | Graphics.TOP);
        drawText("3 主菜单", 40, 124, 1, Graphics.LEFT | Graphics.TOP);
        drawText("4 退出", 40, 154, 1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Increments loadProgress before drawing, fills loadProgress * 150 / loadTotal px, and pushes
     * the image to the screen at once, since loading runs outside the frame loop. The first call
     * in init, with loadTotal 15, fills 10 px.
     */
    private void drawLoading()
    {
        loadProgress++;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xffffff);
        graphics.drawRect(13, 160, 153, SoundManager.loadingBarHeight);
        graphics.setColor(0);
        graphics.drawRect(14, 161, 151, SoundManager.loadingBarHeight - 2);
        graphics.setColor(65280);
        graphics.fillRect(15, 162, (loadProgress * 150) / loadTotal, SoundManager.loadingBarHeight - 3);
        drawText("载入中", 88, 163, 0, Graphics.HCENTER | Graphics.TOP);
        repaint();
        serviceRepaints();
    }

    /**
     * After 20 frames, continues as case 32 does without saving: the pending upgrade hint first,
     * otherwise the shop.
     */
    private void drawSavedDone()
    {
        drawBackground();
        fillTiled(0, 0, 176, 208);
        drawPanel(5, 79, 166, 50, true);
        drawText("数据已保存。", 88, 99, 0, Graphics.HCENTER | Graphics.TOP);
        saveTimer--;
        if(saveTimer <= 0)
        {
            if(upgradeRequired)
            {
                resultKind = 2;
                resultTimer = 20;
                upgradeRequired = false;
                menuIndex = 0;
                state = 43;
            } else
            {
                state = 41;
            }
        }
    }

    /**
     * Draws either the selected plane's band with its comparison bars and pictures, or during the
     * slide two bands moving apart.
     */
    private void drawPlaneSelect()
    {
        int selected = soloPlane ? 0 : 1;
        int width = SoundManager.pilotNames[1 - selected].length() * 16;
        // The timer is lowered before drawing, so a freshly set 5 is drawn as 4.
        if(slideTimer > 0) {
			slideTimer--;
		}
        drawBackground();
        if(SoundManager.gameState == 0)
        {
            graphics.setColor(4347273);
            graphics.fillRect(0, 23, 176, 18);
        }
        drawText("选择战机", 88, 23, 1, Graphics.HCENTER | Graphics.TOP);
        drawPanel(5, 65, 166, 119, false);
        if(SoundManager.gameState == 0)
        {
            graphics.setColor(13421772);
            graphics.fillRect(5, 65, 166, 119);
        }
        try
        {
            if(planeListShown)
            {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(sideColors[1 - selected]);
                graphics.fillRect(0, 46, 176, 19);
                drawText(SoundManager.pilotNames[1 - selected], 88, 47, 1, Graphics.HCENTER | Graphics.TOP);
                fillTiled((176 - width) >> 1, 46, width, 18);
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(sideColors[selected]);
                graphics.fillRect(0, 62, 176, 19);
                graphics.setColor(0xffffff);
                graphics.drawLine(0, 79, 176, 79);
                drawText(SoundManager.pilotNames[selected], 88, 64, 1, Graphics.HCENTER | Graphics.TOP);
                drawText("控制", 23, 86, 0, Graphics.LEFT | Graphics.TOP);
                drawText("主炮火力", 23, 106, 0, Graphics.LEFT | Graphics.TOP);
                drawText("副炮火力", 23, 126, 0, Graphics.LEFT | Graphics.TOP);
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(16760832);
                if(soloPlane)
                {
                    // The three bars compare the planes: 80, 60 and 40 px for the first plane, 40,
                    // 80 and 60 for the other.
                    graphics.fillRect(23, 99, 80, 5);
                    graphics.fillRect(23, 119, 60, 5);
                    graphics.fillRect(23, 139, 40, 5);
                    drawClipped(bombIcon, 40, 152, 19, 0, 20, 21);
                    drawClipped(iconImage, 66, 152, 79, 1, 24, 24);
                    spriteImages[spriteDefs[0].imageIndex].drawInBounds(graphics, 117, 143, spriteDefs[0].bounds[2]);
                    spriteImages[spriteDefs[1].imageIndex].drawClipped(graphics, 122, 103);
                    spriteImages[spriteDefs[1].imageIndex].drawClipped(graphics, 140, 103);
                    spriteImages[spriteDefs[1].imageIndex].drawClipped(graphics, 122, 127);
                    spriteImages[spriteDefs[1].imageIndex].drawClipped(graphics, 140, 127);
                } else
                {
                    graphics.fillRect(23, 99, 40, 5);
                    graphics.fillRect(23, 119, 80, 5);
                    graphics.fillRect(23, 139, 60, 5);
                    drawClipped(bombIcon, 40, 152, 0, 0, 19, 21);
                    drawClipped(iconImage, 66, 150, 49, 0, 30, 26);
                    spriteImages[spriteDefs[9].imageIndex].drawInBounds(graphics, 117, 143, spriteDefs[9].bounds[2]);
                    spriteImages[spriteDefs[3].imageIndex].drawInBounds(graphics, 129, 103, spriteDefs[3].bounds[2]);
                }
            } else
            {
                // The offset tables have five entries, so a timer of 5 is lowered to 4 before they
                // are indexed.
                if(slideTimer == 5) {
					slideTimer--;
				}
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(sideColors[selected]);
                // Frames use offsets 7, 4, 2, 1, 0 as slideTimer goes from 4 to 0. The selected
                // band moves down from y 59 to 66, the other moves up from 63 to 56, and at 0 the
                // detail view returns.
                graphics.fillRect(0, 66 - slideOffsets[slideTimer], 176, 13);
                if(slideTimer == 0)
                {
                    graphics.setColor(0xffffff);
                    graphics.drawLine(0, 79, 176, 79);
                }
                drawText(SoundManager.pilotNames[selected], 88, (68 - slideTextOffsets[slideTimer]) + 0, 1, Graphics.HCENTER | Graphics.TOP);
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(sideColors[1 - selected]);
                graphics.fillRect(0, 56 + slideOffsets[slideTimer], 176, 13);
                drawText(SoundManager.pilotNames[1 - selected], 88, (51 + slideTextOffsets[slideTimer]) + 0, 1, Graphics.HCENTER | Graphics.TOP);
                fillTiled((176 - width) >> 1, 51 + slideTextOffsets[slideTimer], width, 18);
            }
        }
        catch(Exception e) { }
        if(slideTimer == 0) {
			planeListShown = true;
		}
        drawButton("返回", false);
    }

    /**
     * Uses the system font directly. The frame at 9 + 15 * debugLevel outlines the selected row
     * among nine lines drawn 15 px apart from y 10.
     */
    private void drawDebug()
    {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.drawString("机型: " + (soloPlane ? "独行者" : "冰雪风暴"), 10, 10, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("关卡:   " + level, 10, 25, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("主炮:   " + weaponLevels[0], 10, 40, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("副炮1:   " + weaponLevels[1], 10, 55, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("副炮2:   " + weaponLevels[2], 10, 70, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("特殊武器:   " + specialAmmo, 10, 85, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("油料: " + fuel, 10, 100, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("勋章个数:   " + medals, 10, 115, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("无敌模式: " + (engine.invincible ? "开" : "关"), 10, 130, Graphics.LEFT | Graphics.TOP);
        graphics.drawRect(5, debugLevel * 15 + 10 - 1, 166, 15);
    }

    /**
     * Shows fuel left, bonus stars and destruction rate, then counts the mission bonus into the
     * total. It uses the same formula as case 31 of keyPressed, which is what adds the bonus to
     * score; this screen only adds displayScore to the shown total.
     */
    private void drawMissionClear()
    {
        drawBackground();
        if(SoundManager.gameState == 0) {
			drawPanel(5, 44, 166, 150, true);
		} else
        if(SoundManager.gameState == 1 || SoundManager.gameState == 2) {
			drawPanel(5, 44, 166, 150, false);
		}
        if(SoundManager.gameState == 0)
        {
            graphics.setColor(4347273);
            graphics.fillRect(0, 14, 176, 18);
        }
        drawText("关卡 " + level + " 完成", 88, 14, 1, Graphics.HCENTER | Graphics.TOP);
        spriteImages[upgradeSprite.imageIndex].drawInBounds(graphics, 60, 54, upgradeSprite.bounds[2]);
        drawAlignedText(fuel + "%", 100, 67, 0, Graphics.LEFT | Graphics.TOP);
        int bonus;
        if(fuel >= 90) {
			bonus = fuel * 10;
		} else
        if(fuel >= 60) {
			bonus = fuel * 8;
		} else {
			bonus = fuel * 5;
		}
        // Centres the star row at an 18 px pitch plus 10 px: 3 stars start at (176 - 64) / 2 = 56.
        int startX = (176 - (18 * bonusStars + 10)) / 2;
        for(int stars = bonusStars; stars > 0; stars--)
        {
            spriteImages[upgradeSprite.imageIndex].drawInBounds(graphics, startX, 91, upgradeSprite.bounds[0]);
            startX += 18;
        }
        int total = bonus + bonusStars * 100;
        drawText("摧毁率", 30, 132, 0, Graphics.LEFT | Graphics.TOP);
        drawAlignedText("%", 135, 134, 0, Graphics.LEFT | Graphics.TOP);
        drawNumber((hitCount * 100) / totalTargets, 135, 134);
        drawText("奖励", 30, 147, 0, Graphics.LEFT | Graphics.TOP);
        drawText("总分", 30, 162, 0, Graphics.LEFT | Graphics.TOP);
        int totalScore = total + (((hitCount * 100) / totalTargets) * 5);
        // bonusCountdown starts at 0 from stageCleared() and holds the display at 0 until it reaches 20.
        // After that each frame adds a random amount that grows with the countdown. Reaching the
        // total clamps the display and sets -1, which shows the continue prompt.
        if(bonusCountdown > 0) {
			if(bonusCountdown == 20) {
				displayScore = 10;
			} else if(bonusCountdown > 20) {
				displayScore += DataLoader.randomBetween(bonusCountdown, bonusCountdown + 10);
			} else {
				displayScore = 0;
			}
		}
        if(displayScore >= totalScore)
        {
            displayScore = totalScore;
            bonusCountdown = -1;
        } else
        {
            bonusCountdown++;
        }
        // The first number is the bonus not yet counted, the second the score with the counted
        // part added.
        drawNumber(totalScore - displayScore, 142, 149);
        drawNumber(score + displayScore, 142, 164);
        if(bonusCountdown < 0)
        {
            blinkPhase = (blinkPhase + 1) % 3;
            if(blinkPhase < 2) {
				drawText("按任意键继续", 88, 184, 1, Graphics.HCENTER | Graphics.TOP);
			}
        }
    }

    /**
     * Engine hook at the end of a level. It resets the count-up and goes through state 10, so
     * resetLevel runs before the clear screen.
     */
    public final void stageCleared()
    {
        bonusCountdown = 0;
        displayScore = 0;
        nextState = 31;
        state = 10;
    }

    /**
     * Starts run() on a new thread. Drawing happens there, while key events arrive on the system
     * event thread and change the same fields.
     */
    public final void start()
    {
        (new Thread(this)).start();
    }
}

/**
 * One pooled animation. definition supplies the per-frame bounds and sprite the sheet to draw
 * from; (x, y) is the top-left corner and frame the current bounds index. active marks the slot as
 * in use.
 */
final class Effect
{

    int frame;
    boolean active;
    int x;
    int y;
    Level definition;
    ClippedSprite sprite;

    Effect()
    {
    }
}
