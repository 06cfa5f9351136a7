/*
 * Shows one Container page at a time under a TabBar overlay and keeps the bar's active tab in step
 * with the shown page. setTabs must run first, because it creates the bar and the pages and reuses
 * the current rootContainer as page 0. Page switches from keys, bar presses, setFocus or nextPage
 * all go through selectPage. selectPage swaps rootContainer, lays out the page on first use and
 * sends the listener event unless told not to.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class TabbedScreen extends ItemScreen implements CommandListener {
	private TabBar tabBar;
	// 页面数组
	private Container[] pages;
	// 当前选项卡
	private int activeIndex;
	// 切换下一页命令
	private Command nextCommand = new Command("切换下页", Command.ITEM, 9);
	/**
	 * 选项卡切换监听器
	 */
	public EventListener listener;

	public String[] pageActions;
	private boolean keyNavigationEnabled;
	
	/**
	 * 创建选项卡
	 * @param title
	 * @param style
	 */
	public TabbedScreen(String title, Style style) {
		super(title, style);
		this.screenId = 2;
		// While this is false, left and right switch pages only when inMenu is set.
		keyNavigationEnabled = false;
	}

	/**
	 * 设置选项卡项
	 * @param text
	 * @param icons
	 */
	public final void setTabs(String[] text, Image[] icons) {
		this.tabBar = new TabBar(text, null, Theme.tabBarStyle);
		int tabCount = (text != null ? text.length : 0);
		this.pages = new Container[tabCount];
		// Page 0 reuses the existing rootContainer. The other pages are new containers given the
		// screen's style and hosted by this screen.
		this.pages[0] = this.rootContainer;

		for (int i = 1; i < pages.length; i++) {
			Container c = new Container(null, false, null, this.height);

			if (this.style != null) {
				c.setStyleReset(this.style, true);
			}
			c.host = this;
			pages[i] = c;

		}
		this.setOverlay(this.tabBar);
	}

	public final int addItem(Component item, Style style) {
		// Always adds to the first page.
		return addItemWithStyle(0, item, null);
	}

	public final int addItemAt(int index, Component item) {
		return addItemWithStyle(index, item, null);
	}

	private int addItemWithStyle(int index, Component item, Style style) {
		if (style != null) {
			item.applyStyle(style);
		}
		Container p = this.pages[index];
		p.addChild(item);
		// Returns the page's child count minus one; index must name an existing page.
		return p.getChildCount() - 1;
	}

	/**
	 * 获取页数
	 * @return 页数
	 */
	public final int getPageCount() {
		return this.pages.length;
	}

	public final void selectPage(int index, boolean suppressEvent) {
		Container current = null;
		// The old page is hidden and unfocused only if it was laid out.
		if (this.rootContainer.laidOut) {
			this.rootContainer.onHide();
			this.rootContainer.onUnfocus();
		}
		this.activeIndex = index;
		this.tabBar.setActiveTab(index);

		current = this.pages[index];
		this.rootContainer = current;
		current.setViewHeight(this.viewHeight);
		// Layout runs only for a page not yet laid out, using viewWidth for both width arguments;
		// later switches reuse that layout.
		if (!current.laidOut) {
			current.layout(this.viewWidth, this.viewWidth);
		}
		if (current.state != 0) {
			current.onFocus(0);
		}
		// Background and border are cleared on every switch, so the page draws neither of its own.
		current.background = null;
		current.border = null;
		current.onShow();

		this.repaint();
		// The tab-change event is sent only when suppressEvent is false.
		if (!suppressEvent && this.listener != null) {
			EventMessage event = new EventMessage(23, (byte) 23, this);
			this.listener.onEvent(event);
		}
	}

	protected final boolean dispatchKey(int keyCode, int gameAction) {
		boolean consumed = false;
		if (!this.inMenu) {
			consumed = super.dispatchKey(keyCode, gameAction);
		}
		if (consumed) {
			return true;
		} else {
			if (keyNavigationEnabled || this.inMenu) {
				int i = this.activeIndex;
				// KEY_NUM6 and KEY_NUM4 are excluded so those number keys, which can map to RIGHT
				// and LEFT, do not switch pages. There is no wrap at either end.
				if (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6
						&& i < this.pages.length - 1) {
					i = this.activeIndex + 1;
				} else if (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 && i > 0) {
					i = this.activeIndex - 1;
				}
				if (this.activeIndex != i) {
					selectPage(i, false);
					return true;
				}
				return false;
			} else {
				return false;
			}

		}

	}

	public final void setFocus(Component item) {
		if (item == this.tabBar) {
			item.onFocus(0);
			this.rootContainer.onUnfocus();
		} else {
			for (int i = 0; i < this.pages.length; i++) {
				Container p = this.pages[i];
				// Switches silently to the page holding the item before focusing it. An item found
				// on no page is ignored.
				if (p.items.contains(item)) {
					if (i != this.activeIndex) {
						selectPage(i, true);
					}
					super.setFocus(item);
					return;
				}
			}
		}
	}

	/**
	 * 获取当前标签页的下标
	 * @return 当前标签页的下标
	 */
	public final int getActiveIndex() {
		return this.activeIndex;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == nextCommand) {
			nextPage();
		}
	}

	public final void nextPage() {
		// Wraps after the last page: with three pages, index 2 goes to 0. No listener event is
		// sent.
		this.activeIndex++;
		if (this.activeIndex >= this.pages.length) {
			this.activeIndex = 0;
		}
		this.selectPage(this.activeIndex, true);
	}

	public final void setKeyNavigationEnabled(boolean enable) {
		if (this.keyNavigationEnabled != enable) {
			this.keyNavigationEnabled = enable;
		}
	}

}
