/*
 * Lays out child FormItems in a vertical column, tracks which child has focus, and scrolls so the
 * focused child stays visible. layoutContent gives each child a posY and posX and sums the column
 * height into extraHeight. paintContent draws the children shifted by scrollOffset and paints the
 * focused child last. The scroll offset lives on the nearest enclosing container that has a
 * maxHeight (a bounded one); unbounded containers walk up their ItemContainer parents to read or
 * write it. Key and pointer events go to the focused child first, then move focus or scroll in
 * 30-pixel steps, and focus set before layout is held in focusPending, pendingIndex, needsScroll
 * and pendingChild until the next layoutContent.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class ItemContainer extends FormItem {
    /**
     * Index of the focused child in children, or -1 when no child has focus.
     */
    public int focusedIndex = -1;
    /**
     * While true and layout is invalid, setFocusedChild only records pendingIndex; layoutContent
     * then focuses the first interactive child at or after pendingIndex and clears this flag.
     */
    protected boolean focusPending;
    /**
     * scrollOffset is zero or negative because setScrollOffset and scrollTo turn positive values
     * into 0; it is added to each child's y when painting and is only written on bounded
     * containers or the top of an ItemContainer chain.
     */
    protected int pendingIndex, scrollOffset;
    protected FormItem focusedChild;
    /**
     * needsScroll marks a focus change made before layout whose scroll still has to happen;
     * commandsCollected is set by collectCommands; bounded is true exactly when maxHeight is not
     * -1.
     */
    private boolean needsScroll, commandsCollected, bounded;
    /**
     * maxHeight -1 means no height limit; lastPointerY is stored on press so that release can
     * measure the drag distance.
     */
    private int maxHeight = -1, lastPointerY;
    /**
     * Child whose reveal was postponed because it had not been laid out yet; layoutContent reveals
     * it and clears the field.
     */
    private FormItem pendingChild;
    protected ObjectList children = new ObjectList();
    /**
     * Snapshot of children, rebuilt by getChildren while layout is invalid and by layoutContent;
     * paintContent reads it directly, so painting relies on a layout or getChildren call having
     * filled it.
     */
    public FormItem[] cachedChildren;

    // ==================== Constructors ====================

	public ItemContainer(boolean p) {
		// The boolean argument is ignored; this gives an unlabelled container that focuses on
		// show, uses Styles.styleIcons and has no height limit.
		this(null, true, Styles.styleIcons, -1);
	}

    public ItemContainer(String label, boolean focusOnShow, Style style, int maxHeight) {
        super(label, 0, 3, style);
        this.itemType = 11;
        this.focusPending = focusOnShow;
        this.styleFlags |= 0x100;
        // Goes through setMaxHeight so that bounded is derived from the same value.
        setMaxHeight(maxHeight);
    }

    // ==================== Public API ====================

    public final void setMaxHeight(int maxPx) {
        // A scroll that was postponed before layout is carried out now if a limit was just set and
        // a child is focused, using that child's whole bounds.
        maxHeight = maxPx;
        bounded = maxPx != -1;
        if (needsScroll && bounded && focusedChild != null) {
            scrollRectIntoView(0, focusedChild.posX, focusedChild.posY, focusedChild.width, focusedChild.height);
            needsScroll = false;
        }
    }

    /**
     * Climbs through unbounded ItemContainer parents to the first one with a maxHeight and returns
     * it, or -1 when the chain ends at a non-container parent without finding a limit.
     */
    private int getHeightLimit() {
        ItemContainer top = this;
        while (top.maxHeight == -1 && top.parent instanceof ItemContainer) {
            top = (ItemContainer) top.parent;
        }
        return top.maxHeight;
    }

    public final void addChild(FormItem child) {
        // Locks children, the same lock layoutContent holds, so a child is never added halfway
        // through a layout pass.
        synchronized (children) {
            child.posY = 0;
            // A fresh child starts at the top with no inner focus rectangle until layout positions
            // it.
            child.focusRectX = -9999;
            child.parent = this;
            children.add(child);
            // Invalidating this container and its parent makes the next layout remeasure both, and
            // makes getChildren rebuild its cache.
            layoutValid = false;
            if (parent != null) {
				parent.layoutValid = false;
			}
            // A child added to a container already on screen gets onShow at once, because onShow
            // here only reaches the children present when it runs.
            if (shown) {
				child.onShow();
			}
        }
        // The repaint request is made after the lock is released.
        repaint();
    }

    public final FormItem getChild(int index) {
        return (FormItem) children.get(index);
    }

    /**
     * Moves focus to an interactive neighbour of index, searching backwards first and then
     * forwards. For example, with index 3 and children 1 and 5 interactive, child 1 is chosen and
     * the direction is UP. If none is found, focus is cleared and focusPending set so that a later
     * layout picks a child again. Returns whether a child was found.
     */
    public final boolean focusNearby(int index) {
        FormItem[] items = getChildren();
        int candidateIndex = -1;
        FormItem candidate = null;
        for (int i = index - 1; i >= 0; i--) {
            if (items[i].interactionFlag != 0) {
                candidate = items[i];
                candidateIndex = i;
                break;
            }
        }
        if (candidate == null) {
            for (int i = index + 1; i < items.length; i++) {
                if (items[i].interactionFlag != 0) {
                    candidate = items[i];
                    candidateIndex = i;
                    break;
                }
            }
        }
        if (candidate != null) {
            int dir = Canvas.DOWN;
            if (candidateIndex < index) {
				dir = Canvas.UP;
			}
            setFocusedChild(candidateIndex, candidate, dir);
        } else {
            focusPending = true;
            focusedIndex = -1;
            focusedChild = null;
        }
        return candidate != null;
    }

    public final int getChildCount() {
        return children.getSize();
    }

    public final FormItem[] getChildren() {
        // The cache is reused while layout stays valid; any change that clears layoutValid forces
        // a fresh copy on the next call.
        if (!layoutValid || cachedChildren == null) {
            cachedChildren = (FormItem[]) children.toArray(new FormItem[children.getSize()]);
        }
        return cachedChildren;
    }

    // ==================== Focus Management ====================

    public final boolean clearFocus(int direction) {
        // The direction is ignored and the result is always true; the child is unfocused only if
        // it still reports being focused.
        focusedIndex = -1;
        if (focusedChild != null && focusedChild.focused) {
			focusedChild.onUnfocus();
		}
        focusedChild = null;
        return true;
    }

    /**
     * Moves focus to newChild at newIndex and scrolls so that it, and the next child in the
     * direction of travel, are visible. Before the first layout with focusPending set, only the
     * index is kept for layoutContent. Focusing the child that already holds focus does nothing,
     * so onFocus is not sent twice.
     */
    public final void setFocusedChild(int newIndex, FormItem newChild, int direction) {
        if (focusPending && !layoutValid) {
            pendingIndex = newIndex;
            return;
        }
        if (newIndex == focusedIndex && newChild.focused && newChild == focusedChild) {
			return;
		}
        if (focusedChild != null) {
			focusedChild.onUnfocus();
		}
        newChild.onFocus(direction);

        // Direction 0, used by layout and pointer code, counts as forward only when the new index
        // is above the old one.
        boolean scrollForward = direction == Canvas.DOWN || direction == Canvas.RIGHT ||
            (direction == 0 && newIndex > focusedIndex);
        int oldIndex = focusedIndex;
        focusedIndex = newIndex;
        focusedChild = newChild;

        // The focused child's focus rectangle is copied into this item's own fields, so an
        // enclosing container can scroll to it. focusRectX -9999 means the child has no inner
        // rectangle, so its whole bounds are used.
        if (layoutValid) {
            if (newChild.focusRectX != -9999) {
                focusRectX = newChild.posX + newChild.innerX + newChild.focusRectX;
                focusRectY = newChild.posY + newChild.innerY + newChild.focusRectY;
                focusRectWidth = newChild.focusRectWidth;
                focusRectHeight = newChild.focusRectHeight;
            } else {
                focusRectX = newChild.posX;
                focusRectY = newChild.posY;
                focusRectWidth = newChild.width;
                focusRectHeight = newChild.height;
            }

            // When some enclosing container limits height, the neighbour in the direction of
            // travel is included in the scrolled span so that the next child shows as well; at
            // either end of the list the child itself stands in for it.
            if (getHeightLimit() != -1) {
                FormItem neighbor;
                if (scrollForward && newIndex < children.getSize() - 1) {
					neighbor = (FormItem) children.get(newIndex + 1);
				} else if (!scrollForward && newIndex > 0) {
					neighbor = (FormItem) children.get(newIndex - 1);
				} else {
					neighbor = newChild;
				}

                // A bounded container does not scroll for the first child, for a forward move to a
                // lower index, or for the first focus after none (oldIndex -1).
                if (bounded && (newIndex == 0 || scrollForward && newIndex < oldIndex || oldIndex == -1)) {
                    return;
                }

                // Forward spans run from the child's top to the neighbour's bottom; backward spans
                // run from the neighbour's top to the child's bottom. For example, a child at posY
                // 100 with height 40 and a neighbour at 144 with height 30 give 100 to 174 going
                // forward, a gap of 74.
                int startY = scrollForward ? newChild.posY : neighbor.posY;
                int endY = scrollForward ? neighbor.posY + neighbor.height : newChild.posY + newChild.height;
                // An unbounded nested container uses the parent chain's limit less its own posY as
                // the space it has.
                int maxH = maxHeight == -1 && parent instanceof ItemContainer
                    ? ((ItemContainer) parent).getHeightLimit() - posY : maxHeight;
                int heightGap = endY - startY;
                // A span taller than the space is cut to maxH - 5; going backward the bottom is
                // kept, so with startY 0, endY 300 and maxH 200 the gap becomes 195 and startY
                // 105.
                if (heightGap > maxH) {
                    heightGap = maxH - 5;
                    if (!scrollForward) {
						startY += (endY - startY) - heightGap;
					}
                }
                scrollRectIntoView(direction, posX, startY, newChild.focusRectWidth, heightGap);
            }
        } else if (getHeightLimit() != -1) {
            needsScroll = true;
        }
    }

    /**
     * Scrolls so child is visible and returns whether anything moved. The child's inner focus
     * rectangle is used when the child is taller than the height limit or when that rectangle
     * reaches past the child's extraHeight. A child not yet placed (posY 0 before layout) is kept
     * in pendingChild and true is returned. Otherwise the child's whole bounds are used.
     */
    public final boolean revealChild(int direction, FormItem child) {
        if (child.focusRectX != -9999 && (child.height > getHeightLimit()
                || child.focusRectY + child.focusRectHeight > child.extraHeight)) {
            return scrollRectIntoView(direction,
                    child.posX + child.innerX + child.focusRectX,
                    child.posY + child.innerY + child.focusRectY,
                    child.focusRectWidth, child.focusRectHeight);
        } else if (!layoutValid && child.posY == 0) {
            pendingChild = child;
            return true;
        }
        return scrollRectIntoView(direction, child.posX, child.posY, child.width, child.height);
    }

    /**
     * Turns the rectangle into the coordinates of the nearest bounded container by adding each
     * unbounded container's posX+innerX and posY+innerY on the way up, then sets that container's
     * offset. Returns false when no bounded container is found, for a zero height, or when the
     * rectangle is already fully visible.
     */
    private boolean scrollRectIntoView(int direction, int x, int y, int width, int height) {
        ItemContainer ic = this;
        while (!ic.bounded) {
            if (!(ic.parent instanceof ItemContainer)) {
				return false;
			}
            x += ic.innerX + ic.posX;
            y += ic.innerY + ic.posY;
            ic = (ItemContainer) ic.parent;
        }
        if (height == 0) {
			return false;
		}

        // DOWN, RIGHT and 0 prefer to show the rectangle's top when it is taller than the view; UP
        // prefers to show its bottom.
        boolean bottomAlign = direction == Canvas.DOWN || direction == Canvas.RIGHT || direction == 0;
        boolean upward = direction == Canvas.UP;
        int currentOffset = ic.scrollOffset;
        // Visible height of the bounded container after its top inner offset, bottom padding and
        // inset are removed.
        int limit = ic.maxHeight - (ic.innerY + ic.paddingBottom + ic.inset);
        int titleOffset = 0;
        Page sc = ic.screen;
        // When the container is the screen's root and sits below the screen's contentY, that gap
        // also counts as used space at the bottom.
        if (sc != null && ic == sc.root && sc.contentY < ic.posY) {
			titleOffset = ic.posY - sc.contentY;
		}

        int delta;
        // The result is a new absolute offset, not a step. Rectangle below the view: its bottom is
        // aligned with the limit. With limit 200, y 250, height 40 and titleOffset 0, delta is
        // -90, so it spans 160 to 200. If going down that would hide its top while the rectangle
        // fits, the top is aligned instead.
        if (y + height + currentOffset + titleOffset > limit) {
            delta = (limit - y - height) - titleOffset;
            if (bottomAlign && y + delta < 0 && height < limit) {
				delta = -y;
			}
        } else if (y + currentOffset < 0) {
            delta = -y;
            if (upward && y + height + delta > limit && height < limit) {
				delta = limit - (y + height);
			}
        } else {
            return false;
        }
        // Keeps the content's bottom from rising above maxHeight. With extraHeight 500, maxHeight
        // 200 and delta -350, delta becomes -300. Content that fits entirely is not scrolled at
        // all.
        if (delta + ic.extraHeight - ic.maxHeight < 0) {
            if (ic.extraHeight <= ic.maxHeight) {
				return false;
			}
            delta = ic.maxHeight - ic.extraHeight;
        }
        // ic is bounded or the top of the chain, so the offset is stored on it, with any positive
        // value turned into 0.
        ic.setScrollOffset(delta);
        return true;
    }

    // ==================== Layout & Paint ====================

    protected void layoutContent(int remainingWidth, int availableWidth) {
        // Holds the children lock for the whole pass so addChild cannot change the list while
        // positions are being assigned, and stores the fresh array in cachedChildren.
        synchronized (children) {
            int extraH = 0, maxChildW = 0;
            int pageMinX = Integer.MAX_VALUE, pageMaxX = Integer.MIN_VALUE;
            FormItem[] items = (FormItem[]) children.toArray(new FormItem[children.getSize()]);
            cachedChildren = items;
            // A pending index past the end, for instance after children were removed, restarts the
            // search at the first child.
            if (focusPending && pendingIndex >= items.length) {
				pendingIndex = 0;
			}

            // With style bit 0x400 set, the focused child's width is left out of maxChildW in the
            // loop and measured separately after it.
            boolean wideFlag = (styleFlags & 0x400) == 1024;
            boolean anyInteractive = false;

            for (int i = 0; i < items.length; i++) {
                FormItem child = items[i];
                // ch is taken from child.height as it stands after the getPreferredWidth call.
                int cw = child.getPreferredWidth(availableWidth, availableWidth);
                int ch = child.height;
                if (child.interactionFlag != 0) {
					anyInteractive = true;
				}

                // Pending focus lands on the first interactive child at or after pendingIndex.
                // focusPending is cleared first so that setFocusedChild does not defer again;
                // layout is still invalid, so it only records the scroll need.
                if (focusPending && i >= pendingIndex && child.interactionFlag != 0) {
                    focusPending = false;
                    setFocusedChild(i, child, 0);
                    // anyInteractive is already true at this point, so needsScroll ends up true
                    // exactly when pendingIndex is nonzero.
                    needsScroll = (needsScroll || anyInteractive) && pendingIndex != 0;
                    // The focused child is measured again after it has been focused.
                    ch = child.getPreferredHeight(availableWidth, availableWidth);
                    cw = !wideFlag ? child.width : 0;
                    if (bounded && pendingIndex != 0) {
                        // extraH is the running top of this child, so the rectangle is the child
                        // at its new position.
                        scrollRectIntoView(0, 0, extraH, cw, ch);
                    }
                } else if (i == focusedIndex) {
                    if (wideFlag) {
                        cw = 0;
                    }
                    if (needsScroll) {
                        scrollRectIntoView(0, 0, extraH, cw, ch);
                        needsScroll = false;
                    }
                }

                if (cw > maxChildW) {
					maxChildW = cw;
				}
                child.posY = extraH;
                // Low style bits 3 centre the child and bit 2 alone right-aligns it. For example,
                // with availableWidth 240 and cw 100, centred gives posX 70 and right-aligned
                // gives posX 140.
                if ((child.styleFlags & 3) == 3) {
					child.posX = (availableWidth - cw) / 2;
				} else if ((child.styleFlags & 2) == 2) {
					child.posX = availableWidth - cw;
				} else {
					child.posX = 0;
				}

                // The horizontal extent across all children can exceed the widest child when they
                // are aligned differently, and then that extent becomes the content width.
                if (child.posX < pageMinX) {
					pageMinX = child.posX;
				}
                if (child.posX + cw > pageMaxX) {
					pageMaxX = child.posX + cw;
				}
                // Children of zero height take no gap. For example, heights 20, 0 and 30 with
                // childSpacing 4 give posY 0, 24 and 24, and extraH 58.
                extraH += ch != 0 ? ch + childSpacing : 0;
            }

            if ((pageMaxX - pageMinX) > maxChildW) {
				maxChildW = pageMaxX - pageMinX;
			}
            if (minWidth > maxChildW) {
                maxChildW = minWidth - ((inset << 1) + paddingLeft + paddingRight);
            }

            // The container takes focus if any child can; otherwise only if it has a default
            // command or any commands of its own.
            if (anyInteractive) {
                interactionFlag = 3;
                // Same copy of the focus rectangle as in setFocusedChild, repeated here because
                // the child's position has just changed.
                if (focusedChild != null) {
                    if (focusedChild.focusRectX != -9999) {
                        focusRectX = focusedChild.posX + focusedChild.innerX + focusedChild.focusRectX;
                        focusRectY = focusedChild.posY + focusedChild.innerY + focusedChild.focusRectY;
                        focusRectWidth = focusedChild.focusRectWidth;
                        focusRectHeight = focusedChild.focusRectHeight;
                    } else {
                        focusRectX = focusedChild.posX;
                        focusRectY = focusedChild.posY;
                        focusRectWidth = focusedChild.width;
                        focusRectHeight = focusedChild.height;
                    }
                    // The focused child's unstretched width is measured by clearing stretched for
                    // one getPreferredWidth call, then restoring it and invalidating the child's
                    // layout again.
                    if (wideFlag) {
                        focusedChild.layoutValid = false;
                        int w;
                        boolean wasStretched = focusedChild.stretched;
                        if (wasStretched) {
                            focusedChild.stretched = false;
                            w = focusedChild.getPreferredWidth(availableWidth, availableWidth);
                            focusedChild.layoutValid = false;
                            focusedChild.stretched = true;
                        } else {
                            w = focusedChild.width;
                        }
                        if (w > maxChildW) {
							maxChildW = w;
						}
                        if (minWidth != 0 && maxChildW < minWidth) {
							maxChildW = minWidth;
						}
                    }
                }
            } else {
                if (defaultCommand == null && (commands == null || commands.getSize() <= 0)) {
					interactionFlag = 0;
				} else {
					interactionFlag = 3;
				}
            }

            // A reveal postponed by revealChild is done now that positions are known.
            if (pendingChild != null) {
                revealChild(0, pendingChild);
                pendingChild = null;
            }
            // extraHeight includes the childSpacing after the last child of nonzero height.
            extraHeight = extraH;
            extraWidth = maxChildW;
        }
    }

    protected void paintContent(int x, int y, int minX, int maxX, Graphics g) {
        // Clipping is needed only when the bounded container is scrolled or its height exceeds
        // maxHeight; the clip is narrowed to start at y so scrolled content does not draw above
        // the container.
        boolean clipped = bounded && (scrollOffset != 0 || this.height > maxHeight);
        int savedClipX = 0, savedClipY = 0, savedClipW = 0, savedClipH = 0;
        if (clipped) {
            savedClipX = g.getClipX();
            savedClipY = g.getClipY();
            savedClipW = g.getClipWidth();
            savedClipH = g.getClipHeight();
            g.clipRect(savedClipX, y, savedClipW, savedClipH - (y - savedClipY));
        }

        // scrollOffset is zero or negative, so scrolled children start above y.
        int contentY = y + scrollOffset;
        FormItem[] items = cachedChildren;
        FormItem focused = focusedChild;
        int focusY = 0;
        int clipTop = g.getClipY();
        int clipBottom = clipTop + g.getClipHeight();
        boolean needDeferredPaint = false;
        int focusIdx = focusedIndex;

        for (int i = 0; i < items.length; i++) {
            FormItem child = items[i];
            // The focused child is only measured in this loop and its y remembered; other children
            // are painted only if they overlap the clip vertically.
            if (i == focusIdx) {
                focusY = contentY;
                child.getPreferredHeight(maxX - x, maxX - minX);
            } else if (contentY + child.height >= clipTop && contentY < clipBottom) {
                child.paint(x, contentY, minX, maxX, g);
            }
            // Children of zero height add no spacing, matching the positions from layoutContent.
            if (child.height != 0) {
				contentY += child.height + childSpacing;
			}
        }

        // A focused child with its own focus rectangle is painted after the clip is restored
        if (focused != null) {
            // A focused child with no inner rectangle is painted inside the clip.
            if (focused.focusRectX != -9999) {
                needDeferredPaint = true;
            } else {
				focused.paint(x, focusY, x, maxX, g);
			}
        }
        if (clipped) {
			g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
		}
        // Painted after setClip restores the saved clip, so this child is not limited to the
        // container's clipped area.
        if (needDeferredPaint) {
			focused.paint(x, focusY, x, maxX, g);
		}
    }

    // ==================== Key Events ====================

    protected boolean keyPressed(int keyCode, int keyAction) {
        // An empty container does not consume keys.
        if (children.getSize() == 0) {
			return false;
		}

        FormItem focused = focusedChild;
        if (focused != null) {
            // A focused child with stale layout is laid out at the container's content width
            // before it gets the key.
            if (!focused.layoutValid) {
                focused.layout(extraWidth, extraWidth);
            } else if (bounded && focused.focusRectX != -9999) {
                int childY = getScrollOffset() + focused.posY + focused.innerY + focused.focusRectY;
                if ((childY < 0 && keyAction == Canvas.UP && keyCode != Canvas.KEY_NUM2)
                        || (childY + focused.focusRectHeight > maxHeight && keyAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8)) {
                    // If even the child's top is below the view, scrolling steps by 30 pixels
                    // rather than jumping.
                    if (focused.posY + getScrollOffset() > maxHeight && keyAction == Canvas.DOWN) {
                        setScrollOffset(getScrollOffset() - 30);
                        return true;
                    }
                    if (revealChild(keyAction, focused)) {
						return true;
					}
                }
            }

            // The offset before the child's handling shows whether the child scrolled on its own.
            int prevOffset = getScrollOffset();
            if (focused.keyPressed(keyCode, keyAction)) {
                // If the child took the key, a bounded container reveals it only when the child
                // did not already scroll; an unbounded one copies the child's focus rectangle into
                // its own fields for an enclosing container.
                if (bounded) {
                    if (getScrollOffset() == prevOffset) {
						revealChild(keyAction, focused);
					}
                } else if (focused.focusRectX != -9999) {
                    focusRectX = focused.posX + focused.innerX + focused.focusRectX;
                    focusRectY = focused.posY + focused.innerY + focused.focusRectY;
                    focusRectWidth = focused.focusRectWidth;
                    focusRectHeight = focused.focusRectHeight;
                } else {
                    focusRectX = focused.posX;
                    focusRectY = focused.posY;
                    focusRectWidth = focused.width;
                    focusRectHeight = focused.height;
                }
                return true;
            }
        }
        // Keys the child does not take move focus between children or scroll.
        return scrollByKey(keyCode, keyAction);
    }

    protected boolean scrollByKey(int keyCode, int keyAction) {
        boolean scrolled = false;
        // An unbounded nested container uses the chain's offset plus its own posY as its top
        // within the visible area.
        int scroll = !bounded && parent instanceof ItemContainer
            ? ((ItemContainer) parent).getScrollOffset() + posY : scrollOffset;
        int heightLimit = getHeightLimit();
        FormItem focused = focusedChild;
        int childScrollY = 0, childScrollH = 0;

        // The focused child's span for visibility tests is its inner focus rectangle when that
        // reaches the height limit, and otherwise the whole child.
        if (focused != null && heightLimit != -1) {
            if (focused.focusRectX != -9999 && focused.posY + focused.innerY
                    + focused.focusRectY + focused.focusRectHeight >= heightLimit) {
                childScrollY = focused.posY + focused.innerY + focused.focusRectY;
                childScrollH = focused.focusRectHeight;
            } else {
                childScrollY = focused.posY;
                childScrollH = focused.height;
            }
        }

        // DOWN moves focus only while the focused span's bottom is visible; if focus cannot move
        // and content remains below, the view scrolls down 30 pixels.
        if (keyAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
            if (focused == null || heightLimit == -1 || scroll + childScrollY + childScrollH <= heightLimit) {
				scrolled = moveFocus(true, 0);
			}
            if (!scrolled && ((heightLimit != -1 && scroll + childScrollY + childScrollH > heightLimit) || (bounded && scroll + height > heightLimit))) {
                int newScroll = getScrollOffset() - 30;
                // Bottom clamp: with height 500, heightLimit 200 and offset -290, a step gives
                // -320, which is clamped to -300.
                if (newScroll + height < heightLimit) {
					newScroll = heightLimit - height;
				}
                setScrollOffset(newScroll);
                return true;
            }
        } else if (keyAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
            if (focused == null || heightLimit == -1 || scroll + focused.posY >= 0) {
				scrolled = moveFocus(false, 0);
			}
            if (!scrolled && ((bounded && scroll < 0) || (heightLimit != -1 && focused != null && scroll + focused.posY < 0))) {
                int newScroll = getScrollOffset() + 30;
                if (newScroll > 0) {
					newScroll = 0;
				}
                setScrollOffset(newScroll);
                return true;
            }
        }
        return scrolled;
    }

    protected boolean keyReleased(int keyCode, int keyAction) {
        // Same order as keyPressed: the focused child first, then revealing its inner rectangle in
        // a bounded container, otherwise the base handling.
        if (children.getSize() == 0) {
			return false;
		}
        if (focusedChild != null) {
            FormItem focused = focusedChild;
            if (focused.keyReleased(keyCode, keyAction)) {
                if (bounded && focused.focusRectX != -9999) {
					revealChild(keyAction, focused);
				}
                return true;
            }
        }
        return super.keyReleased(keyCode, keyAction);
    }

    protected final boolean keyRepeated(int keyCode, int keyAction) {
        // Unlike keyReleased, repeats the child does not take fall through to scrollByKey, so a
        // held key keeps moving focus or scrolling.
        if (children.getSize() == 0) {
			return false;
		}
        if (focusedChild != null) {
            FormItem focused = focusedChild;
            if (focused.keyRepeated(keyCode, keyAction)) {
                if (bounded && focused.focusRectX != -9999) {
					revealChild(keyAction, focused);
				}
                return true;
            }
        }
        return scrollByKey(keyCode, keyAction);
    }

    /**
     * Steps from focusedIndex in the given direction to the next interactive child and focuses it.
     * Returns true when focus moved or a non-interactive child caused a scroll instead.
     */
    protected final boolean moveFocus(boolean forward, int keyCode) {
        FormItem[] items = getChildren();
        if (items == null || items.length == 0) {
			return false;
		}

        FormItem focused = focusedChild;
        int index = focusedIndex;
        if (index > items.length) {
			index = items.length - 2;
		}
        // With no focused child, DOWN starts from the first child.
        if (index < 0) {
			// Going backward with no focused child starts at 1, so the first step checks only
			// index 0.
			index = forward ? -1 : 1;
		}

        FormItem child = null;
        int accumulated = 0;

        // Non-interactive children are stepped over. In a bounded container, passing one scrolls
        // 30 pixels and may end the call before focus moves, so long non-interactive content is
        // scrolled through one step per key.
        while (true) {
            if (forward) {
                index++;
                if (index >= items.length) {
					break;
				}
            } else {
                index--;
                if (index < 0) {
					break;
				}
            }
            child = items[index];
            if (child.interactionFlag != 0) {
				break;
			}
            if (maxHeight != -1) {
                accumulated = child.posY + child.height;
                if (forward) {
                    if (accumulated + getScrollOffset() > maxHeight) {
                        setScrollOffset(getScrollOffset() - 30);
                        return true;
                    }
                } else if (child.posY + getScrollOffset() < maxHeight) {
                    int newScroll = getScrollOffset() + 30;
                    setScrollOffset(newScroll);
                    if (newScroll < 0) {
						return true;
					}
                }
            }
        }

        // When the loop runs off either end, child is the last one checked, which is
        // non-interactive, so nothing changes and false is returned.
        if (child != null && child.interactionFlag != 0 && child != focused) {
            int direction = Canvas.UP;
            if (forward) {
				direction = Canvas.DOWN;
			}
            setFocusedChild(index, child, direction);
            return true;
        }
        return false;
    }

    // ==================== Style & Focus Lifecycle ====================

    public final void applyStyle(Style s) {
        // Plain styling keeps border, background and inset as super.applyStyle leaves them.
        applyStyleReset(s, false);
    }

    /**
     * With reset true, border, background and inset are cleared after the style is applied.
     */
    public void applyStyleReset(Style style, boolean reset) {
        super.applyStyle(style);
        if (reset) {
            border = null;
            background = null;
            inset = 0;
        }
    }

    /**
     * Restores the remembered focusedIndex, or with none picks the last interactive child when
     * arriving via UP or LEFT and the first otherwise. With no interactive child, super.onFocus
     * runs again and no child is focused.
     */
    protected final void onFocus(int direction) {
        super.onFocus(direction);
        if (children.getSize() == 0) {
			return;
		}

        int index = focusedIndex;
        FormItem[] items = getChildren();
        if (focusedIndex == -1) {
            if (direction == Canvas.UP || direction == Canvas.LEFT) {
                for (int i = items.length; --i >= 0;) {
                    if (items[i].interactionFlag != 0) {
                        index = i;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < items.length; i++) {
                    if (items[i].interactionFlag != 0) {
                        index = i;
                        break;
                    }
                }
            }
        }

        focusedIndex = index;
        if (index == -1) {
            super.onFocus(direction);
            return;
        }

        FormItem child = (FormItem) children.get(focusedIndex);
        // collectCommands sets commandsCollected when setFocusedChild gathers commands. If it did
        // not, the commands are synced here.
        commandsCollected = false;
        setFocusedChild(focusedIndex, child, direction);
        if (!commandsCollected && commands != null) {
			syncCommands();
		}
    }

    /**
     * Passes the loss of focus to the focused child; when that child has no commands of its own
     * but the container does, the screen unbinds the container's commands.
     */
    public final void onUnfocus() {
        super.onUnfocus();
        if (children.getSize() == 0 || focusedChild == null) {
			return;
		}

        FormItem child = focusedChild;
        child.onUnfocus();
        if (child.commands == null && commands != null) {
            Page sc = getScreen();
            if (sc != null) {
				sc.unbindCommands(this);
			}
        }
    }

    protected final void collectCommands(ObjectList v) {
        // Records that commands were gathered, which onFocus checks after setFocusedChild.
        commandsCollected = true;
        super.collectCommands(v);
    }

    protected boolean dispatchCommand(Command cmd) {
        // The container's own commands are tried before the focused child's.
        boolean handled = super.dispatchCommand(cmd);
        if (!handled && focusedChild != null) {
			handled = focusedChild.dispatchCommand(cmd);
		}
        return handled;
    }

    // ==================== Lifecycle ====================

    protected final void onShow() {
        // A container not yet styled gets its itemStyle, or Styles.styleAccent when it has none;
        // each child not yet styled gets its itemStyle or Styles.styleNormal, then onShow.
        super.onShow();
        if (itemStyle != null && !styleApplied) {
            applyStyleReset(itemStyle, false);
        } else if (itemStyle == null && !styleApplied) {
            applyStyleReset(Styles.styleAccent, false);
        }

        FormItem[] items = getChildren();
        for (int i = 0; i < items.length; i++) {
            FormItem child = items[i];
            if (child.itemStyle != null && !child.styleApplied) {
                child.applyStyle(child.itemStyle);
            } else if (child.itemStyle == null && !child.styleApplied) {
                child.applyStyle(Styles.styleNormal);
            }
            child.onShow();
        }
    }

    protected final void onHide() {
        // Forwards onHide to every child in the cached array.
        FormItem[] items = getChildren();
        for (int i = 0; i < items.length; i++) {
			items[i].onHide();
		}
    }

    // ==================== Scrolling ====================

    public final int getScrollOffset() {
        // Reads the offset from the nearest bounded container, or from the top of the
        // ItemContainer chain if none is bounded.
        ItemContainer ic = this;
        while (!ic.bounded && ic.parent instanceof ItemContainer) {
            ic = (ItemContainer) ic.parent;
        }
        return ic.scrollOffset;
    }

    public final void setScrollOffset(int offset) {
        // Writes to the same container getScrollOffset reads from; a positive offset becomes 0 so
        // content never moves below its top.
        ItemContainer ic = this;
        while (true) {
            if (offset > 0) {
				offset = 0;
			}
            if (ic.bounded || !(ic.parent instanceof ItemContainer)) {
				break;
			}
            ic = (ItemContainer) ic.parent;
        }
        ic.scrollOffset = offset;
    }

    // ==================== Utility ====================

    public final int indexOf(FormItem item) {
        // Finds item by identity in the backing array and returns the first match; a null slot is
        // treated as the end of the list.
        Object[] raw = children.getElements();
        for (int i = 0; i < raw.length; i++) {
            Object obj = raw[i];
            if (obj == null) {
				return -1;
			}
            if (obj == item) {
				return i;
			}
        }
        return -1;
    }

    // ==================== Touch Events ====================

    protected boolean handlePointerPressed(int pointerX, int pointerY) {
        // Stores the press y for the drag in handlePointerReleased, then turns the point into
        // content coordinates. With pointerY 50, scrollOffset -100 and innerY 4, the y is 146.
        lastPointerY = pointerY;
        int adjustedY = pointerY - scrollOffset;
        int adjustedX = pointerX - innerX;
        int adjustedYFinal = adjustedY - innerY;

        FormItem focused = focusedChild;
        if (focused != null) {
            // The focused child gets the first chance to handle the press, in its own coordinates.
            if (focused.handlePointerPressed(adjustedX - focused.posX, adjustedYFinal - focused.posY)) {
				return true;
			}
        }
        if (!containsPoint(adjustedX, adjustedYFinal)) {
			return false;
		}

        // A press on the focused child that it did not handle is not consumed, so focus stays
        // where it is.
        if (focused != null && focused.containsPoint(adjustedX - focused.posX, adjustedYFinal - focused.posY)) {
            return false;
        }

        FormItem[] items = getChildren();
        for (int i = 0; i < items.length; i++) {
            FormItem child = items[i];
            int cx = adjustedX - child.posX;
            int cy = adjustedYFinal - child.posY;
            // The tapped child is focused below the way setFocusedChild does it, with i as its
            // index.
            if (i == focusedIndex || child.interactionFlag == 0 || !child.containsPoint(cx, cy)) {
				continue;
			}

            // Before the first layout only the index is recorded; the tapped child still gets the
            // press below.
            if (focusPending && !layoutValid) {
                pendingIndex = i;
            } else if (i != focusedIndex || !child.focused || child != focusedChild) {
                boolean changed = false;

                // The old child's size and style flags are compared before and after onUnfocus;
                // any change invalidates its layout and, further down, this container's.
                if (focusedChild != null) {
                    FormItem oldFocused = focusedChild;
                    int ow = oldFocused.width;
                    int oh = oldFocused.height;
                    int osf = oldFocused.styleFlags;
                    oldFocused.onUnfocus();
                    if (layoutValid) {
                        int nw = oldFocused.getPreferredWidth(extraWidth, extraWidth);
                        int nh = oldFocused.height;
                        int nsf = oldFocused.styleFlags;
                        if (nw != ow || nh != oh || nsf != osf) {
                            changed = true;
                            oldFocused.layoutValid = false;
                        }
                    }
                }

                int childW = child.width;
                int childH = child.height;
                int childFlags = child.styleFlags;
                child.onFocus(0);

                // With no focused child (focusedIndex -1), any tap counts as forward.
                boolean forwardDir = i > focusedIndex;
                int oldIndex = focusedIndex;
                focusedIndex = i;
                focusedChild = child;

                if (layoutValid) {
                    int focusedW = child.getPreferredWidth(extraWidth, extraWidth);
                    int focusedH = child.height;
                    int focusedFlags = child.styleFlags;
                    if (focusedW != childW || focusedH != childH || focusedFlags != childFlags) {
                        changed = true;
                        child.layoutValid = false;
                    }

                    if (child.focusRectX != -9999) {
                        focusRectX = child.posX + child.innerX + child.focusRectX;
                        focusRectY = child.posY + child.innerY + child.focusRectY;
                        focusRectWidth = child.focusRectWidth;
                        focusRectHeight = child.focusRectHeight;
                    } else {
                        focusRectX = child.posX;
                        focusRectY = child.posY;
                        focusRectWidth = child.width;
                        focusRectHeight = child.height;
                    }

                    if (getHeightLimit() != -1) {
                        FormItem neighbor;
                        if (forwardDir && i < children.getSize() - 1) {
                            neighbor = (FormItem) children.get(i + 1);
                        } else if (!forwardDir && i > 0) {
                            neighbor = (FormItem) children.get(i - 1);
                        } else {
                            neighbor = child;
                        }

                        // Tapping backward while the neighbour lies more than maxHeight above the
                        // view scrolls up 30 pixels, capped at 0, passes the press on, and stops
                        // there.
                        if (!forwardDir && neighbor.posY + getScrollOffset() + maxHeight < 0) {
                            int newScroll = getScrollOffset() + 30;
                            if (newScroll > 0) {
								newScroll = 0;
							}
                            scrollTo(newScroll, false);
                            child.handlePointerPressed(cx, cy);
                            return true;
                        }

                        // Same span as setFocusedChild, capped at maxHeight with no 5-pixel margin
                        // and direction 0. A bounded container skips it for index 0, for a forward
                        // tap to a lower index and for the first focus.
                        if (!bounded || i != 0 && (!forwardDir || i >= oldIndex) && oldIndex != -1) {
                            int startY = forwardDir ? child.posY : neighbor.posY;
                            int endY = forwardDir ? neighbor.posY + neighbor.height : child.posY + child.height;
                            int heightGap = endY - startY;
                            if (heightGap > maxHeight) {
								heightGap = maxHeight;
							}
                            scrollRectIntoView(0, posX, startY, child.focusRectWidth, heightGap);
                        }
                    }
                } else if (getHeightLimit() != -1) {
                    needsScroll = true;
                }

                // A size change of either child leaves the layout invalid so the next pass
                // repositions the column.
                if (layoutValid) {
					layoutValid = !changed;
				}
            }

            // The tapped child receives the press in its own coordinates.
            child.handlePointerPressed(cx, cy);
            return true;
        }
        return false;
    }

    protected boolean handlePointerReleased(int pointerX, int pointerY) {
        // Positive delta means the pointer moved down since the press.
        int delta = pointerY - lastPointerY;
        // The bottom of the content is the largest of the container's height, its own focus
        // rectangle's bottom and the focused child's posY plus bodyHeight.
        int contentBottom = Math.max(height, focusRectY + focusRectHeight);
        FormItem focused = focusedChild;
        if (focused != null && focused.posY + focused.bodyHeight > contentBottom) {
			contentBottom = focused.posY + focused.bodyHeight;
		}

        if (bounded && (height > maxHeight || scrollOffset != 0)) {
            // A drag of more than 5 pixels scrolls by the drag distance: upward while content
            // still reaches below maxHeight, downward while scrolled. For example, offset -40 with
            // a drag of +60 gives 20, stored as 0.
            if ((delta < -5 && scrollOffset + contentBottom > maxHeight) || (delta > 5 && scrollOffset != 0)) {
                int newScroll = scrollOffset + delta;
                if (newScroll > 0) {
					newScroll = 0;
				}
                scrollTo(newScroll, false);
                return true;
            }
        }

        // Releases that are not drags are routed like presses, using the same coordinate
        // conversion.
        int adjustedY = pointerY - scrollOffset;
        int adjustedX = pointerX - innerX;
        int adjustedYFinal = adjustedY - innerY;

        focused = focusedChild;
        if (focused != null) {
            if (focused.handlePointerReleased(adjustedX - focused.posX, adjustedYFinal - focused.posY)) {
				return true;
			}
            // A release on the focused child that it did not handle is not consumed.
            if (focused.containsPoint(adjustedX - focused.posX, adjustedYFinal - focused.posY)) {
				return false;
			}
        }

        if (!containsPoint(adjustedX, adjustedYFinal)) {
			return false;
		}

        FormItem[] items = getChildren();
        // The release goes to the interactive child under the point; focus is not changed here.
        for (int i = 0; i < items.length; i++) {
            FormItem child = items[i];
            int cx = adjustedX - child.posX;
            int cy = adjustedYFinal - child.posY;
            if (i != focusedIndex && child.interactionFlag != 0 && child.containsPoint(cx, cy)) {
                child.handlePointerReleased(cx, cy);
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the same container as setScrollOffset and clamps the offset the same way; with
     * updateOnly true nothing is written.
     */
    private void scrollTo(int amount, boolean updateOnly) {
        ItemContainer ic = this;
        int offset = amount;
        while (true) {
            if (offset > 0) {
				offset = 0;
			}
            if (ic.bounded || !(ic.parent instanceof ItemContainer)) {
				break;
			}
            ic = (ItemContainer) ic.parent;
        }
        if (!updateOnly) {
			ic.scrollOffset = offset;
		}
    }
}
