package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.util.MemoryRecordStoreManager;

import unnamed.MidletDriver.Drawn;

/**
 * What the job tests share: the stand-in gateway for the class, the MIDlet of each test (started with
 * clean statics and ended after it), the way to the home page, the focus, the request log and the screen.
 */
public abstract class JobTestBase {
    static final String MIDLET = "com.wellebex.me.midlet.Parser";
    static Gateway gw;
    MidletDriver d;
    /** The request lines logged before this test started its MIDlet, and then those next() has read. */
    int seen;

    @BeforeClass
    public static void startGateway() throws Exception {
        gw = Gateway.start();
    }

    @AfterClass
    public static void stopGateway() {
        gw.stop();
    }

    /** Ends the MIDlet: through its own exit() where endsThroughExit(), else as the emulator does. */
    @After
    public void stopMidlet() throws Exception {
        if (d != null && !d.exited() && endsThroughExit()) d.midlet.getClass().getMethod("exit").invoke(d.midlet);
        if (d != null && !d.exited()) d.stop();
    }

    /** True where a MIDlet still running after a test is ended by Parser.exit(), which also stops its refresh timer and network thread. */
    boolean endsThroughExit() {
        return false;
    }

    // ------------------------------------------------------------------ start, home, exit

    /** Starts a new MIDlet (clean statics, empty RMS) and waits for its first screen: the site page. */
    void start() {
        seen = gw.requests().size();
        d = MidletDriver.start(MIDLET, new MemoryRecordStoreManager(), true);
        d.waitForText("站点列表");
    }

    /** start(), then 下一步 from the site page to the home page. */
    void home() {
        start();
        follow("下一步");
        d.waitForText("本机测试网关首页");
        // the worker puts the splash away just after the page shows: wait for that before the next step
        d.waitFor("the splash put away", () -> field(browser(), "splash") == null);
    }

    /** Waits until no load is pending and the program's current page is the screen shown. */
    void settled() {
        d.waitFor("the page settled", () -> {
            Object page = field(browser(), "currentPage");
            return ((java.util.Vector<?>) field(browser(), "pendingRequests")).isEmpty() && d.current() == field(page, "screen");
        });
        d.flush();
    }

