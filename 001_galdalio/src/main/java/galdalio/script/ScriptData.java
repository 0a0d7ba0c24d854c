/*
 * Plain holder of a byte array with offset, length and count, plus two Buffer references.
 */
package galdalio.script;

public final class ScriptData {
   public int length;
   public byte[] data;
   public int offset;
   public int count;
   public Buffer owner;
   public Buffer next;
}
