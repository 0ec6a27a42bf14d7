/*
 * Links the plugin's event stream to connection notices. Listening stores the sink in
 * plugin.eventSink and cancelling clears it. The notify methods build small maps with an id and an
 * eventName and pass them to plugin.sendEvent.
 */
package bluetooth.gatt;

import channel.EventStreamHandler;
import channel.EventStreamSink;

import java.util.HashMap;
import java.util.Map;

public final class ConnectionStreamHandler implements EventStreamHandler {
    public final BluetoothPlugin plugin;

    public ConnectionStreamHandler(BluetoothPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onListen(Object arguments, EventStreamSink events) {
        plugin.eventSink = events;
    }

    @Override
    public void onCancel() {
        plugin.eventSink = null;
    }

    public void notifyConnectTimeout(String deviceId){
        Map<String,String> event = new HashMap<>(2);
        event.put("eventName", "connectTimeout");
        event.put("id", deviceId);
        plugin.sendEvent(event);
    }

    public void notifyDisconnected(String deviceId, boolean isInitiative){
        Map<String,String> event = new HashMap<>(2);
        event.put("id",deviceId);
        // isInitiative only picks between the two event names. Both events carry the same id key,
        // so listeners tell them apart by eventName alone.
        event.put("eventName", isInitiative ? "initiativeDisConnected" : "disConnected");
        plugin.sendEvent(event);
    }
}
