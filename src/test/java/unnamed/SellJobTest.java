package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SellJobTest extends GameTestBase
{

	private static final String SELL_LIST = "<sell(x:sell 9 )>{p}Sell|[101]Potion x5|[102]Sword";

	/** Opens the sell choices on line n of the list and picks choice k (0 to 3). */
	private static void choose(int n, int k) throws Exception
	{
		press('0' + n);
		for(int i = 0; i < k; i++)
			pressAction(Canvas.DOWN);
		pressAction(Canvas.FIRE);
	}

	@Test
	public void chosenItemsAreSoldWithTheirAmounts() throws Exception
	{
		serverSays(SELL_LIST);
		MenuPanel list = topPanel();
		assertEquals("{p}Sell\n1.\t\u000144\tPotion x5\u0018z\n2.\t\u000144\tSword\u0018z\n", textOf(list));
		press('1');
		assertEquals("卖出全部\n卖出若干\n取消卖出\n结束选择\n", textOf(list.subMenu));
		pressAction(Canvas.FIRE);
		waitFor("Potion is marked", () -> shownText().contains("1.\t\u000134\tPotion x5"));
		choose(2, 1);
		answerInput("3", true);
		waitFor("Sword is marked", () -> shownText().contains("2.\t\u000134\tSword"));
		choose(1, 3);
		waitFor("the sale is summed up", () -> shownText().equals("您要卖出以下物品:\n1.\t\u000134\tPotion x5 全部\n2.\t\u000134\tSword 3\n"));
		press(LEFT_SOFT);
		expectCommand("sell 9 101,-1;102,3");
		waitFor("the sale is over", () -> ChatScreen.app.sellHandler == null && ChatScreen.app.panels.isEmpty());
	}

	@Test
	public void takingBackAnItemAndGoingBackToTheList() throws Exception
	{
		serverSays("<sell>{p}Sell|[101]Potion|[102]Sword");
		topPanel();
		choose(2, 0);
		choose(1, 0);
		choose(1, 2);
		waitFor("Potion is not chosen", () -> shownText().contains("1.\t\u000154\tPotion"));
		choose(2, 3);
		waitFor("the sale is summed up", () -> shownText().equals("您要卖出以下物品:\n2.\t\u000134\tSword 全部\n"));
		press(RIGHT_SOFT);
		waitFor("the list is back", () -> shownText().startsWith("{p}Sell"));
		choose(2, 3);
		topPanel();
		press(LEFT_SOFT);
		expectCommand("sell 102,-1");
	}

	@Test
	public void nothingChosenAsksAgain() throws Exception
	{
		serverSays(SELL_LIST);
		topPanel();
		choose(1, 3);
		waitFor("it asks again", () -> shownText().replace("\n", "").equals("您选择物品的数量为0,请重新选择"));
	}

	@Test
	public void rightSoftKeyEndsTheSale() throws Exception
	{
		serverSays(SELL_LIST);
		topPanel();
		press(RIGHT_SOFT);
		waitFor("the sale is over", () -> ChatScreen.app.sellHandler == null && ChatScreen.app.panels.isEmpty());
		expectNoCommand();
		serverSays("sellsure");
		Thread.sleep(300);
		assertNull(ChatScreen.app.sellHandler);
		expectNoCommand();
	}

}
