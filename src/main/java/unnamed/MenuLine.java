package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One line of a panel or of the message box. Its text may hold ESC+char colour codes (ESC a goes
 * back to the base colour), \u0001NN icons, {..} marks that are not drawn, \u001a line breaks and,
 * after \u0018, link codes that are not drawn either.
 */
public final class MenuLine
{

	/** Colours of the codes '0' to '9'. */
	private static final int[] COLORS = {0x000000, 0xd02020, 0x20a020, 0x2040d0, 0xe0c000, 0xc030c0, 0x20b0b0, 0xffffff, 0x808080, 0xff8000};

	/** Style in effect at the end of the last wrapped line. */
	public static char lastStyle;

	public String text = "";

	public String command;

	public int height;

	public int textWidth;

	/** Style in effect at the start of this line. */
	public char style = 'a';

	/**
	 * Takes as much of s from start as fits in width, up to a \u001a break; returns the index after
	 * the line.
	 */
	public int wrap(String s, int start, int width, char style, char baseStyle)
	{
		this.style = style;
		int w = 0;
		int i = start;
		int end = s.length();
		int next = end;
		while(i < s.length())
		{
			char c = s.charAt(i);
			int step = 1;
			int cw = 0;
			if(c == '\u001a')
			{
				end = i;
				next = i + 1;
				break;
			}
			else if(c == '\u0018')
			{
				break;
			}
			else if(c == '\u001b' && i + 1 < s.length())
			{
				style = s.charAt(i + 1) == 'a' ? baseStyle : s.charAt(i + 1);
				step = 2;
			}
			else if(c == '{' && s.indexOf('}', i) > 0)
			{
				step = s.indexOf('}', i) + 1 - i;
			}
			else if(c == '\u0001' && i + 2 < s.length())
			{
				cw = 16;
				step = 3;
			}
			else
			{
				cw = ChatScreen.font.charWidth(c);
			}
			if(w + cw > width && i > start)
			{
				end = i;
				next = i;
				break;
			}
			w += cw;
			i += step;
		}
		text = s.substring(start, end);
		textWidth = w;
		height = ChatScreen.lineHeight;
		lastStyle = style;
		return next;
	}

	/** Draws the line at x,y in color; scroll slides text wider than the panel. */
	public void draw(Graphics g, int color, int x, int y, boolean scroll)
	{
		int px = x + 2;
		if(scroll)
			px -= ChatScreen.tick * 4 % (textWidth + 16);
		int current = colorOf(style, color);
		g.setFont(ChatScreen.font);
		int top = y + (height - ChatScreen.font.getHeight()) / 2;
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if(c == '\u0018')
			{
				break;
			}
			else if(c == '\u001b' && i + 1 < text.length())
			{
				current = colorOf(text.charAt(++i), color);
			}
			else if(c == '{' && text.indexOf('}', i) > 0)
			{
				i = text.indexOf('}', i);
			}
			else if(c == '\u0001' && i + 2 < text.length())
			{
				ChatScreen.app.drawIcon(g, px, y, Integer.parseInt(text.substring(i + 1, i + 3)));
				px += 16;
				i += 2;
			}
			else if(c != '\u001a')
			{
				g.setColor(current);
				g.drawChar(c, px, top, Graphics.TOP | Graphics.LEFT);
				px += ChatScreen.font.charWidth(c);
			}
		}
	}

	private static int colorOf(char style, int color)
	{
		return style >= '0' && style <= '9' ? COLORS[style - '0'] : color;
	}

}
