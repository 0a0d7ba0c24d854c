/*
 * Base sprite holding a position, a fixed-point motion path in hundredths of a pixel, a
 * rectangular hit box, a tick counter, and an animation frame that selects a cell from a vertical
 * strip in its image. Subclasses override onPlayerTouch for per-update behaviour and draw for
 * other image layouts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    public Image image;
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * x and y times 100; advance moves these by velX and velY and derives x and y from them.
     */
    public int preciseX;
    public int preciseY;
    public int velX;
    public int velY;
    public int drawOffsetX;
    public int drawOffsetY;
    public boolean visible;
    public long ticks;
    /**
     * Subclasses give this their own meaning: hit points, health or a direction sign.
     */
    public int lifeTimer;
    public int frame;
    public boolean active;
    public int hitLeft;
    public int hitTop;
    public int hitRight;
    public int hitBottom;
    public int frameStride;

    public Sprite(Image i, int w, int h, int frames, int ox, int oy) {
        lifeTimer = 0;
        ticks = 0L;
        visible = false;
        active = false;
        frame = 0;
        image = i;
        frameStride = frames;
        width = w;
        height = h;
        drawOffsetX = ox;
        drawOffsetY = oy;
        // The hit box defaults to the whole frame, and a new sprite starts active and visible.
        setHitBox(0, 0, width, height);
        activate();
    }

    public final void setMotion(int ix, int iy, int vx, int vy) {
        x = ix;
        y = iy;
        preciseX = x * 100;
        preciseY = y * 100;
        velX = vx;
        velY = vy;
    }

    public final void deactivate() {
        visible = false;
        active = false;
    }

    public final void activate() {
        ticks = 0L;
        visible = true;
        active = true;
        frame = 0;
    }

    public final void advance() {
        preciseX += velX;
        preciseY += velY;
        // Integer division truncates; for example, velX 400 moves 4 pixels per call, and preciseY
        // 4970 gives y 49.
        x = preciseX / 100;
        y = preciseY / 100;
    }

    public final void tick() {
        advance();
        ticks++;
    }

    public final void setPosition(int nx, int ny) {
        x = nx;
        y = ny;
    }

    public void onPlayerTouch(PlayerSprite player) {
    }

    public void draw(Graphics g) {
        if (!active)
            return;
        // Culling uses a fixed 128-pixel area; frame n is shown by shifting the image up n frame
        // heights inside a one-frame clip.
        if (GameLevel.cameraX + x >= -width && GameLevel.cameraY + y >= -height &&
                GameLevel.cameraX + x <= 128 &&
                GameLevel.cameraY + y <= 128) {
            g.setClip(0, 0, GameLevel.screenWidth, GameLevel.screenHeight);
            g.clipRect(GameLevel.cameraX + x, GameLevel.cameraY + y, width, height);
            g.drawImage(image, GameLevel.cameraX + x - drawOffsetX, GameLevel.cameraY + y - frame * height - drawOffsetY, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final boolean overlaps(Sprite o) {
        // Reports overlap only when one of o's four hit box corners lies strictly inside this
        // sprite's box; touching edges do not count.
        if (o.x + o.hitLeft > x + hitLeft && o.x + o.hitLeft < x + hitRight &&
                o.y + o.hitTop > y + hitTop && o.y + o.hitTop < y + hitBottom)
            return true;
        if (o.x + o.hitRight > x + hitLeft && o.x + o.hitRight < x + hitRight &&
                o.y + o.hitTop > y + hitTop && o.y + o.hitTop < y + hitBottom)
            return true;
        if (o.x + o.hitLeft > x + hitLeft && o.x + o.hitLeft < x + hitRight &&
                o.y + o.hitBottom > y + hitTop && o.y + o.hitBottom < y + hitBottom)
            return true;
        if (o.x + o.hitRight > x + hitLeft && o.x + o.hitRight < x + hitRight &&
                o.y + o.hitBottom > y + hitTop && o.y + o.hitBottom < y + hitBottom)
            return true;
        else
            return false;
    }

    /**
     * Stores edges relative to x and y; for example, (3, 4, 10, 7) gives left 3, right 13, top 4
     * and bottom 11.
     */
    public final void setHitBox(int hbX, int hbY, int hbW, int hbH) {
        hitLeft = hbX;
        hitTop = hbY;
        hitRight = hitLeft + hbW;
        hitBottom = hitTop + hbH;
    }
}
