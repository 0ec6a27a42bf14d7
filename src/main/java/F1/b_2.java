/*
 * Holds an immutable format name, such as the store's "proto".
 */
package F1;

/**
 * A format of stored events, known by its name.
 */
public final class b_2 {

  public final String name;

  public b_2(String name) {
    this.name = name;
  }
}
