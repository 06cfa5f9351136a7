/*
 * Fixed-size grid of strings: the constructor sets rows and cols once, and setCell and getCell
 * index cells[row][col] directly, so out-of-range indexes throw.
 */
package unnamed;

public final class TableModel {
  private int rows;
  private int cols;
  private String[][] cells;

  public TableModel() {
    this(0, 0);
  }

  public TableModel(int rows, int cols) {
    cells = new String[rows][cols];
    this.rows = rows;
    this.cols = cols;
  }
  public final int getRows()              { return rows; }

  public final int getCols()              { return cols; }

  public final void setCell(int row, int col, String s) {
    cells[row][col] = s;
  }

  public final String getCell(int row, int col) {
    return cells[row][col];
  }

}
