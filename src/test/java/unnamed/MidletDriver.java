package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet inside MicroEmulator 2.0.4 (the same set-up as org.microemu.app.Headless with
 * {@code --rms memory --appclassloader system}) in the test's JVM, and drives it as a user does.
 * See /tmp/helpers/HARNESS.md.
 */
public final class MidletDriver {
    /** Key codes of MicroEmulator's default device. Digits, '*' and '#' are their characters. */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /** Bound of every wait, in ms. */
    public static long timeout = 10000;

    private static Common emulator;
    private static Keys keys;
    private static Method startMidlet;
    private static volatile Throwable eventThreadDied;

    public final MIDlet midlet;
    /** The MIDlet's RMS; pass it to start() again to see what a restart finds. */
    public final RecordStoreManager rms;
    private final boolean fresh;

    private MidletDriver(MIDlet midlet, RecordStoreManager rms, boolean fresh) {
        this.midlet = midlet;
        this.rms = rms;
        this.fresh = fresh;
    }

    /** Starts the MIDlet with empty memory RMS; its classes are those of the test's class path. */
    public static MidletDriver start(String midletClass) {
        return start(midletClass, new MemoryRecordStoreManager(), false);
    }

    /**
     * Starts the MIDlet on the given RMS. With fresh, the program's own classes (those under the
     * MIDlet class's class-path entry) are loaded again by a new class loader, so their statics start
     * clean: objects of the program are then not instances of the test's classes (use names).
     */
    public static synchronized MidletDriver start(String midletClass, RecordStoreManager rms, boolean fresh) {
        try {
            init();
            Class<?> cls = fresh ? freshLoader(midletClass).loadClass(midletClass) : Class.forName(midletClass);
            emulator.setRecordStoreManager(rms);
            eventThreadDied = null;
            keys.forget();
            MIDletContext ctx = (MIDletContext) startMidlet.invoke(emulator, cls, MIDletBridge.getMIDletAccess());
            if (ctx == null) throw new AssertionError("MIDlet " + midletClass + " did not start (see log)");
            MidletDriver d = new MidletDriver(ctx.getMIDlet(), rms, fresh);
            d.flush();
            return d;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("cannot start " + midletClass, e);
        }
    }

    /** Ends this MIDlet the way the emulator does and starts the same class again on the same RMS. */
    public MidletDriver restart() {
        stop();
        return start(midlet.getClass().getName(), rms, fresh);
    }

    /** destroyApp(true) and back to the emulator's launcher, as when the MIDlet calls notifyDestroyed. */
    public void stop() {
        MIDletContext ctx = MIDletBridge.getMIDletContext(midlet);
        if (ctx != null) {
            emulator.notifyDestroyed(ctx);
            MIDletBridge.destroyMIDletContext(ctx);
        }
    }

    /** True once the MIDlet has called notifyDestroyed (or stop() ran). */
    public boolean exited() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    public Display display() {
        return access().getDisplay();
    }

    public Displayable current() {
        return access().getCurrent();
    }

    /** Presses and releases keys through the device's buttons (soft keys reach their Command first). */
    public void press(int... keyCodes) {
        for (int k : keyCodes) {
            J2SEButton b = button(k);
            if (b != null) {
                keys.buttonPressed(b, '\0');
                keys.buttonReleased(b, '\0');
                pause(80); // the device sends keyReleased from a timer 50 ms after the release
            } else {
                access().keyPressed(k);
                access().keyReleased(k);
            }
            flush();
        }
    }

    /** Presses the key of a Canvas game action (Canvas.FIRE, UP, ...). */
    public void gameAction(int action) {
        press(keys.getKeyCode(action));
    }

    /** Presses the keys of the characters: digits, '*', '#'. */
    public void type(String chars) {
        for (int i = 0; i < chars.length(); i++) press(chars.charAt(i));
    }

    /** Pointer press and release at x,y on the current Displayable. */
    public void tap(int x, int y) {
        access().pointerPressed(x, y);
        access().pointerReleased(x, y);
        flush();
    }

