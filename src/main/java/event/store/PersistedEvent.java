/*
 * An immutable value holding a database id, a transport context and an event, with equality based
 * on all three.
 */
package event.store;

/**
 * Stored event together with its database id and transport context.
 */
public final class PersistedEvent {

  public PersistedEvent(long id, I1.c_2 transportContext, I1.b_2 event) {
    this.id = id;
    this.transportContext = transportContext;
    this.event = event;
  }

  public final long id;

  public final I1.c_2 transportContext;

  public final I1.b_2 event;

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }

    if (o instanceof PersistedEvent) {
      PersistedEvent that = (PersistedEvent) o;
      // transportContext and event must be non-null, because equals and hashCode call methods on
      // them.
      return id == that.id
          && this.transportContext.equals(that.transportContext)
          && this.event.equals(that.event);
    }

    return false;
  }

  @Override
  public int hashCode() {
    final int prime = 1000003;
    int result = 1;
    // Folds the long id into an int by XOR-ing its halves, then mixes each field by multiplying by
    // 1000003 and XOR-ing. It uses the same fields as equals, so equal objects hash alike.
    result = prime * result ^ (int) (id ^ (id >>> 32));
    result = prime * result ^ transportContext.hashCode();
    result = prime * result ^ event.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "PersistedEvent{"
        + "id=" + id
        + ", transportContext=" + transportContext
        + ", event=" + event
        + "}";
  }
}
