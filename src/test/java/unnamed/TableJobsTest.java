package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/** Jobs 13-15 and 25: tables, simple tables, tabs, layout and scrolling. */
public class TableJobsTest {
    private static final String P = "com.wellebex.me.midlet.Parser";
    private static Gateway gw;
    private MidletDriver d;
    private int seen;

    @BeforeClass
    public static void up() throws Exception {
        gw = Gateway.start();
    }

    @AfterClass
    public static void down() {
        gw.stop();
    }

    @After
    public void stop() {
        if (d != null) d.stop();
    }

    /** Job 13: DOWN/UP move the row cursor; past the last row downpage, before the first uppage; FIRE runs the row's onclick. */
    @Test
    public void tableCursorPagesAndRunsRowOnclick() {
        home('1');
        d.waitForText("行情列表 第1/2页");
        d.press(MidletDriver.DOWN, MidletDriver.DOWN, MidletDriver.DOWN); // the last of four rows
        d.press(MidletDriver.DOWN);
        next("GET /market?p=2");
        d.waitForText("行情列表 第2/2页");
        d.press(MidletDriver.UP); // first row already
        next("GET /market?p=1");
        d.waitForText("行情列表 第1/2页");
        d.press(MidletDriver.DOWN, MidletDriver.FIRE);
        assertEquals("GET /quote?c=600036", next("GET /quote"));
    }

    /**
     * Job 13: gettablerow (查看此行) sends the focused row; a cell's onclick runs for the cell under
     * the column cursor. Harmless mistake: RIGHT past the last cell keeps the cursor on it.
     */
    @Test
    public void gettablerowSendsTheRowAndCellOnclickRuns() throws Exception {
        home('1');
        d.waitForText("行情列表 第1/2页");
        d.press(MidletDriver.DOWN);
        d.command("查看此行");
        String sent = URLDecoder.decode(next("GET /sel.hsml"), "UTF-8");
        assertTrue(sent, sent.endsWith("?d=code:600036;name:招商银行;price:34.46;pct:+3.86%;num:1;"));
        d.waitForText("代码 600036，名称 招商银行");
        focus("TableItem");
        d.press(MidletDriver.RIGHT, MidletDriver.RIGHT, MidletDriver.FIRE);
        assertEquals("GET /echo.hsml?cell=b", next("GET /echo"));
    }

    /** Job 14: a label/value grid; RIGHT pages a table wider than the screen. Harmless mistake: RIGHT at its end stays. */
    @Test
    public void simpleTableGridAndWideTablePaging() {
        home('2');
        d.waitForText("浦发银行（600000）");
        Drawn label = find("现价"), value = find("10.88");
        assertEquals(label.y, value.y);
        assertTrue(value.x > label.x);
        d.command("历史行情");
        d.waitForText("最近十个交易日");
        focus("TableView");
        assertTrue(find("日期").shown);
        assertFalse(find("涨跌幅").shown);
        d.press(MidletDriver.RIGHT);
        d.waitFor("the right-hand columns", () -> find("涨跌幅").shown);
        assertFalse(find("日期").shown);
        d.press(MidletDriver.RIGHT);
        assertTrue(find("涨跌幅").shown);
    }

    /**
     * Job 15: RIGHT switches tabs (a page's action runs), 切换 goes on to the next (from the last to
     * the first), a tap on a tab opens it. Harmless mistake: RIGHT on the last tab stays.
     */
    @Test
    public void tabsSwitchByKeysMenuAndTaps() {
        home('5');
        d.waitForText("行情列表");
        d.press(MidletDriver.RIGHT);
        alert("切换到资讯页");
        d.waitForText("资讯一");
        d.press(MidletDriver.RIGHT);
        d.waitForText("关键字");
        d.press(MidletDriver.RIGHT); // the last tab already
        d.command("切换");
        d.waitForText("行情列表");
        Drawn tab = find("资讯");
        d.tap(tab.x + 4, tab.y + 6);
        alert("切换到资讯页");
        d.waitForText("资讯一");
    }

