package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import multime.MultiME;

/**
 * One NPC's position, facing, dialog options and animation bytes, plus a static page cache shared
 * by every instance. In recentPages, index 0 is always the least recently used entry, and eviction
 * removes from there.
 */
public final class DialogHandler {
    // --- Static shared state ---

    /** Cache of sprites keyed by page name. */
    private static Hashtable npcPages;

    /** Recently used pages queue, used for cache eviction. */
    private static Vector recentPages;

    /** Idle message strings for NPC dialog. */
    public static Vector idleMsgs;

    /** Name of the page last requested. */
    public static String currentPageName;

    // --- Instance fields ---

    /** NPC display name. */
    public String npcName;

    public String npcRole;

    /** NPC entity ID. */
    public short npcId;

    public short npcHalfW;
    public short npcHalfH;

    /** Current animation frame index. */
    public byte curFrame;

    /** Option button labels (up to 3 slots). */
    public String[] optionLabels;

    /** Option button text widths for centering. */
    public int[] optionWidths;

    /** Option button text color (RGB). */
    public int[] optionColors;

    /** Tile X coordinate. */
    public int tileX;

    /** Tile Y coordinate. */
    public int tileY;

    /** Current X position in half-tile units. */
    public int subX;

    /** Current Y position in half-tile units. */
    public int subY;

    /** Target X position during movement. */
    public int destX;

    /** Target Y position during movement. */
    public int destY;

    public boolean isMoving;

    /** Queued command string. Chars a-d set the facing frame, 1-8 are movement steps. */
    public String commandStr;

    /** Raw dialog page text. */
    public String dialogPage;

    public boolean hasModalOverlay;

    /** Current facing direction: 1=up, 2=left, 5=right, 6=down. */
    public int facing;

    /** Previous facing direction. */
    public int lastFacing;

    public byte animState;

    public byte animTick;

    public byte animPhase;

    public byte animInterval;

    public int spriteHalfW;

    public int spriteH;

    public boolean isLocked;

    public boolean isHidden;

    public boolean isDone;

    public int curX, curY, cellX, cellY, sizeX, sizeY, side;

    /** Cache size limit. */
    private static final int MAX_CACHE = 30;

    static {
        MultiME.classLoaded("ca");
        npcPages = new Hashtable();
        recentPages = new Vector();
    }

    // --- Page cache operations ---

    /**
     * Look up a page by name. Checks local cache, then ChatScreen,
     * then recently-used queue. Returns null if not found.
     * Also queues a request for pages not in any cache.
     */
    public static ActorSprite findPage(String pageName) {
        // Lookup order is this table, then ChatScreen.loadSprite, then the recent list. A
        // loadSprite hit is kept in npcPages until trimCache clears it.
        ActorSprite sp = (ActorSprite)npcPages.get(pageName);
        if (sp != null) {
            return sp;
        }
        sp = ChatScreen.loadSprite(pageName);
        if (sp != null) {
            npcPages.put(pageName, sp);
            return sp;
        }
        sp = touchPage(pageName);
        if (sp != null) {
            return sp;
        }
        // Only one request is outstanding at a time. A name is sent only while currentPageName is
        // null and the recent list holds fewer than MAX_CACHE pages. Setting currentPageName
        // blocks further requests until it is cleared to null.
        if (!pageName.equals(currentPageName) &&
            recentPages.size() < MAX_CACHE &&
            currentPageName == null) {
            currentPageName = pageName;
            ChatScreen.outQueue.addElement("#ch 60 " + pageName);
        }
        return null;
    }

    /**
     * Store a downloaded page in the cache and send the recently-used list.
     */
    public static void storePage(String pageName, byte[] data) {
        // Eviction happens only above MAX_CACHE, before a possible append, so the list can reach
        // 31. For example, with 31 entries the first is dropped, and a new page brings it back to
        // 31.
        if (recentPages.size() > MAX_CACHE) {
            recentPages.removeElementAt(0);
        }
		StringBuffer sb = new StringBuffer();
		boolean found = false;
		// A page already present is replaced in place and keeps its position. The sent list then
		// ends with a comma, e.g. "#chs a,b,". A new page is appended last without one, e.g. "#chs
		// a,b,c".
		for (int i = 0; i < recentPages.size(); i++) {
			ActorSprite existing = (ActorSprite)recentPages.elementAt(i);
			if (pageName.equals(existing.name)) {
				found = true;
				ActorSprite fresh = new ActorSprite(data, pageName);
				recentPages.setElementAt(fresh, i);
			}
			sb.append(existing.name);
			sb.append(",");
		}
		if (!found) {
			recentPages.addElement(new ActorSprite(data, pageName));
			sb.append(pageName);
		}
		String cmd = "#chs " + sb.toString();
		ChatScreen.sendCommand(cmd);
    }

