/*
 * Shows a loading screen. The constructor starts a thread whose run method creates the Browser,
 * picks the settings or loading state from the "sys-hostset-show" setting, then advances progress
 * every 200 ms and repaints until stop clears running. setState moves between the State_ constants
 * and drives Browser. paint draws the status text, a segmented bar and the version text only in
 * State_MESSAGE, and commandAction acts only in that state too.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//速度条模块
public final class ProgressCanvas extends Canvas
  implements Runnable, CommandListener
{
	//当前状态面板提示
	public String status;
	private String versionText;
	private int textColor = 16777215;
	private int width = 0;
	private int height = 0;
	/**
	 * Percent advanced by run: it rises by 4 each tick and wraps to 0 once past 100, so paint sees
	 * values from 0 to 100.
	 */
	private int progress = 0;
	private Command settingsCommand;
	private Command exitCommand;
	private Font font;
	private int state = 0;
	//对可用轨迹事件的静态检查
	public static boolean pointerEventsSupported;
	/**
	 * Loop flag for run. stop clears it, so the animation ends after the current 200 ms sleep.
	 */
	private boolean running = false;
	public ProgressCanvas(String versionText){
		//绑定变量
		width = getWidth();
		height = getHeight();
		setState(State_INIT);
		this.versionText = versionText;
		font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_SMALL);
		textColor = 16777215;
		//绑定菜单
		settingsCommand = new Command("\u8BBE\u7F6E", Command.OK, 1);
		exitCommand = new Command("\u9000\u51FA", Command.EXIT, 1);
		setCommandListener(this);
		//开始执行
		if(!running){
			// run executes on this new thread, so Browser.create and the first state choice happen
			// off the caller's thread.
			new Thread(this).start();
		}
		//判断当前设备支持触屏
		pointerEventsSupported = hasPointerEvents();
	}
	public final void showNotify(){
		repaint();
	}
	public final void hideNotify(){
		super.hideNotify();
	}
	public final void paint(Graphics g){
		//背景色
		g.setColor(~textColor&0xffffff);
		g.setClip(0,0,width,height);
		g.fillRect(0,0,width,height);
		//基本字体
		g.setFont(font);
		// The bar top barY sits at 98% of the height, less the font height, 4 px and the 10 px bar.
		// The status baseline statusY is 4 px above it. For height 320 and font height 14: barY =
		// 313 - 28 = 285, statusY = 281.
		int statusY = (height*98/100 - (TextUtil.fontHeight(font)+4+10)-4);
        int barY = (height*98/100 - (TextUtil.fontHeight(font)+4+10));
		if(state == State_MESSAGE){
			if(status != null){
				g.setColor(textColor);
				g.drawString(status,width/2, statusY, Graphics.HCENTER | Graphics.BOTTOM);
			}
			// The bar spans the middle three quarters of the width: for width 240, barX = 30 and
			// barWidth = 180.
			int barX = width*30/240;
			int barWidth = width*180/240;
			//进度条：保存裁剪区域后绘制边框和分段填充
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			// Clip to the bar so no segment spills past its edge. The saved clip is restored after
			// the loop so the version text is not cut off.
			g.setClip(barX,barY,barWidth,10);
			g.setColor(16777215);
			g.fillRect(barX,barY,barWidth,10);
			g.setColor(0);
			g.drawRoundRect(barX,barY,barWidth-1,9,1,1);
			g.setColor(11600902);
			int filled = barWidth*progress/100;
			// Segments are 4 px wide and placed every 6 px, starting 1 px inside the border and
			// stopping short of the filled length. For barWidth 180 and progress 50, filled = 90
			// and x runs 31, 37 … 115, giving 15 segments.
			for(int x = barX+1; x < filled+barX-4 && x < barX+(barWidth-1); x += 6){
				// A segment that would reach the right edge is shortened to end at
				// barX+barWidth-1.
				if(x+4 >= barX+barWidth){
					g.fillRect(x,barY+2,barX+barWidth-1-x,6);
				} else {
					g.fillRect(x,barY+2,4,6);
				}
			}
			g.setClip(clipX,clipY,clipWidth,clipHeight);
			if(versionText != null){
				g.setColor(textColor);
				g.drawString(versionText,width -10,height*98/100,Graphics.RIGHT | Graphics.BOTTOM);
			}
		}
	}
	//切换当前状态
	public final void setState(int newState){
		// This only requests a repaint. paint runs later and sees the state stored at the end of
		// this method.
		repaint();
		if(newState == State_INIT){
			status = "\u521D\u59CB\u5316\u7A0B\u5E8F";
		} else if(newState == State_SETTINGS) {
			// The settings state leaves status unchanged and hands the screen work to Browser.
			Browser.getInstance().showSiteSettings();
		} else if(newState == State_MESSAGE) {
			status = "\u52A0\u8F7D\u9875\u9762";
			// The commands are added only on entering State_MESSAGE.
			addCommand(settingsCommand);
			addCommand(exitCommand);
			Browser.getInstance().connect();
		} else if(newState != State_EXCEPTION) {
			return;
		}
		state = newState;
	}
	public final void run(){
      //变量步骤
      running = true;
      Browser browser = Browser.create(this);
	  String hostsetShow = browser.getSetting("sys-hostset-show");
      repaint();
      // Any value other than exactly "false", including a missing setting, goes to the settings
      // state.
      if ((hostsetShow == null) || (!hostsetShow.equals("false"))) {
         setState(State_SETTINGS);
      } else {
         setState(State_MESSAGE);
      }
      try{
         for(;running;) {
			 repaint();
			 progress = progress + 4;
			 // Wraps after 100: 96, then 100, then 104 becomes 0.
			 if(progress > 100){
				progress = 0;
			 }
			 Thread.sleep(200L);
		 }
	  }catch(Exception ex){
		 ex.toString();
	  }
	  running = false;
	}
	public final void stop()
	  {
	    running = false;
	  }

	  /**
	   * Both commands act only in State_MESSAGE, so pressing one in any other state does nothing.
	   */
	  public final void commandAction(Command command, Displayable displayable)
	  {
	    if (command == settingsCommand) {
	      if (state == State_MESSAGE) {
	        Browser.getInstance().showProxySettings();
	      }
	    } else
	      if (command == exitCommand) {
	        if (state == State_MESSAGE) {
	            Browser.getInstance().exit();
	        }
	      }
	  }
	  //连接状态
	  public final static int State_INIT = 0;
	  public final static int State_SETTINGS = 1;
	  public final static int State_MESSAGE = 2;
	  public final static int State_EXCEPTION = 3;
}