    public void drag(int x1, int y1, int x2, int y2) {
        access().pointerPressed(x1, y1);
        access().pointerDragged((x1 + x2) / 2, (y1 + y2) / 2);
        access().pointerDragged(x2, y2);
        access().pointerReleased(x2, y2);
        flush();
    }

    /** Labels of the commands on the current Displayable (with those of its focused item). */
    public String[] commands() {
        ArrayList<String> l = new ArrayList<String>();
        for (Command c : commandList()) l.add(c.getLabel());
        return l.toArray(new String[0]);
    }

    /** Chooses the command with this label on the current screen, as the emulator's soft key or menu does. */
    public void command(String label) {
        Displayable d = current();
        for (Command c : commandList()) {
            if (label.equals(c.getLabel())) {
                access().commandAction(c, d);
                flush();
                return;
            }
        }
        throw new AssertionError("no command \"" + label + "\" on " + describe());
    }

    /** Waits until every event queued so far (keys, pointer, repaints, callSerially) has run. */
    public void flush() {
        // Two rounds: the event that shows a new screen queues the old screen's hideNotify behind it.
        for (int round = 0; round < 2 && !exited(); round++) {
            CountDownLatch done = new CountDownLatch(1);
            display().callSerially(done::countDown);
            await(done, "event thread did not come back");
        }
    }

