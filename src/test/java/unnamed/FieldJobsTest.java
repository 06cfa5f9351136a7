package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import unnamed.MidletDriver.Drawn;

/** Jobs 9-12 on the stand-in's fields page: text input, choice groups, combobox, grid menu. */
public class FieldJobsTest extends JobTestBase {
    /** Colour of the chosen row of a grid menu (OptionList). */
    private static final int CHOSEN = 0x96D7FF;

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

    /**
     * Job 9: each tap of a letter, half a second apart, restarts its one-second window: 5 5 5 gives l.
     * The second letter runs the window's thread a second time, when the JIT has compiled it.
     */
    @Test
    public void multiTapAtAnOrdinaryPaceKeepsOneLetter() throws InterruptedException {
        fields();
        d.press('#', '#'); // abc
        for (char c : "555 444 ".toCharArray()) {
            if (c == ' ') Thread.sleep(1000); else d.press(c);
            Thread.sleep(500);
        }
        waitForFocused("li");
    }

    /** Job 9: 编辑 opens the native editor (确定 keeps, 取消 drops); 删除 and 清空 on the item menu. */
    @Test
    public void nativeEditorAndItemMenu() {
        fields();
        d.command("编辑");
        Form form = (Form) d.waitForScreen("Form");
        assertEquals("多击输入（abc）", form.getTitle());
        typeInNativeEditor("hello");
        waitForFocused("hello");
        d.command("删除");
        waitForFocused("hell");
        d.command("清空");
        waitForFocused("");
        assertFalse(Arrays.asList(d.commands()).contains("删除"));
        d.command("编辑");
        nativeEditor().setString("dropped");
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
        assertEquals("secre", nativeEditor().getString());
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
        assertEquals("abc12", nativeEditor().getString());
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

        d.press(MidletDriver.UP); // over the text above, already in view, to the radio group's last choice
        waitForFocused("蓝");
        focus("绿", MidletDriver.UP);
        d.press(MidletDriver.FIRE);
        d.waitForText("val = green");
        assertEquals(Arrays.asList("GET /echo.hsml?src=radio&val=green"), since("GET /echo"));
    }

    /**
     * Job 11: RIGHT and the arrow taps step the options, each change runs onchange; harmless: RIGHT at the last does nothing.
     * The page's last combobox has a value but no options: it is built all the same, showing its prompt.
     */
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
        Object last = components(field(d.current(), "rootContainer")).stream().reduce((a, b) -> b).get();
        assertEquals("请选择", field(last, "text"));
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
        home();
        d.press('4');
        d.waitForText("多击输入");
    }

    private void waitForFocused(String text) {
        d.waitFor("the focused item showing \"" + text + "\" (now \"" + focusedText() + "\")", () -> text.equals(focusedText()));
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
