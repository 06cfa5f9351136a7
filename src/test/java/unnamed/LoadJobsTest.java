package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** Jobs 4 (load a page), 19 (back and history) and 22 (persistence), with the URL and history rules. */
public class LoadJobsTest extends JobTestBase {
    static final String NAV = "网址写法";

    /** Job 4: plain hsml, x-zip-hsml, and the markup behind the chart block of x-fs_hsml and x-kl_hsml. */
    @Test
    public void loadsPlainZippedAndChartFramedPages() throws Exception {
        home();
        int before = gw.requests().size();
        d.type("1");
        d.waitForText("行情列表 第1/"); // x-zip-hsml
        d.command("返回");
        d.waitForText("本机测试网关首页");
        d.type("2");
        d.waitForText("浦发银行（600000）"); // plain
        d.command("分时图");
        d.waitForText("浦发银行 10."); // x-fs_hsml: name and price from the markup after the chart data
        d.command("K线图");
        d.waitForText("浦发银行 日K线"); // x-kl_hsml
        assertEquals(Arrays.asList("GET /market", "GET /quote?c=600000", "GET /fs?c=600000", "GET /kl?c=600000"), since(before));
    }

    /** Job 4, mistakes: a 404, a host that does not answer and an empty body each alert and leave the page; a WML answer is asked for again. */
    @Test
    public void loadProblemsAlertAndKeepThePage() throws Exception {
        nav();
        for (String link : new String[] {"不存在的页面（404）", "连不上的地址", "空内容"}) {
            follow(link);
            d.waitForText(link.equals("空内容") ? "暂时没有内容，请稍后再试" : "当前页面无法打开");
            d.command("确定");
            shows(link);
        }
        gw.waitForRequest("GET /nosuchpage.hsml");
        gw.waitForRequest("GET /empty");
        int before = gw.requests().size();
        follow("WML 回应后自动重发");
        d.waitForText("服务器收到");
        assertEquals(Arrays.asList("GET /wml", "GET /wml"), since(before));
    }

    /** Rule: how Browser resolves relative, ./, ../, /, http:// and hsml:// links. */
    @Test
    public void urlsResolveAgainstThePageTheyAreOn() throws Exception {
        nav();
        int before = gw.requests().size();
        follow("相对网址 rel/a.hsml");
        d.waitForText("本页是 /rel/a.hsml");
        follow("./b.hsml（同一目录）");
        d.waitForText("本页是 /rel/b.hsml");
        back("本页是 /rel/a.hsml");
        follow("b.hsml（同一目录）");
        d.waitForText("本页是 /rel/b.hsml");
        back("本页是 /rel/a.hsml");
        follow("../echo.hsml（上一级）");
        d.waitForText("v = parent");
        back("本页是 /rel/a.hsml");
        back("相对网址 rel/a.hsml");
        follow("以 / 开头 /echo.hsml");
        d.waitForText("v = root");
        back("以 / 开头 /echo.hsml");
        follow("完整网址 http://");
        d.waitForText("v = http");
        back("完整网址 http://");
        follow("hsml:// 网址");
        d.waitForText("v = hsml");
        assertEquals(Arrays.asList("GET /rel/a.hsml", "GET /rel/b.hsml", "GET /rel/b.hsml", "GET /echo.hsml?v=parent",
                "GET /echo.hsml?v=root", "GET /echo.hsml?v=http", "GET /echo.hsml?v=hsml"), since(before));
    }

    /** Job 19: 返回 shows the previous page again without asking the gateway; 取消 during a load drops it. */
    @Test
    public void backRestoresThePreviousPageAndCancelDropsALoad() throws Exception {
        nav();
        int before = gw.requests().size();
        follow("相对网址 rel/a.hsml");
        d.waitForText("本页是 /rel/a.hsml");
        back("相对网址 rel/a.hsml");
        assertEquals(Arrays.asList("GET /rel/a.hsml"), since(before));

        follow("慢速页面（3 秒，载入中可按“取消”）");
        gw.waitForRequest("GET /slow?s=3&v=slow");
        assertTrue(Arrays.asList(d.commands()).contains("取消"));
        d.command("取消");
        assertFalse(Arrays.asList(d.commands()).contains("取消"));
        follow("以 / 开头 /echo.hsml"); // queued behind the slow one, whose answer is dropped
        d.waitForText("v = root");
        back("以 / 开头 /echo.hsml");
        assertFalse(d.screenText().contains("v = slow"));

        // a key opens another screen; 返回, picked in the device's menu with FIRE, brings the list back and runs no row
        back("本机测试网关首页");
        d.type("1");
        d.waitForText("行情列表 第1/");
        d.type("6"); // quick input
        typeInNativeEditor("600036");
        d.waitForScreen("CodeInputForm");
        d.command("确定");
        d.waitForText("（600036）");
        settled();
        before = gw.requests().size();
        menu("返回");
        d.waitForText("行情列表 第1/");
        settled();
        assertEquals(Arrays.asList(), since(before));
    }

