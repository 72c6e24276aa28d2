/*
 * Builds a BattleScreen2 directly and drives it without a server: lines go to handleItems, keys to
 * handleKey, and paint runs with ChatScreen.tick set to a chosen value so the timing can be
 * checked step by step. Every helper holds the ChatScreen.app lock while it touches the battle, so
 * its steps do not interleave with other code that locks the same object.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** A battle of its own, fed lines and keys and painted at chosen ticks. */
public class BattleRulesTest extends GameTestBase
{

	private BattleScreen2 battle;

	/**
	 * An off-screen 176×220 image gives paint something to draw on.
	 */
	private final Graphics graphics = Image.createImage(176, 220).getGraphics();

	@Before
	public void newBattle() throws Exception
	{
		synchronized(ChatScreen.app)
		{
			battle = new BattleScreen2();
			battle.background = ChatScreen.loadImage("fight");
		}
		// Five combatants: the hero (id 1), three wolves (ids 2 to 4) and an ally (id 5); W4 and
		// the ally end with 1, and the target test shows W4 being skipped.
		lines("<r>person 011, Hero,hero,1,80,100,0", "<r>person 131, W2,wolf,2,100,100,0", "<r>person 132, W3,wolf,3,100,100,0",
				"<r>person 133, W4,wolf,4,100,100,1", "<r>person 021, Ally,hero,5,10,10,1");
		// Starts with the menu closed.
		battle.menuCursor = -1;
	}

	/** Hands the lines to the battle; returns those it left. */
	private Vector lines(String... lines)
	{
		Vector items = new Vector();
		for(String line : lines)
			items.addElement(line);
		synchronized(ChatScreen.app)
		{
			// handleItems takes out the lines it handles, so the returned vector holds only what
			// is left; in the command test, eight lines go in and one comes back.
			battle.handleItems(items);
		}
		return items;
	}

	private void key(int keyCode)
	{
		synchronized(ChatScreen.app)
		{
			battle.handleKey(keyCode);
		}
	}

	private void action(int gameAction)
	{
		key(ChatScreen.app.getKeyCode(gameAction));
	}

	private void paintAt(int tick)
	{
		synchronized(ChatScreen.app)
		{
			// The real tick is saved and put back, so painting at a chosen tick leaves the clock
			// as it was.
			int now = ChatScreen.tick;
			ChatScreen.tick = tick;
			battle.paint(graphics);
			ChatScreen.tick = now;
		}
	}

	private DialogHandler combatant(int index)
	{
		return (DialogHandler)battle.combatants.elementAt(index);
	}

	@Test
	public void targetsAreSearchedOnTheRightSideSkippingHiddenOnesAndWrapping() throws Exception
	{
		// Targets start at the first wolf (combatant 1); DOWN goes to combatant 2, DOWN again
		// wraps back past W4 to 1, UP returns to 2, and FIRE sends W3's id, "hit 3", and leaves
		// target mode (-1).
		lines("<r>select1 hit");
		assertTrue(combatant(1).isDone);
		action(Canvas.DOWN);
		assertTrue(combatant(2).isDone);
		assertFalse(combatant(1).isDone);
		action(Canvas.DOWN);
		assertTrue(combatant(1).isDone);
		action(Canvas.UP);
		assertTrue(combatant(2).isDone);
		action(Canvas.FIRE);
		expectCommand("hit 3");
		assertEquals(-1, battle.targetMode);
		// select6 picks the ally and select0 the hero; with only one candidate, DOWN stays on it.
		lines("<r>select6 revive");
		assertTrue(combatant(4).isDone);
		action(Canvas.FIRE);
		expectCommand("revive 5");
		lines("<r>select0 aid");
		assertTrue(combatant(0).isDone);
		action(Canvas.DOWN);
		assertTrue(combatant(0).isDone);
		synchronized(ChatScreen.app)
		{
			// With no target for select5, the line is still taken, a notice is queued and the menu
			// cursor returns to 0.
			assertTrue(lines("<r>select5 x").isEmpty());
			assertTrue(ChatScreen.messages.contains("<pmg>没有合适的对象"));
		}
		assertEquals(0, battle.menuCursor);
	}

