/*
 * Base full-screen canvas that hosts a root Container, an optional header overlay and a right-edge
 * ScrollBar. Sizing is lazy: resize runs on the first showNotify, paint or getContentHeight, and
 * layoutViews splits the screen into a header band of the overlay's preferred height and a content
 * view below it. Key and pointer input go to the overlay or scroll bar first and then to the root
 * container. While a transition runs, all input is ignored except the right soft key, which ends
 * it. beginTransition starts an AnimationThread that advances a progress line at the bottom, and
 * endTransition tells it to stop and sends event type 7. Painting and key press/release handling
 * share one lock.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public abstract class ScreenCanvas extends Canvas {
	public byte screenId = 0;
	
	/**
	 * Read from AppContext once, when the class is initialised; isSoftKey and the transition
	 * cancel in keyPressed compare against these.
	 */
	private static int leftKeyCode = AppContext.leftSoftKey;
	private static int rightKeyCode = AppContext.rightSoftKey;
	/**
	 * Header component painted at the top; its preferred height becomes headerHeight and so pushes
	 * the content view down.
	 */
	private Component overlay;
	private int headerHeight;
	private int backgroundColor = 0x00091023;
	protected Style style;
	public int width;
	public int height;
	public Container rootContainer;
	/**
	 * Set only once resize has seen a non-zero width and height; until then paint, showNotify and
	 * getContentHeight retry resize.
	 */
	private boolean sized;
	private Component commandOwner;
	private ScrollBar scrollBar = new ScrollBar();
	private int viewLeft;
	protected int viewTop;
	protected int viewWidth;
	protected int viewHeight;
	/**
	 * Shared monitor for paint, keyPressed and keyReleased, so key handling and painting of the
	 * tree do not interleave.
	 */
	private final Object lock;
	private ObjectList commands;
	private CommandListener commandListener;
	private CommandForwarder internalCommandListener;
	private boolean transitioning;
	private int progress;
	/**
	 * Package-visible so AnimationThread can poll it; endTransition sets it and beginTransition
	 * clears it.
	 */
	boolean stopRequested;
	private Thread animator;
	protected boolean inMenu;
	/**
	 * Set by dispatchKey and consumed by keyReleased, so a release is forwarded to the root
	 * container only after a press was dispatched; hideNotify clears it.
	 */
	private boolean keyPending;
	public String loadAction;
	public String unloadAction;
	public EventListener eventListener;
	public IndexFilter keyListener;

	public ScreenCanvas(Style style, boolean transition) {
		this.transitioning = false;
		this.progress = 0;
		this.stopRequested = false;
		this.animator = null;
		this.inMenu = false;
		this.keyPending = false;
		this.scrollBar.host = this;
		this.internalCommandListener = new CommandForwarder(this);
		// Goes through super because this class overrides setCommandListener to store an
		// application listener instead; platform commands therefore reach handleCommand first.
		super.setCommandListener(this.internalCommandListener);
		this.rootContainer = new Container(true);
		this.rootContainer.host = this;
		this.rootContainer.focused = true;
		if (style == null) {
			this.style = Theme.headerStyle;
		} else {
			this.style = style;
		}

		this.lock = new Object();
	}

	private void resize(int width, int height) {
		// A zero dimension leaves sized false, so a later call tries again.
		if (height != 0 && width != 0) {
			this.height = height;
			this.width = width;
			if (this.style != null) {
				if (this.rootContainer != null) {
					this.rootContainer.setStyleReset(this.style, true);
				}
			}

			if (this.rootContainer != null) {
				this.rootContainer.host = this;
			}

			this.layoutViews(0, 0, this.width, this.height);
			this.sized = true;
		}
	}

	/**
	 * Only vw and vh are used and the view always starts at x 0; e.g. height 320 with a 40-pixel
	 * overlay gives viewTop 40 and viewHeight 280.
	 */
	private void layoutViews(int vx, int vy, int vw, int vh) {
		if (vw > 0 && vh > 0) {
			if (this.overlay != null) {
				this.overlay.offsetX = 0;
				this.overlay.offsetY = 0;
				this.headerHeight = this.overlay.getPreferredHeight(this.width, this.width);
			}

			int contentHeight = vh - this.headerHeight;
			if (this.rootContainer != null) {
				this.scrollBar.viewHeight = contentHeight;
				this.scrollBar.getPreferredWidth(vw, vw);
				this.rootContainer.getPreferredHeight(vw, vw);
			}

			this.viewLeft = 0;
			this.viewTop = this.headerHeight;
			this.viewWidth = vw;
			this.viewHeight = contentHeight;
			if (this.rootContainer != null) {
				this.rootContainer.setViewHeight(contentHeight);
			}

		}
	}

	public void showNotify() {
		// Skipped only when this canvas is already the current screen and shown, so a repeated
		// notification does not redo layout.
		if (this != AppContext.currentScreen || !this.isShown()) {
			try {
				if (!this.sized) {
					this.resize(this.getWidth(), this.getHeight());
				}

				if (this.rootContainer != null) {
					this.rootContainer.onShow();
				}

				if (this.sized) {
					if (this.rootContainer != null && !this.rootContainer.laidOut) {
						this.rootContainer.layout(this.width, this.width);
					}

					this.layoutViews(0, 0, this.width, this.height);
				}
			} catch (Exception ignored) {
			}

			// Recorded even when sizing or layout threw, because the exception is swallowed above.
			AppContext.currentScreen = this;
		}
	}

	public void hideNotify() {
		this.keyPending = false;
		if (this.rootContainer != null) {
			this.rootContainer.onHide();
		}

		if (this.eventListener != null && this.unloadAction != null) {
			// The hide event (type 6) is sent only when an unload action is set.
			EventMessage event = new EventMessage(this.screenId, (byte) 6, this);
			this.eventListener.onEvent(event);
		}

	}

	/**
	 * Resets progress to 1 and repaints, and starts an animator only when none is held;
	 * endTransition drops the reference, so the next call creates a fresh thread. stopRequested is
	 * cleared before the start so the new thread's loop runs.
	 */
	public final void beginTransition(EventListener listener) {
		this.eventListener = listener;
		this.transitioning = true;
		this.progress = 1;
		this.repaint();
		this.stopRequested = false;
		if (this.animator == null) {
			this.animator = new AnimationThread(this);
			this.animator.start();
		}

	}

	public final void endTransition() {
		this.transitioning = false;
		// The animator exits on its next poll, within about 200 ms; the reference is dropped
		// without waiting for it.
		this.stopRequested = true;
		if (this.animator != null) {
			this.animator = null;
		}

		this.repaint();
		if (this.eventListener != null) {
			// Event type 7 follows every end of a transition when a listener is set, including a
			// cancel by the right soft key.
			EventMessage event = new EventMessage(this.screenId, (byte) 7, this);
			this.eventListener.onEvent(event);
		}

	}

	public final void setProgress(int progress) {
		this.progress = progress;
		this.repaint();
	}

	public void paint(Graphics g) {
		// This two-line bar (full-width track, then the part up to progress) is drawn even before
		// sizing or with an empty root; with items it is covered by the background fill and
		// redrawn three lines tall below.
		if (this.transitioning) {
			g.setColor(16777215);
			g.drawLine(0, this.height - 3, this.width, this.height - 3);
			g.drawLine(0, this.height - 2, this.width, this.height - 2);
			g.setColor(16711680);
			g.drawLine(0, this.height - 3, this.progress, this.height - 3);
			g.drawLine(0, this.height - 2, this.progress, this.height - 2);
		}

		if (!this.sized) {
			this.resize(this.getWidth(), this.getHeight());
		}

		// With no items in the root, nothing beyond the transition bar is painted.
		if (this.rootContainer != null && this.rootContainer.items != null && this.rootContainer.items.size() > 0) {
			synchronized (this.lock) {
				g.setColor(this.backgroundColor);
				g.fillRect(0, 0, this.width, this.height);
				if (this.overlay != null) {
					this.overlay.paintComponent(0, 0, 0, this.width, g);
					this.overlay.offsetY = 0;
				}

				// The caller's clip is saved so it can be restored after the root container is
				// clipped to the view rectangle.
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				int vt = this.viewTop;
				int vo = this.viewLeft;
				int vh = this.viewHeight;
				int vw = this.viewWidth;
				this.rootContainer.getPreferredHeight(vw, vw);
				g.clipRect(vo, vt, vw, vh);
				// An empty intersection, e.g. a repaint confined to the header, skips painting the
				// root.
				if (g.getClipHeight() > 0) {
					this.rootContainer.offsetX = vo;
					this.rootContainer.offsetY = vt;
					this.rootContainer.paintComponent(vo, vt, vo, vo + vw, g);
				}

				g.setClip(clipX, clipY, clipWidth, clipHeight);
				// The scroll bar is drawn along the right edge only when the content overflows
				if (this.rootContainer != null && this.rootContainer.height > this.viewHeight) {
					int screenWidth = this.width;
					// layoutBar returns the bar's width so it can be right-aligned; e.g. a
					// 240-pixel screen with a 4-pixel bar gives barX 236.
					int barWidth = this.scrollBar.layoutBar(screenWidth, this.viewHeight, this.rootContainer.height, this.rootContainer.scrollY);
					int barX = screenWidth - barWidth;
					this.scrollBar.offsetX = barX;
					this.scrollBar.offsetY = this.viewTop;
					this.scrollBar.paintComponent(barX, this.viewTop, barX, screenWidth, g);
				}
			}

			if (this.transitioning) {
				g.setColor(16777215);
				g.drawLine(0, this.height - 4, this.width, this.height - 4);
				g.drawLine(0, this.height - 3, this.width, this.height - 3);
				g.drawLine(0, this.height - 2, this.width, this.height - 2);
				g.setColor(16711680);
				g.drawLine(0, this.height - 4, this.progress, this.height - 4);
				g.drawLine(0, this.height - 3, this.progress, this.height - 3);
				g.drawLine(0, this.height - 2, this.progress, this.height - 2);
			}

		}
	}

	public void keyPressed(int keyCode) {
		// During a transition only the right soft key has any effect: it ends the transition.
		if (this.transitioning) {
			if (keyCode == rightKeyCode) {
				this.endTransition();
			}

		} else {
			// Stays -1 if getGameAction throws, so no directional branch below matches.
			int gameAction = -1;
			synchronized (this.lock) {
				try {
					try {
						gameAction = this.getGameAction(keyCode);
					} catch (Exception ignored) {
					}

					boolean handled = false;
					if (this.inMenu) {
						// Menu mode: up is ignored, down closes the menu, left/right go to the overlay;
						// the numeric keys 2, 8, 4 and 6 are excluded
						if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
							return;
						}

						if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
							this.inMenu = false;
							this.overlay.onUnfocus();
							this.repaint();
							return;
						}

						if (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 || gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
							this.overlay.handleKeyPress(keyCode, gameAction);
							// In menu mode left and right reach both the overlay and, through
							// dispatchKey, the root container; the latter result is ignored.
							this.dispatchKey(keyCode, gameAction);
							this.repaint();
							return;
						}
					} else {
						handled = this.dispatchKey(keyCode, gameAction);
					}

					// An unhandled up press that is not key 2 moves focus into a TabBar overlay
					// and enters menu mode.
					if (!handled && keyCode != Canvas.KEY_NUM2 && gameAction == Canvas.UP && this.overlay != null && this.overlay instanceof TabBar) {
						this.overlay.onFocus(Canvas.UP);
						this.inMenu = true;
						this.repaint();
						return;
					}

					if (handled) {
						this.repaint();
					}

					// The key listener sees only keys that neither the menu path nor the root
					// container handled.
					if (this.keyListener != null && !handled && this.keyListener.accept(keyCode)) {
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	public void keyRepeated(int keyCode) {
		if (!this.transitioning) {
			// Unlike keyPressed, repeats default the game action to 0 and bypass the lock and menu
			// mode, going straight to the root container.
			int gameAction = 0;

			try {
				gameAction = this.getGameAction(keyCode);
			} catch (Exception ignored) {
			}

			boolean handled;
			if (this.rootContainer == null) {
				handled = false;
			} else {
				handled = this.rootContainer.handleKeyRepeat(keyCode, gameAction);
			}

			if (handled) {
				this.repaint();
			}

		}
	}

	public void keyReleased(int keyCode) {
		if (!this.transitioning) {
			boolean handled = false;

			synchronized (this.lock) {
				int gameAction = 0;

				try {
					gameAction = this.getGameAction(keyCode);
				} catch (Exception ignored) {
				}

				// In menu mode releases are swallowed; without a pending press handled is still
				// true, so the canvas repaints without forwarding the release.
				if (!this.inMenu) {
					if (this.rootContainer == null) {
						handled = false;
					} else if (this.keyPending) {
						this.keyPending = false;
						handled = this.rootContainer.handleKeyRelease(keyCode, gameAction);
					} else {
						handled = true;
					}
				}

				if (handled) {
					this.repaint();
				}
			}

		}
	}

	protected boolean dispatchKey(int keyCode, int gameAction) {
		if (this.rootContainer == null) {
			return false;
		} else {
			// Marks a press as outstanding so the matching keyReleased is forwarded to the root
			// container.
			this.keyPending = true;
			return this.rootContainer.handleKeyPress(keyCode, gameAction);
		}
	}

	/**
	 * The platform keeps the CommandForwarder; this listener is only stored and is called by
	 * handleCommand after the component tree declines a command.
	 */
	public void setCommandListener(CommandListener listener) {
		this.commandListener = listener;
	}

	public final CommandListener getCommandListener() {
		return this.commandListener;
	}

	/**
	 * Replaces the canvas commands with those in commandSet, stopping at the first null entry and
	 * first removing commands already added; a null set only empties the list and leaves added
	 * commands on the canvas.
	 */
	protected final void setCommands(ObjectList commandSet, Component owner) {
		this.commandOwner = owner;
		if (commandSet == null) {
			if (this.commands != null) {
				this.commands.clear();
			}

		} else {
			Object[] arr = commandSet.toArray();
			if (this.commands == null) {
				this.commands = new ObjectList(arr.length);
			} else {
				if (this.commands.size() > 0) {
					this.removeCommands(owner);
					// Restored because removeCommands clears commandOwner when it equals owner.
					this.commandOwner = owner;
				}

				this.commands.clear();
			}

			for (int index = 0; index < arr.length; ++index) {
				Command command = (Command) arr[index];
				if (command == null) {
					break;
				}

				this.addCommand(command);
				this.commands.add(command);
			}

		}
	}

	/**
	 * Removes each listed command from the canvas up to the first null but keeps the list;
	 * commandOwner is cleared only when owner matches it.
	 */
	protected final void removeCommands(Component owner) {
		if (this.commands != null) {
			Object[] arr = this.commands.toArray();

			for (int index = 0; index < arr.length; ++index) {
				Command command = (Command) arr[index];
				if (command == null) {
					break;
				}

				this.removeCommand(command);
			}
		}

		if (this.commandOwner == owner) {
			this.commandOwner = null;
		}

	}

	/**
	 * Forces the pending repaint to finish before the command runs, so the current state is on
	 * screen first.
	 */
	protected final void runCommand(Command cmd) {
		this.repaint();
		this.serviceRepaints();
		this.handleCommand(cmd);
	}

	public final int getContentHeight() {
		if (!this.sized) {
			this.resize(this.getWidth(), this.getHeight());
		}

		return this.height;
	}

	/**
	 * Offers the command to the root container, or without one to getFocusedItem, which then
	 * returns the command owner; if not consumed the application listener gets it. Returns false
	 * only when neither takes it.
	 */
	protected final boolean handleCommand(Command cmd) {
		Component target = this.rootContainer;
		if (target == null) {
			target = this.getFocusedItem();
		}

		if (target != null && target.dispatchCommand(cmd)) {
			return true;
		} else {
			if (this.commandListener != null) {
				this.commandListener.commandAction(cmd, this);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * A direct child of the root is focused by its index and a null item clears focus; a deeper
	 * item is focused through its top-level ancestor and then each container down the path,
	 * stopping at the first component with state 0. An item with no ancestor in the root clears
	 * focus.
	 */
	public void setFocus(Component item) {
		int level = 0;
		int index;
		if (item == null) {
			index = -1;
		} else if ((index = this.rootContainer.items.indexOf(item)) == -1) {
			// Walk up to the top-level ancestor, then focus back down along the collected path
			ObjectList path;
			(path = new ObjectList()).add(item);

			for (Component ancestor = item.parent; ancestor != null; ancestor = ancestor.parent) {
				// E.g. an item inside container A, which sits in the root: path holds only the
				// item, A matches here and is focused, then A.setFocus is called with the item's
				// index.
				if (ancestor.parent == this.rootContainer && (index = this.rootContainer.items.indexOf(ancestor)) != -1) {
					this.updateFocus(index, ancestor, false);

					for (level = path.size() - 1; level >= 0; --level) {
						Component child;
						if ((child = (Component) path.elementAt(level)).state == 0) {
							return;
						}

						Container parentContainer;
						(parentContainer = (Container) child.parent).setFocus(parentContainer.indexOf(child), child, 0);
					}

					return;
				}

				path.add(ancestor);
			}
		}

		this.updateFocus(index, item, false);
	}

	private void updateFocus(int index, Component item, boolean force) {
		// Every call here passes force false, so a component with state 0 is never focused; index
		// -1 clears the root's focus, and focusing the first child also scrolls to the top.
		if (index == -1 || item == null || item.state == 0 && !force) {
			if (index == -1) {
				this.rootContainer.clearFocus(-1);
			}

		} else {
			this.rootContainer.setFocus(index, item, 0);
			if (index == 0) {
				this.rootContainer.setScrollY(0);
			}

		}
	}

	protected final void setOverlay(Component overlay) {
		this.overlay = overlay;
		if (overlay == null) {
			// Without an overlay the header band collapses; a new overlay's height is measured in
			// layoutViews.
			this.headerHeight = 0;
		} else {
			overlay.host = this;
		}

		// Before sizing, layout is left to resize.
		if (this.sized) {
			this.layoutViews(0, 0, this.width, this.height);
		}

	}

	/**
	 * While focus is pending, returns the first child at or after pendingFocusIndex with a
	 * non-zero state. Without a root, returns the command owner.
	 */
	public final Component getFocusedItem() {
		if (this.rootContainer != null) {
			if (this.rootContainer.focusPending) {
				Component[] arr = this.rootContainer.getChildren();

				for (int index = 0; index < arr.length; ++index) {
					if (index >= this.rootContainer.pendingFocusIndex && arr[index].state != 0) {
						return arr[index];
					}
				}
			}

			// Otherwise the root's current focused child, which may be null.
			return this.rootContainer.focusedChild;
		} else {
			return this.commandOwner;
		}
	}

	protected final void onItemChanged(Component item) {
	}

	public final int getViewHeight() {
		// A zero view height triggers layout on demand; while width or height is still 0,
		// layoutViews does nothing and 0 is returned.
		if (this.viewHeight == 0) {
			this.layoutViews(0, 0, this.width, this.height);
		}

		return this.viewHeight;
	}

	// A soft key only counts when the key is not mapped to a direction
	public final boolean isSoftKey(int keyCode, int gameAction) {
		if ((gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT && gameAction != Canvas.UP && gameAction != Canvas.DOWN ? keyCode == leftKeyCode : false)) {
			return true;
		} else {
			if ((gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT && gameAction != Canvas.UP && gameAction != Canvas.DOWN ? keyCode == rightKeyCode : false)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Hit tests run in order: overlay handler, overlay bounds, scroll bar handler (only once the
	 * bar has a non-zero x), scroll bar bounds, then the root container. A press inside the
	 * overlay or bar never reaches the content even if unhandled, and each component gets
	 * coordinates relative to its offset.
	 */
	public void pointerPressed(int x, int y) {
		if (!this.transitioning) {
			try {
				if (this.overlay != null && this.overlay.handlePointerPress(x - this.overlay.offsetX, y - this.overlay.offsetY)) {
					return;
				}

				if (this.overlay != null && Component.containsPoint(x, y, this.overlay)) {
					return;
				}

				if (this.scrollBar.offsetX != 0 && this.scrollBar.handlePointerPress(x - this.scrollBar.offsetX, y - this.scrollBar.offsetY)) {
					return;
				}

				if (this.scrollBar != null && Component.containsPoint(x, y, this.scrollBar)) {
					return;
				}

				// Presses below the canvas height are dropped.
				if (y > this.height) {
					return;
				}

				boolean handled;
				if (this.rootContainer == null) {
					handled = false;
				} else {
					handled = this.rootContainer.handlePointerPress(x - this.rootContainer.offsetX, y - this.rootContainer.offsetY);
				}

				if (handled) {
					this.repaint();
				}
			} catch (Exception ignored) {
			}

		}
	}

	/**
	 * Same routing as pointerPressed, but without the scroll bar offset check or height check, and
	 * exceptions are not caught.
	 */
	public void pointerReleased(int x, int y) {
		if (!this.transitioning) {
			if (this.overlay != null && this.overlay.handlePointerRelease(x - this.overlay.offsetX, y - this.overlay.offsetY)) {
				return;
			} else if (this.overlay != null && Component.containsPoint(x, y, this.overlay)) {
				return;
			} else if (this.scrollBar.handlePointerRelease(x - this.scrollBar.offsetX, y - this.scrollBar.offsetY)) {
				return;
			} else if (this.scrollBar != null && Component.containsPoint(x, y, this.scrollBar)) {
				return;
			} else {
				boolean handled;
				if (this.rootContainer == null) {
					handled = false;
				} else {
					handled = this.rootContainer.handlePointerRelease(x - this.rootContainer.offsetX, y - this.rootContainer.offsetY);
				}

				if (handled) {
					this.repaint();
				}

			}
		}
	}
}
