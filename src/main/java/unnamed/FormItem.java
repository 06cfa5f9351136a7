package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Base for every item drawn on a BaseCanvas. Subclasses measure their content in layoutContent and
 * draw it in paintContent. The item's size is cached until layoutValid is cleared.
 */
public abstract class FormItem {

    /** Kind of item, passed along with the focus events of this item. */

    public byte itemType = -1;

    /** Shared temporary command store for screen.bindCommands calls. */

    private static final ObjectList sharedCommands = new ObjectList();

    public String name;

    /** Flags derived from the item's style (alignment bits, etc.). */

    protected int styleFlags;

    /** Registered command listener, or null. */

    public ItemCommandListener commandListener;

    /** Command fired when the item is activated, or null. */

    protected Command defaultCommand;

    /** Minimum width taken from the style, 0 if none. */

    protected int minWidth;

    /** Minimum height taken from the style, 0 if none. */

    private int minHeight;

    /** Maximum width taken from the style, 0 if unlimited. */

    private int maxWidth;

    /** Maximum height taken from the style, 0 if unlimited. */

    private int maxHeight;

    /** Whether the current layout is up to date. */

    public boolean layoutValid;

    /** Painter for the item's box when not focused. */

    public BorderPainter border;

    /** Second painter for the item's box when not focused; also provides the inset. */

    protected BackgroundPainter background;

    /** The style currently assigned to this item. */

    public Style itemStyle;

    /** Laid-out width of the item. */

    public int width;

    /** Laid-out height of the item. */

    public int height;

    protected int paddingLeft;

    protected int paddingTop;

    protected int paddingRight;

    protected int paddingBottom;

    protected int childSpacing;

    protected int innerBottom;

    /** Content width reported by layoutContent. */

    protected int extraWidth;

    /** Content height reported by layoutContent. */

    protected int extraHeight;

    /** Space between the border of the item and its padding. */

    protected int inset;

    /** Width of the painted box. */

    private int bodyWidth;

    /** Height of the painted box. */

    protected int bodyHeight;

    /** Non-zero when the item accepts selection. */

    public int interactionFlag;

    /** The top-level canvas that renders this item's hierarchy. */

    public BaseCanvas screen;

    /** Whether the item style has been applied. */

    public boolean styleApplied;

    /** The parent item containing this item, or null if root. */

    public FormItem parent;

    /** Commands attached to this item. */

    protected ObjectList commands;

    /** Whether this item is horizontally centered within its container. */

    protected boolean centered;

    /** Whether this item takes the whole available width. */

    protected boolean stretched;

    /** Whether this item is aligned to the right of its container. */

    protected boolean rightAligned;

    /** X position relative to the parent. */

    public int posX;

    /** Y position relative to the parent. */

    public int posY;

    /** X offset of the content area within the item. */

    protected int innerX;

    /** Y offset of the content area within the item. */

    protected int innerY;

    /**
     * Sentinel value. setVisible shifts focusRectY only on this item and ancestors whose
     * focusRectX differs from -9999.
     */
    protected int focusRectX = -9999;

    protected int focusRectY;

    protected int focusRectWidth;

    protected int focusRectHeight;

    /** Whether this item currently has input focus. */

    public boolean focused;

    /** Style used for the label. */

    private Style defaultStyle = Styles.styleHeader;

    /** A text label associated with this item, or null if none. */

    protected TextItem label;

    /** Whether the label is rendered inline (same row) rather than stacked. */

    private boolean labelInline;

    /** Whether this item is pressed. */

    protected boolean armed;

    /** Whether this item is hidden from display. */

    private boolean hidden;

    /** Backup of interaction flag for visibility-restore. */

    private int savedInteractionFlag;

    /** Backup of height for visibility-restore. */

    private int savedHeight;

    /** Whether this item is currently shown. */

    protected boolean shown;

    /** User-defined key-value storage for arbitrary data. */

    private Hashtable properties;

