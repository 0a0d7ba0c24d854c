/*
 * Anchor offset and size of a rectangle, used by ClippedSprite's bounded draws.
 */
package galdalio.script;

public final class Bounds {
   public int anchorY;
   public int height;
   public int anchorX;
   public int width;
}
