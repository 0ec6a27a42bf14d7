/*
 * ORIENTATION_CASES, indexed by h_2 ordinal, must give PORTRAIT_UP, PORTRAIT_DOWN, LANDSCAPE_LEFT
 * and LANDSCAPE_RIGHT cases 1 to 4 and any other constant 0, since the expected array starts
 * zero-filled.
 */
package screen.orientation;

import static org.junit.Assert.assertArrayEquals;

import b3.h_2;

import org.junit.Test;

public class OrientationSwitchMapTest {

  @Test
  public void eachOrientationMapsToItsCase() {
    int[] cases = new int[h_2.values().length];
    cases[h_2.PORTRAIT_UP.ordinal()] = 1;
    cases[h_2.PORTRAIT_DOWN.ordinal()] = 2;
    cases[h_2.LANDSCAPE_LEFT.ordinal()] = 3;
    cases[h_2.LANDSCAPE_RIGHT.ordinal()] = 4;
    assertArrayEquals(cases, OrientationSwitchMap.ORIENTATION_CASES);
  }
}
