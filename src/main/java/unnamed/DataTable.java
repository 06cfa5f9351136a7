package unnamed;

/**
 * Holds a rectangular grid of strings with an optional parallel grid of int colors, where -1 means
 * no color is set.
 */
public final class DataTable {

	private String[][] values = new String[0][0];
	private int[][] colors;
	private String[] labels = new String[0];
	private int[] sizes;
	private int columnCount;
	private int rowCount;
	private int[] alignments;

	public DataTable(String[][] values, int[][] colors) {
		this(values, colors, null);
	}

	private DataTable(String[][] values, int[][] colors, int[] sizes) {

		this.values = new String[0][0];
		this.colors = null;
		this.labels = new String[0];
		this.sizes = null;

		setValues(values);

		/* assign colors */
		if (colors == null) {
			this.colors = null;
		} else {
			this.colors = colors;
		}
	}

	public DataTable() {
		this.values = new String[0][0];
		this.colors = null;
		this.labels = new String[0];
		this.sizes = null;
	}

	// all columns are set to type class "String"
	public final int getColumnCount() {
		return columnCount;
	}

	public final int getRowCount() {
		return rowCount;
	}

	public final void setColor(int column, int row, int color) {
		if (colors == null) {
			// Colors are allocated on first use, sized to the current rows and columns and filled
			// with -1, so unset cells read as -1.
			colors = new int[rowCount][columnCount];
			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < columnCount; j++) {
					colors[i][j] = -1;
				}
			}
		}

		if (colors.length <= row) {
			throw new IllegalArgumentException("Specified row (" + row
					+ ") is larger than the number of rows available in"
					+ " values (" + values.length + ").");
		}

		if (colors[row].length <= column) {
			throw new IllegalArgumentException("Specified column (" + column
					+ ") is larger than the number of columns available in"
					+ " values (" + values[row].length + ").");
		}

		colors[row][column] = color;
	}

	/**
	 * Every row must be non-null and as long as row 0. An empty array gives 0 rows and 0 columns.
	 * A rejected array leaves both counts at zero while the old values stay.
	 */
	public final void setValues(String[][] values) {
		rowCount = 0;
		columnCount = 0;

		if(values==null)
			throw new IllegalArgumentException("Values cannot be null.");
		
		rowCount = values.length;
		if (rowCount > 0) {
			columnCount = values[0].length;
		}

		// check consistency of data
		for (int i = 0; i < values.length; i++) {
			String[] row = values[i];
			if(row==null) throw new IllegalArgumentException("Data cannot contain null rows (row "+i+").");
			if(values[0].length != row.length) throw new IllegalArgumentException("Data cannot contain different row lengths (row "+i+").");
		}
		// The caller's array is kept by reference, so later changes to it show through here.
		this.values = values;
	}

	public final String[][] getValues() {
		return values;
	}

	public final Object getValue(int column, int row) {
		return values[row][column];
	}

	public final int getColor(int column, int row) {
		if (colors == null) {
			return -1;
		}
		return colors[row][column];
	}

	public final int[] getAlignments() {
		return alignments;
	}

	public final void setAlignments(int[] alignments) {
		this.alignments = alignments;
	}

	public final String getLabel(int column) {

		if (labels != null && column < labels.length) {
			return labels[column];
		}
		return null;
	}

	public final void setLabels(String[] labels) {
		this.labels = labels;
	}

	/**
	 * Indexes at or past rowCount are ignored. Color rows are moved together with value rows so
	 * both grids stay aligned.
	 */
	public final void removeRow(int row) {

		if (row >= rowCount) { // ignore
			return;
		}

		if (rowCount == 1 && row == 0) {
			colors = null;
			values = null;
		}

		String[][] newValues = new String[rowCount - 1][columnCount];
		int[][] newColors = null;
		if (colors != null) {
			newColors = new int[rowCount - 1][columnCount];
		}
		int i = 0;
		for (int r = 0; r < rowCount; r++) {
			if (r != row) {
				if (newColors != null) {
					newColors[i] = colors[r];
				}
				newValues[i++] = values[r];
			}
		}
		if (newColors != null) {
			colors = newColors;
		}
		rowCount--;
		// setValues recomputes rowCount and columnCount from the shrunk array.
		setValues(newValues);
	}
}
