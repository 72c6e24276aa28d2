/*
 * Draws 16x16 autotiles from one packed buffer: a header, an offset table of 20 bytes per frame,
 * then an encoded image sheet. drawTile picks one of 20 8x8 pieces for each quarter from eight
 * neighbour bits. It then looks up that piece's column in the current frame's table and draws the
 * sheet shifted so that column fills the clipped quarter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class TiledImage
{

static
{
	MultiME.classLoaded( "O0O0OO" );
}
	
/**
 * Header 0x13 gives frameCount 4 and isDoubleSize true. The 80-byte table starts at offset+2, and
 * the image takes the remaining len-82 bytes from offset+82.
 */
public TiledImage( byte[] _buf , int _offset , int _len )
{
	frameCount = ( byte ) ( ( _buf[ _offset ] & 15 ) + 1 );
	isDoubleSize = ( _buf[ _offset ] & 16 ) >= 16;
	frameOffsets = new byte[ 5 * 4 * frameCount ];
	System.arraycopy( _buf , _offset + 2 , frameOffsets , 0 , frameOffsets.length );
	sheet = Image.createImage( _buf , _offset + frameOffsets.length + 2 , _len - ( frameOffsets.length + 2 ) );
}

public Image sheet;

public byte[] frameOffsets;

public byte frameCount;

public boolean isDoubleSize;

public final void drawTile( Graphics g , int x , int y , byte bitmask , int _frame )
{
	// Without double size the frame advances half as fast, so frames 0 and 1 both show frame 0.
	if ( ! isDoubleSize )
	{
		_frame /= 2;
	}
	// each 8x8 quarter of the tile takes one of the 20 pieces of a frame, chosen by the neighbour bits
	byte[] parts = new byte[ 4 ];
	boolean top = ( ( bitmask & 1 ) > 0 );
	boolean left = ( ( bitmask & 2 ) > 0 );
	boolean right = ( ( bitmask & 4 ) > 0 );
	boolean bottom = ( ( bitmask & 8 ) > 0 );
	boolean topLeft = ( ( bitmask & 16 ) > 0 );
	boolean topRight = ( ( bitmask & 32 ) > 0 );
	boolean bottomLeft = ( ( bitmask & 64 ) > 0 );
	boolean bottomRight = ( ( bitmask & 128 ) > 0 );
	// Both neighbours give pieces 12..15, only the left or right one 4..7, only the top or bottom
	// one 8..11. With neither, the diagonal bit chooses 16..19 over 0..3; for example bitmask 3
	// gives piece 12 for the top-left quarter.
	if ( top && left )
	{
		parts[ 0 ] = 12;
	}
	else if ( ! top && left )
	{
		parts[ 0 ] = 4;
	}
	else if ( top && ! left )
	{
		parts[ 0 ] = 8;
	}
	else if ( ! top && ! left )
	{
		if ( topLeft )
		{
			parts[ 0 ] = 16;
		}
		else
		{
			parts[ 0 ] = 0;
		}
	}
	if ( top && right )
	{
		parts[ 1 ] = 13;
	}
	else if ( ! top && right )
	{
		parts[ 1 ] = 5;
	}
	else if ( top && ! right )
	{
		parts[ 1 ] = 9;
	}
	else if ( ! top && ! right )
	{
		if ( topRight )
		{
			parts[ 1 ] = 17;
		}
		else
		{
			parts[ 1 ] = 1;
		}
	}
	if ( left && bottom )
	{
		parts[ 2 ] = 14;
	}
	else if ( left && ! bottom )
	{
		parts[ 2 ] = 6;
	}
	else if ( ! left && bottom )
	{
		parts[ 2 ] = 10;
	}
	else if ( ! left && ! bottom )
	{
		if ( bottomLeft )
		{
			parts[ 2 ] = 18;
		}
		else
		{
			parts[ 2 ] = 2;
		}
	}
	if ( right && bottom )
	{
		parts[ 3 ] = 15;
	}
	else if ( right && ! bottom )
	{
		parts[ 3 ] = 7;
	}
	else if ( ! right && bottom )
	{
		parts[ 3 ] = 11;
	}
	else if ( ! right && ! bottom )
	{
		if ( bottomRight )
		{
			parts[ 3 ] = 19;
		}
		else
		{
			parts[ 3 ] = 3;
		}
	}
	int frame = 0;
	if ( frameCount > 0 )
	{
		// The frame wraps by frameCount, so _frame 9 with 4 frames uses frame 1.
		frame = ( _frame % frameCount );
	}
	// Each quarter is clipped to 8x8 and the sheet drawn 8 times the table value to the left;
	// value 3 at x=40 draws at 16, so sheet columns 24..31 fill the clip.
	g.setClip( x , y , 8 , 8 );
	g.drawImage( sheet , x - 8 * frameOffsets[ frame * 20 + parts[ 0 ] ] , y , Graphics.LEFT | Graphics.TOP );
	g.setClip( x + 8 , y , 8 , 8 );
	g.drawImage( sheet , x + 8 - 8 * frameOffsets[ frame * 20 + parts[ 1 ] ] , y , Graphics.LEFT | Graphics.TOP );
	g.setClip( x  , y + 8 , 8 , 8 );
	g.drawImage( sheet , x - 8 * frameOffsets[ frame * 20 + parts[ 2 ] ] , y + 8 , Graphics.LEFT  | Graphics.TOP );
	g.setClip( x + 8 , y + 8 , 8 , 8 );
	g.drawImage( sheet , x + 8 - 8 * frameOffsets[ frame * 20 + parts[ 3 ] ] , y + 8 , Graphics.LEFT  | Graphics.TOP );
}

public static void staticClinitSuperClone()
{
	MultiME.classLoaded( "O0O0OO" );
}

public static void staticSuperCleaningRoutine()
{
}

}
