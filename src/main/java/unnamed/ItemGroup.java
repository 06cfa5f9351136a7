/*
 * Arranges its children in a single horizontal row and passes focus, painting, pointer and key
 * handling on to them. layoutContent snapshots the child list into childArray while holding the
 * lock on items, places each child, and sets the group's size and focus rectangle; paintContent
 * walks that same snapshot, so it relies on a prior layout. The focused child, tracked by
 * focusedChild and focusedIndex, is painted last and gets first chance at pointer releases. Arrow
 * keys move focus between children through moveFocus.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public final class ItemGroup extends Container {
    public boolean vertical;
    /**
     * One style shared by every group: no margins or colours, only LAYOUT_EXPAND.
     */
    private static final Style groupStyle = new Style(0, 0, 0, 0, 0, 0, Item.LAYOUT_EXPAND, 0, null, null, null, null, null);

    public ItemGroup() {
        super(null, false, groupStyle, -1);
        this.type = 16;
        this.vertical = false;
    }

    protected final void layoutContent(int width, int maxWidth) {
        synchronized(this.items) {
            int totalWidth = 0;
            int maxHeight = 0;
            Component[] children = (Component[])this.items.toArray(new Component[this.items.size()]);
            this.childArray = children;
            boolean focusable = false;
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int usedWidth = 0;

            for(int index = 0; index < children.length; ++index) {
                Component child;
                int childHeight;
                // Each child is offered only the width not yet used, e.g. maxWidth 240 after 100
                // used leaves 140; gaps are not counted in usedWidth.
                int childWidth = (child = children[index]).getPreferredWidth(maxWidth - usedWidth, maxWidth - usedWidth);
                childHeight = child.height;
                usedWidth += childWidth;
                if (child.state != 0) {
                    focusable = true;
                }

                if (childHeight > maxHeight) {
                    maxHeight = childHeight;
                }

                // A child's width joins the total only while it still fits within maxWidth.
                if (totalWidth + childWidth <= maxWidth) {
                    totalWidth += childWidth;
                }

                // Centred and right-aligned children are placed against the full maxWidth; the
                // rest follow the running total and are bottom-aligned to the tallest child seen
                // so far.
                if ((child.styleFlags & Item.LAYOUT_CENTER) == Item.LAYOUT_CENTER) {
                    child.offsetX = (maxWidth - childWidth) / 2;
                } else if ((child.styleFlags & Item.LAYOUT_RIGHT) == Item.LAYOUT_RIGHT) {
                    child.offsetX = maxWidth - childWidth;
                } else {
                    child.offsetY = maxHeight - childHeight;
                    child.offsetX = totalWidth - childWidth;
                }

                // minX and maxX track the horizontal span of all placed children, which can widen
                // the total past the summed widths, e.g. for a right-aligned child.
                if (child.offsetX < minX) {
                    minX = child.offsetX;
                }

                if (child.offsetX + childWidth > maxX) {
                    maxX = child.offsetX + childWidth;
                }

                if (maxX - minX > totalWidth) {
                    totalWidth = maxX - minX;
                }

                // vgap serves as the horizontal gap, added only while room remains.
                if (totalWidth + super.vgap < maxWidth) {
                    totalWidth += super.vgap;
                }
            }

            // The group takes focus (state 3) only when some child can. Its focus rectangle is the
            // focused child's own rectangle moved into group coordinates, or the child's whole box
            // when the child sets none (focusX -9999).
            if (!focusable) {
                this.state = 0;
            } else {
                this.state = 3;
                if (this.focusedChild != null) {
                    Component focused;
                    if ((focused = this.focusedChild).focusX != -9999) {
                        this.focusX = focused.offsetX + focused.innerX + focused.focusX;
                        this.focusY = focused.offsetY + focused.innerY + focused.focusY;
                        this.focusWidth = focused.focusWidth;
                        this.focusHeight = focused.focusHeight;
                    } else {
                        this.focusX = focused.offsetX;
                        this.focusY = focused.offsetY;
                        this.focusWidth = focused.width;
                        this.focusHeight = focused.height;
                    }
                }
            }

            this.innerHeight = maxHeight;
            this.innerWidth = totalWidth;
        }
    }

    protected final void paintContent(int x, int y, int left, int right, Graphics g) {
        Component[] children = this.childArray;
        int focusedX = 0;
        // Children wholly outside the horizontal clip are skipped, but x still advances past them
        // so later positions stay correct.
        int clipLeft = g.getClipX();
        int clipRight = clipLeft + g.getClipWidth();
        int startX = x;
        Component focused = this.focusedChild;
        int focusedIndex = this.focusedIndex;

        for(int index = 0; index < children.length; ++index) {
            Component child = children[index];
            if (index == focusedIndex) {
                // the focused child is painted last, on top of the others
                focusedX = x;
                // Only measured here, against the space from x to right.
                child.getPreferredHeight(right - x, right - left);
            } else if (x + child.width >= clipLeft && x < clipRight) {
                // Centred children paint from the group's start, because their offset was computed
                // across the full width.
                if ((child.styleFlags & Item.LAYOUT_CENTER) == Item.LAYOUT_CENTER) {
                    child.paintComponent(startX, y, startX, right, g);
                } else {
                    child.paintComponent(x, y, x, right, g);
                }
            }

            if (child.width != 0) {
                x += child.width + super.vgap;
            }
        }

        if (focused != null) {
            focused.paintComponent(focusedX, y, focusedX, right, g);
        }

    }

    protected final boolean scrollByKey(int keyCode, int action) {
        // Right and left arrows move focus forward and back; the number keys 6 and 4 are left out.
        if (action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
            return this.moveFocus(true, 0);
        } else {
            return action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 ? this.moveFocus(false, 0) : false;
        }
    }

    protected final boolean handlePointerRelease(int x, int y) {
        // Pointer coordinates become relative to the group's inner area, then each child's offset
        // is subtracted.
        x -= super.innerX;
        y -= super.innerY;
        Component focused;
        if ((focused = this.focusedChild) != null) {
            if (focused.handlePointerRelease(x - focused.offsetX, y - focused.offsetY)) {
                return true;
            }

            // A release inside the focused child that the child declined ends here with false, so
            // no other child takes it.
            if (focused.contains(x - focused.offsetX, y - focused.offsetY)) {
                return false;
            }
        }

        if (!this.contains(x, y)) {
            return false;
        } else {
            Component[] children = this.getChildren();

            for(int index = 0; index < children.length; ++index) {
                Component child;
                int childX = x - (child = children[index]).offsetX;
                int childY = y - child.offsetY;
                // The first other focusable child under the pointer gets the release, and the
                // group reports it handled whatever that child returns.
                if (index != this.focusedIndex && child.state != 0 && child.contains(childX, childY)) {
                    child.handlePointerRelease(childX, childY);
                    return true;
                }
            }

            return false;
        }
    }

    protected final boolean handleKeyPress(int keyCode, int action) {
        // With vertical set, left and right move focus and the key counts as handled even if focus
        // does not move; otherwise down and up move it and the result comes from moveFocus.
        if (this.vertical) {
            if (action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
                this.moveFocus(false, 0);
                return true;
            } else if (action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
                this.moveFocus(true, 0);
                return true;
            } else {
                return false;
            }
        } else if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
            return this.moveFocus(true, 0);
        } else {
            return action == Canvas.UP && keyCode != Canvas.KEY_NUM2 ? this.moveFocus(false, 0) : false;
        }
    }
}
