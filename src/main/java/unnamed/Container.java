/*
 * Holds an ordered list of child components, stacks them vertically, paints them with vertical
 * scrolling, and routes focus, keys, pointer events and commands to one focused child. Scrolling
 * lives on the nearest container in the parent chain whose view height is set: getScrollY,
 * setScrollY and scrollRectVisible walk up to it, and nested non-scrollable containers translate
 * coordinates on the way. Focus requested before the first layout is only recorded in
 * pendingFocusIndex, and scrolls requested then are deferred through focusScrollPending or
 * pendingChild; layoutContent or setViewHeight applies them once offsets exist. addChild and
 * layoutContent lock the child list, and getChildren reuses the array cached by layout while the
 * layout stays valid.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class Container extends Component {
   /**
    * Vertical content offset, zero or negative: setScrollY and scrollTopTo clamp positive values
    * to 0. It is only read and written on the scrollable container of a chain.
    */
   protected int scrollY;
   /**
    * Child list; addChild and layoutContent synchronize on it.
    */
   protected ObjectList items;
   /**
    * True exactly when viewHeight is not -1; setViewHeight keeps the two in step.
    */
   private boolean scrollable;
   /**
    * Set by the constructor's focusFirst argument and by focusNearest when no focusable child
    * remains; layoutContent clears it when it focuses a child.
    */
   protected boolean focusPending;
   protected int pendingFocusIndex;
   protected Component focusedChild;
   /**
    * -1 means no child is focused.
    */
   public int focusedIndex = -1;
   /**
    * Records a focus change made before layout inside a viewport; layoutContent or setViewHeight
    * performs the deferred scroll and clears it.
    */
   private boolean focusScrollPending;
   /**
    * -1 means this container does not scroll itself; findViewHeight then looks at the ancestors.
    */
   private int viewHeight = -1;
   /**
    * Snapshot of items taken by layoutContent or getChildren; paintContent reads it directly, so
    * it must have been built before painting.
    */
   public Component[] childArray;
   /**
    * Set by collectCommands so onFocus can tell whether focusing a child already gathered the
    * commands.
    */
   private boolean commandsCollected;
   /**
    * Child whose scrollToChild call came before layout; layoutContent repeats the call and clears
    * it.
    */
   private Component pendingChild;
   /**
    * Y of the last pointer press, used by handlePointerRelease to measure a drag.
    */
   private int lastPointerY;

   /**
    * Builds an unlabelled container with first-child focus pending, the icon-button theme style
    * and a view height of -1, so it does not scroll on its own.
    */
   public Container(boolean scrollable) {
      this(null, true, Theme.iconButtonStyle, -1);
   }

   /**
    * scrollHeight of -1 makes a container that relies on an ancestor for scrolling; any other
    * value makes it a scroll viewport of that height.
    */
   public Container(String label, boolean focusFirst, Style style, int scrollHeight) {
      super(label, 0, 3, style);
      this.type = 11;
      this.items = new ObjectList();
      this.focusPending = focusFirst;
      this.styleFlags |= 256;
      this.setViewHeight(scrollHeight);
   }

   /**
    * Besides setting the height, it performs a focus scroll that was deferred while no viewport
    * existed, once this container becomes scrollable.
    */
   public final void setViewHeight(int h) {
      this.viewHeight = h;
      this.scrollable = h != -1;
      Component childToScroll = this.focusedChild;
      if (this.focusScrollPending && this.scrollable && childToScroll != null) {
         this.scrollRectVisible(0, childToScroll.offsetX, childToScroll.offsetY, childToScroll.width, childToScroll.height);
         this.focusScrollPending = false;
      }

   }

   /**
    * Walks up from this container to the first one with a view height set. Example: a child at -1
    * inside a parent at 200 returns 200; if no container in the chain has one, the topmost
    * container's -1 is returned.
    */
   private int findViewHeight() {
      Container c;
      for(c = this; c.viewHeight == -1 && c.parent instanceof Container; c = (Container)c.parent) {
         ;
      }

      return c.viewHeight;
   }

   /**
    * The child's focusX is reset to -9999, meaning no inner focus rectangle, and its offsetY to 0.
    * This container and its parent lose their layout so the next layout positions the child and
    * rebuilds childArray.
    */
   public final void addChild(Component c) {
      synchronized(this.items) {
         c.offsetY = 0;
         c.focusX = -9999;
         c.parent = this;
         this.items.add(c);
         this.laidOut = false;
         if (this.parent != null) {
            this.parent.laidOut = false;
         }

         // A child added to a shown container receives onShow so its state matches its
         // siblings.
         if (this.shown) {
            c.onShow();
         }
      }

      this.requestRepaint();
   }

   public final Component getChild(int index) {
      return (Component)this.items.elementAt(index);
   }

   /**
    * Looks backward from removedIndex first, then forward, for a child with nonzero state,
    * skipping removedIndex itself. Example: focusable children at 1 and 4 with removedIndex 3
    * focus child 1 with direction UP. With none found, focus returns to pending so the next layout
    * picks the first focusable child.
    */
   public final boolean focusNearest(int removedIndex) {
      Component[] array = this.getChildren();
      Component match = null;
      int index = -1;

      int i;
      for(i = removedIndex - 1; i >= 0; --i) {
         Component item;
         if ((item = array[i]).state != 0) {
            index = i;
            match = item;
            break;
         }
      }

      if (match == null) {
         for(i = removedIndex + 1; i < array.length; ++i) {
            Component item;
            if ((item = array[i]).state != 0) {
               index = i;
               match = item;
               break;
            }
         }
      }

      if (match != null) {
         byte direction = Canvas.DOWN;
         if (index < removedIndex) {
            direction = Canvas.UP;
         }

         this.setFocus(index, match, direction);
      } else {
         this.focusPending = true;
         this.focusedChild = null;
         this.focusedIndex = -1;
      }

      return match != null;
   }

   public final int getChildCount() {
      return this.items.size();
   }

   // The cached array is reused only while the layout is valid.
   public final Component[] getChildren() {
      if (this.laidOut && this.childArray != null) {
         return this.childArray;
      } else {
         this.childArray = (Component[])this.items.toArray(new Component[this.items.size()]);
         return this.childArray;
      }
   }

   /**
    * Clears the focused index and child, calling onUnfocus only if the child still reports focus;
    * it returns true in every case.
    */
   public final boolean clearFocus(int what) {
      this.focusedIndex = -1;
      Component child;
      if ((child = this.focusedChild) != null && child.focused) {
         child.onUnfocus();
      }

      this.focusedChild = null;
      return true;
   }

   /**
    * Before the first layout with focus pending, only the index is recorded; layoutContent applies
    * it later. Refocusing the child that is already focused at the same index does nothing.
    */
   public final void setFocus(int index, Component child, int direction) {
      if (this.focusPending && !this.laidOut) {
         this.pendingFocusIndex = index;
      } else if (index != this.focusedIndex || !child.focused || child != this.focusedChild) {
         // Unfocus the old child before focusing the new one so the two never both report focus.
         if (this.focusedChild != null) {
            this.focusedChild.onUnfocus();
         }

         child.onFocus(direction);
         // RIGHT and DOWN, and 0 with an increasing index, count as forward movement.
         boolean forward = direction == Canvas.DOWN || direction == Canvas.RIGHT || direction == 0 && index > this.focusedIndex;
         int prevIndex = this.focusedIndex;
         this.focusedIndex = index;
         this.focusedChild = child;
         // The container's focus rectangle is copied from the child in container coordinates;
         // without a layout the offsets are not valid yet.
         if (this.laidOut) {
            // -9999 marks a child without its own inner focus rectangle
            if (child.focusX != -9999) {
               this.focusX = child.offsetX + child.innerX + child.focusX;
               this.focusY = child.offsetY + child.innerY + child.focusY;
               this.focusWidth = child.focusWidth;
               this.focusHeight = child.focusHeight;
            } else {
               this.focusX = child.offsetX;
               this.focusY = child.offsetY;
               this.focusWidth = child.width;
               this.focusHeight = child.height;
            }

            // Scrolling is only attempted when this container or an ancestor is a viewport.
            if (this.findViewHeight() != -1) {
               Component neighbour;
               // The neighbour in the direction of travel is included so the next item is partly
               // revealed; at either end of the list the child is its own neighbour.
               if (forward && index < this.items.size() - 1) {
                  neighbour = (Component)this.items.elementAt(index + 1);
               } else if (!forward && index > 0) {
                  neighbour = (Component)this.items.elementAt(index - 1);
               } else {
                  neighbour = child;
               }

               // A self-scrolling container skips this scroll when focus lands on index 0, when
               // nothing was focused before, or on a forward move to a lower index.
               if (!this.scrollable || index != 0 && (!forward || index >= prevIndex) && prevIndex != -1) {
                  int blockTop = forward ? child.offsetY : neighbour.offsetY;
                  int blockBottom = forward ? neighbour.offsetY + neighbour.height : child.offsetY + child.height;
                  // Without its own view height, the space is the ancestor viewport's height minus
                  // this container's offset inside it.
                  int visibleHeight = this.viewHeight == -1 && this.parent instanceof Container ? ((Container)this.parent).findViewHeight() - this.offsetY : this.viewHeight;
                  int blockHeight;
                  // A block taller than the view shrinks to the view minus 5; on a backward move
                  // its bottom stays aligned. Example: top 100, bottom 260, view 120 gives height
                  // 115 and, moving backward, top 145.
                  if ((blockHeight = blockBottom - blockTop) > visibleHeight) {
                     blockHeight = visibleHeight - 5;
                     if (!forward) {
                        blockTop += blockBottom - blockTop - blockHeight;
                     }
                  }

                  this.scrollRectVisible(direction, this.offsetX, blockTop, child.focusWidth, blockHeight);
               }
            }
         } else if (this.findViewHeight() != -1) {
            this.focusScrollPending = true;
         }
      }

   }

   /**
    * The child's inner focus rectangle is used when the child is taller than the viewport or that
    * rectangle reaches past its inner height. A child not yet positioned, before layout, is
    * remembered in pendingChild and scrolled to at the end of layoutContent.
    */
   public final boolean scrollToChild(int direction, Component child) {
      if (child.focusX != -9999 && (child.height > this.findViewHeight() || child.focusY + child.focusHeight > child.innerHeight)) {
         return this.scrollRectVisible(direction, child.offsetX + child.innerX + child.focusX, child.offsetY + child.innerY + child.focusY, child.focusWidth, child.focusHeight);
      } else if (!this.laidOut && child.offsetY == 0) {
         this.pendingChild = child;
         return true;
      } else {
         return this.scrollRectVisible(direction, child.offsetX, child.offsetY, child.width, child.height);
      }
   }

   /**
    * Climbs to the nearest scrollable container, adding each non-scrollable container's offset and
    * inner origin to the rectangle; it returns false if the chain has no viewport or the height is
    * 0. Otherwise it computes a new absolute scroll offset, not a change, and returns true when it
    * applied one.
    */
   private boolean scrollRectVisible(int direction, int elemX, int elemY, int elemWidth, int elemHeight) {
      Container c;
      for(c = this; !c.scrollable; c = (Container)c.parent) {
         if (!(c.parent instanceof Container)) {
            return false;
         }

         elemX += c.innerX + c.offsetX;
         elemY += c.innerY + c.offsetY;
      }

      if (elemHeight == 0) {
         return false;
      } else {
         boolean forward = direction == Canvas.DOWN || direction == Canvas.RIGHT || direction == 0;
         boolean isUp = direction == Canvas.UP;
         int sy = c.scrollY;
         // Usable height: the viewport minus its inner top, bottom padding and inset.
         int view = c.viewHeight - (c.innerY + c.paddingBottom + c.inset);
         int extraPad = 0;
         ScreenCanvas screen;
         // When this is the host screen's root container and sits below the screen's viewTop, that
         // gap is counted against the view.
         if ((screen = c.host) != null && c == screen.rootContainer && screen.viewTop < c.offsetY) {
            extraPad = c.offsetY - screen.viewTop;
         }

         int delta;
         // Bottom past the view: align the bottom with the view bottom. Example: view 100, elemY
         // 150, height 40 gives an offset of -90. On a forward move, an element that fits but
         // would lose its top is top-aligned instead.
         if (elemY + elemHeight + sy + extraPad > view) {
            delta = view - elemY - elemHeight - extraPad;
            if (forward && elemY + delta < 0 && elemHeight < view) {
               delta = -elemY;
            }
         } else {
            // Top already visible and bottom inside the view: no scroll needed.
            if (elemY + sy >= 0) {
               return false;
            }

            delta = -elemY;
            if (isUp && elemY + elemHeight + delta > view && elemHeight < view) {
               delta = view - (elemY + elemHeight);
            }
         }

         // The offset never goes below viewHeight - innerHeight, so the content bottom never rises
         // above the view bottom. Example: content 300, view 100 gives a minimum of -200. Content
         // that fits the view never scrolls.
         if (delta + c.innerHeight - c.viewHeight < 0) {
            if (c.innerHeight <= c.viewHeight) {
               return false;
            }

            delta = c.viewHeight - c.innerHeight;
         }

         c.setScrollY(delta);
         return true;
      }
   }

   /**
    * Children are stacked top to bottom with vgap between them. A zero-height child takes no
    * space and no margin. Example: heights 20, 0, 30 with margin 2 give offsets 0, 22, 22 and a
    * content height of 54.
    */
   protected void layoutContent(int width, int availableWidth) {
      synchronized(this.items) {
         int focusableCount = 0;
         int maxChildWidth = 0;
         int currentY = 0;
         // A fresh snapshot replaces the cached array, so children added since the last layout are
         // included.
         Component[] children = (Component[])this.items.toArray(new Component[this.items.size()]);
         this.childArray = children;
         // An out-of-range pending index falls back to the first child.
         if (this.focusPending && this.pendingFocusIndex >= children.length) {
            this.pendingFocusIndex = 0;
         }

         boolean fillContent;
         // With style bit 1024, the focused child's width is kept out of the widest-child pass and
         // measured separately after the loop.
         fillContent = (this.styleFlags & 1024) == 1024;
         int leftBound = Integer.MAX_VALUE;
         int rightBound = Integer.MIN_VALUE;

         for(int i = 0; i < children.length; ++i) {
            int childWidth;
            Component c = children[i];
            childWidth = c.getPreferredWidth(availableWidth, availableWidth);
            int childHeight = c.height;
            if (c.state != 0) {
               ++focusableCount;
            }

            // Pending focus goes to the first focusable child at or after pendingFocusIndex. That
            // child is measured again, because gaining focus can change its size.
            if (this.focusPending && i >= this.pendingFocusIndex && c.state != 0) {
               this.focusPending = false;
               this.setFocus(i, c, 0);
               // focusableCount is at least 1 here, so this sets the flag exactly when the pending
               // index was not 0.
               this.focusScrollPending = (this.focusScrollPending || focusableCount != 0) && this.pendingFocusIndex != 0;
               childHeight = c.getPreferredHeight(availableWidth, availableWidth);
               childWidth = fillContent ? 0 : c.width;
               // Scrolls the newly focused child into view at its stacked position.
               if (this.scrollable && this.pendingFocusIndex != 0) {
                  this.scrollRectVisible(0, 0, currentY, childWidth, childHeight);
               }
            } else if (i == this.focusedIndex) {
               if (fillContent) {
                  childWidth = 0;
               }

               if (this.focusScrollPending) {
                  this.scrollRectVisible(0, 0, currentY, childWidth, childHeight);
                  this.focusScrollPending = false;
               }
            }

            if (childWidth > maxChildWidth) {
               maxChildWidth = childWidth;
            }

            c.offsetY = currentY;
            // Both low style bits set centre the child and bit 2 alone aligns it right. Example:
            // available width 200 and child width 50 give x 75 centred or 150 right-aligned.
            if ((c.styleFlags & 3) == 3) {
               c.offsetX = (availableWidth - childWidth) / 2;
            } else if ((c.styleFlags & 2) == 2) {
               c.offsetX = availableWidth - childWidth;
            } else {
               c.offsetX = 0;
            }

            if (c.offsetX < leftBound) {
               leftBound = c.offsetX;
            }

            if (c.offsetX + childWidth > rightBound) {
               rightBound = c.offsetX + childWidth;
            }

            currentY += childHeight != 0 ? childHeight + this.vgap : 0;
         }

         // If the children's horizontal span is wider than the widest child, the span becomes the
         // content width.
         if (rightBound - leftBound > maxChildWidth) {
            maxChildWidth = rightBound - leftBound;
         }

         if (this.minWidth > maxChildWidth) {
            // A minimum width larger than the content sets the content width to that minimum less
            // insets and padding.
            maxChildWidth = this.minWidth - (2 * this.inset + this.paddingLeft + this.paddingRight);
         }

         Component focused;
         // With no focusable child, the container itself stays focusable only when it has a
         // default command or a non-empty command list.
         if (focusableCount == 0) {
            if (this.defaultCommand == null && (this.commands == null || this.commands.size() <= 0)) {
               this.state = 0;
            } else {
               this.state = 3;
            }
         } else {
            this.state = 3;
            if (this.focusedChild != null) {
               if ((focused = this.focusedChild).focusX != -9999) {
                  this.focusX = focused.offsetX + focused.innerX + focused.focusX;
                  this.focusY = focused.offsetY + focused.innerY + focused.focusY;
                  this.focusWidth = focused.focusWidth;
                  this.focusHeight = focused.focusHeight;
               } else {
                  this.focusX = focused.offsetX;
                  this.focusY = focused.offsetY;
                  this.focusWidth = focused.width;
                  this.focusHeight = focused.height;
               }

               // With fill mode on, the focused child is measured at its natural width, with
               // fillWidth briefly disabled and its layout invalidated, so it can widen the
               // content.
               if (fillContent) {
                  focused.laidOut = false;
                  int preferredWidth;
                  if (focused.fillWidth) {
                     // measure the natural width with filling temporarily disabled
                     focused.fillWidth = false;
                     preferredWidth = focused.getPreferredWidth(availableWidth, availableWidth);
                     focused.laidOut = false;
                     focused.fillWidth = true;
                  } else {
                     preferredWidth = focused.width;
                  }

                  if (preferredWidth > maxChildWidth) {
                     maxChildWidth = preferredWidth;
                  }

                  if (this.minWidth != 0 && maxChildWidth < this.minWidth) {
                     maxChildWidth = this.minWidth;
                  }
               }
            }
         }

         if (this.pendingChild != null) {
            this.scrollToChild(0, this.pendingChild);
            this.pendingChild = null;
         }

         // The stacked height includes the gap after the last non-empty child, as in the example
         // above.
         this.innerHeight = currentY;
         this.innerWidth = maxChildWidth;
      }
   }

   /**
    * Children are painted at their stacked position shifted by scrollY, and children outside the
    * current clip are skipped. The focused child is only measured in the loop and painted
    * afterwards so it lands on top of its siblings.
    */
   protected void paintContent(int x, int y, int minX, int maxX, Graphics g) {
      boolean paintOutsideClip = false;
      // Clipping is needed only when this container scrolls and is either scrolled or taller than
      // its view.
      boolean clipped = this.scrollable && (this.scrollY != 0 || this.height > this.viewHeight);
      int clipXSave = 0;
      int clipYSave = 0;
      int clipWSave = 0;
      int clipHSave = 0;
      if (clipped) {
         clipXSave = g.getClipX();
         clipYSave = g.getClipY();
         clipWSave = g.getClipWidth();
         clipHSave = g.getClipHeight();
         // Cuts off anything painted above the container's top edge.
         g.clipRect(clipXSave, y, clipWSave, clipHSave - (y - clipYSave));
      }

      y += this.scrollY;
      Component[] children = this.childArray;
      int focusedY = 0;
      int visibleTop;
      int visibleBottom = (visibleTop = g.getClipY()) + g.getClipHeight();
      Component focusedItem = this.focusedChild;
      int focusedIndex = this.focusedIndex;

      for(int i = 0; i < children.length; ++i) {
         Component c = children[i];
         if (i == focusedIndex) {
            focusedY = y;
            c.getPreferredHeight(maxX - x, maxX - minX);
         } else if (y + c.height >= visibleTop && y < visibleBottom) {
            c.paintComponent(x, y, minX, maxX, g);
         }

         // Zero-height children take no space, matching layoutContent.
         if (c.height != 0) {
            y += c.height + this.vgap;
         }
      }

      // the focused child is painted last; one with an inner rectangle is painted outside the clip
      if (focusedItem != null && !(paintOutsideClip = focusedItem.focusX != -9999)) {
         focusedItem.paintComponent(x, focusedY, x, maxX, g);
      }

      if (clipped) {
         // The saved clip is restored before a focused child with an inner rectangle is painted,
         // so it may extend beyond the container.
         g.setClip(clipXSave, clipYSave, clipWSave, clipHSave);
      }

      if (paintOutsideClip) {
         focusedItem.paintComponent(x, focusedY, x, maxX, g);
      }

   }

   /**
    * DOWN moves forward and UP backward, the same directions moveFocus passes to setFocus.
    */
   protected boolean handleKeyPress(int keyCode, int gameAction) {
      // With no children there is nothing to focus or scroll.
      if (this.items.size() == 0) {
         return false;
      } else {
         int scrollBefore;
         Component currentComponent;
         if ((currentComponent = this.focusedChild) != null) {
            // A focused child that lost its layout is laid out at the content width before it gets
            // the key.
            if (!currentComponent.laidOut) {
               currentComponent.layout(this.innerWidth, this.innerWidth);
            } else if (this.scrollable && currentComponent.focusX != -9999) {
               scrollBefore = this.getScrollY();
               int top;
               // If the child's inner focus rectangle is cut off above on UP, or below on DOWN,
               // the view scrolls first and the key is consumed. Number keys 2 and 8 are left out
               // of this test.
               if ((top = this.getScrollY() + currentComponent.offsetY + currentComponent.innerY + currentComponent.focusY) < 0 && gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2 || top + currentComponent.focusHeight > this.viewHeight && gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
                  // When the child starts below the view, a fixed 30-pixel step is taken instead
                  // of jumping to it.
                  if (currentComponent.offsetY + scrollBefore > this.viewHeight && gameAction == Canvas.DOWN) {
                     this.setScrollY(this.getScrollY() - 30);
                     return true;
                  }

                  if (this.scrollToChild(gameAction, currentComponent)) {
                     return true;
                  }
               }
            }

            scrollBefore = this.getScrollY();
            // After the child handles the key, a scrollable container brings the child back into
            // view unless something already scrolled; a non-scrollable one copies the child's
            // focus rectangle so an ancestor can follow it.
            if (currentComponent.handleKeyPress(keyCode, gameAction)) {
               if (this.scrollable) {
                  if (this.getScrollY() == scrollBefore) {
                     this.scrollToChild(gameAction, currentComponent);
                  }
               } else if (currentComponent.focusX != -9999) {
                  this.focusX = currentComponent.offsetX + currentComponent.innerX + currentComponent.focusX;
                  this.focusY = currentComponent.offsetY + currentComponent.innerY + currentComponent.focusY;
                  this.focusWidth = currentComponent.focusWidth;
                  this.focusHeight = currentComponent.focusHeight;
               } else {
                  this.focusX = currentComponent.offsetX;
                  this.focusY = currentComponent.offsetY;
                  this.focusWidth = currentComponent.width;
                  this.focusHeight = currentComponent.height;
               }

               return true;
            }
         }

         // Keys the focused child does not use move focus between children or scroll.
         return this.scrollByKey(keyCode, gameAction);
      }
   }

   /**
    * offset is this container's current offset inside the scrolling ancestor. Focus moves only
    * when the focused rectangle is fully visible on that side; otherwise the view scrolls 30
    * pixels.
    */
   protected boolean scrollByKey(int keyCode, int gameAction) {
      boolean handled = false;
      // For a non-scrollable nested container, the offset is the ancestor's scroll plus this
      // container's position in it.
      int offset = this.scrollable || !(this.parent instanceof Container) ? this.scrollY : ((Container)this.parent).getScrollY() + this.offsetY;
      int visibleHeight = this.findViewHeight();
      Component currentComponent = this.focusedChild;
      int rectTop = 0;
      int rectHeight = 0;
      // The inner focus rectangle is used when its bottom reaches the viewport height; otherwise
      // the whole child is.
      if (currentComponent != null && visibleHeight != -1) {
         if (currentComponent.focusX != -9999 && currentComponent.offsetY + currentComponent.innerY + currentComponent.focusY + currentComponent.focusHeight >= visibleHeight) {
            rectTop = currentComponent.offsetY + currentComponent.innerY + currentComponent.focusY;
            rectHeight = currentComponent.focusHeight;
         } else {
            rectTop = currentComponent.offsetY;
            rectHeight = currentComponent.height;
         }
      }

      if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
         // DOWN moves focus only when the current rectangle's bottom is visible, or when there is
         // no viewport or focused child.
         if (currentComponent == null || visibleHeight == -1 || offset + rectTop + rectHeight <= visibleHeight) {
            handled = this.moveFocus(true, 0);
         }

         if (!handled && (visibleHeight != -1 && offset + rectTop + rectHeight > visibleHeight || this.scrollable && offset + this.height > visibleHeight)) {
            int newScroll;
            // Otherwise scroll 30 pixels, clamped so the container's bottom stays at the view
            // bottom. Example: height 300, view 100 and offset -190 would give -220, which is
            // clamped to -200.
            if ((newScroll = this.getScrollY() - 30) + this.height < visibleHeight) {
               newScroll = visibleHeight - this.height;
            }

            this.setScrollY(newScroll);
            handled = true;
         }
      } else if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
         // UP moves focus only when the current child's top is visible.
         if (currentComponent == null || visibleHeight == -1 || offset + currentComponent.offsetY >= 0) {
            handled = this.moveFocus(false, 0);
         }

         if (!handled && (this.scrollable && offset < 0 || visibleHeight != -1 && currentComponent != null && offset + currentComponent.offsetY < 0)) {
            int newScroll;
            // Scrolling up stops at offset 0.
            if ((newScroll = this.getScrollY() + 30) > 0) {
               newScroll = 0;
            }

            this.setScrollY(newScroll);
            handled = true;
         }
      }

      return handled;
   }

   protected boolean handleKeyRelease(int keyCode, int gameAction) {
      if (this.items.size() == 0) {
         return false;
      } else if (this.focusedChild != null) {
         Component c = this.focusedChild;
         // A release the focused child consumes may have moved its inner focus, so a scrollable
         // container keeps that rectangle visible.
         if (c.handleKeyRelease(keyCode, gameAction)) {
            if (this.scrollable && c.focusX != -9999) {
               this.scrollToChild(gameAction, c);
            }

            return true;
         } else {
            return super.handleKeyRelease(keyCode, gameAction);
         }
      } else {
         return super.handleKeyRelease(keyCode, gameAction);
      }
   }

   /**
    * Like handleKeyRelease, but an unused repeat falls back to scrollByKey, so holding a key keeps
    * moving focus or scrolling.
    */
   protected final boolean handleKeyRepeat(int keyCode, int gameAction) {
      if (this.items.size() == 0) {
         return false;
      } else if (this.focusedChild != null && this.focusedChild.handleKeyRepeat(keyCode, gameAction)) {
         Component c;
         if (this.scrollable && (c = this.focusedChild).focusX != -9999) {
            this.scrollToChild(gameAction, c);
         }

         return true;
      } else {
         return this.scrollByKey(keyCode, gameAction);
      }
   }

   /**
    * Steps from the focused index in the given direction to the next child with nonzero state and
    * focuses it. It returns false at the end of the list, which lets scrollByKey scroll instead;
    * tabOrNext is not read.
    */
   protected final boolean moveFocus(boolean forward, int tabOrNext) {
      Component[] children;
      if ((children = this.getChildren()) != null && children.length != 0) {
         Component currentChild = this.focusedChild;
         int targetIndex;
         // An index past the end is pulled back to two below the length.
         if ((targetIndex = this.focusedIndex) > children.length) {
            targetIndex = children.length - 2;
         }

         // With nothing focused, the walk starts just before the first child or just after the
         // last.
         if (targetIndex < 0) {
            targetIndex = forward ? -1 : children.length;
         }

         Component candidate = null;
         int posY = 0;

         while(true) {
            if (forward) {
               if (++targetIndex >= children.length) {
                  break;
               }
            } else if (--targetIndex < 0) {
               break;
            }

            if ((candidate = children[targetIndex]).state != 0) {
               break;
            }

            // skipping unfocusable children scrolls the view instead
            if (this.viewHeight != -1) {
               posY = candidate.offsetY + candidate.height;
               if (forward) {
                  // A skipped child whose bottom is below the view scrolls 30 pixels and consumes
                  // the key without moving focus.
                  if (posY + this.getScrollY() > this.viewHeight) {
                     this.setScrollY(this.getScrollY() - 30);
                     return true;
                  }

                  continue;
               }

               // Moving backward, a skipped child above the view scrolls up 30; the key is
               // consumed only while the result is still above 0, because setScrollY clamps at 0.
               if (candidate.offsetY + this.getScrollY() < 0) {
                  int newScroll = this.getScrollY() + 30;
                  this.setScrollY(newScroll);
                  if (newScroll < 0) {
                     return true;
                  }
               }
            }
         }

         // Focus moves only to a focusable child other than the current one.
         if (candidate != null && candidate.state != 0 && candidate != currentChild) {
            byte direction = Canvas.UP;
            if (forward) {
               direction = Canvas.DOWN;
            }

            this.setFocus(targetIndex, candidate, direction);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public final void applyStyle(Style s) {
      this.setStyleReset(s, false);
   }

   /**
    * With clearPainter, the background, border and inset set by the style are removed afterwards.
    */
   public void setStyleReset(Style style, boolean clearPainter) {
      super.applyStyle(style);
      if (clearPainter) {
         this.background = null;
         this.border = null;
         this.inset = 0;
      }

   }

   /**
    * With nothing focused, entering with direction UP or LEFT picks the last focusable child; any
    * other direction picks the first.
    */
   protected final void onFocus(int direction) {
      super.onFocus(direction);
      if (this.items.size() == 0) {
         return;
      }

      // A focus index already recorded is kept, so re-entering the container returns to the same
      // child.
      int focusIndex = this.focusedIndex;
      Component[] ch = this.getChildren();
      if (this.focusedIndex == -1) {
         if (direction != Canvas.UP && direction != Canvas.LEFT) {
            for(int i = 0; i < ch.length; ++i) {
               if (ch[i].state != 0) {
                  focusIndex = i;
                  break;
               }
            }
         } else {
            for(int i = ch.length - 1; i >= 0; --i) {
               if (ch[i].state != 0) {
                  focusIndex = i;
                  break;
               }
            }
         }
      }

      this.focusedIndex = focusIndex;
      // No focusable child: focus stays on the container itself.
      if (this.focusedIndex == -1) {
         super.onFocus(direction);
      } else {
         Component targetChild = (Component)this.items.elementAt(this.focusedIndex);
         // If collectCommands did not run while the child was focused, the command menu is
         // refreshed explicitly.
         this.commandsCollected = false;
         this.setFocus(this.focusedIndex, targetChild, direction);
         if (!this.commandsCollected && this.commands != null) {
            this.refreshCommandMenu();
         }
      }

   }

   public final void onUnfocus() {
      super.onUnfocus();
      if (this.items.size() != 0) {
         // A focus still pending before the first layout has no focused child yet.
         if (this.focusedIndex != -1 && this.focusedChild != null) {
            Component focusedChild;
            (focusedChild = this.focusedChild).onUnfocus();
            ScreenCanvas canvas;
            // When the child has no commands of its own, this container's commands are removed
            // from the host screen.
            if (focusedChild.commands == null && this.commands != null && (canvas = this.getHost()) != null) {
               canvas.removeCommands(this);
            }
         }

      }
   }

   protected final void collectCommands(ObjectList list) {
      this.commandsCollected = true;
      super.collectCommands(list);
   }

   /**
    * The container's own commands get the first chance; the focused child gets a command the
    * container did not handle.
    */
   protected boolean dispatchCommand(Command c) {
      boolean handled;
      if (!(handled = super.dispatchCommand(c)) && this.focusedChild != null) {
         return this.focusedChild.dispatchCommand(c);
      } else {
         return handled;
      }
   }

   /**
    * Each child is restyled unless its style is already applied; a child without a style gets
    * the theme default.
    */
   protected final void onShow() {
      super.onShow();
      // The container itself gets its own style, or the active tab item style when it has none.
      if (this.style != null && !this.styleApplied) {
         this.setStyleReset(this.style, false);
      } else if (this.style == null && !this.styleApplied) {
         this.setStyleReset(Theme.activeTabItemStyle, false);
      }

      Component[] ch = this.getChildren();
      Component c;
      for(int i = 0; i < ch.length; ++i) {
         if ((c = ch[i]).style != null && !c.styleApplied) {
            c.applyStyle(c.style);
         } else if (c.style == null && !c.styleApplied) {
            c.applyStyle(Theme.defaultStyle);
         }

         c.onShow();
      }

   }

   /**
    * Each child is told it is hidden.
    */
   protected final void onHide() {
      Component[] ch = this.getChildren();
      for(int i = 0; i < ch.length; ++i) {
         ch[i].onHide();
      }

   }

   /**
    * Reads the offset of the nearest scrollable container, or of the topmost container if none
    * scrolls.
    */
   public final int getScrollY() {
      Container p;
      for(p = this; !p.scrollable && p.parent instanceof Container; p = (Container)p.parent) {
         ;
      }

      return p.scrollY;
   }

   /**
    * Stores the offset on the same container getScrollY reads, clamped to at most 0. Example: 15
    * becomes 0, -40 stays -40; there is no lower bound here.
    */
   public final void setScrollY(int newOffset) {
      Container p = this;

      do {
         if (newOffset > 0) {
            newOffset = 0;
         }

         if (p.scrollable || !(p.parent instanceof Container)) {
            p.scrollY = newOffset;
            return;
         }

         p = (Container)p.parent;
      } while(true);
   }

   /**
    * Compares by identity and stops at the first null slot of the snapshot.
    */
   public final int indexOf(Component c) {
      Object[] comps = this.items.toArray();

      for(int i = 0; i < comps.length && comps[i] != null; ++i) {
         if (comps[i] == c) {
            return i;
         }
      }

      return -1;
   }

   protected boolean handlePointerPress(int x, int y) {
      // The raw y is kept for drag detection in handlePointerRelease before conversion to content
      // coordinates.
      this.lastPointerY = y;
      y -= this.scrollY;
      x -= this.innerX;
      y -= this.innerY;
      Component targetComponent;
      boolean sizeChanged;
      // The focused child gets the first chance at the press, in its own coordinates.
      if ((targetComponent = this.focusedChild) != null && targetComponent.handlePointerPress(x - targetComponent.offsetX, y - targetComponent.offsetY)) {
         return true;
      } else if (this.contains(x, y) && (targetComponent == null || !targetComponent.contains(x - targetComponent.offsetX, y - targetComponent.offsetY))) {
         Component[] children = this.getChildren();

         for(int i = 0; i < children.length; ++i) {
            Component c = children[i];
            int translatedX = x - c.offsetX;
            int translatedY = y - c.offsetY;
            // Only a focusable child other than the focused one under the point takes focus; the
            // steps below repeat setFocus while also noticing size changes.
            if (i != this.focusedIndex && c.state != 0 && c.contains(translatedX, translatedY)) {
               // set when a focus change alters a child's size or style
               sizeChanged = false;
               int newIndex = i;
               if (this.focusPending && !this.laidOut) {
                  this.pendingFocusIndex = newIndex;
               } else if (newIndex != this.focusedIndex || !c.focused || c != this.focusedChild) {
                  int oldW;
                  int oldH;
                  int oldFlags;
                  if (this.focusedChild != null) {
                     oldW = (targetComponent = this.focusedChild).width;
                     oldH = targetComponent.height;
                     oldFlags = targetComponent.styleFlags;
                     targetComponent.onUnfocus();
                     if (this.laidOut) {
                        // A child whose size or style changes on losing or gaining focus forces a
                        // new layout of this container: sizeChanged clears laidOut below.
                        if (targetComponent.getPreferredWidth(this.innerWidth, this.innerWidth) != oldW || targetComponent.height != oldH || targetComponent.styleFlags != oldFlags) {
                           sizeChanged = true;
                           targetComponent.laidOut = false;
                        }
                     }
                  }

                  Component newComp = children[newIndex];
                  int newW = newComp.width;
                  int newH = newComp.height;
                  oldFlags = newComp.styleFlags;
                  newComp.onFocus(0);
                  boolean forward = newIndex > this.focusedIndex;
                  int oldIndex = this.focusedIndex;
                  this.focusedIndex = newIndex;
                  this.focusedChild = newComp;
                  if (this.laidOut) {
                     if (newComp.getPreferredWidth(this.innerWidth, this.innerWidth) != newW || newComp.height != newH || newComp.styleFlags != oldFlags) {
                        sizeChanged = true;
                        newComp.laidOut = false;
                     }

                     if (newComp.focusX != -9999) {
                        this.focusX = newComp.offsetX + newComp.innerX + newComp.focusX;
                        this.focusY = newComp.offsetY + newComp.innerY + newComp.focusY;
                        this.focusWidth = newComp.focusWidth;
                        this.focusHeight = newComp.focusHeight;
                     } else {
                        this.focusX = newComp.offsetX;
                        this.focusY = newComp.offsetY;
                        this.focusWidth = newComp.width;
                        this.focusHeight = newComp.height;
                     }

                     Component neighbor;
                     if (this.findViewHeight() != -1) {
                        if (forward && newIndex < this.items.size() - 1) {
                           neighbor = (Component)this.items.elementAt(newIndex + 1);
                        } else if (!forward && newIndex > 0) {
                           neighbor = (Component)this.items.elementAt(newIndex - 1);
                        } else {
                           neighbor = newComp;
                        }

                        // A backward move to a neighbour lying more than a whole view above
                        // scrolls up 30 pixels, clamped at 0, and then delivers the press.
                        if (!forward && neighbor.offsetY + this.getScrollY() + this.viewHeight < 0) {
                           int newScroll = this.getScrollY() + 30;
                           if (newScroll > 0) {
                              newScroll = 0;
                           }

                           this.scrollTopTo(newScroll, false);
                           if (this.laidOut) {
                              this.laidOut = !sizeChanged;
                           }

                           children[i].handlePointerPress(translatedX, translatedY);
                           return true;
                        }

                        if (!this.scrollable || newIndex != 0 && (!forward || newIndex >= oldIndex) && oldIndex != -1) {
                           int rectTop = forward ? newComp.offsetY : neighbor.offsetY;
                           int rectBottom = forward ? neighbor.offsetY + neighbor.height : newComp.offsetY + newComp.height;
                           // The child-plus-neighbour block is capped at the view height before it
                           // is scrolled into view.
                           int rectHeight = rectBottom - rectTop > this.viewHeight ? this.viewHeight : rectBottom - rectTop;
                           this.scrollRectVisible(0, this.offsetX, rectTop, newComp.focusWidth, rectHeight);
                        }
                     }
                  } else if (this.findViewHeight() != -1) {
                     this.focusScrollPending = true;
                  }

                  if (this.laidOut) {
                     this.laidOut = !sizeChanged;
                  }
               }

               children[i].handlePointerPress(translatedX, translatedY);
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Measures the vertical drag since the press. rangeHeight is the lowest content point: the
    * container height, the focus rectangle bottom or the focused child's box bottom.
    */
   protected boolean handlePointerRelease(int x, int y) {
      int dragY = y - this.lastPointerY;
      int rangeHeight = Math.max(this.height, this.focusY + this.focusHeight);
      if (this.focusedChild != null && this.focusedChild.offsetY + this.focusedChild.boxHeight > rangeHeight) {
         rangeHeight = this.focusedChild.offsetY + this.focusedChild.boxHeight;
      }

      // a vertical drag of more than 5 pixels scrolls the container
      if (this.scrollable && (this.height > this.viewHeight || this.scrollY != 0) && (dragY < -5 && this.scrollY + rangeHeight > this.viewHeight || dragY > 5 && this.scrollY != 0)) {
         int toScroll = this.scrollY + dragY;
         if (toScroll > 0) {
            toScroll = 0;
         }

         this.scrollTopTo(toScroll, false);
         return true;
      } else {
         y -= this.scrollY;
         x -= this.innerX;
         y -= this.innerY;
         Component targetComponent;
         if ((targetComponent = this.focusedChild) != null) {
            if (targetComponent.handlePointerRelease(x - targetComponent.offsetX, y - targetComponent.offsetY)) {
               return true;
            }

            // A release on the focused child that it did not use is not passed to siblings.
            if (targetComponent.contains(x - targetComponent.offsetX, y - targetComponent.offsetY)) {
               return false;
            }
         }

         if (!this.contains(x, y)) {
            return false;
         } else {
            Component[] children = this.getChildren();

            for(int i = 0; i < children.length; ++i) {
               Component c = children[i];
               int translatedX = x - c.offsetX;
               int translatedY = y - c.offsetY;
               // A release over another focusable child goes to that child without changing focus.
               if (i != this.focusedIndex && c.state != 0 && c.contains(translatedX, translatedY)) {
                  c.handlePointerRelease(translatedX, translatedY);
                  return true;
               }
            }

            return false;
         }
      }
   }

   /**
    * Finds the same container setScrollY uses and clamps the offset to at most 0; with simOnly
    * set, the offset is not stored.
    */
   private void scrollTopTo(int newOffset, boolean simOnly) {
      Container p = this;

      do {
         if (newOffset > 0) {
            newOffset = 0;
         }

         if (p.scrollable || !(p.parent instanceof Container)) {
            break;
         }

         p = (Container)p.parent;
      } while(true);

      if (!simOnly) {
         p.scrollY = newOffset;
      }

   }
}
