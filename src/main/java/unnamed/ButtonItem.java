/*
 * Clickable image-and-text item in BUTTON or HYPERLINK mode that reports activation to its
 * eventSink as an EventMessage carrying its type and code 2. Activation arrives either as a FIRE
 * key release or as AppContext.selectCommand routed to onCommand, with the button registered as
 * its own command listener. Other commands go to the host screen's listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public final class ButtonItem extends ImageItem
        implements ComponentCommandListener {
    public ButtonItem(String text, Image image,
                     int appearanceMode, Style style) {
        super(null, text, null, appearanceMode, null);
        type = 1;
        if (text == null) {
            clearLabel(false);
        }
        // The check runs after the superclass is built, so an invalid mode throws only after that
        // construction work is done.
        if (appearanceMode != Item.BUTTON && appearanceMode != Item.HYPERLINK) {
            throw new IllegalArgumentException(
                    "appearanceMode must be Item.BUTTON or Item.HYPERLINK !");
        }
        addCommand(AppContext.selectCommand);
        setCommandListener(this);
    }

    public final void applyStyle(Style style) {
        super.applyStyle(style);
        // State 1 underlines the style's font and keeps its face and size.
        if (state == 1) {
            font = Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_UNDERLINED,
                                font.getSize());
        }
    }

    protected final boolean handleKeyRelease(int keyCode, int gameAction) {
        boolean handled = super.handleKeyRelease(keyCode, gameAction);
        // Key 5 is excluded, so a FIRE that comes from that key sends no event here.
        if (eventSink != null && gameAction == Canvas.FIRE &&
            keyCode != Canvas.KEY_NUM5) {
            EventMessage eventMessage = new EventMessage(type,
                    (byte)2, this);
            eventSink.onEvent(eventMessage);
        }
        return handled;
    }

    public final void onCommand(Command cmd, Component c) {
        if (cmd == AppContext.selectCommand && c == this) {
            if (eventSink != null) {
                EventMessage eventMessage = new EventMessage(type,
                        (byte)2, this);
                eventSink.onEvent(eventMessage);
            }
        } else {
            // A menu item the page gave this button goes on to the screen's listener.
            getHost().getCommandListener().commandAction(cmd, getHost());
        }
    }
}
