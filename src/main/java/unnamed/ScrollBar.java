/*
 * Thin vertical indicator for the content view: layoutBar derives the thumb position and length
 * from the visible and total content heights and hides the bar when everything fits, so
 * paintComponent draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends Component {
	private int color;
	private int barWidth;
	private int barTop;
	private int barLength;
	protected int viewHeight;
	private boolean visible;

	public ScrollBar() {
		this.type = 19;
		this.barWidth = 2;
		this.color = 16777215;
	}

	public final int layoutBar(int viewWidth, int viewHeight, int contentHeight, int scrollY) {
		if (viewHeight >= contentHeight) {
			this.visible = false;
			return 0;
		} else {
			this.visible = true;
			this.viewHeight = viewHeight;
			// Both scale with the view, e.g. view 200, content 800 and scrollY -100 give barTop 25
			// and barLength 50.
			this.barTop = -scrollY * viewHeight / contentHeight;
			this.barLength = viewHeight * viewHeight / contentHeight;
			// Layout happens only once, so innerHeight keeps the view height seen on the first
			// visible call.
			if (!this.laidOut) {
				this.layout(viewWidth, viewWidth);
			}

			return this.width;
		}
	}

	protected final void layoutContent(int width, int widthLimit) {
		this.innerWidth = this.barWidth;
		this.innerHeight = this.viewHeight - (this.paddingTop + this.paddingBottom + (this.inset << 1));
	}

	public final void paintComponent(int parentLeft, int parentTop, int contentLeft, int contentRight, Graphics g) {
		if (this.visible) {
			super.paintComponent(parentLeft, parentTop, contentLeft, contentRight, g);
		}

	}

	protected final void paintContent(int left, int top, int minX, int maxX, Graphics g) {
		g.setColor(this.color);
		g.fillRect(left, top + this.barTop, this.barWidth, this.barLength);
	}
}