    /**
     * Move a page to the end (most-recent) of the recently-used queue.
     */
    private static ActorSprite touchPage(String pageName) {
        // Searches from the newest end. Moving the hit to the end keeps the oldest page at index 0
        // for storePage and trimCache to evict.
        for (int i = recentPages.size() - 1; i >= 0; i--) {
            ActorSprite el = (ActorSprite)recentPages.elementAt(i);
            if (pageName.equals(el.name)) {
                recentPages.removeElementAt(i);
                recentPages.addElement(el);
                return el;
            }
        }
        return null;
    }

    /**
     * Trim the page cache when it gets large, evicting oldest entries.
     */
    public static void trimCache() {
        // Empties the whole name table, but removes at most one recent page per call, even when
        // the list is far above MAX_CACHE.
        npcPages.clear();
        for (int i = recentPages.size() - 1; i >= 0; i--) {
            ActorSprite el = (ActorSprite)recentPages.elementAt(i);
            recentPages.setElementAt(el, i);
        }
        if (recentPages.size() >= MAX_CACHE) {
            recentPages.removeElementAt(0);
        }
    }

    // --- Movement ---

    /**
     * Process one frame of NPC movement.
     * When the NPC has reached its destination, reads the next command char:
     *   - a-d: set facing frame
     *   - 1-4: step through move(), with passage checks
     *   - 5-8: step through applyMove()
     * Both digit groups map to directions through directionFromIndex.
     * @return 2 = busy, 0 = idle
     */
    public final int processCommand(LoggedInState player) {
        // With no queued commands this still reports busy (2) until subX/subY reach destX/destY.
        // It returns 0 only once at rest.
        if (commandStr == null || commandStr.length() <= 0) {
            if (subX != destX || subY != destY) {
                return 2;
            }
            // At destination: drop back to the even (standing) frame
            if (curFrame % 2 == 1) {
                curFrame--;
            }
            return 0;
        }
        // A command is consumed only at the destination, so each character produces at most one
        // step.
        if (subX != destX || subY != destY) {
            return 2;
        }
        char cmd = commandStr.charAt(0);
        // cmd - '0' gives the digit value, so '2' and '6' both give 2, which means down.
        if (cmd >= 'a' && cmd <= 'd') {
            setFacingFromChar(cmd);
        } else if (cmd >= '5' && cmd <= '8') {
            applyMove(directionFromIndex(cmd - '0'), player);
        } else if (cmd >= '1' && cmd <= '4') {
            move(directionFromIndex(cmd - '0'), player, false, true);
        }
        // Every character is consumed, including ones matching no branch. The call returns 2 even
        // after the last one, so 0 comes on a later call.
        commandStr = commandStr.substring(1);
        return 2;
    }

