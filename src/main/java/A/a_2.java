/*
 * Gives up a GattConnection's connect attempt. It detaches the gatt handle from the connection
 * before shutting it, resets the state, and reports the timeout for the device address.
 */
package A;

import android.bluetooth.BluetoothGatt;

import bluetooth.gatt.GattConnection;

/**
 * The connect timeout of a GattConnection: connect() posts it and GattCallback removes it once
 * the link is up. When it runs, the attempt is given up and connectTimeout is reported.
 */
public final class a_2 implements Runnable {

    public final GattConnection connection;

    /**
     * kind names the task; GattConnection passes 10 for its connect timeout.
     */
    public a_2(int kind, GattConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        BluetoothGatt gatt = connection.gatt;
        // Cleared first, so that a disconnect callback finds no gatt to close again.
        connection.gatt = null;
        if (gatt != null) {
            // disconnect comes before close, because a closed BluetoothGatt can no longer be used.
            gatt.disconnect();
            gatt.close();
        }
        // State 0 is set before the timeout report goes out.
        connection.state = 0;
        connection.eventChannel.notifyConnectTimeout(connection.device.getAddress());
    }
}
