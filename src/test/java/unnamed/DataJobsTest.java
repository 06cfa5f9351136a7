package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Jobs 23 (watchlists), 24 (charts) and 26 (session and paging helpers), run through the MIDlet against the stand-in. */
public class DataJobsTest extends JobTestBase {
    /** Job 23: <add stock> adds to the current group (once: adding it again changes nothing), /my lists the group, <stockcode> offers 添加自选/删除自选. */
    @Test
    public void addAndStockcodeMenu() throws Exception {
        home();
        watchlists();
        select("添加 600036");
        d.waitForText("已把 600036");
        assertEquals("GET /my?codes=600000,000001,600036,", myList("查看我的自选"));
        assertTrue(d.screenText().contains("招商银行"));

        back();
        select("添加 600036"); // already in the list: nothing changes
        d.waitForText("已把 600036");
        assertEquals("GET /my?codes=600000,000001,600036,", myList("查看我的自选"));

        back();
        select("个股页的");
        d.waitForText("万科A（000002）");
        d.command("添加自选"); // not in the list: the addaction
        d.waitForText("已把 000002");
        assertEquals("GET /my?codes=600000,000001,600036,000002,", myList("查看我的自选"));
        back(); // the add and /my pages are not kept (cache false): the quote page as it was
        back();
        select("个股页的");
        next("GET /quote?c=000002");
        d.waitFor("the menu", () -> Arrays.asList(d.commands()).contains("删除自选"));
        d.command("删除自选"); // now in the list: the delaction ds(stock,000002)|alert(...)
        d.waitForText("已从自选删除");
        d.command("确定");
        d.waitForText("万科A（000002）");
        back();
        assertEquals("GET /my?codes=600000,000001,600036,", myList("查看当前分组"));
    }

    /** Job 23: <autodown> replaces the group, dl removes the focused row, da + localdelstock removes the checked codes. */
    @Test
    public void autodownAndDeletes() throws Exception {
        home();
        watchlists();
        select("服务器下发");
        d.waitForText("服务器把当前分组");
        assertEquals("GET /my?codes=600000,601318,", myList("查看我的自选"));

        d.command("删除选中的股 dl"); // the first row, 600000
        String shown = d.screenText();
        assertFalse(shown, shown.contains("浦发银行"));
        assertTrue(shown, shown.contains("中国平安"));
        d.command("自选股首页");
        watchlists();
        select("添加 600036");
        d.waitForText("已把 600036");
        assertEquals("GET /my?codes=601318,600036,", myList("查看我的自选"));

        d.command("批量删除 da"); // a page of check boxes
        d.waitFor("the check boxes", () -> Arrays.asList(d.commands()).contains("全部标记"));
        d.press(MidletDriver.FIRE); // checks the first box, 601318
        d.command("删除");
        d.waitForText("是否删除?");
        d.command("确定"); // localdelstock(stock)
        d.waitFor("the check boxes", () -> Arrays.asList(d.commands()).contains("全部标记"));
        back();
        assertEquals("GET /my?codes=600036,", myList("查看当前分组"));
    }

    /** Job 23: ss switches the group; each group keeps its own codes, and on exit both are stored in RMS. */
    @Test
    public void groupsAndStoredCodes() throws Exception {
        home();
        watchlists();
        d.press(MidletDriver.RIGHT); // the group picker: 分组二 (g2)
        select("切换到所选分组");
        assertEquals("GET /my?codes=", next("GET /my?"));
        d.waitForText("当前分组没有自选股");
        d.command("自选股首页");
        watchlists();
        select("添加 600519");
        d.waitForText("已把 600519");
        assertEquals("GET /my?codes=600519,", myList("查看我的自选"));
        assertTrue(d.screenText().contains("贵州茅台"));

        d.command("自选股首页"); // a new page: its picker shows 默认分组 again
        watchlists();
        select("切换到所选分组");
        assertEquals("GET /my?codes=600000,000001,", next("GET /my?"));
        d.waitForText("平安银行");

        exitProgram();
        String stored = stored().get("sys-stockcode");
        assertTrue(stored, stored.contains("g2:600519,;"));
        assertTrue(stored, stored.contains("defaul:600000,000001,;"));
    }