    /**
     * @param dir       direction (1=up, 2=left, 5=right, 6=down)
     * @param player    global player state
     * @param spawn     true = send move commands and check tile events and encounters
     * @param force     true = also step when the facing changed (only together with spawn)
     */
    public final void move(int dir, LoggedInState player, boolean spawn, boolean force) {
        // A change of facing first sets the standing frame (up 2, down 0, left 4, right 6), the
        // same frames setFacingFromChar uses. With spawn false, as processCommand passes, a turn
        // always ends the call without stepping.
        lastFacing = facing;
        facing = dir;

        if (facing != lastFacing) {
            if (facing == 1) {
                curFrame = 2;
            } else if (facing == 6) {
                curFrame = 0;
            } else if (facing == 2) {
                curFrame = 4;
            } else if (facing == 5) {
                curFrame = 6;
            }

            if (spawn) {
                if (facing == 2) {
                    ChatScreen.sendCommand("#13");
                } else if (facing == 5) {
                    ChatScreen.sendCommand("#16");
                } else if (facing == 1) {
                    ChatScreen.sendCommand("#7");
                } else if (facing == 6) {
                    ChatScreen.sendCommand("#10");
                }
            }

            if (!force || !spawn) return;
        }

        // Snaps to the previous target before choosing a new one. The byte casts mean tile
        // coordinates above 127 wrap negative.
        subX = destX;
        subY = destY;
        tileX = (byte)(subX / 2);
        tileY = (byte)(subY / 2);
        // tileFlags holds 4 bytes per tile, and idx is byte 3 of the current tile. For example,
        // mapWidth 20 and tile (5,2) give (2*20+5)*4+3 = 183. Horizontal neighbours are idx -/+ 4,
        // vertical ones idx -/+ mapWidth*4.
        int idx = ((tileY * player.mapWidth + tileX) * 4 + 3);

        // Tile event codes above 2000 start an event instead of moving
        if (spawn) {
            // An event code ends the call with no step. Codes 4000-19999 also close the menu and
            // popup and, if the message box is empty, show an event message chosen by tick.
            // For example, 3 messages at tick 10 pick index 1.
            int event = player.tileEventAt(subX, subY, facing);
            if (event > 2000) {
                ChatScreen.eventPending = true;
                ChatScreen.sendCommand("t l " + event);
                ChatScreen.waitMode = 1;
                if (event >= 4000 && event < 20000) {
                    ChatScreen.app.panels.removeAllElements();
                    int count = ChatScreen.app.eventMessages.size();
                    if (count > 0 && ChatScreen.app.lines.size() == 0) {
                        String message = (String)ChatScreen.app.eventMessages.elementAt(ChatScreen.tick % count);
                        MenuLine line = new MenuLine();
                        line.wrap(message, 0, 1000, '9', '9');
                        ChatScreen.app.textBlock = line;
                        ChatScreen.app.scrollLine = 0;
                        ChatScreen.app.scrollY = -line.height;
                        ChatScreen.app.scrollTick = 0;
                    }
                }
                return;
            }
        }

        // Tile passage: check the flags in the direction we're trying to move,
        // then the side neighbours
        String stepCommand = null;

        // The straight step is tried first, using the neighbour's entry bit (left 4, right 2, up
        // 8, down 1). Only if it fails do bits 16 and 32 of the current tile allow a slide to the
        // up/left or down/right side.
        if (facing == 2) { // moving left (x-)
            // Stops at the map edge. Occupancy by others is checked only when spawn is set.
            if (tileX == 0) return;
            if (spawn && player.isOccupied(subX - 2, subY)) return;
            if ((player.tileFlags[idx - 4] & 4) > 0) {
                destX -= 2;
                stepCommand = "#3";
            }
            if (stepCommand == null && (player.tileFlags[idx] & 16) > 0 && tileY > 0 &&
                (player.tileFlags[idx - player.mapWidth * 4] & 8) > 0) {
                destY -= 2;
                stepCommand = "#11";
            }
            if (stepCommand == null && (player.tileFlags[idx] & 32) > 0 && tileY < player.mapHeight - 1 &&
                (player.tileFlags[idx + player.mapWidth * 4] & 1) > 0) {
                destY += 2;
                stepCommand = "#12";
            }
        } else if (facing == 5) { // moving right (x+)
            if (tileX == player.mapWidth - 1) return;
            if (spawn && player.isOccupied(subX + 2, subY)) return;
            if ((player.tileFlags[idx + 4] & 2) > 0) {
                destX += 2;
                stepCommand = "#4";
            }
            if (stepCommand == null && (player.tileFlags[idx] & 16) > 0 && tileY > 0 &&
                (player.tileFlags[idx - player.mapWidth * 4] & 8) > 0) {
                destY -= 2;
                stepCommand = "#14";
            }
            if (stepCommand == null && (player.tileFlags[idx] & 32) > 0 && tileY < player.mapHeight - 1 &&
                (player.tileFlags[idx + player.mapWidth * 4] & 1) > 0) {
                destY += 2;
                stepCommand = "#15";
            }
        } else if (facing == 1) { // moving up (y-)
            if (tileY == 0) return;
            if (spawn && player.isOccupied(subX, subY - 2)) return;
            if ((player.tileFlags[idx - player.mapWidth * 4] & 8) > 0) {
                destY -= 2;
                stepCommand = "#1";
            }
            if (stepCommand == null && (player.tileFlags[idx] & 16) > 0 && tileX > 0 &&
                (player.tileFlags[idx - 4] & 4) > 0) {
                destX -= 2;
                stepCommand = "#5";
            }
            if (stepCommand == null && (player.tileFlags[idx] & 32) > 0 && tileX < player.mapWidth - 1 &&
                (player.tileFlags[idx + 4] & 2) > 0) {
                destX += 2;
                stepCommand = "#6";
            }
        } else if (facing == 6) { // moving down (y+)
            if (tileY == player.mapHeight - 1) return;
            if (spawn && player.isOccupied(subX, subY + 2)) return;
            if ((player.tileFlags[idx + player.mapWidth * 4] & 1) > 0) {
                destY += 2;
                stepCommand = "#2";
            }
            if (stepCommand == null && (player.tileFlags[idx] & 16) > 0 && tileX > 0 &&
                (player.tileFlags[idx - 4] & 4) > 0) {
                destX -= 2;
                stepCommand = "#8";
            }
            if (stepCommand == null && (player.tileFlags[idx] & 32) > 0 && tileX < player.mapWidth - 1 &&
                (player.tileFlags[idx + 4] & 2) > 0) {
                destX += 2;
                stepCommand = "#9";
            }
        }

        // This runs whenever spawn is set and no earlier return happened, even if no flag allowed
        // a step. nextInt() may be negative, but the == 0 test holds for either sign, so rate 8
        // gives about one encounter in 8 rolls.
        if (spawn) {
            if (stepCommand != null) {
                ChatScreen.sendCommand(stepCommand);
            }
            // Random encounter roll
            if (player.encounterRate > 0 && ChatScreen.tick - LoggedInState.lastEncounterTick > LoggedInState.encounterCooldown &&
                ChatScreen.random.nextInt() % player.encounterRate == 0) {
                LoggedInState.lastEncounterTick = ChatScreen.tick;
                ChatScreen.sendCommand("kill");
                ChatScreen.waitMode = 1;
                player.encounterState = -1;
            }
        }
    }