    /** Waits for the latch; fails at once if the event thread dies (an exception thrown out of a MIDlet's event method ends it). */
    private void await(CountDownLatch done, String what) {
        long end = System.currentTimeMillis() + timeout;
        try {
            while (!done.await(20, TimeUnit.MILLISECONDS)) {
                if (eventThreadDied != null || System.currentTimeMillis() > end) {
                    throw new AssertionError(what + ": " + describe(), eventThreadDied);
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits (bounded by timeout) until the condition holds; fails naming what was awaited. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; " + describe());
            pause(20);
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the current Displayable's class has this simple name (or is a subclass of it). */
    public Displayable waitForScreen(final String simpleName) {
        waitFor("screen " + simpleName, () -> isA(current(), simpleName));
        return current();
    }

    /** Waits until the painted screen shows this text. */
    public String waitForText(final String text) {
        waitFor("text \"" + text + "\"", () -> screenText().contains(text));
        return screenText();
    }

    /** The strings the current Displayable draws when painted now, one per line, in drawing order. */
    public String screenText() {
        StringBuilder sb = new StringBuilder();
        for (Drawn t : paint().drawn) sb.append(t.s).append('\n');
        return sb.toString();
    }

    /** The current Displayable painted into an image of its size. */
    public BufferedImage screenshot() {
        return paint().image;
    }

    /** A string the screen drew at (x, y), in the colour; shown when its anchor point lay inside the clip then in force. */
    public static final class Drawn {
        public final String s;
        public final int x, y, width, color;
        public final boolean shown;

        Drawn(String s, int x, int y, int width, int color, boolean shown) {
            this.s = s;
            this.x = x;
            this.y = y;
            this.width = width;
            this.color = color;
            this.shown = shown;
        }
    }

    /** One painting of the current Displayable: its picture (null when there is none) and the strings it drew, in drawing order. */
    public static final class Painting {
        public final BufferedImage image;
        public final List<Drawn> drawn;

        Painting(BufferedImage image, List<Drawn> drawn) {
            this.image = image;
            this.drawn = drawn;
        }
    }

    /** Paints the current Displayable once, on the event thread, into an image of its size. */
    public Painting paint() {
        final List<Drawn> drawn = new ArrayList<Drawn>();
        final Displayable d = current();
        if (d == null) return new Painting(null, drawn);
        final J2SEMutableImage img = new J2SEMutableImage(d.getWidth(), d.getHeight());
        final BufferedImage awt = (BufferedImage) img.getImage();
        final java.awt.Graphics2D g2 = awt.createGraphics();
        g2.setClip(0, 0, d.getWidth(), d.getHeight());
        final J2SEDisplayGraphics g = new J2SEDisplayGraphics(g2, img) {
            public void drawString(String s, int x, int y, int anchor) {
                int px = (anchor & Graphics.RIGHT) != 0 ? x - 1 : x, py = (anchor & Graphics.BOTTOM) != 0 ? y - 1 : y;
                boolean in = px >= getClipX() && px < getClipX() + getClipWidth() && py >= getClipY() && py < getClipY() + getClipHeight();
                drawn.add(new Drawn(s, x + getTranslateX(), y + getTranslateY(), getFont().stringWidth(s), getColor(), in));
                super.drawString(s, x, y, anchor);
            }
        };
        final Throwable[] failed = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        display().callSerially(() -> {
            try {
                access().paint(g);
            } catch (Throwable t) {
                failed[0] = t; // kept off the event thread, which an uncaught throw would end
            } finally {
                done.countDown();
            }
        });
        await(done, "paint did not run");
        if (failed[0] != null) throw new AssertionError("paint failed", failed[0]);
        return new Painting(awt, drawn);
    }

    /** The current screen's class, title and commands, for failure messages. */
    public String describe() {
        if (exited()) return "MIDlet exited";
        Displayable d = current();
        return "current=" + (d == null ? null : d.getClass().getName() + " title=" + d.getTitle()
                + " commands=" + Arrays.toString(commands()));
    }

    private static boolean isA(Object o, String simpleName) {
        for (Class<?> c = o == null ? null : o.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equals(simpleName)) return true;
        }
        return false;
    }

    private DisplayAccess access() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess(midlet);
        if (ma == null || ma.getDisplayAccess() == null) throw new AssertionError("MIDlet has no display (exited?)");
        return ma.getDisplayAccess();
    }

    private ArrayList<Command> commandList() {
        ArrayList<Command> l = new ArrayList<Command>();
        Vector<?> v = access().getCurrentUI() == null ? new Vector<Object>() : access().getCurrentUI().getCommandsUI();
        for (Object o : v) l.add(((CommandUI) o).getCommand());
        return l;
    }

    private static J2SEButton button(int keyCode) {
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (b instanceof J2SEButton && ((J2SEButton) b).getKeyCode() == keyCode) return (J2SEButton) b;
        }
        return null;
    }

    /** Where not null, the text that fresh loaders give the program as its config.j2me resource. */
    static String config;

    /** Child-first loader for the classes found where the MIDlet class was found. */
    private static ClassLoader freshLoader(String midletClass) throws ClassNotFoundException {
        URL where = Class.forName(midletClass, false, MidletDriver.class.getClassLoader())
                .getProtectionDomain().getCodeSource().getLocation();
        return new URLClassLoader(new URL[] {where}, MidletDriver.class.getClassLoader()) {
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class<?> c = findLoadedClass(name);
                if (c == null && findResource(name.replace('.', '/') + ".class") != null) c = findClass(name);
                return c != null ? c : super.loadClass(name, resolve);
            }

            public InputStream getResourceAsStream(String name) {
                String text = config;
                return text != null && name.equals("config.j2me")
                        ? new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))
                        : super.getResourceAsStream(name);
            }
        };
    }

    /** The device's input method. */
    private static final class Keys extends J2SEInputMethod {
        /** Drops the text listener of a TextBox whose MIDlet ended while it was shown. */
        void forget() {
            removeInputMethodListener(inputMethodListener);
        }
    }

    /** Once per JVM: the emulator and its default device, set up as Headless does. */
    private static void init() throws ReflectiveOperationException {
        if (emulator != null) return;
        System.setProperty("java.awt.headless", "true");
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (EventDispatcher.EVENT_DISPATCHER_NAME.equals(t.getName())) eventThreadDied = e;
            System.err.print("Exception in thread \"" + t.getName() + "\" ");
            e.printStackTrace();
        });
        emulator = new Common(new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = keys = new Keys();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        });
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        startMidlet.setAccessible(true);
    }
}
