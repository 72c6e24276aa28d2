/*
 * Drives private chat end to end in the running game. Each test sends chat lines through the fake
 * server, presses keys on the canvas, then checks three things: the panels shown, the commands
 * sent back, and what a fresh PrivateChat reads from storage. The @Before here runs after the
 * inherited clearScreen. It asks for every chat to be deleted, waits for the outcome, then clears
 * the screen once more. The last test uses Conversation alone, writing it to bytes and parsing it
 * back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class ChatJobTest extends GameTestBase
{

	@Before
	public void deleteAllChats() throws Exception
	{
		ChatScreen.sendCommand("\u001b<imSure1");
		// The wait holds until the incoming queue has drained and only the panel left by the
		// deletion remains; clearScreen then removes that panel.
		waitFor("the chats are deleted", () -> ChatScreen.messages.isEmpty() && ChatScreen.app.panels.size() == 1);
		clearScreen();
	}

	private static void receive(String id, String name, String text) throws Exception
	{
		serverSays("<imold(im:" + id + "\u001d" + name + "\u001d" + name.toUpperCase() + "\u001dlv3)>" + text);
	}

	private static MenuPanel showChats() throws Exception
	{
		serverSays("<imshow");
		return topPanel();
	}

	@Test
	public void privateChatIsListedReadAnsweredAndDeleted() throws Exception
	{
		receive("5", "li", "Hi there");
		receive("6", "wang", "Yo");
		receive("7", "li", "Still there?");
		// The repeated id 7 from li is not stored twice, so li is counted (2) below.
		receive("7", "li", "Still there?");
		MenuPanel list = showChats();
		assertEquals("{p}私聊记录\n1.好友列表\n2.全部删除\n3.{nb} WANG[lv3](1)\u0018z\n4.{nb} LI[lv3](2)\u0018z\n", textOf(list));
		press('4');
		assertEquals("查看消息\n交友信息\n\u001b3交友相册\n加为好友\n删除消息\n", textOf(list.subMenu));
		pressAction(Canvas.FIRE);
		MenuPanel view = topPanel();
		assertEquals(7, view.kind);
		assertEquals("Hi there\nStill there?\n", textOf(view));
		// The reply goes to the server with the sender's name, is added to the view, and counts as
		// li's third entry.
		press(LEFT_SOFT);
		answerInput("ok", true);
		expectCommand("\u0016xxim li say ok");
		waitFor("the reply is shown", () -> shownText().endsWith("你回复道：ok\n"));
		press(RIGHT_SOFT);
		list = topPanel();
		assertTrue(textOf(list).contains("4.{b} LI[lv3](3)"));
		press('3');
		// UP from the first submenu line reaches the last one, the delete entry.
		pressAction(Canvas.UP);
		pressAction(Canvas.FIRE);
		waitFor("wang is gone", () -> !shownText().contains("WANG"));
		// A new PrivateChat reads what is stored, so this checks that the deletion reached
		// storage.
		for(Object c : new PrivateChat().conversations)
			assertTrue(!((Conversation)c).name.equals("wang"));
		press('2');
		MenuPanel ask = topPanel();
		assertEquals("你确实要删除\u001b1全部\u001ba的信息吗？\n", textOf(ask));
		press(LEFT_SOFT);
		waitFor("deleted", () -> shownText().equals("删除成功!\n"));
		// With nothing stored, the list is not shown; the top bar warns instead and no panel is
		// left.
		press('5');
		serverSays("<imshow");
		waitFor("the top bar says there are none", () -> ChatScreen.app.textBlock != null && ChatScreen.app.textBlock.text.equals("{warn}目前没有私聊消息。"));
		assertEquals(0, ChatScreen.app.panels.size());
	}

	@Test
	public void friendCommandsGoToTheServerAndTheRightSoftKeyCloses() throws Exception
	{
		receive("5", "li", "Hi there");
		String[] expected = {"~\u0016xximAcc li info", "~\u0016xximAcc li photo", "~\u0016xximAcc li fnd"};
		for(int i = 0; i < expected.length; i++)
		{
			showChats();
			press('3');
			// Moving to submenu line i+2 from the first line takes i+1 DOWN presses.
			for(int k = 0; k <= i; k++)
				pressAction(Canvas.DOWN);
			pressAction(Canvas.FIRE);
			expectCommand(expected[i]);
		}
		showChats();
		press('1');
		expectCommand("\u001cxy_flist");
		showChats();
		// The right soft key on the list closes the chat screen and sends nothing.
		press(RIGHT_SOFT);
		waitFor("the chat is closed", () -> ChatScreen.app.panels.isEmpty() && ChatScreen.app.mode == 0);
		expectNoCommand();
	}

	/** li's chat, of one message, open in its view. */
	private static MenuPanel viewLisChat() throws Exception
	{
		receive("5", "li", "Hi there");
		showChats();
		press('3');
		pressAction(Canvas.FIRE);
		return topPanel();
	}

	@Test
	public void emptyReplyOnlyBringsTheViewBack() throws Exception
	{
		MenuPanel view = viewLisChat();
		press(LEFT_SOFT);
		answerInput("", true);
		// An empty reply sends nothing and puts the same view back.
		waitFor("the view is back", () -> ChatScreen.app.panels.contains(view));
		assertEquals("Hi there\n", textOf(view));
		expectNoCommand();
	}

	@Test
	public void messageForTheOpenChatIsReadAtOnce() throws Exception
	{
		MenuPanel view = viewLisChat();
		// A message for the open chat is added straight to the view. Wang's new message stays
		// unread, so the list shows li as read with (2).
		receive("8", "li", "More");
		waitFor("the message is added to the view", () -> textOf(view).equals("Hi there\nMore\n"));
		receive("9", "wang", "Yo");
		press(RIGHT_SOFT);
		assertTrue(shownText().contains("3.{b} LI[lv3](2)"));
		assertTrue(shownText().contains("4.{nb} WANG[lv3](1)"));
	}

	@Test
	public void chatsSurviveARestartAndKeepTheNewest22Senders() throws Exception
	{
		for(int i = 0; i < 23; i++)
			receive(String.valueOf(100 + i), "p" + i, "m" + i);
		// Id 100, already used for p0, is still stored for p1, which ends with two entries.
		receive("100", "p1", "same id, other sender");
		waitFor("all are stored", () -> ChatScreen.messages.isEmpty());
		Thread.sleep(200);
		PrivateChat restarted = new PrivateChat();
		// Only 22 senders are kept; p0, the first to arrive, is dropped.
		assertEquals(22, restarted.conversations.size());
		Conversation p1 = null;
		for(int i = 0; i < restarted.conversations.size(); i++)
		{
			Conversation c = (Conversation)restarted.conversations.elementAt(i);
			assertTrue(!c.name.equals("p0"));
			if(c.name.equals("p1"))
				p1 = c;
		}
		assertEquals(2, p1.entries.size());
		assertEquals(2, p1.unread);
		assertEquals(122, restarted.maxId);
		// The newcomer displaces p1, although p1 received the most recent message.
		restarted.handleCommand("<imold(im:200\u001dnew\u001dNEWCOMER\u001dlv1)>hello");
		String names = "";
		for(Object c : new PrivateChat().conversations)
			names += ((Conversation)c).name + " ";
		assertTrue(names.contains("new ") && !names.contains("p1 "));
	}

	@Test
	public void conversationKeepsItsFieldsAndTheLast22Entries() throws Exception
	{
		Conversation c = new Conversation();
		c.name = "li";
		c.title = "Li Lei";
		c.unread = 3;
		c.note = "lv3";
		c.entries = new java.util.Vector();
		// Stamps run from -1 to 22 over 24 entries.
		for(int i = 0; i < 24; i++)
			c.entries.addElement(new String[] {String.valueOf(i - 1), "m" + i, "1"});
		Conversation read = new Conversation();
		read.parse(c.toBytes(), 4);
		assertEquals("li", read.name);
		assertEquals("Li Lei", read.title);
		assertEquals(3, read.unread);
		assertEquals("lv3", read.note);
		assertEquals(4, read.recordId);
		// Parsing keeps the last 22 entries, 2 to 23, so the first kept entry is {"1", "m2", "1"}.
		assertEquals(22, read.entries.size());
		assertArrayEquals(new String[] {"1", "m2", "1"}, (String[])read.entries.elementAt(0));
		assertEquals(22, read.maxStamp);
		assertEquals(0, read.minStamp);
	}

}
