/*
 * Runs a game loop of about 100 ms on its own thread, while a reader thread appends server frames
 * to the static messages queue and a writer thread drains outQueue. Each frame first offers the
 * queue to the current Paintable state through handleItems. If that returns a non-negative value,
 * the items left are handled here: byte pages are stored in DialogHandler, and lines go first to
 * the private chat and the sale handler, then are parsed as markup into panels, the message box or
 * a text input. Paint draws the state, then the panels in order, then the top message bar. Other
 * classes reach this canvas and its shared statics through app.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import multime.MultiME;

/**
 * The game canvas: runs the loop, talks to the game server, shows server markup as panels and
 * hands lines to the walking or battle state, the private chat and the sale.
 */
public final class ChatScreen extends Canvas implements Runnable, CommandListener
{

	public static ChatScreen app;

	public static int displayWidth;

	public static int displayHeight;

	public static int lineHeight;

	public static int statusBarHeight;

	public static Font font;

	public static Random random = new Random();

	public static int tick;

	/** Incoming queue: String lines and Object[]{name, byte[]} pages. */
	public static Vector messages = new Vector();

	/** Commands waiting to be written to the server. */
	public static Vector outQueue = new Vector();

	public static Stack menuStack = new Stack();

	public static boolean menuActive;

	/** Option labels a to r, from "<r>labels ". */
	public static String[] optionLabels = new String[18];

	public static int selectedIndex;

	public static String inputText;

	public static String inputPrefix;

	public static int inputMode;

	public static boolean autoBattle;

	public static int pendingScreen;

	public static boolean paused;

	public static Paintable nextState;

	public static int phase;

	public static boolean eventPending;

	public static int waitMode;

	private static Display display;

	private static String inputTitle = "";

	private static int inputSize = 64;

	private static Hashtable images = new Hashtable();

	/** Visible panels, painted in order; the last one gets the keys. */
	public Vector panels = new Vector();

	public int mode;

	public boolean modalOpen;

	public SellHandler sellHandler;

	public Vector eventMessages = new Vector();

	/** Message box: lines waiting for the top bar, the one shown and how far it has moved in. */
	public Vector lines = new Vector();

	public MenuLine textBlock;

	public int scrollLine;

	public int scrollY;

	public int scrollTick;

	private Paintable state = new LoggedInState();

	private PrivateChat chat;

	private MIDlet midlet;

	private String tokenText;

	private String tokenDelim;

	private int tokenPos;

	public ChatScreen(MIDlet midlet)
	{
		// app is set first because the threads started below and the static helpers reach the
		// canvas through it.
		app = this;
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		setFullScreenMode(true);
		displayWidth = getWidth();
		displayHeight = getHeight();
		font = Font.getDefaultFont();
		// Rows are never shorter than 16 px, even with a smaller font; the status bar adds 2 px to
		// a row.
		lineHeight = Math.max(font.getHeight(), 16);
		statusBarHeight = lineHeight + 2;
		chat = new PrivateChat();
		// The game loop and the connection each get a thread, since connect blocks on socket reads
		// for as long as it runs.
		new Thread(this).start();
		new Thread()
		{
			public void run()
			{
				connect();
			}
		}.start();
	}

