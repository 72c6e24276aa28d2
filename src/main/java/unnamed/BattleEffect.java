package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A short battle effect: an icon (type 1), a text (type 2) or the payload, still (style 0),
 * rising to endY (style 2) or moving to endX (style 3).
 */
public final class BattleEffect
{

	public int effectType;

	public String content;

	public String payload;

	public int duration;

	public int style;

	public int startX;

	public int startY;

	public int endX;

	public int endY;

	public int width;

	private int startTick = -1;

	public void measure()
	{
		width = ChatScreen.font.stringWidth(payload);
	}

	/** Draws the effect for this tick; true once its duration is over. */
	public boolean update(Graphics g, int tick)
	{
		if(startTick < 0)
			startTick = tick;
		int step = tick - startTick;
		int x = style == 3 ? startX + (endX - startX) * step / duration : startX;
		int y = style == 2 ? startY + (endY - startY) * step / duration : startY;
		g.setClip(0, 0, ChatScreen.displayWidth, ChatScreen.displayHeight);
		if(effectType == 1)
			ChatScreen.app.drawIcon(g, x, y, Integer.parseInt(content));
		else
			ChatScreen.drawLabel(g, x, y, effectType == 2 ? content : payload, 0xffffff, Graphics.TOP | Graphics.LEFT);
		return step >= duration;
	}

}
