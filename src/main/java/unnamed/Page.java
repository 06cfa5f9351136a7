package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that shows an ItemContainer root below an optional focused item pinned at the top, with a
 * scroll bar on the right and a progress bar while a transition runs. Key and pointer input reach
 * the focused item, then the scroll bar, then the root.
 */
public abstract class Page extends Canvas
{
    protected Style style;

    public byte state = 0;

    public String label;

    public int width;

    public int height;

    private static int selectKey = AppState.selectKey;

    private static int cancelKey = AppState.cancelKey;

    private int backgroundColor = 0x091023;

    private ScrollBar scrollBar = new ScrollBar();

    private ObjectList commandList;

    private CommandListener commandListener;

    private CommandForwarder commandDispatcher;

    private int scrollX;

    protected int contentY;

    /** The width of the form's viewport. */
    protected int contentWidth;

    /** The height of the form's viewport. */
    protected int contentHeight;

    /** The item which has the focus. */
    private FormItem focusedItem;

    /** The default item. */
    private FormItem defaultItem;

    /**
     * The y-offset of the viewport, the height of the 'focusedItem'.
     */
    private int topOffset;

    private boolean transitioning = false;

    private int transitionProgress = 0;

    boolean transitionFinished = false;

    private Thread animator = null;

    protected boolean editing = false;

    public EventListener transition;

    public KeyFilter keyListener;

    public ItemContainer root;

    public String onLoadScript;

    public String onUnloadScript;

    /**
     * Serialises painting with key presses. keyRepeated, keyReleased and the pointer handlers do
     * not take it.
     */
    private final Object lock;

    /**
     * Set when a press reaches the root. keyReleased forwards a release to the root only while
     * this is set, so each release matches one dispatched press.
     */
    private boolean keyPending = false;

    /** Whether this page has been sized. */

    private boolean sized;

    public Page (Style style, boolean focusable)
    {
        scrollBar.screen = this;

        commandDispatcher = new CommandForwarder (this);
        // The platform listener is always the forwarder. setCommandListener is overridden to store
        // the application listener for handleCommand instead of replacing this one.
        super.setCommandListener (commandDispatcher);

        root = new ItemContainer (true);
        root.screen = this;
        root.focused = true;
        // A null style falls back to Styles.styleInput, so style is never null after construction.
        if (style == null)
        {
            this.style = Styles.styleInput;
        } else
        {
            this.style = style;
        }

        lock = new Object ();
    }

    private void resize (int pageWidth, int pageHeight)
    {

        // A zero dimension means the size is not known yet. sized stays false, so showNotify,
        // paint and currentHeight retry later.
        if (pageHeight == 0 || pageWidth == 0)
        {
            return;
        }
        this.height = pageHeight;
        this.width = pageWidth;

        if (this.style != null)
        {
            // Re-applies the current style to the root tree before it is laid out at the new size.
            if (root != null)
            {
                root.applyStyle (this.style, true);
            }
        }

        if (root != null)
        {
            root.screen = this;
        }

        layout (0, 0, this.width, this.height);
        sized = true;
    }

    /**
     * Layout items.
     * 
     * @param x The <code>x</code> coordinate of the top-left corner.
     * @param y The <code>y</code> coordinate of the top-left corner.
     * @param pageWidth The allocated width.
     * @param pageHeight The allocated height.
     */
    private void layout (int x, int y, int pageWidth, int pageHeight)
    {

        // Splits the page into the pinned focused item and the content viewport below it. For
        // example, height 320 with a 40-pixel focused item gives contentY 40 and contentHeight
        // 280. topOffset is only cleared by setFocusedItem(null).
        if (pageWidth <= 0 || pageHeight <= 0)
        {
            return;
        }

        // Layout the focused item.
        if (focusedItem != null)
        {
            focusedItem.posX = 0;
            focusedItem.posY = 0;
            // Measured against the stored page width, not the pageWidth argument.
            topOffset = focusedItem.getPreferredHeight (width, width);
        }

        int topMargin = 0 + topOffset;
        int availableHeight = pageHeight - topOffset;

        // Layout the scroll bar and the root.
        if (root != null)
        {
            scrollBar.viewHeight = availableHeight;
            scrollBar.getPreferredWidth (pageWidth, pageWidth);
            root.getPreferredHeight (pageWidth, pageWidth);
        }

        // Any relayout puts the horizontal content origin back to 0.
        scrollX = 0;

        // Update the content's location and size.
        contentY = topMargin;
        contentWidth = pageWidth;
        contentHeight = availableHeight;

        if (root != null)
        {
            root.setMaxHeight (availableHeight);
        }

    }

