/*
 * Packages GATT results into string-keyed maps, each tagged with an eventName entry, and hands
 * them to the plugin's sendEvent. Signal events carry an operation type, device id, UUID, success
 * flag and payload. MTU events carry the device id, success flag and new MTU.
 */
package bluetooth.gatt;

import java.util.HashMap;

public final class EventEmitter {

    public final BluetoothPlugin plugin;

    public EventEmitter(BluetoothPlugin plugin){
        this.plugin = plugin;
    }

    /**
     * GattCallback passes type 0 for a characteristic read, 1 for a write, 2 for a change, 3 for a
     * descriptor read and 4 for a descriptor write. On failure, data is null.
     */
    public void notifySignal(short type, String id, String uuid, boolean success, byte[] data) {
        HashMap<String, Object> map = new HashMap<>(6);
        map.put("eventName", "deviceSignal");
        map.put("type", type);
        map.put("id", id);
        map.put("uuid", uuid);
        map.put("isSuccess", success);
        map.put("data", data);
        this.plugin.sendEvent(map);
    }

    public void notifyMtuChanged(int mtu, String id, boolean success) {
        HashMap<String, Object> map = new HashMap<>(4);
        map.put("eventName", "mtuChange");
        map.put("id", id);
        map.put("isSuccess", success);
        map.put("newMtu", mtu);
        this.plugin.sendEvent(map);
    }
}
