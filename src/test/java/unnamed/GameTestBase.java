package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once under MicroEmulator's Headless host, acts as its game server on
 * port 7000 and presses keys on its canvas.
 */
public abstract class GameTestBase
{

	private static DataOutputStream toClient;

	protected static final BlockingQueue<String> commands = new LinkedBlockingQueue<String>();

	/** Sprite page commands ("#ch 60 NAME", "#chs ..."), kept apart from the others. */
	protected static final BlockingQueue<String> pageCommands = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static synchronized void startGame() throws Exception
	{
		if(toClient != null)
			return;
		ServerSocket server = new ServerSocket(7000);
		server.setSoTimeout(30000);
		Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.GameMidlet"}));
		host.setDaemon(true);
		host.start();
		Socket socket = server.accept();
		toClient = new DataOutputStream(socket.getOutputStream());
		DataInputStream fromClient = new DataInputStream(socket.getInputStream());
		Thread reader = new Thread(() -> {
			try
			{
				while(true)
				{
					String command = fromClient.readUTF();
					(command.startsWith("#ch") ? pageCommands : commands).add(command);
				}
			}
			catch(Exception ex)
			{
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	@Before
	public void clearScreen() throws Exception
	{
		Thread.sleep(250);
		synchronized(ChatScreen.app)
		{
			ChatScreen.app.panels.removeAllElements();
			ChatScreen.app.lines.removeAllElements();
			ChatScreen.app.textBlock = null;
			ChatScreen.app.sellHandler = null;
			ChatScreen.menuStack.removeAllElements();
			ChatScreen.messages.removeAllElements();
		}
		commands.clear();
	}

	/** Sends one text frame, as the game server does. */
	protected static void serverSays(String line) throws Exception
	{
		synchronized(toClient)
		{
			toClient.writeByte(0);
			toClient.writeUTF(line);
			toClient.flush();
		}
	}

	/** Sends one page frame. */
	protected static void serverSendsPage(String name, byte[] data) throws Exception
	{
		synchronized(toClient)
		{
			toClient.writeByte(1);
			toClient.writeUTF(name);
			toClient.writeInt(data.length);
			toClient.write(data);
			toClient.flush();
		}
	}

	/** The next command the client sent, waiting up to five seconds. */
	protected static String nextCommand() throws Exception
	{
		String command = commands.poll(5, TimeUnit.SECONDS);
		assertNotNull("no command sent", command);
		return command;
	}

	protected static void expectCommand(String expected) throws Exception
	{
		assertEquals(expected, nextCommand());
	}

	protected static void expectNoCommand() throws Exception
	{
		assertNull(commands.poll(500, TimeUnit.MILLISECONDS));
	}

	protected static void press(int keyCode) throws Exception
	{
		ChatScreen.app.keyPressed(keyCode);
		Thread.sleep(150);
	}

	/** Presses the key of a Canvas game action (UP, DOWN, LEFT, RIGHT, FIRE). */
	protected static void pressAction(int action) throws Exception
	{
		press(ChatScreen.app.getKeyCode(action));
	}

	protected static final int LEFT_SOFT = -6;

	protected static final int RIGHT_SOFT = -7;

	/** Waits up to five seconds for the condition. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		for(int i = 0; i < 100; i++)
		{
			synchronized(ChatScreen.app)
			{
				if(condition.call())
					return;
			}
			Thread.sleep(50);
		}
		assertTrue(what, false);
	}

	/** The state the game loop runs now: the map or the battle. */
	protected static Paintable state() throws Exception
	{
		java.lang.reflect.Field state = ChatScreen.class.getDeclaredField("state");
		state.setAccessible(true);
		return (Paintable)state.get(ChatScreen.app);
	}

	/** Sends a line and gives the game a few frames to take it. */
	protected static void serverSaysAndWaits(String line) throws Exception
	{
		serverSays(line);
		Thread.sleep(400);
	}

	/** Types text into the text box on screen and presses its OK (or its Cancel). */
	protected static void answerInput(String text, boolean ok) throws Exception
	{
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		waitFor("a text box is shown", () -> display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox)display.getCurrent();
		box.setString(text);
		ChatScreen.app.commandAction(new Command("", ok ? Command.OK : Command.CANCEL, 1), box);
		Thread.sleep(150);
	}

	/** The panel on top, once there is one. */
	protected static MenuPanel topPanel() throws Exception
	{
		waitFor("a panel is shown", () -> ChatScreen.app.panels.size() > 0);
		return (MenuPanel)ChatScreen.app.panels.lastElement();
	}

	/** The text of the panel on top, "" when none is shown; does not wait. */
	protected static String shownText()
	{
		return ChatScreen.app.panels.isEmpty() ? "" : textOf((MenuPanel)ChatScreen.app.panels.lastElement());
	}

	/** The text of the panel's lines, one line each. */
	protected static String textOf(MenuPanel panel)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < panel.items.size(); i++)
			sb.append(((MenuLine)panel.items.elementAt(i)).text).append('\n');
		return sb.toString();
	}

}
