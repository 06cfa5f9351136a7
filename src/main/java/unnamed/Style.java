/*
 * Holds the look of one component: paddings, gaps, a layout value, colors, a font, and background
 * and border painters for the normal, focused and pressed states. It also holds an open set of
 * extra properties in two parallel arrays, where the id at index i owns the value at the same
 * index. The three getters scan those arrays in a line, and components look up their own numbered
 * properties through them, as the table does with ids 91 to 100.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Style {

    public int leftPadding;
    public int rightPadding;
    public int topPadding;
    public int bottomPadding;
    public int verticalGap;
    public int horizontalGap;
    public int layout;
    public int foreground;
    public int focusForeground;
    public SpacedPainter focusBackground;
    public FlexPainter pressedBorder;
    public SpacedPainter focusBorder;
    public FlexPainter pressedBackground;
    public SpacedPainter background;
    public FlexPainter border;
    public Font font;
    /**
     * Ids of the extra properties, matched to propertyValues by index. When null, every lookup
     * returns null. Duplicate ids are allowed, but only the first one is ever found.
     */
    public short[] propertyIds;
    /**
     * Values parallel to propertyIds. It must be at least as long, or a matching id past its end
     * throws ArrayIndexOutOfBoundsException.
     */
    public Object[] propertyValues;

    /**
     * Spacing of 1 with layout 20, color 0 and no font, painters or properties.
     */
    public Style() {
        this(1, 1, 1, 1, 1, 1, 20, 0, null, null, null, null, null);
    }

    /**
     * Sets every field, including the focus and pressed painters. Here font comes before
     * foreground, the reverse of the shorter constructor.
     */
    public Style(int leftPadding, 
                 int rightPadding, 
                 int topPadding, 
                 int bottomPadding, 
                 int verticalGap, 
                 int horizontalGap, 
                 int layout, 
                 Font font,
                 int foreground,
                 SpacedPainter background,
                 FlexPainter border,
                 int focusForeground, 
                 SpacedPainter focusBackground, 
                 FlexPainter pressedBorder, 
                 SpacedPainter focusBorder, 
                 FlexPainter pressedBackground,
                 short[] propertyIds, 
                 Object[] propertyValues) {
        this.focusForeground = focusForeground;
        this.focusBackground = focusBackground;
        this.pressedBorder = pressedBorder;
        this.focusBorder = focusBorder;
        this.pressedBackground = pressedBackground;
        this.foreground = foreground;
        this.background = background;
        this.border = border;
        this.font = font;
        this.leftPadding = leftPadding;
        this.topPadding = topPadding;
        this.rightPadding = rightPadding;
        this.bottomPadding = bottomPadding;
        this.verticalGap = verticalGap;
        this.horizontalGap = horizontalGap;
        this.layout = layout;
        this.propertyIds = propertyIds;
        this.propertyValues = propertyValues;
    }
    
    /**
     * Form used by the no-argument constructor. focusForeground stays 0, and focusBorder and
     * pressedBackground stay null.
     */
    public Style(int leftPadding, 
                 int rightPadding, 
                 int topPadding, 
                 int bottomPadding,
                 int verticalGap,
                 int horizontalGap, 
                 int layout, 
                 int color, 
                 Font font, 
                 SpacedPainter background,
                 FlexPainter border,
                 short[] ids, 
                 Object[] values) {
        this.leftPadding = leftPadding;
        this.rightPadding = rightPadding;
        this.topPadding = topPadding;
        this.bottomPadding = bottomPadding;
        this.verticalGap = verticalGap;
        this.horizontalGap = horizontalGap;
        this.layout = layout;
        this.foreground = color;
        this.font = font;
        this.background = background;
        this.border = border;
        this.focusBackground = null;
        this.pressedBorder = null;
        this.propertyValues = values;
        this.propertyIds = ids; 
    }
        
    /**
     * Returns the value of the first entry whose id equals propertyId. An absent id and a null
     * array both give null, so a missing property looks the same as one stored as null.
     */
    public final Object getProperty(int propertyId) {
        if (propertyIds == null) {
            return null;
        }
        for (int i = 0; i < propertyIds.length; i++) {
            if (propertyIds[i] == propertyId) {
                return propertyValues[i];
            }
        }
        return null;
    }

    /**
     * Same scan as getProperty, but the match is cast to Integer, so a value of another type
     * throws ClassCastException instead of returning null.
     */
    public final Integer getIntProperty(int propertyId) {
        if (propertyIds == null) {
            return null;
        }
        for (int i = 0; i < propertyIds.length; i++) {
            if (propertyIds[i] == propertyId) {
                return (Integer)propertyValues[i];
            }
        }
        return null;
    }

    /**
     * Boolean form of getIntProperty, with the same null and cast rules.
     */
    public final Boolean getBooleanProperty(int propertyId) {
        if (propertyIds == null) {
            return null;
        }
        for (int i = 0; i < propertyIds.length; i++) {
            if (propertyIds[i] == propertyId) {
                return (Boolean)propertyValues[i];
            }
        }
        return null;
    }
}
