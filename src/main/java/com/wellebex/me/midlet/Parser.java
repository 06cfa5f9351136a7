/*
 * Entry point of the MIDlet. The constructor stores itself and its Display in static fields for
 * other code, then shows a ProgressCanvas titled with the MIDlet-Version property. exit clears
 * those statics and the AppContext screen references, destroys the Browser and tells the platform
 * it is done.
 */
package com.wellebex.me.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppContext;
import unnamed.Browser;
import unnamed.ProgressCanvas;

public class Parser extends MIDlet {
    public static Parser instance = null;

    // 场景绘制的容器
    private ProgressCanvas rootScreen = null;

    // 图像呈现对象
    public static Display display = null;

    // 实例创建
    public Parser() {
        super();

        instance = this;
        display = Display.getDisplay(this);

        rootScreen = new ProgressCanvas("V" + getAppProperty("MIDlet-Version"));

        display.setCurrent(rootScreen);
    }

    // 自动销毁
    protected void destroyApp(boolean unconditional) {}
    // 暂停启动
    protected void pauseApp() {}

    // 自动启动
    protected void startApp() {
        // The first startApp after construction only drops the reference and leaves the progress
        // canvas on screen. Later calls, such as a resume after pauseApp, collect garbage and ask
        // Browser to redraw.
        if (rootScreen != null) {
            // 取消场景
            rootScreen = null;

            return;
        }
        System.gc();
        Browser.getInstance().refreshDisplay();
    }

    // 主动销毁
    public final void exit() {
        try {
            instance = null;
            display = null;
            rootScreen = null;

            AppContext.display = null;
            AppContext.currentScreen = null;

            Browser.getInstance().destroy();

            destroyApp(false);
            notifyDestroyed();
            System.gc();
        } catch (Exception e) {
        }
    }
}
