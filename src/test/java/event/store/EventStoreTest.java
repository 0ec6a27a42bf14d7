/*
 * Pins the event store's value code, under Robolectric so that Android's MatrixCursor is
 * available. EventRowMapper must turn the rows after a cursor's current position into I1.c_2
 * values, PersistedEvent and EventStoreConfig must compare, hash and print by every field, and
 * EventStoreConfig.DEFAULT must carry fixed limits.
 */
package event.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.database.MatrixCursor;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {

  /**
   * Fills the A1.e from I1.c_2.a() with U as the backend name, W as R1.a_2.b of the int priority
   * and V_3 as the extras, then a() builds it; equal arguments must yield equal values for the
   * comparisons below.
   */
  private static I1.c_2 context(String backendName, int priority, byte[] extras) {
    A1.e builder = I1.c_2.a();
    builder.U = backendName;
    builder.W = R1.a_2.b(priority);
    builder.V_3 = extras;
    return builder.a();
  }

  @Test
  public void rowMapperGivesOneContextPerRowFromThePosition() {
    MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "backend_name", "priority", "extras"});
    cursor.addRow(new Object[] {1, "skipped", 0, null});
    cursor.addRow(new Object[] {2, "first", 2, "AQI="});
    cursor.addRow(new Object[] {3, "second", 1, null});
    // With the cursor on row 1, the expected list holds only rows 2 and 3, so the mapper steps
    // forward before each read and row 1 is never mapped.
    cursor.moveToFirst();

    List<?> contexts = (List<?>) EventRowMapper.INSTANCE.apply(cursor);

    assertEquals(Arrays.asList(context("first", 2, new byte[] {1, 2}), context("second", 1, null)), contexts);
    I1.c_2 first = (I1.c_2) contexts.get(0);
    // Priority 2 comes back as R1.a_2.HIGHEST and the extras text as the bytes {1, 2}, while the
    // second row's null column gives null extras.
    assertEquals(R1.a_2.HIGHEST, first.priority);
    assertArrayEquals(new byte[] {1, 2}, first.extras);
    assertNull(((I1.c_2) contexts.get(1)).extras);
  }

  @Test
  public void rowMapperRejectsANullBackendName() {
    MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "backend_name", "priority", "extras"});
    cursor.addRow(new Object[] {1, null, 0, null});

    // The cursor stays before its first row here, so the mapper's first step lands on the null
    // backend_name and building the value fails with this exact message.
    NullPointerException thrown = assertThrows(NullPointerException.class, () -> EventRowMapper.INSTANCE.apply(cursor));
    assertEquals("Null backendName", thrown.getMessage());
  }

  @Test
  public void persistedEventsAreEqualOnlyWithEqualIdContextAndEvent() {
    I1.b_2 event = new I1.b_2();
    PersistedEvent persisted = new PersistedEvent(4, context("backend", 0, new byte[] {1}), event);
    // Separately built contexts, each with its own {1} array, must still be equal, so the extras
    // compare by content rather than by reference.
    PersistedEvent same = new PersistedEvent(4, context("backend", 0, new byte[] {1}), event);

    assertEquals(persisted, same);
    assertEquals(persisted.hashCode(), same.hashCode());
    assertEquals(persisted.toString(), same.toString());
    assertNotEquals(persisted, new PersistedEvent(5, context("backend", 0, new byte[] {1}), event));
    assertNotEquals(persisted, new PersistedEvent(4, context("other", 0, new byte[] {1}), event));
    assertNotEquals(persisted, new PersistedEvent(4, context("backend", 1, new byte[] {1}), event));
    assertNotEquals(persisted, new PersistedEvent(4, context("backend", 0, new byte[] {2}), event));
    assertNotEquals(persisted, new PersistedEvent(4, context("backend", 0, new byte[] {1}), new I1.b_2()));
  }

  @Test
  public void storeConfigDefaultsAndValueSemantics() {
    EventStoreConfig config = EventStoreConfig.DEFAULT;
    assertEquals(10485760L, config.maxStorageSizeInBytes);
    assertEquals(200, config.loadBatchSize);
    assertEquals(10000, config.criticalSectionEnterTimeoutMs);
    assertEquals(TimeUnit.DAYS.toMillis(7), config.eventCleanUpAge);
    assertEquals(81920, config.maxBlobByteSizePerRow);

    // 604800000 ms is the seven days expected for eventCleanUpAge above, so this instance matches
    // DEFAULT field for field.
    EventStoreConfig same = new EventStoreConfig(10485760L, 200, 10000, 604800000L, 81920);
    assertEquals(config, same);
    assertEquals(config.hashCode(), same.hashCode());
    assertEquals("EventStoreConfig{maxStorageSizeInBytes=10485760, loadBatchSize=200, criticalSectionEnterTimeoutMs=10000,"
        + " eventCleanUpAge=604800000, maxBlobByteSizePerRow=81920}", config.toString());
    // Each variant sets just one of the five fields to 1, so every field must count in equals and
    // in hashCode; asking for unequal hashes goes beyond the equals contract, which lets unequal
    // objects share one.
    for (EventStoreConfig other : new EventStoreConfig[] {
        new EventStoreConfig(1, 200, 10000, 604800000L, 81920),
        new EventStoreConfig(10485760L, 1, 10000, 604800000L, 81920),
        new EventStoreConfig(10485760L, 200, 1, 604800000L, 81920),
        new EventStoreConfig(10485760L, 200, 10000, 1, 81920),
        new EventStoreConfig(10485760L, 200, 10000, 604800000L, 1)}) {
      assertNotEquals(config, other);
      assertNotEquals(config.hashCode(), other.hashCode());
    }
  }
}
