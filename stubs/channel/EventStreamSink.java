package channel;

/**
 * Stand-in for the plug-in host's event sink: each call hands one event to the listener.
 */
public interface EventStreamSink {
    void success(Object event);
}
