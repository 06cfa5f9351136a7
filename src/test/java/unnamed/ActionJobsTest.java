package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Jobs 5 (links, buttons), 6 (menus), 7 (script commands), 17 (keys), 18 (dialogs), 20 (refresh), and refresh scheduling. */
public class ActionJobsTest extends JobTestBase {
    /** A MIDlet still running after a test ends through Parser.exit(), so its refresh timer and network thread stop too. */
    @Override
    boolean endsThroughExit() {
        return true;
    }

    /** Job 5: a tapped button runs its onclick; a tapped link runs its onclick, then opens its href. */
    @Test
    public void linkRunsOnclickThenOpensHrefAndButtonRunsOnclick() throws Exception {
        home();
        tapOn("按钮（onclick）");
        d.waitForText("按钮被按下");
        d.command("确定");
        d.waitForScreen("ItemScreen");
        tapOn("带 onclick 的链接");
        d.waitForText("先运行 onclick");
        gw.waitForRequest("GET /slow?s=1&v=link");
        d.waitForText("v = link");
    }

    /** Job 5, mistake: a link with no href runs only its onclick and asks the gateway for nothing. */
    @Test
    public void linkWithoutHrefOnlyRunsOnclick() throws Exception {
        home();
        d.type("9");
        d.waitForText("自动刷新间隔");
        focusLabelled("站点设置");
        int before = gw.requests().size();
        d.press(MidletDriver.FIRE);
        d.waitForText("站点列表");
        d.command("返回");
        gw.waitForRequest("GET /settings.hsml");
        d.waitForText("自动刷新间隔");
        assertEquals("only the reload of the settings page", Arrays.asList("GET /settings.hsml"), since(before));
    }

    /** Job 6: the home menu, its nested items, an item's own menu and its nested items; a menu item without action is left out. */
    @Test
    public void menusRunTheirActions() throws Exception {
        home();
        List<String> menu = Arrays.asList(d.commands());
        assertTrue(menu.toString(), menu.containsAll(Arrays.asList("刷新", "站点设置", "行情列表", "我的自选")));
        assertFalse(menu.toString(), menu.contains("没有动作的菜单项（不显示）"));
        d.command("行情列表"); // nested under 更多
        gw.waitForRequest("GET /market");
        d.waitForText("行情列表 第1/");
        d.command("返回");
        d.type("4");
        d.waitForText("文本输入");
        assertFalse(Arrays.asList(d.commands()).contains("按钮菜单二"));
        tapOn("带自己菜单的按钮"); // below the grid menu, which keeps UP/DOWN to itself
        d.waitForText("按钮本身");
        d.command("确定");
        d.waitForScreen("ItemScreen");
        d.command("按钮菜单二");
        d.waitForText("按钮菜单二");
        d.command("确定");
        d.waitForScreen("ItemScreen");
        d.command("按钮子菜单项"); // nested under the item's 按钮子菜单
        d.waitForText("按钮子菜单项");
        d.command("确定");
        d.command("返回");
        d.type("6");
        d.waitForText("这一行可以隐藏");
        focusLabelled("设置项 demo-note");
        d.command("保存此项 sa");
        d.waitForText("已保存 demo-note");
    }

    /** Job 7: hide/show, fc, an "al|fw" sequence, and bk with more steps than the history clamps to the first page. */
    @Test
    public void scriptCommands() throws Exception {
        home();
        d.type("6");
        d.waitForText("这一行可以隐藏");
        focusLabelled("隐藏 hide");
        d.press(MidletDriver.FIRE);
        assertFalse(d.screenText().contains("这一行可以隐藏"));
        d.press(MidletDriver.RIGHT);
        focusLabelled("显示 show");
        d.press(MidletDriver.FIRE);
        d.waitForText("这一行可以隐藏");
        focusLabelled("焦点到输入框 fc");
        d.press(MidletDriver.FIRE);
        assertTrue(focusedTexts(), focusedTexts().contains("焦点目标"));
        focusLabelled("先提示再打开 a|b");
        d.press(MidletDriver.FIRE);
        d.waitForText("先提示");
        gw.waitForRequest("GET /slow?s=1&v=seq");
        d.waitForText("v = seq");
        d.command("返回");
        focusLabelled("后退太多 bk(9)");
        d.press(MidletDriver.FIRE);
        d.waitForText("本机测试网关首页");
    }

    /** Job 17: bound digits open their pages, '*' reloads the current page, an unbound key does nothing. */
    @Test
    public void keyBindings() throws Exception {
        home();
        int before = gw.requests().size();
        d.type("#*");
        gw.waitForRequest("GET /index.hsml");
        settled(); // the reloaded page shown before the next key
        d.type("6");
        d.waitForText("这一行可以隐藏");
        assertEquals(Arrays.asList("GET /index.hsml", "GET /script.hsml"), since(before));
    }

