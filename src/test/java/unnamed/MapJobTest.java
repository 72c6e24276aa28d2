/*
 * Plays the map of the running game through the fake server. A "<r>walk" line puts the player on a
 * map; arrow and FIRE presses are then checked against the commands the client sends, in order.
 * step fails if an expected command does not arrive within five seconds. Other tests cover
 * encounters, NPC menus and pages, sprites fetched from the server, and a fight line handed to the
 * battle.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MapJobTest extends GameTestBase
{

	/** Presses an arrow or FIRE, expects these commands and waits for the step to end. */
	private static void step(int action, String... expected) throws Exception
	{
		pressAction(action);
		for(String command : expected)
			expectCommand(command);
		Thread.sleep(400);
	}

	@Test
	public void playerTurnsStepsAndStopsAtWallsEdgesAndEvents() throws Exception
	{
		serverSaysAndWaits("<r>walk 1,2,2,0,hero");
		// A blocked move sends only the turn.
		step(Canvas.LEFT, "#13");
		// UP sends the turn, then the step. Facing up already, the next UP sends only the step,
		// and the third sends nothing.
		step(Canvas.UP, "#7", "#1");
		step(Canvas.UP, "#1");
		step(Canvas.UP);
		step(Canvas.DOWN, "#10", "#2");
		step(Canvas.DOWN, "#2");
		// A tile event replaces the step, so the player stays put and the same event is sent
		// again.
		step(Canvas.DOWN, "t l 2500");
		step(Canvas.DOWN, "t l 2500");
		// The queued event message appears in the top bar when the next event, 5000, is sent.
		serverSays("<r>evtmsgsSomething stirs.");
		step(Canvas.RIGHT, "#16", "#4");
		step(Canvas.UP, "#7", "t l 5000");
		assertEquals("Something stirs.", ChatScreen.app.textBlock.text);
		expectNoCommand();
	}

	@Test
	public void encountersComeAfterAStepOncePerCooldown() throws Exception
	{
		waitFor("the cooldown is over", () -> ChatScreen.tick - LoggedInState.lastEncounterTick > LoggedInState.encounterCooldown);
		serverSaysAndWaits("<r>walk 1,2,2,1,hero");
		// The encounter command follows the step; the next step sends none because the cooldown
		// has restarted.
		step(Canvas.UP, "#7", "#1", "kill");
		step(Canvas.UP, "#1");
		expectNoCommand();
	}

	@Test
	public void npcsTalkThroughTheirMenuTheirPageOrAnIdleMessage() throws Exception
	{
		serverSaysAndWaits("<r>walk 1,2,2,0,hero");
		serverSays("<r>labels Talk\u001dTrade");
		// The labels line names the letters a and b, so page "ab;[q]Quest" builds Talk, Trade and
		// Quest.
		serverSaysAndWaits("<r>npc 7,elder,4,2,Elder,ab;[q]Quest,");
		step(Canvas.RIGHT, "#16", "#4");
		// The NPC's tile blocks the step; the player already faces it, so nothing is sent.
		step(Canvas.RIGHT);
		expectNoCommand();
		pressAction(Canvas.FIRE);
		assertEquals("{.elder}Elder\n1.Talk\n2.Trade\n3.Quest\n", textOf(topPanel()));
		press('3');
		expectCommand("npc 7 q");
		serverSaysAndWaits("<r>npc 7,elder,4,2,Elder,x,");
		step(Canvas.FIRE, "npc 7");
		serverSays("<r>idlemsg<pmg>Nice day");
		serverSaysAndWaits("<r>npc 7,elder,4,2,Elder,,");
		// With an empty page and an idle message loaded, FIRE shows that message under the NPC's
		// name.
		pressAction(Canvas.FIRE);
		assertEquals("{.elder}Elder\nNice day\n", textOf(topPanel()));
	}

	@Test
	public void missingSpriteIsAskedForStoredAndAcknowledged() throws Exception
	{
		serverSaysAndWaits("<r>walk 1,2,2,0,ghost");
		// Reset so the test can later wait for this field to be null again once the page is
		// stored.
		DialogHandler.currentPageName = null;
		String request;
		// Requests for other pages may come first, so they are skipped until the one for ghost
		// arrives.
		do
			request = pageCommands.poll(5, TimeUnit.SECONDS);
		while(!"#ch 60 ghost".equals(request));
		// The missing sprite is asked for only once.
		assertNull(pageCommands.poll(300, TimeUnit.MILLISECONDS));
		serverSendsPage("ghost", Files.readAllBytes(Paths.get("stubs/server/pages/hero.chj")));
		String acknowledged = pageCommands.poll(5, TimeUnit.SECONDS);
		// The acknowledgement lists the cached page names and ends with ghost.
		assertTrue(acknowledged, acknowledged.startsWith("#chs ") && acknowledged.endsWith("ghost"));
		waitFor("the request is done", () -> DialogHandler.currentPageName == null);
		assertNotNull(DialogHandler.findPage("ghost"));
		assertNull(pageCommands.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void fightLineHandsOverToTheBattleAndStaysQueued() throws Exception
	{
		serverSaysAndWaits("<r>walk 1,2,2,0,hero");
		serverSays("<r>person 111, Wolf,wolf,2,100,100,0");
		serverSaysAndWaits("<r>fight");
		pressAction(Canvas.FIRE);
		pressAction(Canvas.FIRE);
		expectCommand("attack 2");
		// Once a walk line comes back, the map takes moves again.
		serverSaysAndWaits("<r>walk 1,2,2,0,hero");
		step(Canvas.RIGHT, "#16", "#4");
	}

}
