/*
 * Shows a vertical list of strings with one highlighted row at selectedIndex. Up and down keys
 * move the highlight with wrap-around and update the focus rectangle used for scrolling. A fire
 * press followed by its release, the select command, or a pointer release on a row each send a
 * selection event to eventSink. itemCount is refreshed only by layoutContent, so the paint, key
 * and pointer handlers rely on a layout having run.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OptionList extends Component implements ComponentCommandListener {
    /**
     * One command instance is shared by all lists, so onCommand can compare by identity.
     */
    private static Command selectCommand = new Command("选择", Command.ITEM, 3);
    private String[] items;
    public String[] options;

    private int selectionColor;
    private int selectionTextColor;
    private Font font;
    private int textColor;
    private int referenceWidth;
    private int itemCount;
    public int selectedIndex;
    /**
     * Set by a fire press and consumed by the matching release, so a release with no press here
     * sends nothing.
     */
    private boolean selectionPending;

    public OptionList(String[] items, Style style) {
        super(null, 0, 3, style);
        this.selectionColor = 0x4F4F4F;
        this.selectionTextColor = 0x96D7FF;
        this.font = Font.getDefaultFont();
        this.textColor = 0xFFFFFF;
        this.selectedIndex = 0;
        this.selectionPending = false;
        this.type = 14;
        this.items = items;
        super.addCommand(selectCommand);
        super.setCommandListener(this);
        // Width of a fixed caption, used to centre all rows at one common indent.
        this.referenceWidth = TextUtil.stringWidth(this.font, "行情资讯");
    }

    protected final void layoutContent(int width, int maxWidth) {
        if (this.items == null) {
            this.innerHeight = 0;
            this.innerWidth = 0;
        } else {
            this.itemCount = this.items.length;
            // Each row takes the font height plus vgap, e.g. 3 rows of 16 with margin 2 give
            // 54.
            this.innerHeight = (super.vgap + TextUtil.fontHeight(this.font)) * this.itemCount;
            // Non-null items take the full offered width.
            this.innerWidth = maxWidth;
        }
    }

    protected final void paintContent(int x, int y, int left, int right, Graphics g) {
        g.setColor(this.textColor);
        g.setFont(this.font);
        int indent = 0;
        if (this.innerWidth > this.referenceWidth) {
            // e.g. innerWidth 200 and referenceWidth 56 give an indent of 72.
            indent = this.innerWidth - this.referenceWidth >> 1;
        }

        // Each paint recomputes the focus rectangle as if moving down, except at row 0.
        if (this.selectedIndex != 0) {
            this.scrollToSelection(true);
        }

        for(int index = 0; index < this.itemCount; ++index) {
            if (this.selectedIndex == index) {
                g.setColor(this.selectionColor);
                // The highlight covers the font height only, not the vgap below the row.
                g.fillRect(x, y, this.innerWidth, TextUtil.fontHeight(this.font));
                g.setColor(this.selectionTextColor);
                // MIDP Graphics treats anchor 0 as TOP | LEFT.
                g.drawString(this.items[index], x + indent, y, 0);
                g.setColor(this.textColor);
            } else {
                g.drawString(this.items[index], x + indent, y, 0);
            }

            y += TextUtil.fontHeight(this.font) + super.vgap;
        }

    }

    protected final boolean handleKeyPress(int keyCode, int action) {
        // The number keys 8 and 2 are excluded and go to the superclass.
        if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
            // Wraps both ways, e.g. with 3 items, down from 2 gives 0 and up from 0 gives 2.
            ++this.selectedIndex;
            if (this.selectedIndex == this.itemCount) {
                this.selectedIndex = 0;
            }

            this.scrollToSelection(true);
            return true;
        } else if (action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.itemCount - 1;
            }

            this.scrollToSelection(false);
            return true;
        } else if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            this.selectionPending = true;
            return true;
        } else {
            return super.handleKeyPress(keyCode, action);
        }
    }

    /**
     * Builds the focus rectangle the host can scroll to: moving down targets the bottom of the
     * selected row and moving up its top; row 0 pins to 0 and the last row to its bottom. Rows are
     * counted at font height without vgap, e.g. font 16 and index 2 moving down give 48.
     */
    private void scrollToSelection(boolean movingDown) {
        this.focusX = 0;
        this.focusWidth = this.innerWidth;
        if (movingDown) {
            this.focusY = this.selectedIndex * TextUtil.fontHeight(this.font) + TextUtil.fontHeight(this.font);
        } else {
            this.focusY = this.selectedIndex * TextUtil.fontHeight(this.font);
        }

        if (this.selectedIndex == 0) {
            this.focusY = 0;
        } else if (this.selectedIndex == this.itemCount - 1) {
            this.focusY = this.selectedIndex * TextUtil.fontHeight(this.font) + TextUtil.fontHeight(this.font);
        }

        this.focusHeight = TextUtil.fontHeight(this.font) + 2;
    }

    /**
     * Arrow releases are consumed so they do not reach the superclass; fire releases finish a
     * pending selection.
     */
    protected final boolean handleKeyRelease(int keyCode, int action) {
        if (action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
            return true;
        } else if (action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
            return true;
        } else if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
            return true;
        } else if (action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
            return true;
        } else if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            if (this.selectionPending) {
                this.notifySelected();
                this.selectionPending = false;
            }

            return true;
        } else {
            return super.handleKeyRelease(keyCode, action);
        }
    }

    public final void onCommand(Command command, Component source) {
        if (command == selectCommand) {
            this.notifySelected();
        }

    }

    /**
     * Without a sink, the selection goes nowhere.
     */
    private void notifySelected() {
        if (super.eventSink != null) {
            EventMessage message = new EventMessage(this.type, (byte)1, this);
            super.eventSink.onEvent(message);
        }

    }

    /**
     * Rows are found by stepping down from 0 in font height plus vgap; a y on a boundary belongs
     * to the upper row, e.g. with rows 18 tall, y 18 picks row 0. A press only moves the
     * highlight, and a release, below, only notifies.
     */
    protected final boolean handlePointerPress(int x, int y) {
        if (!this.contains(x, y)) {
            return false;
        } else {
            int rowHeight = TextUtil.fontHeight(this.font) + super.vgap;
            int rowTop = 0;

            for(int index = 0; index < this.itemCount; ++index) {
                if (y >= rowTop && y <= rowTop + rowHeight) {
                    this.selectedIndex = index;
                    return true;
                }

                rowTop += rowHeight;
            }

            return false;
        }
    }

    protected final boolean handlePointerRelease(int x, int y) {
        if (!this.contains(x, y)) {
            return false;
        } else {
            int rowHeight = TextUtil.fontHeight(this.font) + super.vgap;
            int rowTop = 0;

            for(int index = 0; index < this.itemCount; ++index) {
                if (y >= rowTop && y <= rowTop + rowHeight) {
                    this.notifySelected();
                    return true;
                }

                rowTop += rowHeight;
            }

            return false;
        }
    }

    /**
     * Stores the index as given without a repaint; the change shows on the next paint.
     */
    public final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

}
