/*
 * Holds per-device connection state that GattCallback reads and writes from Android's callbacks.
 * connect opens a link only from state 0, resets the retry and connected flags, and posts
 * connectTimeoutTask when given a positive timeout without autoConnect. getCharacteristic finds a
 * characteristic on the current gatt by UUID strings.
 */
package bluetooth.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import java.util.UUID;

public final class GattConnection {

    public final Context context;

    public final Handler handler;

    public BluetoothDevice device;

    public BluetoothGatt gatt;

    public final ConnectionStreamHandler eventChannel;

    public final EventEmitter serviceListener;

    public final EventEmitter signalListener;

    public final EventEmitter mtuListener;

    public final EventEmitter rssiListener;

    // 0:default; 1:connecting; 2:connected
    public short state = 0;

    public int lastRssi = 0;

    public boolean rssiReadEnabled = false;

    public final GattCallback gattCallback;

    /**
     * Becomes true on the first connect and stays true after a drop until connect resets it, so
     * 133 retries happen only before the first connect.
     */
    public boolean connected = false;

    public boolean notifyOnDisconnect = false;

    public short retryCount = 0;

    /**
     * Posted by connect through postDelayed and removed by GattCallback on connect or on a final
     * disconnect.
     */
    public final A.a_2 connectTimeoutTask = new A.a_2(10,this);

    public GattConnection(Context context, Handler handler,BluetoothDevice device,ConnectionStreamHandler eventChannel,EventEmitter signalListener,EventEmitter serviceListener,EventEmitter mtuListener,EventEmitter rssiListener,int lastRssi){
        this.gattCallback = new GattCallback(this);
        this.context = context;
        this.handler = handler;
        this.device = device;
        this.eventChannel = eventChannel;
        this.serviceListener = serviceListener;
        this.signalListener = signalListener;
        this.mtuListener = mtuListener;
        this.rssiListener = rssiListener;
        this.lastRssi = lastRssi;
    }

    public void connect(int timeout, boolean autoConnect){
        // Calls made while connecting or connected are ignored, so a second client is never
        // opened.
        if (this.state == 0) {
            this.retryCount = 0;
            this.state = 1;
            this.connected = false;
            this.notifyOnDisconnect = false;
            this.gatt = this.device.connectGatt(this.context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
            // With autoConnect true, no timeout is posted. timeout is in milliseconds, as
            // postDelayed expects.
            if (timeout > 0 && !autoConnect) {
                this.handler.postDelayed(connectTimeoutTask,timeout);
            }
        }
    }

    public BluetoothGattCharacteristic getCharacteristic(String serviceUuid, String charUuid) {
        // Needs a non-null gatt, and UUID.fromString throws on a malformed string. Returns null if
        // either the service or the characteristic is absent.
        BluetoothGattService service = this.gatt.getService(UUID.fromString(serviceUuid));
        if (service == null) {
            return null;
        }
        return service.getCharacteristic(UUID.fromString(charUuid));
    }
}