    /** Job 25: wrapped and broken text lines, <br> gaps, <hr> rules, numbered <ul> and a <nobr> row. */
    @Test
    public void layoutOfLinesBreaksRulesListsAndRows() {
        home('8');
        d.waitForText("会另起一行");
        assertTrue(find("一段较长的文字会按屏幕宽度自动折行。").y < find("这一段故意写得很长，用来看折行的效果").y);
        Drawn a = find("文字里的换行"), b = find("会另起一行"), c = find("共三行");
        assertTrue(a.y < b.y && b.y < c.y);
        assertTrue("a <br>", find("上面是默认高度的空行，下面是 30 像素").y - c.y >= 16 + 10);
        d.press(MidletDriver.DOWN, MidletDriver.DOWN);
        d.waitForText("编号列表（从 5 开始）：");
        Drawn before = find("的空行："), after = find("下面是 3 像素粗的分隔线：");
        assertTrue("a 30-pixel <br>", after.y - before.y >= 16 + 30);
        assertEquals(1, ruleRows(before.y + 16, after.y));
        assertEquals(3, ruleRows(after.y + 16, find("编号列表（从 5 开始）：").y));
        d.press(MidletDriver.DOWN, MidletDriver.DOWN, MidletDriver.DOWN);
        d.waitForText("2.第二条");
        List<String> l = lines();
        assertTrue(l.toString(), l.containsAll(java.util.Arrays.asList("5.第一条", "6.第二条", "7.第三条", "1.从 1 开始的列表", "2.第二条")));
        Drawn left = find("左边文字"), link = find("中间链接"), right = find("右边文字");
        assertTrue(left.y == link.y && link.y == right.y && left.x < link.x && link.x < right.x);
    }