    /** Rules: cache="true" pages come back as they were, "false" ones are not kept, "update" ones reload; one cacheid keeps one page. */
    @Test
    public void historyFollowsCacheAndCacheid() throws Exception {
        nav();
        follow("缓存页 cache=true");
        String shown = d.waitForText("cache=true，载入于");
        follow("下一页");
        d.waitForText("v = next");
        int before = gw.requests().size();
        back("cache=true，载入于");
        assertEquals(shown, d.screenText());
        assertEquals("no request", 0, since(before).size());
        back("缓存页 cache=true");

        follow("不缓存页 cache=false");
        d.waitForText("cache=false");
        follow("下一页");
        d.waitForText("v = next");
        back("不缓存页 cache=false"); // the cache=false page was not kept

        follow("返回时重新载入 cache=update");
        d.waitForText("cache=update");
        follow("下一页");
        d.waitForText("v = next");
        before = gw.requests().size();
        back("cache=update");
        assertEquals(Arrays.asList("GET /cache.hsml?c=update"), since(before));
        back("返回时重新载入 cache=update");

        follow("cacheid 相同的页（一）");
        d.waitForText("的第 1 页");
        follow("第二页");
        d.waitForText("的第 2 页");
        follow("再下一页");
        d.waitForText("v = after");
        back("的第 2 页");
        back("cacheid 相同的页（一）"); // page 1 gave way to page 2, which has the same cacheid
    }

    /** Job 22: a page's save tag, #system. values in fields and URLs, all kept in RMS and there again after a restart. */
    @Test
    public void savedSettingsShowInFieldsAndUrlsAndSurviveARestart() throws Exception {
        home();
        d.type("9");
        d.waitForText("自动刷新间隔");
        follow("让服务器下发 save");
        gw.waitForRequest("GET /save.hsml?v=hello");
        d.waitForText("服务器下发了 save");
        follow("回设置页");
        d.waitForText("自动刷新间隔");
        assertEquals("hello", savedField()); // "当前 demo-saved 的值" holds #system.demo-saved
        int before = gw.requests().size();
        follow("把 demo-saved 的值放进网址（#system.）");
        d.waitForText("v = hello");
        back("自动刷新间隔");
        follow("把 demo-saved-file 的值放进网址（mode=file，重启后才有）");
        d.waitForText("服务器收到");
        assertEquals(Arrays.asList("GET /echo.hsml?v=hello", "GET /settings.hsml", "GET /echo.hsml?f="), since(before));
        back("自动刷新间隔");
        follow("退出程序");
        confirmExit();
        Map<String, String> stored = stored();
        assertEquals("hello", stored.get("demo-saved"));
        assertEquals("hello", stored.get("demo-saved-file"));

        d = d.restart();
        d.waitForText("站点列表");
        follow("下一步");
        d.waitForText("本机测试网关首页");
        d.type("9");
        d.waitForText("自动刷新间隔");
        assertEquals("hello", savedField());
        follow("把 demo-saved-file 的值放进网址（mode=file，重启后才有）");
        gw.waitForRequest("GET /echo.hsml?f=hello");
    }

    /** Job 22, mistake: a #system. key that was never saved gives an empty field and an empty URL value. */
    @Test
    public void unsavedSettingIsEmptyInFieldsAndUrls() throws Exception {
        home();
        d.type("9");
        d.waitForText("自动刷新间隔");
        assertEquals("", savedField());
        int before = gw.requests().size();
        follow("把 demo-saved 的值放进网址（#system.）");
        d.waitForText("服务器收到");
        assertEquals(Arrays.asList("GET /echo.hsml?v="), since(before));
    }

    // ------------------------------------------------------------------ helpers

    void nav() throws Exception {
        home();
        d.type("7");
        d.waitForText(NAV);
    }

    /** The text of the settings page's field "当前 demo-saved 的值", the item after the form's button. */
    String savedField() throws Exception {
        focusExactly("让服务器下发 save");
        d.press(MidletDriver.DOWN);
        return focusedText();
    }

    void back(String text) {
        d.command("返回");
        shows(text);
    }

    /** Waits for a text on the screen, or for the focus on the item with this text (a page shown again keeps its focus). */
    void shows(String text) {
        d.waitFor("\"" + text + "\" back on the screen", () -> d.screenText().contains(text) || text.equals(focusedText()));
    }
}
