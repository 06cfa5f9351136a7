package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

/**
 * Cycles through a fixed list with left/right keys or the two arrow glyphs; selectedIndex -1 means
 * nothing is chosen, and the shown text then falls back to defaultValue.
 */
public final class OptionPicker extends TextItem implements Selectable {

    private int arrowSpace;
    private String[] captions;
    private String[] values;
    private int selectedIndex;
    private String defaultValue;
    private int lastIndex;
    public String name;
    public boolean modified;

    public OptionPicker(String label, String defaultValue, String[] captionOptions, String[] valueOptions, Style style) {
        super(label, defaultValue, 3, style);
        this.arrowSpace = 17;
        this.selectedIndex = -1;
        this.modified = false;
        this.captions = captionOptions;
        this.values = valueOptions;
        this.type = 9;
        this.defaultValue = defaultValue;
        this.styleFlags |= Item.LAYOUT_EXPAND;
    }
    protected final void layoutContent(int width, int maxWidth) {
        super.layoutContent(width, maxWidth);
        if (super.titleLabel != null) {
            // Pointer hit zones are measured from innerWidth, which excludes the title label.
            this.innerWidth = width - super.titleLabel.width;
        } else {
            this.innerWidth = width;
        }

    }

    public final void paintContent(int x, int y, int left, int right, Graphics g) {
        // Text is clipped 17 pixels short of the right edge to leave room for the two arrows.
        super.paintContent(x, y, left, right - this.arrowSpace, g);
        // Centres the 12-pixel arrows vertically, e.g. innerHeight 20 gives an offset of 4.
        int arrowTop = (this.innerHeight - 12) / 2;
        drawArrow(this.width - 12 - 4, y + arrowTop, 6, 12, g, false);
        drawArrow(this.width - 6, y + arrowTop, 6, 12, g, true);
    }

    /**
     * Draws six one-pixel columns, each one pixel shorter at both ends, forming a 6x12 triangle.
     */
    private static void drawArrow(int x, int y, int arrowWidth, int arrowHeight, Graphics g, boolean pointsRight) {
        for (int step = 0; step < 6; ++step) {
            if (pointsRight) {
                // The tallest column is at x, so the tip points right.
                g.drawLine(x + step, y + step, x + step, y + 12 - step - 1);
            } else {
                g.drawLine(x + 6 - step - 1, y + step, x + 6 - step - 1, y + 12 - step - 1);
            }
        }

    }

    protected final boolean handlePointerPress(int x, int y) {
        if (!this.contains(x, y)) {
            return false;
        } else {
            return true;
        }
    }

    protected final boolean handlePointerRelease(int x, int y) {
        if (!this.contains(x, y)) {
            return false;
        } else {
            // a tap on the left arrow acts like the left key, one on the right arrow like the right key
            if ((x -= super.innerX) >= this.innerWidth - 12 - 4 && x <= this.innerWidth - 6 - 4) {
                // A synthesized press and release, so a tap commits just like a key.
                this.handleKeyPress(0, Canvas.LEFT);
                this.handleKeyRelease(0, Canvas.LEFT);
            } else if (x >= this.innerWidth - 6 && x <= this.innerWidth) {
                this.handleKeyPress(0, Canvas.RIGHT);
                this.handleKeyRelease(0, Canvas.RIGHT);
            }

            return true;
        }
    }

    protected final boolean handleKeyPress(int keyCode, int action) {
        // Saved before moving so commitSelection can tell whether the index changed.
        this.lastIndex = this.selectedIndex;
        if (this.captions == null) {
            return super.handleKeyPress(keyCode, action);
        } else {
            // The index is clamped, not wrapped, and from -1 either key lands on 0.
            if (action == Canvas.LEFT) {
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }

                return true;
            } else if (action == Canvas.RIGHT) {
                ++this.selectedIndex;
                if (this.selectedIndex >= this.captions.length) {
                    this.selectedIndex = this.captions.length - 1;
                }

                return true;
            } else {
                return super.handleKeyPress(keyCode, action);
            }
        }
    }

    protected final boolean handleKeyRelease(int keyCode, int action) {
        // The commit happens on release, so the text and the selection event follow the press that
        // moved the index.
        if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            this.commitSelection();
            return true;
        } else {
            return super.handleKeyRelease(keyCode, action);
        }
    }

    private void commitSelection() {
        // Missing captions or an out-of-range index restore defaultValue; the selection event fires
        // only on an actual change.
        if (this.captions != null && this.selectedIndex < this.captions.length && this.selectedIndex >= 0) {
            this.changeText(this.captions[this.selectedIndex]);
        } else {
            this.changeText(this.defaultValue);
        }

        if (this.lastIndex != this.selectedIndex) {
            this.fireSelected();
        }

    }

    /**
     * captions and values are used as parallel arrays; a new set clears the selection and forces a
     * re-layout.
     */
    public final void setOptions(String[] captions, String[] values) {
        this.captions = captions;
        this.values = values;
        this.selectedIndex = -1;
        this.laidOut = false;
    }

    public final String getName() {
        return this.name;
    }

    public final String getSelectedValue() {
        if (this.values != null && this.values.length > this.selectedIndex && this.selectedIndex >= 0) {
            return this.values[this.selectedIndex];
        } else {
            return null;
        }
    }

    /**
     * Only resets the index; the displayed text stays until the next commit.
     */
    public final void clear() {
        this.selectedIndex = -1;
        this.laidOut = false;
    }

    /**
     * Matches against values but shows the caption at the same index; an unmatched value keeps the
     * current index.
     */
    public final void selectValue(String value) {
        this.lastIndex = this.selectedIndex;
        for (int index = 0; this.values != null && index < this.values.length; ++index) {
            if (this.values[index].equals(value)) {
                this.selectedIndex = index;
                break;
            }
        }

        this.commitSelection();
        this.laidOut = false;
    }

    public final boolean isModified() {
        return this.modified;
    }

    public final void applyStyle(Style style) {
        super.applyStyle(style);
        // Keeps LAYOUT_EXPAND set after a restyle, as the constructor does.
        this.styleFlags |= Item.LAYOUT_EXPAND;
    }

}
