/*
 * Selection list of MarkableItem children that works as either an exclusive group or a multiple
 * group. In an exclusive group, selectedIndex names the one checked item. In a multiple group,
 * each item's checked flag holds its state, and its default command flips between mark and cancel.
 * Key, pointer and command input all end in setSelected or setChoice, which update the items and
 * invalidate the layout. getSelectedValue and setSelectedValues turn the state into and out of a
 * value string, comma-joined for multiple groups, for form submission through Selectable.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;

public final class ChoiceGroup extends Container implements ComponentCommandListener,
        Selectable {
    /**
     * Per-item commands for multiple groups; setChoice swaps between these two as each item's
     * default command.
     */
    private static Command markCommand = new Command("标记", Command.ITEM, 10);
    private static Command cancelCommand = new Command("取消", Command.ITEM, 10);
    /**
     * Group-level commands for multiple groups; dispatchCommand replaces one with the other after
     * use.
     */
    private static Command markAllCommand = new Command("全部标记", Command.ITEM, 9);
    private static Command cancelAllCommand = new Command("全部取消", Command.ITEM, 9);
    private int choiceType;
    /**
     * Custom select command installed by setDefaultCommand; null until then.
     */
    private Command selectCommand;
    /**
     * Listener to which dispatchCommand forwards the commands it does not handle itself.
     */
    private ComponentCommandListener delegateListener;
    /**
     * When set, the focused item counts as selected, and releasing a pressed item runs the select
     * command on the host.
     */
    private boolean useFocus;
    /**
     * Index of the checked item in an exclusive group, or -1 when there is none; multiple groups
     * do not update it.
     */
    private int selectedIndex;
    private boolean multiple;
    public String onChange;
    public String name;
    public boolean checked;
    /**
     * Set by a pointer press that hit, so the matching release is turned into a FIRE key release.
     */
    private boolean pendingUpdate;

    public ChoiceGroup(String label, int choiceType, MarkableItem[] items,
                       Style style, boolean itemFocusable) {
        super(label, false, style, -1);
        type = 7;
        selectedIndex = -1;
        checked = false;

        // Only EXCLUSIVE and MULTIPLE are accepted; any other type, IMPLICIT included, throws.
        if (choiceType != Choice.EXCLUSIVE) {
            if (choiceType != Choice.MULTIPLE) {
                throw new IllegalArgumentException("choiceType not valid!");
            }
            multiple = true;
            addCommand(markAllCommand);
        }
        this.choiceType = choiceType;
        useFocus = itemFocusable;
        for (int i = 0; items != null && i < items.length; i++) {
            append(items[i]);
        }
    }

    public final int append(MarkableItem item) {
        MarkableItem previous = null;
        addChild(item);
        int index = items.size() - 1;
        // Keeps at most one item checked in an exclusive group: appending checked items at 0 and
        // then at 2 unchecks item 0 and leaves selectedIndex at 2.
        if (choiceType == Choice.EXCLUSIVE && item.checked) {
            if (selectedIndex != -1) {
                previous = (MarkableItem)getChild(selectedIndex);
                previous.setChecked(false);
            }
            selectedIndex = index;
        }
        // Installs the matching mark or cancel command and routes the item's commands to this
        // group.
        if (multiple) {
            setChoice(item, item.checked);
            item.setCommandListener(this);
        }
        return index;
    }

    private void setSelected(int index, boolean selected) {
        if (multiple) {
            setChoice((MarkableItem)items.elementAt(index), selected);
        } else {
            // An exclusive group cannot be emptied: a deselect request is ignored, and the current
            // item stays checked.
            if (!selected) {
                return;
            }
            MarkableItem item;
            if (selectedIndex != -1) {
                item = (MarkableItem)items.elementAt(selectedIndex);
                item.setChecked(false);
            }
            item = (MarkableItem)items.elementAt(index);
            item.setChecked(true);
            selectedIndex = index;

            // Focus follows the new selection; before layout, the move is stored as a pending
            // focus index instead.
            if (focused) {
                if (laidOut) {
                    setFocus(index, item, 0);
                } else {
                    focusPending = true;
                    pendingFocusIndex = index;
                }
            }
        }
        // Marks the layout stale and asks for a repaint so the change becomes visible.
        if (laidOut) {
            laidOut = false;
            requestRepaint();
        }
    }

    protected final boolean handleKeyPress(int keyCode, int gameAction) {
        if (items.size() == 0) {
            return super.handleKeyPress(keyCode, gameAction);
        }
        boolean handled = super.handleKeyPress(keyCode, gameAction);
        if (!handled) {
            MarkableItem item = (MarkableItem)focusedChild;
            // Only the visual press happens here; the selection change waits for the matching key
            // release. Key 5 is left out, and digit keys 1 to 9 are reported as unhandled.
            if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && item != null) {
                item.press();
                handled = true;
            } else if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
                return false;
            }
        }
        return handled;
    }

    private void setChoice(MarkableItem item, boolean choice) {
        item.setChecked(choice);

        if (multiple) {
            if (choice) {
                item.removeCommand(markCommand);
                item.setDefaultCommand(cancelCommand);
            } else {
                item.removeCommand(cancelCommand);
                item.setDefaultCommand(markCommand);
            }
        }
    }

    protected final boolean handleKeyRelease(int keyCode,
            int gameAction) {
        // Stays true except when an exclusive group's FIRE lands on the item already selected,
        // which suppresses the selection event.
        boolean changed = true;
        if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            MarkableItem focusedItem = (MarkableItem)focusedChild;

            if (focusedItem != null) {
                if (multiple) {
                    setChoice(focusedItem,
                              !focusedItem.checked);
                } else if (selectedIndex == focusedIndex) {
                    changed = false;
                } else {
                    setSelected(focusedIndex, true);
                }

                if (choiceType != Choice.IMPLICIT && changed) {
                    fireSelected();
                }
                // Releasing a pressed item with useFocus set also runs a command on the host
                // screen: the custom select command, or AppContext.selectCommand if none was
                // installed.
                if (focusedItem.pressed) {
                    focusedItem.release();

                    if (useFocus) {
                        ScreenCanvas host = getHost();

                        if (host != null) {
                            Command cmd = selectCommand;

                            if (cmd == null) {
                                cmd = AppContext.selectCommand;
                            }
                            host.runCommand(cmd);
                        }
                    }
                }
            }
            // Every FIRE release other than key 5 is consumed, even when no item has focus.
            return true;
        } else {
            return super.handleKeyRelease(keyCode, gameAction);
        }
    }

    public final void setDefaultCommand(Command command) {
        // Removes the built-in command that the new one replaces. It then keeps the earlier
        // listener as the delegate before making this group its own listener, so dispatchCommand
        // sees commands first and forwards the rest.
        if (choiceType == Choice.MULTIPLE) {
            removeCommand(markCommand);
        } else {
            removeCommand(AppContext.selectCommand);

            if (selectCommand != null) {
                removeCommand(selectCommand);
            }
        }
        if (delegateListener == null) {
            delegateListener = commandListener;
        }
        addCommand(command);
        selectCommand = command;
        defaultCommand = command;
        commandListener = this;
    }

    public final void setStyleReset(Style style, boolean reset) {
        super.setStyleReset(style, reset);
        // The condition holds only for exclusive groups, which get the select command back after a
        // style reset.
        if (choiceType != Choice.MULTIPLE &&
                choiceType == Choice.EXCLUSIVE) {
            addCommand(AppContext.selectCommand);
        }
        commandListener = this;
    }

    public final void onCommand(Command command,
                                       Component component) {
        // Commands reported for any other component are ignored.
        if (component == this) {
            dispatchCommand(command);
        }
    }

    protected final boolean dispatchCommand(Command command) {
        if (command == AppContext.selectCommand || command == markCommand ||
            command == selectCommand) {
            // Select applies to the focused item; with useFocus set the result is false, so the
            // command is reported as not consumed.
            if (focusedIndex != -1) {
                setSelected(focusedIndex, true);
                if (choiceType != Choice.IMPLICIT) {
                    fireSelected();
                }
                return !useFocus;
            }
        } else if (command == cancelCommand) {
            if (focusedIndex != -1) {
                setSelected(focusedIndex, false);
                if (choiceType != Choice.IMPLICIT) {
                    fireSelected();
                }
                return true;
            }
        } else if (command == markAllCommand) {
            // The group command is swapped first so the menu shows the opposite action; the loop
            // then checks or clears every item.
            removeCommand(markAllCommand);
            addCommand(cancelAllCommand);
            for (int idx = 0; idx < items.size(); idx++) {
                setSelected(idx, true);
            }
            if (laidOut) {
                laidOut = false;
                requestRepaint();
            }
            return true;
        } else if (command == cancelAllCommand) {
            removeCommand(cancelAllCommand);
            addCommand(markAllCommand);
            for (int idx = 0; idx < items.size(); idx++) {
                setSelected(idx, false);
            }
            if (laidOut) {
                laidOut = false;
                requestRepaint();
            }
            return true;
        } else if (delegateListener != null) {
            delegateListener.onCommand(command, this);
            return true;
        }
        return super.dispatchCommand(command);
    }

    /**
     * Changes only the delegate used by dispatchCommand; the inherited commandListener field is
     * left as it is.
     */
    public final void setCommandListener(ComponentCommandListener listener) {
        this.delegateListener = listener;
    }

    public final String getName() {
        return name;
    }

    public final String getSelectedValue() {
        if (!multiple) {
            // An exclusive group reads the focused index when useFocus is set and an item has
            // focus, and selectedIndex otherwise. With no selection it falls through to the flag
            // scan below.
            int index = !multiple && items.size() != 0 ? useFocus &&
                                 focusedIndex != -1 ? focusedIndex :
                                 selectedIndex :
                                 -1;
            if (index != -1) {
                return getValue(index);
            }
        }

        boolean[] selectedBy = new boolean[items.size()];

        if (selectedBy.length < items.size()) {
            throw new IllegalArgumentException();
        }

        MarkableItem[] choices = (MarkableItem[])items.toArray(
                new MarkableItem[items.size()]);

        int num = 0;

        // An item counts when it is checked, or when useFocus is set and it has focus.
        for (int i = 0; i < choices.length; i++) {
            MarkableItem choice = choices[i];
            if (!(choice.checked || (useFocus &&
                                 i == focusedIndex))) {
                selectedBy[i] = false;
            } else {
                selectedBy[i] = true;
                num++;
            }
        }

        String result = "";
        // A multiple group joins every counted value with a trailing comma: values a, b and c with
        // a and c checked give "a,c,". An exclusive group keeps the last counted value, and
        // nothing counted gives an empty string.
        for (int i = 0; i < selectedBy.length; i++) {
            if (selectedBy[i]) {
                if (multiple) {
                    result = result + getValue(i) + ",";
                } else {
                    result = getValue(i);
                }
            }
        }
        return result;
    }

    public final void setSelectedValues(String selectedVals) {
        if (selectedVals == null) {
            return;
        }

        if (choiceType == Choice.IMPLICIT) {
            for (int i = 0; i < items.size(); i++) {
                MarkableItem item = (MarkableItem)items.elementAt(i);
                if (item.getSelectedValue().equals(selectedVals)) {
                    focusedIndex = i;
                    focusedChild = item;

                    setSelected(i, true);
                    return;
                }
            }
        }

        // An exclusive group selects the first item whose value equals the whole string; if
        // nothing matches, nothing changes.
        if (!multiple) {
            for (int i = 0; i < items.size(); i++) {
                MarkableItem item = (MarkableItem)items.elementAt(i);
                if (item.getSelectedValue().equals(selectedVals)) {
                    setSelected(i, true);
                    return;
                }
            }
        } else {
            // Splits on commas without trimming: "a,c," yields a, c and an empty string, so a
            // string written by getSelectedValue reads back the same.
            int start = 0;
            int comma = selectedVals.indexOf(",", start);
            ObjectList values = new ObjectList();
            while (comma != -1) {
                values.add(selectedVals.substring(start, comma));
                start = comma + 1;
                comma = selectedVals.indexOf(",", start);
            }
            values.add(selectedVals.substring(start));

            boolean[] selected = new boolean[items.size()];
            for (int i = 0; i < items.size(); i++) {
                MarkableItem item = (MarkableItem)items.elementAt(i);
                if (values.contains(item.getSelectedValue())) {
                    selected[i] = true;
                }
            }

            if (selected == null || selected.length == 0) {
                return;
            }

            if (selected.length < items.size()) {
                throw new IllegalArgumentException();
            }

            if (!multiple) {
                int first = 0;
                for (int i = 0; i < selected.length; i++) {
                    if (selected[i]) {
                        first = i;
                        break;
                    }
                }
                if (first > items.size()) {
                    first = 0;
                }
                setSelected(first, true);
            } else {
                MarkableItem[] choices = (MarkableItem[])items.toArray(
                        new MarkableItem[items.size()]);
                // Every item is set, so items missing from the list become unchecked.
                for (int i = 0; i < choices.length; i++) {
                    setChoice(choices[i], selected[i]);
                }
            }
            if (laidOut) {
                laidOut = false;
                requestRepaint();
            }
        }
    }

    private String getValue(int i) {
        MarkableItem item;
        item = (MarkableItem)items.elementAt(i);
        return item.getSelectedValue();
    }

    public final void clear() {
    }

    /**
     * Reports the public checked flag, which this class sets only to false, in the constructor.
     */
    public final boolean isModified() {
        return checked;
    }

    protected final boolean handlePointerPress(int x, int y) {
        boolean handled = super.handlePointerPress(x, y);
        // Converts to content coordinates by removing the inner offset and the vertical scroll
        // before testing the focused child.
        int localY = y - (scrollY + innerY);
        int localX = x - innerX;
        boolean hit = handled || Component.containsPoint(localX, localY, focusedChild);
        if (hit) {
            pendingUpdate = true;
            // Key code -1 is used so the KEY_NUM5 exclusion does not apply and the press is
            // handled as a FIRE.
            handled |= this.handleKeyPress(-1, Canvas.FIRE);
        }
        return handled;
    }

    protected final boolean handlePointerRelease(int x, int y) {
        if (pendingUpdate) {
            pendingUpdate = false;
            // A handled simulated release ends the gesture; otherwise the release goes to the
            // container.
            boolean handled = this.handleKeyRelease(-1, Canvas.FIRE);
            if (handled) {
                return true;
            }
        }
        return super.handlePointerRelease(x, y);
    }
}
