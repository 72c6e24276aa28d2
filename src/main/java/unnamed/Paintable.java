/*
 * Contract for objects that draw themselves and respond to key codes and action lists.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Paintable 
{

public void paint( Graphics g );

public int handleKey( int keyCode );

public byte handleItems( Vector actions );

};
