/*
 * Reports this class's load to MultiME with a fixed tag, from the static initializer and again
 * from staticClinitSuperClone.
 */
package unnamed;

import multime.MultiME;

public final class ClassLoadStubTwo {
    static {
        MultiME.classLoaded("O0O0OOO");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("O0O0OOO");
    }
    public static void staticSuperCleaningRoutine() {
    }
}
