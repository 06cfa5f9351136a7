package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class TableData {
	    private Vector observers;
	    private int rowCount;
	    private int columnCount;
	    private String[] labels;
	    private String[][] values;
	    private int[][] cellColors;
	    private int[] rowOrder;
	    private int[] alignments;

	    public TableData() {
	        observers = new Vector();
	        rowCount = 0;
	        columnCount = 0;
	        labels = new String[0];
	        values = new String[0][0];
	        cellColors = null;
	        rowOrder = null;
	    }

	    /**
	     * Delegates with no column alignments.
	     */
	    public TableData(String[][] values, int[][] colors) {
	        this(values, colors, null);
	    }
	    /**
	     * Constructs a TableData object with the specified data in the values
	     * parameter.  The data element is indexed as data[row][column].
	     *
	     */
	    public TableData(String[][] values, int[][] colors, int[] alignments) {
	        this();
	        setValues(values);
	        setColors(colors);
	        setAlignments(alignments);
	    }

	    /**
	     * Sets the values in the Table.
	     */
	    public void setValues(String[][] values){
	        rowCount = 0;
	        columnCount = 0;
	        if (values == null) {
	            throw new IllegalArgumentException("Values cannot be null.");
	        }

	        rowCount = values.length;
	        if (rowCount > 0) {
	            // The column count comes from the first row, and every later row must match it. An
	            // empty array gives 0 rows and 0 columns.
	            columnCount = values[0].length;
	        }

	        // Verify that data is well formed.
	        for (int i = 0; i < values.length; i++) {
	            String[] row = values[i];
	            if (row == null) {
	                throw new IllegalArgumentException("Data cannot contain null rows (row "+i+").");
	            }
	            if (values[0].length != row.length) {
	                throw new IllegalArgumentException("Data cannot contain different row lengths (row " + i + ").");
	            }
	        }

	        // The array is stored without copying. Observers are notified only after validation
	        // passes.
	        this.values = values;
	        notifyObservers();
	    }
	    /**
	     * Sets the cell colors in the Table (optionally).  The data element is indexed as data[row][column].
	     *
	     * @param colors   colors of values in table.  -1 means
	     *                 no color is associated with this cell.
	     */
	    public  void setColors(int[][] colors) {
	        // Clearing colors does not notify observers.
	        if (colors == null) {
	            cellColors = null;
	            return;
	        }
	        cellColors = colors;
	        notifyObservers();
	    }

	    /**
	     * Sets the labels for the Table.
	     */
	    public void setLabels(String[] labels) {
	        this.labels = labels;
	    }

	    /**
	     * Sets the column alignments for the Table.
	     */
	    public void setAlignments(int[] alignments) {
	        this.alignments = alignments;
	    }

	    /**
	     * Sets the color for a particular cell.
	     *
	     * @param column   the column of the color to set.
	     * @param row      the row of the color to set.
	     * @param color    the color of the cell.  -1 means
	     *                 no color is associated with this cell.
	     */
	    public void setColor(int column, int row, int color) {
	        if (cellColors == null) {
	            // first make a color array filled with -1
	            cellColors = new int[this.rowCount][this.columnCount];
	            for (int i=0; i<rowCount; i++) {
	                for (int j=0; j<columnCount; j++) {
	                    cellColors[i][j] = -1;
	                }
	            }
	        }
	        if (cellColors.length <= row) {
	            throw new IllegalArgumentException("Specified row ("+row+
	                ") is larger than the number of rows available in values ("+
	                values.length+").");
	        }
	        if (cellColors[row].length <= column) {
	            throw new IllegalArgumentException("Specified column ("+column+
	                ") is larger than the number of "+
	                "columns available in values ("+
	                values[row].length+").");
	        }
	        // The parameters are (column, row), but the array is indexed [row][column].
	        cellColors[row][column] = color;
	    }

	    /**
	     * Adds an observer to this Table.  That observer will
	     * be notified if values in the model change.
	     */
	    public synchronized void addObserver(TableListener obs){
	        // Null is ignored. Adding the same observer twice makes it notified twice.
	        if (obs != null) {
	            observers.addElement(obs);
	        }
	    }
	    /**
	     * Remove an observer from this Table.
	     */
	    public synchronized void removeObserver(TableListener obs){
	        observers.removeElement(obs);
	    }
	    /**
	     * Notifies all Observers that the values have changed.
	     */
	    public void notifyObservers(){
	        Enumeration valueListeners = observers.elements();
	        while (valueListeners.hasMoreElements()) {
	            ((TableListener)valueListeners.nextElement()).valuesChanged(this);
	        }
	    }
	    /**
	     * Returns the number of columns in this Table.
	     */
	    public int getColumnCount(){
	        return columnCount;
	    }
	    /**
	     * Returns the number of rows in this Table.
	     */
	    public int getRowCount(){
	        return rowCount;
	    }
	    /**
	     * Gets the label for a particular column, or null if there is none.
	     */
	    public String getLabel(int c){
	        // Labels may be shorter than the column count; columns without a label give null.
	        if (labels != null && c < labels.length) {
	            return labels[c];
	        }
	        return null;
	    }
	    /**
	     * Gets the value of a particular cell i the Table.
	     */
	    public Object getValue(int c, int r) {
	        // The arguments are (column, row), the reverse of the values[row][column] layout.
	        return values[r][c];
	    }
	    /**
	     * Returns the color for supplied cell, or -1 if no colors are set.
	     */
	    public int getColor(int column, int row) {
	        if (cellColors == null) {
	            return -1;
	        }
	        return cellColors[row][column];
	    }
	    /**
	     * If column alignments are explicitly set, they are returned, otherwise null is returned.
	     */
	    public int[] getAlignments() {
	        return alignments;
	    }

	    /**
	     * Removes the specified row.
	     * @param row the row to be removed from the table.
	     */
	    public void removeRow(int row) {
	        // Rows at or beyond rowCount are ignored.
	        if (row >= this.rowCount) {
	            return;
	        }
	        // Removing the only row leaves an empty table, and setValues notifies once.
	        if (this.rowCount == 1 && row == 0) {
	            cellColors = null;
	            setValues(new String[0][0]);
	            return;
	        }

	        int i = 0, j = 0;
	        String newData[][] = new String[this.rowCount-1][this.columnCount];
	        if (cellColors != null) {
	            int newColors[][] = new int[this.rowCount-1][this.columnCount];
	            j = 0;
	            for (i=0; i<this.rowCount; i++) {
	                if (i != row) {
	                    // Row arrays are reused by reference, not copied.
	                    newColors[j] = cellColors[i];
	                    j++;
	                }
	            }
	            cellColors = newColors;
	        }
	        j = 0;
	        for (i=0; i<this.rowCount; i++) {
	            if (i != row) {
	                newData[j] = values[i];
	                j++;
	            }
	        }
	        this.rowCount--;
	        // setValues recounts rows and columns from newData and notifies observers.
	        setValues(newData);
	    }
	    /**
	     * Returns the raw data values.  The element is indexed as values[row][column].
	     */
	    public String[][] getValues() {
	        return values;
	    }
}
