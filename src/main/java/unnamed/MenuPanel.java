package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class MenuPanel implements Paintable {

	static {
		MultiME.classLoaded("bv");
	}

	/**
	 * Create new empty menu or form.
	 */
	public MenuPanel(int type) {
		this.kind = type;
		this.width = ChatScreen.displayWidth - 20;
		this.items = new Vector();
	}

	/**
	 * Items for this menu
	 */
	public Vector items;

	/**
	 * Kind of panel. Kinds 3 and 31 are lists with a selection cursor.
	 */
	public int kind;

	/**
	 * Text put in front of the commands sent from this menu.
	 */
	public String keyPrefix = "";

	/**
	 * Text drawn in a bar below the menu, if any.
	 */
	public String statusText;

	/**
	 * backgroundType:
	 * -1 use the default background
	 * -3 use the background drawn with the "tou5" image
	 * anything else draws a plain box.
	 */
	public int backgroundType;

	/**
	 * Logical width of menu 
	 */
	public int width;

	/**
	 * Top and bottom of the visible menu area
	 */
	public int top;
	public int bottom;

	/**
	 * left position (left)
	 */
	public int left;

	/**
	 * Menu stack level of this menu.
	 */
	public char level;

	/**
	 * Running vertical offset while drawing the items.
	 */
	public int drawOffset;

	/**
	 * Sum of the heights of the menu items.
	 */
	public int contentHeight;

	/**
	 * First item drawn below the pinned items.
	 */
	public int firstVisible;

	/**
	 * Last item that fits entirely on screen.
	 */
	public int lastVisible;

	/**
	 * Selected item, counted after the pinned items.
	 */
	public int selectedIndex;

	/**
	 * If true, item commands are handled as special commands
	 * instead of being sent with the prefix.
	 */
	public boolean commandMode;

	/**
	 * number of pinned items at top
	 */
	public int pinnedCount;
	
	/**
	 * Visible item count.
	 */
	public int visibleCount;

	/**
	 * Soft key labels: null means no softkeys.
	 *
	 * 0 is the left command, 1 is LEFT text, 2 is the right command, 3 is RIGHT text.
	 */
	public String[] softKeyLabels;

	/**
	 * Popup state: above 0 a frame is drawn around the menu.
	 */
	public byte softKeyState;

	/**
	 * Sub menu opened from this menu.
	 */
	public MenuPanel subMenu;

	/**
	 * Names offered in sub menus opened from this menu.
	 */
	public String[] subMenuNames;

	/**
	 * How many items to move when paging up and down.
	 */
	public int scrollStep;

	/**
	 * Move the cursor of a list or page through it.
	 */
	private static final void navigateCursor(MenuPanel menu, int action) {
		// A page is never smaller than what is on screen: firstVisible 2 and lastVisible 6 give at
		// least 5.
		int pageSize = menu.lastVisible - menu.firstVisible + 1;
		if (menu.scrollStep < pageSize)
			menu.scrollStep = pageSize;
		if (action == Canvas.UP) {
			if (menu.selectedIndex > 0)
				menu.selectedIndex--;
			else
				menu.selectedIndex = menu.items.size() - menu.pinnedCount - 1;
		} else if (action == Canvas.DOWN) {
			if (menu.selectedIndex < menu.items.size() - menu.pinnedCount - 1)
				menu.selectedIndex++;
			else
				menu.selectedIndex = 0;
		} else if (action == Canvas.LEFT) {
			if (menu.firstVisible > menu.pinnedCount) {
				menu.firstVisible -= menu.scrollStep;
				menu.lastVisible -= menu.scrollStep;
				menu.selectedIndex -= menu.scrollStep;
				if (menu.firstVisible < menu.pinnedCount)
					menu.firstVisible = menu.pinnedCount;
				if (menu.selectedIndex < 0)
					menu.selectedIndex = 0;
			}
		} else if (action == Canvas.RIGHT) {
			if (menu.lastVisible < menu.items.size() - 1) {
				menu.firstVisible += menu.scrollStep;
				menu.lastVisible += menu.scrollStep;
				menu.selectedIndex += menu.scrollStep;
				int nudge = 0;
				// Clamp so the window starts at the last item at most and the selection stays on a
				// selectable item.
				if ((nudge = menu.items.size() - 1 - menu.firstVisible)
						< 0)
					menu.firstVisible += nudge;
				if ((nudge = menu.items.size() - 1 - menu.pinnedCount
						- menu.selectedIndex) < 0)
					menu.selectedIndex += nudge;
			}
		}
		// Keep the selected row inside the window, never scrolling above it.
		while (menu.firstVisible > menu.selectedIndex + menu.pinnedCount)
			menu.firstVisible--;
		// Shift firstVisible forward by as many rows as the selection lies past lastVisible; paint
		// recomputes lastVisible.
		for (int i = 0; menu.lastVisible + i
				< menu.selectedIndex + menu.pinnedCount; i++)
			menu.firstVisible++;
	}

	/**
	 * Draw the menu lines, the soft keys and the status bar.
	 */
	public final void paint(Graphics g) {
		if (backgroundType == -1)
			ChatScreen.drawBackground(g);
		else if (backgroundType == -3)
			ChatScreen.app.drawImageBackground(g, "tou5", left, top - 2,
					width, bottom - top + 2);
		else
			ChatScreen.app.drawBox(g, left, top - 2, width,
					bottom - top + 2);

		drawOffset = 0;
		int i = 0;

		/* Draw any pinned items at the top of the screen. */
		for (i = 0; i < pinnedCount; i++) {
			MenuLine item = (MenuLine) items.elementAt(i);
			g.setClip(left, top, width, bottom - top);
			item.draw(g, 0xffffff, left, top
					+ drawOffset, false);
			drawOffset += item.height;
		}
		// Scrolled items start at firstVisible but never before the pinned items.
		if (i < firstVisible)
			i = firstVisible;

		/* Draw menu items that fit entirely on screen! */
		visibleCount = 0;
		while (drawOffset < bottom - top) {
			// The count is raised before the checks, so a pass that breaks is counted too.
			visibleCount++;
			if (i >= items.size())
				break;
			MenuLine item = (MenuLine) items.elementAt(i);
			// Only lines that fit completely are drawn; a partly visible line is left out.
			if (top + drawOffset + item.height > bottom)
				break;
			g.setClip(left, top, width, bottom - top);

			if (i == selectedIndex + pinnedCount
					&& (kind == 3 || kind == 31)) {
				g.setColor(0xd8b8a3);
				g.fillRect(left, top + drawOffset, width, item.height);
			}
			// The last argument is true only for the selected line of a kind 3 list whose text is
			// wider than the menu.
			item.draw(g, 0, left, top + drawOffset,
					i == selectedIndex + pinnedCount
							&& kind == 3
							&& item.textWidth > width);

			drawOffset += item.height;

			// Updated only for lines actually drawn.
			lastVisible = i;
			i++;
		}

		/*
		 * Content taller than the area: count one visible item less.
		 */
		if (contentHeight > bottom - top)
			visibleCount--;

		if (statusText != null) {
			// The status bar sits below bottom, one line high, centered on the screen width rather
			// than the menu.
			g.setClip(left, bottom, width, ChatScreen.lineHeight);
			g.setColor(0xc46b82);
			g.fillRect(left, bottom, width, ChatScreen.lineHeight);
			g.setColor(0xffffff);
			g.drawString(statusText, ChatScreen.displayWidth / 2, bottom,
					Graphics.HCENTER | Graphics.TOP);
		}

		if (contentHeight > bottom - top && kind != 6) {
			// The scroll arrows bob by 0 to 3 pixels with the frame counter; kind 6 never shows
			// them.
			i = ChatScreen.tick % 4;
			if (firstVisible > pinnedCount)
				ChatScreen.app.drawIcon(g, 143, top - i, 2);
			if (lastVisible < items.size() - 1)
				ChatScreen.app.drawIcon(g, 143, bottom - 12 + i, 3);
		}

		/*
		 * Draw a frame around the menu when it is a popup
		 */
		if (softKeyState > 0) {
			// The frame grows by one line when a status bar is shown.
			i = bottom + 5;
			if (statusText != null)
				i += ChatScreen.lineHeight;
			ChatScreen.app.drawFrame(g, left - 5, top - 7,
					left + width + 5, i);
		}

		if (softKeyLabels != null)
			ChatScreen.app.drawButtons(g, softKeyLabels[1],
					softKeyLabels[3], softKeyState == 2);

		// Painted last so the sub menu lies on top of this one.
		if (subMenu != null)
			subMenu.paint(g);
	}

	/**
	 * Handle a key press. An open sub menu gets the keys first; lists
	 * move their cursor, other kinds scroll or use their soft keys.
	 */
	public final int handleKey(int keyCode) {
		int action = ChatScreen.translateKey(keyCode);

		if (subMenu != null) {
			if (keyCode == -7) {
				subMenu = null;
			} else if (keyCode != -6
					&& action != Canvas.FIRE) {
				navigateCursor(subMenu, action);
			} else {
				// The command is this menu's prefix, then for kind 3 the selected line's command,
				// then the sub menu line's command.
				String prefix = keyPrefix;
				if (kind == 3)
					prefix = prefix
							+ ((MenuLine) items
									.elementAt(selectedIndex + pinnedCount)).command;

				MenuLine item = (MenuLine) subMenu.items.
						elementAt(subMenu.selectedIndex
						+ subMenu.pinnedCount);

				ChatScreen.sendCommand(prefix + item.command);
				subMenu = null;
				// Confirming a sub menu line closes this menu too.
				ChatScreen.app.panels.removeElement(this);
			}
		} else if (kind == 3 || kind == 31) {

			/* Number keys select menu items directly. */
			if (keyCode == -7) {
				if (!commandMode
						|| commandMode && level > 'a') {
					MenuPanel.updateMenuStack(this, level);
					ChatScreen.app.panels.removeElement(this);
				}
			} else if (keyCode >= '1' && keyCode <= '9') {
				// Key '1' selects index 0 and '9' index 8; out of range indexes are ignored by
				// selectItem.
				selectItem(keyCode - '1');
			} else if (keyCode != -6
					&& action != Canvas.FIRE) {
				navigateCursor(this, action);
			} else {
				selectItem(selectedIndex);
			}
		} else {
			/*
			 * Scroll up
			 */
			if (action == Canvas.UP) {
				if (contentHeight > bottom - top
						&& firstVisible > 0)
					firstVisible--;
			}

			else if (action == Canvas.DOWN) {
				if (contentHeight > bottom - top
						&& lastVisible < items.size() - 1)
					firstVisible++;

				/*
				 * Page up
				 */
			} else if (action == Canvas.LEFT) {
				if (firstVisible > 0) {
					// Walk back from the line above the window, adding heights until a screen's
					// worth is passed.
					lastVisible = firstVisible - 1;
					int height = 0;
					while (lastVisible >= 0) {
						height += ((MenuLine) items
								.elementAt(lastVisible)).height;
						if (height > bottom - top) {
							firstVisible = lastVisible - 1;
							break;
						}
						lastVisible--;
						if (lastVisible < 0) {
							firstVisible = 0;
							break;
						}
					}
				}

				/*
				 * One page down
				 */
			} else if (action == Canvas.RIGHT) {
				if (lastVisible < items.size() - 1) {
					// The next page starts right after the last fully drawn line.
					firstVisible = lastVisible + 1;
				}
				if (contentHeight > bottom - top
						&& lastVisible < items.size() - 1)
					firstVisible = lastVisible + 1;
			} else if (softKeyLabels == null
					&& kind == 2) {
				// With no soft keys a kind 2 panel closes on any other key and releases the modal
				// state.
				if (level > 0)
					MenuPanel.updateMenuStack(this, level);
				ChatScreen.app.panels.removeElement(this);
				ChatScreen.app.modalOpen = false;
			}


			/*
			 * Soft keys: the left key (-6) opens the sub menu or sends the left
			 * command, the right key (-7) sends the right command.
			 */
			else if (softKeyLabels != null) {
				if (softKeyLabels[1] != null
						&& keyCode == -6) {
					if (subMenuNames != null) {
						this.subMenu = ChatScreen.app.createMenuPanel(
								this.buildSubMenuList(), false);
					} else {
						submitText(keyPrefix + softKeyLabels[0]);
					}
				} else if (softKeyLabels[3] != null
						&& keyCode == -7) {
					submitText(keyPrefix + softKeyLabels[2]);
				}
			}
		}

		// Every key is reported with the same value.
		return -1000;
	}

	/**
	 * Select the item at the given index and run its command,
	 * queue its menu or open its sub menu.
	 */
	private void selectItem(int index) {
		// Digit keys can point past the list; such selections do nothing.
		if (index < 0 || index + pinnedCount >= items.size())
			return;

		selectedIndex = index;
		MenuLine item =
				((MenuLine) items.
				elementAt
				(selectedIndex + this.pinnedCount));

		int symStart = item.text.indexOf('\u0018');
		// A marker at position 0 is not treated as a link.
		if (symStart > 0) {
			if (subMenuNames == null) {
				queueLinkedMenu(item, symStart);

				ChatScreen.app.panels.removeElement(this);
				return;
			}

			StringBuffer command = new StringBuffer("<menu(s)(nonum)>");
			char next = item.text.charAt(symStart + 1);
			// 'z' right after the marker offers every sub menu name.
			if (next == 'z') {
				for (int i = 0; i < subMenuNames.length; i++) {
					command.append('|');
					command.append(subMenuNames[i]);
				}
			} else {
				for (int i = symStart + 1; i < item.text.length(); i++) {
					char link = item.text.charAt(i);
					// Link characters are base-36 digits: '0' to '9' give 0 to 9 and 'a' gives 10,
					// so 'c' picks subMenuNames[12].
					if (link >= 'a')
						link -= 'a' - 10;
					else
						link -= '0';
					// Characters that don't map to 0 to 35 are skipped.
					if (link < 0 || link >= 36)
						continue;
					command.append('|');
					command.append(subMenuNames[link]);
				}
			}
			subMenu = ChatScreen.app.createMenuPanel(
					command.toString(), false);
			return;
		}

		if (commandMode) {
			// A command starting with '1' opens text input with the rest of the command as its
			// initial text.
			if (item.command.charAt(0) == '1') {
				ChatScreen.inputText =
						item.command.substring(1);
				ChatScreen.inputPrefix = keyPrefix;
				ChatScreen.inputMode = 133;
				ChatScreen.showInput();
				ChatScreen.app.panels.removeElement(this);
				return;
			} else if (item.command.charAt(0) == '\u001c') {
				ChatScreen.sendCommand(item.command);
				ChatScreen.app.panels.removeElement(this);

				return;
			}
		} else {
			String command = keyPrefix + item.command;
			// An empty command is not sent, but the menu still closes.
			if (command.length() > 0)
				ChatScreen.sendCommand(command);
			ChatScreen.app.panels.removeElement(this);
			return;
		}

	}

	/**
	 * Build a menu command that lists all sub menu names.
	 * 
	 * @return command to send to menu system
	 */
	private String buildSubMenuList() {
		StringBuffer stringBuffer = new StringBuffer("<menu(s)(nonum)>");

		for (int i = 0; i < subMenuNames.length; i++) {
			stringBuffer.append('|');
			stringBuffer.append(subMenuNames[i]);
		}
		return stringBuffer.toString();
	}

	/**
	 * Send the given text, or go back in the menu stack for ESC,
	 * then close this menu.
	 */
	private void submitText(String inputString) {
		// ESC goes back in the menu stack instead of being sent.
		if (inputString.equals("\u001b"))
			updateMenuStack(this, level);
		else if (inputString.length() > 0)
			ChatScreen.sendCommand(inputString);
		// Kinds 2 and 4 hold the modal state, so closing them releases it.
		if (this.kind == 2
				|| this.kind == 4)
			ChatScreen.app.modalOpen = false;
		ChatScreen.app.panels.removeElement(this);
	}

	/**
	 * Pop the menu stack back below the given level and show that menu again.
	 */
	public static void updateMenuStack(MenuPanel menu, char level) {
		/*
		 * Drop the entries at or above this level
		 */
		String lastMenuStack = null;
		while (!ChatScreen.menuStack.empty()) {
			lastMenuStack =
					(String) ChatScreen.menuStack.pop();
			// Entries tagged "(g:" with a level char at or above level are dropped; the first
			// entry without a tag or with a lower level stops the loop. For level 'c', entries
			// tagged d and c go and one tagged b is kept.
			if (lastMenuStack.indexOf("(g:") < 0
					|| lastMenuStack.charAt
					(lastMenuStack.indexOf("(g:")
					+ 3) < level) {
				break;
			}
			lastMenuStack = null;
		}
		if (lastMenuStack != null) {
			// The kept entry is queued for display and pushed back, so it stays on the stack as
			// the current menu.
			ChatScreen.messages.addElement(lastMenuStack);
			ChatScreen.menuStack.push(lastMenuStack);
			// A refresh "?" follows only for levels c, e, g up to w, and never for a menu in
			// command mode.
			if (level > 'a'
					&& level < 'y'
					&& (level - 'a') % 2 == 0) {
				if (menu == null)
					ChatScreen.sendCommand("?");
				else if (!menu.commandMode)
					ChatScreen.sendCommand(menu.keyPrefix + "?");
			}
		} else {
			// The stack ran empty, so "?" is always sent and the menu system is marked inactive.
			if (menu != null)
				ChatScreen.sendCommand(menu.keyPrefix + "?");
			else
				ChatScreen.sendCommand("?");
			ChatScreen.menuActive = false;
		}
	}

	/**
	 * Queue the menu described by the link symbol of an item.
	 * 
	 * @param symStart
	 *            index of symbol
	 */
	private void queueLinkedMenu(MenuLine item, int symStart) {
		int i;

		/*
		 * A select link just queues a select command.
		 */
		char next = item.text.charAt(symStart + 1);
		if (next == 's') {
			String s = "<r>select"
					+ item.text.charAt(symStart + 2)
					+ " ";
			if (keyPrefix != null)
				s += keyPrefix;
			s += item.command;

			ChatScreen.messages.addElement(s);
			return;
		}

		/*
		 * Otherwise build a new menu from the links
		 */
		StringBuffer buffer = new StringBuffer("<menu");
		// Child menus carry the next level (level + 1), which is what updateMenuStack compares
		// against when going back.
		if (level >= 'a') {
			buffer.append("(g:");
			buffer.append((char) (level + 1));
			buffer.append(")");
		}
		buffer.append(">");

		// The title runs from after the first '.' up to the link marker, or from the start when
		// there is no '.'.
		buffer.append(item.text.substring(item.text.indexOf(".") + 1, symStart));
		int end = item.text.indexOf(";", symStart + 1);
		if (end < 0)
			end = item.text.length();
		for (i = symStart + 1; i < end; i++) {
			char child = item.text.charAt(i);
			// Only link letters 'a' to 'r' are used; they pick optionLabels[0] to optionLabels[17].
			if (child < 'a' || child > 'r')
				continue;

			String s = ChatScreen.optionLabels[child - 'a'];
			// A missing label abandons the whole menu and nothing is queued.
			if (s == null)
				return;

			buffer.append("|[");
			if (keyPrefix != null)
				buffer.append(keyPrefix);
			buffer.append(item.command);
			buffer.append(" ");
			buffer.append(child);
			buffer.append("]");
			buffer.append(s);
		}

		// Each part after the ';' has its first character skipped, the text up to ']' becomes the
		// key and the rest the label.
		ChatScreen.app.setTokens(item.text, end + 1, ";[");
		String part;
		while ((part = ChatScreen.app.nextToken()) != null) {
			i = part.indexOf("]");

			buffer.append("|[");
			if (keyPrefix != null)
				buffer.append(keyPrefix);
			buffer.append(item.command);
			buffer.append(" ");
			buffer.append(part.substring(1, i));
			buffer.append("]");
			buffer.append(part.substring(i + 1));
		}
		ChatScreen.messages.addElement(buffer.toString());

	}

	public final byte handleItems(Vector actions) {
		// Always 0 for this panel.
		return 0;
	}

	/**
	 * Word wrap the text into lines, add them and return their total height.
	 */
	public final int appendWrapped(String text, char style, int width) {
		int i = 0;
		int totalHeight = 0;
		char baseStyle = style;
		while (i < text.length()) {
			MenuLine item = new MenuLine();

			// wrap must return an index past i, or this loop never ends.
			i = item.wrap(text, i, width, style,
					baseStyle);
			// The style in effect at the end of one line carries into the next; baseStyle keeps
			// the original.
			style = MenuLine.lastStyle;
			totalHeight += item.height;
			// contentHeight grows across calls, while the return value covers only this text.
			contentHeight += item.height;
			items.addElement(item);
		}
		return totalHeight;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bv");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
