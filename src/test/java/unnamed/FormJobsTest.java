package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Jobs 8 (forms) and 16 (quick input), and HttpRequest's POST framing and encrypted fields. */
public class FormJobsTest extends JobTestBase {
    /** A MIDlet still running after a test ends through Parser.exit(), so its refresh timer and network thread stop too. */
    @Override
    boolean endsThroughExit() {
        return true;
    }

    /** Job 8: submit(id) of a GET form sends its fields in the query; reset(id) empties its text fields. */
    @Test
    public void getFormSendsItsFieldsAndResetEmptiesThem() throws Exception {
        openForms();
        d.command("提交 GET 表单");
        String line = gw.waitForRequest("GET /formresult.hsml?");
        assertTrue(line, line.startsWith("GET /formresult.hsml?user=%E5%BC%A0%E4%B8%89&sex=m&likes=read%2Csport"));
        assertTrue(line, line.endsWith("&city=sh")); // the empty qty is left out
        d.waitForText("用户名：张三");
        d.command("返回");
        focusLabelled("清空文字");
        d.press(MidletDriver.FIRE);
        d.command("提交 GET 表单");
        d.waitForText("用户名：（未填）");
    }

    /** Job 8, mistake: a form whose nonull field is empty sends nothing. */
    @Test
    public void emptyRequiredFieldSendsNothing() throws Exception {
        openForms();
        d.command("提交 POST 表单");
        d.command("提交 GET 表单"); // the stand-in gets requests in order: a POST would come first
        gw.waitForRequest("GET /formresult.hsml?");
        d.waitForText("用户名：张三");
        assertFalse(since(seen).toString(), since(seen).toString().contains("POST"));
    }

    /**
     * Rule (HttpRequest): a POST body is framed (4-byte big-endian n+1, a byte 1, n bytes of UTF-8
     * query), so the stand-in reads every field, a multi-byte one too; encrypt and staticcrypt fields
     * go out as cipher text that decrypts back, and an encrypted preset value is shown decrypted and
     * sent encrypted again.
     */
    @Test
    public void postBodyIsFramedAndEncryptedFieldsAreCiphered() throws Exception {
        openForms();
        enter("账号（必填）", "李四");
        enter("密码（加密）", "pw");
        enter("口令（静态加密）", "1234");
        assertTrue(focusedAfter("预置的加密值"), focusedAfter("预置的加密值").contains("8888"));
        d.command("提交 POST 表单");
        String line = gw.waitForRequest("POST /formresult.hsml");
        Matcher m = Pattern.compile("body \\{acct=李四, pwd=(\\S+), pin=(\\S+), pre=(\\S+)\\}").matcher(line);
        assertTrue(line, m.find());
        assertFalse(line, m.group(1).equals("pw") || m.group(2).equals("1234") || m.group(3).equals("8888"));
        d.waitForText("账号：李四");
        for (String shown : new String[] {"pwd 解密后 = pw", "pin 解密后 = 1234", "pre 解密后 = 8888"}) {
            d.waitFor(shown, () -> pageTexts().contains(shown));
        }
    }

    /** Job 16: a digit on a key="true" page opens CodeInputForm and 确定 sends the code; kp(...) opens the local quick-input page. */
    @Test
    public void quickInputSendsTheCode() throws Exception {
        openMarket();
        d.type("6");
        typeInNativeEditor("600000");
        d.waitForScreen("CodeInputForm");
        d.command("确定");
        gw.waitForRequest("GET /quote?c=600000");
        d.waitForText("（600000）");
        d.command("返回");
        d.waitForText("行情列表 第1/");
        d.type("#");
        d.waitForText("快捷输入:");
        d.press(MidletDriver.FIRE); // on the code field, the page's first

        typeInNativeEditor("000001");
        focusLabelled("确定");
        d.press(MidletDriver.FIRE);
        gw.waitForRequest("GET /quote?code=000001");
        d.waitForText("（000001）");
    }

    /** Job 16, mistake: 确定 with an empty code alerts "输入内容不能为空" and sends nothing. */
    @Test
    public void emptyQuickInputCodeAlerts() throws Exception {
        openMarket();
        d.type("6");
        typeInNativeEditor("");
        d.waitForScreen("CodeInputForm");
        d.command("确定");
        d.waitForText("输入内容不能为空");
        assertFalse(since(seen).toString().contains("/quote"));
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the MIDlet with clean statics, goes from the site page to the home page, then presses this key. */
    private void homeThen(char key, String shows) {
        home();
        d.press(key);
        d.waitForText(shows);
    }

    private void openForms() {
        homeThen('3', "一、GET 表单");
    }

    private void openMarket() {
        homeThen('1', "行情列表 第1/");
    }

    /** Focuses the edit with this label, opens its native editor with FIRE and enters the value. */
    private void enter(String label, String value) {
        focusLabelled(label);
        d.press(MidletDriver.FIRE);
        typeInNativeEditor(value);
        d.waitForScreen("ItemScreen");
    }

    /** The texts of every item of the current page, painted or scrolled out of view. */
    private String pageTexts() {
        List<String> out = new ArrayList<String>();
        for (Object c : components(field(d.current(), "rootContainer"))) {
            if (field(c, "text") instanceof String) out.add((String) field(c, "text"));
        }
        return String.join("\n", out);
    }

    /** Focuses the item with this label and returns what it shows. */
    private String focusedAfter(String label) {
        focusLabelled(label);
        return focusedTexts();
    }
}
