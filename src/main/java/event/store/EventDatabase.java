package event.store;

/**
 * The on-disk event store.
 */
public final class EventDatabase {

  /**
   * The format in which stored events are written.
   */
  public static final F1.b_2 DEFAULT_FORMAT = new F1.b_2("proto");
}