    public void showNotify ()
    {
        
        // A repeated notify for the page that is already current and visible does nothing.
        if( AppState.currentCanvas==this && isShown())
        {
            return;
        }
        try
        {
            

            // Sizing happens on first show or paint, and is retried until a non-zero size has been
            // seen.
            if (!sized)
            {
                resize (getWidth (), getHeight ());
            }

            if (root != null)
            {
                root.onShow ();
            }
            // Determine if revalidation is required (resize related).
            if (sized)
            {
                int winWidth = width;

                // Validate container
                if (root != null)
                {
                    // The root is laid out again only when its layout was marked invalid.
                    if (!root.layoutValid)
                    {
                        
                        root.layout (winWidth, winWidth);
                    }
                }

                layout (0, 0, width, height);
            }
        } catch (Exception e)
        {
        }
        
        // Recorded even if showing failed, because exceptions above are swallowed.
        AppState.currentCanvas = this;
    }

    /**
     * This method is a notifier called from the application management software
     * to indicate that this Canvas is about to be hidden.
     */
    public void hideNotify ()
    {
        if (root != null)
        {
            root.onHide ();
        }

        if (transition != null)
        {
            // Event type 6 is sent on hide only when both a transition listener and an unload
            // script are set.
            if (onUnloadScript != null)
            {
                Event e = new Event (state, (byte) 6, this);
                transition.handleAction (e);
            }
        }

    }

    /**
     * Shows a progress bar and ignores input, except the cancel key, until stopTransition. Only
     * one AnimationThread runs per page at a time.
     */
    public final void startTransition (EventListener trans)
    {
        transition = trans;
        transitioning = true;

        transitionProgress = 1;
        repaint ();

        // Must be false before the thread starts, or its loop would exit immediately.
        transitionFinished = false;

        if (animator == null)
        {
            animator = new AnimationThread (this);
            animator.start ();
        }
    }

    /**
     * Setting transitionFinished ends the AnimationThread loop. Dropping the reference lets the
     * next startTransition create a fresh thread. Event type 7 is then sent to the listener.
     */
    public final void stopTransition ()
    {
        transitioning = false;
        transitionFinished = true;

        if (animator != null)
        {
            animator = null;
        }

        repaint ();

        if (transition != null)
        {
            Event e = new Event (state, (byte) 7, this);
            transition.handleAction (e);
        }
    }

    public final void setTransitionProgress (int progress)
    {
        this.transitionProgress = progress;
        repaint ();
    }

    public void paint (Graphics g)
    {

        // The bar is drawn before the early return so it still shows while the root has no
        // children. The background fill below erases it, so it is drawn again at the end.
        if (transitioning)
        {

            g.setColor (0xffffff);
            g.drawLine (0, height - 3, width, height - 3);
            g.drawLine (0, height - 2, width, height - 2);

            g.setColor (0xff0000);
            g.drawLine (0, height - 3, transitionProgress, height - 3);
            g.drawLine (0, height - 2, transitionProgress, height - 2);
        }

        if (!sized)
        {
            resize (getWidth (), getHeight ());
        }

        // Return if the Root is not initialized yet.
        if (root == null || root.children == null || root.children.getSize () <= 0)
        {
            return;
        }

        synchronized (lock)
        {
            // Clear the background.
            g.setColor (backgroundColor);
            g.fillRect (0, 0, width, height);

            // Paint focused item at the top.
            if (focusedItem != null)
            {
                focusedItem.paint (0, 0, 0, width, g);
                focusedItem.posY = 0;
            }

            // Paint the canvas content.
            int tx = scrollX;
            int ty = contentY;
            int cw = contentWidth;
            int ch = contentHeight;

            root.getPreferredHeight (cw, cw);

            // The clip is saved and restored so the root paints only inside the content viewport,
            // leaving the pinned item and the later overlays unclipped.
            int oldClipX = g.getClipX ();
            int oldClipY = g.getClipY ();
            int oldClipW = g.getClipWidth ();
            int oldClipH = g.getClipHeight ();

            g.clipRect (tx, ty, cw, ch);
            if (g.getClipHeight () > 0)
            {
                root.posX = tx;
                root.posY = ty;
                root.paint (tx, ty, tx, tx + cw, g);
            }
            g.setClip (oldClipX, oldClipY, oldClipW, oldClipH);

            // Render the scroll bar
            if (root != null && root.height > contentHeight)
            {
                // The bar appears only when the root is taller than the viewport. computeThumb
                // returns the bar width, which places the bar at the right edge.
                int rootHeight = root.height;
                int rootOffset = root.focusRectY;
                root.updateScroll ();
                int scrollBarX = width
                        - scrollBar.computeThumb (width, contentHeight, rootHeight,
                                rootOffset);
                scrollBar.posX = scrollBarX;
                scrollBar.posY = contentY;
                scrollBar.paint (scrollBarX, contentY, scrollBarX, width, g);
            }
        }

        if (transitioning)
        {
            g.setColor (0xffffff);
            g.drawLine (0, height - 4, width, height - 4);
            g.drawLine (0, height - 3, width, height - 3);
            g.drawLine (0, height - 2, width, height - 2);

            g.setColor (0xff0000);
            g.drawLine (0, height - 4, transitionProgress, height - 4);
            g.drawLine (0, height - 3, transitionProgress, height - 3);
            g.drawLine (0, height - 2, transitionProgress, height - 2);
        }
    }

