/*
 * Holds one number, fixed at construction and read through a.
 */
package C;

/**
 * The factory that PluginBootstrap registers, made with its number.
 */
public final class C0_2 {

  public final int a;

  public C0_2(int a) {
    this.a = a;
  }
}
