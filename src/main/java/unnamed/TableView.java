package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Rows are laid out along x and columns along y. rowHeights[r] is the horizontal span of row r and
 * columnWidths[c] the vertical span of column c, and paintContent steps xOffset by the first and
 * yOffset by the second.
 */
public final class TableView extends Component {
    private TableModel model;

    private Font font;
    private int textColor;

    private int[] columnWidths;
    private int[] rowHeights;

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
    private boolean rowHeightsFixed = false;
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
    private int contentWidth2;
    private int scrollX;

    /**
     * When this is 0, lines are drawn with stroke style 1 (Graphics.DOTTED) and reset to SOLID
     * afterwards; any other value draws with the current stroke.
     */
    private static int dottedLines = 1;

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

    private FillPainter selectionCursor;
    private FillPainter columnCursor;
    private FillPainter rowCursor;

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
     * Weights are percentages of the height that layoutContent receives after subtracting 5. For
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
        if (rowHeightsFixed && model.getRows() != rowHeights.length) {
            rowHeightsFixed = false;
            rowHeights = null;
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
        FillPainter cursor;
        if ((cursor = (FillPainter)style.getProperty(332)) != null) {
            selectionCursor = cursor;
            if (columnCursor == null) columnCursor = cursor;
            if (rowCursor == null) rowCursor = cursor;
        }
    }