    public void keyPressed (int keyCode)
    {
        // During a transition the cancel key stops it and every other key is dropped.
        if (transitioning)
        {
            if (keyCode == cancelKey)
            {
                stopTransition ();
            }
            return;
        }
        synchronized (lock)
        {
            try
            {
                int gameKey = -1;
                try
                {
                    gameKey = getGameAction (keyCode);
                } catch (Exception e)
                {
                    gameKey = -1;
                }
                boolean handled = false;

                if (editing)
                {
                    // Keypad digits 2, 4, 6 and 8 are excluded so numeric keys that map to game
                    // actions are not taken as directions. While editing, UP is ignored, DOWN
                    // leaves editing, and LEFT or RIGHT go to the focused item and then the root.
                    if (gameKey == Canvas.UP && keyCode != Canvas.KEY_NUM2)
                    {
                        return;
                    }
                    if (gameKey == Canvas.DOWN && keyCode != Canvas.KEY_NUM8)
                    {
                        // End scroller editing.
                        editing = false;

                        focusedItem.onUnfocus ();

                        repaint ();

                        return;
                    }
                    if ((gameKey == Canvas.LEFT && keyCode != Canvas.KEY_NUM4)
                            || (gameKey == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6))
                    {
                        focusedItem.keyPressed (keyCode, gameKey);
                        // Scroller state has changed, pass it to the root
                        // straight ahead.
                        dispatchKey (keyCode, gameKey);

                        repaint ();

                        return;
                    }

                } else
                {
                    handled = dispatchKey (keyCode, gameKey);
                }

                // Not editing: enter the scroller editing mode.
                if (!handled && keyCode != Canvas.KEY_NUM2 && gameKey == Canvas.UP
                        && focusedItem != null && (focusedItem instanceof TabBar))
                {
                    // Editing starts only when the root did not consume UP and the focused item is
                    // a TabBar.
                    focusedItem.onFocus (Canvas.UP);

                    editing = true;
                    repaint ();

                    return;
                } else if (handled)
                {
                    if (gameKey == Canvas.UP || gameKey == Canvas.DOWN)
                    {
                        // Reset the scroll bar.
                        scrollBar.reset ();
                    }

                    repaint ();
                }

                // Pass unhandled keys to the key listener.
                if (keyListener == null || handled
                        || !keyListener.accepts (keyCode))
                {
                    return;
                }
            } catch (Exception e)
            {
                e.printStackTrace ();
            }
        }

    }

    /**
     * Repeats bypass the lock and the editing mode and go straight to the root.
     */
    public void keyRepeated (int keyCode)
    {
        if (transitioning)
        {
            return;
        }

        try
        {

            int gameKey = 0;
            try
            {
                gameKey = getGameAction (keyCode);
            } catch (Exception e)
            {

            }
            boolean handled = (root == null) ? false : root.keyRepeated (keyCode,
                    gameKey);

            if (handled)
            {
                repaint ();
            }
            return;
        } finally
        {
        }
    }

    public void keyReleased (int keyCode)
    {
        if (transitioning)
        {
            return;
        }

        boolean handled = false;
        try
        {
            int gameKey = 0;
            try
            {
                gameKey = getGameAction (keyCode);
            } catch (Exception e)
            {

            }

            // Releases are ignored while editing. A release with no pending press counts as
            // handled and only causes a repaint.
            if (!editing)
            {
                if (root == null)
                {
                    handled = false;
                } else if (keyPending)
                {
                    keyPending = false;
                    handled = root.keyReleased (keyCode, gameKey);
                } else
                {
                    handled = true;
                }
            }

            if (handled)
            {
                repaint ();
            }
        } finally
        {
        }
    }

    protected boolean dispatchKey (int keyCode, int gameKey)
    {
        if (root == null)
        {
            return false;
        }
        // Marks a press as dispatched so the matching release is forwarded by keyReleased.
        keyPending = true;

        return root.keyPressed (keyCode, gameKey);
    }

