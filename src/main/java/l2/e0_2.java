package l2;

/**
 * Holds the registry key under which PluginBootstrap registers its factory.
 */
public final class e0_2 {

  private static final M.a_2 KEY = new M.a_2();

  /**
   * The same key at every call.
   */
  public static M.a_2 a() {
    return KEY;
  }
}