    /**
     * A zero height leaves the previous extents untouched. Otherwise both axes lose 5 px before
     * measuring.
     */
    protected final void layoutContent(int width, int height) {
        if (height == 0) return;
        width -= 5;
        height -= 5;
        if (model == null) {
            extraWidth = 0;
            extraHeight = 0;
            return;
        }
        if (font == null) font = Theme.smallFont;
        int rows = model.getRows();
        int[] newRowHeights = new int[rows];
        int cols = model.getCols();
        int[] newColWidths = new int[cols];
        // Column span is line count × lineHeight + 2 × marginTop (+1 with grid). For example, 2
        // lines at 12 px with marginTop 2 give 24 + 4 + 1 = 29.
        int lineHeight = TextUtil.lineHeight(font);
        if (hasRowWeights) {
            rowHeights = new int[rowWeights.length];
            for (int i = 0; i < rowWeights.length; i++) {
                rowHeights[i] = height * rowWeights[i] / 100;
            }
            // Weights are consumed here. From now on rowHeightsFixed keeps the spans, and setModel
            // clears them again if the row count changes.
            hasRowWeights = false;
            rowHeightsFixed = true;
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                String value = model.getCell(row, col);
                if (value == null) continue;
                String[] lines;
                int cellContentWidth;
                int cellWidth;
                if (rowHeightsFixed) {
                    lines = TextUtil.wrapText(value.toString(), font, rowHeights[row] - (marginRight << 1), rowHeights[row] - (marginRight << 1));
                    cellContentWidth = rowHeights[row];
                } else {
                    // A cell that needs more than one line claims the whole height value as its
                    // row span; a single line uses its measured string width.
                    lines = TextUtil.wrapText(value.toString(), font, width - (marginRight << 1), height - (marginRight << 1));
                    if (lines.length > 1) {
                        cellContentWidth = height;
                    } else {
                        cellContentWidth = TextUtil.stringWidth(font, value.toString());
                    }
                }
                int cellHeight = lineHeight * lines.length;
                if ( showGridLines != 0) {
                    if (!rowHeightsFixed) cellContentWidth++;
                    cellWidth = cellHeight + ((marginTop << 1) + 1);
                } else {
                    cellWidth = cellHeight + (marginTop << 1);
                }
                if (cellContentWidth > newRowHeights[row]) {
                    newRowHeights[row] = cellContentWidth;
                }
                if (cellWidth > newColWidths[col]) {
                    newColWidths[col] = cellWidth;
                }
            }
            // Cells of this row are measured first, so the header wraps to the row's final span.
            // headerHeight only ever grows and keeps the tallest header seen in any layout.
            if (hasHeaders) {
                if (headerFont == null) {
                    // Style 1 is Font.STYLE_BOLD, so headers use the bold version of the body face
                    // and size, created once.
                    headerFont = Font.getFont(font.getFace(), 1, font.getSize());
                }
                String[] headerLines = TextUtil.wrapText(headers[row], headerFont, newRowHeights[row] - (marginRight << 1), newRowHeights[row] - (marginRight << 1));
                int headerContentHeight;
                if ((headerContentHeight = TextUtil.lineHeight(headerFont) * headerLines.length) > headerHeight) {
                    headerHeight = headerContentHeight;
                }
            }
        }
        int total;
        int totalW = total = 0;
        // totalW ends as the sum of column spans and total as the sum of row spans. With zero rows
        // both stay 0.
        for (int r = 0; r < rows; r++) {
            totalW = 0;
            for (int c = 0; c < cols; c++) {
                totalW += newColWidths[c];
            }
            total += newRowHeights[r];
        }
        extraWidth = total;
        contentWidth2 = total;
        if (hasHeaders) {
            totalW += headerHeight + marginTop;
        }
        // For example, columns 29 + 29 with header 14 and marginTop 2 give 58 + 16 - 2 = 72;
        // without headers, 58 - 2 = 56.
        extraHeight = totalW - marginTop;
        rowHeights = newRowHeights;
        columnWidths = newColWidths;
        int lastState = 0;
        // Rows wider than the available height value clamp the reported width to it, and the view
        // enters state 3.
        if (contentWidth2 > height) {
            lastState = 3;
            extraWidth = height;
        }
        if (selectMode != 0) {
            // -9999 marks that no selection geometry has been computed yet, so the initial cell is
            // chosen from selectMode.
            if (unsetMarker == -9999) {
                updateSelection();
            } else if (selectedRow != -1 && newRowHeights[selectedRow] != savedScroll
                    || ((selectedColumn != -1 && newColWidths[selectedColumn] - marginTop / 2 != savedWidth))) {
                // The selected row or column span changed since selectCell cached it, so the
                // cached cursor offsets are recomputed.
                int r2 = selectedRow;
                int c2 = selectedColumn;
                TableView view = this;
                view.selectCell(r2, c2);
            }
            if (selectedRow != -1 || selectedColumn != -1) {
                lastState = 3;
            } else if (contentWidth2 > extraWidth) {
                lastState = 3;
            }
        }
        state = lastState;
    }

    protected final void paintContent(int leftX, int topY, int contentWidth, int leftY, Graphics g) {
        synchronized (lock) {
            if (model == null) {
                return;
            }
            int origClipX = 0;
            int origClipY = 0;
            int origClipW = 0;
            int origClipH = 0;
            // When rows overflow leftY - contentWidth, drawing is clipped to that width and the
            // caller's clip is restored before returning.
            if (contentWidth2 > leftY - contentWidth) {
                origClipX = g.getClipX();
                origClipY = g.getClipY();
                origClipW = g.getClipWidth();
                origClipH = g.getClipHeight();
                g.clipRect(leftX, origClipY, leftY - contentWidth, origClipH);
            }
            int rows = model.getRows();
            int cols = model.getCols();
            int[] heights = rowHeights;
            int[] widths = columnWidths;
            // The model changed size since the last layout; nothing is drawn until the span arrays
            // match it again.
            if (rows != heights.length || cols != widths.length) {
                if (contentWidth2 > leftY - contentWidth) g.setClip(origClipX, origClipY, origClipW, origClipH);
                return;
            }
            int xOffset = 0;
            int yOffset = 0;
            int startX = leftX + scrollX;
            boolean showSelection;
            // The cell cursor is drawn only while shown, with a cursor painter, and with mode bit
            // 2.
            if (((showSelection = shown) && selectionCursor != null) &&
                    (selectMode & 2) == 2) {
                showSelection = true;
            } else {
                showSelection = false;
            }
            int firstRowY = 0;
            for (int r = 0; r < rows; r++) {
                yOffset = 0;
                if (hasHeaders) {
                    if (headers[r] != null) {
                        g.setColor(headerTextColor);
                        g.setFont(headerFont);
                        String[] hdrLines = TextUtil.wrapText(headers[r], headerFont, rowHeights[r] - (marginRight << 1), rowHeights[r] - (marginRight << 1));
                        for (int i = 0; i < hdrLines.length; i++) {
                            if (columnAlign != null && columnAlign[r] != 0) {
                                if (columnAlign[r] == 1) {
                                    g.drawString(hdrLines[i], startX + xOffset + marginRight / 2 + rowHeights[r] / 2, topY + TextUtil.lineHeight(font) * i, 17);
                                } else if (columnAlign[r] == 2) {
                                    g.drawString(hdrLines[i], startX + xOffset + rowHeights[r], topY + TextUtil.lineHeight(font) * i, 24);
                                }
                            } else {
                                g.drawString(hdrLines[i], startX + xOffset + marginRight / 2, topY + TextUtil.lineHeight(font) * i, 20);
                            }
                        }
                    }
                    // Horizontal lines span all rows (contentWidth2), so they are drawn only while
                    // painting the first row.
                    if (firstRowY == 0 &&  showGridLines != 0) {
                        g.setColor(gridColor);
                        if (dottedLines == 0) {
                            g.setStrokeStyle(1);
                            g.drawLine(startX, topY + headerHeight, startX + contentWidth2, topY + headerHeight);
                            g.setStrokeStyle(0);
                        } else {
                            g.drawLine(startX, topY + headerHeight, startX + contentWidth2, topY + headerHeight);
                        }
                    }
                    // Cells start below the header band plus one marginTop gap.
                    yOffset = 0 + (headerHeight + marginTop);
                }
                for (int c = 0; c < cols; c++) {
                    int yStart = yOffset;
                    yOffset += widths[c];
                    if (firstRowY == 0 &&
                             showGridLines != 0) {
                        // No separator after the last column; the line sits marginTop above each
                        // column's lower edge.
                        if (c != cols - 1) {
                            g.setColor(gridColor);
                            if (dottedLines == 0) {
                                g.setStrokeStyle(1);
                                g.drawLine(startX, topY + yOffset - marginTop, startX + contentWidth2, topY + yOffset - marginTop);
                                g.setStrokeStyle(0);
                            } else {
                                g.drawLine(startX, topY + yOffset - marginTop, startX + contentWidth2, topY + yOffset - marginTop);
                            }
                        }
                    }
                    String value = model.getCell(r, c);
                    if (showSelection &&
                             r == selectedRow && c == selectedColumn) {
                        // The cursor is painted before the cell text so the text stays visible on
                        // top of it.
                        selectionCursor.paint(startX + unsetMarker, topY + scrollOffset, savedScroll, savedWidth, g);
                    }
                    if (value == null) continue;
                    g.setColor(textColor);
                    g.setFont(font);
                    String[] cellLines = TextUtil.wrapText(value.toString(), font, rowHeights[r], rowHeights[r]);
                    for (int i = 0; i < cellLines.length; i++) {
                        if (columnAlign != null && columnAlign[r] != 0) {
                            if (columnAlign[r] == 1) {
                                g.drawString(cellLines[i], startX + xOffset + marginRight / 2 + rowHeights[r] / 2, topY + yStart + TextUtil.lineHeight(font) * i, 17);
                                continue;
                            }
                            if (columnAlign[r] == 2) {
                                g.drawString(cellLines[i], startX + xOffset + rowHeights[r], topY + yStart + TextUtil.lineHeight(font) * i, 24);
                            }
                            continue;
                        }
                        g.drawString(cellLines[i], startX + xOffset + marginRight / 2, topY + yStart + TextUtil.lineHeight(font) * i, 20);
                    }
                }
                firstRowY = 1;
                xOffset += heights[r];
                // Vertical separator at the right edge of each row except the last, pulled in by
                // marginRight + 1.
                if ( showGridLines != 0 && r != rows - 1) {
                    g.setColor(gridColor);
                    int gridX = startX + xOffset - marginRight - 1;
                    if (dottedLines == 0) {
                        g.setStrokeStyle(1);
                        g.drawLine(gridX, topY, gridX, topY + extraHeight);
                        g.setStrokeStyle(0);
                    } else {
                        g.drawLine(gridX, topY, gridX, topY + extraHeight);
                    }
                }
            }
            if (contentWidth2 > leftY - contentWidth) {
                g.setClip(origClipX, origClipY, origClipW, origClipH);
            }
            return;
        }
    }

    /**
     * The column cursor spans the full content width at the selected column's y. The row cursor is
     * clipped to [leftX, leftX + contentWidth]. For example, leftX 10, offset -5 and span 30 give
     * x 10 and width 25, and nothing is painted if the width drops to 0 or below.
     */
    protected final void paintBorder(int leftX, int topY, int contentWidth, int leftY, Graphics g) {
        super.paintBorder(leftX, topY, contentWidth, leftY, g);
        if (shown) {
            if ((selectMode & 4) == 4 && selectedColumn != -1 && columnCursor != null) {
                columnCursor.paint(leftX, topY + scrollOffset + paddingTop, contentWidth, savedWidth, g);
            }
            if ((selectMode & 8) == 8 && selectedRow != -1 && rowCursor != null) {
                int cursorX = leftX + unsetMarker;
                int cursorWidth = savedScroll;
                if (cursorX < leftX) {
                    cursorWidth -= leftX - cursorX;
                    cursorX = leftX;
                }
                if (cursorX + cursorWidth > leftX + contentWidth) {
                    cursorWidth = leftX + contentWidth - cursorX;
                }
                if (cursorWidth > 0) {
                    columnCursor.paint(cursorX, topY + paddingTop, cursorWidth, extraHeight - (paddingTop + marginLeft), g);
                }
            }
        }
    }

    protected final boolean handleKeyPress(int keyCode, int gameAction) {
        if (state != 0) {
            if (selectMode == 0) {
                // Key codes 50/52/54/56 are the digits 2/4/6/8. Excluding them lets only real
                // arrow keys navigate, not digits mapped to game actions.
                if (gameAction == 5 && keyCode != 54) {
                    // Pages left by one view width, clamped so the last row ends at the right
                    // edge. For example, view 100 and content 250: 0 → -100, then -200 is clamped
                    // to -150.
                    if (0 + contentWidth2 > extraWidth) {
                        int left = scrollX -= extraWidth;
                        if (left + contentWidth2 < extraWidth) {
                            left = extraWidth - contentWidth2;
                        }
                        scrollX = left;
                        return true;
                    }
                }
            } else {
                int selectItems = (selectMode & 2) == 2 ? 1 : 0;
                int selectRows = (selectMode & 4) == 4 ? 1 : 0;
                int selectRowsInColumns = (selectMode & 8) == 8 ? 1 : 0;
                if ((gameAction == 5 && keyCode != 54) | (gameAction == 2 && keyCode != 52)) {
                    if (selectItems != 0 || selectRowsInColumns != 0) {
                        int start;
                        int end;
                        int step;
                        if (gameAction == 5) {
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
                            if (selectItems != 0) {
                                selectCell(i, selectedColumn);
                                return true;
                            } else if (0 < getColumnCount()) {
                                selectCell(i, selectedColumn);
                                return true;
                            }
                        }
                    }
                }
                if ((gameAction == 6 && keyCode != 56) || (gameAction == 1 && keyCode != 50)) {
                    if (selectItems != 0 || selectRows != 0) {
                        int start;
                        int end;
                        int step;
                        if (gameAction == 6) {
                            start = selectedColumn + 1;
                            end = getColumnCount();
                            step = 1;
                        } else {
                            start = selectedColumn - 1;
                            end = -1;
                            step = -1;
                        }
                        for (int i = start; i != end; i += step) {
                            if (selectItems != 0) {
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
     * Caches selection geometry in inherited fields. unsetMarker and savedScroll hold the row's x
     * offset and span; scrollOffset and savedWidth hold the column's y offset and span. -1 means
     * the whole axis. Before the first layout only the indices are stored.
     */
    private void selectCell(int row, int col) {
        selectedRow = row;
        selectedColumn = col;
        if (columnWidths == null) return;
        if (row != -1) {
            int rowIdx = row;
            TableView view = this;
            int sum = 0;
            for (int i = 0; i < rowIdx; i++) {
                sum += view.rowHeights[i];
            }
            unsetMarker = sum;
            savedScroll = rowHeights[row];
        } else {
            unsetMarker = 0;
            savedScroll = contentWidth2;
        }
        if (col != -1) {
            int colIdx = col;
            TableView view = this;
            int sum = 0;
            if (view.hasHeaders) {
                sum += view.headerHeight + view.marginTop;
            }
            for (int i = 0; i < colIdx; i++) {
                sum += view.columnWidths[i];
            }
            // For example, header 14, marginTop 2 and column 0 span 29 put column 1 at 14 + 2 + 29
            // - 1 = 44.
            if (sum > 0) {
                sum -= view.marginTop / 2;
            }
            scrollOffset = sum;
            savedWidth = columnWidths[col] - marginTop;
        } else {
            scrollOffset = 0;
            savedWidth = extraHeight;
        }
        // scrollX is shifted just enough to bring the selected row fully into the view.
        if (scrollX + unsetMarker < 0) {
            scrollX = -unsetMarker;
        } else if (scrollX + unsetMarker + savedScroll > extraWidth) {
            scrollX = extraWidth - (unsetMarker + savedScroll);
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
            if (contentWidth2 > extraWidth) {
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
            if (contentWidth2 <= extraWidth) {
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
