package unnamed;

import static org.junit.Assert.assertEquals;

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

}