    /** The program's Browser (of the class loader that started this MIDlet). */
    Object browser() {
        try {
            return d.current().getClass().getClassLoader().loadClass("unnamed.Browser").getMethod("getInstance").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** 退出, then 确定 on its confirm: the program ends itself. */
    void exitThroughTheProgram() {
        d.command("退出");
        confirmExit();
    }

    /** 确定 on the exit confirm, and the program ends. */
    void confirmExit() {
        d.waitForText("是否退出应用程序？");
        d.command("确定");
        d.waitFor("exit", d::exited);
    }

    /** The settings the program stored in RMS "hsmldemoparam" (int count, then key/value UTF pairs). */
    Map<String, String> stored() throws Exception {
        byte[] rec = d.rms.openRecordStore("hsmldemoparam", false).getRecord(1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
        Map<String, String> m = new HashMap<String, String>();
        for (int n = in.readInt(); n > 0; n--) m.put(in.readUTF(), in.readUTF());
        return m;
    }

    // ------------------------------------------------------------------ focus

    /** The text of the innermost focused item, or its class name when it has none ("" off the program's screens). */
    String focusedText() {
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

    /** The texts of the focused item: its own text, its label's, and the same of its focused child, and so on. */
    String focusedTexts() {
        try {
            Object screen = d.current();
            Object item = screen.getClass().getMethod("getFocusedItem").invoke(screen);
            StringBuilder sb = new StringBuilder();
            for (int depth = 0; item != null && depth < 6; depth++) {
                if (field(item, "text") instanceof String) sb.append(field(item, "text")).append(' ');
                Object label = field(item, "titleLabel");
                if (label != null && field(label, "text") instanceof String) sb.append(field(label, "text")).append(' ');
                item = field(item, "focusedChild");
            }
            return sb.toString();
        } catch (NoSuchMethodException e) {
            return "";
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses DOWN at most downs times, then UP at most ups times, until the focus is where wanted; fails naming what otherwise. */
    void moveFocus(String what, int downs, int ups, BooleanSupplier there) {
        for (int i = 0; i < downs && !there.getAsBoolean(); i++) d.press(MidletDriver.DOWN);
        for (int i = 0; i < ups && !there.getAsBoolean(); i++) d.press(MidletDriver.UP);
        if (!there.getAsBoolean()) {
            throw new AssertionError("cannot focus " + what + " (focused: \"" + focusedText() + "\") on " + d.describe() + "\n" + d.screenText());
        }
    }

    /** Moves the focus (DOWN, then UP) to the item whose text is this one. */
    void focusExactly(String text) {
        moveFocus("\"" + text + "\"", 25, 35, () -> text.equals(focusedText()));
    }

    /** Focuses the item whose text is this one and presses FIRE. */
    void follow(String text) {
        focusExactly(text);
        d.press(MidletDriver.FIRE);
    }

    /** Presses DOWN (at most 30 times) until the focused item's text contains the fragment. */
    void focus(String fragment) {
        focus(fragment, MidletDriver.DOWN);
    }

    /** Presses the key, DOWN or UP (at most 30 times), until the focused item's text contains the fragment. */
    void focus(String fragment, int key) {
        moveFocus("\"" + fragment + "\"", key == MidletDriver.DOWN ? 30 : 0, key == MidletDriver.UP ? 30 : 0,
                () -> focusedText().contains(fragment));
    }

    /** Moves the focus (DOWN, then UP) until the focused item's texts, its label's among them, contain the fragment. */
    void focusLabelled(String fragment) {
        moveFocus("\"" + fragment + "\" (with labels)", 40, 40, () -> focusedTexts().contains(fragment));
    }

    /** Opens the device's command menu (the soft key showing Menu) and picks the item with FIRE, as a user does. */
    void menu(String label) {
        for (Object b : DeviceFactory.getDevice().getSoftButtons()) {
            Command c = ((SoftButton) b).getCommand();
            if (c != null && c.getLabel().equals("Menu")) d.press(((J2SEButton) b).getKeyCode());
        }
        javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) d.waitForScreen("List");
        int i = 0;
        while (!menu.getString(i).equals(label)) i++;
        menu.setSelectedIndex(i, true);
        d.press(MidletDriver.FIRE);
    }

    /** Waits for the native editor (a Form holding one TextField) and returns its field. */
    TextField nativeEditor() {
        return (TextField) ((Form) d.waitForScreen("Form")).get(0);
    }

    /** Types into the native editor (a Form holding one TextField) and chooses 确定. */
    void typeInNativeEditor(String value) {
        nativeEditor().setString(value);
        d.command("确定");
    }

    /** Waits for the alert showing the message and closes it with 确定 (it also closes itself after 3 s); the page is back. */
    void alert(String message) {
        d.waitForText(message);
        try {
            d.command("确定");
        } catch (AssertionError e) {
            if (d.current().getClass().getSimpleName().equals("BackScreen")) throw e;
        }
        d.waitForScreen("ItemScreen");
    }

    // ------------------------------------------------------------------ the stand-in's request log

    /** The request lines the stand-in logged after the first from. */
    List<String> since(int from) {
        List<String> all = gw.requests();
        return all.subList(from, all.size());
    }

    /** The request lines since the MIDlet started (or since the last next()) that begin with the prefix. */
    List<String> since(String prefix) {
        List<String> out = new ArrayList<String>();
        for (String line : since(seen)) if (line.startsWith(prefix)) out.add(line);
        return out;
    }

    /** Waits for the next request line the stand-in logs (after those already read) that starts with the prefix, and returns it. */
    String next(String prefix) {
        String[] line = new String[1];
        d.waitFor("a request " + prefix + " after " + since(seen), () -> {
            List<String> all = gw.requests();
            for (int i = seen; i < all.size(); i++) {
                if (all.get(i).startsWith(prefix)) {
                    line[0] = all.get(i);
                    seen = i + 1;
                    return true;
                }
            }
            return false;
        });
        return line[0];
    }

    // ------------------------------------------------------------------ what the screen draws

    /** The last paint(): the current screen's picture and the strings it drew, with place, colour and clip. */
    BufferedImage image;
    List<Drawn> drawn;

    /** Paints the current screen once and keeps its picture and strings. */
    void paint() {
        MidletDriver.Painting p = d.paint();
        image = p.image;
        drawn = p.drawn;
    }

    /** The strings the current screen draws now. */
    List<String> lines() {
        paint();
        List<String> l = new ArrayList<String>();
        for (Drawn t : drawn) l.add(t.s);
        return l;
    }

    /** Where the current screen draws this string now (its first time). */
    Drawn find(String s) {
        paint();
        for (Drawn t : drawn) if (t.s.equals(s)) return t;
        throw new AssertionError("\"" + s + "\" is not drawn: " + lines());
    }

    // ------------------------------------------------------------------ the program's objects

    /** The program's components from root down, each before its children (those of a Container). */
    static List<Object> components(Object root) {
        List<Object> out = new ArrayList<Object>();
        out.add(root);
        for (Class<?> c = root.getClass(); c != null; c = c.getSuperclass()) {
            if (!c.getSimpleName().equals("Container")) continue;
            try {
                for (Object child : (Object[]) c.getMethod("getChildren").invoke(root)) out.addAll(components(child));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return out;
    }

    /** A field of the program's object by name (declared in its class or a superclass), or null. */
    static Object field(Object o, String name) {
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
}
