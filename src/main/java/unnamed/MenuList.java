/*
 * Builds, draws and drives one on-screen menu window made of MenuItem rows. appendText parses text
 * into items and adds up contentHeight. paint draws the frame, the fixed header rows and then the
 * scrolled rows, and records lastVisibleIndex, which handleKey and moveSelection later use for
 * paging. In modes 3 and 31 keys move a highlight, and choosing a row sends prefix plus the item
 * command or opens a subMenu of option labels; other modes only scroll and answer soft keys.
 * Closing removes the list from Game.screen.windows, and showHint unwinds Game.menuStack to the
 * menu that should reappear.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class MenuList implements Paintable {
    static {
        MultiME.classLoaded("O00OOO0");
    }

    /**
     * Sends the same load report as the static block, but only when called explicitly.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("O00OOO0");
    }
    public static void staticSuperCleaningRoutine() {
    }

    /**
     * paint draws a border around the list when this is above 0, and passes true to drawSoftKeys
     * only when it is 2.
     */
    public byte scrollMode;
    public String prefix;
    /**
     * Modes 3 and 31 are selectable lists, and only mode 3 scrolls long labels and prefixes the
     * selected command to a submenu choice. Mode 6 hides the scroll arrows, and modes 2 and 4
     * clear Game.screen.dialogOpen when closed.
     */
    public int mode;
    /**
     * Picks the frame: -1 draws the full background, -3 the "tou5" image frame, and any other
     * value the plain frame.
     */
    public int state;
    /**
     * Entries 1 and 3 are the drawn labels, and a non-null label enables its key. Entries 0 and 2
     * are the texts sent, after prefix, for key -6 and key -7 respectively.
     */
    public String[] softKeyLabels;
    public boolean modal;

    public Vector items;
    public int visibleRows;
    /**
     * Index into items of the last row paint fully drew. Paging in handleKey overwrites it until
     * the next paint.
     */
    public int lastVisibleIndex;
    /**
     * Menu level character handed to showHint. appendMenuLine uses it to tag child menus.
     */
    public char lastKey;
    /**
     * Index into items, headers included, of the first scrolling row. paint never starts it before
     * headerCount.
     */
    public int scrollIndex;
    /**
     * Page size for moveSelection. It only grows to the largest page seen.
     */
    public int scrollStep;
    /**
     * Counts from the first non-header item, so the row in items is selectedIndex + headerCount.
     */
    public int selectedIndex;
    public int headerCount;
    /**
     * Sum of the heights of every appended item. It is compared with bottom - top to decide
     * whether scrolling and arrows apply.
     */
    public int contentHeight;

    public int width;
    public int x;

    /**
     * top and bottom bound the row area in pixels. The frame starts 2 pixels above top, and the
     * footer sits just below bottom.
     */
    public int top;

    public int bottom;

    public int drawOffset;

    public String[] optionLabels;

    public String footer;

    /**
     * While non-null it receives every key and is painted over this list.
     */
    public MenuList subMenu;

    /**
     * x is not set here. width leaves 20 pixels of the screen unused, so a 176-pixel screen gives
     * 156.
     */
    public MenuList(int menuMode) {
        prefix = "";

        mode = menuMode;
        width = Game.screenWidth - 20;
        items = new Vector();
    }

    public final void paint(Graphics graphics) {
        if (state == -1) {
            Game.instance.drawFullBackground(graphics);
        } else if (state == -3) {
            Game.instance.drawImageFrame(graphics, "tou5", x, top - 2, width, bottom - top + 2);
        } else {
            Game.instance.drawFrame(graphics, x, top - 2, width, bottom - top + 2);
        }

        // drawOffset is the running y offset inside the row area and restarts at 0 on every paint.
        drawOffset = 0;

        int index;
        MenuItem item;
        // header rows are drawn in white above the scrolling part
        for (index = 0; index < headerCount; ++index) {
            item = (MenuItem) items.elementAt(index);
            graphics.setClip(x, top, width, bottom - top);
            item.draw(graphics, 0xFFFFFF, x, top + drawOffset, false);
            drawOffset += item.height;
        }

        // Scrolled rows resume at scrollIndex, but never overlap the header rows just drawn.
        index = index < scrollIndex ? scrollIndex : index;
        visibleRows = 0;

        // visibleRows is counted before the fit checks, so a break still counts the row that ended
        // the loop.
        while (drawOffset < bottom - top) {
            ++visibleRows;
            if (index >= items.size()) {
                break;
            }

            item = (MenuItem) items.elementAt(index);
            // A row that would cross bottom is not drawn at all, which leaves lastVisibleIndex on
            // the previous row.
            if (top + drawOffset + item.height > bottom) {
                break;
            }

            graphics.setClip(x, top, width, bottom - top);
            if (index == selectedIndex + headerCount && (mode == 3 || mode == 31)) {
                graphics.setColor(14203043);
                graphics.fillRect(x, top + drawOffset, width, item.height);
            }

            // The scroll flag is true only for the selected row in mode 3 whose item is wider than
            // the list.
            item.draw(graphics, 0, x, top + drawOffset, index == selectedIndex + headerCount && mode == 3 && item.width > width);
            drawOffset += item.height;
            lastVisibleIndex = index;
            ++index;
        }

        // When the content overflows, the partly counted last row is removed from visibleRows.
        if (contentHeight > bottom - top) {
            --visibleRows;
        }

        if (footer != null) {
            graphics.setClip(x, bottom, width, Game.lineHeight);
            graphics.setColor(12872578);
            graphics.fillRect(x, bottom, width, Game.lineHeight);
            graphics.setColor(0xFFFFFF);
            // Anchor 17 is HCENTER|TOP (1|16), so the footer is centred horizontally on the
            // screen.
            graphics.drawString(footer, Game.screenWidth / 2, bottom, 17);
        }

        if (contentHeight > bottom - top && mode != 6) {
            // The arrows bob 0 to 3 pixels as frameCount advances.
            int arrowOffset = Game.frameCount % 4;
            if (scrollIndex > headerCount) {
                Game.instance.drawArrow(graphics, 143, top - arrowOffset, 2);
            }

            if (lastVisibleIndex < items.size() - 1) {
                Game.instance.drawArrow(graphics, 143, bottom - 12 + arrowOffset, 3);
            }
        }

        if (scrollMode > 0) {
            // The border reaches 5 pixels below bottom, plus one line height when a footer band is
            // present.
            int borderBottom = bottom + 5;
            if (footer != null) {
                borderBottom += Game.lineHeight;
            }

            Game.instance.drawBorder(graphics, x - 5, top - 7, x + width + 5, borderBottom);
        }

        if (softKeyLabels != null) {
            Game.instance.drawSoftKeys(graphics, softKeyLabels[1], softKeyLabels[3], scrollMode == 2);
        }

        if (subMenu != null) {
            subMenu.paint(graphics);
        }
    }

    public final byte handleItems(Vector vector) {
        return 0;
    }

    /**
     * Keys go to an open submenu first, then to selection handling in modes 3 and 31, then to
     * scrolling and soft keys. The result is always -1000.
     */
    public final int handleKey(int keyCode) {
        int gameAction = Game.getAction(keyCode);
        if (subMenu != null) {
            if (keyCode == -7) {
                subMenu = null;
            } else if (keyCode != -6 && gameAction != 8) {
                moveSelection(subMenu, gameAction);
            } else {
                // The command sent is prefix, then the selected row's command in mode 3 only, then
                // the submenu row's command. Both menus then close.
                String text = prefix;
                if (mode == 3) {
                    MenuItem selected = (MenuItem) items.elementAt(selectedIndex + headerCount);
                    text = text + selected.command;
                }

                MenuItem chosen = (MenuItem) subMenu.items.elementAt(subMenu.selectedIndex + subMenu.headerCount);
                Game.sendCommand(text + chosen.command);
                subMenu = null;
                Game.screen.windows.removeElement(this);
            }
        } else if (mode == 3 || mode == 31) {
            if (keyCode == -7) {
                // The condition reduces to !modal || lastKey > 'a'.
                if (!modal || modal && lastKey > 'a') {
                    showHint(this, lastKey);
                    Game.screen.windows.removeElement(this);
                }
            } else if (keyCode >= '1' && keyCode <= '9') {
                // Digit keys pick selectable rows directly: '1' (49) gives index 0 and '3' gives
                // 2. An index past the end is ignored by selectIndex.
                selectIndex(keyCode - 49);
            } else if (keyCode != -6 && gameAction != 8) {
                moveSelection(this, gameAction);
            } else {
                // Key -6 or action 8 confirms the current row.
                selectIndex(selectedIndex);
            }
        } else {
            if (gameAction == 1) {
                // Actions 1 and 6 move by one row, and only when the content is taller than the
                // area.
                if (contentHeight > bottom - top && scrollIndex > 0) {
                    --scrollIndex;
                }
            } else if (gameAction == 6) {
                if (contentHeight > bottom - top && lastVisibleIndex < items.size() - 1) {
                    ++scrollIndex;
                }
            } else if (gameAction == 2) {
                // Pages back by walking upward from the row above the first shown, summing heights
                // until they exceed the area. For example, with a 40-pixel area, 10-pixel rows and
                // scrollIndex 8, the sum passes 40 at row 3, so scrollIndex becomes 2. If the walk
                // runs past row 0, scrollIndex becomes 0.
                if (scrollIndex > 0) {
                    lastVisibleIndex = scrollIndex - 1;
                    int total = 0;
                    while (lastVisibleIndex >= 0) {
                        total += ((MenuItem) items.elementAt(lastVisibleIndex)).height;
                        if (total > bottom - top) {
                            scrollIndex = lastVisibleIndex - 1;
                            break;
                        }
                        --lastVisibleIndex;
                    }
                    if (lastVisibleIndex < 0) {
                        scrollIndex = 0;
                    }
                }
            } else if (gameAction == 5) {
                // Pages forward so the first row shown is the one after the last row drawn.
                if (lastVisibleIndex < items.size() - 1) {
                    scrollIndex = lastVisibleIndex + 1;
                }

                if (contentHeight > bottom - top && lastVisibleIndex < items.size() - 1) {
                    scrollIndex = lastVisibleIndex + 1;
                }
            } else if (softKeyLabels == null && mode == 2) {
                if (lastKey > 0) {
                    showHint(this, lastKey);
                }

                Game.screen.windows.removeElement(this);
                Game.screen.dialogOpen = false;
            } else if (softKeyLabels != null) {
                if (softKeyLabels[1] != null && keyCode == -6) {
                    if (optionLabels != null) {
                        subMenu = Game.screen.createMenu(formatOptionsString(), false);
                    } else {
                        showMessage(prefix + softKeyLabels[0]);
                    }
                } else if (softKeyLabels[3] != null && keyCode == -7) {
                    showMessage(prefix + softKeyLabels[2]);
                }
            }
        }

        return -1000;
    }

    /**
     * Takes a game action despite the parameter name. It pages using the rows counted by the last
     * paint.
     */
    private static void moveSelection(MenuList menuList, int keyCode) {
        int pageRows = menuList.lastVisibleIndex - menuList.scrollIndex + 1;
        if (menuList.scrollStep < pageRows) {
            menuList.scrollStep = pageRows;
        }

        if (keyCode == 1) {
            if (menuList.selectedIndex > 0) {
                --menuList.selectedIndex;
            } else {
                // Moving up from the first selectable row wraps to the last one, items.size() -
                // headerCount - 1.
                menuList.selectedIndex = menuList.items.size() - menuList.headerCount - 1;
            }
        } else if (keyCode == 6) {
            if (menuList.selectedIndex < menuList.items.size() - menuList.headerCount - 1) {
                ++menuList.selectedIndex;
            } else {
                menuList.selectedIndex = 0;
            }
        } else if (keyCode == 2) {
            if (menuList.scrollIndex > menuList.headerCount) {
                menuList.scrollIndex -= menuList.scrollStep;
                menuList.lastVisibleIndex -= menuList.scrollStep;
                menuList.selectedIndex -= menuList.scrollStep;
                // The page-up result is clamped so it never shows part of the header or selects
                // below 0.
                if (menuList.scrollIndex < menuList.headerCount) {
                    menuList.scrollIndex = menuList.headerCount;
                }

                if (menuList.selectedIndex < 0) {
                    menuList.selectedIndex = 0;
                }
            }
        } else if (keyCode == 5) {
            if (menuList.lastVisibleIndex < menuList.items.size() - 1) {
                menuList.scrollIndex += menuList.scrollStep;
                menuList.lastVisibleIndex += menuList.scrollStep;
                menuList.selectedIndex += menuList.scrollStep;
                int overflow;
                // Clamps to the last item. For example, with 10 items, scrollIndex 7 and step 4,
                // scrollIndex goes to 11, overflow is -2, and the result is 9.
                if ((overflow = menuList.items.size() - 1 - menuList.scrollIndex) < 0) {
                    menuList.scrollIndex += overflow;
                }

                if ((overflow = menuList.items.size() - 1 - menuList.headerCount - menuList.selectedIndex) < 0) {
                    menuList.selectedIndex += overflow;
                }
            }
        }

        // Pulls the view up until the selected row is not above the first row shown.
        while (menuList.scrollIndex > menuList.selectedIndex + menuList.headerCount) {
            --menuList.scrollIndex;
        }

        // Pushes the view down once for each row the selection lies below lastVisibleIndex. With
        // lastVisibleIndex 5 and the selected row at 7, scrollIndex gains 2.
        for (int step = 0; menuList.lastVisibleIndex + step < menuList.selectedIndex + menuList.headerCount; ++step) {
            ++menuList.scrollIndex;
        }
    }

    /**
     * index counts selectable rows. Out-of-range values are ignored, and the list stays open.
     */
    private void selectIndex(int index) {
        if (index >= 0 && index + headerCount < items.size()) {

            selectedIndex = index;
            MenuItem menuItem = (MenuItem) items.elementAt(selectedIndex + headerCount);
            // control character 24 in the item source starts its submenu codes
            int markerIndex;
            // A marker at position 0 is not treated as a marker.
            if ((markerIndex = menuItem.source.indexOf(24)) > 0) {
                // Without option labels, the item's menu markup is queued and this list closes.
                if (optionLabels == null) {
                    appendMenuLine(menuItem, markerIndex);
                    Game.screen.windows.removeElement(this);
                    return;
                }

                StringBuffer buffer = new StringBuffer("<menu(s)(nonum)>");
                char code;
                // Code 'z' lists every option label.
                if ((code = menuItem.source.charAt(markerIndex + 1)) == 'z') {
                    for (int i = 0; i < optionLabels.length; ++i) {
                        buffer.append('|');
                        buffer.append(optionLabels[i]);
                    }
                } else {
                    for (int i = markerIndex + 1; i < menuItem.source.length(); ++i) {
                        // Digits map to 0 to 9 and letters from 'a' map to 10 upward, so 'c' gives
                        // 12.
                        if ((code = menuItem.source.charAt(i)) >= 'a') {
                            code = (char) (code - 97);
                            code = (char) (code + 10);
                        } else {
                            code = (char) (code - 48);
                        }

                        // '$' is 36, so codes 0 to 35 are kept. A character below '0' wraps to a
                        // large char value and is skipped.
                        if (code >= 0 && code < '$') {
                            buffer.append('|');
                            buffer.append(optionLabels[code]);
                        }
                    }
                }

                subMenu = Game.screen.createMenu(buffer.toString(), false);
                return;
            }

            if (modal) {
                if (menuItem.command.charAt(0) == '1') {
                    Game.inputDefault = menuItem.command.substring(1);
                    Game.inputPrefix = prefix;
                    Game.nextState = 133;
                    Game.changeState();
                    Game.screen.windows.removeElement(this);
                    return;
                }

                if (menuItem.command.charAt(0) == '\u001c') {
                    Game.sendCommand(menuItem.command);
                    Game.screen.windows.removeElement(this);
                    return;
                }
            } else {
                // A non-modal list sends prefix plus command only if the result is non-empty, and
                // it always closes.
                String text = prefix + menuItem.command;
                if (text.length() > 0) {
                    Game.sendCommand(text);
                }

                Game.screen.windows.removeElement(this);
                return;
            }
        }
    }

    /**
     * For labels {"Yes","No"} the result is "<menu(s)(nonum)>|Yes|No".
     */
    private String formatOptionsString() {
        StringBuffer buffer = new StringBuffer("<menu(s)(nonum)>");

        for (int i = 0; i < optionLabels.length; ++i) {
            buffer.append('|');
            buffer.append(optionLabels[i]);
        }

        return buffer.toString();
    }

    private void showMessage(String message) {
        // A lone escape character means going back through showHint instead of sending a command.
        if (message.equals("\u001b")) {
            showHint(this, lastKey);
        } else if (message.length() > 0) {
            Game.sendCommand(message);
        }

        if (mode == 2 || mode == 4) {
            Game.screen.dialogOpen = false;
        }

        Game.screen.windows.removeElement(this);
    }

    /**
     * Pops stacked menu markup until it finds an entry without "(g:" or whose level character is
     * below level. Entries at or above level are discarded. An empty stack leaves entry null.
     */
    public static void showHint(MenuList menuList, char level) {
        int markerIndex;
        String entry = null;

        // drop stacked menus whose "(g:" level is not below the given one
        while (!Game.menuStack.empty()) {
            entry = (String) Game.menuStack.pop();
            if ((markerIndex = entry.indexOf("(g:")) < 0) {
                break;
            }

            if (entry.charAt(markerIndex + 3) < level) {
                break;
            }

            entry = null;
        }

        if (entry != null) {
            // The surviving entry is queued for display and also stays on the stack.
            Game.pendingMarkup.addElement(entry);
            Game.menuStack.push(entry);
            // For levels 'c', 'e', 'g' and so on up to 'w', a "?" request is also sent, with the
            // prefix when not modal and nothing from a modal list. For other levels nothing more
            // happens.
            if (level > 'a' && level < 'y' && (level - 97) % 2 == 0) {
                if (menuList == null) {
                    Game.sendCommand("?");
                } else if (!menuList.modal) {
                    Game.sendCommand(menuList.prefix + "?");
                }

                return;
            }
        } else {
            // With no entry left, a "?" request is sent and the menu is marked inactive.
            if (menuList != null) {
                Game.sendCommand(menuList.prefix + "?");
            } else {
                Game.sendCommand("?");
            }

            Game.menuActive = false;
        }

    }

    /**
     * Queues markup for the item's submenu. Code 's' after the marker gives a "<r>select" line;
     * otherwise a "<menu" line with one entry per action code and per bracketed token.
     */
    private void appendMenuLine(MenuItem menuItem, int markerIndex) {
        String line;
        if (menuItem.source.charAt(markerIndex + 1) == 's') {
            line = "<r>select" + menuItem.source.charAt(markerIndex + 2) + " ";
            if (prefix != null) {
                line = line + prefix;
            }

            line = line + menuItem.command;
            Game.pendingMarkup.addElement(line);
            return;
        }

        line = "<menu";
        // Child menus get a level one above lastKey, so lastKey 'c' writes "(g:d)". showHint
        // compares against this level.
        if (lastKey >= 'a') {
            line = line + "(g:";
            line = line + (char) (lastKey + 1);
            line = line + ")";
        }

        line = line + ">";
        // The title runs from after the first '.' to the marker, or from the start when there is
        // no '.'.
        line = line + menuItem.source.substring(menuItem.source.indexOf(".") + 1, markerIndex);
        int end;
        if ((end = menuItem.source.indexOf(";", markerIndex + 1)) < 0) {
            end = menuItem.source.length();
        }

        for (int i = markerIndex + 1; i < end; ++i) {
            char code;
            // Codes 'a' to 'r' index Game.actionLabels 0 to 17. A missing label abandons the whole
            // line without queuing anything.
            if ((code = menuItem.source.charAt(i)) >= 'a' && code <= 'r') {
                String label;
                if ((label = Game.actionLabels[code - 97]) == null) {
                    return;
                }

                line = line + "|[";
                if (prefix != null) {
                    line = line + prefix;
                }

                line = line + menuItem.command;
                line = line + " ";
                line = line + code;
                line = line + "]";
                line = line + label;
            }
        }

        // Reads the text after the first ';' past the marker. Each token keeps an id from its
        // second character up to ']' and uses the text after ']' as its label.
        Game.instance.startTokenizer(menuItem.source, end + 1, ";[");

        String token;
        while ((token = Game.instance.nextToken()) != null) {
            int closeIndex = token.indexOf("]");
            line = line + "|[";
            if (prefix != null) {
                line = line + prefix;
            }

            line = line + menuItem.command;
            line = line + " ";
            line = line + token.substring(1, closeIndex);
            line = line + "]";
            line = line + token.substring(closeIndex + 1);
        }

        Game.pendingMarkup.addElement(line);
    }

    /**
     * Parses text into consecutive items until it is used up, with each parse returning the next
     * position. selectionChar carries MenuItem.lastChar from one item to the next, while
     * initialChar stays the first value. The return value covers only this call, while
     * contentHeight keeps adding up across calls. Empty text adds nothing and returns 0.
     */
    public final int appendText(String text, char selectionChar, int offset) {
        int position = 0;
        int totalHeight = 0;
        char initialChar = selectionChar;

        while (position < text.length()) {
            MenuItem item = new MenuItem();
            position = item.parse(text, position, offset, selectionChar, initialChar);
            selectionChar = MenuItem.lastChar;
            totalHeight += item.height;
            contentHeight += item.height;
            items.addElement(item);
        }

        return totalHeight;
    }

}