    /** Provided item listener, or null. */

    private ItemListener listener;

    /** Optional event listener notified on focus/blur. */

    public EventListener eventSink;

    /** Set on focus; the next paint fires the focus event. */

    private boolean focusEventPending = false;

    /** Whether focus-exit has already been notified for this item. */

    private boolean exitNotified = false;

    /**

     * Creates a FormItem with the default initially-normal style.

     */

    protected FormItem() {

        this(null, 0, 0, Styles.styleNormal);

    }

    /**

     * Creates a FormItem with the specified style and no label.

     * @param style the style to apply

     */

    protected FormItem(Style style) {

        this(null, 0, 0, style);

    }

    /**

     * Creates a FormItem with a label, custom style, and initial interaction flag.

     * @param label           optional label text

     * @param styleFlags      initial style flags

     * @param interactionFlag initial interaction state

     * @param style           the initial style

     */

    protected FormItem(String label, int styleFlags, int interactionFlag, Style style) {

        if (style == null) {

            this.itemStyle = Styles.styleNormal;

        } else {

            this.itemStyle = style;

        }

        this.styleFlags = styleFlags;

        this.interactionFlag = interactionFlag;

        // An empty label string is treated the same as no label.
        if (label != null && label.length() != 0) {

            setLabel(label);

        }

        this.styleApplied = false;

    }

    /**
     * Passing null drops the label. An existing label is reused and only its text changes. A
     * relayout is requested only if the item was already laid out.
     */
    public void setLabel(String s) {

        if (this.defaultStyle == null) {

            this.defaultStyle = Styles.styleHeader;

        }

        if (s == null) {

            this.label = null;

        } else if (this.label == null) {

            this.label = new TextItem(null, s, this.defaultStyle);

            this.label.parent = this;

        } else {

            this.label.setLabelText(s);

        }

        if (this.layoutValid) {

            this.layoutValid = false;

            this.repaint();

        }

    }

    public void applyStyle(Style s) {

        layoutValid = false;

        styleApplied = true;

        itemStyle = s;

        // styleNormal keeps the flags given to the constructor; any other style replaces them with
        // its gap value.
        if (s != Styles.styleNormal) {

            styleFlags = s.gap;

            // With both low bits set the item is centered, e.g. 3 gives centered; 2 alone gives
            // right-aligned; 0 or 1 gives left.
            if ((styleFlags & 3) == 3) {

                centered = true;

                rightAligned = false;

            } else {

                centered = false;

                rightAligned = (styleFlags & 2) == 2;

            }

            stretched = (styleFlags & 0x800) == 2048;

        }

        border = s.topPainter;

        background = s.topCallback;

        if (background != null) {

            inset = background.inset;

        } else if (border != null) {

            inset = 0;

        } else {

            inset = 0;

        }

        paddingLeft = s.width;

        paddingRight = s.paddingLeft;

        paddingTop = s.height;

        paddingBottom = s.paddingTop;

        childSpacing = s.paddingRight;

        innerBottom = s.paddingBottom;

        // Each limit is overwritten only when the style defines it, so a limit set by an earlier
        // style stays in effect.
        Integer limit;

        if ((limit = s.getIntAttribute(58)) != null) {

            minWidth = limit;

        }

        if ((limit = s.getIntAttribute(59)) != null) {

            maxWidth = limit;

        }

        if ((limit = s.getIntAttribute(144)) != null) {

            minHeight = limit;

        }

        if ((limit = s.getIntAttribute(145)) != null) {

            maxHeight = limit;

        }

        Boolean visible;

        // Applying a style can hide or show the item, which is why layout checks hidden again at
        // its end.
        if ((visible = s.getBooleanAttribute(311)) != null) {

            setVisible(visible);

        }

    }

    /**
     * A cached width is reused whenever it still fits, even if more space has become available
     * since.
     */
    public final int getPreferredWidth(int remainingWidth, int availableWidth) {

        if (!layoutValid || this.width > availableWidth) {

            layout(remainingWidth, availableWidth);

        }

        return this.width;

    }

