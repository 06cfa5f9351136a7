/*
 * Draws a scrollable grid of text cells read from a TableData model, with an optional bold header
 * row, separator lines, a row cursor and a selected column. The constructor fixes the column count
 * and subscribes to the model. layoutContent then measures every cell to size the columns and the
 * whole area, and paintContent, select, updateScroll and the pointer handlers all step through
 * columns by width plus hgap plus gap. Key presses move the selected cell and the horizontal
 * scroll, and key and pointer releases send event codes 8, 9 and 10 to eventSink.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Table component backed by an TableData. columnCount is the number of columns, taken from the
 * header length or else model.getColumnCount(). rowCount is the number of model rows, from
 * model.getRowCount(). Cell text is read as data[row][column].
 */
public final class TableItem extends Component implements TableListener {
    private TableData model;
    /**
     * Every row of data is read up to columnCount - 1, and a header, when present, has exactly
     * this many names.
     */
    private int columnCount;
    private int rowCount;
    private String data[][];
    private Font font;
    private int foreground;
    /**
     * Height of one row, taken from the cell font. It stays 0 until a layout runs with a model.
     */
    private int rowHeight;
    /**
     * Width of each column in pixels: the header text width, widened to the widest cell, plus an
     * even share of any spare width.
     */
    private int columnWidths[];
    /**
     * Graphics anchor of each column as given by the model. 0 means no alignment was given.
     */
    private int alignments[];
    // Whether there is a header row.
    private boolean hasHeader;
    // Column names.
    private String headerColumns[];
    private int headerHeight;
    // A bold font is used for the column names.
    private Font headerFont;
    private int headerTextColor;
    private int headerBackground;
    // Stroke style of the separator lines.
    private int strokeStyle;
    // Color of the separator lines.
    private int lineColor;
    // Distance between columns and rows.
    private int gap;
    private boolean showLines;
    // Extra height added to the table.
    private int padding;
    /**
     * Full width of all columns. It can exceed innerWidth when the table is wider than its span,
     * and drawing, the cursor and focus bounds use it.
     */
    private int totalWidth;
    /**
     * Horizontal scroll offset, 0 or negative. It is added to x when painting and subtracted from
     * the pointer x.
     */
    private int scrollX;
    /**
     * maxWidth of the last layout, the span available for columns. updateScroll compares it with
     * totalWidth.
     */
    private int viewWidth;
    /**
     * The most negative scrollX found so far at which the table's right end still fits in view. 0
     * means none has been found yet.
     */
    private int minScrollX;
    private int anchorRow;
    private int cursorColor;
    private SpacedPainter cursorPainter;
    /**
     * Selected row and column, -1 when nothing is selected. onFocus turns -1 into 0.
     */
    private int selectedRow;
    private int selectedColumn;
    private boolean commandPending;
    /**
     * Set when UP or DOWN is pressed at the first or last row, so that the matching release can
     * send the edge event.
     */
    private boolean atEdge;

    /**
     * Selection starts at -1. A value of 0xFFFFFFFF in headerTextColor and lineColor means the
     * color is not set, and it is resolved to foreground when painting or laying out.
     */
    public TableItem(String headerColumns[], TableData model, Style style) {
        super(style);
        type = 2;
        hasHeader = false;
        headerTextColor = 0xFFFFFFFF;
        headerBackground = 0x00CCCCCC;
        lineColor = 0xFFFFFFFF;
        gap = 1;
        showLines = true;
        padding = 2;
        anchorRow = 0;
        selectedRow = -1;
        selectedColumn = -1;
        commandPending = false;
        this.headerColumns = headerColumns;
        // A header fixes columnCount to its length, so the model's column count is used only when
        // there is no header.
        if (headerColumns != null) {
            this.columnCount = headerColumns.length;
            this.hasHeader = true;
        } else {
            this.columnCount = 0;
            this.hasHeader = false;
        }
        attachModel(model);
        state = 3;
    }

