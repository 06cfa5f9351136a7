package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;

public final class ChoiceGroup extends Container implements CommandListener2,
        Selectable {
    private static Command markCommand = new Command("标记", 8, 10);
    private static Command cancelCommand = new Command("取消", 8, 10);
    private static Command markAllCommand = new Command("全部标记", 8, 9);
    private static Command cancelAllCommand = new Command("全部取消", 8, 9);
    private int choiceType;
    private Command selectCommand;
    private CommandListener2 delegateListener;
    private boolean useFocus;
    private int selectedIndex;
    private boolean multiple;
    public String onChange;
    public String name;
    public boolean checked;
    private boolean pendingUpdate;

    public ChoiceGroup(String label, int choiceType, MarkableItem[] items,
                       Style style, boolean itemFocusable) {
        super(label, false, style, -1);
        type = 7;
        selectedIndex = -1;
        checked = false;

        if (choiceType != Choice.EXCLUSIVE) {
            if (choiceType != Choice.MULTIPLE) {
                throw new IllegalArgumentException("choiceType not valid!");
            }
            multiple = true;
            addCommand2(markAllCommand);
        }
        this.choiceType = choiceType;
        useFocus = itemFocusable;
        for (int i = 0; items != null && i < items.length; i++) {
            append(items[i]);
        }
    }

    public final int append(MarkableItem item) {
        MarkableItem item1 = null;
        MarkableItem item2 = item;
        ChoiceGroup choicegroup = this;
        addChild((Component)item2);
        int i = choicegroup.items.size() - 1;
        if (choicegroup.choiceType == 1 && item2.checked) {
            if (choicegroup.selectedIndex != -1) {
                item1 = (MarkableItem)choicegroup.getChild(choicegroup.
                        selectedIndex);
                item1.setChecked(false);
            }
            choicegroup.selectedIndex = i;
        }
        if (choicegroup.multiple) {
            choicegroup.setChoice(item2, item2.checked);
            item2.setCommandListener2(choicegroup);
        }
        return i;
    }

    private void setSelected(int index, boolean value) {
        if (multiple) {
            setChoice((MarkableItem)items.elementAt(index), value);
        } else {
            if (!value) {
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

            if (shown) {
                if (laidOut) {
                    setFocus(index, item, 0);
                } else {
                    focusPending = true;
                    focusIndex = index;
                }
            }
        }
        if (laidOut) {
            laidOut = false;
            requestRepaint();
        }
    }

    protected final boolean handleKeyPress(int keyCode, int gameAction) {
        if (items.size() == 0) {
            return super.handleKeyPress(keyCode, gameAction);
        }
        boolean b = super.handleKeyPress(keyCode, gameAction);
        if (!b) {
            MarkableItem item = (MarkableItem)focusedChild;
            if (gameAction == Canvas.FIRE && keyCode != 53 && item != null) {
                item.press();
                b = true;
            } else if (keyCode >= 49 && keyCode <= 57) {
                return false;
            }
        }
        return b;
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
        boolean b = true;
        if (gameAction == Canvas.FIRE && keyCode != 53) {
            MarkableItem focusedItem = (MarkableItem)focusedChild;

            if (focusedItem != null) {
                if (multiple) {
                    setChoice(focusedItem,
                              !focusedItem.checked);
                } else if (selectedIndex == focusedIndex) {
                    b = false;
                } else {
                    setSelected(focusedIndex, true);
                }

                if (choiceType != Choice.IMPLICIT && b) {
                    fireSelected();
                }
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
            return true;
        } else {
            return super.handleKeyRelease(keyCode, gameAction);
        }
    }

    public final void setDefaultCommand(Command command) {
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
        addCommand2(command);
        selectCommand = command;
        defaultCommand = command;
        commandListener = this;
    }

    public final void setStyleReset(Style style, boolean reset) {
        super.setStyleReset(style, reset);
        if (choiceType != Choice.MULTIPLE &&
                choiceType == Choice.EXCLUSIVE) {
            addCommand2(AppContext.selectCommand);
        }
        commandListener = this;
    }

    public final void onCommand(Command command,
                                       Component component) {
        if (component == this) {
            dispatchCommand(command);
        }
    }

    protected final boolean dispatchCommand(Command command) {
        if (command == AppContext.selectCommand || command == markCommand ||
            command == selectCommand) {
            if (focusedIndex != -1) {
                setSelected(focusedIndex, true);
                if (choiceType != Choice.IMPLICIT) {
                    fireSelected();
                }
                return useFocus ? false : true;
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
            removeCommand(markAllCommand);
            addCommand2(cancelAllCommand);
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
            addCommand2(markAllCommand);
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

    public final void setCommandListener2(CommandListener2 listener) {
        this.delegateListener = listener;
    }

    public final String getText2() {
        return name;
    }

    public final String getSelectedValue() {
        if (!multiple) {
            int selectedIndex2 = !multiple && items.size() != 0 ? useFocus &&
                                 focusedIndex != -1 ? focusedIndex :
                                 selectedIndex :
                                 -1;
            if (selectedIndex2 != -1) {
                return getValue(selectedIndex2);
            }
        }

        boolean[] selectedBy = new boolean[items.size()];

        if (selectedBy.length < items.size()) {
            throw new IllegalArgumentException();
        }

        MarkableItem[] choices = (MarkableItem[])items.toArray(
                new MarkableItem[items.size()]);

        int num = 0;

        for (int i = 0; i < choices.length; i++) {
            MarkableItem ci = choices[i];
            if (!(ci.checked || (useFocus &&
                                 i == focusedIndex))) {
                selectedBy[i] = false;
            } else {
                selectedBy[i] = true;
                num++;
            }
        }

        String insert = "";
        for (int i = 0; i < selectedBy.length; i++) {
            if (selectedBy[i]) {
                if (multiple) {
                    insert = insert + getValue(i) + ",";
                } else {
                    insert = getValue(i);
                }
            }
        }
        return insert;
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

        if (!multiple) {
            for (int i = 0; i < items.size(); i++) {
                MarkableItem item = (MarkableItem)items.elementAt(i);
                if (item.getSelectedValue().equals(selectedVals)) {
                    setSelected(i, true);
                    return;
                }
            }
        } else {
            int start = 0;
            int comma = selectedVals.indexOf(",", start);
            ObjectList v = new ObjectList();
            while (comma != -1) {
                v.add(selectedVals.substring(start, comma));
                start = comma + 1;
                comma = selectedVals.indexOf(",", start);
            }
            v.add(selectedVals.substring(start));

            boolean[] selected = new boolean[items.size()];
            for (int i = 0; i < items.size(); i++) {
                MarkableItem item = (MarkableItem)items.elementAt(i);
                if (v.contains(item.getSelectedValue())) {
                    selected[i] = true;
                }
            }

            boolean[] setElements = selected;
            if (setElements == null || setElements.length == 0) {
                return;
            }

            if (setElements.length < items.size()) {
                throw new IllegalArgumentException();
            }

            if (!multiple) {
                int first = 0;
                for (int i = 0; i < setElements.length; i++) {
                    if (setElements[i]) {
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
                for (int i = 0; i < choices.length; i++) {
                    setChoice(choices[i], setElements[i]);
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

    public final boolean isModified() {
        return checked;
    }

    protected final boolean handlePointerPress(int x, int y) {
        boolean b = super.handlePointerPress(x, y);
        int y2 = y - (scrollY + innerY);
        int x2 = x - innerX;
        boolean flag = b || Component.containsPoint(x2, y2, focusedChild);
        if (flag) {
            pendingUpdate = true;
            b |= this.handleKeyPress(-1, Canvas.FIRE);
        }
        return b;
    }

    protected final boolean handlePointerRelease(int x, int y) {
        if (pendingUpdate) {
            pendingUpdate = false;
            boolean b = this.handleKeyRelease(-1, Canvas.FIRE);
            if (b) {
                return true;
            }
        }
        return super.handlePointerRelease(x, y);
    }
}
