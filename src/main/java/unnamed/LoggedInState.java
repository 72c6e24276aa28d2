/*
 * Runs the walking map: "<r>walk" lines load the map and player, "<r>npc" lines add or replace
 * NPCs, and each frame moves every actor toward its destination. Positions are in half tiles
 * (twice the tile coordinate), and tiles are 16 px, so one half step is 8 px on screen. A
 * "<r>person" or "<r>fight" line sets a battle state as ChatScreen.nextState and stops this
 * state's item handling. Keys move the player or talk to the NPC it faces.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Walking state: the tile map, the player and the NPCs on it.
 */
public final class LoggedInState implements Paintable
{

	public static int lastEncounterTick;

	/** Frames between two random encounters. */
	public static int encounterCooldown = 30;

	public int mapWidth;

	public int mapHeight;

	/** 4 bytes a tile: event code (big-endian), drawTile mask, passage bits. */
	public byte[] tileFlags;

	public int encounterRate;

	public int encounterState;

	private TileSprite tiles;

	private DialogHandler player;

	private Vector npcs = new Vector();

	/** Runs one frame of the actors, then takes the lines meant for the map. */
	public byte handleItems(Vector items)
	{
		// Each NPC runs its own command before it is stepped; the player is stepped after all
		// NPCs.
		for(int i = 0; i < npcs.size(); i++)
		{
			DialogHandler npc = (DialogHandler)npcs.elementAt(i);
			npc.processCommand(this);
			step(npc);
		}
		if(player != null)
			step(player);
		// Lines this state uses are removed, and 0 leaves a line for ChatScreen. A negative result
		// returns at once, leaving that line and all after it queued for the next state.
		for(int n = 0; n < items.size();)
		{
			Object item = items.elementAt(n);
			byte result = item instanceof String ? handleCommand((String)item) : 0;
			if(result < 0)
				return result;
			if(result > 0)
				items.removeElementAt(n);
			else
				n++;
		}
		return 0;
	}

	private byte handleCommand(String s)
	{
		if(s.startsWith("<r>walk") || s.startsWith("<r>follow"))
		{
			// Tokens after the first space are the map resource, the x and y tile positions, the
			// encounter rate and the player's sprite name.
			ChatScreen.app.setTokens(s, s.indexOf(' ') + 1, ",");
			byte[] map = ChatScreen.readResource("/m/" + ChatScreen.app.nextToken());
			player = new DialogHandler();
			player.subX = player.destX = 2 * Integer.parseInt(ChatScreen.app.nextToken());
			player.subY = player.destY = 2 * Integer.parseInt(ChatScreen.app.nextToken());
			encounterRate = Integer.parseInt(ChatScreen.app.nextToken());
			player.npcName = ChatScreen.app.nextToken();
			// A map resource holds a width byte, a height byte, 4 bytes per tile, then tile
			// graphics to its end. A 10 by 8 map has 320 tile bytes, with graphics from offset
			// 322.
			mapWidth = map[0] & 255;
			mapHeight = map[1] & 255;
			tileFlags = new byte[4 * mapWidth * mapHeight];
			System.arraycopy(map, 2, tileFlags, 0, tileFlags.length);
			tiles = new TileSprite(map, 2 + tileFlags.length, map.length - 2 - tileFlags.length);
			npcs.removeAllElements();
			DialogHandler.trimCache();
		}
		else if(s.startsWith("<r>npc "))
		{
			ChatScreen.app.setTokens(s, 7, ",");
			DialogHandler npc = new DialogHandler();
			npc.npcId = (short)Integer.parseInt(ChatScreen.app.nextToken());
			npc.npcName = ChatScreen.app.nextToken();
			npc.subX = npc.destX = 2 * Integer.parseInt(ChatScreen.app.nextToken());
			npc.subY = npc.destY = 2 * Integer.parseInt(ChatScreen.app.nextToken());
			String labels = ChatScreen.app.nextToken();
			npc.dialogPage = ChatScreen.app.nextToken();
			npc.commandStr = ChatScreen.app.nextToken();
			if(npc.dialogPage.length() == 0)
				npc.dialogPage = null;
			npc.loadOptions(labels, 0);
			// The search runs from the end, and an NPC with an id already on the map replaces the
			// old one in its place; a new id is appended.
			int i = npcs.size() - 1;
			while(i >= 0 && ((DialogHandler)npcs.elementAt(i)).npcId != npc.npcId)
				i--;
			if(i < 0)
				npcs.addElement(npc);
			else
				npcs.setElementAt(npc, i);
		}
		else if(s.startsWith("<r>idlemsg"))
		{
			DialogHandler.loadIdleMessages(s);
		}
		else if(s.startsWith("<r>person") || s.startsWith("<r>fight"))
		{
			BattleScreen2 battle = new BattleScreen2();
			battle.background = ChatScreen.loadImage("fight");
			ChatScreen.nextState = battle;
			// Returning -2 makes ChatScreen leave the whole queue, including this line, for the
			// battle state on the next frame.
			return -2;
		}
		else
		{
			return 0;
		}
		return 1;
	}

