/*
 * Draws a row of labelled tabs with a left arrow when a tab lies before the active one and a right
 * arrow when one lies after it, and scrolls the row so the active tab stays between the arrows.
 * layoutContent measures the tabs and updates the scroll offset xOffset. paintContent draws the
 * arrows, records hitEdge and clips the labels. handlePointerPress uses those values to map a
 * press to a tab, and applies the choice through the hosting TabbedScreen's selectPage, which
 * calls back into setActiveTab.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 标签栏
 *
 */
public final class TabBar extends Component {
	/**
	 * 标签栏项
	 */
	private final LabelItem[] tabs;
	/**
	 * 选中的标签项下标
	 */
	private int activeIndex;
	/**
	 * 目标标签下标,从0开始计数
	 */
	private int tabPosition;
	private Style tabStyle;
	/**
	 * 标签项的水平滚动偏移
	 */
	private int xOffset;
	/**
	 * Left edge of the right arrow's touch zone. It is written only by paintContent, so pointer
	 * hit-testing uses the value from the last paint.
	 */
	private int hitEdge;
	/**
	 * Width and height of each arrow triangle; with padding 2, each arrow slot is 10 + 2 * 2 = 14
	 * px wide.
	 */
	private int arrowSize = 10;
	private int padding = 2;
	private int inset = 0;

	/**
	 * 创建一个标签栏
	 * @param text 页标签文字
	 * @param icons 页标签图标
	 * @param style 风格
	 */
	public TabBar(String[] text, Image[] icons, Style style) {
		super(null, 0, 2, style);
		type = 21;
		// Fills whichever array is null with nulls so each tab gets a title or an icon. At least
		// one array with at least one entry is needed, since tabs[0] is focused below.
		if (icons == null) {
			icons = new Image[text.length];
		} else if (text == null) {
			text = new String[icons.length];
		}
		// Tab labels use menuStyle unless the bar's style supplies another Style under key 83, as
		// Theme.tabBarStyle does.
		tabStyle = Theme.menuStyle;
		if (style != null) {
			Object o = style.getProperty(83);
			if (o != null) {
				tabStyle = (Style) o;
			}
		}
		tabs = new LabelItem[text.length];
		for (int i = 0; i < icons.length; i++) {
			String title = text[i];
			Image icon = icons[i];
			LabelItem tab = new LabelItem(null, icon, 0, title, 3, tabStyle);

			tabs[i] = tab;
		}
		// The first tab starts focused, matching activeIndex's initial value of 0.
		tabs[0].onFocus(-1);
	}

	/**
	 * Moves focus from the old tab to index and clears laidOut, since the arrow slots and scroll
	 * offset worked out in layoutContent depend on which tab is active. index must be in range.
	 */
	public final void setActiveTab(int index) {
		this.tabs[this.activeIndex].onUnfocus();
		this.activeIndex = index;
		this.tabs[index].onFocus(-1);
		this.laidOut = false;
	}

	protected final void layoutContent(int width, int availableWidth) {
		int slotSize = arrowSize + 2 * padding;
		int height = slotSize;
		int selectedTabX = 0;
		int selectedTabWidth = 0;
		int tabX = slotSize;
		int selectedTabXPos = slotSize;

		// Limit for the active tab's right edge. When the last tab is active no right arrow is
		// drawn, so the full width is used.
		int rightBorder = availableWidth - slotSize;
		// Tabs are measured against the width left after removing one arrow slot at either end and
		// two in the middle.
		if (activeIndex == 0 || activeIndex == tabs.length - 1) {
			if (activeIndex != 0) {
				rightBorder = availableWidth;
			}
			availableWidth -= slotSize;

		} else {
			availableWidth -= slotSize * 2;

		}
		for (int i = 0; i < tabs.length; i++) {
			Component component = tabs[i];
			int itemHeight = component.getPreferredHeight(width, availableWidth);
			// The bar's height is the tallest tab, but never less than the 14 px arrow slot.
			if (itemHeight > height) {
				height = itemHeight;
			}
			if (i == activeIndex) {
				selectedTabX = selectedTabXPos;
				selectedTabWidth = component.width;
			}
			component.offsetX = tabX;
			// With the first tab active there is no left arrow, so offsets start at 0 instead of
			// after the slot.
			if (activeIndex == 0) {
				component.offsetX -= slotSize;
			}
			tabX += component.width;

			selectedTabXPos += component.width;

		}
		innerHeight = height;
		// innerWidth is the left slot plus all tab widths. For example, three 40 px tabs give 14 +
		// 120 = 134.
		innerWidth = selectedTabXPos;

		// xOffset carries over from the previous layout and changes only when the active tab would
		// fall outside the arrows, so the row scrolls as little as needed. Example: width 100,
		// three 40 px tabs, last active: selectedTabX = 14 + 80 = 94 and 0 + 94 + 40 > 100, so
		// xOffset = 100 - 40 - 94 = -34 and the tab spans 60 to 100.
		if (activeIndex == 0) {
			this.xOffset = 0;

		} else if (xOffset + selectedTabX < slotSize) {
			// Shifts the row right so the active tab starts just after the left arrow slot.
			this.xOffset = slotSize - selectedTabX + paddingLeft;
			System.out.println("this.xOffset + activeTabXPos < scrollerWidth ");

		} else if (xOffset + selectedTabX + selectedTabWidth > rightBorder) {
			System.out.println("this.xOffset + activeTabXPos + activeTabWidth > rightBorder ");

			xOffset = rightBorder - selectedTabWidth - selectedTabX;
		}

	}

