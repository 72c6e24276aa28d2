package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite page: frame width byte, frame height byte, then a PNG with the frames side by side.
 */
public final class ActorSprite
{

	public String name;

	private int frameWidth;

	private int frameHeight;

	private Image frames;

	public ActorSprite(byte[] data, String name)
	{
		this.name = name;
		frameWidth = data[0] & 255;
		frameHeight = data[1] & 255;
		frames = Image.createImage(data, 2, data.length - 2);
	}

	/** Draws frame dh.curFrame with its bottom centre at x,y and tells dh the frame's size. */
	public void drawActor(Graphics g, DialogHandler dh, int x, int y, int tick)
	{
		dh.spriteHalfW = frameWidth / 2;
		dh.spriteH = frameHeight;
		int frame = dh.curFrame % (frames.getWidth() / frameWidth);
		g.setClip(x - frameWidth / 2, y - frameHeight, frameWidth, frameHeight);
		g.drawImage(frames, x - frameWidth / 2 - frame * frameWidth, y - frameHeight, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, ChatScreen.displayWidth, ChatScreen.displayHeight);
	}

}
