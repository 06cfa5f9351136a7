package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/** Jobs 9-12 on the stand-in's fields page: text input, choice groups, combobox, grid menu. */
public class FieldJobsTest {
    private static final String P = "com.wellebex.me.midlet.Parser";
    /** Colour of the chosen row of a grid menu (OptionList). */
    private static final int CHOSEN = 0x96D7FF;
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

    /** Job 9: # steps the mode Nat. → 123 → abc → ABC, and the keys type digits or multi-tap letters. */
    @Test
    public void multiTapWithHashSwitchingModes() {
        fields(); // 多击输入（abc） has the focus
        d.press('#'); // 123
        d.type("7");
        d.press('#'); // abc
        d.type("22"); // a, then b
        d.type("3"); // another key: a new letter
        d.press('#'); // ABC
        d.type("44");
        waitForFocused("7bdH");
        assertTrue(lines().contains("ABC"));
        d.press('#');
        d.waitFor("the mode Nat.", () -> !lines().contains("ABC"));
    }

    /** Job 9: 编辑 opens the native editor (确定 keeps, 取消 drops); 删除 and 清空 on the item menu. */
    @Test
    public void nativeEditorAndItemMenu() {
        fields();
        d.command("编辑");
        Form form = (Form) d.waitForScreen("Form");
        assertEquals("多击输入（abc）", form.getTitle());
        ((TextField) form.get(0)).setString("hello");
        d.command("确定");
        waitForFocused("hello");
        d.command("删除");
        waitForFocused("hell");
        d.command("清空");
        waitForFocused("");
        assertFalse(Arrays.asList(d.commands()).contains("删除"));
        d.command("编辑");
        ((TextField) ((Form) d.waitForScreen("Form")).get(0)).setString("dropped");
        d.command("取消");
        d.waitForScreen("ItemScreen");
        assertEquals("", focusedText());
    }

    /** Job 9: a password shows as *; 删除 takes its last real character, as the native editor then shows. */
    @Test
    public void passwordShowsStarsAndDeleteKeepsItsCharacters() {
        fields();
        focus("******");
        assertFalse(lines().contains("secret"));
        d.command("删除");
        waitForFocused("*****");
        d.command("编辑");
        assertEquals("secre", ((TextField) ((Form) d.waitForScreen("Form")).get(0)).getString());
    }

    /** Job 9, harmless mistake: typing past maxsize (5) keeps the first five characters. */
    @Test
    public void typingPastMaxsizeStopsAtTheLimit() {
        fields();
        focus("abc");
        d.press('#'); // 123
        d.type("1234");
        waitForFocused("abc12");
        d.type("###"); // back to Nat., where 编辑 opens the native editor
        d.command("编辑");
        assertEquals("abc12", ((TextField) ((Form) d.waitForScreen("Form")).get(0)).getString());
    }

    /**
     * Job 10: the preset radio looks marked; choosing another opens its onchange with the value put
     * in. Check boxes mark and unmark, one (running onchange) or all. Harmless mistake: choosing the
     * radio already chosen runs nothing.
     */
    @Test
    public void choiceGroupsMarkAndRunOnchange() {
        fields();
        focus("红");
        paint();
        assertTrue("the preset 红 looks marked", markerWhite("红") < markerWhite("绿"));
        d.press(MidletDriver.FIRE); // already chosen

        focus("股票");
        paint();
        int unmarked = markerWhite("股票");
        d.press(MidletDriver.FIRE);
        alert("多选已改变");
        paint();
        assertTrue(markerWhite("股票") < unmarked);
        assertEquals(unmarked, markerWhite("基金"));
        d.command("全部标记");
        paint();
        for (String c : new String[] {"股票", "基金", "债券"}) assertTrue(c, markerWhite(c) < unmarked);
        d.command("全部取消");
        paint();
        for (String c : new String[] {"股票", "基金", "债券"}) assertEquals(c, unmarked, markerWhite(c));

        focus("绿", MidletDriver.UP);
        d.press(MidletDriver.FIRE);
        d.waitForText("val = green");
        assertEquals(Arrays.asList("GET /echo.hsml?src=radio&val=green"), since("GET /echo"));
    }

