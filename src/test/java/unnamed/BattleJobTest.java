/*
 * Plays whole fights through the shared test base: each test starts on the map, gets a hero
 * against a wolf from server lines, then sends more lines and key presses and checks the commands
 * sent and the battle's fields. After each test a walk line must bring the game back to the
 * logged-in state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BattleJobTest extends GameTestBase
{

	private BattleScreen2 battle;

	private DialogHandler hero;

	private DialogHandler wolf;

	/** From the map into a fight of the hero against the wolf, with the command menu open. */
	@Before
	public void startFight() throws Exception
	{
		serverSaysAndWaits("<r>walk 1,2,2,0,hero");
		serverSays("<r>person 011, Hero,hero,1,80,100,0");
		serverSays("<r>person 111, Wolf,wolf,2,100,100,0");
		serverSaysAndWaits("<r>fight");
		battle = (BattleScreen2)state();
		// The combatants are read by position, hero first and wolf second, in the order of the
		// person lines above.
		hero = (DialogHandler)battle.combatants.elementAt(0);
		wolf = (DialogHandler)battle.combatants.elementAt(1);
		// Drops the commands sent while setting up, so each test's expectCommand calls only see
		// its own.
		commands.clear();
	}

	@After
	public void backToTheMap() throws Exception
	{
		// The flag is static on ChatScreen, so it is cleared here so that it does not carry over
		// into the next test.
		ChatScreen.autoBattle = false;
		serverSaysAndWaits("<r>walk 1,2,2,0,hero");
		assertTrue(state() instanceof LoggedInState);
	}

	private void chooseEntry(int entry) throws Exception
	{
		// Waits for the menu to open on its first entry, then steps down; chooseEntry(3), for
		// example, presses DOWN three times and then FIRE, which sends "escape".
		waitFor("the menu is open", () -> battle.menuCursor == 0);
		for(int i = 0; i < entry; i++)
			pressAction(Canvas.DOWN);
		pressAction(Canvas.FIRE);
	}

	@Test
	public void fightRunsFromServerLinesAndKeys() throws Exception
	{
		assertEquals("Hero", hero.optionLabels[0]);
		assertEquals(1, wolf.side);
		assertTrue(battle.countdown > 20 && battle.countdown <= 25);
		chooseEntry(0);
		assertTrue(wolf.isDone);
		// The right soft key drops the picked target and the menu is chosen again; the fourth
		// person field of the wolf, 2, is the number in "attack 2".
		press(RIGHT_SOFT);
		chooseEntry(0);
		pressAction(Canvas.FIRE);
		expectCommand("attack 2");
		serverSays("<r>act 0,1,1,2,,,,-12");
		waitFor("the hero runs at the wolf", () -> hero.curX > hero.cellX + 40);
		waitFor("and back", () -> hero.curX == hero.cellX + 16 && battle.pendingActions.isEmpty());
		serverSays("<r>act 0,2,2,0,hit,,,");
		// A second act field of 9 ends the round: the client answers "eft", the hero stands on its
		// cell and the menu is closed (cursor -1).
		serverSays("<r>act 2,9,0,0,,,,");
		expectCommand("eft");
		assertEquals(hero.cellX, hero.curX);
		assertEquals(-1, battle.menuCursor);
		chooseEntry(3);
		expectCommand("escape");
	}

	@Test
	public void emptyBagAndSkillsSayItAndTheMenuComesBack() throws Exception
	{
		chooseEntry(1);
		assertEquals("你查看了行囊，却发现里面没有什么好用的东西。", shownText().replace("\n", ""));
		// Key 5 dismisses the text, and the menu opens again for the next chooseEntry.
		press('5');
		chooseEntry(2);
		assertEquals("你还没有学会任何战斗技能。", shownText().replace("\n", ""));
		press('5');
		serverSays("<r>item <menu(x:use )>{p}Bag|[3]Herb\u0018s1");
		serverSays("<r>skill <menu>{p}Skills|[heal]Heal\u0018s2");
		chooseEntry(1);
		// The first bag entry is taken and then needs a target, so the command holds both the
		// item's id 3 and the wolf's 2; the skill entry is sent as it is.
		press('1');
		waitFor("a target is picked", () -> wolf.isDone);
		pressAction(Canvas.FIRE);
		expectCommand("use 3 2");
		serverSays("<r>act 0,9,0,0,,,,");
		expectCommand("eft");
		chooseEntry(2);
		press('1');
		expectCommand("heal");
	}

	@Test
	public void selectLinesSendAtOnceOrAfterATarget() throws Exception
	{
		// select2 sends its command at once, while select1 waits for a target, so FIRE adds the
		// wolf's 2.
		serverSaysAndWaits("<r>select2 heal");
		expectCommand("heal");
		serverSays("<r>act 0,6,1,0,,,,");
		serverSaysAndWaits("<r>select1 cast 5");
		pressAction(Canvas.FIRE);
		expectCommand("cast 5 2");
	}

	@Test
	public void autoBattleHidesTheMenu() throws Exception
	{
		serverSays("<r>auto 1");
		waitFor("it says so", () -> ChatScreen.app.textBlock != null && ChatScreen.app.textBlock.text.equals("开始自动战斗"));
		assertEquals(-1, battle.menuCursor);
		// With auto battle on, FIRE sends nothing, which expectNoCommand confirms at the end.
		pressAction(Canvas.FIRE);
		serverSays("<r>auto 0");
		waitFor("it says so", () -> ChatScreen.app.textBlock != null && ChatScreen.app.textBlock.text.equals("自动战斗已经关闭"));
		assertFalse(ChatScreen.autoBattle);
		expectNoCommand();
	}

	@Test
	public void petActsAfterThePlayer() throws Exception
	{
		serverSaysAndWaits("<r>ownpet 1");
		chooseEntry(0);
		pressAction(Canvas.FIRE);
		expectCommand("attack 2");
		// With a pet, the player's command opens the pet menu, whose attack is sent as "peta".
		assertTrue(battle.inPetMenu);
		chooseEntry(0);
		pressAction(Canvas.FIRE);
		expectCommand("peta 2");
		assertFalse(battle.inPetMenu);
	}

	@Test
	public void numberKeysAreShortcuts() throws Exception
	{
		press('1');
		expectCommand("\u001cf1");
		press('3');
		expectCommand("\u001cf3");
		press('7');
		expectCommand("\u001cf7");
		press('9');
		expectCommand("~f9");
		// Key 2 is not a shortcut and sends nothing.
		press('2');
		expectNoCommand();
	}

}
