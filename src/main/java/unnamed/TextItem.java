/*
 * Shows a block of text wrapped into lines and drawn left, right or centered, with an optional
 * indent on the first line. layoutContent wraps the text to the available width with
 * TextUtil.wrapText and stores the lines and inner size. paintContent only draws those stored
 * lines, so a layout must run after the text is set and before painting. applyStyle supplies the
 * color, font and indent, and a null font is later replaced by the platform default.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends Component {
    
    protected String text;
    /**
     * Wrapped lines from the last layout. It is null before a layout, and null again after the
     * text is cleared.
     */
    protected String lines[];
    private int textColor;
    protected Font font;
    /**
     * Indent of the first line, counted in widths of the character 中. It comes from style property
     * 81.
     */
    private int indentChars;
    
    public TextItem(String label, String text) {
        this(label, text, 0);
    }
    
    public TextItem(String label, String text, Style style) {
        this(label, text, 0, style);   
    }
    
    /**
     * Lets the two-argument constructor reach the four-argument one with state 0 and no style. Its
     * third argument is ignored.
     */
    private TextItem(String label, String text, int unused) {
        this(label, text, 0, null);
    }
    
    public TextItem(String label, String text, int state, Style style) {
        super(label, 0, state, style);
        type = 5;
        this.text = text;
    }
    
    public final String getText() {
        return text;
    }
    
    /**
     * Setting null also drops the wrapped lines, so nothing is drawn. invalidateAll is called in
     * either case.
     */
    public final void changeText(String text) {
        this.text = text;
        if (text == null) lines = null;
        invalidateAll();
    }
    
    /**
     * Caches the first non-null of the current font, the style's font and Font.getDefaultFont(),
     * so later calls return the cached font.
     */
    private Font resolveFont() {
        if (font == null) {
            if (style != null) {
                font = style.font;
            }
            if (font == null) {
                font = Font.getDefaultFont();
            }
        }
        return font;
    }
    
    public void paintContent(int x, int y, int left, int right, Graphics g) {
        if (text != null) {
            g.setFont(font);
            // The focused state paints with style.focusForeground, otherwise with the style's foreground.
            if (focused) {
                g.setColor(style.focusForeground);
            } else g.setColor(textColor);
            int centerX = 0;
            int advancement = TextUtil.fontHeight(resolveFont()) + vgap;
            if (centered) {
                centerX = left + ((right - left) / 2);
            }
            for (int i = 0; i < lines.length; ++i) {
                String line = lines[i];
                int xPosition = x;
                int yPosition = y;
                int alignment = Graphics.LEFT;
                // rightAligned wins over centered. Both ignore x and anchor at the right bound or
                // at the middle of left and right.
                if (rightAligned) {
                    xPosition = right;
                    alignment = Graphics.RIGHT;
                } else if (centered) {
                    xPosition = centerX;
                    alignment = Graphics.HCENTER;
                }
                // The indent shifts only the first line, whatever the alignment.
                if (i == 0 && indentChars != 0) {
                    xPosition += TextUtil.stringWidth(font, "中") * indentChars;

                }
                // Only draw lines that are visible.
                if (yPosition >= -TextUtil.fontHeight(font) && yPosition <= getHost().getViewHeight()) {
                    g.drawString(line, xPosition, yPosition, alignment | Graphics.TOP);
                }
                // Each line advances by the font height plus vgap.
                y += advancement;
            }
        }
    }

    public final int getLineHeight() {
        return TextUtil.fontHeight(resolveFont());
        
    }
    protected void layoutContent(int availableWidth, int availableHeight) {
        // Null text clears the size and the lines, so paintContent draws nothing.
        if (text == null) {
            innerHeight = 0;
            innerWidth = 0;
            lines = null;
            return;
        }
        if (font == null){
            font = Font.getDefaultFont();
        }
        // The indent is taken from the wrap width here and added back to the first line's width
        // below, so innerWidth includes it.
        if (indentChars != 0) {
            availableWidth -= TextUtil.stringWidth(font, "中") * indentChars;
        }
        // Example: 3 lines with height 12 and vgap 2 give 3 * 14 - 2 = 40.
        String[] lines = TextUtil.wrapText(text, font, availableWidth, availableHeight);
        // Height of all lines with the spacing between them.
        innerHeight = lines.length * (TextUtil.fontHeight(resolveFont()) + vgap) 
            - vgap;
        // Width of the widest line.
        int max = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int lineWidth = TextUtil.stringWidth(resolveFont(), line);
            if (i == 0 && indentChars != 0) {
                lineWidth += TextUtil.stringWidth(font, "中") * indentChars;
            }
            if (lineWidth > max) {max = lineWidth;}
        }
        // innerWidth is the widest line, with its indent, plus both paddings.
        innerWidth = max + paddingLeft + paddingRight;
        this.lines = lines;
    }

    /**
     * Without property 81 the indent keeps its previous value. font becomes style.font, which may
     * be null and is then replaced at layout.
     */
    public void applyStyle(Style style) {
        super.applyStyle(style);
        textColor = style.foreground;
        font = style.font;
        // Number of characters to indent the first line by.
        Integer property = style.getIntProperty(81);
        if (property != null) {
            indentChars = property.intValue();
        }
    }    
 }