    /** Job 11: RIGHT and the arrow taps step the options, each change runs onchange; harmless: RIGHT at the last does nothing. */
    @Test
    public void comboboxStepsOptions() {
        fields();
        focus("日线");
        d.press(MidletDriver.RIGHT);
        alert("下拉框已改变");
        waitForFocused("周线");
        int y = find("周线").y + 8, w = d.current().getWidth();
        d.tap(w - 10, y); // the right arrow
        alert("下拉框已改变");
        waitForFocused("月线");
        d.press(MidletDriver.RIGHT); // the last option already
        d.tap(w - 20, y); // the left arrow: the only change, the only alert
        alert("下拉框已改变");
        waitForFocused("周线");
    }

    /** Job 12: UP/DOWN wrap round the grid menu; FIRE runs the chosen option's action; harmless: an option with no action runs nothing. */
    @Test
    public void gridMenuWrapsAndRunsTheChosenOption() {
        fields();
        focus("OptionList");
        assertEquals("提示二", chosen()); // defsel="1"
        d.press(MidletDriver.DOWN, MidletDriver.DOWN);
        d.waitFor("the option without action", () -> "空项（没有动作）".equals(chosen()));
        d.press(MidletDriver.FIRE);
        d.press(MidletDriver.DOWN);
        d.waitFor("the wrap to the first option", () -> "提示一".equals(chosen()));
        assertTrue(d.current().getClass().getSimpleName().equals("ItemScreen"));
        d.press(MidletDriver.FIRE);
        alert("第一项");
        d.press(MidletDriver.UP);
        d.waitFor("the wrap to the last option", () -> "空项（没有动作）".equals(chosen()));
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the MIDlet (clean statics), passes the site page and opens 4 输入控件 from the home page. */
    private void fields() {
        seen = gw.requests().size();
        d = MidletDriver.start(P, new MemoryRecordStoreManager(), true);
        d.waitForText("下一步");
        focus("下一步");
        d.press(MidletDriver.FIRE);
        d.waitForText("本机测试网关首页");
        d.press('4');
        d.waitForText("多击输入");
    }

    /** Waits for the alert showing the message and closes it with 确定 (it also closes itself after 3 s). */
    private void alert(String message) {
        d.waitForText(message);
        try {
            d.command("确定");
        } catch (AssertionError e) {
            if (d.current().getClass().getSimpleName().equals("BackScreen")) throw e;
        }
        d.waitForScreen("ItemScreen");
    }

    /** The request lines since the MIDlet started that begin with the prefix. */
    private List<String> since(String prefix) {
        List<String> all = gw.requests(), out = new ArrayList<String>();
        for (String line : all.subList(seen, all.size())) if (line.startsWith(prefix)) out.add(line);
        return out;
    }

    private void waitForFocused(String text) {
        d.waitFor("the focused item showing \"" + text + "\" (now \"" + focusedText() + "\")", () -> text.equals(focusedText()));
    }

    /** Presses DOWN until the focused item shows the fragment. */
    private void focus(String fragment) {
        focus(fragment, MidletDriver.DOWN);
    }

    /** Presses the key (DOWN or UP) until the focused item shows the fragment. */
    private void focus(String fragment, int key) {
        for (int i = 0; i < 30 && !focusedText().contains(fragment); i++) d.press(key);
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

    // --- what the screen draws: strings with their place and colour, and the picture

    /** A string the screen drew, at (x, y) with its anchor, in the colour. */
    private static final class Drawn {
        final String s;
        final int x, y, color;

        Drawn(String s, int x, int y, int color) {
            this.s = s;
            this.x = x;
            this.y = y;
            this.color = color;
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
                out.add(new Drawn(str, x + getTranslateX(), y + getTranslateY(), getColor()));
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

    /** White pixels of the marker left of a choice's caption (of the last paint): a dot or a cross darkens it. */
    private int markerWhite(String caption) {
        Drawn t = null;
        for (Drawn x : drawn) if (x.s.equals(caption)) t = x;
        assertTrue(caption + " is drawn", t != null);
        int n = 0;
        for (int x = Math.max(0, t.x - 16); x < t.x; x++) {
            for (int y = t.y; y < t.y + 16 && y < image.getHeight(); y++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) n++;
            }
        }
        return n;
    }

    /** The grid menu's option drawn in the chosen colour. */
    private String chosen() {
        paint();
        for (Drawn t : drawn) if ((t.color & 0xFFFFFF) == CHOSEN && (t.s.startsWith("提示") || t.s.startsWith("回首页") || t.s.startsWith("空项"))) return t.s;
        return null;
    }
}
