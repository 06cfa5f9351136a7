/*
 * Base class for styled UI elements that are measured, painted and focused inside a ScreenCanvas;
 * subclasses supply only layoutContent and paintContent. applyStyle copies a Style into padding,
 * border, alignment and size limits, and layout runs it lazily. Layout wraps the content size in
 * padding and border, with an optional TextItem label placed beside or above. paintComponent draws
 * label, background, border and content in that order. FIRE input presses and releases the
 * component and fires a default command. Commands are gathered up the parent chain into one static
 * list shared by every instance and handed to the root's host screen.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class Component {
    // 元素类型
    public byte type = -1;

    // 收集命令用的共享列表
    private static final ObjectList sharedCommands = new ObjectList();

    // 标的名称
    public String id;

    // 样式标志
    protected int styleFlags;

    /**
     * Receives the default command on key release, also when the release was on a child with no
     * default command of its own. dispatchCommand also sends registered commands here.
     */
    public ComponentCommandListener commandListener;

    // 默认命令
    protected Command defaultCommand;

    // 最小宽度（限定值）
    protected int minWidth;

    // 最小高度（限定值）
    private int minHeight;

    // 最大宽度（限定值）
    private int maxWidth;

    // 最大高度（限定值）
    private int maxHeight;

    // 是布局
    public boolean laidOut;
    
    /**
     * Copied from the style by applyStyle and painted only while unfocused; focus uses the style's
     * focus and pressed backgrounds instead.
     */
    public SpacedPainter background;

    // 边框
    protected FlexPainter border;

    // 当前样式
    public Style style;

    /**
     * Outer width after layout, covering border, padding, content and a label placed beside; 0
     * while hidden.
     */
    public int width;

    public int height;

    // 这些都是设置值
    protected int paddingLeft;
    /**
     * Paddings and gaps come from the style through applyStyle and take effect only at the next
     * layout; hgap separates a beside label from the box while painting.
     */
    protected int paddingTop;
    protected int paddingRight;
    protected int paddingBottom;
    protected int vgap;
    protected int hgap;

    /**
     * Content size that layoutContent must set. When both stay 0, the component is sized to its
     * label alone and gets a zero-sized box.
     */
    protected int innerWidth;
    protected int innerHeight;

    /**
     * Border thickness, or 0 without a border; it counts on both sides in every padding sum.
     */
    protected int inset;

    /**
     * Size of the background and border box, which leaves out the label, whether beside or above.
     */
    private int boxWidth;
    protected int boxHeight;

    // 启用状态
    public int state;

    // 所在的屏幕
    public ScreenCanvas host;

    /**
     * While false, the next layout runs applyStyle on the current style; applyStyle sets it back
     * to true.
     */
    public boolean styleApplied;

    public Component parent;

    // 交互指令（用于菜单）
    protected ObjectList commands;

    // 这组变量用来【内容居中】的
    protected boolean centered;
    protected boolean fillWidth;
    protected boolean rightAligned;
    /**
     * Position relative to the parent's content origin. getAbsoluteX/Y add every ancestor's offset
     * and inner offset, and containsPoint subtracts it to get local coordinates.
     */
    public int offsetX;
    public int offsetY;

    // 简单说就是内边距
    protected int innerX;
    /**
     * Offset from the component's origin to its content: layout sets inset plus padding, then adds
     * the label width or height depending on where the label goes.
     */
    protected int innerY;

    // The inner focus rectangle; focusX -9999 means there is none and the whole component counts.
    protected int focusX = -9999;

    /**
     * setVisible moves focusY by an item's height in every component of the chain whose focusX is
     * set.
     */
    protected int focusY;

    protected int focusWidth;

    protected int focusHeight;

    // 是否有焦点
    public boolean focused;

    // 标签元素
    protected TextItem titleLabel;

    // 是否已按下
    protected boolean pressed;

    /**
     * Chosen by layout: true puts the label left of the box, false puts it above. paintComponent
     * and getAbsoluteX follow this choice.
     */
    private boolean labelBeside;

    protected boolean shown;

    /**
     * While true, layout gives zero size, painting and repaint requests do nothing, and state is
     * held at 0.
     */
    private boolean hidden;

    /**
     * State saved on hide and restored on show; addCommand raises it from 0 to 1 while hidden.
     */
    private int savedState;

    /**
     * Height at the moment of hiding. A value of 0 makes a later show lay the component out first
     * to learn its height.
     */
    private int savedHeight;

    private Hashtable properties;

    // 点击回调事件
    private SelectionListener selectionListener;

    // 事件处理对象
    public EventListener eventSink;

    // 绘制后需通知获得焦点事件
    private boolean focusEventPending = false;

    // 已通知失去焦点事件
    private boolean focusLostNotified = false;

    // 标签默认样式
    private Style labelStyle = Theme.inverseStyle;

    /**
     * No label, no flags, state 0 (FIRE is ignored) and the theme's default style.
     */
    protected Component() { this(null, 0, 0, Theme.defaultStyle); }

    protected Component(Style style) {
        this(null, 0, 0, style);
    }

    /**
     * Style values are not copied here. styleApplied stays false, so the first layout applies the
     * style. A null or empty label leaves the component without a label.
     */
    protected Component(String label, int styleFlags, int state, Style style) {
        // 避免空样式
        if (style == null) {
            this.style = Theme.defaultStyle;
        }
        else {
            this.style = style;
        }

        this.styleFlags = styleFlags;
        this.state = state;

        // 设置初始文字
        if (label != null && label.length() != 0) {
            setLabelText(label);
        }

        this.styleApplied = false;
    }

    /**
     * A null label removes the TextItem, an existing one is reused through changeText, and
     * otherwise a new one is made with labelStyle and this component as parent.
     */
    public void setLabelText(String label) {
        // 避免空样式
        if (labelStyle == null) {
            labelStyle = Theme.inverseStyle;
        }

        if (label == null) {
            this.titleLabel = null;
        }
        else if (this.titleLabel == null) {
            this.titleLabel = new TextItem(null, label, labelStyle);
            this.titleLabel.parent = this;
        }
        else {
            this.titleLabel.changeText(label);
        }

        if (this.laidOut) {
            // laidOut is cleared before requestRepaint, so that call takes the full-screen branch,
            // since the size may change.
            this.laidOut = false;

            this.requestRepaint();
        }
    }

    public void applyStyle(Style newStyle) {
        // Calling this directly forces a relayout, and because styleApplied is set, layout will
        // not apply the style a second time.
        this.laidOut = false;
        this.styleApplied = true;

        Integer prop;
        this.style = newStyle;

        // 默认样式不改变标志
        if (newStyle != Theme.defaultStyle) {
            // Example: layout 3 sets centered, 2 sets rightAligned, 1 or 0 sets neither; bit 0x800
            // sets fillWidth.
            this.styleFlags = newStyle.layout;

            // 按位与 居中、右对齐
            if ((this.styleFlags & 3) == 3) {
                this.centered = true;
                this.rightAligned = false;
            }
            else {
                this.centered = false;
                if ((this.styleFlags & 2) == 2) {
                    this.rightAligned = true;
                }
                else {
                    this.rightAligned = false;
                }
            }
            //　按位与 完整显示
            if ((this.styleFlags & 0x800) == 2048) {
                this.fillWidth = true;
            }
            else {
                this.fillWidth = false;
            }
        }

        this.background = newStyle.background;

        this.border = newStyle.border;
        if (this.border != null) {
            this.inset = this.border.thickness;
        }
        else
        {
            this.inset = 0;
        }

        this.paddingLeft = newStyle.leftPadding;
        this.paddingRight = newStyle.rightPadding;
        this.paddingTop = newStyle.topPadding;
        this.paddingBottom = newStyle.bottomPadding;
        this.vgap = newStyle.verticalGap;
        this.hgap = newStyle.horizontalGap;

        // 获取预先设定的属性
        prop = newStyle.getIntProperty(58);
        // Properties 58, 59, 144 and 145 set min width, max width, min height and max height. A
        // missing property keeps the earlier value rather than resetting it.
        if (prop != null) {
            this.minWidth = prop.intValue();
        }
        prop = newStyle.getIntProperty(59);
        if (prop != null) {
            this.maxWidth = prop.intValue();
        }
        prop = newStyle.getIntProperty(144);
        if (prop != null) {
            this.minHeight = prop.intValue();
        }
        prop = newStyle.getIntProperty(145);
        if (prop != null) {
            this.maxHeight = prop.intValue();
        }

        Boolean flag = newStyle.getBooleanProperty(311);
        if (flag != null) {
            // Property 311 shows or hides the component through setVisible, which also saves state
            // and invalidates ancestors.
            this.setVisible(flag.booleanValue());
        }
    }

    /**
     * layout(width, widthLimit)
     */
    public final int getPreferredWidth(int width, int widthLimit) {
        // The cached size is reused unless layout is stale or the last width no longer fits
        // widthLimit. Width and height come from the same layout, so either call refreshes both.
        if (!this.laidOut || this.width > widthLimit) {
            this.layout(width, widthLimit);
        }
        return this.width;
    }

    /**
    * layout(width, widthLimit)
    */
    public final int getPreferredHeight(int width, int widthLimit) {
        if (!this.laidOut || this.width > widthLimit) {
            this.layout(width, widthLimit);
        }
        return this.height;
    }

    /**
     * 添加命令
     */
    public void addCommand(Command command) {
        // 没有就创建
        if (this.commands == null) {
            // The list is created on first use. A duplicate command is ignored and leaves state
            // and menu unchanged.
            this.commands = new ObjectList();
        }

        // 数组中没有当前命令，可添加
        if (!this.commands.contains(command)) {
            this.commands.add(command);

            // Adding a command enables a disabled component. While it is hidden, the saved state
            // is raised instead, so showing it again restores it enabled.
            if (this.hidden) {
                // 已隐藏
                if (this.savedState == 0) {
                    this.savedState = 1;
                }
            }
            else if (this.state == 0) {
                this.state = 1;
            }

            // 重新填充面板
            if (this.focused) {
                // The host only learns of commands through collectCommands, so a focused component
                // must refresh the menu for the new one to appear.
                this.refreshCommandMenu();
            }
            // 重新计算/绘制
            if (this.laidOut) {
                this.requestRepaint();
            }
        }
    }

    /**
     * 删除命令
     */
    public final void removeCommand(Command command) {
        Displayable current;

        // 实例不为空
        if (this.commands != null)
        {
            // 移除预设命令
            if (command == this.defaultCommand) {
                // The default command is cleared before the removal, even when the list does not
                // hold it.
                this.defaultCommand = null;
            }
            // 仅删除已存在的命令
            if (this.commands.remove(command)) {
                // Only a focused component has its commands on the host, so only then is the
                // command taken off the host directly.
                if (this.focused && (current = this.getHost()) != null) {
                    // 继续移除MIDP容器的命令
                    current.removeCommand(command);
                }
                // 重新计算/绘制
                if (this.laidOut) {
                    this.requestRepaint();
                }
            }
        }
    }


    /**
     * 触发绘制
     */
    protected final void requestRepaint() {
        int dx, dy;
        Canvas current;

        if (this.hidden == true) {
            return;
        }
        // A laid-out component repaints only its own rectangle, one row taller than height, and
        // only while its host is the screen now shown. A stale layout repaints the whole screen
        // because the size may change.
        if (this.laidOut) {
            dx = -(this.paddingLeft + this.inset);
            dy = -(this.paddingTop + this.inset);

            // 仅重绘当前屏幕
            if ((current = this.getHost()) != null) {
                if (current == AppContext.currentScreen) {
                    current.repaint(dx + this.getAbsoluteX(), dy + this.getAbsoluteY(), this.width, this.height + 1);
                }
            }

            return;
        }
        // 仅重绘当前屏幕
        if ((current = this.getHost()) != null) {
            if (current == AppContext.currentScreen) {
                current.repaint();
            }
        }
    }

    /**
     * 请求重布局
     */
    public final void invalidateAll() {
        // 使所有父级布局失效
        for (Component component = this.parent; component != null; component = component.parent) {
            // Every ancestor is marked stale so it lays out again around this component's new size
            // at the next paint or size query.
            component.laidOut = false;
        }

        this.laidOut = false;
        this.requestRepaint();
    }

    /**
     * 获取所在的屏幕
     */
    public final ScreenCanvas getHost()  {
        // The search includes this component itself and returns the nearest host.
        for (Component component = this; component != null; component = component.parent) {
            if (component.host != null) {
                return component.host;
            }
        }

        return null;
    }

    /**
     * 设置命令监听
     */
    public void setCommandListener(ComponentCommandListener listener) {
        this.commandListener = listener;
    }

    /**
     * 设置监听事件
     */
    public final void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * 设置默认命令
     */
    public void setDefaultCommand(Command defaultCommand) {
        // 将预设命令，作为可交互命令
        if (this.defaultCommand != null && defaultCommand != this.defaultCommand) {
            // The old default stays in the command list as an ordinary command. The new one is
            // added too, and addCommand ignores duplicates.
            this.addCommand(this.defaultCommand);
        }

        this.defaultCommand = defaultCommand;

        // 将当前命令，作为可交互命令
        if (defaultCommand != null) {
            this.addCommand(defaultCommand);
        }
    }

    /**
     * 触发点击
     */
    public void fireSelected() {
        ScreenCanvas canvas;

        // 设置事件回调
        if (this.selectionListener != null) {
            // The listener runs first. Then the screen now on display, or the host when none is
            // set, is told the item changed.
            this.selectionListener.onSelect(this);
        }

        // 防置空点击
        canvas = AppContext.currentScreen;
        if (canvas == null) {
            canvas = this.getHost();
        }

        if (canvas != null) {
            canvas.onItemChanged(this);
        }
    }

    /**
     * 绘制元素
     */
    public void paintComponent(int x, int y, int minX, int maxX, Graphics g) {
        boolean fillContent;
        int availableWidth, shift, contentMinX, contentMaxX;

        if (this.hidden) {
            return;
        }

        // 重新计算/绘制
        availableWidth = maxX - minX;

        // Each paint first lays out again when layout is stale or the width no longer fits maxX -
        // minX. After drawing the content it fires any pending focus event.
        if (!this.laidOut || availableWidth < this.width) {
            this.layout(maxX - x, availableWidth);
        }

        fillContent = (this.styleFlags & 0x400) == 1024;

        // 绘制标签
        if (this.titleLabel != null) {
            if (this.labelBeside) {
                // 标签在内容左侧
                this.titleLabel.paintComponent(x, y, minX, maxX - (this.innerWidth + this.hgap), g);
                // A beside label gets the room left of the box and gap. x and minX then move past
                // it, so the alignment shifts below move only the box.
                x += this.titleLabel.width;
                minX += this.titleLabel.width;
            }
            else {
                // 内容在文字下方
                this.titleLabel.paintComponent(x, y, minX, maxX, g);
                y += this.titleLabel.height;
            }
        }

        // 内边距计算，避免溢出
        contentMinX = minX +(this.inset + this.paddingLeft);

        // 右侧边距计算，避免溢出
        contentMaxX = maxX  - (this.inset + this.paddingRight);

        // 设置边框居中
        if (this.centered && availableWidth > this.width) {
            // 计算进行补偿
            shift = (availableWidth - this.width) >> 1;

            // Example: minX 0, maxX 240, width 100 and centered give shift 70, so the box starts
            // 70 further right. With 0x400 set, the content range also shrinks by 70 on each side.
            x += shift;

            if (fillContent) {
                contentMinX +=  shift;
                contentMaxX -= shift;
            }

        } else if (this.rightAligned && availableWidth > this.width) { // 设置边框在右侧
            // 右补偿计算
            x = x + (availableWidth - this.width);

            // Example: with minX 0, maxX 240 and width 100, right alignment moves x by 140.
            if (fillContent) {
                contentMinX = contentMinX + (availableWidth - this.width);
            }
        } else if (fillContent && availableWidth > this.width) { // 设置边框在左侧
            contentMaxX = contentMaxX - (availableWidth - this.width);
        }

        // The box size fields size the background and border. The border is painted over the
        // background and before the content.
        this.paintBackground(x, y, this.boxWidth, this.boxHeight, g);

        // 绘制边框层
        if (this.focused) {
            // While focused the plain border is never drawn, so a style without a focus border
            // leaves the box unbordered.
            if (this.pressed && this.style.pressedBorder != null) {
                this.style.pressedBorder.paint(x, y, this.boxWidth, this.boxHeight, g);
            } else if (this.style.focusBorder != null) {
                this.style.focusBorder.paint(x, y, this.boxWidth, this.boxHeight, g);
            }
        } else if (this.border != null) {
            this.border.paint(x, y, this.boxWidth, this.boxHeight, g);
        }

        // 内边距计算
        x += (this.inset + this.paddingLeft);
        y += (this.inset + this.paddingTop);

        // 绘制具体内容
        this.paintContent(x, y, contentMinX, contentMaxX, g);

        // 获得焦点后首次绘制时通知获得焦点事件
        if (this.focusEventPending) {
            // Clearing focusLostNotified lets the next onUnfocus send its event, so lose-focus
            // fires once per delivered focus event.
            this.focusEventPending = false;
            this.focusLostNotified = false;

            // 事件回调
            if (this.eventSink != null) {
                // on_focus
                EventMessage eventMessage = new EventMessage(type, (byte) 3, this);
                this.eventSink.onEvent(eventMessage);
            }
        }
    }

    /**
     * 绘制背景
     */
    protected void paintBackground(int x, int y, int width, int height, Graphics g) {
        // A focused component uses only the pressed or focus background. With neither in the style
        // nothing is painted, even when a normal background exists.
        if (focused) {
            if (pressed && style.pressedBackground != null) {
                style.pressedBackground.paint(x, y, width, height, g);
            } else if (style.focusBackground != null) {
                style.focusBackground.paint(x, y, width, height, g);
            }
        } else if (background != null) {
            background.paint(x, y, width, height, g);
        }
    }

    /**
     * 基于内容的布局控制（由Container情况控制）
     */
    protected final void layout(int width, int widthLimit) {
        // Runs in this order: style, label, subclass content within the padded width, label
        // placement, width rules, height limits, and last the box size used by paintComponent.
        // Example: inset 1, padding 2 on each side, content 50x20, label 30x12 and limit 240 give
        // width 56, then 86 with the label beside, innerX 33, height 26 and a 56x26 box.
        int vPadding, hPadding, bodyHeight, boundedWidth, boundedLimit, contentLimit, contentWidth, titleHeight, titleWidth;

        if (this.hidden) {
            // 重置，不影响其他兼容性
            this.width = 0;
            // A hidden component measures as zero but laidOut stays unset, so it is measured again
            // on every query.
            this.height = 0;

            return;
        }

        // applyStyle sets styleApplied, so the style is applied only once until that flag is
        // cleared again.
        if (this.style != null && !this.styleApplied) {
            // 更新样式
            this.applyStyle(this.style);
        } else if (this.style == null) {
            this.applyStyle(Theme.defaultStyle);
        }

        // 内容标签（比如复选框、单选框的前缀）
        titleWidth = 0;
        titleHeight = 0;

        // 复合标签的子元素
        if(this.titleLabel != null) {
            // 基于元素布局（比如文字元素、编辑框元素）
            if (!this.titleLabel.laidOut) {
                // 布局
                this.titleLabel.layout(width, widthLimit);
            }
            // 已布局
            titleWidth = this.titleLabel.width;
            titleHeight = this.titleLabel.height;
        }

        // 边框宽度计算
        hPadding = this.inset + this.paddingLeft + this.paddingRight + this.inset;

        // maxWidth caps both widths before padding is taken off. Content gets a negative width
        // when border and padding exceed the width.
        boundedWidth = width;
        boundedLimit = widthLimit;

        // 默认宽高校验
        if (this.maxWidth != 0) {
            if (width > this.maxWidth) {
                boundedWidth = this.maxWidth;
            }
            if (widthLimit > this.maxWidth) {
                boundedLimit = this.maxWidth;
            }
        }

        contentWidth = boundedWidth - hPadding;
        contentLimit = boundedLimit - hPadding;

        // 默认偏离初始化
        this.innerX = this.inset + this.paddingLeft;
        this.innerY = this.inset + this.paddingTop;

        // 内容布局
        this.layoutContent(contentWidth, contentLimit);
        
        // 无内容时只保留标签尺寸
        if (this.innerWidth == 0 && this.innerHeight == 0) {
            this.width = titleWidth;
            this.height = titleHeight;
            this.boxHeight = 0;
            this.boxWidth = 0;
            this.laidOut = true;

            return;
        }

        // 按照Style样式声明进行规定，但不超出最大可偏离
        this.width = hPadding + this.innerWidth;

        if (this.width < this.minWidth) {
            this.width = this.minWidth;
        }
        if (this.maxWidth != 0 && this.width > this.maxWidth) {
            this.width = this.maxWidth;
        }

        // 竖向位置，最大内容
        bodyHeight = this.innerHeight;

        // 边框高度计算
        vPadding = this.inset + this.paddingTop + this.paddingBottom + this.inset;

        // 标签的独立偏离
        if (this.width + titleWidth <= widthLimit) {
            this.labelBeside = true;

            // Even when it fits, the label goes above if its own flags have 0x200 or this
            // component's flags have 0x100.
            if (this.titleLabel != null && ((this.titleLabel.styleFlags & 0x200) != 0 ||
            (this.styleFlags & 0x100) == 256)) {
                this.labelBeside = false;
                // 内容下移
                bodyHeight += titleHeight;
                // 边框下移
                this.innerY += titleHeight;
            }

            // 按水平位置，生成含标签的内容
            if (this.labelBeside) {
                this.width += titleWidth;
                // innerX右移
                this.innerX += titleWidth;
            }

            // 偏移纠正
            if (bodyHeight + vPadding < titleHeight) {
                // A beside label taller than the box stretches the body so the box reaches the
                // label's height.
                bodyHeight = (titleHeight - vPadding);
            }
        }
        else {
            // 标签与内容独立偏离
            this.labelBeside = false;

            // 内容下移
            bodyHeight += titleHeight;

            // 边框下移
            this.innerY += titleHeight;
        }

        // fillWidth takes the whole limit, capped by maxWidth, even when the content is narrower.
        // Otherwise the width is only cut down to the limit.
        if (this.fillWidth) {
            // 采用最大可偏离
            this.width = widthLimit;

            if (this.maxWidth != 0 && widthLimit > this.maxWidth) {
                this.width = this.maxWidth;
            }
        } else if (this.width > widthLimit) {  // 按实时宽度计算
            this.width = widthLimit;
        }

        // 高度校验
        if (bodyHeight + vPadding < this.minHeight) {
            // Height limits include padding and border; for example minHeight 30 with vPadding 6
            // makes the body at least 24.
            bodyHeight = (this.minHeight - vPadding);
        }
        if (this.maxHeight != 0 && bodyHeight + vPadding > this.maxHeight) {
            bodyHeight = (this.maxHeight - vPadding);
        }

        this.height = bodyHeight + vPadding;

        // 标签与标的不同级
        if (this.labelBeside) {
            // 内容宽度
            this.boxWidth = (this.width - titleWidth);
            // 内容高度
            this.boxHeight = (bodyHeight + vPadding);
        }
        else {
            this.boxWidth = this.width;
            // With the label above, the box keeps the full width but leaves out the label's
            // height, which innerY already skips.
            this.boxHeight = (bodyHeight + vPadding - titleHeight);
        }

        if (this.hidden) {
            this.width = 0;
            this.height = 0;
        }

        this.laidOut = true;
    }

    /**
     * 布局控制
     */
    protected abstract void layoutContent(int width, int widthLimit);

    /**
     * 内容绘制
     */
    protected abstract void paintContent(int x, int y, int minX, int maxX, Graphics g);

    /**
     * 事件响应
     */
    protected boolean handleKeyPress(int keyCode, int gameAction) {
        // Only FIRE counts, key '5' is skipped, and a disabled component ignores it. Pointer
        // events arrive as key -1 with FIRE.
        if (gameAction == Canvas.FIRE && keyCode != '5' && this.state != 0) {
            // press returns false while already pressed, so a held key's repeats are reported as
            // unhandled.
            return this.press();
        }

        return false;
    }

    /**
     * 事件响应
     */
    protected boolean handleKeyRepeat(int keyCode, int gameAction) {
        return this.handleKeyPress(keyCode, gameAction);
    }

    /**
     * 事件响应
     */
    protected boolean handleKeyRelease(int keyCode, int gameAction) {
        // Only a release that follows an accepted press fires the command. Releasing a disabled or
        // unpressed component does nothing.
        if (gameAction != Canvas.FIRE || keyCode == '5' || this.state == 0 || !this.pressed) {
            return false;
        }

        this.release();
        Component component = this;

        // 默认指令相关
        if (component.defaultCommand == null && component.parent != null) {
            component = component.parent;
        }

        // Only the direct parent is tried for a default command. The release is consumed even when
        // neither has one.
        if (component.defaultCommand == null) {
            return true;
        }

        if (component.commandListener != null)
        {
            // The listener belongs to whichever component owns the default command, but it
            // receives this component as the source.
            component.commandListener.onCommand(component.defaultCommand, this);

            return true;
        }

        ScreenCanvas screen = this.getHost();
        if (screen == null) {
            return true;
        }

        // Without a listener, the host screen runs the command.
        screen.runCommand(component.defaultCommand);

        return true;
    }

    /**
     * 按下
     */
    protected final boolean press() {
        // pressed changes only on real transitions, so the return value tells whether this key
        // started a press.
        if (this.pressed) {
            return false;
        }

        this.pressed = true;

        return true;
    }

    /**
     * 抬起
     */
    protected final void release() {
        if (!this.pressed) {
            return;
        }

        this.pressed = false;
    }

    /**
     * 触发检测
     */
    public final boolean contains(int x, int y) {
        // The coordinates are local, and both edges count as inside. Content past width, up to
        // innerX + innerWidth, also counts.
        if (y < 0 || y > this.height || x < 0 || x > Math.max(this.width, this.innerX + this.innerWidth)) {
            return false;
        }

        return true;
    }

    /**
     * 触发检测
     */
    public static boolean containsPoint(int x, int y, Component view) {
        // x and y are in the parent's content coordinates; a null view contains nothing.
        if (view != null) {
            // 转换为元素内坐标
            x = x - view.offsetX;
            y = y - view.offsetY;

            return view.contains(x, y);
        }

        return false;
    }

    /**
     * 获得焦点
     */
    protected void onFocus(int direction) {
        // The focus event is not sent here but at the end of the next paintComponent, after the
        // component has been drawn.
        this.focused = true;

        // 在重新进入控制
        if (this.commands != null) {
            this.refreshCommandMenu();
        }

        this.focusEventPending = true;
    }

    /**
     * 刷新命令菜单
     */
    public final void refreshCommandMenu() {
        // The static list is emptied first, so the host receives only this component's chain;
        // setCommands gets the same list object on every refresh.
        sharedCommands.clear();

        this.collectCommands(sharedCommands);
    }

    /**
     * 向上收集命令
     */
    protected void collectCommands(ObjectList list) {
        // 添加当前命令
        if (this.commands != null) {
            list.addAll(this.commands);
        }

        // Own commands come first, then each ancestor's. Only the root, which has no parent, hands
        // the list over, so only a host found from the root is used.
        if (this.parent != null) {
            // 继续向上寻找
            this.parent.collectCommands(list);

            return;
        }

        // 容器刷新命令
        ScreenCanvas screen = this.getHost();
        if (screen != null) {
            screen.setCommands(list, this);
        }
    }

    /**
     * 命令触发
     */
    protected boolean dispatchCommand(Command cmd) {
        // Handles only commands registered on this component and only when a listener is set. An
        // exception from the listener is swallowed and the command is reported unhandled.
        if (this.commandListener == null) {
            return false;
        }
        if (this.commands != null && this.commands.contains(cmd)) {
            try {
                // 事件通知
                this.commandListener.onCommand(cmd, this);
                return true;
            }
            catch (Exception exception) {}
        }

        return false;
    }

    /**
     * 失去焦点
     */
    protected void onUnfocus() {
        ScreenCanvas screen;
        // A held press is cancelled so that a later release cannot fire the default command, since
        // handleKeyRelease needs pressed.
        if (this.pressed) {
            this.release();
        }

        this.focused = false;

        if (this.commands != null) {
            // 命令移除
            screen = this.getHost();
            if (screen != null) {
                screen.removeCommands(this);
            }
        }

        // 通知失去焦点事件（仅一次）
        if (!this.focusLostNotified) {
            // The flag starts false, so the first unfocus sends its event even if no focus event
            // was delivered yet.
            this.focusLostNotified = true;

            if (this.eventSink != null) {
                // on_lose_focus
                EventMessage eventMessage = new EventMessage(type, (byte)4, this);
                this.eventSink.onEvent(eventMessage);
            }
        }
    }

    /**
     * 显示
     */
    protected void onShow()
    {
        this.shown = true;
    }

    /**
     * 隐藏
     */
    protected void onHide() {
        this.shown = false;
        // Cancelling the press stops a release that comes after the component is shown again from
        // firing its default command.
        if (this.pressed) {
            this.release();
        }
    }

    /**
     * 添加键对
     */
    public final void setProperty(Object key, Object value) {
        if (this.properties == null) {
            this.properties = new Hashtable();
        }
        // Null keys or values are ignored, as Hashtable accepts neither, but the table is still
        // created.
        if (key != null && value != null)
        {
            this.properties.put(key, value);
        }
    }

    /**
     * 获取值
     */
    public final Object getProperty(Object key) {
        if (this.properties == null) {
            return null;
        }

        return properties.get(key);
    }

    /**
     * 绝对坐标X
     */
    public final int getAbsoluteX() {
        Component parent;

        // 基于偏移
        int x = this.offsetX;
        // With a beside label and no alignment, innerX is added, so the result points at this
        // component's content rather than its origin.
        if (this.titleLabel != null && this.labelBeside && !this.centered && !this.rightAligned) {
            x += this.innerX;
        }

        // 作为父级的标签时不计父级内边距
        parent = this.parent;
        // A component that is its parent's label is drawn at the parent's origin, not inside its
        // content, so the parent's inner offset is taken back out.
        if (parent != null && parent.titleLabel == this) {
            x -= parent.innerX;
        }

        for (; parent != null; parent = parent.parent) {
            x += parent.offsetX  + parent.innerX;
        }

        return x;
    }

    /**
     * 绝对坐标Y
     */
    public final int getAbsoluteY() {
        Component parent;

        int y = this.offsetY;

        // 作为父级的标签时不计父级内边距
        parent = this.parent;
        if (parent != null && parent.titleLabel == this) {
            y -= parent.innerY;
        }

        for (; parent != null; parent = parent.parent) {
            y += parent.offsetY + parent.innerY;
            // Y also adds each Container's scrollY; X has no such term.
            if (parent instanceof Container) {
                y += ((Container) parent).scrollY;
            }
        }

        return y;
    }

    /**
     * 设置可见性
     */
    public final void setVisible(boolean visible) {
        ScreenCanvas screen;

        boolean hide = !visible;
        // Returns when visibility already matches, so state and height are saved only once per
        // hide.
        if (hide == this.hidden) {
            return;
        }

        // 父级为Container时调整滚动
        if (this.parent instanceof Container) {
            Container container = (Container) parent;

            //visibility == false并且已经显示
            if (hide && this.focused) {
                // A focused item being hidden loses its host commands, and the container is asked
                // to focus an item near its index.
                screen = this.getHost();

                if (screen != null) {
                    // 移除所有命令，恢复一级菜单
                    screen.removeCommands(this);
                }

                int index = container.indexOf(this);

                // When focus moves to a later item, the list scrolls by the hidden height plus
                // vgap. Scroll values are kept at 0 or below.
                if (container.focusNearest(index)) {
                    // 索引超出情况
                    if (container.focusedIndex > index) {
                        // 出现在上界
                        int newScroll = container.scrollY + height + container.vgap;
                        if (newScroll > 0) {
                            // 防止超界
                            newScroll = 0;
                        }

                        container.setScrollY(newScroll);
                    }
                    else {
                        container.scrollToChild(0, container.focusedChild);
                    }
                }
            }

            // 未显示且位于焦点之前
            else if (!this.focused && container.focusedIndex > container.indexOf(this)) {
                // Only items above the focused one change the scroll, so the focused item keeps
                // its place on screen.
                if (hide) {
                    // Hiding an unfocused item above the focus shifts the scroll by its height, so
                    // the focused item stays in place.
                    int newScroll = container.getScrollY() + this.height;
                    if (newScroll > 0) {
                        // 防止超界
                        newScroll = 0;
                    }

                    container.setScrollY(newScroll);
                }
                else {
                    // 当前节点的偏移
                    if (this.savedHeight == 0 && this.parent != null) {
                        // An item hidden before it was ever measured is unhidden early and laid
                        // out at the parent's inner width, so its height is known for the focus
                        // shift below.
                        this.hidden = false;
                        // 重新布局
                        this.laidOut = false;
                        this.getPreferredHeight(this.parent.innerWidth, this.parent.innerWidth);
                    }
                }

                Component component = this;

                // Each component from this one up whose focusX is set gets its focusY moved by
                // this item's height.
                while (component != null) {
                    if (component.focusX != -9999) {
                        // 调整偏移
                        component.focusY += this.height;
                    }
                    // 向父级查找
                    component = component.parent;
                }
            }
        }

        // 已隐藏
        if (hide) {
            // State is saved and forced to 0, so a hidden item ignores FIRE.
            this.savedState = this.state;
            this.savedHeight = this.height;
            this.state = 0;
        }
        else {
            this.state = this.savedState;
        }

        this.hidden = hide;

        // Ancestors are marked stale; when hiding, the repaint inside is skipped because hidden is
        // already true.
        this.invalidateAll();
    }

    /**
     * 按下
     */
    protected boolean handlePointerPress(int pressX, int pressY) {
        // Pointer presses in this component's local coordinates are handled as FIRE with key code
        // -1.
        if (this.contains(pressX, pressY)) {
            return this.handleKeyPress(-1, Canvas.FIRE);
        }
        return false;
    }

    /**
     * 抬起
     */
    protected boolean handlePointerRelease(int releaseX, int releaseY) {
        if (this.contains(releaseX, releaseY)) {
            return this.handleKeyRelease(-1, Canvas.FIRE);
        }
        return false;
    }
}