    public final int getPreferredHeight(int remainingWidth, int availableWidth) {

        if (!layoutValid || this.width > availableWidth) {

            layout(remainingWidth, availableWidth);

        }

        return this.height;

    }

    public void addCommand(Command cmd) {

        if (commands == null) {

            commands = new ObjectList();

        }

        // Adding the same command twice has no effect.
        if (commands.contains(cmd)) {

            return;

        }

        commands.add(cmd);

        // Having commands makes the item selectable. While hidden the flag goes into the saved
        // copy so that setVisible(true) restores it.
        if (hidden) {

            if (savedInteractionFlag == 0) {

                savedInteractionFlag = 1;

            }

        } else if (interactionFlag == 0) {

            interactionFlag = 1;

        }

        if (focused) {

            syncCommands();

        }

        if (layoutValid) {

            repaint();

        }

    }

    public final void removeCommand(Command cmd) {

        if (commands == null) {

            return;

        }

        // The default command is cleared even when it is not in the list.
        if (cmd == defaultCommand) {

            defaultCommand = null;

        }

        if (commands.remove(cmd)) {

            Displayable displayable;

            // The screen shows this item's commands only while it has focus, so it only needs
            // updating then.
            if (focused && (displayable = getScreen()) != null) {

                displayable.removeCommand(cmd);

            }

            if (layoutValid) {

                repaint();

            }

        }

    }

    /** Repaints the area this item occupies on the screen. */

    protected final void repaint() {

        // Hidden items never repaint. Nothing is drawn unless this item's screen is the current
        // canvas.
        if (hidden) {

            return;

        }

        if (layoutValid) {

            // The painted box starts left of and above the content origin by padding plus inset.
            // One extra row is added to the height.
            int x = -(paddingLeft + inset);

            int y = -(paddingTop + inset);

            Canvas c;

            if ((c = getScreen()) != null && c == AppState.currentCanvas) {

                c.repaint(x + getAbsoluteX(), y + getAbsoluteY(),

                        width, height + 1);

            }

        } else {

            Canvas c;

            if ((c = getScreen()) != null && c == AppState.currentCanvas) {

                c.repaint();

            }

        }

    }

    /** Invalidates this item and all ancestors, then repaints. */

    public final void invalidate() {

        // Ancestors must relayout too, since this item's size feeds into theirs.
        FormItem p = parent;

        while (p != null) {

            p.layoutValid = false;

            p = p.parent;

        }

        layoutValid = false;

        repaint();

    }

    /** Returns the screen (BaseCanvas) that this item belongs to. */

    public final BaseCanvas getScreen() {

        for (FormItem n = this; n != null; n = n.parent) {

            if (n.screen != null) {

                return n.screen;

            }

        }

        return null;

    }

    public void setCommandListener(ItemCommandListener l) {

        commandListener = l;

    }

    public final void setItemListener(ItemListener l) {

        listener = l;

    }

    public void setDefaultCommand(Command cmd) {

        // The previous default stays attached as an ordinary command. addCommand ignores it if it
        // is already present.
        if (defaultCommand != null && cmd != defaultCommand) {

            addCommand(defaultCommand);

        }

        defaultCommand = cmd;

        if (cmd != null) {

            addCommand(cmd);

        }

    }

    /** Fires the state-changed callback and notifies the screen. */

    public void fireStateChanged() {

        if (listener != null) {

            listener.itemStateChanged(this);

        }

        // The current canvas is told about the change first; the item's own screen is used only
        // when there is none.
        BaseCanvas screen = AppState.currentCanvas;

        if (screen == null) {

            screen = getScreen();

        }

        if (screen != null) {

            screen.onFocusChange(this);

        }

    }