	protected final void paintContent(int x, int y, int minX, int rightBorder, Graphics g) {
		g.setColor(0x000000);
		int childX = x;
		// Centres the arrow vertically. For example, innerHeight 20 gives an offset of (20 - 10) /
		// 2 = 5.
		int imageY = y + (innerHeight - arrowSize) / 2;
		if (activeIndex > 0) {
			// Left-pointing triangle: the tip sits at mid-height on the left, the base on the
			// slot's right side. Labels then start after the 14 px slot.
			int lx = x + padding;
			int s = arrowSize >> 1;
			g.drawLine(lx, imageY + s - 1, lx + arrowSize, imageY);
			g.drawLine(lx + arrowSize, imageY, lx + arrowSize, imageY + arrowSize);
			g.drawLine(lx, imageY + s - 1, lx + arrowSize, imageY + arrowSize);
			childX = x + arrowSize + padding * 2;
			x = childX;
		}
		if (activeIndex < tabs.length - 1) {
			// Right-pointing triangle placed 12 px in from the border; labels are then clipped 2
			// px before it.
			int rx = rightBorder - (arrowSize + padding);
			int s = arrowSize / 2;
			g.drawLine(rx, imageY, rx, imageY + arrowSize);
			g.drawLine(rx, imageY, rx + arrowSize, imageY + s - 1);
			g.drawLine(rx, imageY + arrowSize, rx + arrowSize, imageY + s - 1);
			rightBorder = rx - padding;
			hitEdge = rightBorder;
		} else if (activeIndex == tabs.length - 1) {
			rightBorder -= padding;

		}

		// Subtracts the same centring offset that was added to imageY, so labelY equals y.
		final int labelY = imageY - (innerHeight - arrowSize) / 2;
		drawLabel(g, x, labelY, minX, rightBorder);

	}

	private final void drawLabel(Graphics g, int x, int y, int minX, int rightBorder) {
		int currentClipX = g.getClipX();
		int currentClipY = g.getClipY();
		int currentClipWidth = g.getClipWidth();
		int currentClipHeight = g.getClipHeight();
		// Intersects the clip with the area between the arrows, so tabs scrolled past either arrow
		// are cut off. The caller's clip is restored afterwards.
		g.clipRect(x, y, rightBorder - x, currentClipHeight);
		int currentX=x + xOffset;
		for (int i = 0; i < tabs.length; i++) {
			Component tab = tabs[i];
			
			// Tabs are placed edge to edge from x + xOffset and aligned to the bottom of the bar:
			// a 16 px tab in a 20 px bar is drawn 4 px down.
			tab.paintComponent(currentX, y+(this.innerHeight-tab.height), minX, rightBorder, g);
			currentX += tab.width;
		}
		g.setClip(currentClipX, currentClipY, currentClipWidth, currentClipHeight);
	}

	protected final boolean handleKeyPress(int keyCode, int gameAction) {
		// Left and right are consumed while a tab exists in that direction, but activeIndex is not
		// changed here. At either end, these keys fall through to the default handling.
		if (gameAction == Canvas.RIGHT && this.activeIndex < this.tabs.length - 1) {
			return true;
		} else if (gameAction == Canvas.LEFT && this.activeIndex > 0) {
			return true;
		}
		return super.handleKeyPress(keyCode, gameAction);
	}

	protected final boolean handlePointerPress(int pressedX, int pressedY) {

		if (!contains(pressedX, pressedY)) {
			return false;
		}
		int slotSize = arrowSize + 2 * padding;
		// A press in the left 14 px slot, when a left arrow is shown, targets the previous tab.
		if (activeIndex > 0 && pressedX <= slotSize) {
			this.tabPosition = this.activeIndex - 1;
			if (this.tabPosition < 0) {
				this.tabPosition = this.tabs.length - 1;
			}
		} else if (this.activeIndex < this.tabs.length - 1 && pressedX >= hitEdge) {
			this.tabPosition = this.activeIndex + 1;
			if (this.tabPosition > this.tabs.length - 1) {
				this.tabPosition = 0;
			}
		} else if (activeIndex < tabs.length - 1 && pressedX >= innerWidth - slotSize) {
			this.tabPosition = (activeIndex + 1) % tabs.length;

		} else {
			// Otherwise finds the tab under the press from its layout offset plus the scroll
			// offset. tabPosition stays at activeIndex when no tab is hit. Example: offsetX 94
			// with xOffset -34 gives a hit range of 60 to 100.
			this.tabPosition = this.activeIndex;
			for (int i = 0; i < this.tabs.length; i++) {
				Component tab = this.tabs[i];
				int tabStartX = tab.offsetX + xOffset;
				if (tabStartX <= pressedX && pressedX <= tabStartX + tab.width) {
					this.tabPosition = i;
					break;
				}
			}
		}
		// suppressEvent is false here, so selectPage fires the listener event.
		if (host instanceof TabbedScreen && this.tabPosition != this.activeIndex) {
			TabbedScreen p = (TabbedScreen) this.host;
			p.selectPage(this.tabPosition, false);
		}
		return this.tabPosition != this.activeIndex;

	}
}
