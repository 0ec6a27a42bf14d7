/*
 * Priorities map to ordinals 0, 1 and 2 in declaration order, so reordering the constants changes
 * what stored numbers mean.
 */
package R1;

/**
 * The priority that a transport context carries. The store keeps it as its number, the ordinal.
 */
public enum a_2 {
  DEFAULT,
  VERY_LOW,
  HIGHEST;

  /**
   * Turns a stored priority number back into the priority; an unknown number throws
   * ArrayIndexOutOfBoundsException.
   */
  public static a_2 b(int value) {
    return values()[value];
  }
}