    /**
     * Lays out first if needed. The label is drawn at the item's origin, then the box, then the
     * content inside inset and padding. Draws nothing while hidden.
     */
    public void paint(int x, int y, int minX, int maxX, Graphics g) {

        if (hidden) {

            return;

        }

        int available = maxX - minX;

        if (!layoutValid) {

            layout(maxX - x, available);

        }

        boolean rtl = (styleFlags & 0x400) == 1024;

        if (label != null) {

            // An inline label pushes the box right by its width; a stacked label pushes it down by
            // its height.
            if (labelInline) {

                label.paint(x, y, minX, maxX - (extraWidth + innerBottom), g);

                x += label.width;

                minX += label.width;

            } else {

                label.paint(x, y, minX, maxX, g);

                y += label.height;

            }

        }

        int effLeft = minX + (inset + paddingLeft);

        int effRight = maxX - (inset + paddingRight);

        if (centered && available > this.width) {

            // Half the spare width, e.g. 200 available and width 120 give an offset of 40.
            int offset = available - this.width >> 1;

            x += offset;

            // With the 0x400 flag the content bounds move together with the box, not only its x.
            if (rtl) {

                effLeft += offset;

                effRight -= offset;

            }

        } else if (rightAligned && available > this.width) {

            x += available - this.width;

            if (rtl) {

                effLeft += available - this.width;

            }

        } else if (rtl && available > this.width) {

            effRight -= available - this.width;

        }

        // A focused item uses the style's focus painters, and the pressed ones while armed.
        // Unfocused items use border and background.
        if (focused) {

            if (armed && itemStyle.rightPainter != null) {

                itemStyle.rightPainter.paint(x,

                        y,

                        bodyWidth,

                        bodyHeight,

                        g);

            } else if (itemStyle.leftPainter != null) {

                itemStyle.leftPainter.paint(x, y,

                        bodyWidth, bodyHeight, g);

            }

        } else if (border != null) {

            border.paint(x, y,

                    bodyWidth, bodyHeight, g);

        }

        if (focused) {

            if (armed && itemStyle.rightCallback != null) {

                itemStyle.rightCallback.paint(x,

                        y, bodyWidth, bodyHeight, g);

            } else if (itemStyle.leftCallback != null) {

                itemStyle.leftCallback.paint(x, y,

                        bodyWidth, bodyHeight, g);

            }

        } else if (background != null) {

            background.paint(x, y, bodyWidth,

                    bodyHeight, g);

        }

        paintContent(x + (inset + paddingLeft),

                y + (inset + paddingTop),

                effLeft, effRight, g);

        // The focus event (type 3) fires on the first paint after gaining focus. Clearing
        // exitNotified lets the next focus loss be reported again.
        if (focusEventPending) {

            focusEventPending = false;

            exitNotified = false;

            if (eventSink != null) {

                Event evt = new Event(itemType, (byte) 3, this);

                eventSink.handleEvent(evt);

            }

        }

    }

    /** Lays out the label and the content and computes the item's size. */

