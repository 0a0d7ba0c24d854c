/*
 * Per-object position, origin, frame and flags, tied to a Level. setup fills every field in one
 * call and takes definition from level.groups at groupIndex, which must be in range.
 */
package galdalio.script;

public final class ObjectState {
   public int x;
   public int y;
   public boolean visible;
   public boolean flipped;
   public Level level;
   public Vec3 definition;
   public int frame;
   public int originX;
   public int originY;

   public final void setup(Level level, int x, int y, int originX, int originY, int groupIndex, int frame, boolean visible, boolean flipped) {
      this.x = x;
      this.y = y;
      this.originX = originX;
      this.originY = originY;
      this.frame = frame;
      this.level = level;
      this.definition = level.groups[groupIndex];
      this.visible = visible;
      this.flipped = flipped;
   }
}
