package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuJobTest extends GameTestBase
{

	@Test
	public void serverMenuSendsTheChosenCommandAndCloses() throws Exception
	{
		serverSays("<menu(g:a)>{p}Town|[go inn]Inn|[go shop]Shop");
		MenuPanel menu = topPanel();
		assertEquals("{p}Town\n1.Inn\n2.Shop\n", textOf(menu));
		pressAction(Canvas.DOWN);
		pressAction(Canvas.FIRE);
		expectCommand("go shop");
		assertEquals(0, ChatScreen.app.panels.size());
	}

	@Test
	public void theChosenLineOfALongListStaysOnScreen() throws Exception
	{
		String markup = "<menu>{p}Long";
		for(int i = 1; i <= 20; i++)
			markup += "|[c" + i + "]Line " + i;
		serverSays(markup);
		MenuPanel menu = topPanel();
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(176, 220).getGraphics();
		for(int line = 2; line <= 20; line++)
		{
			pressAction(Canvas.DOWN);
			synchronized(ChatScreen.app)
			{
				menu.paint(g);
			}
			assertTrue("line " + line, menu.firstVisible <= line && menu.lastVisible >= line);
		}
	}

	@Test
	public void pageUpInATextViewGoesBackOnePage() throws Exception
	{
		String markup = "<qmsg>";
		for(int i = 1; i <= 40; i++)
			markup += "Line " + i + "\u001a";
		serverSays(markup);
		MenuPanel view = topPanel();
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(176, 220).getGraphics();
		int second = 0;
		for(int page = 0; page < 2; page++)
		{
			synchronized(ChatScreen.app)
			{
				view.paint(g);
			}
			pressAction(Canvas.RIGHT);
			if(page == 0)
				second = view.firstVisible;
		}
		pressAction(Canvas.LEFT);
		assertTrue("back at " + view.firstVisible + ", the second page starts at " + second, Math.abs(view.firstVisible - second) <= 2);
	}

	@Test
	public void numberKeysPickLinesAndTheRightSoftKeyAsksAgain() throws Exception
	{
		serverSays("<menu(g:a)>{p}Town|[go inn]Inn|[go shop]Shop");
		topPanel();
		press('9');
		expectNoCommand();
		press('2');
		expectCommand("go shop");
		serverSays("<menu(g:a)>{p}Town|[go inn]Inn|[go shop]Shop");
		topPanel();
		press(RIGHT_SOFT);
		expectCommand("?");
		assertEquals(0, ChatScreen.app.panels.size());
		assertFalse(ChatScreen.menuActive);
	}

	@Test
	public void subMenuSendsThePrefixTheLineAndTheChoice() throws Exception
	{
		serverSays("<menu(x:use )(c:[ a]Drink|[ b]Drop)>{p}Bag|[7]Potion\u0018z");
		MenuPanel menu = topPanel();
		pressAction(Canvas.FIRE);
		assertEquals(31, menu.subMenu.kind);
		assertEquals("Drink\nDrop\n", textOf(menu.subMenu));
		pressAction(Canvas.DOWN);
		pressAction(Canvas.FIRE);
		expectCommand("use 7 b");
		assertEquals(0, ChatScreen.app.panels.size());
	}

	@Test
	public void backShowsTheMenuBelowItsLevel() throws Exception
	{
		serverSays("<menu(g:a)>{p}A|[x]One");
		topPanel();
		pressAction(Canvas.FIRE);
		expectCommand("x");
		serverSays("<menu(g:c)>{p}B|[y]Two");
		waitFor("B is shown", () -> ChatScreen.app.panels.size() == 1);
		press(RIGHT_SOFT);
		expectCommand("?");
		waitFor("A is shown again", () -> ChatScreen.app.panels.size() == 1 && shownText().startsWith("{p}A"));
		assertEquals(1, ChatScreen.menuStack.size());
	}

	@Test
	public void levelsLeaveLowerMenusOnTheStack() throws Exception
	{
		ChatScreen.pushInput("<menu(g:a)>A", 'a');
		ChatScreen.pushInput("plain", 'c');
		ChatScreen.pushInput("<menu(g:d)>D", 'd');
		ChatScreen.pushInput("<menu(g:c)>C", 'c');
		assertEquals("[<menu(g:a)>A, plain, <menu(g:c)>C]", ChatScreen.menuStack.toString());
		// A command-mode menu asks nothing when it goes back to an even level.
		MenuPanel menu = new MenuPanel(3);
		menu.commandMode = true;
		MenuPanel.updateMenuStack(menu, 'e');
		expectNoCommand();
		MenuPanel.updateMenuStack(null, 'e');
		expectCommand("?");
		MenuPanel.updateMenuStack(null, 'd');
		expectNoCommand();
	}

	@Test
	public void popupSoftKeysSendTheirCommandsAndAPlainPopupClosesOnAnyKey() throws Exception
	{
		serverSays("<pmg(c:[yes]OK|[no]Back)>Sure?");
		MenuPanel popup = topPanel();
		assertEquals(2, popup.kind);
		assertTrue(ChatScreen.app.modalOpen);
		press(LEFT_SOFT);
		expectCommand("yes");
		assertFalse(ChatScreen.app.modalOpen);
		serverSays("<pmg(c:[yes]OK|[no]Back)>Sure?");
		topPanel();
		pressAction(Canvas.FIRE);
		assertEquals(1, ChatScreen.app.panels.size());
		press(RIGHT_SOFT);
		expectCommand("no");
		serverSays("<pmg>Hello");
		topPanel();
		press('5');
		expectNoCommand();
		assertEquals(0, ChatScreen.app.panels.size());
	}

	@Test
	public void topBarShowsMessagesInTurn() throws Exception
	{
		serverSays("<msg>Welcome");
		serverSays("<smg>{warn}Next");
		waitFor("Welcome is shown", () -> ChatScreen.app.textBlock != null && "Welcome".equals(ChatScreen.app.textBlock.text));
		waitFor("Next follows", () -> ChatScreen.app.textBlock != null && "{warn}Next".equals(ChatScreen.app.textBlock.text));
	}

	@Test
	public void inputSendsThePrefixAndTheTextOnOkOnly() throws Exception
	{
		serverSays("<input(@)(20)(x:say )>Say what?");
		answerInput("hi", true);
		expectCommand("say hi");
		serverSays("<input(@)(20)(x:say )>Say what?");
		answerInput("hi", false);
		expectNoCommand();
	}

	@Test
	public void menuMarkupOptionsAndNumbering() throws Exception
	{
		serverSays("<menu(x:a>b)(nonum)(s)>|[1]One|Two");
		MenuPanel menu = topPanel();
		assertEquals("a>b", menu.keyPrefix);
		assertEquals(31, menu.kind);
		assertEquals(0, menu.pinnedCount);
		assertEquals("One\nTwo\n", textOf(menu));
		assertEquals("", ((MenuLine)menu.items.elementAt(1)).command);
		assertNull(menu.softKeyLabels);
	}

	@Test
	public void linkLettersBuildAChildMenuFromTheLabels() throws Exception
	{
		serverSays("<r>labels Look\u001dTake");
		serverSays("<menu(g:b)(x:do )>{p}Room|[5]Box\u0018ab;[z]Zap|");
		topPanel();
		pressAction(Canvas.FIRE);
		waitFor("the child menu is shown", () -> shownText().equals("Box\n1.Look\n2.Take\n3.Zap\n"));
		MenuPanel child = topPanel();
		assertEquals('c', child.level);
		assertEquals("do 5 z", ((MenuLine)child.items.elementAt(3)).command);
	}

	@Test
	public void linesThatThrowAreDroppedAndTheGameGoesOn() throws Exception
	{
		serverSays("<r>walk 9,1,1,0,hero");
		serverSays("<imold(im:x\u001dli\u001dLi\u001dlv3)>Hi");
		serverSays("<pmg>Still here");
		assertEquals("Still here\n", textOf(topPanel()));
	}

	@Test
	public void tokensEndAtTheFirstCharOfTheDelimiter() throws Exception
	{
		synchronized(ChatScreen.app)
		{
			ChatScreen.app.setTokens("x;[a]One;[b]Two", 2, ";[");
			assertEquals("[a]One", ChatScreen.app.nextToken());
			assertEquals("[b]Two", ChatScreen.app.nextToken());
			assertNull(ChatScreen.app.nextToken());
			ChatScreen.app.setTokens("a,,b,", 0, ",");
			assertEquals("a", ChatScreen.app.nextToken());
			assertEquals("", ChatScreen.app.nextToken());
			assertEquals("b", ChatScreen.app.nextToken());
			assertNull(ChatScreen.app.nextToken());
		}
	}

	@Test
	public void wrappedLinesBreakAtTheMarkAndAtTheWidthAndCarryTheStyle() throws Exception
	{
		MenuLine line = new MenuLine();
		String text = "ab\u001b3cd\u001aef";
		assertEquals(7, line.wrap(text, 0, 1000, 'a', 'a'));
		assertEquals("ab\u001b3cd", line.text);
		assertEquals('3', MenuLine.lastStyle);
		int width = ChatScreen.font.charWidth('a') + ChatScreen.font.charWidth('b');
		assertEquals(width, line.textWidth - ChatScreen.font.charWidth('c') - ChatScreen.font.charWidth('d'));
		assertEquals(4, line.wrap(text, 0, width, 'a', 'a'));
		assertEquals(5, line.wrap(text, 4, 1, '3', 'a'));
		assertEquals("c", line.text);
		line.wrap("\u00012x{p}y\u0018zz", 0, 1000, 'a', 'a');
		assertEquals(16 + ChatScreen.font.charWidth('y'), line.textWidth);
		line.wrap("\u001b1a\u001ba", 0, 1000, 'a', '5');
		assertEquals('5', MenuLine.lastStyle);
	}

}
