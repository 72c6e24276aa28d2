/*
 * Runs a turn-based fight screen. Strings passed to handleItems build the fighter list, fill the
 * menu texts and queue timed BattleAction entries, while paint draws the field each frame, plays
 * the due actions and BattleEffect animations and shows the menu. Key presses move through a
 * four-row action menu and then a target picker, and the chosen command goes to the server through
 * ChatScreen.sendCommand. Much state is shared with ChatScreen statics such as tick, autoBattle,
 * pendingScreen, messages and menuStack. After the player's action, advanceTurn opens a second
 * menu for the pet when petCount is above zero. A type '9' action closes the round and empties the
 * queue; unless "<r>endfight" arrived, the menu reopens six paint calls later while auto battle is
 * off.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class BattleScreen2
implements Paintable
{
    /**
     * Copied from ChatScreen.displayWidth and displayHeight at construction and used for layout,
     * clipping and fighter slots; later changes to the display size are not picked up.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * DialogHandler entries, one per fighter added by "<r>person", kept in arrival order;
     * targetIndex indexes this vector and findCombatant searches it by npcId.
     */
    public Vector combatants;
    /**
     * BattleAction queue in arrival order. paint runs only the due front of the queue each frame,
     * so an action whose startTick is still ahead also holds back every action queued after it.
     */
    public Vector pendingActions;
    /**
     * BattleEffect entries updated on every paint and dropped once their update returns true.
     */
    public Vector effects;
    /**
     * Set to -1 when no target is being picked; otherwise it holds the mode number that
     * matchesTarget tests each combatant against.
     */
    public byte targetMode;
    /**
     * Command text sent before the chosen target's npcId, including its trailing space.
     */
    public String actionPrefix;
    /**
     * Index into combatants of the highlighted target; it stays unchanged when selectTarget finds
     * no match.
     */
    public byte targetIndex;
    public AnimationSet animator;
    /**
     * Text from "<r>skill", posted verbatim when the skill row is confirmed; null makes that row
     * post a fixed message instead.
     */
    public String skillName;
    /**
     * Text from "<r>item", posted verbatim for the item row of both menus; null posts a fixed
     * message.
     */
    public String itemName;
    /**
     * Text from "<r>pets", posted for row 2 of the pet menu; null posts a fixed message.
     */
    public String petName;
    /**
     * True while the menu and the target picker act for the pet; advanceTurn sets and clears it.
     */
    public boolean inPetMenu;
    /**
     * Single digit read from "<r>ownpet". When it is above zero, advanceTurn opens the pet menu
     * after the player's action.
     */
    public int petCount;
    /**
     * Compared with each fighter's npcId by target mode 5.
     */
    public int ownerId;
    /**
     * Paint calls left before the menu reopens after a round. A type '9' action sets it to 6;
     * reaching 0 opens the menu and sets it to -1; values of 0 or below do nothing.
     */
    public byte pendingDelay;
    public Image autoImage;
    public Image bloodImage;
    public Image background;
    public int backgroundX;
    public int backgroundY;
    /**
     * Gates the drawing of the two bars beside each fighter. It is set when a menu or target
     * picker opens and cleared by "<r>act" or by a finished pick.
     */
    public boolean animating;
    /**
     * Set to -1 while the action menu is closed, otherwise it is the highlighted row, 0 to 3.
     */
    public byte menuCursor;
    /**
     * Number shown at the bottom of the screen while it is 0 or more. paint lowers it and drops
     * any target pick once it goes below 0.
     */
    public int countdown;
    /**
     * Set by "<r>endfight"; after that, a type '9' action no longer schedules the menu to reopen.
     */
    public boolean fightEnded;
    
    /**
     * Besides creating empty lists, it resets shared ChatScreen state: panels are emptied, mode is
     * set to 0 and the modal flag is cleared, so the fight starts with no overlay.
     */
    public BattleScreen2() {
        this.screenWidth = ChatScreen.displayWidth;
        this.screenHeight = ChatScreen.displayHeight;
        this.combatants = new Vector();
        this.pendingActions = new Vector();
        this.effects = new Vector();
        this.targetMode = -1;
        this.autoImage = ChatScreen.loadImage("auto");
        // Messages starting with "<pmg" are overwritten with "" in place rather than removed, so
        // the vector's size and the loop index stay consistent.
        for (int i = 0; i < ChatScreen.messages.size(); ++i) {
            final String s = (String)ChatScreen.messages.elementAt(i);
            if (s.startsWith("<pmg")) {
                ChatScreen.messages.setElementAt("", i);
            }
        }
        ChatScreen.app.panels.removeAllElements();
        ChatScreen.app.mode = 0;
        ChatScreen.app.modalOpen = false;
    }
    
    /**
     * Returns -1000 for every key, and a key code of -1000 returns at once with no effect. Digits
     * 1, 3, 7 and 9 always go to the server. Other keys drive the menu or, once it is closed, the
     * target picker; both are ignored during auto battle.
     */
    public final int handleKey(final int keyCode) {
        if (keyCode == -1000) {
            return -1000;
        }
        // Key codes of the number keys are the characters '0' to '9', so digit is the digit
        // pressed.
        final int digit = keyCode - '0';
        final int action = ChatScreen.translateKey(keyCode);
        // number keys 1, 3 and 7 are forwarded to the server as shortcuts
        if (digit == 1 || digit == 3 || digit == 7) {
            ChatScreen.sendCommand("\u001cf" + digit);
        }
        else if (digit == 9) {
            ChatScreen.sendCommand("~f9");
        }
        else if (this.menuCursor >= 0 && !ChatScreen.autoBattle) {
            // Up and down wrap over the four rows: up from row 0 goes to row 3, and down from row
            // 3 goes to row 0.
            if (action == Canvas.UP) {
                --this.menuCursor;
                if (this.menuCursor < 0) {
                    this.menuCursor = 3;
                }
            }
            else if (action == Canvas.DOWN) {
                ++this.menuCursor;
                if (this.menuCursor > 3) {
                    this.menuCursor = 0;
                }
            }
            else if (action == Canvas.FIRE || keyCode == -6) {
                // Pet menu rows: row 0 starts a mode 1 target pick with prefix "peta ", rows 1 and
                // 2 post the item or pet text, and row 3 sends "pete" and ends the pet's part of
                // the turn.
                if (this.inPetMenu) {
                    if (this.menuCursor == 0) {
                        this.targetMode = 1;
                        this.animating = true;
                        this.targetIndex = 0;
                        this.actionPrefix = "peta ";
                        this.selectTarget(this.targetMode, true);
                    }
                    else if (this.menuCursor == 1) {
                        if (this.itemName == null) {
                            ChatScreen.app.postMessage("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。", true);
                        }
                        else {
                            ChatScreen.app.postMessage(this.itemName, true);
                        }
                        this.menuCursor = -1;
                    }
                    else if (this.menuCursor == 2) {
                        if (this.petName == null) {
                            ChatScreen.app.postMessage("<pmg(g:z)>你的副官还没有学会任何技能。", true);
                        }
                        else {
                            ChatScreen.app.postMessage(this.petName, true);
                        }
                    }
                    else {
                        ChatScreen.sendCommand("pete");
                        ChatScreen.pendingScreen = 1;
                        // pendingScreen is set before advanceTurn, which in this branch only
                        // clears inPetMenu.
                        this.advanceTurn();
                    }
                    // Closes the menu for every pet row, including row 2, which does not close it
                    // itself.
                    this.menuCursor = -1;
                }
                else if (this.menuCursor == 0) {
                    this.targetMode = 1;
                    this.animating = true;
                    this.targetIndex = 0;
                    this.actionPrefix = "attack ";
                    this.selectTarget(this.targetMode, true);
                    this.menuCursor = -1;
                }
                else if (this.menuCursor == 1) {
                    if (this.itemName == null) {
                        ChatScreen.app.postMessage("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。", true);
                    }
                    else {
                        ChatScreen.app.postMessage(this.itemName, true);
                    }
                    this.menuCursor = -1;
                }
                else if (this.menuCursor == 2) {
                    if (this.skillName == null) {
                        ChatScreen.app.postMessage("<pmg(g:z)>你还没有学会任何战斗技能。", true);
                    }
                    else {
                        ChatScreen.app.postMessage(this.skillName, true);
                    }
                    this.menuCursor = -1;
                }
                else {
                    ChatScreen.sendCommand("escape");
                    // With no pets the screen change is requested here; with pets, advanceTurn
                    // opens the pet menu instead.
                    if (this.petCount == 0) {
                        ChatScreen.pendingScreen = 1;
                    }
                    this.menuCursor = -1;
                    this.advanceTurn();
                }
                // Queued after every confirm in the menu, whichever row or menu was used.
                ChatScreen.pushInput("<r>fmenu", 'a');
            }
        }
        else if (this.targetMode >= 0 && !ChatScreen.autoBattle) {
            if (action == Canvas.FIRE || keyCode == -6) {
                final DialogHandler target = (DialogHandler)this.combatants.elementAt(this.targetIndex);
                // For example, prefix "attack " and a target with npcId 12 send "attack 12".
                ChatScreen.sendCommand(this.actionPrefix + target.npcId);
                // Tested before advanceTurn, which would flip inPetMenu.
                if (this.inPetMenu) {
                    ChatScreen.pendingScreen = 1;
                }
                this.clearSelection();
                this.animating = false;
                ChatScreen.menuStack.removeAllElements();
                this.advanceTurn();
            }
            else if (action == Canvas.UP) {
                this.selectTarget(this.targetMode, false);
            }
            else if (action == Canvas.DOWN) {
                this.selectTarget(this.targetMode, true);
            }
            else if (keyCode == -7) {
                this.animating = false;
                this.clearSelection();
                ChatScreen.messages.addElement(ChatScreen.menuStack.peek());
                this.actionPrefix = "";
            }
        }
        return -1000;
    }
    
    /**
     * Feeds each string in items to handleCommand and removes the ones it handled. It returns 0
     * once the whole vector has been walked, or the first negative result. A -2 leaves its own
     * string in place and stops at once, so it and every later string stay in the vector.
     */
    public final byte handleItems(final Vector items) {
        int n = 0;
        while (n < items.size()) {
            final Object item = items.elementAt(n);
            byte result = 0;
            // Array entries are never passed on and stay in the vector.
            if (!item.getClass().isArray()) {
                result = this.handleCommand((String)item);
            }
            if (result != 0) {
                // A result of -2 is the one handled result whose string is kept.
                if (items.size() > n && result != -2) {
                    items.removeElementAt(n);
                }
                if (result < 0) {
                    return result;
                }
                // n is not advanced, because the removal shifted the next string into slot n.
                continue;
            }
            else {
                ++n;
            }
        }
        return 0;
    }
    
    /**
     * Draws one frame and advances the fight. It counts down pendingDelay, draws the background,
     * fighters, due actions and effects, and then, unless auto battle is on, the countdown, the
     * menu and the soft-key labels.
     */
    public final void paint(final Graphics graphics) {
        // pendingDelay counts only while auto battle is off, so a delay set during auto battle
        // waits, and the menu opens six paint calls after auto battle is switched off.
        if (this.pendingDelay > 0 && !ChatScreen.autoBattle) {
            --this.pendingDelay;
            if (this.pendingDelay == 0) {
                this.menuCursor = 0;
                this.countdown = 25;
                this.animating = true;
                this.pendingDelay = -1;
            }
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        ChatScreen.drawBackground(graphics);
        // The box starts 4 px above and to the left of the background origin and reaches the
        // display's right and bottom edges.
        ChatScreen.app.drawBox(graphics, this.backgroundX - 4, this.backgroundY - 4, ChatScreen.displayWidth - this.backgroundX + 4, ChatScreen.displayHeight - this.backgroundY + 4);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.background, this.backgroundX, this.backgroundY, Graphics.TOP | Graphics.LEFT);
        this.drawCombatants(graphics, this.combatants);
        final int size = this.pendingActions.size();
        final byte[] results = new byte[size];
        for (int i = 0; i < size; ++i) {
            final BattleAction battleAction = (BattleAction)this.pendingActions.elementAt(i);
            // Actions run in queue order and the loop stops at the first one not yet due; entries
            // after it keep result 0 and are not touched this frame.
            if (battleAction.startTick > ChatScreen.tick) {
                break;
            }
            results[i] = this.runAction(graphics, battleAction);
        }
        // Removal runs from the end so that earlier indices stay valid. A result of 2 empties the
        // whole queue, including entries that were not yet due.
        for (int j = size - 1; j >= 0; --j) {
            if (results[j] != 0) {
                if (results[j] == 2) {
                    this.pendingActions.removeAllElements();
                    break;
                }
                this.pendingActions.removeElementAt(j);
            }
        }
        // Walked backwards for the same reason: removing index k does not shift the entries still
        // to be visited.
        for (int k = this.effects.size() - 1; k >= 0; --k) {
            if (((BattleEffect)this.effects.elementAt(k)).update(graphics, ChatScreen.tick)) {
                this.effects.removeElementAt(k);
            }
        }
        // In auto battle only the auto image is drawn on top; the countdown, the menu and the
        // buttons are skipped.
        if (ChatScreen.autoBattle) {
            graphics.setClip(0, 0, ChatScreen.displayWidth, ChatScreen.displayHeight);
            graphics.drawImage(this.autoImage, ChatScreen.displayWidth / 2 - 52, ChatScreen.statusBarHeight, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (this.countdown >= 0) {
            // The icon index cycles through 36, 37, 38 and 39 as tick advances.
            ChatScreen.app.drawIcon(graphics, this.screenWidth / 2 - 17, this.screenHeight - 16, 36 + ChatScreen.tick % 4);
            ChatScreen.app.drawText(graphics, this.screenWidth / 2, this.screenHeight - 13, String.valueOf(this.countdown), 0);
            // Lowered on paint calls where tick is a multiple of 7. Starting from 25, it takes 26
            // such calls to reach -1, and at that point any target pick is dropped.
            if (ChatScreen.tick % 7 == 0) {
                --this.countdown;
            }
            if (this.countdown < 0) {
                this.clearSelection();
            }
        }
        if (this.menuCursor >= 0 && this.menuCursor < 4) {
            ChatScreen.app.drawFrame(graphics, this.screenWidth / 2 - 40, this.screenHeight / 2 - 64);
            // Rows are 24 px apart: row 0 sits at screenHeight/2 - 40 and row 3 at screenHeight/2
            // + 32.
            ChatScreen.app.drawCursor(graphics, this.screenWidth / 2 - 33, this.screenHeight / 2 - 40 + 24 * this.menuCursor, 1);
            ChatScreen.app.drawButtons(graphics, "确定", null, false);
            if (this.inPetMenu) {
                ChatScreen.drawLabel(graphics, 0, 0, "选择副官的动作", 0xffffff, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (this.targetMode >= 0) {
            ChatScreen.app.drawButtons(graphics, "确定", "返回", false);
        }
    }
    
    /**
     * Applies one server string and returns 1 when it was handled, 0 when its prefix is unknown
     * and -2 when the screen is being replaced. Fixed character offsets follow each prefix, and
     * the character right after the tag is skipped as a separator; for example, "<r>step" is 7
     * characters long, so the id starts at index 8.
     */
    private byte handleCommand(final String s) {
        // A new action closes the menu, hides the countdown and drops any target pick; it is
        // stamped with the current tick as its start.
        if (s.startsWith("<r>act")) {
            this.animating = false;
            ChatScreen.pendingScreen = -1;
            this.menuCursor = -1;
            this.countdown = -1;
            final BattleAction battleAction = new BattleAction();
            battleAction.parse(s, ChatScreen.tick);
            this.pendingActions.addElement(battleAction);
            if (this.targetMode != -1) {
                this.clearSelection();
            }
        }
        else if (s.equals("<r>fight")) {
            // Opens the menu at row 0 with a countdown of 25.
            this.countdown = 25;
            this.menuCursor = 0;
            this.animating = true;
            ChatScreen.pendingScreen = -1;
        }
        else if (s.startsWith("<r>fmenu")) {
            this.menuCursor = 0;
            this.animating = true;
            ChatScreen.menuStack.removeAllElements();
        }
        else if (s.startsWith("<r>cnt")) {
            ChatScreen.paused = false;
            ChatScreen.pendingScreen = -1;
        }
        else if (s.startsWith("<r>select")) {
            // Index 9 is the first character after "<r>select"; for "<r>select1,xyz" the mode is 1
            // and the command is "xyz".
            this.targetMode = (byte)(s.charAt(9) - '0');
            // Modes 2 and 3 need no target: the command is sent at once and the turn advances.
            if (this.targetMode == 2 || this.targetMode == 3) {
                ChatScreen.sendCommand(s.substring(11));
                this.targetMode = -1;
                this.advanceTurn();
            }
            else {
                this.actionPrefix = s.substring(11) + " ";
                this.animating = true;
                this.targetIndex = 0;
                // With targetIndex 0, a forward search checks index 1 first and index 0 last. With
                // no match, the menu reopens at row 0 and a message is appended, while targetMode
                // keeps its value.
                if (this.selectTarget(this.targetMode, true) == null) {
                    this.menuCursor = 0;
                    this.actionPrefix = null;
                    ChatScreen.messages.addElement("<pmg>没有合适的对象");
                }
            }
        }
        else if (s.startsWith("<r>step")) {
            final DialogHandler combatant = this.findCombatant(Integer.parseInt(s.substring(8)));
            if (combatant != null) {
                // Step-forward position: 16 px right of the cell for side 0 and 16 px left for
                // side 1, since 1 - 2*side is +1 or -1.
                combatant.curX = combatant.cellX + 16 * (1 + -2 * combatant.side);
            }
        }
        else if (s.startsWith("<r>lm")) {
            // Tokens start at index 6, after "<r>lm" and its separator: the npcId, then the sizeX
            // and sizeY values that drawCombatants shows as bars.
            ChatScreen.app.setTokens(s, 6, ",");
            final DialogHandler combatant2 = this.findCombatant(Integer.parseInt(ChatScreen.app.nextToken()));
            if (combatant2 != null) {
                combatant2.sizeX = Integer.parseInt(ChatScreen.app.nextToken());
                combatant2.sizeY = Integer.parseInt(ChatScreen.app.nextToken());
            }
        }
        else if (s.startsWith("<r>auto")) {
            // Index 8 follows "<r>auto" and its separator. '1' turns auto battle on and closes the
            // menu and any target pick; any other character turns it off.
            if (s.charAt(8) == '1') {
                ChatScreen.autoBattle = true;
                ChatScreen.app.postMessage("<msg>开始自动战斗", true);
                this.menuCursor = -1;
                this.targetMode = -1;
            }
            else {
                ChatScreen.autoBattle = false;
                ChatScreen.app.postMessage("<msg>自动战斗已经关闭", true);
            }
        }
        else if (s.startsWith("<r>walk") || s.startsWith("<r>follow")) {
            // Hands control to a new LoggedInState through ChatScreen.nextState.
            ChatScreen.nextState = new LoggedInState();
            System.gc();
            // -2 tells handleItems to stop without removing this string.
            return -2;
        }
        else if (s.startsWith("<r>person")) {
            this.combatants.addElement(this.parsePerson(s));
        }
        else if (s.startsWith("<r>skill")) {
            // "<r>skill" plus its separator is 9 characters, so a string of 9 or fewer characters
            // carries no text and clears skillName.
            if (s.length() < 10) {
                this.skillName = null;
            }
            else {
                this.skillName = s.substring(9);
            }
        }
        else if (s.startsWith("<r>item")) {
            // "<r>item" plus its separator is 8 characters, so the text starts at index 8.
            if (s.length() < 9) {
                this.itemName = null;
            }
            else {
                this.itemName = s.substring(8);
            }
        }
        else if (s.startsWith("<r>ownpet")) {
            // Index 10 follows "<r>ownpet" and its separator. Only one digit is read, so counts
            // run from 0 to 9.
            this.petCount = s.charAt(10) - '0';
        }
        else if (s.startsWith("<r>peti")) {
            if (s.length() >= 8) {
                s.substring(7);
            }
        }
        else if (s.startsWith("<r>pets")) {
            // Unlike skill and item, the text starts at index 7, right after the tag, with no
            // separator skipped; a string of just "<r>pets" clears petName.
            if (s.length() < 8) {
                this.petName = null;
            }
            else {
                this.petName = s.substring(7);
            }
        }
        else {
            // Unknown prefixes return 0, so handleItems leaves those strings in the vector.
            if (!s.startsWith("<r>endfight")) {
                return 0;
            }
            // This flag stops the end-of-round action (type '9') from reopening the menu.
            this.fightEnded = true;
        }
        return 1;
    }
    
    /**
     * Moves to the next actor of the player's turn. Leaving the pet menu ends the pet's part;
     * otherwise, with pets the pet menu opens at row 0, and with no pets pendingScreen is set to
     * 1. When leaving the pet menu, the callers set pendingScreen themselves.
     */
    private void advanceTurn() {
        if (this.inPetMenu) {
            this.inPetMenu = false;
        }
        else if (this.petCount > 0) {
            this.inPetMenu = true;
            this.actionPrefix = null;
            this.menuCursor = 0;
        }
        else {
            ChatScreen.pendingScreen = 1;
        }
    }
    
    /**
     * Builds a fighter from a "<r>person" string. Characters 10, 11 and 12 hold the side, the
     * number of slots and this fighter's slot. Comma tokens from index 15 give the label text, the
     * name passed to findPage, the npcId, sizeX, sizeY and a hidden flag of "1".
     */
    private DialogHandler parsePerson(final String s) {
        final DialogHandler dialogHandler = new DialogHandler();
        dialogHandler.isMoving = true;
        ChatScreen.app.setTokens(s, 15, ",");
        final String labels = ChatScreen.app.nextToken();
        dialogHandler.npcName = ChatScreen.app.nextToken();
        dialogHandler.npcId = (short)Integer.parseInt(ChatScreen.app.nextToken());
        dialogHandler.sizeX = Integer.parseInt(ChatScreen.app.nextToken());
        dialogHandler.sizeY = Integer.parseInt(ChatScreen.app.nextToken());
        dialogHandler.isHidden = "1".equals(ChatScreen.app.nextToken());
        // The first option label is the name shown on screen; its colour is forced to white.
        dialogHandler.loadOptions(labels, 1000);
        dialogHandler.optionColors[0] = 0xffffff;
        // A leading ':' is stripped from the name and marks the fighter as locked, which shifts
        // its cell 20 px inward and 20 px down.
        if (dialogHandler.optionLabels[0].startsWith(":")) {
            dialogHandler.optionLabels[0] = dialogHandler.optionLabels[0].substring(1);
            dialogHandler.isLocked = true;
        }
        final int slot = s.charAt(12) - '0';
        final int count = s.charAt(11) - '0';
        // Side '0' puts side at 0 and places the combatant at the left edge. Any other side
        // puts it at 1 near the right edge.
        if (s.charAt(10) == '0') {
            dialogHandler.side = 0;
            dialogHandler.curFrame = 6;
            dialogHandler.cellX = 24;
            // The division happens before the multiply: with screenHeight 208, a count of 3 and
            // slot 2, the row is 208/4*2 = 104.
            dialogHandler.cellY = this.screenHeight / (count + 1) * slot;
            if (dialogHandler.isLocked) {
                dialogHandler.cellX += 20;
                dialogHandler.cellY += 20;
            }
        }
        else {
            dialogHandler.side = 1;
            dialogHandler.curFrame = 4;
            // Side 1 cells sit 40 px in from the right edge and start on frame 4, against frame 6
            // for side 0.
            dialogHandler.cellX = this.screenWidth - 40;
            dialogHandler.cellY = this.screenHeight / (count + 1) * slot;
            if (dialogHandler.isLocked) {
                dialogHandler.cellX -= 20;
                dialogHandler.cellY += 20;
            }
        }
        // The drawn position starts on the cell; actions move curX and curY and later reset them
        // to the cell or to the step-forward spot.
        dialogHandler.curX = dialogHandler.cellX;
        dialogHandler.curY = dialogHandler.cellY;
        return dialogHandler;
    }
    
    /**
     * Draws each fighter whose isMoving is set and whose name resolves to a sprite through
     * DialogHandler.findPage. Each one gets a hidden marker, two bars while animating, a selection
     * marker when isDone is set, and a shadowed name.
     */
    private void drawCombatants(final Graphics graphics, final Vector list) {
        for (int i = 0; i < list.size(); ++i) {
            final DialogHandler dialogHandler = (DialogHandler)list.elementAt(i);
            final int x = dialogHandler.curX;
            final int y = dialogHandler.curY + 4;
            if (dialogHandler.isMoving) {
                ActorSprite sprite = null;
                if (dialogHandler.npcName != null) {
                    sprite = DialogHandler.findPage(dialogHandler.npcName);
                }
                // A fighter with no sprite gets no bars and no name either.
                if (sprite == null) {
                    continue;
                }
                sprite.drawActor(graphics, dialogHandler, x, y, ChatScreen.tick);
                if (dialogHandler.isHidden) {
                    ChatScreen.app.drawIcon(graphics, x, y - 16, 32);
                }
                int barX;
                // The bars sit on the inner side of the sprite: to its right for side 0 and to its
                // left for side 1.
                if (dialogHandler.side == 0) {
                    barX = x + (dialogHandler.spriteHalfW + 8);
                }
                else {
                    barX = x - (dialogHandler.spriteHalfW + 12);
                }
                final int barY = y - dialogHandler.spriteH / 2;
                // the two bars drawn next to each combatant
                if (this.animating) {
                    if (this.bloodImage == null) {
                        this.bloodImage = ChatScreen.loadImage("blood");
                    }
                    // First the empty 22x8 frame is drawn, then each fill is clipped to 3 px high.
                    // The fill graphic is taken from the image 20 px to the right.
                    graphics.setClip(barX, barY, 22, 8);
                    graphics.drawImage(this.bloodImage, barX, barY, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, ChatScreen.displayWidth, ChatScreen.displayHeight);
                    if (dialogHandler.side == 0) {
                        // The fill width is (value+4)/5, which is value/5 rounded up: 100 gives 20
                        // px (the full inner width), 7 gives 2 px and 0 gives none. Side 0 fills
                        // from the left.
                        graphics.setClip(barX + 1, barY, (dialogHandler.sizeX + 4) / 5, 3);
                        graphics.drawImage(this.bloodImage, barX - 20, barY, Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        // Side 1 fills from the right. With a width of 4 the clip runs from barX +
                        // 17 to barX + 21, the same right end as a full bar.
                        graphics.setClip(barX + (20 - (dialogHandler.sizeX + 4) / 5) + 1, barY, (dialogHandler.sizeX + 4) / 5, 3);
                        graphics.drawImage(this.bloodImage, barX + (20 - (dialogHandler.sizeX + 4) / 5) - 20, barY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (dialogHandler.side == 0) {
                        // The second bar, 4 px lower, shows sizeY in the same way.
                        graphics.setClip(barX + 1, barY + 4, (dialogHandler.sizeY + 4) / 5, 3);
                        graphics.drawImage(this.bloodImage, barX - 20, barY, Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        graphics.setClip(barX + (20 - (dialogHandler.sizeY + 4) / 5) + 1, barY + 4, (dialogHandler.sizeY + 4) / 5, 3);
                        graphics.drawImage(this.bloodImage, barX + (20 - (dialogHandler.sizeY + 4) / 5) - 20, barY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // isDone marks the current target; selectTarget and clearSelection set and clear
                // it.
                if (dialogHandler.isDone) {
                    final int markY = barY - 2;
                    if (dialogHandler.side == 0) {
                        ChatScreen.app.drawIcon(graphics, barX + 10, markY, 40);
                    }
                    else {
                        ChatScreen.app.drawIcon(graphics, barX, markY, 41);
                    }
                }
                // Names are hidden while ChatScreen.phase is 3, except for the selected target.
                if (ChatScreen.phase != 3 || dialogHandler.isDone) {
                    int nameX = dialogHandler.curX + dialogHandler.spriteHalfW - dialogHandler.optionWidths[0] / 2;
                    // The name is clamped so it ends 5 px before the right edge; for example, on a
                    // 176 px display a 40 px label at nameX 150 moves to 131.
                    if (nameX + dialogHandler.optionWidths[0] > ChatScreen.displayWidth - 5) {
                        nameX = ChatScreen.displayWidth - dialogHandler.optionWidths[0] - 5;
                    }
                    final int nameY = dialogHandler.curY - dialogHandler.spriteH - ChatScreen.statusBarHeight;
                    // A black copy 1 px down and to the right is drawn first as a shadow.
                    ChatScreen.drawLabel(graphics, nameX + 1, nameY + 1, dialogHandler.optionLabels[0], 0, Graphics.TOP | Graphics.LEFT);
                    ChatScreen.drawLabel(graphics, nameX, nameY, dialogHandler.optionLabels[0], dialogHandler.optionColors[0], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
    
    /**
     * Moves the highlight to the next (forward) or previous combatant that matchesTarget accepts,
     * wrapping around, and returns it. It returns null when none qualifies; targetIndex is then
     * unchanged and no fighter stays marked. Example with 4 fighters and targetIndex 2: forward
     * checks 3, 0, 1, 2, and backward checks 1, 0, 3, 2.
     */
    private DialogHandler selectTarget(final int mode, final boolean forward) {
        final int size = this.combatants.size();
        // Every marker is cleared first, so at most one fighter ends up marked.
        for (int i = 0; i < size; ++i) {
            ((DialogHandler)this.combatants.elementAt(i)).isDone = false;
        }
        if (forward) {
            for (int j = this.targetIndex + 1; j < size; ++j) {
                final DialogHandler candidate = (DialogHandler)this.combatants.elementAt(j);
                if (this.matchesTarget(mode, candidate)) {
                    this.targetIndex = (byte)j;
                    candidate.isDone = true;
                    return candidate;
                }
            }
            // The second pass includes the current index, so a lone match keeps the highlight.
            for (int k = 0; k <= this.targetIndex; ++k) {
                final DialogHandler candidate = (DialogHandler)this.combatants.elementAt(k);
                if (this.matchesTarget(mode, candidate)) {
                    this.targetIndex = (byte)k;
                    candidate.isDone = true;
                    return candidate;
                }
            }
        }
        else {
            for (int l = this.targetIndex - 1; l >= 0; --l) {
                final DialogHandler candidate = (DialogHandler)this.combatants.elementAt(l);
                if (this.matchesTarget(mode, candidate)) {
                    this.targetIndex = (byte)l;
                    candidate.isDone = true;
                    return candidate;
                }
            }
            for (int m = size - 1; m >= this.targetIndex; --m) {
                final DialogHandler candidate = (DialogHandler)this.combatants.elementAt(m);
                if (this.matchesTarget(mode, candidate)) {
                    this.targetIndex = (byte)m;
                    candidate.isDone = true;
                    return candidate;
                }
            }
        }
        return null;
    }
    
    /**
     * Mode 0 accepts visible side-0 fighters, mode 1 visible side-1 fighters, mode 5 only the
     * fighter whose npcId equals ownerId, and mode 6 hidden side-0 fighters; any other mode
     * matches nothing.
     */
    private boolean matchesTarget(final int mode, final DialogHandler dialogHandler) {
        boolean matches = false;
        if (mode == 0) {
            if (dialogHandler.side == 0 && !dialogHandler.isHidden) {
                matches = true;
            }
        }
        else if (mode == 1) {
            if (dialogHandler.side == 1 && !dialogHandler.isHidden) {
                matches = true;
            }
        }
        else if (mode == 5) {
            if (dialogHandler.npcId == this.ownerId) {
                matches = true;
            }
        }
        else if (mode == 6 && dialogHandler.side == 0 && dialogHandler.isHidden) {
            matches = true;
        }
        return matches;
    }
    
    /**
     * Called every frame for each due action. Returns 0 to keep it, 1 when it is finished, and 2
     * to clear the whole queue.
     */
    private byte runAction(final Graphics graphics, final BattleAction battleAction) {
        // The animation set and its sprite are loaded the first time an action runs and are reused
        // after that.
        if (this.animator == null) {
            this.animator = new AnimationSet(ChatScreen.readResource("/c/a.a2"), "/c/a.a2");
            this.animator.sprite = new ActorSprite(ChatScreen.readResource("/c/9.chj"), "/c/9.ch");
        }
        // Actions not yet due wait. The tick computed below is the number of ticks since
        // startTick.
        if (ChatScreen.tick < battleAction.startTick) {
            return 0;
        }
        final int tick = ChatScreen.tick - battleAction.startTick;
        // Type '0': the actor moves 8 px toward its own edge on each call while the elapsed tick
        // is below 2, and shows any text, icon or payload once.
        if (battleAction.actionType == '0') {
            final DialogHandler combatant = this.findCombatant(battleAction.actorId);
            if (tick < 2) {
                if (combatant.side == 0) {
                    combatant.curX -= 8;
                }
                else {
                    combatant.curX += 8;
                }
            }
            if (battleAction.text != null) {
                this.addTextEffect(combatant, battleAction);
            }
            if (battleAction.icon != null) {
                this.addSkillIcon(combatant, battleAction);
            }
            if (battleAction.payload != null) {
                this.addAuraEffect(combatant, battleAction);
            }
            // From elapsed tick 4 the actor stands at the step-forward spot. Without an animation
            // the action finishes at tick 2, so it never reaches this point.
            if (tick >= 4) {
                combatant.curX = combatant.cellX + 16 * (1 + -2 * combatant.side);
                combatant.curY = combatant.cellY;
            }
            // With an animation, the action finishes when AnimationSet.play returns a positive
            // value.
            if (battleAction.animation != null) {
                if (this.animator.play(graphics, battleAction.animation, combatant.side, combatant.curX, combatant.curY, combatant.curX, combatant.curY, battleAction.startTick, ChatScreen.tick) > 0) {
                    return 1;
                }
            }
            else if (tick >= 2) {
                return 1;
            }
        }
        else if (battleAction.actionType == '1') {
            final DialogHandler combatant = this.findCombatant(battleAction.actorId);
            final DialogHandler target = this.findCombatant(battleAction.targetId);
            if (tick < 4) {
                combatant.curX += (target.curX - combatant.curX) / 4;
                combatant.curY += (target.curY - combatant.curY) / 4;
            }
            else {
                // After that it stands 4 px short of the target on its own side. Once the elapsed
                // tick passes 4, it returns to the step-forward spot and the action finishes.
                if (combatant.side == 0) {
                    combatant.curX = target.curX - 4;
                }
                else {
                    combatant.curX = target.curX + 4;
                }
                combatant.curY = target.curY;
            }
            if (battleAction.payload != null) {
                this.addHitEffect(combatant, battleAction);
            }
            if (tick > 4) {
                combatant.curX = combatant.cellX + 16 * (1 + -2 * combatant.side);
                combatant.curY = combatant.cellY;
                return 1;
            }
        }
        else if (battleAction.actionType == '2') {
            final DialogHandler combatant = this.findCombatant(battleAction.actorId);
            if (battleAction.payload != null) {
                this.addAuraEffect(combatant, battleAction);
            }
            if (tick > 2 && battleAction.text != null) {
                this.addTextEffect(combatant, battleAction);
            }
            if (battleAction.icon != null) {
                this.addSkillIcon(combatant, battleAction);
            }
            if (this.animator.play(graphics, battleAction.animation, combatant.side, combatant.curX, combatant.curY, combatant.curX, combatant.curY, battleAction.startTick, ChatScreen.tick) > 0) {
                return 1;
            }
        }
        else if (battleAction.actionType == '3') {
            final DialogHandler combatant = this.findCombatant(battleAction.actorId);
            int fromX = combatant.curX;
            int fromY = combatant.curY;
            int toX = 0;
            int toY = 0;
            if (battleAction.targetId == -1) {
                if (combatant.side == 0) {
                    toX = 32;
                }
                else {
                    toX = this.screenWidth - 32;
                }
                toY = (fromY = this.screenHeight / 2);
            }
            else if (battleAction.targetId == 0) {
                if (combatant.side == 0) {
                    toX = this.screenWidth - 32;
                }
                else {
                    toX = 32;
                }
                toY = (fromY = this.screenHeight / 2);
            }
            else {
                final DialogHandler target = this.findCombatant(battleAction.targetId);
                toX = target.curX;
                toY = target.curY;
            }
            if (battleAction.payload != null) {
                this.addHitEffect(combatant, battleAction);
            }
            if (this.animator.play(graphics, battleAction.animation, combatant.side, fromX, fromY, toX, toY, battleAction.startTick, ChatScreen.tick) > 0) {
                return 1;
            }
        }
        else if (battleAction.actionType == '4') {
            final DialogHandler combatant = this.findCombatant(battleAction.actorId);
            combatant.isHidden = true;
            return 1;
        }
        else if (battleAction.actionType == '5') {
            final DialogHandler combatant = this.findCombatant(battleAction.actorId);
            combatant.isHidden = false;
            return 1;
        }
        else if (battleAction.actionType == '6') {
            final DialogHandler combatant = this.findCombatant(battleAction.actorId);
            if (combatant != null) {
                combatant.curX = combatant.cellX + 16 * (1 + -2 * combatant.side);
            }
            return 1;
        }
        else if (battleAction.actionType == '7') {
            this.addTitleEffect(battleAction);
            battleAction.payload = null;
            return 1;
        }
        else if (battleAction.actionType == '8') {
            ChatScreen.messages.addElement(battleAction.payload);
            battleAction.payload = null;
            return 1;
        }
        else if (battleAction.actionType == '9') {
            for (int size = this.combatants.size(), i = 0; i < size; ++i) {
                final DialogHandler each = (DialogHandler)this.combatants.elementAt(i);
                each.curX = each.cellX;
                each.curY = each.cellY;
            }
            if (!this.fightEnded) {
                this.pendingDelay = 6;
                this.animating = true;
            }
            ChatScreen.sendCommand("eft");
            return 2;
        }
        // Unknown types return 0 and stay queued until a type '9' action clears the queue.
        return 0;
    }
    
    /**
     * Floating text that starts 8 px left of and above the head and rises 4 px over a duration of
     * 4. Clearing text means repeat calls on later frames add nothing.
     */
    private void addTextEffect(final DialogHandler dialogHandler, final BattleAction battleAction) {
        final BattleEffect battleEffect = new BattleEffect();
        battleEffect.effectType = 2;
        battleEffect.content = battleAction.text;
        battleEffect.duration = 4;
        battleEffect.startX = dialogHandler.curX - 8;
        battleEffect.startY = dialogHandler.curY - dialogHandler.spriteH - 8;
        battleEffect.endY = battleEffect.startY - 4;
        battleEffect.endX = battleEffect.startX;
        battleEffect.style = 2;
        this.effects.addElement(battleEffect);
        battleAction.text = null;
    }
    
    /**
     * Uses the same placement and motion as the text effect, but with type 1 and the icon as
     * content. The icon is cleared so the effect is added only once.
     */
    private void addSkillIcon(final DialogHandler dialogHandler, final BattleAction battleAction) {
        final BattleEffect battleEffect = new BattleEffect();
        battleEffect.effectType = 1;
        battleEffect.content = battleAction.icon;
        battleEffect.duration = 4;
        battleEffect.startX = dialogHandler.curX - 8;
        battleEffect.startY = dialogHandler.curY - dialogHandler.spriteH - 8;
        battleEffect.endY = battleEffect.startY - 4;
        battleEffect.endX = battleEffect.startX;
        battleEffect.style = 2;
        this.effects.addElement(battleEffect);
        battleAction.icon = null;
    }
    
    /**
     * Shows the payload at the actor's screen edge, level with its head: at x 0 for side 0, or at
     * the display width minus the measured width minus 10 for side 1.
     */
    private void addAuraEffect(final DialogHandler dialogHandler, final BattleAction battleAction) {
        final BattleEffect battleEffect = new BattleEffect();
        battleEffect.payload = battleAction.payload;
        battleEffect.measure();
        if (dialogHandler.side == 0) {
            battleEffect.startX = 0;
        }
        else {
            battleEffect.startX = ChatScreen.displayWidth - battleEffect.width - 10;
        }
        battleEffect.startY = dialogHandler.curY - dialogHandler.spriteH;
        battleEffect.duration = 4;
        this.effects.addElement(battleEffect);
        battleAction.payload = null;
    }
    
    /**
     * Moves the payload across the middle third, from the actor's side to the other side: from
     * screenWidth/3 to 2*screenWidth/3 for side 0, and the reverse for side 1 (for example, 58 to
     * 116 on a 176 px screen).
     */
    private void addHitEffect(final DialogHandler dialogHandler, final BattleAction battleAction) {
        final BattleEffect battleEffect = new BattleEffect();
        battleEffect.payload = battleAction.payload;
        battleEffect.measure();
        if (dialogHandler.side == 0) {
            battleEffect.startX = this.screenWidth / 3;
            battleEffect.endX = this.screenWidth / 3 * 2;
        }
        else {
            battleEffect.startX = this.screenWidth / 3 * 2;
            battleEffect.endX = this.screenWidth / 3;
        }
        battleEffect.style = 3;
        battleEffect.duration = 4;
        this.effects.addElement(battleEffect);
        battleAction.payload = null;
    }
    
    /**
     * Centres the measured payload horizontally at a quarter of the screen height, with no motion.
     */
    private void addTitleEffect(final BattleAction battleAction) {
        final BattleEffect battleEffect = new BattleEffect();
        battleEffect.payload = battleAction.payload;
        battleEffect.measure();
        battleEffect.startX = this.screenWidth / 2 - battleEffect.width / 2;
        battleEffect.endX = battleEffect.startX;
        battleEffect.startY = this.screenHeight / 4;
        battleEffect.endY = battleEffect.startY;
        battleEffect.style = 0;
        battleEffect.duration = 4;
        this.effects.addElement(battleEffect);
        battleAction.payload = null;
    }
    
    /**
     * Linear search by npcId. With no match it returns the last combatant, not null; null comes
     * back only when the list is empty.
     */
    private DialogHandler findCombatant(final int id) {
        DialogHandler dialogHandler = null;
        for (int size = this.combatants.size(), i = 0; i < size; ++i) {
            dialogHandler = (DialogHandler)this.combatants.elementAt(i);
            if (id == dialogHandler.npcId) {
                break;
            }
        }
        return dialogHandler;
    }
    
    /**
     * Ends target picking and removes every target marker.
     */
    private void clearSelection() {
        this.targetMode = -1;
        for (int size = this.combatants.size(), i = 0; i < size; ++i) {
            ((DialogHandler)this.combatants.elementAt(i)).isDone = false;
        }
    }
    
    static {
        // Reports class loading to MultiME under the tag "cp".
        MultiME.classLoaded("cp");
    }
    
    /**
     * Sends the same "cp" notice as the static initializer when it is called directly.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cp");
    }
    
    /**
     * Has no body, so calling it has no effect.
     */
    public static void staticSuperCleaningRoutine() {
    }
}