    /** Job 23: sm puts the form's values, the button id and codechange into the URL; a code not 6 long sends nothing. */
    @Test
    public void specialSubmit() throws Exception {
        home();
        watchlists();
        select("特殊提交");
        d.waitForText("买入（sm）");
        select("买入");
        assertEquals("GET /echo.hsml?a=600000&b=100&c=10.52&f=buy&g=0", next("GET /echo.hsml"));
        d.waitForText("f = buy");
        back();
        seek("600000"); // the code field
        edit("60000");
        select("买入"); // five digits: nothing is sent
        seek("60000");
        edit("600007");
        select("买入");
        assertEquals("GET /echo.hsml?a=600007&b=100&c=10.52&f=buy&g=1", next("GET /echo.hsml"));
    }

    /** Job 24: the time-share chart (StockScreen) and the K-line chart (KLineScreen) show scales and dates from the stand-in's data; a K-line response with no days draws an empty frame. */
    @Test
    public void charts() throws Exception {
        Map<String, int[]> s = stockData("600000");
        int lastClose = s.get("stock")[0];
        int span = 0;
        for (int p : s.get("min")) span = Math.max(span, Math.abs(p - lastClose));
        int maxVolume = Arrays.stream(s.get("vol")).max().getAsInt();

        home();
        d.press('2');
        d.waitForText("浦发银行（600000）");
        d.command("分时图");
        d.waitForText("09:30");
        String fs = d.screenText();
        for (String label : new String[] {price(lastClose + span), price(lastClose), price(lastClose - span), "13:00", "15:00",
                volume(maxVolume), volume(maxVolume / 2)}) {
            assertTrue(label + " in " + fs, fs.contains(label + "\n"));
        }
        assertTrue("price and average lines", has(d.screenshot(), 0xFFFFFF) && has(d.screenshot(), 0xFFFF00));

        d.command("K线图");
        d.waitForText("日K线");
        int[] days = s.get("day"); // date, open, high, low, close, volume per day
        int high = 0, low = Integer.MAX_VALUE, most = 0;
        for (int i = 0; i < days.length; i += 6) {
            high = Math.max(high, days[i + 2]);
            low = Math.min(low, days[i + 3]);
            most = Math.max(most, days[i + 5]);
        }
        String kl = d.screenText();
        for (String label : new String[] {price(high), price(low), String.valueOf(days[0]), String.valueOf(days[days.length - 6]), volume(most)}) {
            assertTrue(label + " in " + kl, kl.contains(label + "\n"));
        }
        assertTrue("rising and falling candles", has(d.screenshot(), 0xFF3030) && has(d.screenshot(), 0x00C000));

        d.command("无数据的K线");
        next("GET /kl?c=600000&days=0");
        String top = price(high);
        d.waitFor("the empty K-line page", () -> !d.screenText().contains(top));
        kl = d.screenText();
        assertTrue(kl, kl.contains("日K线"));
        assertFalse(kl, kl.contains(String.valueOf(days[0])));
        assertFalse("no candles", has(d.screenshot(), 0xFF3030) || has(d.screenshot(), 0x00C000));
    }

