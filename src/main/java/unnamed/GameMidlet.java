package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Start class: creates the game canvas once and shows it.
 */
public final class GameMidlet extends MIDlet
{

	protected void startApp()
	{
		if(ChatScreen.app == null)
			new ChatScreen(this);
		Display.getDisplay(this).setCurrent(ChatScreen.app);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

}
