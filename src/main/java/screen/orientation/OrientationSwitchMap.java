/*
 * Maps each h_2 constant's ordinal to a case number, 1 for PORTRAIT_UP through 4 for
 * LANDSCAPE_RIGHT, so code can switch on an int.
 */
package screen.orientation;

import b3.h_2;

public abstract class OrientationSwitchMap {

    public static final int[] ORIENTATION_CASES;

    static {
        // Sized by values() so that every ordinal is a valid index. Constants without a case keep
        // 0.
        int[] cases = new int[h_2.values().length];
        // Constants missing at runtime are skipped
        try {
            cases[h_2.PORTRAIT_UP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            cases[h_2.PORTRAIT_DOWN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            cases[h_2.LANDSCAPE_LEFT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            cases[h_2.LANDSCAPE_RIGHT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        ORIENTATION_CASES = cases;
    }
}
