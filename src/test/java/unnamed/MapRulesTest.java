/*
 * Checks map rules directly on LoggedInState and DialogHandler objects built in memory, without
 * the server moving anything. Commands the rules send still reach the fake server's queues. Each
 * tile owns four bytes of tileFlags: bytes 0 and 1 hold a big-endian event code and byte 3 holds
 * the passage bits. Positions are in half-tile units, two per tile. frames and lines run
 * handleItems under ChatScreen.app's lock, the lock the running game shares. Further tests cover
 * NPC command strings, dialog text, the page cache and how tile sheets are pieced.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapRulesTest extends GameTestBase
{

	/** A 3 by 3 map whose tiles all have these passage bits. */
	private static LoggedInState map(int passage)
	{
		LoggedInState map = new LoggedInState();
		map.mapWidth = 3;
		map.mapHeight = 3;
		// 9 tiles times 4 bytes gives 36.
		map.tileFlags = new byte[36];
		for(int i = 0; i < 9; i++)
			map.tileFlags[4 * i + 3] = (byte)passage;
		return map;
	}

	private static void setTile(LoggedInState map, int x, int y, int event, int passage)
	{
		// For example, tile (2,1) on a width of 3 starts at 4 * 5 = 20.
		int i = 4 * (y * map.mapWidth + x);
		// For example, event 2500 is stored as bytes 9 and 196, since 9 * 256 + 196 = 2500.
		map.tileFlags[i] = (byte)(event >> 8);
		map.tileFlags[i + 1] = (byte)event;
		map.tileFlags[i + 3] = (byte)passage;
	}

	private static DialogHandler actor(int x, int y, int facing)
	{
		DialogHandler actor = new DialogHandler();
		actor.subX = actor.destX = 2 * x;
		actor.subY = actor.destY = 2 * y;
		actor.facing = facing;
		return actor;
	}

	private static void frames(LoggedInState map, int count)
	{
		synchronized(ChatScreen.app)
		{
			for(int i = 0; i < count; i++)
				map.handleItems(new Vector());
		}
	}

	private static void lines(LoggedInState map, String... lines)
	{
		Vector items = new Vector();
		for(String line : lines)
			items.addElement(line);
		synchronized(ChatScreen.app)
		{
			map.handleItems(items);
		}
		// An empty vector shows handleItems took every line.
		assertTrue(items.isEmpty());
	}

	@Test
	public void passageBitsAllowStraightStepsOrSideSteps() throws Exception
	{
		// Facings 2, 5, 1 and 6 look left, right, up and down, as the tiles in ahead show.
		// entryBits is the bit taken from the tile ahead to block entry from that side.
		int[] facings = {2, 5, 1, 6};
		int[][] ahead = {{0, 1}, {2, 1}, {1, 0}, {1, 2}};
		int[] entryBits = {4, 2, 8, 1};
		String[][] commands = {{"#3", "#11", "#12"}, {"#4", "#14", "#15"}, {"#1", "#5", "#6"}, {"#2", "#8", "#9"}};
		// For each direction, pairs of moves for kind 0 (straight), kind 1 (bit 16 on the current
		// tile) and kind 2 (bit 32). For example, when a left step is blocked, bit 16 side-steps
		// up with (0,-2) and bit 32 down with (0,2).
		int[][] moves = {{-2, 0, 0, -2, 0, 2}, {2, 0, 0, -2, 0, 2}, {0, -2, -2, 0, 2, 0}, {0, 2, -2, 0, 2, 0}};
		for(int d = 0; d < 4; d++)
		{
			for(int kind = 0; kind < 3; kind++)
			{
				LoggedInState map = map(15);
				if(kind > 0)
				{
					setTile(map, ahead[d][0], ahead[d][1], 0, 15 - entryBits[d]);
					setTile(map, 1, 1, 0, 15 | (kind == 1 ? 16 : 32));
				}
				DialogHandler player = actor(1, 1, facings[d]);
				player.move(facings[d], map, true, true);
				expectCommand(commands[d][kind]);
				assertEquals(2 + moves[d][2 * kind], player.destX);
				assertEquals(2 + moves[d][2 * kind + 1], player.destY);
			}
			// Blocked ahead with no side bits, and already facing that way, the move sends
			// nothing, as the final expectNoCommand checks.
			LoggedInState walled = map(15);
			setTile(walled, ahead[d][0], ahead[d][1], 0, 15 - entryBits[d]);
			actor(1, 1, facings[d]).move(facings[d], walled, true, true);
		}
		expectNoCommand();
	}

	@Test
	public void edgesAndNpcsStopAStepButATurnIsSent() throws Exception
	{
		LoggedInState map = map(15);
		DialogHandler player = actor(0, 0, 6);
		// At the map edge only the turn is sent.
		player.move(2, map, true, true);
		expectCommand("#13");
		player.move(1, map, true, true);
		expectCommand("#7");
		assertEquals(0, player.destX + player.destY);
		lines(map, "<r>npc 3,elder,1,0,Elder,,");
		player.move(5, map, true, true);
		expectCommand("#16");
		expectNoCommand();
		assertEquals(0, player.destX);
		// The NPC placed at tile (1,0) occupies half-tile (2,0).
		assertTrue(map.isOccupied(2, 0));
		// With the third argument false nothing is sent. With the last argument false, the turn to
		// face down is sent but no step is taken, although tile (0,1) is free.
		player.move(5, map, false, true);
		player.move(6, map, true, false);
		expectCommand("#10");
		expectNoCommand();
		assertEquals(0, player.destY);
	}

	@Test
	public void eventCodesAboveTwoThousandAreSentInsteadOfAStep() throws Exception
	{
		LoggedInState map = map(15);
		setTile(map, 2, 1, 2000, 15);
		setTile(map, 1, 2, 2500, 15);
		setTile(map, 0, 1, 5000, 15);
		setTile(map, 1, 0, 20000, 15);
		// The first argument is a facing: 2 looks left from half-tile (2,2), tile (1,1), onto the
		// 5000 tile. Facing 0 yields 0.
		assertEquals(5000, map.tileEventAt(2, 2, 2));
		assertEquals(0, map.tileEventAt(0, 2, 2));
		// Code 2000 still counts as a plain step.
		actor(1, 1, 5).move(5, map, true, true);
		expectCommand("#4");
		DialogHandler player = actor(1, 1, 6);
		player.move(6, map, true, true);
		expectCommand("t l 2500");
		assertEquals(2, player.destY);
		synchronized(ChatScreen.app)
		{
			ChatScreen.app.eventMessages.removeAllElements();
			ChatScreen.app.eventMessages.addElement("A");
			ChatScreen.app.eventMessages.addElement("B");
			ChatScreen.app.eventMessages.addElement("C");
			ChatScreen.app.postMessage("<pmg>Open", true);
			// With a popup open, the 20000 event leaves the panel in place; the 5000 event closes
			// it and shows one event message, chosen by tick % 3.
			actor(1, 1, 1).move(1, map, true, true);
			assertEquals(1, ChatScreen.app.panels.size());
			actor(1, 1, 2).move(2, map, true, true);
			assertEquals(0, ChatScreen.app.panels.size());
			assertEquals(ChatScreen.app.eventMessages.elementAt(ChatScreen.tick % 3), ChatScreen.app.textBlock.text);
			ChatScreen.app.eventMessages.removeAllElements();
		}
		// Both events were sent, in the order the moves were made.
		expectCommand("t l 20000");
		expectCommand("t l 5000");
	}

	@Test
	public void npcCommandsFaceStepAndWalk() throws Exception
	{
		LoggedInState map = map(15);
		DialogHandler npc = actor(1, 1, 0);
		npc.commandStr = "c1x15";
		// Each processCommand call takes one step of the string. The first returns 2 with frame 4;
		// the next sets frame 2; two more move destY from 2 up to 0.
		assertEquals(2, npc.processCommand(map));
		assertEquals(4, npc.curFrame);
		npc.processCommand(map);
		assertEquals(2, npc.curFrame);
		assertEquals(2, npc.destY);
		npc.processCommand(map);
		npc.processCommand(map);
		assertEquals(0, npc.destY);
		assertEquals(2, npc.processCommand(map));
		// Setting subY to destY ends the move before the next call.
		npc.subY = npc.destY;
		npc.processCommand(map);
		assertEquals(0, npc.destY);
		npc.curFrame = 3;
		assertEquals(0, npc.processCommand(map));
		assertEquals(2, npc.curFrame);
		expectNoCommand();

		LoggedInState walking = new LoggedInState();
		lines(walking, "<r>walk 1,2,2,0,hero", "<r>npc 8,guard,5,5,Guard,,8866");
		frames(walking, 1);
		// The guard starts at half-tile (10,10). It is at (11,10) after one frame, at (14,13)
		// after seven and at (14,14) after seventeen.
		assertTrue(walking.isOccupied(11, 10));
		assertFalse(walking.isOccupied(10, 10));
		frames(walking, 6);
		assertTrue(walking.isOccupied(14, 13));
		frames(walking, 10);
		assertTrue(walking.isOccupied(14, 14));
		assertFalse(walking.isOccupied(14, 13));
	}

	@Test
	public void dialogTextIsAMenuAPopupAnIdleMessageOrNothing() throws Exception
	{
		DialogHandler npc = new DialogHandler();
		npc.npcId = 7;
		npc.npcName = "elder";
		synchronized(ChatScreen.app)
		{
			npc.loadOptions(":Elder\u001eff0000\u001dTwo\u001dThree\u001dFour", 0);
			ChatScreen.optionLabels[0] = "Talk";
			ChatScreen.optionLabels[1] = "Trade";
			DialogHandler.loadIdleMessages("<r>idlemsg<pmg>Hi\u001f<pmg>Hi");
		}
		assertEquals(":Elder", npc.optionLabels[0]);
		assertEquals(0xff0000, npc.optionColors[0]);
		assertEquals("Three", npc.optionLabels[2]);
		assertEquals(ChatScreen.font.stringWidth("Two"), npc.optionWidths[1]);
		npc.dialogPage = "ab;[q]Go;on;[~r]Run";
		// Letters a and b take the shared labels. The token ";[q]Go;on" ends only at ";[", so its
		// label keeps the semicolon. "[~r]" puts ~ before the command.
		assertEquals("<menu(g:a)>{.elder}:Elder|[npc 7 a]Talk|[npc 7 b]Trade|[npc 7 q]Go;on|[~npc 7 r]Run", npc.getDisplayText());
		npc.dialogPage = "as";
		assertNull(npc.getDisplayText());
		npc.dialogPage = "<pmg>Hello";
		assertEquals("<pmg>Hello", npc.getDisplayText());
		npc.dialogPage = "xyz";
		assertEquals("x", npc.getDisplayText());
		npc.dialogPage = null;
		// Both idle messages are "<pmg>Hi", so the result does not depend on which one is picked.
		assertEquals("<pmg>{.elder}:Elder\u001aHi", npc.getDisplayText());
		synchronized(ChatScreen.app)
		{
			DialogHandler.loadIdleMessages("<r>idlemsg");
		}
		// With no idle messages loaded, a built-in line is used.
		assertEquals("<pmg>{.elder}:Elder\u001a我正在思考问题，你去找别人吧。", npc.getDisplayText());
	}

	@Test
	public void pageCacheKeepsTheOrderOfUseAndItsLimit() throws Exception
	{
		byte[] page = Files.readAllBytes(Paths.get("stubs/server/pages/hero.chj"));
		ChatScreen.nextState = new LoggedInState();
		Thread.sleep(300);
		pageCommands.clear();
		synchronized(ChatScreen.app)
		{
			DialogHandler.staticSuperCleaningRoutine();
			DialogHandler.staticClinitSuperClone();
			// Each store sends "#chs" with the cached names in order of use: "a", then "a,b".
			// Storing a again sends "a,b,". After a is looked up, storing c sends "b,a,c".
			DialogHandler.storePage("a", page);
			DialogHandler.storePage("b", page);
			DialogHandler.storePage("a", page);
			assertSame(DialogHandler.findPage("a"), DialogHandler.findPage("a"));
			DialogHandler.storePage("c", page);
			// A missing page sends one request and becomes currentPageName. A second miss while it
			// is pending sends no request of its own.
			assertNull(DialogHandler.findPage("x"));
			assertNull(DialogHandler.findPage("y"));
			assertEquals("x", DialogHandler.currentPageName);
			for(int i = 0; i < 28; i++)
				DialogHandler.storePage("p" + i, page);
			DialogHandler.currentPageName = null;
			assertNull(DialogHandler.findPage("z"));
			DialogHandler.storePage("d", page);
			DialogHandler.trimCache();
			// By the last store, b has left the list, which begins "a,c,p0" and ends "p27,d";
			// trimCache then drops a too, while c stays.
			assertNull(DialogHandler.findPage("b"));
			assertNull(DialogHandler.findPage("a"));
			assertTrue(DialogHandler.findPage("c") != null);
		}
		assertEquals("#chs a", pageCommands.poll(5, TimeUnit.SECONDS));
		assertEquals("#chs a,b", pageCommands.poll(5, TimeUnit.SECONDS));
		assertEquals("#chs a,b,", pageCommands.poll(5, TimeUnit.SECONDS));
		assertEquals("#chs b,a,c", pageCommands.poll(5, TimeUnit.SECONDS));
		assertEquals("#ch 60 x", pageCommands.poll(5, TimeUnit.SECONDS));
		for(int i = 0; i < 28; i++)
			pageCommands.poll(5, TimeUnit.SECONDS);
		String last = pageCommands.poll(5, TimeUnit.SECONDS);
		assertTrue(last, last.startsWith("#chs a,c,p0,") && last.endsWith(",p27,d"));
		assertNull(pageCommands.poll(300, TimeUnit.MILLISECONDS));
		synchronized(ChatScreen.app)
		{
			DialogHandler.staticSuperCleaningRoutine();
			DialogHandler.staticClinitSuperClone();
		}
	}

	@Test
	public void tilesArePiecedFromTheNeighbourBitsAndFrames() throws Exception
	{
		BufferedImage sheet = new BufferedImage(320, 8, BufferedImage.TYPE_INT_RGB);
		for(int x = 0; x < 320; x++)
			for(int y = 0; y < 8; y++)
				sheet.setRGB(x, y, x / 8 * 4);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Two header bytes, then a 40-entry table holding 0 to 39, then the PNG.
		data.write(0x11);
		data.write(0);
		for(int i = 0; i < 40; i++)
			data.write(i);
		ImageIO.write(sheet, "png", data);
		byte[] bytes = data.toByteArray();
		TileSprite wide = new TileSprite(bytes, 0, bytes.length);
		assertEquals("0 1 2 3", pieces(wide, 0, 0));
		assertEquals("12 9 6 3", pieces(wide, 1 | 2, 0));
		assertEquals("12 13 14 15", pieces(wide, 15, 0));
		assertEquals("16 17 18 19", pieces(wide, 0xf0, 0));
		assertEquals("16 5 2 7", pieces(wide, 4 | 16, 0));
		assertEquals("20 21 22 23", pieces(wide, 0, 3));
		// With the first byte set to 1, frame 1 draws like frame 0 and frame 2 like frame 3.
		bytes[0] = 1;
		assertEquals("0 1 2 3", pieces(new TileSprite(bytes, 0, bytes.length), 0, 1));
		assertEquals("20 21 22 23", pieces(new TileSprite(bytes, 0, bytes.length), 0, 2));
	}

	/** The sheet columns drawn into the four quarters of a tile. */
	private static String pieces(TileSprite tile, int mask, int frame)
	{
		Image image = Image.createImage(16, 16);
		Graphics g = image.getGraphics();
		tile.drawTile(g, 0, 0, (byte)mask, frame);
		int[] rgb = new int[256];
		image.getRGB(rgb, 0, 16, 0, 0, 16, 16);
		// Samples the centre of each 8 by 8 quarter (index y * 16 + x) in the order top-left,
		// top-right, bottom-left, bottom-right.
		return (rgb[4 * 16 + 4] & 255) / 4 + " " + (rgb[4 * 16 + 12] & 255) / 4 + " " + (rgb[12 * 16 + 4] & 255) / 4 + " " + (rgb[12 * 16 + 12] & 255) / 4;
	}

}
