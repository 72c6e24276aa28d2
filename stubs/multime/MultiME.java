/*
 * Stand-in for the MultiME runtime that the game was patched for. It is not that runtime: it keeps
 * the class tags it is told, prints to System.out and hands record stores on to MIDP's RecordStore.
 */
package multime;

import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MultiME
{

	public static final PrintStream out = System.out;

	public static final Vector loadedTags = new Vector();

	public static void classLoaded(String tag)
	{
		if(!loadedTags.contains(tag))
			loadedTags.addElement(tag);
	}

	public static RecordStore openRecordStore(String name, boolean create, String tag) throws RecordStoreException
	{
		return RecordStore.openRecordStore(name, create);
	}

	public static void deleteRecordStore(String name, String tag) throws RecordStoreException
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch(RecordStoreNotFoundException ex)
		{
			// nothing stored under that name yet
		}
	}

}