    /**
     * Registers this table as an observer of the model and copies its row count and cell array.
     * With a null model, rowCount and data keep their previous values.
     */
    private void attachModel(TableData model) {
        this.model = model;
        if (model != null) {
            model.addObserver(this);
            if (columnCount == 0) {
                columnCount = model.getColumnCount();
            }
            rowCount = model.getRowCount();
            data = model.getValues();
        }
    }

    protected final void layoutContent(int width, int maxWidth) {
        // With no columns or no width nothing is measured, and the previous sizes stay.
        if (columnCount == 0 || maxWidth == 0) return;
        viewWidth = maxWidth;
        if (model == null && !hasHeader) return;
        // Falls back to Theme.smallFont when the style gave no font. rowHeight and every cell
        // width are measured with it.
        if (font == null) font = Theme.smallFont;
        // Allocated once, so columnCount must not grow after the first layout.
        if (columnWidths == null) {
            columnWidths = new int[columnCount];
        }
        if (lineColor == 0xFFFFFFFF) { // No color set.
            lineColor = foreground;
        }
        // applyStyle normally sets headerFont already. A bold copy of the cell font is built only
        // when it is still null.
        if (hasHeader) {
            if (headerFont == null) {
                headerFont = Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_BOLD, font.getSize());
            }
            headerHeight = TextUtil.fontHeight(headerFont);
            for (int i = 0; i < headerColumns.length; i++) {
                columnWidths[i] = TextUtil.stringWidth(headerFont, headerColumns[i]);
            }
        } else {
            headerHeight = 0;
        }
        if (model != null) {
            // Each column ends up as wide as the wider of its header and its widest cell text.
            alignments = model.getAlignments();
            rowHeight = TextUtil.fontHeight(font);
            for (int i = 0; i < columnCount; i++) {
                for (int j = 0; j < rowCount; j++) {
                    int textWidth = TextUtil.stringWidth(font, data[j][i]);
                    if (textWidth > columnWidths[i]) {
                        columnWidths[i] = textWidth;
                    }
                }
            }
        }
        // Header band, then rows with gap plus vgap between them, then padding. Example:
        // header 12, vgap 1, gap 1, rowHeight 10, 3 rows gives 14 + 30 + 4 + 2 = 50.
        innerHeight = 0;
        // headerHeight is 0 without a header, so the header band and its spacing are left out.
        if (headerHeight != 0) {
            innerHeight = headerHeight + vgap + gap;
        }
        innerHeight += rowHeight * rowCount + (rowCount - 1) * (gap + vgap);
        innerHeight += padding;
        // Calculate the total innerWidth of the table.
        innerWidth = (columnCount - 1) * (hgap + gap);
        for (int i = 0; i < columnCount; i++) {
            innerWidth += columnWidths[i];
        }
        // Lock the table's innerWidth to the maxWidth (unless it goes
        // over.)
        if (innerWidth < maxWidth) {
            // Spare width is split evenly and the remainder of the division is left over. Example:
            // widths 20, 30, 40 with hgap 2 and gap 1 give 90 + 6 = 96. With maxWidth 120
            // each column gains 8.
            int offset = (maxWidth - innerWidth) / columnCount;
            for (int i = 0; i < columnCount; i++) {
                columnWidths[i] = columnWidths[i] + offset;
            }
            innerWidth = maxWidth;
        }
        // totalWidth keeps the full width for scrolling and hit tests, while innerWidth never
        // exceeds maxWidth.
        totalWidth = innerWidth;
        if (totalWidth > maxWidth) innerWidth = maxWidth;
    }
    
    /**
     * Draws the header, then makes one pass per column. Each pass draws the row separators (first
     * pass only), the cursor, and the column's cells if its left edge is on the canvas.
     */
    protected final void paintContent(int x, int y, int left, int right, Graphics g) {
        int rows = 0;
        int strip = 0;
        int clipX = 0, clipY = 0, clipWidth = 0, clipHeight = 0;
        // A table wider than the available span is clipped to that span plus the paddings, and
        // the caller's clip is restored at the end.
        if (totalWidth > right - left) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipWidth = g.getClipWidth();
            clipHeight = g.getClipHeight();
            g.clipRect(x - paddingLeft, clipY, right - left + paddingLeft + paddingRight, clipHeight);
        }
        // scrollX is 0 or negative, so this shifts the whole table left past the columns scrolled
        // out of view.
        x += scrollX;
        // Draw header.
        if (hasHeader) {
            if (headerColumns != null) {
                int headerX = x;
                // 0xFFFFFFFF means no header background, so the band is filled only when property
                // 93 gave a color.
                if (headerBackground != 0xFFFFFFFF) {
                    g.setColor(headerBackground);
                    g.fillRect(headerX - paddingLeft,
                                       y,
                                       totalWidth + paddingLeft + paddingRight,
                                       headerHeight + gap);
                }
                if (showLines) {
                    g.setColor(lineColor);
                    g.setStrokeStyle(strokeStyle);
                    // Horizontal line at the end of the header
                    g.drawLine(headerX - paddingLeft, y + headerHeight, 
                                       headerX + totalWidth + paddingRight - 1, y + headerHeight);
                    g.setStrokeStyle(Graphics.SOLID);
                }
                // The red underline sits on the header's bottom edge. It is offset by the stride
                // of every column before the selected one.
                if (selectedColumn != -1) {
                    // Underline the header of the selected column.
                    g.setColor(0xFF0000);
                    int offset = 0;
                    for (int i = 0; i < selectedColumn; i++) {
                        offset += columnWidths[i] + hgap + gap;
                    }
                    g.drawLine(headerX + offset, y + headerHeight, headerX + offset + columnWidths[selectedColumn], y + headerHeight);
                }
                if (headerTextColor != 0xFFFFFFFF) {
                    g.setColor(headerTextColor);
                } else {
                    g.setColor(foreground);
                }
                g.setFont(headerFont);
                // The header anchor carries over between columns: with a null array or a 0 entry a
                // column keeps the previous column's anchor, starting from LEFT. RIGHT and HCENTER
                // text is placed at the column's right edge or middle.
                int alignment = Graphics.LEFT;
                for (int i = 0; i < columnCount; i++) {
                    if (alignments != null && alignments[i] != 0) alignment = alignments[i];
                    int offset = 0;
                    if (alignment == Graphics.RIGHT) {
                        offset = columnWidths[i];
                    } else if (alignment == Graphics.HCENTER) {
                        offset = columnWidths[i] / 2;
                    }
                    // Draw the column name.
                    g.drawString(headerColumns[i], headerX + offset, y, alignment | Graphics.TOP);
                    headerX += columnWidths[i] + hgap + gap;
                }
            }
            // Rows start below the header band plus vgap and gap, the same offset select uses for
            // focusY.
            y += headerHeight + vgap + gap;
        }
        // Cleared once the cursor is drawn, so the selected row gets a single cursor even though
        // the row loop runs again for each column.
        boolean cursorVisible = focused;
        int pastFirstColumn = 0;
        for (int j = 0, length = columnCount; j < length; ++j) {
            int offset = 0;
            for (int i = 0, rowHeight = this.rowHeight; i < rowCount; ++i) {
                // Separators are drawn only on the first column's pass, span the full table width,
                // and are never drawn below the last row.
                if (pastFirstColumn == 0 && showLines && 
                    i != rowCount - 1) {
                    g.setColor(lineColor);
                    g.setStrokeStyle(strokeStyle);
                    g.drawLine(x - paddingLeft,
                                       y + offset + rowHeight,
                                       x + totalWidth + paddingRight - 1,
                                       y + offset + rowHeight);
                    g.setStrokeStyle(Graphics.SOLID);
                }
                if (i == selectedRow && cursorVisible) {
                    // The painter fills from vgap above the row to its bottom. Without a painter,
                    // one line in cursorColor underlines the row.
                    if (cursorPainter != null) {
                        cursorPainter.paint(x - paddingLeft,
                                             y + offset - vgap,
                                             totalWidth + paddingLeft + paddingRight,
                                             rowHeight + vgap,
                                             g);
                    } else {
                        g.setColor(cursorColor);
                        g.setStrokeStyle(Graphics.SOLID);
                        g.drawLine(x - paddingLeft,
                                           y + offset + rowHeight,
                                           x + totalWidth + paddingRight,
                                           y + offset + rowHeight);
                    }
                    cursorVisible = false;
                }
                offset += rowHeight + vgap + gap;
            }
            // Only draw the cells of columns that are on screen.
            if (x + strip >= 0 &&
                x + strip <= ((Canvas)getHost()).getWidth()) {
                // The visibility test casts getHost() to Canvas, so the host must be a Canvas at
                // this point.
                offset = 0;
                for (int i = 0, rowHeight = this.rowHeight; i < rowCount; ++i) {
                    // A null cell draws nothing but still advances offset, so the rows below stay
                    // aligned.
                    String text = data[i][j];
                    if (text != null) {
                        // A color of -1 means the cell uses the default foreground color.
                        if (model.getColor(j, i) != -1) {
                            g.setColor(model.getColor(j, i));
                        } else {
                            g.setColor(foreground);
                        }
                        g.setFont(font);
                        // Unlike the header, each cell reads its own column's alignment. An entry
                        // other than 0, LEFT, HCENTER or RIGHT draws no text.
                        if (alignments == null || 
                            alignments[j] == 0 || alignments[j] == Graphics.LEFT){
                            g.drawString(text,
                                                 x + strip,
                                                 y + offset,
                                                 Graphics.LEFT | Graphics.TOP);

                        } else if (alignments[j] == Graphics.HCENTER) {
                            g.drawString(text,
                                                 x + strip + columnWidths[j] / 2,
                                                 y + offset,
                                                 Graphics.HCENTER | Graphics.TOP);
                        } else if (alignments[j] == Graphics.RIGHT) {
                            g.drawString(text,
                                                 x + strip + columnWidths[j],
                                                 y + offset,
                                                 Graphics.RIGHT | Graphics.TOP);
                        }
                    }
                    offset += rowHeight + vgap + gap;
                }
            }
            // Advances to the left edge of the next column, whether or not this one was
            // drawn.
            strip += columnWidths[j] + hgap + gap;
            pastFirstColumn = 1;
        }
        // The same width test decides both saving and restoring the clip, so the two always pair.
        if (totalWidth > right - left) g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * DOWN and UP move selectedRow, LEFT and RIGHT move selectedColumn. Digit keys that map to the
     * same game action are left unhandled.
     */
    protected final boolean handleKeyPress(int key, int gameAction) {
        // Returning false at the last row leaves the press unhandled. atEdge then lets
        // handleKeyRelease send event 9.
        if (gameAction == Canvas.DOWN && key != Canvas.KEY_NUM8) {
            if (selectedRow == rowCount - 1) {
                atEdge = true;
                return false;
            }
            ++selectedRow;
            select(selectedColumn, selectedRow);
            return true;
        } else if (gameAction == Canvas.UP && key != Canvas.KEY_NUM2) {
            if (selectedRow == 0) {
                atEdge = true;
                return false;
            }
            --selectedRow;
            select(selectedColumn, selectedRow);
            return true;
        } else if (gameAction == Canvas.LEFT && key != Canvas.KEY_NUM4) {
            // At the first or last column the key is still consumed.
            if (selectedColumn <= 0) return true;
            --selectedColumn;
            select(selectedColumn, selectedRow);
            // Horizontal moves also recompute scrollX, so the newly selected column is brought
            // toward the left edge.
            updateScroll();
            return true;
        } else if (gameAction == Canvas.RIGHT && key != Canvas.KEY_NUM6) {
            if (selectedColumn == columnCount - 1) return true;
            ++selectedColumn;
            select(selectedColumn, selectedRow);
            updateScroll();
            return true;
        } else if (gameAction == Canvas.FIRE && key != Canvas.KEY_NUM5) {
            // FIRE is only consumed on press. Event 10 is sent on release.
            return true;
        }
        return false;
    }

    /**
     * Stores the selected cell's bounds. focusX and focusWidth get its x offset and width,
     * focusY and focusHeight its y offset and height. Example: widths 28, 38, hgap 2,
     * gap 1, column 2 gives x offset 72.
     */
    private void select(int column, int row) {
        selectedColumn = column;
        selectedRow = row;
        // Before the first layout rowHeight is 0, so the selection is stored but no focus bounds
        // are computed.
        if (rowHeight == 0) return;
        // Column -1 makes the focus span the full table width, and row -1 the full inner height.
        if (column != -1) {
            int offset = 0;
            for (int i = 0; i < column; i++) {
                offset += columnWidths[i] + hgap + gap;
            }
            focusX = offset;
            focusWidth = (columnWidths[column] + hgap + gap);
        } else {
            focusX = 0;
            focusWidth = totalWidth;
        }  
        if (row != -1) {
            int offset = 0;
            if (headerHeight != 0) offset = headerHeight + vgap + gap;
            focusY = offset + row * (rowHeight + vgap + gap);
            focusHeight = rowHeight + vgap + gap;
            
        } else {
            focusY = 0;
            focusHeight = innerHeight;

        }
    }

    /**
     * Scrolls so the selected column starts at the left edge, without scrolling further
     * than the first position at which the table's end fits in view.
     */
    private void updateScroll() {
        // A table that fits its view is never scrolled.
        if (viewWidth >= totalWidth) {
            scrollX = 0;
            return;
        }
        if (selectedColumn == 0) {
            scrollX = 0;
            return;
        }
        if (selectedColumn > 0) {
            int offset = 0;
            for (int i = 0; i < selectedColumn; i++) {
                offset += columnWidths[i] + hgap + gap;
            }
            // Example: widths 60, 60, 20, 20 with hgap plus gap 3 give a totalWidth of 169 in a
            // view of 120. Column 1 gives -63, and 169 - 63 = 106 fits, so minScrollX becomes -63.
            // Column 2 then gives -126, which is clamped back to -63.
            scrollX = -offset;
            if (minScrollX < scrollX || minScrollX == 0) {
                if (totalWidth + scrollX <= viewWidth) { // It fits.
                    minScrollX = scrollX;
                }
            }
            if (scrollX < minScrollX && minScrollX != 0) 
                scrollX = minScrollX;
        }
    }

    /**
     * Every arrow and FIRE release is consumed. UP or DOWN sends event 8 or 9 only when the press
     * was refused at the edge and the selection is still there, and atEdge is reset so that one
     * press sends at most one event.
     */
    protected final boolean handleKeyRelease(int key, int gameAction) {
        if (gameAction == Canvas.DOWN && key != Canvas.KEY_NUM8) {
            if (selectedRow == rowCount - 1) {
                if (atEdge) {
                    atEdge = false; 
                    if (eventSink != null) {
                        EventMessage event = 
                            new EventMessage(type, (byte) 9, this);
                        eventSink.onEvent(event);
                    }
                }
            }
            return true;
        } else if (gameAction == Canvas.UP && key != Canvas.KEY_NUM2) {
            if (selectedRow == 0) {
                if (atEdge) {
                    atEdge = false; 
                    if (eventSink != null) {
                        EventMessage event = 
                            new EventMessage(type, (byte) 8, this);
                        eventSink.onEvent(event);
                    }
                }
            }
            return true;
        } else if (gameAction == Canvas.LEFT && key != Canvas.KEY_NUM4) {
            return true;
        } else if (gameAction == Canvas.RIGHT && key != Canvas.KEY_NUM6) {
            return true;
        } else if (gameAction == Canvas.FIRE && key != Canvas.KEY_NUM5) {
            postEvent();
            return true;
        }
        return false;
    }

    /**
     * Event 10 is sent by a FIRE release and by a pointer release on a cell.
     */
    private void postEvent() {
        if (eventSink != null) {
            EventMessage event = 
                new EventMessage(type, (byte) 10, this);
            eventSink.onEvent(event);
        }
    }

    /**
     * Reads the table's own properties: 91 header font, 92 header text color, 93 header
     * background, 94 line stroke, 95 line color, 96 showLines, 99 cursor painter, 100 cursor
     * color. A missing property resets its field, mostly to foreground. So showLines becomes false
     * unless 96 is true, and the header band is left unfilled unless 93 is set.
     */
    public final void applyStyle(Style style) {
        super.applyStyle(style);
        foreground = style.foreground;
        font = style.font;
        // Header font.
        Object property = style.getProperty(91);
        // Property 91 must hold a Font and 99 a SpacedPainter, or the cast throws
        // ClassCastException.
        if (property != null) {
            headerFont = (Font)property;
        } else {
            headerFont = font;
        }
        Integer intProperty = style.getIntProperty(92);
        if (intProperty != null) {
            headerTextColor = intProperty.intValue();
        } else headerTextColor = foreground;
        intProperty = style.getIntProperty(93);
        if (intProperty != null) {
            headerBackground = intProperty.intValue();
        } else headerBackground = 0xFFFFFFFF;
        intProperty = style.getIntProperty(94);
        if (intProperty != null) {
            strokeStyle = intProperty.intValue();
        } else strokeStyle = Graphics.SOLID;
        intProperty = style.getIntProperty(95);
        if (intProperty != null) {
            lineColor = intProperty.intValue();
        } else lineColor = foreground;
        Boolean booleanProperty = style.getBooleanProperty(96);
        if (booleanProperty != null) {
            showLines = booleanProperty.booleanValue();
        } else showLines = false;
        booleanProperty = style.getBooleanProperty(97);
        if (booleanProperty != null) {
            booleanProperty.booleanValue();
        }
        intProperty = style.getIntProperty(98);
        if (intProperty != null) {
            intProperty.intValue();
        }
        property = style.getProperty(99);
        if (property != null) {
            cursorPainter = (SpacedPainter)property;
        } else cursorPainter = null;
        intProperty = style.getIntProperty(100);
        if (intProperty != null) {
            cursorColor = intProperty.intValue();
        } else cursorColor = foreground;
        System.gc();
    }

    protected final void onUnfocus() {
        super.onUnfocus();
    }

    /**
     * Guarantees a selected cell once focused, starting at 0, 0.
     */
    protected final void onFocus(int dir) {
        if (selectedRow == -1) selectedRow = 0;
        if (selectedColumn == -1) selectedColumn = 0;
        // select runs before super.onFocus, so focusX, focusY and the sizes are already set for
        // the selected cell when it is called.
        select(selectedColumn, selectedRow);
        super.onFocus(dir);
    }

    public final int getSelectedRow() {
        return selectedRow;
    }
    
    public final int getSelectedColumn() {
        return selectedColumn;
    }

    /**
     * Notices from any other model are ignored. attachModel subscribes again, so the observer is
     * removed first. columnCount is kept, and laidOut false forces a layout before the repaint.
     */
    public final void valuesChanged(TableData model) {
        if (model != this.model) return;
        this.model.removeObserver(this);
        this.attachModel(model);
        laidOut = false;
        requestRepaint();
    }

    public final void clearPending() {
        this.commandPending = false;
    }

    /**
     * Builds label:value; for each labelled column of the selected row and skips columns with a
     * null label. For example, labels id and qty with values 7 and 3 give id:7;qty:3;. The result
     * is empty when no column has a label.
     */
    public final String toSerialString() {
        String result = "";
        for (int i = 0; i < columnCount; i++) {
            String name = model.getLabel(i);
            if (name != null) {
                Object value = model.getValue(i, selectedRow);
                String pair = name + ":" + value + ";";
                result += pair;
            }
        }
        return result;
    }

    /**
     * Returns the selected row's value in the first column whose label equals key. It returns null
     * when no row is selected or no label matches. The value must be a String, or the cast throws.
     */
    public final String getValue(String key) {
        if (selectedRow < 0 || selectedRow >= rowCount) return null;
        for (int i = 0; i < model.getColumnCount(); i++) {
            if (model.getLabel(i) != null && model.getLabel(i).equals(key)) {
                return (String) model.getValue(i, selectedRow);
            }
        }
        return null;
    }

    /**
     * Finds the first column labelled key. It returns null when no label matches, or when the
     * match lies past columnCount.
     */
    public final String[] getColumnByKey(String key) {
        for (int i = 0; i < model.getColumnCount(); i++) {
            if (model.getLabel(i) != null && model.getLabel(i).equals(key)) {
                // Returns the values of the labelled column across all model rows.
                if (i < 0 || i >= columnCount) return null;
                String value[] = new String[model.getRowCount()];
                for (int j = 0; j < model.getRowCount(); j++) {
                    value[j] = (String) model.getValue(i, j);
                }
                return value;
            }
        }
        return null;
    }

    /**
     * Adjusts the selection before the model drops the row. A selection on or past the last row
     * moves up one. Removing the only row clears the selection and rowCount and forces a new
     * layout.
     */
    public final void removeRow(int row) {
        if (selectedRow >= rowCount - 1) {
            --selectedRow;
        }
        if (rowCount == 1) {
            selectedRow = -1;
            selectedColumn = -1;
            rowCount = 0;
            laidOut = false;
        }
        model.removeRow(row);
    }
    
    /**
     * Hit test. A header tap selects only the column, while a cell tap also selects the
     * row. Both cell edges are inclusive.
     */
    protected final boolean handlePointerPress(int x, int y) {
        if (!contains(x, y)) return false;
        // Converts to unscrolled table coordinates. scrollX is 0 or negative, so this adds the
        // width scrolled out of view.
        x -= scrollX;
        // Find out what column, if any, the x coordinate is on.
        int left = paddingLeft;
        for (int column = 0; column < columnCount; column++) {
            // A column's hit span runs from its left edge through its width plus hgap, both ends
            // included. The gap pixels after it match no column.
            if (x >= left &&
                x <= left + hgap + columnWidths[column]) {
                if (column >= 0) selectedColumn = column;
                if (hasHeader && y <= headerHeight + paddingTop + gap) return true;
                // Determine if y coordinate is inside a cell.
                int top = paddingTop;
                if (hasHeader) top += headerHeight + gap;
                for (int i = 0; i < rowCount; i++) {
                    if (y >= top && y <= top + rowHeight + vgap) {
                        selectedRow = i;
                        select(selectedColumn, selectedRow);
                        return true;
                    }
                    top += rowHeight + vgap + gap;
                }
            }
            left += columnWidths[column] + hgap + gap;
        }
        // A tap inside the bounds is consumed even when it lands on no cell.
        return true;
    }

    /**
     * Uses the same hit test as handlePointerPress, but a cell hit only sends event 10 and leaves
     * the selection as the press set it.
     */
    protected final boolean handlePointerRelease(int x, int y) {
        if (!contains(x, y)) return false;
        x -= scrollX;
        // Find out what column, if any, the x coordinate is on.
        int left = paddingLeft;
        for (int column = 0; column < columnCount; column++) {
            if (x >= left &&
                x <= left + hgap + columnWidths[column]) {
                if (hasHeader && y <= headerHeight + paddingTop + gap) return true;
                // Determine if y coordinate is inside a cell.
                int top = paddingTop;
                if (hasHeader) top += headerHeight + gap;
                for (int i = 0; i < rowCount; i++) {
                    if (y >= top && y <= top + rowHeight + vgap) {
                        postEvent();
                        return true;
                    }
                    top += rowHeight + vgap + gap;
                }
            }
            left += columnWidths[column] + hgap + gap;
        }
        return true;
    }
}
