/*
 * Plain holder of three ints: type, from and to.
 */
package galdalio.script;

public final class Vec3 {
   public int type;
   public int from;
   public int to;
}
