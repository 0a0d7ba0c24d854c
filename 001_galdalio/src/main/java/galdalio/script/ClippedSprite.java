/*
 * Holds a main and an alternate image with their sizes cached, and draws either one at a screen
 * point under a clip rectangle. The plain draws clip to the image's own size. The bounded draws
 * clip to a Bounds width and height and shift the image by its anchor, so one region of a larger
 * image shows. setImage or setAltImage must run before the matching draw, and clear drops both.
 */
package galdalio.script;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws images with a clip trimmed at negative screen coordinates. The clip fields are static and
 * shared by every instance, so draws must not overlap across threads. The clip stays set on the
 * Graphics after each call, so callers must restore it themselves.
 */
public final class ClippedSprite {
    private Image mainImage;
    private int mainWidth;
    private int mainHeight;
    private Image altImage;
    private int altWidth;
    private int altHeight;
    public String name;
    private static int clipY;
    private static int clipHeight;
    private static int clipX;
    private static int clipWidth;

    /**
     * Only negative offsets are trimmed: x = -5 with width 20 gives a clip at 0 that is 15 wide,
     * exactly the part still on screen. The right and bottom edges are not adjusted.
     */
    public final void drawClipped(Graphics graphics, int x, int y) {
        if (y < 0) {
            clipY = 0;
            clipHeight = this.mainHeight + y;
        } else {
            clipY = y;
            clipHeight = this.mainHeight;
        }

        if (x < 0) {
            clipX = 0;
            clipWidth = this.mainWidth + x;
        } else {
            clipX = x;
            clipWidth = this.mainWidth;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.drawImage(this.mainImage, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawInBounds(Graphics graphics, int x, int y, Bounds bounds) {
        if (y < 0) {
            clipY = 0;
            clipHeight = bounds.height + y;
        } else {
            clipY = y;
            clipHeight = bounds.height;
        }

        if (x < 0) {
            clipX = 0;
            clipWidth = bounds.width + x;
        } else {
            clipX = x;
            clipWidth = bounds.width;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Subtracting the anchor shows the image region starting at (anchorX, anchorY). With
        // anchorX 32, width 16 and x 10, the image is drawn at -22, and the clip from 10 to 26
        // shows its columns 32 to 47.
        graphics.drawImage(this.mainImage, x - bounds.anchorX, y - bounds.anchorY, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawAltInBounds(Graphics graphics, int x, int y, Bounds bounds) {
        if (y < 0) {
            clipY = 0;
            clipHeight = bounds.height + y;
        } else {
            clipY = y;
            clipHeight = bounds.height;
        }

        if (x < 0) {
            clipX = 0;
            clipWidth = bounds.width + x;
        } else {
            clipX = x;
            clipWidth = bounds.width;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Same clip and anchor shift as drawInBounds, applied to altImage.
        graphics.drawImage(this.altImage, x - bounds.anchorX, y - bounds.anchorY, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawAlt(Graphics graphics, int x, int y) {
        if (y < 0) {
            clipY = 0;
            clipHeight = this.altHeight + y;
        } else {
            clipY = y;
            clipHeight = this.altHeight;
        }

        if (x < 0) {
            clipX = 0;
            clipWidth = this.altWidth + x;
        } else {
            clipX = x;
            clipWidth = this.altWidth;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.drawImage(this.altImage, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public final void clear() {
        this.mainImage = null;
        this.altImage = null;
        this.altWidth = 0;
        this.mainWidth = 0;
        this.mainHeight = 0;
        this.altHeight = 0;
    }

    public final void setImage(Image image) {
        this.mainImage = image;
        // The sizes are read once here and used by every later drawClipped; a null image throws
        // here.
        this.mainWidth = this.mainImage.getWidth();
        this.mainHeight = this.mainImage.getHeight();
    }

    public final void setAltImage(Image image) {
        this.altImage = image;
        this.altWidth = this.altImage.getWidth();
        this.altHeight = this.altImage.getHeight();
    }
}