    /**
     * Step one tile in the given direction without checking passage flags.
     */
    private void applyMove(int dir, LoggedInState player) {
        // Setting both facing fields avoids a turn. The step ignores passage flags, occupancy and
        // events, is limited only by the map edge, and sends nothing.
        lastFacing = dir;
        facing = dir;
        subX = destX;
        subY = destY;
        tileX = (byte)(subX / 2);
        tileY = (byte)(subY / 2);
        if (facing == 2) { // left
            if (tileX > 0) destX -= 2;
        } else if (facing == 5) { // right
            if (tileX < player.mapWidth - 1) destX += 2;
        } else if (facing == 1) { // up
            if (tileY > 0) destY -= 2;
        } else if (facing == 6) { // down
            if (tileY < player.mapHeight - 1) destY += 2;
        }
    }

    /**
     * Set facing frame from command character (a-d).
     */
    private void setFacingFromChar(char cmd) {
        if (cmd == 'a') { // a = up
            curFrame = 2;
        } else if (cmd == 'b') { // b = down
            curFrame = 0;
        } else if (cmd == 'c') { // c = left
            curFrame = 4;
        } else {                // d = right
            curFrame = 6;
        }
    }

    /**
     * Map direction index to game direction by its value mod 4:
     *   1 -> 1 (up)
     *   2 -> 6 (down)
     *   3 -> 2 (left)
     *   otherwise -> 5 (right)
     */
    private static int directionFromIndex(int idx) {
        // For example, 5 % 4 == 1 gives up, and 8 % 4 == 0 gives right.
        if (idx % 4 == 1) return 1;
        if (idx % 4 == 2) return 6;
        if (idx % 4 == 3) return 2;
        return 5;
    }

    /**
     * Builds the menu text for the dialog page and injects [npc N tag] and [~npc N tag]
     * tags for the options.
     *
     * dialogPage format:
     *   chars a-r before the first ';' add standard options,
     *   following ";[tag]text" parts add custom options,
     *   a '~' at the start of a tag selects the [~npc ...] form.
     */
    public final String getDisplayText() {
        // Returns idle text for a null page, "<pmg" pages unchanged, and "x" for any page starting
        // with x. Example: "ab;[q]Go" for id 7 gives "<menu(g:a)>{.Name}" + optionLabels[0] + "|[npc
        // 7 a]..|[npc 7 b]..|[npc 7 q]Go".
        if (dialogPage == null) {
            return randomIdleText();
        }
        if (dialogPage.startsWith("<pmg")) {
            return dialogPage;
        }
        if (dialogPage.startsWith("x")) {
            return "x";
        }

        StringBuffer sb = new StringBuffer("<menu(g:a)>{.");
        sb.append(npcName);
        sb.append("}");
        sb.append(optionLabels[0]);

        // Find end of standard slot codes (before ;)
        int semiPos = dialogPage.indexOf(";");
        if (semiPos < 0) semiPos = dialogPage.length();

        // Build option pipes for standard slots (a-r)
        for (int i = 0; i < semiPos; i++) {
            char ch = dialogPage.charAt(i);
            // Only 'a'-'r' are accepted, indexing ChatScreen.optionLabels 0-17. Any other
            // character rejects the whole page with null.
            if (ch < 'a' || ch >= 's') return null;
            sb.append("|[npc ");
            sb.append(npcId);
            sb.append(" ");
            sb.append(ch);
            sb.append("]");
            sb.append(ChatScreen.optionLabels[ch - 'a']);
        }

        // Build option pipes for NPC-specific slots [tag]text
        if (semiPos < dialogPage.length()) {
            int pos = semiPos;
            // Each custom part starts at a ';' directly followed by '['. A ';' inside option text
            // stays in the text. pos becomes -1 after the last part, which takes the rest and ends
            // the loop.
            while (pos >= 0) {
                int nextOpen = dialogPage.indexOf("[", pos);
                int close = dialogPage.indexOf("]", pos);
                // Find next semicolon followed by [
                pos = dialogPage.indexOf(";", pos + 1);
                while (dialogPage.startsWith(";[", pos) == false && pos > 0) {
                    pos = dialogPage.indexOf(";", pos + 1);
                }
                String tag = dialogPage.substring(nextOpen + 1, close);
                if (tag.charAt(0) == '~') {
                    sb.append("|[~npc ");
                    tag = tag.substring(1);
                } else {
                    sb.append("|[npc ");
                }
                sb.append(npcId);
                sb.append(" ");
                sb.append(tag);
                sb.append("]");
                if (pos > 0) {
                    sb.append(dialogPage.substring(close + 1, pos));
                } else {
                    sb.append(dialogPage.substring(close + 1));
                }
            }
        }

        return sb.toString();
    }

