package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Rows are laid out along x and columns along y. rowWidths[r] is the horizontal span of row r and
 * columnHeights[c] the vertical span of column c, and paintContent steps xOffset by the first and
 * yOffset by the second.
 */
public final class TableView extends Component {
    private TableModel model;

    private Font font;
    private int textColor;

    private int[] columnHeights;
    private int[] rowWidths;

    /**
     * Indexed by row, not column. 0 or a null array draws text left-anchored (TOP|LEFT, 20), 1
     * centers it in the row span (TOP|HCENTER, 17), and 2 right-anchors it at the row's far edge
     * (TOP|RIGHT, 24).
     */
    public int[] columnAlign;

    private String[] headers;
    private int headerHeight;
    private Font headerFont;
    private int headerTextColor = 0x00FFFFFF;

    private boolean hasHeaders = false;
    private boolean rowWidthsFixed = false;
    private boolean hasRowWeights = false;
    private int[] rowWeights;
    /**
     * -1 means no grid color has been chosen yet; the first applyStyle then copies the text color
     * into it.
     */
    private int gridColor = -1;

    /**
     * Sum of all row spans from the last layout, which is the full horizontal extent of the table
     * before clamping to the view.
     */
    private int totalWidth;
    private int scrollX;

    /**
     * When this is 0, lines are drawn with Graphics.DOTTED and reset to SOLID
     * afterwards; any other value draws with the current stroke.
     */
    private static int solidLines = 1;

    /**
     * When nonzero, grid lines are painted and layout adds one pixel to each computed row span and
     * column span to make room for them.
     */
    private static int showGridLines = 2;

    /**
     * Bit mask: 2 enables a movable cell cursor, 4 a column cursor moved by UP/DOWN, and 8 a row
     * cursor moved by LEFT/RIGHT. 0 disables selection.
     */
    private int selectMode = 0;

    private SpacedPainter selectionCursor;
    private SpacedPainter columnCursor;
    private SpacedPainter rowCursor;

    private int selectedColumn = -1;
    private int selectedRow = -1;

    /**
     * Shared by paintContent and setCell so a paint never reads the grid while a cell is being
     * replaced.
     */
    private final Object lock = new Object();

    /**
     * Without a grid (null here and no setModel yet), layoutContent reports zero extents and
     * paintContent draws nothing.
     */
    public TableView(TableModel model) {
        super(Theme.transparentStyle);
        type = 3;
        this.model = model;
    }

    /**
     * Weights are percentages of the maxWidth that layoutContent receives after subtracting 5. For
     * example, layoutContent(..., 205) with weight 30 gives a 60 px row span. They are converted
     * once on the next layout and then kept as fixed spans. An array whose length differs from the
     * model's row count is ignored, so a model must be set first.
     */
    public final void setRowWeights(int[] values, boolean percent) {
        if (values == null || values.length != model.getRows()) return;
        rowWeights = values;
        hasRowWeights = true;
    }

    /**
     * One header per row, read as headers[row] during layout, so the array needs at least
     * getRows() entries.
     */
    public final void setHeaders(String[] labels) {
        if (labels == null) return;
        headers = labels;
        hasHeaders = true;
    }

    /**
     * Weights and fixed spans sized for the old row count are dropped, because layout indexes them
     * by row of the new model.
     */
    public final void setModel(TableModel model) {
        this.model = model;
        if (hasRowWeights && model.getRows() != rowWeights.length) {
            hasRowWeights = false;
            rowWeights = null;
        }
        if (rowWidthsFixed && model.getRows() != rowWidths.length) {
            rowWidthsFixed = false;
            rowWidths = null;
        }
        invalidateAll();
    }

    /**
     * The style's cursor painter always replaces the cell cursor. It fills the column and row
     * cursors only where none is set yet, so previously assigned ones are kept.
     */
    public final void applyStyle(Style style) {
        super.applyStyle(style);
        font = style.font;
        textColor = style.foreground;
        if (gridColor == -1) {
            gridColor = textColor;
        }
        SpacedPainter cursor;
        if ((cursor = (SpacedPainter)style.getProperty(332)) != null) {
            selectionCursor = cursor;
            if (columnCursor == null) columnCursor = cursor;
            if (rowCursor == null) rowCursor = cursor;
        }
    }

