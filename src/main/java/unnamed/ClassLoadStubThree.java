/*
 * Reports the class load to MultiME with a fixed tag, from its static initializer and again from
 * staticClinitSuperClone.
 */
package unnamed;

import multime.MultiME;

public final class ClassLoadStubThree {
    static {
        MultiME.classLoaded("OOO0O");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("OOO0O");
    }
    public static void staticSuperCleaningRoutine() {
    }
}