    /**
     * Parse up to three option labels, each optionally followed by a hex colour.
     */
    public final void loadOptions(String dialog, int type) {
        // Type >= 1000 has a single option slot, otherwise three
        int numOpts = (type >= 1000) ? 1 : 3;
        optionLabels = new String[numOpts];
        optionColors = new int[numOpts];
        optionWidths = new int[numOpts];

        int idx = 0;
        ChatScreen.app.setTokens(dialog, 0, "\u001d");
        while (true) {
            String slot = ChatScreen.app.nextToken();
            if (slot == null) break;
            optionLabels[idx] = slot;
            // Check for the colour separator
            int colorAt = slot.indexOf("\u001e");
            if (colorAt > 0) {
                optionLabels[idx] = slot.substring(0, colorAt);
                optionColors[idx] = Integer.parseInt(slot.substring(colorAt + 1), 16);
            } else {
                optionColors[idx] = 0xffffff;
            }
            optionWidths[idx] = ChatScreen.font.stringWidth(optionLabels[idx]);
            idx++;
            // Reading stops when every slot is filled.
            if (idx >= numOpts) break;
        }

    }

    /**
     * Load the list of idle NPC messages from a separator-delimited string.
     */
    public static void loadIdleMessages(String dialog) {
        if (idleMsgs == null) {
            idleMsgs = new Vector();
        }
        // The same Vector is reused, so earlier messages are always discarded.
        idleMsgs.removeAllElements();
        ChatScreen.app.setTokens(dialog, 10, "\u001f");
        while (true) {
            String msg = ChatScreen.app.nextToken();
            if (msg == null) break;
            idleMsgs.addElement(msg);
        }
    }

    /**
     * Pick an idle message by tick count and insert the NPC name.
     */
    private String randomIdleText() {
        String text;
        if (idleMsgs == null) {
            text = "<pmg>我正在思考问题，你去找别人吧。";
        } else if (idleMsgs.size() == 0) {
            text = "<pmg>我正在思考问题，你去找别人吧。";
        } else {
            text = (String)idleMsgs.elementAt(ChatScreen.tick % idleMsgs.size());
        }

        // The name block goes right after the first '>'. With no '>', tagEnd is 0 and the name
        // block starts the text. optionLabels[0] comes from loadOptions.
        int tagEnd = text.indexOf(">") + 1;
		final StringBuffer sb = new StringBuffer();
		sb.append(text.substring(0, tagEnd));
		sb.append("{.");
		sb.append(npcName);
		sb.append("}");
		sb.append(optionLabels[0]);
		sb.append("\u001a");
		sb.append(text.substring(tagEnd));
		return sb.toString();
    }

    /**
     * Repeats the static initializer, so the caches can be used again after
     * staticSuperCleaningRoutine.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ca");
        npcPages = new Hashtable();
        recentPages = new Vector();
    }

    public static void staticSuperCleaningRoutine() {
        // After this, findPage, storePage and trimCache throw NullPointerException until
        // staticClinitSuperClone runs.
        npcPages = null;
        recentPages = null;
        idleMsgs = null;
        currentPageName = null;
    }

}
