/*
 * Pairs a number with a factory; both are fixed at construction.
 */
package A2;

/**
 * The registry entry that holds a factory, made with its number.
 */
public final class c_2 {

  public final int a;

  public final C.C0_2 b;

  public c_2(int a, C.C0_2 b) {
    this.a = a;
    this.b = b;
  }
}
