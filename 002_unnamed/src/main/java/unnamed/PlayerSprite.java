/*
 * Moves and animates the player and owns the player's fireball. update runs each tick in a fixed
 * order: jump, horizontal input and wall stop while alive, then gravity and landing on tiles,
 * moving platforms or the fireball's top. After that come movement clamped to the map, the start
 * of a shot, the choice of frame, and the fireball's own timeline. lifeTimer acts as health; at
 * zero updateFrame plays the death animation and then clears alive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Controls player
 */
public final class PlayerSprite extends Sprite {

    public boolean facingRight;
    /**
     * applyGravity sets this true while nothing is underfoot, and false on landing or on a
     * platform.
     */
    public boolean onGround;
    public boolean shooting;
    public boolean alive;
    /**
     * Cycles 0, 1, 2 while airborne; gravity adds speed only when it is non-zero.
     */
    public int airTime;
    public int walkFrame;
    public int shotFrame;
    public JumperSprite fireball;
    public int speedX;
    public int speedY;
    /**
     * Horizontal carry from a ridden platform, recomputed every update.
     */
    public int platformSpeed;

    public PlayerSprite(Image image) {
        super(image, 16, 13, 38, 0, 0);
        facingRight = true;
        onGround = false;
        shooting = false;
        alive = true;
        walkFrame = 0;
        // The fireball shares the player image and stays inactive until a shot launches it.
        fireball = new JumperSprite(image, 10, 10, 8);
        fireball.deactivate();
        setHitBox(5, 3, 6, 10);
    }

    private void tryJump(int direction) {
        if (direction != -1)
            return;
        int offX = x + (width / 2);
        // A jump needs jump == -1 and support: ground under either foot probe, the fireball's top,
        // a platform, or the map's bottom. rideMovingPlatform may zero speedY while snapping, so
        // speedY is set after it.
        if (GameLevel.collisionAt(offX - 2, y + height) > 0 || GameLevel.collisionAt(offX + 2, y + height) > 0 ||
                isHitByFireball() || rideMovingPlatform() || y >= (GameLevel.mapHeight * 8 - height)) {
            speedY = -5;
            airTime = 0;
        }
    }

    private void applyInput(int direction) {
        switch (direction) {
            case -1:
                speedX = -2;
                facingRight = false;
                walkFrame++;
                // walkFrame cycles 0 to 5.
                if (walkFrame >= 6)
                    walkFrame = 0;
                break;

            case 0:
                // When input is released, on the ground speed reaches 0 within two updates; in the
                // air it decays toward ±1 only on updates where airTime is 0, so some drift
                // remains.
                if (!onGround) {
                    if (speedX > 0)
                        speedX--;
                    if (speedX < 0)
                        speedX++;
                    break;
                }
                if (airTime != 0)
                    break;
                if (speedX > 1)
                    speedX--;
                if (speedX < -1)
                    speedX++;
                break;

            case 1:
                speedX = 2;
                facingRight = true;
                walkFrame++;
                if (walkFrame >= 6)
                    walkFrame = 0;
                break;
        }
    }

    private void stopAtWall() {
        if (speedX == 0)
            return;
        int offX = x + (width / 2);
        // Probes 8 pixels below the top, 4 pixels either side of the center; only tile value 1
        // blocks.
        if (GameLevel.collisionAt(offX - 4, y + 8) == 1 && speedX < 0)
            speedX = 0;
        if (GameLevel.collisionAt(offX + 4, y + 8) == 1 && speedX > 0)
            speedX = 0;
    }

    private boolean isHitByFireball() {
        if (!fireball.active)
            return false;
        if (x > fireball.x - 9 && x < fireball.x + 7 && y < fireball.y - 10 && (y + 8) > fireball.y - 10)
            return true;
        return false;
    }

    private boolean rideMovingPlatform() {
        boolean rideDone = false;
        int offX = x + (width / 2);
        if (GameLevel.platforms == null)
            return rideDone;
        for (int j = 0; j < GameLevel.platforms.length; j++) {
            Sprite platform = GameLevel.platforms[j];
            // A platform matches when the player is not rising, the center is over it, and the
            // feet are less than 7 pixels above its top. The feet are set one pixel into the
            // platform, and velX in hundredths becomes whole pixels (150 gives 1). A later
            // matching platform overrides an earlier one.
            if (speedY >= 0 && offX >= platform.x && offX <= platform.x + platform.width &&
                    Math.abs(y + height - platform.y) < 7 && y < platform.y) {
                rideDone = true;
                y = platform.y - height + 1;
                onGround = false;
                airTime = 0;
                speedY = 0;
                platformSpeed = platform.velX / 100;
            }
        }
        return rideDone;
    }

