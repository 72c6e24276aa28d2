package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class MenuPanel2
implements Navigable {
    public String[] softKeys;
    public int headerType;
    public String title;
    public Vector items;
    public int top;
    public int bottom;
    public int x;
    public int width;
    public int firstVisible;
    public int lastIndex;
    public int selectedIndex;
    public int visibleCount;
    public int drawOffset;
    public int drawCount;
    public char groupKey;
    public String[] menuOptions;
    public int menuType;
    public String prefix = "";
    public boolean inputMode;
    public int contentHeight;
    public int maxShift;
    public byte softKeyState;
    public MenuPanel2 subMenu;

    public MenuPanel2(int n2) {
        this.menuType = n2;
        this.width = Game.screenWidth - 20;
        this.items = new Vector();
    }

    public final void paint(Graphics g2) {
        if (this.headerType == -1) {
            Game.renderer.drawBackground(g2);
        } else if (this.headerType == -3) {
            Game.renderer.drawImageBox(g2, "tou5", this.x, this.top - 2, this.width, this.bottom - this.top + 2);
        } else {
            Game.renderer.drawBox(g2, this.x, this.top - 2, this.width, this.bottom - this.top + 2);
        }
        this.drawOffset = 0;
        int n2 = 0;
        // leading rows are always drawn, in white
        for (n2 = 0; n2 < this.visibleCount; ++n2) {
            MenuItem3 menuItem3 = (MenuItem3) this.items.elementAt(n2);
            g2.setClip(this.x, this.top, this.width, this.bottom - this.top);
            menuItem3.paint(g2, 16777215, this.x, this.top + this.drawOffset, false);
            this.drawOffset += menuItem3.height;
        }
        if (n2 < this.firstVisible) {
            n2 = this.firstVisible;
        }
        this.drawCount = 0;
        while (this.drawOffset < this.bottom - this.top) {
            ++this.drawCount;
            if (n2 >= this.items.size()) break;
            MenuItem3 menuItem3 = (MenuItem3) this.items.elementAt(n2);
            if (this.top + this.drawOffset + menuItem3.height > this.bottom) break;
            g2.setClip(this.x, this.top, this.width, this.bottom - this.top);
            if (n2 == this.selectedIndex + this.visibleCount && (this.menuType == 3 || this.menuType == 31)) {
                g2.setColor(0xD8B8A3);
                g2.fillRect(this.x, this.top + this.drawOffset, this.width, menuItem3.height);
            }
            menuItem3.paint(g2, 0, this.x, this.top + this.drawOffset, n2 == this.selectedIndex + this.visibleCount && this.menuType == 3 && menuItem3.textWidth > this.width);
            this.drawOffset += menuItem3.height;
            this.lastIndex = n2++;
        }
        if (this.contentHeight > this.bottom - this.top) {
            --this.drawCount;
        }
        if (this.title != null) {
            g2.setClip(this.x, this.bottom, this.width, Game.lineHeight);
            g2.setColor(0xC46B82);
            g2.fillRect(this.x, this.bottom, this.width, Game.lineHeight);
            g2.setColor(0xFFFFFF);
            g2.drawString(this.title, Game.screenWidth / 2, this.bottom, 17);
        }
        if (this.contentHeight > this.bottom - this.top && this.menuType != 6) {
            n2 = Game.frameCount % 4;
            if (this.firstVisible > this.visibleCount) {
                Game.renderer.drawArrow(g2, 143, this.top - n2, 2);
            }
            if (this.lastIndex < this.items.size() - 1) {
                Game.renderer.drawArrow(g2, 143, this.bottom - 12 + n2, 3);
            }
        }
        if (this.softKeyState > 0) {
            n2 = this.bottom + 5;
            if (this.title != null) {
                n2 += Game.lineHeight;
            }
            Game.renderer.drawFocusFrame(g2, this.x - 5, this.top - 7, this.x + this.width + 5, n2);
        }
        if (this.softKeys != null) {
            Game.renderer.drawSoftKeys(g2, this.softKeys[1], this.softKeys[3], this.softKeyState == 2);
        }
        if (this.subMenu != null) {
            this.subMenu.paint(g2);
        }
    }

    public final byte computeState(Vector vector) {
        return 0;
    }

    public final int handleKey(int n2) {
        String n3;
        int n4 = Game.mapKey(n2);
        if (this.subMenu != null) {
            if (n2 == -7) {
                this.subMenu = null;
            } else if (n2 == -6 || n4 == 8) {
                n3 = this.prefix;
                if (this.menuType == 3) {
                    n3 = n3 + ((MenuItem3) this.items.elementAt((int) (this.selectedIndex + this.visibleCount))).command;
                }
                n3 = n3 + ((MenuItem3) this.subMenu.items.elementAt((int) (this.subMenu.selectedIndex + this.subMenu.visibleCount))).command;
                Game.sendCommand(n3);
                this.subMenu = null;
                Game.manager.panels.removeElement(this);
            } else {
                MenuPanel2.moveCursor(this.subMenu, n4);
            }
        } else if (this.menuType == 3 || this.menuType == 31) {
            if (n2 == -7) {
                if (!this.inputMode || this.inputMode && this.groupKey > 'a') {
                    MenuPanel2.processGroupKey(this, this.groupKey);
                    Game.manager.panels.removeElement(this);
                }
            } else if (n2 >= 49 && n2 <= 57) {
                this.selectItem(n2 - 49);
            } else if (n2 == -6 || n4 == 8) {
                this.selectItem(this.selectedIndex);
            } else {
                MenuPanel2.moveCursor(this, n4);
            }
        } else if (n4 == 1) {
            if (this.contentHeight > this.bottom - this.top && this.firstVisible > 0) {
                --this.firstVisible;
            }
        } else if (n4 == 6) {
            if (this.contentHeight > this.bottom - this.top && this.lastIndex < this.items.size() - 1) {
                ++this.firstVisible;
            }
        } else if (n4 == 2) {
            block6: {
                if (this.firstVisible > 0) {
                    this.lastIndex = this.firstVisible - 1;
                    n2 = 0;
                    while (this.lastIndex >= 0) {
                        if ((n2 += ((MenuItem3) this.items.elementAt(this.lastIndex)).height) > this.bottom - this.top) {
                            this.firstVisible = this.lastIndex - 1;
                            break block6;
                        }
                        --this.lastIndex;
                    }
                    this.firstVisible = 0;
                }
            }
        } else if (n4 == 5) {
            if (this.lastIndex < this.items.size() - 1) {
                this.firstVisible = this.lastIndex + 1;
            }
            if (this.contentHeight > this.bottom - this.top && this.lastIndex < this.items.size() - 1) {
                this.firstVisible = this.lastIndex + 1;
            }
        } else if (this.softKeys == null && this.menuType == 2) {
            if (this.groupKey > 0) {
                MenuPanel2.processGroupKey(this, this.groupKey);
            }
            Game.manager.panels.removeElement(this);
            Game.manager.modalOpen = false;
        } else if (this.softKeys != null) {
            if (this.softKeys[1] != null && n2 == -6) {
                if (this.menuOptions != null) {
                    this.subMenu = Game.manager.openMenu(this.buildOptionsString(), false);
                } else {
                    this.emitText(this.prefix + this.softKeys[0]);
                }
            } else if (this.softKeys[3] != null && n2 == -7) {
                this.emitText(this.prefix + this.softKeys[2]);
            }
        }
        return -1000;
    }

    private static void moveCursor(MenuPanel2 menuPanel2, int n2) {
        int n3 = menuPanel2.lastIndex - menuPanel2.firstVisible + 1;
        if (menuPanel2.maxShift < n3) {
            menuPanel2.maxShift = n3;
        }
        if (n2 == 1) {
            if (menuPanel2.selectedIndex > 0) {
                MenuPanel2 menuPanel22 = menuPanel2;
                menuPanel22.selectedIndex = (int) (menuPanel22.selectedIndex - 1);
            } else {
                menuPanel2.selectedIndex = (int) (menuPanel2.items.size() - menuPanel2.visibleCount - 1);
            }
        } else if (n2 == 6) {
            if (menuPanel2.selectedIndex < menuPanel2.items.size() - menuPanel2.visibleCount - 1) {
                MenuPanel2 menuPanel22 = menuPanel2;
                menuPanel22.selectedIndex = (int) (menuPanel22.selectedIndex + 1);
            } else {
                menuPanel2.selectedIndex = (int) 0;
            }
        } else if (n2 == 2) {
            if (menuPanel2.firstVisible > menuPanel2.visibleCount) {
                MenuPanel2 menuPanel22 = menuPanel2;
                menuPanel22.firstVisible = (int) (menuPanel22.firstVisible - menuPanel2.maxShift);
                menuPanel22 = menuPanel2;
                menuPanel22.lastIndex = (int) (menuPanel22.lastIndex - menuPanel2.maxShift);
                menuPanel22 = menuPanel2;
                menuPanel22.selectedIndex = (int) (menuPanel22.selectedIndex - menuPanel2.maxShift);
                if (menuPanel2.firstVisible < menuPanel2.visibleCount) {
                    menuPanel2.firstVisible = (int) menuPanel2.visibleCount;
                }
                if (menuPanel2.selectedIndex < 0) {
                    menuPanel2.selectedIndex = (int) 0;
                }
            }
        } else if (n2 == 5 && menuPanel2.lastIndex < menuPanel2.items.size() - 1) {
            MenuPanel2 menuPanel22 = menuPanel2;
            menuPanel22.firstVisible = (int) (menuPanel22.firstVisible + menuPanel2.maxShift);
            menuPanel22 = menuPanel2;
            menuPanel22.lastIndex = (int) (menuPanel22.lastIndex + menuPanel2.maxShift);
            menuPanel22 = menuPanel2;
            menuPanel22.selectedIndex = (int) (menuPanel22.selectedIndex + menuPanel2.maxShift);
            n2 = menuPanel2.items.size() - 1 - menuPanel2.firstVisible;
            if (n2 < 0) {
                menuPanel22 = menuPanel2;
                menuPanel22.firstVisible = (int) (menuPanel22.firstVisible + n2);
            }
            if ((n2 = menuPanel2.items.size() - 1 - menuPanel2.visibleCount - menuPanel2.selectedIndex) < 0) {
                menuPanel22 = menuPanel2;
                menuPanel22.selectedIndex = (int) (menuPanel22.selectedIndex + n2);
            }
        }
        // keep the selected row inside the visible window
        while (menuPanel2.firstVisible > menuPanel2.selectedIndex + menuPanel2.visibleCount) {
            MenuPanel2 menuPanel22 = menuPanel2;
            menuPanel22.firstVisible = (int) (menuPanel22.firstVisible - 1);
        }
        n2 = 0;
        while (menuPanel2.lastIndex + n2 < menuPanel2.selectedIndex + menuPanel2.visibleCount) {
            MenuPanel2 menuPanel22 = menuPanel2;
            menuPanel22.firstVisible = (int) (menuPanel22.firstVisible + 1);
            ++n2;
        }
    }

    private void selectItem(int n2) {
        if (n2 < 0 || n2 + this.visibleCount >= this.items.size()) {
            return;
        }
        this.selectedIndex = n2;
        MenuItem3 menuItem3 = (MenuItem3) this.items.elementAt((int) (this.selectedIndex + this.visibleCount));
        n2 = menuItem3.markup.indexOf(24);
        if (n2 > 0) {
            if (this.menuOptions == null) {
                this.addEntry(menuItem3, n2);
                Game.manager.panels.removeElement(this);
                return;
            }
            Object object = new StringBuffer("<menu(s)(nonum)>");
            char c2 = menuItem3.markup.charAt(n2 + 1);
            if (c2 == 'z') {
                for (int n3 = 0; n3 < this.menuOptions.length; ++n3) {
                    ((StringBuffer)object).append('|');
                    ((StringBuffer)object).append(this.menuOptions[n3]);
                }
            } else {
                // each following character picks an option: '0'-'9' then 'a'...
                for (int n3 = n2 + 1; n3 < menuItem3.markup.length(); ++n3) {
                    char c3 = menuItem3.markup.charAt(n3);
                    if (c3 >= 'a') {
                        c3 = (char)(c3 - 97);
                        c3 = (char)(c3 + 10);
                    } else {
                        c3 = (char)(c3 - 48);
                    }
                    if (c3 < '\u0000' || c3 >= '$') continue;
                    ((StringBuffer)object).append('|');
                    ((StringBuffer)object).append(this.menuOptions[c3]);
                }
            }
            this.subMenu = Game.manager.openMenu(((StringBuffer)object).toString(), false);
            return;
        }
        if (this.inputMode) {
            if (menuItem3.command.charAt(0) == '1') {
                Game.editText = menuItem3.command.substring(1);
                Game.editPrefix = this.prefix;
                Game.editMode = 133;
                Game.openEditor();
                Game.manager.panels.removeElement(this);
                return;
            }
            if (menuItem3.command.charAt(0) == '\u001c') {
                Game.sendCommand(menuItem3.command);
                Game.manager.panels.removeElement(this);
                return;
            }
        } else {
            String command = this.prefix + menuItem3.command;
            if (command.length() > 0) {
                Game.sendCommand(command);
            }
            Game.manager.panels.removeElement(this);
        }
    }

    private String buildOptionsString() {
        StringBuffer stringBuffer = new StringBuffer("<menu(s)(nonum)>");
        int n2 = 0;
        while (n2 < this.menuOptions.length) {
            stringBuffer.append('|');
            stringBuffer.append(this.menuOptions[n2]);
            ++n2;
        }
        return stringBuffer.toString();
    }

    public final int addText(String sup, char c2, int n2) {
        int n3 = 0;
        int n4 = 0;
        char c3 = c2;
        while (n4 < sup.length()) {
            MenuItem3 menuItem3 = new MenuItem3();
            n4 = menuItem3.parse(sup, n4, n2, c2, c3);
            c2 = MenuItem3.lastStyle;
            n3 += menuItem3.height;
            this.contentHeight += menuItem3.height;
            this.items.addElement(menuItem3);
        }
        return n3;
    }

    private void emitText(String string) {
        if (string.equals("\u001b")) {
            MenuPanel2.processGroupKey(this, this.groupKey);
        } else if (string.length() > 0) {
            Game.sendCommand(string);
        }
        if (this.menuType == 2 || this.menuType == 4) {
            Game.manager.modalOpen = false;
        }
        Game.manager.panels.removeElement(this);
    }

    public static void processGroupKey(MenuPanel2 menuPanel2, char c2) {
        String entry = null;
        // drop stacked menus whose group level is at or above c2
        while (!Game.menuStack.empty()) {
            entry = (String) Game.menuStack.pop();
            int n3 = entry.indexOf("(g:");
            if (n3 >= 0 && entry.charAt(n3 + 3) >= c2) {
                entry = null;
                continue;
            }
            break;
        }
        if (entry != null) {
            Game.commandQueue.addElement(entry);
            Game.menuStack.push(entry);
            if (c2 <= 'a' || c2 >= 'y' || (c2 - 97) % 2 != 0) return;
            if (menuPanel2 == null) {
                Game.sendCommand("?");
                return;
            }
            if (menuPanel2.inputMode) return;
            Game.sendCommand(menuPanel2.prefix + "?");
            return;
        } else {
            if (menuPanel2 != null) {
                Game.sendCommand(menuPanel2.prefix + "?");
            } else {
                Game.sendCommand("?");
            }
            Game.menuActive = false;
        }
        return;
    }

    private void addEntry(MenuItem3 menuItem3, int n2) {
        char c2 = menuItem3.markup.charAt(n2 + 1);
        if (c2 == 's') {
            String string = "<r>select" + menuItem3.markup.charAt(n2 + 2) + " ";
            if (this.prefix != null) {
                string = string + this.prefix;
            }
            string = string + menuItem3.command;
            Game.commandQueue.addElement(string);
            return;
        }
        StringBuffer object = new StringBuffer("<menu");
        if (this.groupKey >= 'a') {
            object.append("(g:");
            object.append((char)(this.groupKey + 1));
            object.append(")");
        }
        object.append(">");
        object.append(menuItem3.markup.substring(menuItem3.markup.indexOf(".") + 1, n2));
        int n3 = menuItem3.markup.indexOf(";", n2 + 1);
        if (n3 < 0) {
            n3 = menuItem3.markup.length();
        }
        int n4 = n2 + 1;
        while (n4 < n3) {
            if ((c2 = menuItem3.markup.charAt(n4)) >= 'a' && c2 <= 'r') {
                String string = Game.actionLabels[c2 - 97];
                if (string == null) {
                    return;
                }
                object.append("|[");
                if (this.prefix != null) {
                    object.append(this.prefix);
                }
                object.append(menuItem3.command);
                object.append(" ");
                object.append(c2);
                object.append("]");
                object.append(string);
            }
            ++n4;
        }
        // remaining ";[key]label" parts become further entries
        Game.renderer.startTokens(menuItem3.markup, n3 + 1, ";[");
        String string;
        while ((string = Game.renderer.nextToken()) != null) {
            n2 = string.indexOf("]");
            object.append("|[");
            if (this.prefix != null) {
                object.append(this.prefix);
            }
            object.append(menuItem3.command);
            object.append(" ");
            object.append(string.substring(1, n2));
            object.append("]");
            object.append(string.substring(n2 + 1));
        }
        Game.commandQueue.addElement(object.toString());
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("l");
    }

    public static void staticSuperCleaningRoutine() {
    }

    static {
        MultiME.classLoaded("l");
    }
}
