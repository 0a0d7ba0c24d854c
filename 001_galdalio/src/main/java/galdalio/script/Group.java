/*
 * Holds a two-slot Bounds array, initially empty, and a size count.
 */
package galdalio.script;

public final class Group {
   public Bounds[] parts = new Bounds[2];
   public int size;
}
