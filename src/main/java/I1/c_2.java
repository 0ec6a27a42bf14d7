/*
 * An immutable value naming where events go. Equality and hashing cover the name, the priority and
 * the contents of extras, so two contexts built from equal arrays match as map keys.
 */
package I1;

import java.util.Arrays;

/**
 * Transport context of stored events: the backend name, its priority and optional extras. Built
 * through the builder that a() gives.
 */
public final class c_2 {

  public c_2(String backendName, R1.a_2 priority, byte[] extras) {
    this.backendName = backendName;
    this.priority = priority;
    this.extras = extras;
  }

  public final String backendName;

  public final R1.a_2 priority;

  public final byte[] extras;

  public static A1.e a() {
    return new A1.e();
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }

    if (o instanceof c_2) {
      c_2 that = (c_2) o;
      // extras is compared by contents, and Arrays.equals also counts two null arrays as equal;
      // priority is an enum, so == is enough.
      return backendName.equals(that.backendName)
          && priority == that.priority
          && Arrays.equals(extras, that.extras);
    }

    return false;
  }

  @Override
  public int hashCode() {
    final int prime = 1000003;
    int result = 1;
    // Each step multiplies by 1000003 and then XORs in the next field's hash; Arrays.hashCode
    // gives 0 for null extras, which agrees with Arrays.equals.
    result = prime * result ^ backendName.hashCode();
    result = prime * result ^ priority.hashCode();
    result = prime * result ^ Arrays.hashCode(extras);
    return result;
  }

  @Override
  public String toString() {
    return "TransportContext{"
        + "backendName=" + backendName
        + ", priority=" + priority
        + ", extras=" + Arrays.toString(extras)
        + "}";
  }
}
