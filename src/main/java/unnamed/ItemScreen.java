/*
 * A titled screen, with its style defaulting to Theme.headerStyle, whose items live in the
 * inherited root container.
 */
package unnamed;

public class ItemScreen extends ScreenCanvas {
    public ItemScreen(String title) {
        this((Component[])null, Theme.headerStyle);
        setTitle(title);
    }
    public ItemScreen(String title, Style style) {
        this((Component[])null, style);
        setTitle(title);
    }

    private ItemScreen(Component[] items, Style style) {
        super(style, true);
        this.screenId = 1;
    }

    /**
     * Sets host before adding, repaints only if shown, and returns the new item's index, e.g. 2
     * for the third.
     */
    public int addItem(Component item, Style style) {
        item.host = this;
        super.rootContainer.addChild(item);
        if (this.isShown()) {
            this.repaint();
        }

        return super.rootContainer.getChildCount() - 1;
    }

}
