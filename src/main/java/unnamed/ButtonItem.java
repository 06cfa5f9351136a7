package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ButtonItem extends ImageItem
        implements ComponentCommandListener {
    public ButtonItem(String label, Image image,
                     int appearanceMode, Style style) {
        super(null, label, null, appearanceMode, null);
        type = 1;
        if (label == null) {
            clearLabel(false);
        }
        if (appearanceMode != 2 && appearanceMode != 1) {
            throw new IllegalArgumentException(
                    "appearanceMode must be Item.BUTTON or Item.HYPERLINK !");
        }
        addCommand(AppContext.selectCommand);
        setCommandListener(this);
    }

    public final void applyStyle(Style style) {
        super.applyStyle(style);
        if (state == 1) {
            font = Font.getFont(font.getFace(), font.getStyle() | 4,
                                font.getSize());
        }
    }

    protected final boolean handleKeyRelease(int keyCode, int gameAction) {
        boolean b = super.handleKeyRelease(keyCode, gameAction);
        if (eventSink != null && gameAction == Canvas.FIRE &&
            keyCode != 53) {
            EventMessage eventMessage = new EventMessage(type,
                    (byte)2, this);
            eventSink.onEvent(eventMessage);
        }
        return b;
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