    /**
     * A zero maxWidth leaves the previous extents untouched. Otherwise both axes lose 5 px before
     * measuring.
     */
    protected final void layoutContent(int width, int maxWidth) {
        if (maxWidth == 0) return;
        width -= 5;
        maxWidth -= 5;
        if (model == null) {
            innerWidth = 0;
            innerHeight = 0;
            return;
        }
        if (font == null) font = Theme.smallFont;
        int rows = model.getRows();
        int[] newRowWidths = new int[rows];
        int cols = model.getCols();
        int[] newColumnHeights = new int[cols];
        // Column span is line count × lineHeight + 2 × vgap (+1 with grid). For example, 2
        // lines at 12 px with vgap 2 give 24 + 4 + 1 = 29.
        int lineHeight = TextUtil.lineHeight(font);
        if (hasRowWeights) {
            rowWidths = new int[rowWeights.length];
            for (int i = 0; i < rowWeights.length; i++) {
                rowWidths[i] = maxWidth * rowWeights[i] / 100;
            }
            // Weights are consumed here. From now on rowWidthsFixed keeps the spans, and setModel
            // clears them again if the row count changes.
            hasRowWeights = false;
            rowWidthsFixed = true;
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                String value = model.getCell(row, col);
                if (value == null) continue;
                String[] lines;
                int cellContentWidth;
                int cellHeight;
                if (rowWidthsFixed) {
                    lines = TextUtil.wrapText(value.toString(), font, rowWidths[row] - (hgap << 1), rowWidths[row] - (hgap << 1));
                    cellContentWidth = rowWidths[row];
                } else {
                    // A cell that needs more than one line claims the whole maxWidth value as its
                    // row span; a single line uses its measured string width.
                    lines = TextUtil.wrapText(value.toString(), font, width - (hgap << 1), maxWidth - (hgap << 1));
                    if (lines.length > 1) {
                        cellContentWidth = maxWidth;
                    } else {
                        cellContentWidth = TextUtil.stringWidth(font, value.toString());
                    }
                }
                int textHeight = lineHeight * lines.length;
                if ( showGridLines != 0) {
                    if (!rowWidthsFixed) cellContentWidth++;
                    cellHeight = textHeight + ((vgap << 1) + 1);
                } else {
                    cellHeight = textHeight + (vgap << 1);
                }
                if (cellContentWidth > newRowWidths[row]) {
                    newRowWidths[row] = cellContentWidth;
                }
                if (cellHeight > newColumnHeights[col]) {
                    newColumnHeights[col] = cellHeight;
                }
            }
            // Cells of this row are measured first, so the header wraps to the row's final span.
            // headerHeight only ever grows and keeps the tallest header seen in any layout.
            if (hasHeaders) {
                if (headerFont == null) {
                    // Headers use the bold version of the body face and size, created once.
                    headerFont = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
                }
                String[] headerLines = TextUtil.wrapText(headers[row], headerFont, newRowWidths[row] - (hgap << 1), newRowWidths[row] - (hgap << 1));
                int headerContentHeight;
                if ((headerContentHeight = TextUtil.lineHeight(headerFont) * headerLines.length) > headerHeight) {
                    headerHeight = headerContentHeight;
                }
            }
        }
        int sumWidth;
        int sumHeight = sumWidth = 0;
        // sumHeight ends as the sum of column spans and sumWidth as the sum of row spans. With zero
        // rows both stay 0.
        for (int r = 0; r < rows; r++) {
            sumHeight = 0;
            for (int c = 0; c < cols; c++) {
                sumHeight += newColumnHeights[c];
            }
            sumWidth += newRowWidths[r];
        }
        innerWidth = sumWidth;
        totalWidth = sumWidth;
        if (hasHeaders) {
            sumHeight += headerHeight + vgap;
        }
        // For example, columns 29 + 29 with header 14 and vgap 2 give 58 + 16 - 2 = 72;
        // without headers, 58 - 2 = 56.
        innerHeight = sumHeight - vgap;
        rowWidths = newRowWidths;
        columnHeights = newColumnHeights;
        int lastState = 0;
        // Rows wider than the available maxWidth value clamp the reported width to it, and the view
        // enters state 3.
        if (totalWidth > maxWidth) {
            lastState = 3;
            innerWidth = maxWidth;
        }
        if (selectMode != 0) {
            // -9999 marks that no selection geometry has been computed yet, so the initial cell is
            // chosen from selectMode.
            if (focusX == -9999) {
                updateSelection();
            } else if (selectedRow != -1 && newRowWidths[selectedRow] != focusWidth
                    || ((selectedColumn != -1 && newColumnHeights[selectedColumn] - vgap / 2 != focusHeight))) {
                // The selected row or column span changed since selectCell cached it, so the
                // cached cursor offsets are recomputed.
                selectCell(selectedRow, selectedColumn);
            }
            if (selectedRow != -1 || selectedColumn != -1) {
                lastState = 3;
            } else if (totalWidth > innerWidth) {
                lastState = 3;
            }
        }
        state = lastState;
    }

    protected final void paintContent(int x, int y, int left, int right, Graphics g) {
        synchronized (lock) {
            if (model == null) {
                return;
            }
            int origClipX = 0;
            int origClipY = 0;
            int origClipW = 0;
            int origClipH = 0;
            // When rows overflow right - left, drawing is clipped to that width and the
            // caller's clip is restored before returning.
            if (totalWidth > right - left) {
                origClipX = g.getClipX();
                origClipY = g.getClipY();
                origClipW = g.getClipWidth();
                origClipH = g.getClipHeight();
                g.clipRect(x, origClipY, right - left, origClipH);
            }
            int rows = model.getRows();
            int cols = model.getCols();
            int[] widths = rowWidths;
            int[] heights = columnHeights;
            // The model changed size since the last layout; nothing is drawn until the span arrays
            // match it again.
            if (rows != widths.length || cols != heights.length) {
                if (totalWidth > right - left) g.setClip(origClipX, origClipY, origClipW, origClipH);
                return;
            }
            int xOffset = 0;
            int yOffset = 0;
            int startX = x + scrollX;
            boolean showSelection;
            // The cell cursor is drawn only while focused, with a cursor painter, and with mode bit
            // 2.
            if (((showSelection = focused) && selectionCursor != null) &&
                    (selectMode & 2) == 2) {
                showSelection = true;
            } else {
                showSelection = false;
            }
            int pastFirstRow = 0;
            for (int r = 0; r < rows; r++) {
                yOffset = 0;
                if (hasHeaders) {
                    if (headers[r] != null) {
                        g.setColor(headerTextColor);
                        g.setFont(headerFont);
                        String[] hdrLines = TextUtil.wrapText(headers[r], headerFont, rowWidths[r] - (hgap << 1), rowWidths[r] - (hgap << 1));
                        for (int i = 0; i < hdrLines.length; i++) {
                            if (columnAlign != null && columnAlign[r] != 0) {
                                if (columnAlign[r] == 1) {
                                    g.drawString(hdrLines[i], startX + xOffset + hgap / 2 + rowWidths[r] / 2, y + TextUtil.lineHeight(font) * i, Graphics.HCENTER | Graphics.TOP);
                                } else if (columnAlign[r] == 2) {
                                    g.drawString(hdrLines[i], startX + xOffset + rowWidths[r], y + TextUtil.lineHeight(font) * i, Graphics.RIGHT | Graphics.TOP);
                                }
                            } else {
                                g.drawString(hdrLines[i], startX + xOffset + hgap / 2, y + TextUtil.lineHeight(font) * i, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                    // Horizontal lines span all rows (totalWidth), so they are drawn only while
                    // painting the first row.
                    if (pastFirstRow == 0 &&  showGridLines != 0) {
                        g.setColor(gridColor);
                        if (solidLines == 0) {
                            g.setStrokeStyle(Graphics.DOTTED);
                            g.drawLine(startX, y + headerHeight, startX + totalWidth, y + headerHeight);
                            g.setStrokeStyle(Graphics.SOLID);
                        } else {
                            g.drawLine(startX, y + headerHeight, startX + totalWidth, y + headerHeight);
                        }
                    }
                    // Cells start below the header band plus one vgap.
                    yOffset = headerHeight + vgap;
                }
                for (int c = 0; c < cols; c++) {
                    int yStart = yOffset;
                    yOffset += heights[c];
                    if (pastFirstRow == 0 &&
                             showGridLines != 0) {
                        // No separator after the last column; the line sits vgap above each
                        // column's lower edge.
                        if (c != cols - 1) {
                            g.setColor(gridColor);
                            if (solidLines == 0) {
                                g.setStrokeStyle(Graphics.DOTTED);
                                g.drawLine(startX, y + yOffset - vgap, startX + totalWidth, y + yOffset - vgap);
                                g.setStrokeStyle(Graphics.SOLID);
                            } else {
                                g.drawLine(startX, y + yOffset - vgap, startX + totalWidth, y + yOffset - vgap);
                            }
                        }
                    }
                    String value = model.getCell(r, c);
                    if (showSelection &&
                             r == selectedRow && c == selectedColumn) {
                        // The cursor is painted before the cell text so the text stays visible on
                        // top of it.
                        selectionCursor.paint(startX + focusX, y + focusY, focusWidth, focusHeight, g);
                    }
                    if (value == null) continue;
                    g.setColor(textColor);
                    g.setFont(font);
                    String[] cellLines = TextUtil.wrapText(value.toString(), font, rowWidths[r], rowWidths[r]);
                    for (int i = 0; i < cellLines.length; i++) {
                        if (columnAlign != null && columnAlign[r] != 0) {
                            if (columnAlign[r] == 1) {
                                g.drawString(cellLines[i], startX + xOffset + hgap / 2 + rowWidths[r] / 2, y + yStart + TextUtil.lineHeight(font) * i, Graphics.HCENTER | Graphics.TOP);
                                continue;
                            }
                            if (columnAlign[r] == 2) {
                                g.drawString(cellLines[i], startX + xOffset + rowWidths[r], y + yStart + TextUtil.lineHeight(font) * i, Graphics.RIGHT | Graphics.TOP);
                            }
                            continue;
                        }
                        g.drawString(cellLines[i], startX + xOffset + hgap / 2, y + yStart + TextUtil.lineHeight(font) * i, Graphics.LEFT | Graphics.TOP);
                    }
                }
                pastFirstRow = 1;
                xOffset += widths[r];
                // Vertical separator at the right edge of each row except the last, pulled in by
                // hgap + 1.
                if ( showGridLines != 0 && r != rows - 1) {
                    g.setColor(gridColor);
                    int gridX = startX + xOffset - hgap - 1;
                    if (solidLines == 0) {
                        g.setStrokeStyle(Graphics.DOTTED);
                        g.drawLine(gridX, y, gridX, y + innerHeight);
                        g.setStrokeStyle(Graphics.SOLID);
                    } else {
                        g.drawLine(gridX, y, gridX, y + innerHeight);
                    }
                }
            }
            if (totalWidth > right - left) {
                g.setClip(origClipX, origClipY, origClipW, origClipH);
            }
            return;
        }
    }

    /**
     * The column cursor spans the full content width at the selected column's y. The row cursor is
     * clipped to [x, x + width]. For example, x 10, offset -5 and span 30 give a cursor at
     * x 10 with width 25, and nothing is painted if the width drops to 0 or below.
     */
    protected final void paintBackground(int x, int y, int width, int height, Graphics g) {
        super.paintBackground(x, y, width, height, g);
        if (focused) {
            if ((selectMode & 4) == 4 && selectedColumn != -1 && columnCursor != null) {
                columnCursor.paint(x, y + focusY + paddingTop, width, focusHeight, g);
            }
            if ((selectMode & 8) == 8 && selectedRow != -1 && rowCursor != null) {
                int cursorX = x + focusX;
                int cursorWidth = focusWidth;
                if (cursorX < x) {
                    cursorWidth -= x - cursorX;
                    cursorX = x;
                }
                if (cursorX + cursorWidth > x + width) {
                    cursorWidth = x + width - cursorX;
                }
                if (cursorWidth > 0) {
                    columnCursor.paint(cursorX, y + paddingTop, cursorWidth, innerHeight - (paddingTop + paddingBottom), g);
                }
            }
        }
    }

    protected final boolean handleKeyPress(int keyCode, int gameAction) {
        if (state != 0) {
            if (selectMode == 0) {
                // The digit keys 2/4/6/8 are excluded, so only real arrow keys navigate, not
                // digits mapped to game actions.
                if (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
                    // Pages left by one view width, clamped so the last row ends at the right
                    // edge. For example, view 100 and content 250: 0 → -100, then -200 is clamped
                    // to -150.
                    if (totalWidth > innerWidth) {
                        int left = scrollX -= innerWidth;
                        if (left + totalWidth < innerWidth) {
                            left = innerWidth - totalWidth;
                        }
                        scrollX = left;
                        return true;
                    }
                }
            } else {
                int selectCells = (selectMode & 2) == 2 ? 1 : 0;
                int selectColumns = (selectMode & 4) == 4 ? 1 : 0;
                int selectRows = (selectMode & 8) == 8 ? 1 : 0;
                if ((gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) | (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4)) {
                    if (selectCells != 0 || selectRows != 0) {
                        int start;
                        int end;
                        int step;
                        if (gameAction == Canvas.RIGHT) {
                            start = selectedRow + 1;
                            end = getRowCount();
                            step = 1;
                        } else {
                            start = selectedRow - 1;
                            end = -1;
                            step = -1;
                        }
                        // Moves to the first neighbour in the pressed direction and consumes the
                        // key. At the edge the loop is empty, and the key falls through to super.
                        for (int i = start; i != end; i += step) {
                            if (selectCells != 0) {
                                selectCell(i, selectedColumn);
                                return true;
                            } else if (0 < getColumnCount()) {
                                selectCell(i, selectedColumn);
                                return true;
                            }
                        }
                    }
                }
                if ((gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) || (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2)) {
                    if (selectCells != 0 || selectColumns != 0) {
                        int start;
                        int end;
                        int step;
                        if (gameAction == Canvas.DOWN) {
                            start = selectedColumn + 1;
                            end = getColumnCount();
                            step = 1;
                        } else {
                            start = selectedColumn - 1;
                            end = -1;
                            step = -1;
                        }
                        for (int i = start; i != end; i += step) {
                            if (selectCells != 0) {
                                selectCell(selectedRow, i);
                                return true;
                            } else if (0 < getRowCount()) {
                                selectCell(selectedRow, i);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return super.handleKeyPress(keyCode, gameAction);
    }

    /**
     * Caches selection geometry in inherited fields. focusX and focusWidth hold the row's x
     * offset and span; focusY and focusHeight hold the column's y offset and span. -1 means
     * the whole axis. Before the first layout only the indices are stored.
     */
    private void selectCell(int row, int col) {
        selectedRow = row;
        selectedColumn = col;
        if (columnHeights == null) return;
        if (row != -1) {
            int sum = 0;
            for (int i = 0; i < row; i++) {
                sum += rowWidths[i];
            }
            focusX = sum;
            focusWidth = rowWidths[row];
        } else {
            focusX = 0;
            focusWidth = totalWidth;
        }
        if (col != -1) {
            int sum = 0;
            if (hasHeaders) {
                sum += headerHeight + vgap;
            }
            for (int i = 0; i < col; i++) {
                sum += columnHeights[i];
            }
            // For example, header 14, vgap 2 and column 0 span 29 put column 1 at 14 + 2 + 29
            // - 1 = 44.
            if (sum > 0) {
                sum -= vgap / 2;
            }
            focusY = sum;
            focusHeight = columnHeights[col] - vgap;
        } else {
            focusY = 0;
            focusHeight = innerHeight;
        }
        // scrollX is shifted just enough to bring the selected row fully into the view.
        if (scrollX + focusX < 0) {
            scrollX = -focusX;
        } else if (scrollX + focusX + focusWidth > innerWidth) {
            scrollX = innerWidth - (focusX + focusWidth);
        }
    }

    public final int getRowCount() {
        // -1 without a model, which keeps navigation loops from running.
        if (model == null) return -1;
        return model.getRows();
    }

    private int getColumnCount() {
        if (model == null) return -1;
        return model.getCols();
    }

    public final void setCell(int row, int col, String value) {
        synchronized (lock) {
            model.setCell(row, col, value);
        }
        // Repaint is requested after releasing the lock.
        requestRepaint();
    }

    public final void setSelectMode(int mode) {
        selectMode = mode;
        if (selectMode == 0) {
            selectedRow = selectedColumn = -1;
            // Without selection, the view stays in state 3 only while rows overflow the view
            // width.
            if (totalWidth > innerWidth) {
                state = 3;
            } else {
                state = 0;
            }
        } else {
            updateSelection();
            if (selectedRow != -1 || selectedColumn != -1) {
                state = 3;
                return;
            }
            if (totalWidth <= innerWidth) {
                state = 0;
            }
        }
    }

    /**
     * Starts at cell (0,0). An axis is set to -1 when no enabled mode selects along it: rows need
     * bit 2 or 8, and columns need bit 2 or 4.
     */
    private void updateSelection() {
        int selectCells = (selectMode & 2) == 2 ? 1 : 0;
        int selectColumns = (selectMode & 4) == 4 ? 1 : 0;
        int selectRows = (selectMode & 8) == 8 ? 1 : 0;
        int row = 0;
        int col = 0;
        if (selectCells == 0 && selectRows == 0) row = -1;
        if (selectCells == 0 && selectColumns == 0) col = -1;
        selectCell(row, col);
    }
}
