/*
 * A text field that shows its value inline on a canvas and edits it either by keypad multi-tap or
 * through a native Form holding a TextField. Key releases drive a mode cycle (123, abc, ABC,
 * native) that is drawn as a label at the right edge. In the keypad modes, digits become
 * characters written through setValue, which enforces maxLength and, for passwords, keeps the real
 * value in password while the text shows asterisks. Native mode and the edit command open the
 * form, whose OK and cancel commands copy the value back and return the display to the host
 * screen. Multi-tap state is shared with threads started on the first tap, through the static
 * accessors at the end.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class TextEditor extends TextItem implements ComponentCommandListener, CommandListener, Selectable {
    /**
     * The priorities order edit, delete and clear.
     */
    private static Command editCommand = new Command("编辑", Command.ITEM, 3);
    private static Command deleteCommand = new Command("删除", Command.ITEM, 4);
    private static Command clearCommand = new Command("清空", Command.ITEM, 5);

    /**
     * Upper bound on the stored value's length: applyText and setValue drop any longer value, and
     * layoutContent widens the field to fit this many 'A' widths.
     */
    private int maxLength;

    /**
     * TextField constraint bits, passed unchanged to the native TextField; the exact value NUMERIC
     * also limits # to toggling between the 123 and native modes.
     */
    private int constraints;
    private String title;

    /**
     * Snapshot of the real value taken in onFocus, which for password fields is the unmasked
     * password.
     */
    public  String valueOnFocus;

    /**
     * Holds the unmasked value when isPassword is set; text then holds only asterisks of the same
     * length.
     */
    private String password;
    private boolean isPassword;

    public String limit;

    private Form editForm;
    private TextField editField;
    private boolean readOnly;

    /**
     * Indexed by currentMode: 0 digits, 1 lowercase multi-tap, 2 uppercase multi-tap, 3 native
     * form.
     */
    private static final String modeLabels[] = {"123", "abc", "ABC", "Nat."};
    private int currentMode;

    /**
     * Indexed by digit 0 to 9; each string lists the characters that repeated presses of that key
     * cycle through, wrapping after the last.
     */
    private static String[] lowerKeys = {"0", ".,!?:/()@_-+1'\";", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    private static String[] upperKeys = {"0", ".,!?:/()@_-+1'\";", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};

    /**
     * Set on the first multi-tap press and cleared through clearMultiTap; while it is set,
     * pressing lastKey again replaces the last character instead of appending one.
     */
    private boolean multiTapActive;
    private char pendingChar;
    private int lastKey;
    private int tapIndex;
    /**
     * Time in ms of the latest tap, which the threads read through getLastTapTime.
     */
    private long lastTapTime;
    public String name;

    public boolean changed;

    public boolean dirty;

    public TextEditor(String title, String initialText, int maxLength, int constraints) {
        this(title, initialText, maxLength, constraints, Theme.tabStyle);
    }

    /**
     * The mode comes from exact constraint values: NUMERIC (2) starts in digits and URL (4) in
     * lowercase. Anything else, including values with modifier flags, uses the native form, as do
     * all pointer devices.
     */
    private TextEditor(String title, String initialText, int maxLength, int constraints, Style style) {
        super(title, null, 3, style);
        type = 6;
        changed = false;
        dirty = false;
        this.constraints = constraints;
        if (this.constraints == TextField.NUMERIC) {
            currentMode = 0;
        } else if (this.constraints == TextField.URL) {
            currentMode = 1;
        } else {
            currentMode = 3;
        }
        if (ProgressCanvas.pointerEventsSupported) {
            currentMode = 3;
        }
        this.maxLength = maxLength;
        if (title != null) {
            this.title = title;
        } else {
            // A null title falls back to "Input", which becomes the native form's title.
            this.title = "Input";
        }
        // For TextField.PASSWORD the real value lives in password and the displayed text is
        // masked.
        if ((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
            isPassword = true;
        }
        // Edit is always offered; delete and clear are added here only when the initial text is
        // non-empty.
        addCommand(editCommand);
        if (initialText != null && initialText.length() > 0) {
            addCommand(deleteCommand);
            addCommand(clearCommand);
        }
        setCommandListener(this);
        // setConstraints sets readOnly from the UNEDITABLE bit; applyText then stores the initial
        // text and, for passwords, masks it.
        setConstraints(constraints);
        applyText(initialText);
    }

    /**
     * Returns the real value and never null: the unmasked password for password fields, otherwise
     * the displayed text, with null mapped to "".
     */
    private String currentText() {
        if (isPassword) {
            if (password == null) return "";
            return password;
        } else {
            if (text == null) return "";
            return text;
        }
    }

    /**
     * Stores a value through changeText and accepts null; an over-long value is dropped silently
     * and the old value stays. For example, "abc" on a password field stores "abc" and displays
     * "***".
     */
    private void applyText(String value) {
        if (value != null && value.length() > maxLength) return;
        if (value != null) {
            addCommand(clearCommand);
            addCommand(deleteCommand);
        }
        if (isPassword) {
            password = value;
            if (value != null) {
                int len = value.length();
                StringBuffer sb = new StringBuffer(len);
                for (int i = 0; i < len; i++) sb.append('*');
                value = sb.toString();
            }
        }
        changeText(value);
    }

    /**
     * The password flag is only ever set here, never cleared.
     */
    public final void setConstraints(int constraints) {
        this.constraints = constraints;
        readOnly = (constraints & TextField.UNEDITABLE) == TextField.UNEDITABLE;
        if ((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
            isPassword = true;
        }
    }

    protected final void layoutContent(int contentWidth, int maxWidth) {
        super.layoutContent(contentWidth, maxWidth);
        // Widens the field to maxLength capital-A widths, then clamps it to maxWidth; for example,
        // 7 px per 'A' with maxLength 10 gives at least 70 px.
        if (innerWidth < font.charWidth('A') * maxLength) {
            innerWidth = font.charWidth('A') * maxLength;
        }
        if (font == null) {
            font = Font.getDefaultFont();
        }
        if (innerWidth > maxWidth) {
            innerWidth = maxWidth;
        }
        // Keeps at least one line of height, even for empty text.
        if (innerHeight < getLineHeight()) {
            innerHeight = getLineHeight();
        }
        // Caches the host screen, used for soft-key checks and for returning from the native form.
        host = getHost();
        // While focused, asks the parent container to scroll this field into view after each
        // layout.
        if (focused && parent instanceof Container) {
            ((Container)parent).scrollToChild(0, this);
        }
    }

    public final void applyStyle(Style style) {
        super.applyStyle(style);
        if (font == null) font = Font.getDefaultFont();
    }

    protected final boolean handleKeyPress(int keyCode, int gameAction) {
        // Arrow keys not produced by digits 2/4/6/8 are returned unconsumed so focus can move.
        // The screen's soft keys are returned unconsumed too; other keys count as consumed.
        if ((gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2)
                || (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8)
                || (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4)
                || (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6)) return false;
        if (host.isSoftKey(keyCode, gameAction)) return false;
        return true;
    }

    /**
     * Text input happens on release, not on press; handleKeyPress only decides whether a key
     * counts as consumed.
     */
    protected final boolean handleKeyRelease(int keyCode, int gameAction) {
        if ((gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2)
                || (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8)
                || (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4)
                || (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6)) return false;
        if (host.isSoftKey(keyCode, gameAction)) return false;
        // # cycles modes 0, 1, 2, 3 and back to 0 for general fields; for exactly NUMERIC it
        // toggles between 0 and 3.
        if (keyCode == Canvas.KEY_POUND) {
            if (constraints == TextField.NUMERIC) {
                if (currentMode == 0) {
                    currentMode = 3;
                } else {
                    currentMode = 0;
                }
            } else {
                currentMode++;
                if (currentMode >= modeLabels.length) currentMode = 0;
            }
        } else if (currentMode == 3) {
            // In native mode, any other key opens the form.
            showForm();
        } else if (currentMode == 0) {
            // 123 mode: just append the digit
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                // No length check here; setValue rejects a digit that would exceed maxLength.
                setValue(currentText() + (char)keyCode);
            }
        } else if (currentMode == 1) {
            // abc mode: multi-tap
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                // digit is the key's index into lowerKeys: KEY_NUM2 (50) minus KEY_NUM0 (48) gives
                // 2, which selects "abc2".
                char digit = (char)(keyCode - Canvas.KEY_NUM0);
                if (multiTapActive) {
                    // Repeating the same key replaces the last character with the next one in its
                    // string. For example, presses of 2 give a, b, c, 2, and a fifth press wraps
                    // back to a.
                    if (lastKey == digit) {
                        tapIndex++;
                        if (tapIndex >= lowerKeys[lastKey].length()) tapIndex = 0;
                        pendingChar = lowerKeys[lastKey].charAt(tapIndex);
                        setValue(currentText().substring(0, currentText().length() - 1) + pendingChar);
                        lastTapTime = System.currentTimeMillis();
                    } else if (currentText().length() < maxLength) {
                        lastKey = digit;
                        tapIndex = 0;
                        pendingChar = lowerKeys[lastKey].charAt(tapIndex);
                        lastTapTime = System.currentTimeMillis();
                        setValue(currentText() + pendingChar);
                    }
                } else {
                    // Length is checked before any new character is appended.
                    if (currentText().length() < maxLength) {
                        multiTapActive = true;
                        lastKey = digit;
                        tapIndex = 0;
                        pendingChar = lowerKeys[lastKey].charAt(tapIndex);
                        lastTapTime = System.currentTimeMillis();
                        setValue(currentText() + pendingChar);
                        // Only the first tap starts a thread, which receives this editor; later
                        // taps just refresh lastTapTime.
                        new SpeedWindowThread(this).start();
                    }
                }
            }
        } else if (currentMode == 2) {
            // ABC mode: multi-tap uppercase
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                char digit = (char)(keyCode - Canvas.KEY_NUM0);
                if (multiTapActive) {
                    if (lastKey == digit) {
                        tapIndex++;
                        if (tapIndex >= upperKeys[lastKey].length()) tapIndex = 0;
                        pendingChar = upperKeys[lastKey].charAt(tapIndex);
                        setValue(currentText().substring(0, currentText().length() - 1) + pendingChar);
                        lastTapTime = System.currentTimeMillis();
                    } else if (currentText().length() < maxLength) {
                        lastKey = digit;
                        tapIndex = 0;
                        pendingChar = upperKeys[lastKey].charAt(tapIndex);
                        lastTapTime = System.currentTimeMillis();
                        setValue(currentText() + pendingChar);
                    }
                } else {
                    if (currentText().length() < maxLength) {
                        multiTapActive = true;
                        lastKey = digit;
                        tapIndex = 0;
                        pendingChar = upperKeys[lastKey].charAt(tapIndex);
                        lastTapTime = System.currentTimeMillis();
                        setValue(currentText() + pendingChar);
                        new SpeedWindowResetThread(this).start();
                    }
                }
            }
        }
        // Every release not returned unconsumed above counts as consumed, including digits that
        // the current mode or a full field ignores.
        return true;
    }

    public final void paintContent(int x, int y, int left, int right, Graphics g) {
        super.paintContent(x, y, left, right, g);
        // The mode label is drawn right-anchored at x = right.
        g.drawString(modeLabels[currentMode], right, y, Graphics.TOP | Graphics.RIGHT);
    }

    public final void openForm(ScreenCanvas screen) {
        // Recording the screen first makes showForm return to it instead of the cached host.
        AppContext.currentScreen = screen;
        showForm();
    }

    private void showForm() {
        // The form shows the real value, not the mask. applyText and setValue keep stored values
        // within maxLength, which the TextField constructor requires.
        String text = isPassword?password:this.text;
        // A fresh Form and TextField are built on each call and kept for commandAction.
        Form form = new Form(title);
        TextField field = new TextField(null, text, maxLength, constraints);
        form.append(field);
        editField = field;
        editForm = form;
        editForm.addCommand(AppContext.okCommand);
        // Read-only fields get only OK, and OK then leaves the value unchanged.
        if (!readOnly) editForm.addCommand(AppContext.cancelCommand);
        editForm.setCommandListener(this);
        if (AppContext.currentScreen != null) {
            host = AppContext.currentScreen;
        } else if (host == null) host = getHost();
        AppContext.display.setCurrent(editForm);
    }

    /**
     * OK on an editable field copies the text back and fires selection. Every command then returns
     * to the host.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == AppContext.cancelCommand) {
            // Cancel leaves the stored value as it is; only the field's string is reset.
            editField.setString(super.text);
        } else if (!readOnly) {
            setValue(editField.getString());
            fireSelected();
        }
        AppContext.display.setCurrent(host);
    }

    /**
     * Records the real value at focus time in valueOnFocus, then runs the inherited focus
     * handling.
     */
    protected final void onFocus(int direction) {
        if (isPassword) {
            valueOnFocus = password;
        } else {
            valueOnFocus = super.text;
        }
        super.onFocus(direction);
    }

    public final String getSelectedValue() {
        if (isPassword) return password;
        return super.text;
    }

    /**
     * Writes super.text directly. For plain text it marks the layout stale only when the text
     * changes, so setting "ab" twice relayouts once; password values are re-masked on every call.
     */
    public final void setValue(String newText) {
        if (newText != null && newText.length() > maxLength) return;
        if (newText != null) {
            addCommand(clearCommand);
            addCommand(deleteCommand);
        }
        if (isPassword) {
            password = newText;
            StringBuffer sb = new StringBuffer(newText.length());
            for (int i = 0; i < newText.length(); i++) sb.append("*");
            super.text = sb.toString();
        } else if (!newText.equals(super.text)) {
            super.text = newText;
            laidOut = false;
        }
        invalidateAll();
    }

    /**
     * Read-only fields ignore clear; otherwise the value becomes empty and the selection
     * notification fires.
     */
    public final void clear() {
        if (!readOnly) {
            applyText("");
            fireSelected();
        }
    }

    /**
     * Requests a repaint, then runs the inherited selection notification.
     */
    public final void fireSelected() {
        requestRepaint();
        super.fireSelected();
    }

    public final String getName() {
        return name;
    }

    public final boolean isModified() {
        return changed;
    }

    public final void onCommand(Command command, Component component) {
        // Edit opens the form only in native mode; in the keypad modes it does nothing.
        if (command == editCommand) {
            if (currentMode == 3) showForm();
        } else if (command == clearCommand) {
            setValue("");
            removeCommand(clearCommand);
            removeCommand(deleteCommand);
        } else if (command == deleteCommand) {
            if (super.text.length() == 1) {
                setValue("");
                removeCommand(clearCommand);
                removeCommand(deleteCommand);
            } else setValue(currentText().substring(0, currentText().length() - 1));
        } else {
            // A menu item the page gave this field goes on to the screen's listener.
            getHost().getCommandListener().commandAction(command, getHost());
        }
    }

    public final void setFocusable(boolean enabled) {
        // Disabling sets state to 0; enabling leaves state unchanged.
        if (!enabled) state = 0;
    }

    // Accessors used by the multi-tap timer threads
    static boolean isMultiTapActive(TextEditor t) { return t.multiTapActive; }
    /**
     * The reset helpers set their field to false or zero whatever the argument is, and return that
     * value.
     */
    static long getLastTapTime(TextEditor t) { return t.lastTapTime; }
    static boolean clearMultiTap(TextEditor t, boolean v) { t.multiTapActive = false; return false; }
    static int resetLastKey(TextEditor t, int v) { t.lastKey = 0; return 0; }
    static int resetTapIndex(TextEditor t, int v) { t.tapIndex = 0; return 0; }
    static long resetLastTapTime(TextEditor t, long v) { t.lastTapTime = 0L; return 0L; }
}
