/*
 * Drives a walking ground enemy that patrols, reverses at ledges and walls, turns toward a nearby
 * player, hurts the player on contact and dies from one fireball. onPlayerTouch does all of this
 * per update, but only while the enemy is inside a window around the screen; outside it the enemy
 * is hidden and frozen. mode selects walking (1), player near (2), or a turn animation toward the
 * right (3) or the left (4). facing (-1 right, -2 left, 0 stopped) sets speedX in updateDirection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * This class controls enemies.
 */
public final class EnemySprite extends Sprite {

    public int speedX;
    /**
     * Fall speed in pixels per update, 0 to 7.
     */
    public int speedYFrame;
    /**
     * Cycles 0, 1, 2, so gravity adds speed on two of every three falling updates.
     */
    public int frameTimer;
    public int mode;
    public int facing;
    public int modeFrame;

    public EnemySprite(Image image, int width, int height, int frames, int offsetX, int offsetY) {
        super(image, width, height, frames, offsetX, offsetY);
        speedX = 0;
        speedYFrame = 0;
        mode = 1;
        facing = -2;
        modeFrame = 0;
        setHitBox(3, 4, 10, 7);
        lifeTimer = 1;
    }

    /**
     * Walk frames are 0 to 4 when facing is -1 and 5 to 9 otherwise; modeFrame wraps at 5.
     */
    private void animateWalk() {
        if (modeFrame >= 5)
            modeFrame = 0;
        if (facing == -1)
            frame = modeFrame;
        else
            frame = modeFrame + 5;
    }

    /**
     * Probes 4 pixels ahead of the center. With no ground under the leading foot the enemy
     * reverses; a tile value 1 at mid-height starts a turn with facing 0, so it stands still.
     * While speedX is 0, as during a turn, no probe runs.
     */
    private void updateDirection() {
        if (speedX != 0) {
            int by = x + width / 2;
            if (GameLevel.collisionAt(by - 4, y + height) == 0 && speedX < 0)
                facing = -1;
            if (GameLevel.collisionAt(by - 4, y + height / 2) == 1 && speedX < 0) {
                facing = 0;
                mode = 3;
                modeFrame = 0;
            }
            if (GameLevel.collisionAt(by + 4, y + height) == 0 && speedX > 0)
                facing = -2;
            if (GameLevel.collisionAt(by + 4, y + height / 2) == 1 && speedX > 0) {
                facing = 0;
                mode = 4;
                modeFrame = 0;
            }
        }
        // facing -1 gives speed 1 (right), -2 gives -1 (left), and 0 gives 0.
        if (facing == -1)
            speedX = 1;
        else
            speedX = -1;
        if (facing == 0)
            speedX = 0;
    }

    private void stopMoving() {
        GameLevel.playSound(2);
        speedX = 0;
    }

    private void checkGround() {
        int by = x + width / 2;
        // Falls while both probes, 2 pixels either side of the center at the feet, read tile value
        // 0.
        if (GameLevel.collisionAt(by - 2, y + height) == 0 && GameLevel.collisionAt(by + 2, y + height) == 0) {
            if (frameTimer > 0 && speedYFrame < 7)
                speedYFrame++;
            frameTimer++;
            if (frameTimer == 3)
                frameTimer = 0;
        } else if (speedYFrame > 0) {
            speedYFrame = 0;
            // Landing snaps the feet to the top of their 8-pixel tile row; for example, height 16
            // and y 37 give feet at 53, row 48, and y 32.
            y = ((y + height) / 8 * 8) - height;
        }
    }

    public final void onPlayerTouch(PlayerSprite player) {


        // The window extends 40 pixels past each horizontal screen edge; vertically it is the
        // 128-pixel screen.
        if (GameLevel.cameraX + x + 40 >= -width && GameLevel.cameraY + y >= -height
                && GameLevel.cameraX + x <= 128 + 40
                && GameLevel.cameraY + y <= 128) {
            visible = true;
            // A fireball under 25 ticks old kills at lifeTimer 1, is consumed, and sets facing
            // from its direction, which selects the death frames.
            if (lifeTimer > 0 && player.fireball.ticks < 25L && player.fireball.active && overlaps(player.fireball)) {
                lifeTimer--;
                player.fireball.deactivate();
                stopMoving();
                if (player.fireball.facingRight)
                    facing = -1;
                else
                    facing = -2;
            }
            checkGround();
            modeFrame++;
            if (lifeTimer > 0) {
                if (overlaps(player)) {
                    player.lifeTimer--;
                }
                // A running turn animation is never interrupted by the proximity test.
                if (mode != 3 && mode != 4)
                    if (Math.abs(player.x - x) < 30 && Math.abs(player.y - y) < 20)
                        mode = 2;
                    else
                        mode = 1;
                if (mode == 1)
                    animateWalk();
                if (mode == 2) {
                    // If the player is behind the moving enemy, it starts turning toward the
                    // player.
                    if (player.x > x) {
                        if (speedX < 0) {
                            facing = 0;
                            mode = 3;
                            modeFrame = 0;
                        }
                    } else if (speedX > 0) {
                        facing = 0;
                        mode = 4;
                        modeFrame = 0;
                    }
                    animateWalk();
                }
                // Turn frames are 16 to 21 for mode 3 and 10 to 15 for mode 4; once modeFrame
                // reaches 5 the enemy walks off in the new direction.
                if (mode == 3) {
                    if (modeFrame >= 5) {
                        mode = 1;
                        facing = -1;
                    }
                    frame = 16 + modeFrame;
                }
                if (mode == 4) {
                    if (modeFrame >= 5) {
                        mode = 1;
                        facing = -2;
                    }
                    frame = 10 + modeFrame;
                }
                updateDirection();
            } else {
                // A dead enemy holds the last of four death frames, 22 to 25 or 26 to 29, and can
                // still fall.
                if (modeFrame >= 4)
                    modeFrame = 3;
                if (facing == -1)
                    frame = modeFrame + 22;
                else
                    frame = modeFrame + 26;
            }
            x += speedX;
            y += speedYFrame;
        } else {
            visible = false;
        }
    }

    public final void draw(Graphics g) {
        if (!visible)
            return;
        g.setClip(0, 0, GameLevel.screenWidth, GameLevel.screenHeight);
        g.clipRect(GameLevel.cameraX + x, GameLevel.cameraY + y, width, height);
        if (frame < 22) {
            // Frames below 22 are stacked vertically; death frames come from a second column 18
            // pixels to the right.
            g.drawImage(image, GameLevel.cameraX + x - drawOffsetX, GameLevel.cameraY + y - frame * height - drawOffsetY, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(image, -18 + GameLevel.cameraX + x - drawOffsetX, GameLevel.cameraY + y - (frame - 22) * height - drawOffsetY, Graphics.LEFT | Graphics.TOP);
        }
    }

}