	/** Moves an actor half a tile toward its target, on a walking frame between two tiles. */
	private static void step(DialogHandler actor)
	{
		if(actor.subX == actor.destX && actor.subY == actor.destY)
			return;
		// Each axis moves at most one half tile per frame, so when both differ the actor steps
		// diagonally.
		actor.subX += actor.subX < actor.destX ? 1 : actor.subX > actor.destX ? -1 : 0;
		actor.subY += actor.subY < actor.destY ? 1 : actor.subY > actor.destY ? -1 : 0;
		// Bits 1 and 2 of curFrame are kept, and bit 0 follows the parity of subX + subY, so the
		// frame alternates every step: frame 4 with an odd sum becomes 5.
		actor.curFrame = (byte)((actor.curFrame & 6) + ((actor.subX + actor.subY) & 1));
	}

	public int handleKey(int keyCode)
	{
		int action = ChatScreen.translateKey(keyCode);
		// Keys are ignored while the player is between positions.
		if(player == null || player.subX != player.destX || player.subY != player.destY)
			return 0;
		if(action == Canvas.FIRE)
		{
			// The NPC looked up is one full tile ahead in the facing direction; the text "x" means
			// the NPC's content is asked for from the server.
			DialogHandler npc = npcAt(player.subX + stepX(player.facing), player.subY + stepY(player.facing));
			String text = npc == null ? null : npc.getDisplayText();
			if("x".equals(text))
				ChatScreen.sendCommand("npc " + npc.npcId);
			else if(text != null)
				ChatScreen.app.postMessage(text, true);
		}
		else if(action == Canvas.UP || action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.DOWN)
		{
			player.move(action, this, true, true);
		}
		return 0;
	}

	public void paint(Graphics g)
	{
		ChatScreen.drawBackground(g);
		if(tiles == null)
			return;
		// The origin keeps the player centred: each half unit is 8 px, and the 8 px offset centres
		// its 16 px tile.
		int left = ChatScreen.displayWidth / 2 - 8 - 8 * player.subX;
		int top = ChatScreen.displayHeight / 2 - 8 - 8 * player.subY;
		for(int y = 0; y < mapHeight; y++)
			for(int x = 0; x < mapWidth; x++)
				tiles.drawTile(g, left + 16 * x, top + 16 * y, tileFlags[4 * (y * mapWidth + x) + 2], ChatScreen.tick);
		// The loop runs one past the NPC list so the player is drawn last, over the NPCs.
		for(int i = 0; i <= npcs.size(); i++)
		{
			DialogHandler actor = i < npcs.size() ? (DialogHandler)npcs.elementAt(i) : player;
			ActorSprite sprite = DialogHandler.findPage(actor.npcName);
			g.setClip(0, 0, ChatScreen.displayWidth, ChatScreen.displayHeight);
			// The sprite is anchored at the bottom centre of the actor's tile, 8 px right and 16
			// px down from its top left corner.
			if(sprite != null)
				sprite.drawActor(g, actor, left + 8 * actor.subX + 8, top + 8 * actor.subY + 16, ChatScreen.tick);
		}
	}

	/** Event code of the tile ahead of half-tile position x,y in facing, 0 off the map. */
	public int tileEventAt(int x, int y, int facing)
	{
		int tx = (x + stepX(facing)) / 2;
		int ty = (y + stepY(facing)) / 2;
		// The bounds check uses half units before dividing, since Java's integer division would
		// turn -1 into tile 0.
		if(x + stepX(facing) < 0 || y + stepY(facing) < 0 || tx >= mapWidth || ty >= mapHeight)
			return 0;
		int i = 4 * (ty * mapWidth + tx);
		// The event code is a big-endian 16-bit value from the tile's first two bytes.
		return (tileFlags[i] & 255) << 8 | tileFlags[i + 1] & 255;
	}

	public boolean isOccupied(int x, int y)
	{
		return npcAt(x, y) != null;
	}

	/** The NPC standing at or going to half-tile position x,y. */
	private DialogHandler npcAt(int x, int y)
	{
		for(int i = 0; i < npcs.size(); i++)
		{
			DialogHandler npc = (DialogHandler)npcs.elementAt(i);
			// A walking NPC matches both the cell it stands on and the one it is heading for, so
			// it blocks both.
			if(npc.subX == x && npc.subY == y || npc.destX == x && npc.destY == y)
				return npc;
		}
		return null;
	}

	private static int stepX(int facing)
	{
		// Facing values are Canvas game actions: LEFT (2) and RIGHT (5) move two half units along
		// x, UP (1) and DOWN (6) along y.
		return facing == 2 ? -2 : facing == 5 ? 2 : 0;
	}

	private static int stepY(int facing)
	{
		return facing == 1 ? -2 : facing == 6 ? 2 : 0;
	}

}
