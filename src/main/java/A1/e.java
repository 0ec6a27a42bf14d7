/*
 * Three untyped slots whose meaning depends on the caller. Readers cast them back, so a slot of
 * the wrong type fails only at the reader's cast.
 */
package A1;

/**
 * One class in two roles. As the scan record that LegacyScanCallback parses, U holds the service
 * UUIDs, V_3 the manufacturer data and W the device name. As the builder of I1.c_2, U holds the
 * backend name, V_3 the extras and W the priority, and a() builds the context.
 */
public final class e {

  public Object U;

  public Object V_3;

  public Object W;

  public e() {
  }

  /**
   * kind names the role of the record; LegacyScanCallback passes 18 for a scan record.
   */
  public e(Object U, Object V_3, Object W, int kind) {
    this.U = U;
    this.V_3 = V_3;
    this.W = W;
  }

  /**
   * Casts each slot to its builder type; a slot holding another type throws ClassCastException
   * here.
   */
  public I1.c_2 a() {
    return new I1.c_2((String) U, (R1.a_2) W, (byte[]) V_3);
  }
}