    private void applyGravity() {
        int sensorX = x + width / 2;
        if (GameLevel.collisionAt(sensorX - 2, y + height) == 0 && GameLevel.collisionAt(sensorX + 2, y + height) == 0 &&
                !isHitByFireball() && !rideMovingPlatform()) {
            onGround = true;
            // Fall speed grows on two of every three updates and is capped at 7.
            if (airTime > 0 && speedY < 7)
                speedY++;
            airTime++;
            if (airTime == 3)
                airTime = 0;
        } else if (speedY >= 0) {
            speedY = 0;
            // Landing happens only while not rising; the snap goes to 11 pixels above the
            // fireball's y, to the platform (already done inside rideMovingPlatform), or to the
            // top of the 8-pixel tile row.
            if (isHitByFireball())
                y = fireball.y - 11;
            else if (!rideMovingPlatform())
                y = ((y + height) / 8 * 8) - height;
            onGround = false;
        }
        // A tile value 1 three pixels above the head ends the rise and starts a slow fall.
        if (speedY < 0 && (GameLevel.collisionAt(sensorX - 2, y - 3) == 1 || GameLevel.collisionAt(sensorX + 2, y - 3) == 1))
            speedY = 1;
    }

    private void updateFrame() {
        // Frame layout: 0-5 walk left, 6-11 walk right, 12-17 shoot left, 18-23 shoot right, 24-30
        // dying left, 31-37 dying right.
        if (!shooting) {
            if (!facingRight)
                frame = walkFrame;
            else
                frame = 6 + walkFrame;
        } else {
            if (!facingRight)
                frame = 12 + shotFrame;
            else
                frame = 18 + shotFrame;
            if (shotFrame < 5) {
                shotFrame++;
                // The fireball leaves on the third shot frame, 4 pixels ahead of the player. It
                // moves 4 pixels per update and rises 30 hundredths of a pixel per update.
                if (shotFrame == 2) {
                    fireball.activate();
                    fireball.facingRight = facingRight;
                    if (!facingRight) {
                        fireball.setMotion(x - 4, y + 3, -400, -30);
                        fireball.frame = 3;
                    } else {
                        fireball.setMotion(x + 4, y + 3, 400, -30);
                        fireball.frame = 1;
                    }
                }
            } else {
                shooting = false;
            }
        }
        // lifeTimer 0 is changed to -1 once to restart shotFrame for the death animation; after
        // seven frames alive becomes false. The death sound is requested on every dying update.
        if (lifeTimer <= 0) {
            GameLevel.playSound(6);
            if (lifeTimer == 0) {
                lifeTimer = -1;
                shotFrame = 0;
            }
            if (!facingRight)
                frame = 24 + shotFrame;
            else
                frame = 31 + shotFrame;
            if (shotFrame < 6)
                shotFrame++;
            else
                alive = false;
        }
    }

    public final void update(int direction, int jump, boolean shoot) {
        // Invincibility refills health on every update.
        if (GameLevel.invincible)
            lifeTimer = 10;
        platformSpeed = 0;
        if (lifeTimer > 0) {
            tryJump(jump);
            applyInput(direction);
            stopAtWall();
        }
        applyGravity();
        if (lifeTimer > 0)
            x += speedX;
        x += platformSpeed;
        y += speedY;
        // Keeps the player inside the map: the right edge minus 12, the bottom minus 13, and the
        // left edge at 0; there is no top clamp.
        if (x > (GameLevel.mapWidth * 8) - 12)
            x = (GameLevel.mapWidth * 8) - 12;
        if (y > (GameLevel.mapHeight * 8) - 13)
            y = (GameLevel.mapHeight * 8) - 13;
        if (x < 0)
            x = 0;
        // A new shot waits until the previous fireball is gone or older than 25 ticks and the shot
        // animation has ended.
        if (lifeTimer > 0 && shoot && (!fireball.active || fireball.ticks >= 25L) && !shooting) {
            GameLevel.playSound(1);
            shooting = true;
            shotFrame = 0;
        }
        updateFrame();
        fireball.runAttackTimeline();
    }

    public final void draw(Graphics g) {
        g.clipRect(GameLevel.cameraX + x, GameLevel.cameraY + y, width, height);
        // Frames 0 to 18 are stacked in the image's first column and later ones in a column 16
        // pixels to the right; all are drawn 2 pixels lower.
        if (frame < 19) {
            g.drawImage(image, GameLevel.cameraX + x, 2 + GameLevel.cameraY + y - (frame * height), Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(image, (GameLevel.cameraX + x) - 16, 2 + GameLevel.cameraY + y - ((frame - 19) * height), Graphics.LEFT | Graphics.TOP);
        }
        fireball.draw(g);
    }
}
