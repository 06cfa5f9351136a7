/*
 * Shows a startup screen while the browser loads its first page, driven by its own thread that
 * repaints every 200 ms. The constructor measures the screen, wraps the tip text into lines and
 * starts the thread. run creates the hsmlBrowser, then either loads the start page directly or
 * opens the site chooser, depending on the sys-hostset-show variable. In the running state, paint
 * draws the status text, an animated block progress bar and the hint text; after a 20 second
 * timeout it also draws the wrapped tip. The settings and exit commands act only in that state.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/* =============================================================================
 * 设计说明：
 * 该类实现以下功能：
 *
 * 1、负责显示加载应用程序时的界面，该界面动态生成
 *
 * 2、在开机时，加载指定的hsml网页
 *
 * 3、提供设置和退出菜单
 * ============================================================================= */
public final class PageCanvas extends Canvas implements Runnable,
		CommandListener {

	/* 常量定义 */
	private static final int STATE_INITLOGO = 0;

	private static final int STATE_CHOOSE = 1;

	private static final int STATE_RUNNING = 2;

	private static final int STATE_ENDING = 3;

	/* 内部变量定义 */
	private boolean timedOut;

	/**
	 * Public and read by paint on every frame, so code outside the class can change the status
	 * line and it appears on the next repaint.
	 */
	public String statusText;

	private String tipText;

	public String hintText;

	/**
	 * Lines of tipText wrapped to the screen width minus both margins; drawn only after the load
	 * timeout.
	 */
	private String[] wrappedLines;

	private int width;

	private int height;

	private int color = 0xffffff;

	private int margin;

	private int lineHeight;

	/* 成员变量 */
	private boolean running;

	private int state;

	private int progress;

	private long startTime;

	private long timeoutMillis;

	private Command settingsCommand;

	private Command exitCommand;

	private Font font;

	/**
	 * 构造函数
	 */
	public PageCanvas() {
		this.width = 0;
		this.height = 0;
		this.running = false;
		this.state = STATE_INITLOGO;
		this.progress = 0;
		// -1 means the running state has not started yet, so the timeout check in run is skipped.
		this.startTime = -1;
		this.timedOut = false;
		this.timeoutMillis = 1000 * 20; // 20秒钟加载不成功

		this.statusText = null;
		this.hintText = null;

		this.tipText = "提示:如长时间无响应，请点击左下角设置按钮，进行设置";
		this.wrappedLines = null;

		this.margin = 15;

		// 初始化宽度和高度
		this.width = this.getWidth();
		this.height = this.getHeight();

		// 在开始启动时，初始化配置完成
		this.setState(STATE_INITLOGO);

		// 字体的初始化
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// 首先让该类初始化
		StringUtil.initFont(this.font, 'A');
		// The wrap width is the screen width less 15 pixels on each side; a 240-pixel screen
		// passes 240 - 30 = 210.
		this.wrappedLines = StringUtil.wrapText(tipText, font, this.width - (this.margin << 1),
				this.width - (this.margin << 1));
		this.lineHeight = StringUtil.getLineHeight(this.font);
		
		this.color = 0xffffff;

		this.settingsCommand = new Command("设置", Command.OK, 1);
		this.exitCommand = new Command("退出", Command.EXIT, 1);

		// 设置命令响应类
		this.setCommandListener(this);

		// 启动组件线程
		this.start();
	}

	/**
	 * 启动组件线程
	 */
	private void start() {
		// running becomes true only once the new thread enters run.
		if (!this.running) {
			new Thread(this).start();
		}
	}

	public static void init() {
	}

	public final void showNotify() {
		this.repaint();
	}

	public final void hideNotify() {
		super.hideNotify();
	}

	public final void paint(Graphics g) {
		// 画背景
		g.setColor(~this.color & 0xffffff);
		g.setClip(0, 0, this.width, this.height);
		g.fillRect(0, 0, this.width, this.height);

		// 设置字体
		g.setFont(this.font);

		// 计算文字的位置
		int top = this.height * 98 / 100 - (StringUtil.getLineHeight(this.font) + 4 + 10) - 4;
		// Layout is measured from the bottom. The hint text ends at 98% of the height, and the bar
		// top is one line height plus 14 above that. The status text ends 4 pixels above the bar,
		// and the tip starts four line heights above the status line.
		int bottom = this.height * 98 / 100 - (StringUtil.getLineHeight(this.font) + 4 + 10);
		int tipY = top - 4 * lineHeight;

		if (this.state == STATE_RUNNING) {
			// 显示提示信息
			g.setColor(this.color);

			// 显示提示信息
			if (this.wrappedLines != null && this.timedOut) {
				// All lines but the last advance tipY, and the last is drawn after the loop.
				// This assumes wrappedLines has at least one entry.
				for (int i = 0; i < this.wrappedLines.length - 1; i++) {
					g.drawString(this.wrappedLines[i], this.margin, tipY,
							Graphics.TOP | Graphics.LEFT);
					tipY += this.lineHeight;
				}
				g.drawString(this.wrappedLines[this.wrappedLines.length - 1],
						this.margin, tipY, Graphics.TOP | Graphics.LEFT);
			}

			// 显示状态信息
			if (this.statusText != null) {
				g.setColor(this.color);
				g.drawString(this.statusText, this.width / 2, top,
						Graphics.HCENTER | Graphics.BOTTOM);
			}

			// 绘制进度条
			int barX = this.width * 30 / 240;
			// The bar spans from 30/240 to 210/240 of the width, so a 240-pixel screen gets x 30
			// and width 180.
			int barWidth = this.width * 180 / 240;
			drawLoadBar(g, barX, bottom, barWidth, this.progress);

			// 显示按钮[左软键功能]
			if (this.hintText != null) {
				g.setColor(this.color);
				g.drawString(this.hintText, ((this.width-10) / 2), this.height * 98 / 100,
						Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
	}

	/**
	 * 绘制高度为10的分块进度条，绘制后恢复原来的剪裁区域
	 */
	private static void drawLoadBar(Graphics g, int x, int y, int width,
			int percent) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		g.setClip(x, y, width, 10);
		g.setColor(0xffffff);
		g.fillRect(x, y, width, 10);
		g.setColor(0x000000);
		g.drawRoundRect(x, y, width - 1, 9, 1, 1);
		g.setColor(0xb10406);

		// Blocks are 4 pixels wide with 2-pixel gaps (step 6), starting one pixel inside the
		// frame. For width 180 at 50 percent, filled is 90 and blocks start while bx < x + 86,
		// giving 15 blocks.
		int filled = width * percent / 100;
		for (int bx = x + 1; bx < filled + x - 4 && bx < x + (width - 1); bx += 6) {
			// A block that would reach the right edge is shortened so that it ends inside the
			// frame.
			if (bx + 4 >= x + width) {
				g.fillRect(bx, y + 2, x + width - 1 - bx, 6);
			} else {
				g.fillRect(bx, y + 2, 4, 6);
			}
		}

		// Restoring the saved clip returns paint to the full-screen clip it set before calling
		// this method.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void setState(int state) {

		// 如果状态变化，需要重新显示当前界面
		this.repaint();

		// 重继状态值，同时进行一些初始化工作
		if (state == STATE_INITLOGO) {
			this.statusText = "初始化程序";

		} else if (state == STATE_CHOOSE) {
			// 显示站点选择窗口
			hsmlBrowser.getInstance().showSiteChooser();
		} else if (state == STATE_RUNNING) {

			// Recording the start time here arms the 20 second timeout check in run.
			this.startTime = System.currentTimeMillis();
			// 设置状态信息
			this.statusText = "加载页面";

			this.addCommand(settingsCommand);
			this.addCommand(exitCommand);

			// 加载首页
			hsmlBrowser.getInstance().loadStartPage();
		} else if (state != STATE_ENDING) {
			// 未知状态不做处理
			return;
		}

		// Reached only for the four known states; any other value returns earlier and leaves state
		// unchanged.
		this.state = state;
	}

	/**
	 * 定义线程执行函数
	 */
	public final void run() {

		this.running = true;

		hsmlBrowser browser = hsmlBrowser.create(this);

		// 如果是首次启动，则跳到站点选择界面
		String hostsetShow = browser.getVar("sys-hostset-show");

		// 设置首次启动的初始化成功
		this.repaint();
		// Only the exact string false skips the site chooser; a missing variable or any other
		// value opens it.
		if (hostsetShow != null && hostsetShow.equals("false"))
			this.setState(STATE_RUNNING);
		else
			this.setState(STATE_CHOOSE);

		try {

			while (this.running) {
				// 获取当前系统时间
				long cTime = System.currentTimeMillis();

				// 判断是否超过了加载超时时间
				if (this.startTime != -1
						&& cTime - this.startTime >= this.timeoutMillis) {
					// Nothing in this class clears timedOut afterwards, so once the timeout
					// passes, the tip stays on screen for the rest of the running state.
					this.timedOut = true;
				}

				this.repaint();

				// 修改进度条相关信息
				this.progress = this.progress + 4;
				// The bar advances 4 percent per 200 ms tick and wraps after passing 100: 96, 100,
				// then 104 resets to 0, so one cycle takes about 5 seconds.
				if (this.progress > 100) {
					this.progress = 0;
				}

				// 休眠200毫秒
				Thread.sleep(200);
			}
		} catch (Exception e) {
			String err = e.toString();
		}

		// 已停止运行
		this.running = false;
	}

	/**
	 * 停止运行组件线程
	 */
	public final void stop() {
		// The loop sees the cleared flag after at most one 200 ms sleep and exits.
		this.running = false;
	}

	/**
	 * 响应命令
	 * 
	 * @param c
	 * @param d
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == this.settingsCommand) {
			// Both commands are added only on entering the running state, and these checks keep
			// them inert in any other state.
			if (this.state == STATE_RUNNING) {

				hsmlBrowser.getInstance().showProxySettings();
			}
		} else if (c == this.exitCommand) {
			if (this.state == STATE_RUNNING) {
				// 退出程序
				hsmlBrowser.getInstance().exit();
			}
		}
	}
}