	/** Reads frames from the server into messages; a second thread writes outQueue. */
	private void connect()
	{
		// The server address comes from the Game-Server application property, with a localhost
		// socket as the fallback.
		String address = midlet.getAppProperty("Game-Server");
		try
		{
			StreamConnection connection = (StreamConnection)Connector.open(address == null ? "socket://localhost:7000" : address);
			final DataOutputStream out = connection.openDataOutputStream();
			DataInputStream in = connection.openDataInputStream();
			// The writer sends queued commands oldest first, removing each one only after writeUTF
			// returns, and flushes about every 20 ms; any exception prints and ends this thread.
			new Thread()
			{
				public void run()
				{
					try
					{
						while(true)
						{
							while(outQueue.size() > 0)
							{
								out.writeUTF((String)outQueue.elementAt(0));
								outQueue.removeElementAt(0);
							}
							out.flush();
							Thread.sleep(20);
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}.start();
			// Each frame starts with a type byte: 0 is followed by one UTF line; any other value
			// by a UTF page name, an int length and that many bytes, queued as {name, data}. An
			// IOException ends the reader.
			while(true)
			{
				if(in.readByte() == 0)
				{
					messages.addElement(in.readUTF());
				}
				else
				{
					String name = in.readUTF();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					messages.addElement(new Object[] {name, data});
				}
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}

	public void run()
	{
		while(true)
		{
			long start = System.currentTimeMillis();
			// keyPressed and paint lock the same object, so they never run in the middle of a
			// frame's updates.
			synchronized(this)
			{
				try
				{
					frame();
				}
				catch(RuntimeException ex)
				{
					// a line the state could not take: print it and drop it
					ex.printStackTrace();
					// The queue head is printed and removed so the loop can go on with the next
					// item.
					if(messages.size() > 0)
					{
						MultiME.out.println("dropped " + messages.elementAt(0));
						messages.removeElementAt(0);
					}
				}
			}
			repaint();
			// The sleep fills out the rest of the 100 ms, but is never under 10 ms: a 30 ms frame
			// sleeps 70, a 95 ms frame sleeps 10.
			long rest = 100 - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(rest > 10 ? rest : 10);
			}
			catch(InterruptedException ex)
			{
			}
		}
	}

	private void frame()
	{
		tick++;
		// A state that sets nextState while handling items takes over at the start of the next
		// frame, not during the current one.
		if(nextState != null)
		{
			state = nextState;
			nextState = null;
		}
		// A negative result, such as -2 from LoggedInState when a battle starts, leaves every item
		// queued for the next state.
		if(state.handleItems(messages) >= 0)
		{
			// count bounds the loop to the items present when it starts, so items the reader
			// thread appends meanwhile wait for the next frame.
			for(int count = messages.size(); count > 0 && messages.size() > 0; count--)
			{
				Object item = messages.elementAt(0);
				messages.removeElementAt(0);
				try
				{
					handleItem(item);
				}
				catch(Exception ex)
				{
					MultiME.out.println("dropped " + item);
					ex.printStackTrace();
				}
			}
		}
		// A new message line is taken when none is shown, when the shown one has held for more
		// than 30 frames and others wait, or after 60 frames in any case.
		if(textBlock == null || scrollTick > 30 && lines.size() > 0 || scrollTick > 60)
		{
			textBlock = null;
			if(lines.size() > 0)
			{
				textBlock = new MenuLine();
				textBlock.wrap((String)lines.elementAt(0), 0, 1000, 'a', 'a');
				lines.removeElementAt(0);
				scrollLine = 0;
				// The line starts its own height above the bar and slides down 4 px a frame until
				// scrollY reaches 0; only then does scrollTick count.
				scrollY = -textBlock.height;
				scrollTick = 0;
			}
		}
		else if(scrollY < 0)
		{
			scrollY = Math.min(0, scrollY + 4);
		}
		else
		{
			scrollTick++;
		}
	}

	private void handleItem(Object item)
	{
		if(item instanceof Object[])
		{
			Object[] page = (Object[])item;
			DialogHandler.storePage((String)page[0], (byte[])page[1]);
			DialogHandler.currentPageName = null;
			return;
		}
		String line = (String)item;
		// The private chat sees every line first, then the open sale handler; a nonzero result
		// means the line was used and goes no further.
		if(chat.handleCommand(line) != 0 || sellHandler != null && sellHandler.handleCommand(line) != 0)
			return;
		if(line.startsWith("<sell"))
		{
			sellHandler = new SellHandler();
			sellHandler.setupSellMenu(line);
		}
		else if(line.startsWith("<r>labels "))
		{
			// Reading starts after the 10-character tag, and all 18 labels are refilled; a label
			// past the last token becomes null.
			setTokens(line, 10, "\u001d");
			for(int i = 0; i < optionLabels.length; i++)
				optionLabels[i] = nextToken();
		}
		else if(line.startsWith("<r>evtmsgs"))
		{
			eventMessages.removeAllElements();
			// The message list is replaced rather than added to; tokens start right after the
			// 10-character tag.
			setTokens(line, 10, "\u001f");
			for(String s = nextToken(); s != null; s = nextToken())
				eventMessages.addElement(s);
		}
		else
		{
			// Any other line is taken as markup; postMessage ignores tags it does not know.
			postMessage(line, true);
		}
	}

	protected synchronized void keyPressed(int keyCode)
	{
		// Only the topmost panel gets keys; the state gets them only when no panel is open.
		if(panels.size() > 0)
			((MenuPanel)panels.lastElement()).handleKey(keyCode);
		else
			state.handleKey(keyCode);
		repaint();
	}

	protected synchronized void paint(Graphics g)
	{
		g.setClip(0, 0, displayWidth, displayHeight);
		state.paint(g);
		for(int i = 0; i < panels.size(); i++)
		{
			g.setClip(0, 0, displayWidth, displayHeight);
			((MenuPanel)panels.elementAt(i)).paint(g);
		}
		if(textBlock != null)
		{
			// The clip keeps the sliding text inside the bar, so a line still coming in from above
			// the screen draws nothing below it.
			g.setClip(0, 0, displayWidth, statusBarHeight);
			g.setColor(0x303030);
			g.fillRect(0, 0, displayWidth, statusBarHeight);
			textBlock.draw(g, 0xffffff, 0, scrollY + 1, textBlock.textWidth > displayWidth);
		}
	}

	/** Sends a command to the server, or queues it locally when it starts with ESC. */
	public static void sendCommand(String s)
	{
		// An ESC-prefixed command never reaches the server: it is queued, without the ESC, as an
		// incoming line and handled on a later frame as if the server had sent it.
		if(s.length() > 0 && s.charAt(0) == '\u001b')
			messages.addElement(s.substring(1));
		else
			outQueue.addElement(s);
	}

	/** Drops the stack entries tagged at this level or above, then pushes s. */
	public static void pushInput(String s, char level)
	{
		// Entries are popped while the top carries "(g:X)" with X at or above level; popping stops
		// at the first entry with no tag or a lower one. With level '1', a top tagged "(g:2)" is
		// popped and one tagged "(g:0)" stays.
		while(!menuStack.empty())
		{
			String top = (String)menuStack.peek();
			int g = top.indexOf("(g:");
			if(g < 0 || top.charAt(g + 3) < level)
				break;
			menuStack.pop();
		}
		menuStack.push(s);
		menuActive = true;
	}

	public static void showInput()
	{
		// The capacity is never below the prefilled text's length, and the box is numeric only for
		// the "num" option.
		TextBox box = new TextBox(inputTitle, inputText, Math.max(inputSize, inputText.length()), inputMode == TextField.NUMERIC ? TextField.NUMERIC : TextField.ANY);
		box.addCommand(new Command("确定", Command.OK, 1));
		box.addCommand(new Command("取消", Command.CANCEL, 1));
		box.setCommandListener(app);
		display.setCurrent(box);
	}

	public void commandAction(Command c, Displayable d)
	{
		// OK sends the prefix followed by the typed text; cancel sends nothing. Both return to the
		// canvas.
		if(c.getCommandType() == Command.OK)
			sendCommand(inputPrefix + ((TextBox)d).getString());
		display.setCurrent(this);
	}

	/** Canvas game action of a key code, 0 when it has none. */
	public static int translateKey(int keyCode)
	{
		try
		{
			// getGameAction can throw on a key code it does not know; such keys map to 0.
			return app.getGameAction(keyCode);
		}
		catch(Exception ex)
		{
			return 0;
		}
	}

	/** A menu panel built from markup; shown at once when show is set. */
	public MenuPanel createMenuPanel(String markup, boolean show)
	{
		// An option that is exactly "s" gives kind 31, a list in the right two thirds of the
		// screen; otherwise kind 3.
		MenuPanel panel = new MenuPanel(options(markup).contains("s") ? 31 : 3);
		postMessage(panel, markup, show);
		return panel;
	}

	/** Shows a line of markup: a menu, a popup, a text view, the message box or a text input. */
	public void postMessage(String markup, boolean show)
	{
		// <msg and <smg lines only queue their text for the top bar; tags matched by none of these
		// branches are ignored.
		if(markup.startsWith("<menu"))
			createMenuPanel(markup, show);
		else if(markup.startsWith("<pmg"))
			postMessage(new MenuPanel(2), markup, show);
		else if(markup.startsWith("<qmsg"))
			postMessage(new MenuPanel(7), markup, show);
		else if(markup.startsWith("<smg") || markup.startsWith("<msg"))
			lines.addElement(markup.substring(optionsEnd(markup) + 1));
		else if(markup.startsWith("<input"))
		{
			// Every input prompt resets these fields, so one prompt's prefix, mode or size never
			// carries over into the next.
			inputText = "";
			inputPrefix = "";
			inputMode = TextField.ANY;
			inputSize = 64;
			inputTitle = markup.substring(optionsEnd(markup) + 1);
			Vector options = options(markup);
			for(int i = 0; i < options.size(); i++)
			{
				String option = (String)options.elementAt(i);
				if(option.startsWith("x:"))
					inputPrefix = option.substring(2);
				else if(option.equals("num"))
					inputMode = TextField.NUMERIC;
				else if(option.length() > 0 && Character.isDigit(option.charAt(0)))
					inputSize = Integer.parseInt(option);
			}
			showInput();
		}
	}

	/** Fills a panel from markup: its options, then its lines, and lays it out. */
	public void postMessage(MenuPanel panel, String markup, boolean show)
	{
		// Kinds 3 and 31 are lists whose body splits on '|'; other kinds wrap the body as text.
		boolean list = panel.kind == 3 || panel.kind == 31;
		boolean numbered = true;
		Vector options = options(markup);
		for(int i = 0; i < options.size(); i++)
		{
			String option = (String)options.elementAt(i);
			if(option.startsWith("x:"))
				panel.keyPrefix = option.substring(2);
			else if(option.startsWith("g:"))
			{
				// The level is the character after "g:", and the markup joins the input stack only
				// when the panel is shown.
				panel.level = option.charAt(2);
				if(show)
					pushInput(markup, panel.level);
			}
			else if(option.startsWith("c:"))
			{
				// For lists each '|' part names an item's submenu; otherwise up to two
				// "[key]label" parts fill key and label pairs, so "[a]Yes|[b]No" gives a, Yes, b,
				// No.
				Vector parts = split(option.substring(2), '|');
				if(list)
				{
					panel.subMenuNames = new String[parts.size()];
					parts.copyInto(panel.subMenuNames);
				}
				else
				{
					panel.softKeyLabels = new String[4];
					for(int k = 0; k < parts.size() && k < 2; k++)
					{
						String part = (String)parts.elementAt(k);
						panel.softKeyLabels[2 * k] = part.substring(1, part.indexOf(']'));
						panel.softKeyLabels[2 * k + 1] = part.substring(part.indexOf(']') + 1);
					}
				}
			}
			else if(option.equals("nonum"))
				numbered = false;
		}
		String body = markup.substring(optionsEnd(markup) + 1);
		if(panel.kind == 7)
		{
			panel.left = 2;
			panel.width = displayWidth - 4;
		}
		if(list)
		{
			Vector parts = split(body, '|');
			// The part before the first '|' is the title; a non-empty title becomes a pinned first
			// line with a null command, and the view starts below it.
			String title = (String)parts.elementAt(0);
			if(title.length() > 0)
			{
				addLine(panel, title, null);
				panel.pinnedCount = panel.firstVisible = 1;
			}
			for(int k = 1; k < parts.size(); k++)
			{
				String part = (String)parts.elementAt(k);
				// A part "[cmd]text" carries the command cmd and shows text; a part without
				// brackets gets an empty command. Numbering uses the part index, so the second
				// part shows as "2.Sword".
				int close = part.startsWith("[") ? part.indexOf(']') : -1;
				addLine(panel, (numbered ? k + "." : "") + part.substring(close + 1), close < 0 ? "" : part.substring(1, close));
			}
		}
		else
		{
			panel.appendWrapped(body, 'a', panel.width - 4);
		}
		// room leaves space for the status bar, the soft key row and 16 px, and the panel height
		// is capped to it.
		int room = displayHeight - statusBarHeight - lineHeight - 16;
		int height = Math.min(panel.contentHeight, room);
		// Kind 7 fills the space between the bars, kind 31 hangs from the bottom of the right two
		// thirds, and other kinds sit 10 px from the left, with kind 2 centred vertically.
		if(panel.kind == 7)
		{
			panel.top = statusBarHeight + 2;
			panel.bottom = displayHeight - lineHeight - 2;
		}
		else if(panel.kind == 31)
		{
			panel.left = displayWidth / 3;
			panel.width = displayWidth - panel.left - 8;
			panel.bottom = displayHeight - lineHeight - 8;
			panel.top = panel.bottom - height;
		}
		else
		{
			panel.left = 10;
			panel.top = panel.kind == 2 ? (displayHeight - height) / 2 : statusBarHeight + 8;
			panel.bottom = panel.top + height;
		}
		if(panel.kind != 7)
			panel.softKeyState = 1;
		if(panel.kind == 2)
			modalOpen = true;
		// With show false the panel is built but not added; the contains check keeps a panel from
		// being added twice.
		if(show && !panels.contains(panel))
			panels.addElement(panel);
	}

	private static void addLine(MenuPanel panel, String text, String command)
	{
		MenuLine line = new MenuLine();
		line.wrap(text, 0, 10000, 'a', 'a');
		line.text = text;
		line.command = command;
		// The panel's content height is the sum of its lines' wrapped heights, which the layout
		// later caps.
		panel.contentHeight += line.height;
		panel.items.addElement(line);
	}

	/** The options of a tag, "(...)" each, without their parentheses. */
	private static Vector options(String markup)
	{
		Vector options = new Vector();
		int end = optionsEnd(markup);
		// Only parentheses before the closing '>' count, and each option ends at the next ')':
		// "<menu(x:buy)(g:1)>..." gives "x:buy" and "g:1".
		for(int i = markup.indexOf('('); i >= 0 && i < end; i = markup.indexOf('(', i))
		{
			int close = markup.indexOf(')', i);
			options.addElement(markup.substring(i + 1, close));
			i = close;
		}
		return options;
	}

	/** Index of the '>' that ends a tag's options: the first one outside parentheses. */
	private static int optionsEnd(String markup)
	{
		// Depth counting skips any '>' inside an option; without a free '>' the last index is
		// returned, so the body is empty.
		int depth = 0;
		for(int i = 0; i < markup.length(); i++)
		{
			char c = markup.charAt(i);
			if(c == '(')
				depth++;
			else if(c == ')')
				depth--;
			else if(c == '>' && depth == 0)
				return i;
		}
		return markup.length() - 1;
	}

	private static Vector split(String s, char delim)
	{
		Vector parts = new Vector();
		int start = 0;
		// Empty parts are kept and the result always has at least one element: "a||b" gives "a",
		// "", "b".
		for(int i = s.indexOf(delim); i >= 0; i = s.indexOf(delim, start))
		{
			parts.addElement(s.substring(start, i));
			start = i + 1;
		}
		parts.addElement(s.substring(start));
		return parts;
	}

	/** Starts splitting s at start; a token ends where delim occurs, of which one char is used. */
	public void setTokens(String s, int start, String delim)
	{
		tokenText = s;
		tokenPos = start;
		tokenDelim = delim;
	}

	public String nextToken()
	{
		if(tokenText == null || tokenPos >= tokenText.length())
			return null;
		// Matching uses the whole delim string, but the position then moves on by one character.
		// An empty field between delimiters gives "", and a trailing delimiter ends the tokens:
		// "1,2," gives "1", "2", then null.
		int end = tokenText.indexOf(tokenDelim, tokenPos);
		if(end < 0)
			end = tokenText.length();
		String token = tokenText.substring(tokenPos, end);
		tokenPos = end + 1;
		return token;
	}

	public static void drawBackground(Graphics g)
	{
		g.setColor(0xe8d8b8);
		g.fillRect(0, 0, displayWidth, displayHeight);
	}

	public void drawBox(Graphics g, int x, int y, int width, int height)
	{
		g.setClip(0, 0, displayWidth, displayHeight);
		g.setColor(0xa07850);
		g.fillRect(x, y, width, height);
		g.setColor(0x503010);
		g.drawRect(x, y, width - 1, height - 1);
	}

	public void drawImageBackground(Graphics g, String name, int x, int y, int width, int height)
	{
		Image image = loadImage(name);
		g.setClip(x, y, width, height);
		// The image is tiled from the area's top left corner, and the clip trims the last row and
		// column.
		for(int ty = y; ty < y + height; ty += image.getHeight())
			for(int tx = x; tx < x + width; tx += image.getWidth())
				g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
	}

	/** Popup border around x1,y1 to x2,y2. */
	public void drawFrame(Graphics g, int x1, int y1, int x2, int y2)
	{
		g.setClip(0, 0, displayWidth, displayHeight);
		g.setColor(0x503010);
		g.drawRect(x1, y1, x2 - x1, y2 - y1);
		g.drawRect(x1 + 2, y1 + 2, x2 - x1 - 4, y2 - y1 - 4);
	}

	/** The battle menu box, four rows of 24 px, with its top left corner at x,y. */
	public void drawFrame(Graphics g, int x, int y)
	{
		drawBox(g, x, y, 80, 128);
		drawFrame(g, x, y, x + 79, y + 127);
	}

	public void drawCursor(Graphics g, int x, int y, int style)
	{
		g.setColor(style == 1 ? 0xffffff : 0);
		g.fillTriangle(x, y, x, y + 10, x + 6, y + 5);
	}

	/** Icon n of the 16 px icon sheet, 16 icons a row. */
	public void drawIcon(Graphics g, int x, int y, int n)
	{
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.setClip(x, y, 16, 16);
		Image icons = loadImage("icons");
		if(icons != null)
			g.drawImage(icons, x - n % 16 * 16, y - n / 16 * 16, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	public void drawText(Graphics g, int x, int y, String s, int color)
	{
		drawLabel(g, x, y, s, color, Graphics.TOP | Graphics.HCENTER);
	}

	/** Soft key labels at the bottom corners, over a bar when bar is set. */
	public void drawButtons(Graphics g, String left, String right, boolean bar)
	{
		g.setClip(0, 0, displayWidth, displayHeight);
		int y = displayHeight - lineHeight;
		if(bar)
		{
			g.setColor(0x303030);
			g.fillRect(0, y, displayWidth, lineHeight);
		}
		if(left != null)
			drawLabel(g, 2, y, left, bar ? 0xffffff : 0, Graphics.TOP | Graphics.LEFT);
		if(right != null)
			drawLabel(g, displayWidth - 2, y, right, bar ? 0xffffff : 0, Graphics.TOP | Graphics.RIGHT);
	}

	public static void drawLabel(Graphics g, int x, int y, String s, int color, int anchor)
	{
		g.setClip(0, 0, displayWidth, displayHeight);
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** "/name.png", loaded once; null when the jar lacks it. */
	public static Image loadImage(String name)
	{
		// Only loaded images are cached, so a missing image is looked up and reported again on
		// every call.
		Image image = (Image)images.get(name);
		if(image == null)
		{
			try
			{
				image = Image.createImage("/" + name + ".png");
				images.put(name, image);
			}
			catch(IOException ex)
			{
				MultiME.out.println("no image " + name);
			}
		}
		return image;
	}

	public static byte[] readResource(String path)
	{
		InputStream in = ChatScreen.class.getResourceAsStream(path);
		if(in == null)
			return null;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Reading stops when read returns 0 or -1.
			for(int n = in.read(buffer); n > 0; n = in.read(buffer))
				bytes.write(buffer, 0, n);
			in.close();
			return bytes.toByteArray();
		}
		catch(IOException ex)
		{
			return null;
		}
	}

	/** The sprite "/c/name.chj" from the jar, or null. */
	public static ActorSprite loadSprite(String name)
	{
		// Sprites are read from the jar's /c folder with the .chj extension.
		byte[] data = readResource("/c/" + name + ".chj");
		return data == null ? null : new ActorSprite(data, name);
	}

}
