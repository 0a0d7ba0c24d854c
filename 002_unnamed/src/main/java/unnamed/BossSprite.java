/*
 * Runs a boss fight as a per-update state machine with three phases: a hidden entry that plays a
 * reveal once the player passes x 80, a hopping phase that steps toward the player, and a bombing
 * phase that sends two minion sprites along the floor. onPlayerTouch advances the phase timeline,
 * fireball damage, movement and both minions once per call. draw renders the reveal strip, the
 * minions and a boss frame chosen by phase and direction. lifeTimer works as hit points and ticks
 * as the phase clock, which each phase change resets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BossSprite extends Sprite {

    private static final int phaseStart = 0;
    private static final int phaseJump = 1;
    private static final int phaseBomb = 2;
    /**
     * Per minion frame 0 to 4, the left edge of its hit box within the frame; together with
     * hitWidths it gives the box.
     */
    public int hitOffsets[] = {
            33, 29, 23, 18, 16
    };
    public int hitWidths[] = {
            8, 14, 27, 36, 44
    };
    public int speedX;
    public int speedY;
    public int phase;
    /**
     * -2 means the boss moves and faces right, -1 left; launchMinion and draw both read it.
     */
    public int direction;
    public int attackFrame;
    public Sprite minions[];
    /**
     * -5 is the resting value that lets a fireball hurt the boss; a hit sets 7 and the value
     * counts back down to -5.
     */
    public int cooldown;
    public boolean angry;
    /**
     * Reveal step 0 to 4; draw slides the reveal strip 24 pixels per step.
     */
    public int appearing;
    /**
     * Vertical offsets from the boss's y for successive minion launches, cycled by dropIndex; the
     * trailing -1 marks the wrap and is never used as an offset.
     */
    public int dropOffsets[] = {
            5, 19, 0, 10, 19, 18, 5, -1
    };
    public int dropIndex;

    public BossSprite(Image image, int w, int h, int frames, int ox, int oy) {
        super(image, w, h, frames, ox, oy);
        speedX = 0;
        speedY = 0;
        phase = phaseStart;
        direction = -1;
        attackFrame = 0;
        cooldown = -5;
        angry = false;
        appearing = 0;
        dropIndex = 0;
        // Minion frames are 72x7 pixels, taken from the same image 120 pixels in from its left
        // edge, and stay inactive until launched.
        minions = new Sprite[2];
        for (int idx = 0; idx < 2; idx++) {
            minions[idx] = new Sprite(image, 72, 7, 8, 120, 0);
            minions[idx].deactivate();
        }
        setHitBox(6, 2, 12, 28);
        activate();
        // Forty fireball hits defeat the boss, and the cooldown allows at most one hit per twelve
        // updates.
        lifeTimer = 40;
        x = 95;
        y = 121;
    }

    private static void playBossSound() {
        GameLevel.playSound(4);
    }

    /**
     * The minion's lifeTimer is reused as a direction sign: each update does x -= lifeTimer * 4,
     * so 1 moves left and -1 moves right, matching the boss's direction.
     */
    private void launchMinion(int idx) {
        minions[idx].activate();
        minions[idx].setPosition(x - 26, y + dropOffsets[dropIndex]);
        minions[idx].ticks = 0L;
        minions[idx].frame = 0;
        if (direction == -2)
            minions[idx].lifeTimer = -1;
        else
            minions[idx].lifeTimer = 1;
        // Example: dropIndex 6 uses offset 5, then advances to 7, finds -1 and wraps to 0.
        dropIndex++;
        if (dropOffsets[dropIndex] == -1)
            dropIndex = 0;
    }

    @Override
    public final void onPlayerTouch(PlayerSprite player) {
        // Speed is cleared on every call, so the boss moves only on the ticks where the hop code
        // sets it, tick 12 and tick 18 of each hop.
        speedX = 0;
        if (lifeTimer > 0) {
            switch (phase) {
                case phaseStart:
                    visible = false;
                    // Once set, angry stays true, so the reveal keeps running even if the player
                    // walks back.
                    if (player.x > 80)
                        angry = true;
                    // One step every tenth tick; after four steps (about forty updates) the boss
                    // becomes visible and starts hopping.
                    if (angry && ticks % 10L == 0L)
                        appearing++;
                    if (appearing == 4) {
                        phase = phaseJump;
                        visible = true;
                        ticks = 0L;
                    }
                    break;

                case phaseJump:
                    if (ticks == 6L)
                        attackFrame = 1;
                    if (ticks == 12L) {
                        attackFrame = 2;
                        speedX = 1;
                    }
                    // At the end of an 18-tick hop the boss turns toward the player, and the arena
                    // edges override this (below x 8 it goes right, above 112 left); within 30
                    // pixels horizontally it switches to bombing.
                    if (ticks >= 18L) {
                        speedX = 1;
                        attackFrame = 0;
                        ticks = 0L;
                        if (player.x > x)
                            direction = -2;
                        else
                            direction = -1;
                        if (x < 8)
                            direction = -2;
                        if (x > 112)
                            direction = -1;
                        if (Math.abs(player.x - x) < 30) {
                            ticks = 0L;
                            phase = phaseBomb;
                            attackFrame = 0;
                        }
                    }
                    // speedX is 0 or 1 at this point; negating it makes the step go left.
                    if (direction == -1)
                        speedX = -speedX;
                    frame = attackFrame;
                    break;

                case phaseBomb:
                    // Timeline: wind-up frames at 6, 12 and 18, first minion at 24, second at 74,
                    // back to hopping after 120; this phase draws frames 3 to 6.
                    if (ticks == 6L)
                        attackFrame = 1;
                    if (ticks == 12L)
                        attackFrame = 2;
                    if (ticks == 18L)
                        attackFrame = 3;
                    if (ticks == 24L)
                        launchMinion(0);
                    if (ticks == 54L)
                        attackFrame = 2;
                    if (ticks == 64L)
                        attackFrame = 3;
                    if (ticks == 74L)
                        launchMinion(1);
                    if (ticks > 120L) {
                        attackFrame = 0;
                        phase = phaseJump;
                        ticks = 0L;
                    }
                    frame = attackFrame + 3;
                    break;
                default:
                    break;
            }
            // The boss can be hurt only after the reveal; a fireball counts only in its first 25
            // ticks, and it is consumed even when the cooldown blocks the damage.
            if (phase > phaseStart) {
                if (player.fireball.ticks < 25L && player.fireball.active && overlaps(player.fireball)) {
                    if (cooldown == -5) {
                        lifeTimer--;
                        cooldown = 7;
                        if (lifeTimer <= 0) {
                            playBossSound();
                            // On the killing hit the final facing follows the fireball, so draw
                            // picks the row for that side.
                            if (player.fireball.facingRight)
                                direction = -2;
                            else
                                direction = -1;
                        }
                    }
                    player.fireball.deactivate();
                }
            }
            // cooldown is tested before it is decremented: after a hit sets 7, hurt frame 7 shows
            // for seven updates, and five more pass before -5 allows damage again.
            if (cooldown > 0)
                frame = 7;
            if (cooldown > -5)
                cooldown--;
            x += speedX;
            y += speedY;
        } else {
            deactivate();
        }
        // Minions keep moving and hurting the player after the boss is gone.
        for (int idx = 0; idx < 2; idx++)
            if (minions[idx].active) {
                minions[idx].ticks++;
                if (minions[idx].ticks > 0L)
                    minions[idx].x -= minions[idx].lifeTimer * 4;
                // Each update moves a minion 4 pixels; at tick 4 the step is undone, and at ticks
                // 7, 11 and 15 it is pushed back a net 4 pixels while the frame advances.
                if (minions[idx].ticks == 4L) {
                    minions[idx].frame = 1;
                    minions[idx].x += minions[idx].lifeTimer * 4;
                }
                if (minions[idx].ticks == 7L) {
                    minions[idx].frame = 2;
                    minions[idx].x += minions[idx].lifeTimer * 8;
                }
                if (minions[idx].ticks == 11L) {
                    minions[idx].frame = 3;
                    minions[idx].x += minions[idx].lifeTimer * 8;
                }
                if (minions[idx].ticks == 15L) {
                    minions[idx].frame = 4;
                    minions[idx].x += minions[idx].lifeTimer * 8;
                }
                // The hit box follows the frame; for example, frame 4 covers x+16 to x+60 and y+1
                // to y+4.
                minions[idx].setHitBox(hitOffsets[minions[idx].frame], 1, hitWidths[minions[idx].frame], 3);
                if (minions[idx].overlaps(player))
                    player.lifeTimer--;
            }

        ticks++;
    }

    public final void draw(Graphics g) {
        // The reveal strip is clipped to a fixed 24x39 window at map position (100,115) and slid
        // left 24 pixels per appearing step; it is drawn even while the boss itself is hidden.
        g.setClip(0, 0, 128, GameLevel.screenHeight);
        g.clipRect(GameLevel.cameraX + 100, GameLevel.cameraY + 115, 24, 39);
        g.drawImage(image, GameLevel.cameraX + 100 - appearing * 24, GameLevel.cameraY + 115, Graphics.LEFT | Graphics.TOP);
        if (!visible)
            return;
        for (int idx = 0; idx < 2; idx++)
            minions[idx].draw(g);

        // Right-facing frames are numbered from 8 and are taken from the image row 31 pixels
        // lower; this changes frame, which the next update reassigns in the hop and bomb phases.
        if (direction == -2)
            frame += 8;
        g.setClip(0, 0, 128, GameLevel.screenHeight);
        g.clipRect(GameLevel.cameraX + x, GameLevel.cameraY + y, width, height + 1);
        if (frame < 8) {
            // Frames sit side by side, one width apart.
            g.drawImage(image, GameLevel.cameraX + x - drawOffsetX - frame * width, GameLevel.cameraY + y - drawOffsetY, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(image, GameLevel.cameraX + x - drawOffsetX - (frame - 8) * width, GameLevel.cameraY + y - 31 - drawOffsetY, Graphics.LEFT | Graphics.TOP);
        }
    }
}