    protected final void layout(int remainingWidth, int availableWidth) {

        // Hidden items take no space.
        if (hidden) {

            this.width = 0;

            this.height = 0;

            return;

        }

        // The style is applied lazily on the first layout after assignment.
        if (itemStyle != null && !styleApplied) {

            applyStyle(itemStyle);

        } else if (itemStyle == null) {

            applyStyle(Styles.styleNormal);

        }

        int labelWidth = 0;

        int labelHeight = 0;

        if (label != null) {

            if (!label.layoutValid) {

                label.layout(remainingWidth, availableWidth);

            }

            labelWidth = label.width;

            labelHeight = label.height;

        }

        // Inset counts on both sides, e.g. inset 2 with padding 4 and 4 gives 12, so 100 available
        // leaves 88 for content.
        int horizontalExtra = inset + paddingLeft + paddingRight + inset;

        int effRemaining = remainingWidth;

        int effAvailable = availableWidth;

        // maxWidth 0 means no limit. Otherwise it caps the widths passed to the content.
        if (maxWidth != 0) {

            if (remainingWidth > maxWidth) {

                effRemaining = maxWidth;

            }

            if (availableWidth > maxWidth) {

                effAvailable = maxWidth;

            }

        }

        int innerRemaining = effRemaining - horizontalExtra;

        int innerAvailable = effAvailable - horizontalExtra;

        innerX = inset + paddingLeft;

        innerY = inset + paddingTop;

        layoutContent(innerRemaining, innerAvailable);

        // Content reporting 0 by 0 leaves only the label. No box is painted, because bodyWidth
        // and bodyHeight are 0.
        if (extraWidth == 0 && extraHeight == 0) {

            this.width = labelWidth;

            this.height = labelHeight;

            bodyHeight = 0;

            bodyWidth = 0;

            layoutValid = true;

            return;

        }

        this.width = horizontalExtra + extraWidth;

        if (this.width < minWidth) {

            this.width = minWidth;

        }

        if (maxWidth != 0 && this.width > maxWidth) {

            this.width = maxWidth;

        }

        int contentH = extraHeight;

        int verticalExtra = inset + paddingTop + paddingBottom + inset;

        // The label goes on the same row only if item plus label fit. Label flag 0x200 or item
        // flag 0x100 still forces it above.
        if (this.width + labelWidth <= availableWidth) {

            labelInline = true;

            if (label != null && ((label.styleFlags & 0x200) != 0

                    || (styleFlags & 0x100) == 256)) {

                labelInline = false;

                contentH += labelHeight;

                innerY += labelHeight;

            }

            if (labelInline) {

                this.width += labelWidth;

                innerX += labelWidth;

            }

            // An inline label makes the item at least as tall as the label.
            if (contentH + verticalExtra < labelHeight) {

                contentH = labelHeight - verticalExtra;

            }

        } else {

            labelInline = false;

            contentH += labelHeight;

            innerY += labelHeight;

        }

        // A stretched item takes the whole available width up to maxWidth. Otherwise the width
        // never exceeds what is available.
        if (stretched) {

            this.width = availableWidth;

            if (maxWidth != 0 && availableWidth > maxWidth) {

                this.width = maxWidth;

            }

        } else if (this.width > availableWidth) {

            this.width = availableWidth;

        }

        // Both limits include padding and inset. maxHeight is checked last, so it wins over
        // minHeight when they conflict.
        if (contentH + verticalExtra < minHeight) {

            contentH = minHeight - verticalExtra;

        }

        if (maxHeight != 0 && contentH + verticalExtra > maxHeight) {

            contentH = maxHeight - verticalExtra;

        }

        this.height = contentH + verticalExtra;

        // For a stacked label the body excludes the label height, because the label sits above the
        // box.
        if (labelInline) {

            bodyWidth = this.width - labelWidth;

            bodyHeight = contentH + verticalExtra;

        } else {

            bodyWidth = this.width;

            bodyHeight = contentH + verticalExtra

                    - labelHeight;

        }

        // applyStyle above may have hidden the item through a style attribute.
        if (hidden) {

            this.width = 0;

            this.height = 0;

        }

        layoutValid = true;

    }

    protected abstract void layoutContent(int remainingWidth, int availableWidth);

    protected abstract void paintContent(int x, int y, int minX, int maxX, Graphics g);

    /**
     * FIRE arms a selectable item unless it came from the 5 key. Returns true only when the item
     * was not already armed.
     */
    protected boolean keyPressed(int keyCode, int gameAction) {

        return gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5

                && interactionFlag != 0 ? arm() : false;

    }

    protected boolean keyRepeated(int keyCode, int gameAction) {

        return keyPressed(keyCode, gameAction);

    }

