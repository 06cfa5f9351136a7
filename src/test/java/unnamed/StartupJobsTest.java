package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** Jobs 1 (start-up), 2 (site settings), 3 (connection settings) and 21 (exit), and settings across a restart. */
public class StartupJobsTest extends JobTestBase {
    static final String NO_PAGE = "当前页面无法打开";

    /** Lets the stand-in go (a test may leave it frozen) before the MIDlet is stopped. */
    @After
    public void letGo() throws Exception {
        hold(false);
    }

    /** Job 1: config.j2me fills the site page; 下一步 shows the splash connecting to the site, then the home page replaces it. */
    @Test
    public void startUpShowsTheSitePageThenConnectsFromTheSplash() throws Exception {
        start();
        assertTrue(d.screenText().contains("本机网关(localhost)"));
        int before = gw.requests().size();
        hold(true); // the gateway answers only once we have looked at the splash
        follow("下一步");
        d.waitForScreen("ProgressCanvas");
        assertTrue(d.screenText().contains("net尝试(本机网关)..."));
        assertEquals(Arrays.asList("设置", "退出"), Arrays.asList(d.commands()));
        hold(false);
        d.waitForText("本机测试网关首页");
        d.waitForScreen("ItemScreen");
        assertEquals(Arrays.asList("GET /index.hsml"), since(before));
    }

    /** Job 1, mistake: no gateway to connect to alerts, and the site page lets the user try again. */
    @Test
    public void startUpWithoutTheGatewayAlertsAndLetsTheUserTryAgain() throws Exception {
        start();
        gw.stop();
        try {
            follow("下一步");
            d.waitForText(NO_PAGE);
            d.command("确定");
            d.waitForText("站点列表");
        } finally {
            gw = Gateway.start();
        }
        follow("下一步");
        d.waitForText("本机测试网关首页");
    }

    /** Job 1: the splash's 退出 ends the program while it connects. */
    @Test
    public void splashExitEndsTheProgramWhileConnecting() throws Exception {
        start();
        hold(true);
        follow("下一步");
        d.waitForScreen("ProgressCanvas");
        d.command("退出");
        d.waitFor("exit", d::exited);
    }

    /** Job 2: the chosen site is the one connected to; 站点设置 reopens the page, where a change alerts (choosing the chosen one again does not). */
    @Test
    public void siteSettingsPickTheSiteAndReopenFromTheMenu() throws Exception {
        start();
        follow("本机网关(localhost)");
        hold(true);
        follow("下一步");
        d.waitForText("net尝试(本机网关(localhost))...");
        hold(false);
        d.waitForText("本机测试网关首页");
        d.command("站点设置");
        d.waitForText("站点列表");
        assertFalse(d.screenText().contains("下一步"));
        follow("本机网关(localhost)"); // already chosen: a harmless mistake, nothing is saved
        assertFalse(d.screenText().contains("站点选择成功"));
        follow("本机网关");
        d.waitForText("站点选择成功，重启后生效");
    }

    /**
     * Job 3: the splash's 设置 opens the connection settings; wap (after a restart) sends requests to the proxy with
     * X-Online-Host, whose port is the URL's own or else 80 (a colon in the query is no port).
     */
    @Test
    public void connectionSettingsFromTheSplashSwitchToTheWapProxy() throws Exception {
        start();
        hold(true);
        follow("下一步");
        d.waitForScreen("ProgressCanvas");
        d.command("设置");
        d.waitForText("代理设置:");
        follow("net"); // already chosen: a harmless mistake, no alert
        assertFalse(d.screenText().contains("代理设置成功"));
        follow("wap");
        d.waitForText("代理设置成功，重启后生效");
        d.command("确定");
        d.waitForText("代理设置:");
        exitThroughTheProgram(); // the choice takes effect on the next start
        hold(false);
        d = d.restart();
        d.waitForText("站点列表");
        follow("下一步");
        d.waitForText("连接：WAP代理");
        gw.waitForRequest("GET /index.hsml", "[WAP proxy, X-Online-Host: 127.0.0.1:8080]");
        d.type("7");
        d.waitForText("网址写法");
        follow("无端口、查询带冒号的网址（WAP 代理）");
        gw.waitForRequest("GET /echo.hsml?t=09:30", "[WAP proxy, X-Online-Host: localhost:80]");
    }

    /** Job 21: 退出 asks first (返回 keeps the program running), then saves the traffic counters and settings to RMS and ends. */
    @Test
    public void exitAsksFirstThenSavesTheCountersAndSettings() throws Exception {
        home();
        d.command("退出");
        d.waitForText("是否退出应用程序？");
        d.command("返回"); // changed one's mind: still running, back on the page
        d.waitForText("本机测试网关首页");
        exitThroughTheProgram();
        Map<String, String> stored = stored();
        assertEquals("/index.hsml", stored.get("sys-initpath"));
        assertTrue(stored.toString(), Integer.parseInt(stored.get("sys-sentcounth")) >= "http://127.0.0.1:8080/index.hsml".length());
        assertTrue(stored.toString(), Integer.parseInt(stored.get("sys-recvcounth")) > 0);
    }

    /** Rule: settings saved in RMS win over config.j2me on later starts (it is applied on the first run only). */
    @Test
    public void settingsSurviveARestartAndConfigIsAppliedOnlyOnce() throws Exception {
        start();
        follow("隐藏"); // "hide this page next time": config.j2me says sys-hostset-show: true
        follow("下一步");
        d.waitForText("本机测试网关首页");
        exitThroughTheProgram();
        assertEquals("false", stored().get("sys-hostset-show"));
        hold(true);
        d = d.restart();
        d.waitForText("net尝试(本机网关)..."); // no site page: the splash connects at once
        hold(false);
        d.waitForText("本机测试网关首页");
    }

    /** Rule: with a config.j2me that names no RMS store, the settings saved in RMS still win on later starts. */
    @Test
    public void settingsSurviveARestartWithoutAStoreNameInTheConfig() throws Exception {
        String config = new String(Files.readAllBytes(Paths.get("src/main/resources/config.j2me")), StandardCharsets.UTF_8);
        MidletDriver.config = config.replaceAll("(?m)^cli-rmsfilename:.*\n", "");
        try {
            start();
            follow("隐藏");
            follow("下一步");
            d.waitForText("本机测试网关首页");
            exitThroughTheProgram();
            hold(true);
            d = d.restart();
            d.waitForText("net尝试(本机网关)...");
        } finally {
            MidletDriver.config = null;
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Freezes (or lets go) the stand-in, so that a load stays under way: a slow network. */
    static void hold(boolean on) throws Exception {
        for (ProcessHandle p : ProcessHandle.current().children().toArray(ProcessHandle[]::new)) {
            new ProcessBuilder("kill", on ? "-STOP" : "-CONT", String.valueOf(p.pid())).inheritIO().start().waitFor();
        }
    }
}
