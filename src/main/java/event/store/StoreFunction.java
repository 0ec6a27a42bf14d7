package event.store;

/**
 * A step of the event store that turns its input, such as a cursor, into a result.
 */
public interface StoreFunction {
  Object apply(Object input);
}
