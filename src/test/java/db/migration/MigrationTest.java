/*
 * Checks how Migration's two migrate overloads hand on work: an O0.a_2 connection is unwrapped and
 * its database passed, as the same instance, to migrate(U0.a_2), while an overload left without an
 * override throws NotImplementedError and a null argument to either throws NullPointerException.
 */
package db.migration;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import kotlin.NotImplementedError;

import org.junit.Test;

public class MigrationTest {

  private static final class Overriding extends Migration {
    U0.a_2 migrated;

    Overriding() {
      super(1, 2);
    }

    @Override
    public void migrate(U0.a_2 db) {
      migrated = db;
    }
  }

  @Test
  public void wrappingConnectionHandsItsDatabaseToTheOverride() {
    U0.a_2 db = new U0.a_2() {};
    Overriding migration = new Overriding();

    migration.migrate(new O0.a_2(db));

    assertSame(db, migration.migrated);
  }

  @Test
  public void pathsWithoutAnOverrideThrow() {
    Migration plain = new Migration(1, 2) {};

    // Only the wrapping O0.a_2 reaches the override; any other connection throws although
    // migrate(U0.a_2) is overridden.
    assertThrows(NotImplementedError.class, () -> new Overriding().migrate(new T0.a_2() {}));
    assertThrows(NotImplementedError.class, () -> plain.migrate(new O0.a_2(new U0.a_2() {})));
    assertThrows(NullPointerException.class, () -> plain.migrate((T0.a_2) null));
    assertThrows(NullPointerException.class, () -> plain.migrate((U0.a_2) null));
  }
}
