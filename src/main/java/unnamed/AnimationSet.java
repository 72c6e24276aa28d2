package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Battle animations: text, one animation a line, its name and then the sprite frames it shows.
 */
public final class AnimationSet
{

	public ActorSprite sprite;

	private Hashtable animations = new Hashtable();

	/** Carries the frame to draw into the sprite. */
	private DialogHandler frameHolder = new DialogHandler();

	public AnimationSet(byte[] data, String name)
	{
		String text = new String(data);
		for(int start = 0; start < text.length();)
		{
			int end = text.indexOf('\n', start);
			if(end < 0)
				end = text.length();
			ChatScreen.app.setTokens(text.substring(start, end).trim(), 0, " ");
			String animation = ChatScreen.app.nextToken();
			Vector frames = new Vector();
			for(String frame = ChatScreen.app.nextToken(); frame != null; frame = ChatScreen.app.nextToken())
				frames.addElement(new Integer(Integer.parseInt(frame)));
			int[] numbers = new int[frames.size()];
			for(int i = 0; i < numbers.length; i++)
				numbers[i] = ((Integer)frames.elementAt(i)).intValue();
			animations.put(animation, numbers);
			start = end + 1;
		}
	}

	/**
	 * Draws the frame of anim for tick - start, moving from x1,y1 to x2,y2; returns 1 when it is
	 * done or anim is unknown, else 0.
	 */
	public int play(Graphics g, String anim, int side, int x1, int y1, int x2, int y2, int start, int tick)
	{
		int[] frames = anim == null ? null : (int[])animations.get(anim);
		int step = tick - start;
		if(frames == null || step >= frames.length)
			return 1;
		frameHolder.curFrame = (byte)frames[step];
		sprite.drawActor(g, frameHolder, x1 + (x2 - x1) * step / frames.length, y1 + (y2 - y1) * step / frames.length, tick);
		return 0;
	}

}
