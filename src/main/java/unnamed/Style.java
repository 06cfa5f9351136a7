package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Spacing, colors, font and painters for a component. Extra options are held as parallel arrays of
 * property ids and values.
 */
public final class Style {

    public int borderWidth;
    public int paddingTop;
    public int borderHeight;
    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int marginBottom;
    public int foreground;
    public int kind;
    public FillPainter background;
    public FramePainter backgroundStyle;
    public FillPainter border;
    public FramePainter borderStyle;
    public FillPainter focusBackground;
    public FramePainter focusBackgroundStyle;
    public Font font;
    public short[] propertyIds;
    public Object[] propertyValues;

    /**
     * Spacing of 1 with marginBottom 20, color 0 and no font, painters or properties.
     */
    public Style() {
        this(1, 1, 1, 1, 1, 1, 20, 0, null, null, null, null, null);
    }

    public Style(int borderWidth, 
                 int paddingTop, 
                 int borderHeight, 
                 int marginLeft, 
                 int marginRight, 
                 int marginTop, 
                 int marginBottom, 
                 Font font,
                 int foreground,
                 FillPainter focusBackground,
                 FramePainter focusBackgroundStyle,
                 int kind, 
                 FillPainter background, 
                 FramePainter backgroundStyle, 
                 FillPainter border, 
                 FramePainter borderStyle,
                 short[] propertyIds, 
                 Object[] propertyValues) {
        this.kind = kind;
        this.background = background;
        this.backgroundStyle = backgroundStyle;
        this.border = border;
        this.borderStyle = borderStyle;
        this.foreground = foreground;
        this.focusBackground = focusBackground;
        this.focusBackgroundStyle = focusBackgroundStyle;
        this.font = font;
        this.borderWidth = borderWidth;
        this.borderHeight = borderHeight;
        this.paddingTop = paddingTop;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
        this.propertyIds = propertyIds;
        this.propertyValues = propertyValues;
    }
    
    public Style(int borderWidth, 
                 int paddingTop, 
                 int borderHeight, 
                 int marginLeft,
                 int marginRight,
                 int marginTop, 
                 int marginBottom, 
                 int color, 
                 Font font, 
                 FillPainter painter,
                 FramePainter painterStyle,
                 short[] ids, 
                 Object[] values) {
        this.borderWidth = borderWidth;
        this.paddingTop = paddingTop;
        this.borderHeight = borderHeight;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
        this.foreground = color;
        this.font = font;
        this.focusBackground = painter;
        this.focusBackgroundStyle = painterStyle;
        this.background = null;
        this.backgroundStyle = null;
        this.propertyValues = values;
        this.propertyIds = ids; 
    }
        
    /**
     * The first matching id wins. Without ids, every lookup returns null.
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

    public final Integer getIntProperty(int propertyId) {
        if (propertyIds == null) {
            return null;
        }
        for (int i = 0; i < propertyIds.length; i++) {
            if (propertyIds[i] == propertyId) {
                // Throws ClassCastException if the stored value is not an Integer.
                return (Integer)propertyValues[i];
            }
        }
        return null;
    }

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