    /** Job 18: confirm() runs its action on 确定, a "#confirm=" link opens on 确定, alert() shows its text. */
    @Test
    public void dialogs() throws Exception {
        home();
        d.type("6");
        d.waitForText("这一行可以隐藏");
        focusLabelled("确认框 confirm");
        d.press(MidletDriver.FIRE);
        d.waitForText("确定要打开回显页吗？");
        d.command("确定");
        gw.waitForRequest("GET /echo.hsml?v=confirmed");
        d.waitForText("v = confirmed");
        d.command("返回");
        focusLabelled("带确认的链接 #confirm");
        d.press(MidletDriver.FIRE);
        d.waitForScreen("ConfirmDialog");
        d.waitForText("确定打开这个链接吗");
        d.command("确定");
        gw.waitForRequest("GET /echo.hsml?v=hrefconfirm");
        d.waitForText("v = hrefconfirm");
        d.command("返回");
        focusLabelled("提示框 alert");
        d.press(MidletDriver.FIRE);
        d.waitForText("这是 alert 提示框");
        d.command("确定");
        d.waitForText("提示框 alert");
    }

    /** Job 18, mistake: 返回 on a confirm runs its cancel action only; 返回 on the exit confirm keeps the program running. */
    @Test
    public void cancelledDialogsChangeNothing() throws Exception {
        home();
        d.command("退出");
        d.waitForText("是否退出应用程序？");
        d.command("返回");
        d.waitForText("本机测试网关首页");
        assertFalse(d.exited());
        d.type("6");
        d.waitForText("这一行可以隐藏");
        focusLabelled("确认框 confirm");
        int before = gw.requests().size();
        d.press(MidletDriver.FIRE);
        d.waitForText("确定要打开回显页吗？");
        d.command("返回");
        d.waitForText("已取消");
        d.command("确定");
        d.waitForText("确认框 confirm");
        d.type("*"); // requests reach the stand-in in order: the reload must come first
        gw.waitForRequest("GET /script.hsml");
        assertEquals(Arrays.asList("GET /script.hsml"), since(before));
    }

    /** Job 20: refresh(n) in onload reloads the page after n seconds; refresh() reloads at once. */
    @Test
    public void refreshReloadsThePage() throws Exception {
        openClock();
        waitForClockRequests(2);
        long chosen = System.currentTimeMillis();
        d.command("立即刷新");
        waitForClockRequests(3);
        assertTrue("not at once", System.currentTimeMillis() - chosen < 1500); // the next timed one is 2 s away
    }

    /** Job 20, mistake: a refresh due while a confirm dialog is open waits until the dialog is closed. */
    @Test
    public void refreshWaitsForAnOpenDialog() throws Exception {
        openClock();
        d.command("确认框");
        d.waitForText("对话框打开时不刷新");
        Thread.sleep(3000);
        assertEquals(1, clockRequests());
        d.waitForText("对话框打开时不刷新");
        d.command("返回");
        waitForClockRequests(2);
    }

    /** Rule: a refresh that fires while another is pending reloads and keeps reloading; leaving the page stops it. */
    @Test
    public void refreshScheduling() throws Exception {
        openClock();
        d.command("5秒后刷新");
        waitForClockRequests(3);
        Object reloading = field(browser(), "currentPage");
        d.waitFor("the reload shown", () -> {
            Object page = field(browser(), "currentPage");
            return page != reloading && d.current() == field(page, "screen");
        });
        d.command("返回");
        d.waitForText("自动刷新间隔");
        int count = clockRequests();
        Thread.sleep(3000);
        assertEquals(count, clockRequests());
    }

    // ------------------------------------------------------------------ helpers

    /** Home, the settings page, then the clock page that runs refresh(2) on load. */
    private void openClock() throws Exception {
        home();
        d.type("9");
        d.waitForText("自动刷新间隔");
        focusLabelled("每 2 秒自动刷新的页");
        d.press(MidletDriver.FIRE);
        d.waitForText("refresh(2)");
    }

    private int clockRequests() {
        return since("GET /clock.hsml?n=2").size();
    }

    private void waitForClockRequests(int n) {
        d.waitFor(n + " requests of the clock page", () -> clockRequests() >= n);
    }

    /** Drags the page until the item that shows this text is in view, then taps its middle. */
    private void tapOn(String text) throws Exception {
        int height = d.current().getHeight();
        for (int i = 0; i < 10; i++) {
            Object item = find(field(d.current(), "rootContainer"), text);
            if (item == null) throw new AssertionError("no item \"" + text + "\": " + d.describe());
            int x = (Integer) item.getClass().getMethod("getAbsoluteX").invoke(item) + (Integer) field(item, "width") / 2;
            int y = (Integer) item.getClass().getMethod("getAbsoluteY").invoke(item) + (Integer) field(item, "height") / 2;
            int off = y - height / 2;
            if (Math.abs(off) < height / 3) {
                d.tap(x, y);
                return;
            }
            int by = Math.max(-height / 2, Math.min(height / 2, off));
            d.drag(20, height / 2 + by / 2, 20, height / 2 - by / 2);
        }
        throw new AssertionError("cannot bring \"" + text + "\" into view: " + d.describe());
    }

    /** The first component of the page, depth first, whose own text is this one. */
    private static Object find(Object root, String text) {
        for (Object c : components(root)) {
            if (field(c, "text") instanceof String && ((String) field(c, "text")).trim().equals(text)) return c;
        }
        return null;
    }
}
