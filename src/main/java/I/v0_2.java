/*
 * The single shared instance c holds a concurrent map. a.a is a plain put, so a later value
 * replaces the earlier one under the same key.
 */
package I;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The shared registry. An entry handed to a.a(key, value) is kept where a.get(key) finds it.
 */
public final class v0_2 {

  public static final v0_2 c = new v0_2();

  public final Entries a = new Entries();

  public static final class Entries extends ConcurrentHashMap<M.a_2, Object> {

    /**
     * ConcurrentHashMap rejects null, so a null key or value throws NullPointerException.
     */
    public void a(M.a_2 key, Object value) {
      put(key, value);
    }
  }
}
