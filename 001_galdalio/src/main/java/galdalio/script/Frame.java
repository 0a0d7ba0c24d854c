/*
 * Plain holder of a count, two int arrays and a byte array.
 */
package galdalio.script;

public final class Frame {
   public int count;
   public int[] xs;
   public int[] ys;
   public byte[] data;
}
