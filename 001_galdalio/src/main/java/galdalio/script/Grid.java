/*
 * Plain holder of cell size, a two-dimensional int array, and column and row counts.
 */
package galdalio.script;

public final class Grid {
   public int cellWidth;
   public int cellHeight;
   public int[][] cells;
   public int cols;
   public int rows;
}
