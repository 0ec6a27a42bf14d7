package channel;

/**
 * Stand-in for the plug-in host's event stream handler: the host calls onListen when a listener
 * subscribes, with the sink that delivers events to it, and onCancel when it goes away.
 */
public interface EventStreamHandler {
    void onListen(Object arguments, EventStreamSink events);

    void onCancel();
}