    /** Job 26: <session> adds ;sid=... to later URLs of its host only, <param> replaces names in URLs, <redirect> opens its url, pagebase sets the host. */
    @Test
    public void sessionParamRedirectPagebase() throws Exception {
        home();
        d.press('7');
        d.waitForText("网址写法");
        select("建立会话 session");
        Matcher m = Pattern.compile("sid=(S\\d+)").matcher(d.waitForText("已建立会话"));
        assertTrue(m.find());
        String sid = ";sid=" + m.group(1);
        select("检查会话");
        assertEquals("GET /echo.hsml" + sid + "?v=session", next("GET /echo.hsml"));
        d.waitForText("v = session");
        back();
        back();

        select("参数替换 param");
        assertEquals("GET /param.hsml" + sid, next("GET /param.hsml"));
        d.waitForText("本页的 param");
        select("打开 /echo");
        assertEquals("GET /echo.hsml" + sid + "?page=7&user=demo", next("GET /echo.hsml"));
        d.waitForText("page = 7");
        back();
        back();

        select("重定向 redirect");
        assertEquals("GET /redir.hsml" + sid, next("GET /redir.hsml"));
        assertEquals("GET /echo.hsml" + sid + "?v=redirected", next("GET /echo.hsml"));
        d.waitForText("v = redirected");
        back();

        select("页面基址 pagebase");
        d.waitForText("本页的 pagebase");
        select("/echo.hsml?v=pagebase");
        assertEquals("GET /echo.hsml?v=pagebase", next("GET /echo.hsml")); // another host: no session
        d.waitForText("主机：localhost:8080");
    }

    // ------------------------------------------------------------------ helpers

    /** 返回, then waits for the previous page to show. */
    private void back() {
        Object page = d.current();
        d.command("返回");
        d.waitFor("the previous page", () -> d.current() != page);
    }

    /** Types the value into the focused field through its native editor (编辑, then 确定). */
    private void edit(String value) {
        d.command("编辑");
        typeInNativeEditor(value);
        d.waitFor("the field", () -> value.equals(focusedText()));
    }

    /** Leaves through 返回 to the home page, then 退出 and its confirm. */
    private void exitProgram() {
        for (int i = 0; i < 10 && !Arrays.asList(d.commands()).contains("退出"); i++) back();
        exitThroughTheProgram();
    }

    /** Moves the focus (down, else up) onto the item that shows the fragment. */
    private void seek(String fragment) {
        moveFocus("\"" + fragment + "\"", 30, 60, () -> focusedText().contains(fragment));
    }

    /** Focuses the item that shows the fragment and presses FIRE. */
    private void select(String fragment) {
        seek(fragment);
        d.press(MidletDriver.FIRE);
    }

    /** Opens 0 自选股 on the home page, or waits for it after 自选股首页. */
    private void watchlists() {
        if (d.screenText().contains("本机测试网关首页")) d.press('0');
        d.waitForText("自选股按分组");
    }

    /** Opens the group's list through the link that shows the fragment; returns the request the stand-in received. */
    private String myList(String link) {
        select(link);
        String request = next("GET /my?");
        d.waitForText("选中一行后");
        return request;
    }

    /** stubs/data/stocks.txt lines of one code, by kind (stock: last close; min, vol; day: 6 numbers a day). */
    private static Map<String, int[]> stockData(String code) throws Exception {
        Map<String, int[]> m = new HashMap<String, int[]>();
        for (String line : Files.readAllLines(Paths.get("stubs/data/stocks.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (f.length < 3 || !f[1].equals(code)) continue;
            String numbers = f[0].equals("stock") ? f[3] : f[0].equals("day") ? String.join(",", Arrays.copyOfRange(f, 2, 8)) : f[2];
            int[] add = Arrays.stream(numbers.split(",")).mapToInt(Integer::parseInt).toArray();
            int[] old = m.getOrDefault(f[0], new int[0]);
            int[] all = Arrays.copyOf(old, old.length + add.length);
            System.arraycopy(add, 0, all, old.length, add.length);
            m.put(f[0], all);
        }
        return m;
    }

    private static String price(int cents) {
        return String.format("%d.%02d", cents / 100, cents % 100);
    }

    /** A volume in lots as the charts label it: below 10000 as is, else in 万 with one decimal. */
    private static String volume(int lots) {
        return lots < 10000 ? String.valueOf(lots) : lots / 10000 + "." + lots % 10000 / 1000 + "万";
    }

    private static boolean has(BufferedImage image, int rgb) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == rgb) return true;
            }
        }
        return false;
    }
}