    /**
     * Fires on release after a press that armed the item.
     */
    protected boolean keyReleased(int keyCode, int gameAction) {

        if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5

                && interactionFlag != 0 && armed) {

            disarm();

            FormItem target = this;

            // Without its own default command the item uses its parent's. The listener still
            // receives this item.
            if (defaultCommand == null && parent != null) {

                target = parent;

            }

            if (target.defaultCommand != null) {

                if (target.commandListener != null) {

                    target.commandListener.commandAction(

                            target.defaultCommand, this);

                } else {

                    BaseCanvas c = getScreen();

                    if (c != null) {

                        c.dispatchCommand(

                                target.defaultCommand);

                    }

                }

                // The release counts as handled even when no command runs.
                return true;

            }

            return true;

        }

        return false;

    }

    /** Arms this item (marks it as pressed). */

    protected final boolean arm() {

        if (!armed) {

            armed = true;

            return true;

        }

        return false;

    }

    /** Disarms this item. */

    protected final void disarm() {

        if (armed) {

            armed = false;

        }

    }

    /**
     * Bounds are inclusive. Content wider than the laid-out width still counts as inside.
     */
    public final boolean containsPoint(int px, int py) {

        return py >= 0 && py <= height && px >= 0

                && px <= Math.max(width, innerX + extraWidth);

    }

    /**
     * Coordinates are relative to the parent; a null item is never hit.
     */
    public static boolean isHit(int px, int py, FormItem item) {

        return item != null ? item.containsPoint(px - item.posX, py - item.posY) : false;

    }

    /** Called when this item gains focus. */

    protected void onFocus(int direction) {

        focused = true;

        if (commands != null) {

            syncCommands();

        }

        // Defers the focus event to the next paint.
        focusEventPending = true;

    }

    /** Synchronizes commands with the top-level screen. */

    public final void syncCommands() {

        // The static list is shared by all items, so syncCommands must not be reentered during
        // bindCommands.
        sharedCommands.clear();

        collectCommands(sharedCommands);

    }

    /**
     * Collects this item's commands, then each ancestor's. The root item hands the whole list to
     * the screen, passing itself as the item.
     */
    protected void collectCommands(ObjectList list) {

        if (commands != null) {

            list.addAll(commands);

        }

        if (parent != null) {

            parent.collectCommands(list);

        } else {

            BaseCanvas c = getScreen();

            if (c != null) {

                c.bindCommands(list, this);

            }

        }

    }

    /**
     * Only commands in this item's own list are handled. An exception from the listener is
     * swallowed and reported as not handled.
     */
    protected boolean dispatchCommand(Command cmd) {

        if (commandListener == null) {

            return false;

        }

        if (commands == null || !commands.contains(cmd)) {

            return false;

        }

        try {

            commandListener.commandAction(cmd, this);

            return true;

        } catch (Exception ignored) {

            return false;

        }

    }

    /** Called when this item loses focus. */

    protected void onUnfocus() {

        if (armed) {

            disarm();

        }

        focused = false;

        if (commands != null) {

            BaseCanvas c = getScreen();

            if (c != null) {

                c.unbindCommands(this);

            }

        }

        // The exit event (type 4) is sent at most once per focus cycle; paint re-enables it after
        // the next focus event.
        if (!exitNotified) {

            exitNotified = true;

            if (eventSink != null) {

                Event evt = new Event(itemType, (byte) 4, this);

                eventSink.handleEvent(evt);

            }

        }

    }

    /** Called when this item becomes visible. */

    protected void onShow() {

        shown = true;

    }

    /** Called when this item becomes hidden. */

    protected void onHide() {

        shown = false;

        if (armed) {

            disarm();

        }

    }

    /** Stores a custom property. */

    public final void setProperty(Object key, Object value) {

        if (properties == null) {

            properties = new Hashtable();

        }

        if (key != null && value != null) {

            properties.put(key, value);

        }

    }

    /** Gets a stored property. */

    public final Object getProperty(Object key) {

        return properties == null ? null : properties.get(key);

    }

    /** Gets the X position on the screen. */

    public final int getAbsoluteX() {

        int x = posX;

        // For a left-aligned inline label the content starts after the label, so the content
        // offset is added.
        if (label != null && labelInline && !centered

                && !rightAligned) {

            x += innerX;

        }

        FormItem p = parent;

        // A label is drawn at its owner's origin, not inside its content area, so the owner's
        // content offset is taken back out.
        if (p != null && p.label == this) {

            x -= p.innerX;

        }

        for (; p != null; p = p.parent) {

            x += p.posX + p.innerX;

        }

        return x;

    }

    /** Gets the Y position on the screen. */

    public final int getAbsoluteY() {

        int y = posY;

        FormItem p = parent;

        if (p != null && p.label == this) {

            y -= p.innerY;

        }

        // Includes each container's scroll offset, so the result follows scrolling.
        for (; p != null; p = p.parent) {

            y += p.posY + p.innerY;

            if (p instanceof ItemContainer) {

                y += ((ItemContainer) p).scrollOffsetCache;

            }

        }

        return y;

    }

    /** Shows or hides this item. */

    public final void setVisible(boolean visible) {

        boolean hide = !visible;

        // Does nothing if the state is unchanged.
        if (hide == hidden) {

            return;

        }

        if (parent instanceof ItemContainer) {

            ItemContainer parentC = (ItemContainer) parent;

            // Hiding the focused item releases its commands and moves focus to a neighbour in the
            // container.
            if (hide && focused) {

                BaseCanvas s = getScreen();

                if (s != null) {

                    s.unbindCommands(this);

                }

                int idx = parentC.indexOf(this);

                boolean moved = parentC.focusNearby(

                        idx);

                if (moved) {

                    // When focus moved to a later item, the scroll offset grows by the removed
                    // height. It is clamped at 0, since offsets are never positive.
                    if (parentC.focusedIndex > idx) {

                        int newOffset = parentC.scrollOffsetCache + height + parentC.childSpacing;

                        if (newOffset > 0) {

                            newOffset = 0;

                        }

                        parentC.setScrollOffset(newOffset);

                    } else {

                        parentC.keyReleased(0, parentC.focusedChild);

                    }

                }

            } else if (!focused

                    && parentC.focusedIndex > parentC.indexOf(this)) {

                if (hide) {

                    int currentOffset = parentC.getScrollOffset();

                    int newOffset = currentOffset + height;

                    if (newOffset > 0) {

                        newOffset = 0;

                    }

                    parentC.setScrollOffset(newOffset);

                } else {

                    int ch = savedHeight;

                    // Without a saved height the item is unhidden early so that it can be
                    // measured.
                    if (ch == 0 && parent != null) {

                        hidden = false;

                        layoutValid = false;

                        ch = getPreferredHeight(parent.extraWidth,

                                parent.extraWidth);

                    }

                    // Showing it again takes the restored height back off the scroll offset, so
                    // the focused item stays in place.
                    parentC.setScrollOffset(parentC.getScrollOffset() - ch);

                }

                for (FormItem p = this; p != null; p = p.parent) {

                    if (p.focusRectX != -9999) {

                        p.focusRectY += height;

                    }

                }

            }

        }

        // Hiding saves the interaction flag and height; showing restores the flag. invalidate then
        // relayouts this item and its ancestors.
        if (hide) {

            savedInteractionFlag = interactionFlag;

            interactionFlag = 0;

            savedHeight = height;

        } else {

            interactionFlag = savedInteractionFlag;

        }

        hidden = hide;

        invalidate();

    }

    /**
     * Pointer input is mapped to FIRE with key code -1, so the 5-key exclusion never blocks it.
     */
    protected boolean handlePointerPressed(int x, int y) {

        return containsPoint(x, y) ? keyPressed(-1, Canvas.FIRE) : false;

    }

    protected boolean handlePointerReleased(int x, int y) {

        return containsPoint(x, y) ? keyReleased(-1, Canvas.FIRE) : false;

    }

}
