/*
 * Reports this class as loaded to MultiME from its static initialiser and on request.
 */
package unnamed;

import multime.MultiME;

public final class ClassLoadStubOne
{

static
{
	MultiME.classLoaded( "O0OO0O" );
}

public static void staticClinitSuperClone()
{
	MultiME.classLoaded( "O0OO0O" );
}

public static void staticSuperCleaningRoutine()
{
}

}
