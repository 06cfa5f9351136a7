/*
 * A panel that holds several ItemContainer pages behind a TabBar. The inherited root field always
 * points at the active page, and selectPage swaps it. setTabs must run before items are added or
 * pages selected, because it creates both the tab bar and the pages array. Key presses, nextPage
 * and focusChild all switch pages through selectPage. Only key-driven switches notify the
 * listener; the other two suppress the event.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class TabbedPanel extends Panel implements CommandListener {

    /**
     * A page's index matches its tab index, and index 0 is the panel's original root.
     */
    private ItemContainer[] pages;
    private TabBar tabBar;
    private int activeIndex;
    public String[] pageActions;
    private boolean cyclic;
    public EventListener listener;
    /**
     * Created per instance and matched by identity in commandAction.
     */
    private Command nextCommand;

    public TabbedPanel(final String title, final Style style) {
        super(null, null);
        this.nextCommand = new Command("\u5207\u6362\u4e0b\u9875", Command.ITEM, 9);
        this.cyclic = false;
        this.layoutMode = 2;
    }

    /**
     * The number of labels sets the page count; an empty array throws at pages[0]. New pages take
     * the panel's height and style, and focus starts on the tab bar.
     */
    public final void setTabs(final String[] labels, final Image[] icons) {
        this.tabBar = new TabBar(labels, null, Styles.styleTabs);
        int count = labels.length;
        this.pages = new ItemContainer[count];
        this.pages[0] = this.root;
        int i;
        for(i = 1; i < count; ++i) {
            final ItemContainer page = new ItemContainer(null, false, null, this.height);
            if(this.style != null) {
                page.applyStyleReset(this.style, true);
            }

            page.screen = this;
            this.pages[i] = page;
        }

        this.setFocusedItem(this.tabBar);
    }

    // The style argument is not applied here.
    public final int addItem(final FormItem it, final Style style) {
        return this.addItemWithStyle(0, it, null);
    }

    public final int addItemAt(final int index, final FormItem it) {
        return this.addItemWithStyle(index, it, null);
    }

    private int addItemWithStyle(final int index, final FormItem it, final Style style) {
        if(style != null) {
            it.applyStyle(style);
        }

        ItemContainer page = this.pages[index];
        page.addChild(it);
        // The result is the last position in the page after adding.
        return page.getChildCount() - 1;
    }

    public final int getPageCount() {
        return this.pages.length;
    }

    // The listener is notified only when suppressEvent is false.
    public final void selectPage(final int targetPage, final boolean suppressEvent) {
        if (this.root.layoutValid) {
            this.root.onHide();
            this.root.onUnfocus();
        }
        this.activeIndex = targetPage;
        this.tabBar.selectTab(targetPage);
        ItemContainer page = this.pages[targetPage];
        this.root = page;
        page.setMaxHeight(this.contentHeight);
        if(!page.layoutValid) {
            page.layout(this.contentWidth, this.contentWidth);
        }
        if(page.interactionFlag != 0) {
            page.onFocus(0);
        }

        page.border = null;
        page.background = null;
        page.onShow();
        this.repaint();
        if(!suppressEvent && this.listener != null) {
            Event event = new Event(23, ((byte)23), this);
            this.listener.handleEvent(event);
        }
    }

    /**
     * While editing, the inherited key handling is skipped, so LEFT and RIGHT go straight to page
     * switching.
     */
    protected final boolean handleKey(final int key, final int action) {
        boolean keyHandled = false;
        if(!this.editing) {
            keyHandled = super.handleKey(key, action);
        }

        if(keyHandled) {
            return true;
        }
        // Page switching by key happens only when cyclic or editing. It stops at the first and
        // last page without wrapping, and the 6 and 4 keys never switch.
        if(!this.cyclic && !this.editing) {
            return false;
        }
        int target = this.activeIndex;
        // With 3 pages and page 2 active, RIGHT leaves target at 2, so nothing switches and false
        // is returned.
        if(action == Canvas.RIGHT && key != Canvas.KEY_NUM6 && this.activeIndex < this.pages.length - 1) {
            target = this.activeIndex + 1;
        }
        else if(action == Canvas.LEFT && key != Canvas.KEY_NUM4 && this.activeIndex > 0) {
            target = this.activeIndex - 1;
        }

        if(this.activeIndex != target) {
            this.selectPage(target, false);
            return true;
        }

        return false;
    }

    /**
     * Focusing the tab bar unfocuses the current page. An item on another page switches to that
     * page silently before focusing, and an item on no page is ignored.
     */
    public final void focusChild(final FormItem item) {
        if(item == this.tabBar) {
            item.onFocus(0);
            this.root.onUnfocus();
            return;
        }
        for(int i = 0; i < this.pages.length; i++) {
            final ItemContainer page = this.pages[i];
            if(page.children.contains(item)) {
                if(i != this.activeIndex) {
                    this.selectPage(i, true);
                }
                super.focusChild(item);
                return;
            }
        }
    }

    public final int getActiveIndex() {
        return this.activeIndex;
    }

    public final void commandAction(final Command cmd, final Displayable displayable) {
        if(cmd == this.nextCommand) {
            this.nextPage();
        }
    }

    /**
     * With 3 pages and page 2 active, activeIndex briefly becomes 3, next wraps to 0, and
     * selectPage then sets activeIndex to 0.
     */
    public final void nextPage() {
        ++this.activeIndex;
        int next = this.activeIndex;
        if(next >= this.pages.length) {
            next = 0;
        }

        this.selectPage(next, true);
    }

    /**
     * Cyclic mode lets LEFT and RIGHT switch pages outside editing.
     */
    public final void setCyclic(final boolean cyclic) {
        if(this.cyclic != cyclic) {
            this.cyclic = cyclic;
        }
    }
}
