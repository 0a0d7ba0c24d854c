/*
 * Fixed-size int array with separate read and write positions, both starting at zero.
 */
package galdalio.script;

public final class Buffer {
   public int[] values;
   public int readPos;
   public int writePos;

   public Buffer(int size) {
      this.values = new int[size];
   }
}
