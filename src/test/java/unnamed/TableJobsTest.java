package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.List;

import org.junit.Test;

import unnamed.MidletDriver.Drawn;

/** Jobs 13-15 and 25: tables, simple tables, tabs, layout and scrolling. */
public class TableJobsTest extends JobTestBase {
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
     * Job 13: gettablerow (查看此行) sends the focused row (the page it opens also holds a table with
     * empty headers and no rows); a cell's onclick runs for the cell under the column cursor. Harmless
     * mistake: RIGHT past the last cell keeps the cursor on it.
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
     * the first), a tap on a tab opens it; a page without an id beside selectedpageid. Harmless
     * mistake: RIGHT on the last tab stays.
     */
    @Test
    public void tabsSwitchByKeysMenuAndTaps() {
        home('5');
        d.waitForText("行情列表");
        settled();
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

    /**
     * Job 25: a long text wrapped into lines within the screen (where it breaks depends on the font), broken
     * text lines, <br> gaps, <hr> rules, numbered <ul> and a <nobr> row.
     */
    @Test
    public void layoutOfLinesBreaksRulesListsAndRows() {
        home('8');
        d.waitForText("会另起一行");
        paint();
        int first = 0, i, width = d.current().getWidth();
        while (!drawn.get(first).s.startsWith("一段较长的文字")) first++;
        StringBuilder whole = new StringBuilder();
        for (i = first; !drawn.get(i).s.equals("文字里的换行"); i++) {
            Drawn t = drawn.get(i);
            assertTrue(t.s + " within the screen", t.x >= 0 && t.x + t.width <= width);
            assertTrue(t.s + " below the line before", i == first || t.y > drawn.get(i - 1).y);
            whole.append(t.s);
        }
        assertTrue("several lines", i - first > 1);
        assertEquals(LONG_TEXT.replace(" ", ""), whole.toString().replace(" ", ""));
        Drawn a = find("文字里的换行"), b = find("会另起一行"), c = find("共三行");
        assertTrue(a.y < b.y && b.y < c.y);
        assertTrue("a <br>", drawn.get(drawn.indexOf(c) + 1).y - c.y >= 16 + 10); // to the next text's first line
        d.press(MidletDriver.DOWN, MidletDriver.DOWN);
        d.waitForText("编号列表（从 5 开始）：");
        Drawn after = find("下面是 3 像素粗的分隔线："), before = drawn.get(drawn.indexOf(after) - 1);
        assertTrue(before.s, "上面是默认高度的空行，下面是 30 像素的空行：".endsWith(before.s)); // that text's last line
        assertTrue("a 30-pixel <br>", after.y - before.y >= 16 + 30);
        assertEquals(1, ruleRows(before.y + 16, after.y));
        assertEquals(3, ruleRows(after.y + 16, find("编号列表（从 5 开始）：").y));
        d.press(MidletDriver.DOWN, MidletDriver.DOWN, MidletDriver.DOWN);
        d.waitForText("2.第二条");
        List<String> l = lines();
        assertTrue(l.toString(), l.containsAll(java.util.Arrays.asList("5.第一条", "6.第二条", "7.第三条", "1.从 1 开始的列表", "2.第二条")));
        Drawn left = find("左边文字"), link = find("中间链接"), right = find("右边文字");
        assertTrue(left.y == link.y && link.y == right.y && left.x < link.x && link.x < right.x);

        // DOWN past the link scrolls the text below it into view before the footer link takes the focus
        focusExactly("中间链接");
        java.util.Set<String> shown = new java.util.HashSet<String>();
        for (int n = 0; n < 40 && !focusedText().equals("页尾的链接：回首页"); n++) {
            d.press(MidletDriver.DOWN);
            paint();
            for (Drawn t : drawn) if (t.shown) shown.add(t.s);
        }
        for (int n = 1; n <= 20; n++) assertTrue(n + " shown on the way down", shown.contains(String.format("第 %02d 行", n)));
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

    static final String LONG_TEXT = "一段较长的文字会按屏幕宽度自动折行。这一段故意写得很长，用来看折行的效果：中文按字折行，English words are wrapped at the width too.";

    /** Starts the MIDlet (clean statics), passes the site page and presses the home page's key for a section. */
    private void home(char key) {
        home();
        d.press(key);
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