    public void setCommandListener (CommandListener l)
    {
        this.commandListener = l;
    }

    public final CommandListener getCommandListener ()
    {
        return commandListener;
    }

    /**
     * Register commands.
     * 
     * @param cmdArray The commands to handle.
     */
    protected final void bindCommands (ObjectList cmdArray, FormItem dft)
    {
        // Replaces any previously bound commands. A null cmdArray only removes them.
        if (cmdArray != null)
        {
            Object []arrObject = cmdArray.getElements ();
            if (commandList == null)
            {
                commandList = new ObjectList (arrObject.length);
            } else
            {
                if (commandList.getSize () > 0)
                {
                    unbindCommands (dft);
                }
                commandList.clear ();
            }

            // Add all commands to the Screen and the commandList.
            for (int i = 0; i < arrObject.length; i++)
            {
                Command cmd = (Command) arrObject[i];
                if (cmd == null)
                {
                    // Stops at the first null slot, since the elements array may be longer than
                    // the number of commands stored.
                    break;
                }

                addCommand (cmd);
                commandList.add (cmd);
            }
        }else
        {
            if(commandList!=null)
            {
                unbindCommands (dft);
                commandList.clear ();
            }
        }
        this.defaultItem = dft;

    }

    /**
     * Unregister commands.
     */
    protected final void unbindCommands (FormItem dft)
    {
        // Remove all commands from the screen and the commandList.
        if (commandList != null)
        {
            Object []arrObject = commandList.getElements ();
            for (int i = 0; i < arrObject.length; i++)
            {
                Command cmd = (Command) arrObject[i];
                if (cmd == null)
                {
                    break;
                }

                removeCommand (cmd);
            }
        }

        // Make sure the default item is removed
        if (defaultItem == dft)
        {
            defaultItem = null;
        }
    }

    protected final void dispatchCommand (Command cmd)
    {
        // Pending repaints are flushed before the command is handled.
        repaint ();
        serviceRepaints ();
        handleCommand (cmd);
    }

    public final int currentHeight ()
    {
        if (!sized)
        {
            resize (getWidth (), getHeight ());
        }
        return height;
    }

    /**
     * Handles low-level command events.
     */
    protected final boolean handleCommand (Command cmd)
    {
        // The root gets the first chance at a command, and the focused item only when there is no
        // root. Once a listener is set, unhandled commands are reported as handled.
        FormItem item = root;
        if (item == null)
        {
            item = getFocusedItem ();
        }
        if ((item != null) && item.dispatchCommand (cmd))
        {
            // The item has handled the command.
            return true;
        } else if (commandListener != null)
        {

            // handle the command using CommandListener
            commandListener.commandAction (cmd, this);
            return true;
        }

        return false;
    }

    /**
     * Show the specified item.
     * 
     * @param item The item to show.
     */
    public void showItem (FormItem item)
    {
        // Find the index of the item.
        int index = (item == null) ? -1 : (root.children.indexOf (item));
        // The item is deeper in the tree. Its ancestors are collected until one sits directly in
        // the root. That container is focused first, then each level is entered in turn. For
        // example, item in container C under the root gives focus to C, then to the item inside C.
        // The walk stops at the first item that is not interactive.
        if (item != null && index == -1)
        {
            // The item is a grandchild. Make sure all its ancestors
            // are visible. Find the topmost container.
            ObjectList path = new ObjectList ();
            path.add (item);
            FormItem ancestor = item.parent;
            while (ancestor != null)
            {
                if (ancestor.parent == root
                        && (index = root.children.indexOf (ancestor)) != -1)
                {
                    // Move up and down, starting with the given container.
                    updateItem (index, ancestor, false);
                    for (int i = path.getSize () - 1; i >= 0; i--)
                    {
                        // Select the item in the parent container, and enter it.
                        FormItem focusOne = (FormItem) path.get (i);
                        if (focusOne.interactionFlag == 0)
                        {
                            return;
                        }
                        ItemContainer container = (ItemContainer) focusOne.parent;
                        index = container.indexOf (focusOne);
                        container.setFocusedChild (index, focusOne, 0);
                    }

                    return;
                }
                path.add (ancestor);
                ancestor = ancestor.parent;
            }
        }

        updateItem (index, item, false);
    }