	@Test
	public void actionsRunInQueueOrderAndTheRoundEndClearsTheQueue() throws Exception
	{
		int tick;
		synchronized(ChatScreen.app)
		{
			tick = ChatScreen.tick;
			lines("<r>act 3,4,1,0,,,,", "<r>act 0,4,2,0,,,,");
		}
		assertEquals(-1, battle.countdown);
		// Queued actions show over the following paints: at the start tick combatant 1 is still
		// visible, and three ticks later both actors are hidden and the queue is empty.
		paintAt(tick);
		assertFalse(combatant(1).isHidden);
		paintAt(tick + 3);
		assertTrue(combatant(0).isHidden && combatant(1).isHidden);
		assertTrue(battle.pendingActions.isEmpty());
		lines("<r>act 0,1,1,2,,,,-5", "<r>act 0,9,0,0,,,,");
		// After the attack and the round end, one paint clears the queue, puts the hero back on
		// its cell and sends "eft"; the menu reopens only at tick+16, with a fresh countdown of at
		// least 24.
		paintAt(tick + 10);
		assertTrue(battle.pendingActions.isEmpty());
		assertEquals(combatant(0).cellX, combatant(0).curX);
		expectCommand("eft");
		for(int i = 11; i < 16; i++)
			paintAt(tick + i);
		assertEquals(-1, battle.menuCursor);
		paintAt(tick + 16);
		assertEquals(0, battle.menuCursor);
		assertTrue(battle.countdown >= 24);
		// Once the fight is ended, a round end no longer reopens the menu.
		lines("<r>endfight", "<r>act 0,9,0,0,,,,");
		paintAt(tick + 20);
		for(int i = 21; i < 30; i++)
			paintAt(tick + i);
		assertEquals(-1, battle.menuCursor);
	}

	@Test
	public void commandsReadTheirValuesAfterTheTagAndASeparator() throws Exception
	{
		Vector left = lines("<r>skill <menu>S", "<r>item <menu>I", "<r>lm 2,40,60", "<r>step 2", "<r>ownpet 2", "<r>labels a", "<r>skill",
				"<r>person 141, Fox\u001dTitle,wolf,6,100,100,0");
		assertNull(battle.skillName);
		assertEquals("<menu>I", battle.itemName);
		assertEquals(40, combatant(1).sizeX);
		assertEquals(60, combatant(1).sizeY);
		assertEquals(combatant(1).cellX - 16, combatant(1).curX);
		assertEquals(2, battle.petCount);
		assertEquals(1, left.size());
		assertEquals("Fox", combatant(5).optionLabels[0]);
		synchronized(ChatScreen.app)
		{
			// walk and fight are left in the vector while nextState becomes LoggedInState, which
			// is cleared again so other code does not act on it.
			left = lines("<r>walk 1,2,2,0,hero", "<r>fight");
			assertEquals(2, left.size());
			assertTrue(ChatScreen.nextState instanceof LoggedInState);
			ChatScreen.nextState = null;
		}
	}

	@Test
	public void petMenuFollowsThePlayersTurn() throws Exception
	{
		battle.menuCursor = 0;
		ChatScreen.pendingScreen = 0;
		// Escape opens the pet menu without touching pendingScreen; only the pet's command sets it
		// to 1 and closes the pet menu, and with ownpet 0 the player's attack opens no pet menu.
		lines("<r>ownpet 1");
		for(int i = 0; i < 3; i++)
			action(Canvas.DOWN);
		action(Canvas.FIRE);
		expectCommand("escape");
		assertTrue(battle.inPetMenu);
		assertEquals(0, battle.menuCursor);
		assertEquals(0, ChatScreen.pendingScreen);
		action(Canvas.FIRE);
		action(Canvas.FIRE);
		expectCommand("peta 2");
		assertFalse(battle.inPetMenu);
		assertEquals(1, ChatScreen.pendingScreen);
		lines("<r>fmenu");
		action(Canvas.FIRE);
		action(Canvas.FIRE);
		expectCommand("attack 2");
		action(Canvas.UP);
		action(Canvas.FIRE);
		expectCommand("pete");
		assertFalse(battle.inPetMenu);
		lines("<r>ownpet 0", "<r>fmenu");
		action(Canvas.FIRE);
		action(Canvas.FIRE);
		expectCommand("attack 2");
		assertFalse(battle.inPetMenu);
	}

}