    /**
     * Job 25: DOWN scrolls and the scroll bar's thumb follows; a drag moves the page by its length;
     * a tap opens a link. Harmless mistake: dragging down at the top leaves the page where it is.
     */
    @Test
    public void scrollingDragsAndTaps() {
        home('8');
        d.waitForText("会另起一行");
        int top = find("会另起一行").y, thumb = thumbTop();
        d.drag(60, 60, 60, 140);
        assertEquals(top, find("会另起一行").y);
        d.press(MidletDriver.DOWN, MidletDriver.DOWN, MidletDriver.DOWN);
        d.waitFor("the page to scroll", () -> find("编号列表（从 5 开始）：").shown);
        assertTrue(thumbTop() > thumb);
        int y = find("编号列表（从 5 开始）：").y;
        d.drag(60, 140, 60, 40);
        assertEquals(y - 100, find("编号列表（从 5 开始）：").y);
        Drawn link = find("中间链接");
        d.tap(link.x + 10, link.y + 8);
        assertEquals("GET /echo.hsml?v=nobr", next("GET /echo"));
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the MIDlet (clean statics), passes the site page and presses the home page's key for a section. */
    private void home(char key) {
        seen = gw.requests().size();
        d = MidletDriver.start(P, new MemoryRecordStoreManager(), true);
        d.waitForText("下一步");
        focus("下一步");
        d.press(MidletDriver.FIRE);
        d.waitForText("本机测试网关首页");
        d.press(key);
    }

    /** Waits for the alert showing the message and closes it with 确定 (it also closes itself after 3 s). */
    private void alert(String message) {
        d.waitForText(message);
        try {
            d.command("确定");
        } catch (AssertionError e) {
            if (d.current().getClass().getSimpleName().equals("BackScreen")) throw e;
        }
        d.waitFor("the alert to close", () -> !d.current().getClass().getSimpleName().equals("BackScreen"));
    }

    /** Waits for the first request line since the last one returned that starts with the prefix, and returns it. */
    private String next(String prefix) {
        String[] found = new String[1];
        d.waitFor("a request " + prefix, () -> {
            List<String> all = gw.requests();
            for (int i = seen; i < all.size(); i++) {
                if (all.get(i).startsWith(prefix)) {
                    seen = i + 1;
                    found[0] = all.get(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Presses DOWN until the focused item shows the fragment (or is of the class so named). */
    private void focus(String fragment) {
        for (int i = 0; i < 30 && !focusedText().contains(fragment); i++) d.press(MidletDriver.DOWN);
        assertTrue(focusedText(), focusedText().contains(fragment));
    }

    /** The text of the innermost focused item, or its class name when it has none ("" off the program's screens). */
    private String focusedText() {
        Object c = field(d.current(), "rootContainer");
        if (c == null) return "";
        try {
            for (Object i; (i = field(c, "focusedIndex")) != null && (Integer) i >= 0; ) {
                c = c.getClass().getMethod("getChild", int.class).invoke(c, i);
            }
            try {
                Object text = c.getClass().getMethod("getText").invoke(c);
                return text == null ? "" : (String) text;
            } catch (NoSuchMethodException e) {
                return c.getClass().getSimpleName();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of the program's object by name (declared in its class or a superclass), or null. */
    private static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    // --- what the screen draws: strings with their place and whether they fall inside the clip, and the picture

    /** A string the screen drew at (x, y); shown when that point lies inside the clip then in force. */
    private static final class Drawn {
        final String s;
        final int x, y;
        final boolean shown;

        Drawn(String s, int x, int y, boolean shown) {
            this.s = s;
            this.x = x;
            this.y = y;
            this.shown = shown;
        }
    }

    private BufferedImage image;
    private List<Drawn> drawn;

    /** Paints the current screen once (on the event thread) and keeps its strings and picture. */
    private void paint() {
        Displayable s = d.current();
        J2SEMutableImage img = new J2SEMutableImage(s.getWidth(), s.getHeight());
        List<Drawn> out = new ArrayList<Drawn>();
        java.awt.Graphics2D g2 = ((BufferedImage) img.getImage()).createGraphics();
        g2.setClip(0, 0, s.getWidth(), s.getHeight());
        J2SEDisplayGraphics g = new J2SEDisplayGraphics(g2, img) {
            public void drawString(String str, int x, int y, int anchor) {
                int px = (anchor & Graphics.RIGHT) != 0 ? x - 1 : x, py = (anchor & Graphics.BOTTOM) != 0 ? y - 1 : y;
                boolean in = px >= getClipX() && px < getClipX() + getClipWidth() && py >= getClipY() && py < getClipY() + getClipHeight();
                out.add(new Drawn(str, x + getTranslateX(), y + getTranslateY(), in));
                super.drawString(str, x, y, anchor);
            }
        };
        CountDownLatch done = new CountDownLatch(1);
        d.display().callSerially(() -> {
            try {
                MIDletBridge.getMIDletAccess(d.midlet).getDisplayAccess().paint(g);
            } finally {
                done.countDown();
            }
        });
        try {
            assertTrue("paint", done.await(MidletDriver.timeout, TimeUnit.MILLISECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        image = (BufferedImage) img.getImage();
        drawn = out;
    }

    private List<String> lines() {
        paint();
        List<String> l = new ArrayList<String>();
        for (Drawn t : drawn) l.add(t.s);
        return l;
    }

    private Drawn find(String s) {
        paint();
        for (Drawn t : drawn) if (t.s.equals(s)) return t;
        throw new AssertionError("\"" + s + "\" is not drawn: " + lines());
    }

    /** Rows between y0 and y1 (of the last paint) drawn across most of the width in one colour other than the background. */
    private int ruleRows(int y0, int y1) {
        int background = image.getRGB(1, y0), rows = 0;
        for (int y = y0; y < y1; y++) {
            int colour = image.getRGB(10, y), same = 0;
            for (int x = 10; x < 150; x++) if (image.getRGB(x, y) == colour) same++;
            if (colour != background && same == 140) rows++;
        }
        return rows;
    }

    /** The top of the scroll bar's thumb: the first white pixel along the screen's right edge. */
    private int thumbTop() {
        paint();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = image.getWidth() - 6; x < image.getWidth(); x++) if ((image.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) return y;
        }
        throw new AssertionError("no scroll bar");
    }
}