    private void updateItem (int topIndex, FormItem targetItem, boolean layoutOnly)
    {
        // A -1 index clears the root's focus. Non-interactive items are skipped unless layoutOnly
        // is set. Index 0 also scrolls back to the top.
        if (topIndex == -1 || targetItem == null
                || (targetItem.interactionFlag == 0 && !layoutOnly))
        {
            if (topIndex == -1)
            {
                root.clearFocus (-1);
            }
            return;
        }

        root.setFocusedChild (topIndex, targetItem, 0);

        // Scroll to the top.
        if (topIndex == 0)
        {
            root.setScrollOffset (0);
        }
    }

    protected final void setFocusedItem (FormItem item)
    {
        // Pins the item at the top of the page. Layout is redone only once sized, otherwise it
        // waits for the first resize.
        focusedItem = item;

        // Update the offset of the viewport.
        if (item == null)
        {
            topOffset = 0;
        } else
        {
            item.screen = this;
        }

        // Update the layout if the screen is already sized.
        if (sized)
        {
            layout (0, 0, width, height);
        }
    }

    /**
     * Get the currently focused item.
     * 
     * @return The currently focused item.
     */
    public final FormItem getFocusedItem ()
    {
        if (root != null)
        {
            // Check if any pending showItem is necessary.
            if (root.focusPending)
            {
                FormItem itemList[] = root.getChildren ();
                for (int i = 0; i < itemList.length; i++)
                {
                    // While focus is pending, the first interactive child at or after pendingIndex
                    // counts as focused.
                    if (i >= root.pendingIndex
                            && itemList[i].interactionFlag != 0)
                    {
                        return itemList[i];
                    }
                }
            }
            return root.focusedChild;
        } else
        {
            return defaultItem;
        }
    }

    /**
     * Notifies the screen that the focused item has been changed.
     */
    protected final void onFocusChange (FormItem item)
    {
    }

    public final int getContentHeight ()
    {
        // A zero height triggers layout. Layout does nothing before the page is sized, so 0 can
        // still be returned.
        if (contentHeight == 0)
        {
            layout (0, 0, width, height);
        }
        return contentHeight;
    }

    /**
     * Whether the key is the select or cancel key and the game action is not a
     * direction.
     */
    public final boolean isGameKey (int keyCode, int gameAction)
    {
        return !(gameAction == Canvas.UP || gameAction == Canvas.DOWN
                || gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT)
                && ((keyCode == selectKey) || (keyCode == cancelKey));
    }

    /**
     * Called when pointer is pressed.
     */
    public void pointerPressed (int x, int y)
    {
        if (transitioning)
        {
            return;
        }

        // Order: focused item, then a hit on it, then the scroll bar once it has been placed (posX
        // not 0), then the root. Coordinates are made relative to each target by subtracting its
        // posX and posY.
        try
        {
            // Give focused item the first chance at handling the event.
            if (focusedItem != null
                    && focusedItem
                            .handlePointerPressed (x - focusedItem.posX, y - focusedItem.posY))
            {
                return;
            }

            // Handle the focused item (if any).
            if (focusedItem != null && FormItem.isHit (x, y, focusedItem))
            {
                // The pointer is inside the focused item.
                return;
            }

            // Check if the click hit the scroll bar
            if (scrollBar.posX != 0 && scrollBar.handlePointerPressed (
                            x - scrollBar.posX, y - scrollBar.posY))
            {
                return;
            }
            if (scrollBar != null && FormItem.isHit (x, y, scrollBar))
            {
                // The pointer is inside the scroll bar.
                return;
            }

            // Ignore points below the page.
            if (y > height)
            {
                // Presses below the page are ignored.
                return;
            }

            boolean handled = (root == null) ? false : root.handlePointerPressed (
                    x - root.posX, y - root.posY);

            if (handled)
            {
                repaint ();
            }
        } catch (Exception e)
        {
        }

    }

    /**
     * Called when pointer is released.
     */
    public void pointerReleased (int x, int y)
    {
        if (transitioning)
        {
            return;
        }
        // Give focused item the first chance at handling the event.
        if (focusedItem != null
                && focusedItem.handlePointerReleased (x - focusedItem.posX, y
                        - focusedItem.posY))
        {
            return;
        }

        // Handle the focused item (if any).
        if (focusedItem != null && FormItem.isHit (x, y, focusedItem))
        {
            // The pointer is inside the focused item.
            return;
        }

        // Check if the scrollbar handles the event
        if (scrollBar.handlePointerReleased (x - scrollBar.posX, y - scrollBar.posY))
        {
            return;
        }
        if (scrollBar != null && FormItem.isHit (x, y, scrollBar))
        {
            // The pointer is inside the scroll bar.
            return;
        }

        boolean handled = (root == null) ? false : root.handlePointerReleased (x
                - root.posX, y - root.posY);
        if (handled)
        {
            repaint ();
        }
    }
}
