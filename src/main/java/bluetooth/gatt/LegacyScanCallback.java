/*
 * Parses legacy LE advertisement bytes itself, since LeScanCallback hands over only the raw
 * record. It walks the length-type-data fields into a UUID list, a manufacturer SparseArray and a
 * name. Those are packed into an A1.e and unpacked again into an array, a HashMap and a string for
 * notifyScanResult. A malformed record still produces a scan result, only without parsed fields.
 * In scan-to-connect mode nothing is parsed at all.
 */
package bluetooth.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Registered as the LeScanCallback in legacy mode; each call handles one advertisement from one
 * device.
 */
public final class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {

    public final BluetoothPlugin plugin;

    public LegacyScanCallback(BluetoothPlugin plugin){
        this.plugin = plugin;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecordBytes) {
        // With connectByScan set, the record is not parsed and the device goes straight to
        // connectScannedDevice.
        if (!this.plugin.connectByScan) {
            HashMap<Integer, byte[]> manufacturerData = null;
            A1.e scanRecord;
            // A null record skips parsing entirely and reports null UUIDs, manufacturer data and
            // name.
            if (scanRecordBytes == null) {
                scanRecord = null;
            } else {
                ArrayList<ParcelUuid> serviceUuids = new ArrayList<>();
                // Keyed by manufacturer id; it is copied into a HashMap below before reporting.
                SparseArray<byte[]> manufacturerSpecificData = new SparseArray<>();
                int currentPos = 0;
                String deviceName = null;
                // Any out-of-range read from a malformed record throws and is caught below, for
                // example a length that runs past the array end.
                try {
                    int dataLength;
                    int dataStart;
                    // Advertising data is a sequence of length, type, data fields
                    for (; currentPos < scanRecordBytes.length; currentPos = dataStart + dataLength) {
                        // length counts the type byte plus the data, so the data is length - 1
                        // bytes starting two bytes in. A zero length ends parsing. Example: 05 09
                        // 'a' 'b' 'c' 'd' gives type 9, 4 data bytes, and the next field 6 bytes
                        // on.
                        int length = scanRecordBytes[currentPos] & 0xff;
                        if (length == 0) {
                            break;
                        }
                        dataLength = length - 1;
                        dataStart = currentPos + 2;
                        int fieldType = scanRecordBytes[currentPos + 1] & 0xff;
                        if (fieldType != 255) {
                            switch (fieldType) {
                                // Types 2 to 7 list 16-bit, 32-bit and 128-bit service UUIDs, each
                                // little-endian; the short forms extend the Bluetooth base UUID.
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7: {
                                    // Example: types 2 and 3 read 2-byte UUIDs, 4 and 5 read
                                    // 4-byte ones, 6 and 7 read 16-byte ones; a trailing remainder
                                    // shorter than one UUID is skipped.
                                    int uuidLength = fieldType < 4 ? 2 : fieldType < 6 ? 4 : 16;
                                    // The buffer is limited to this field's data, so the reads
                                    // below never run into the next field; wrap throws if the
                                    // field goes past the array end.
                                    ByteBuffer uuidBytes = ByteBuffer.wrap(scanRecordBytes, dataStart, dataLength).order(ByteOrder.LITTLE_ENDIAN);
                                    while (uuidBytes.remaining() >= uuidLength) {
                                        if (uuidLength == 16) {
                                            // The 16 bytes are little-endian, so the first long
                                            // read is the least significant half and the second is
                                            // the most significant.
                                            long leastSignificant = uuidBytes.getLong();
                                            serviceUuids.add(new ParcelUuid(new UUID(uuidBytes.getLong(), leastSignificant)));
                                        } else {
                                            // The mask keeps the short UUID unsigned; example:
                                            // bytes 0D 18 read as 0x180D.
                                            long shortUuid = uuidLength == 2 ? uuidBytes.getShort() & 0xffffL : uuidBytes.getInt() & 0xffffffffL;
                                            // The short value lands in bits 32 to 63 of the high
                                            // half, so 0x180D becomes
                                            // 0000180d-0000-1000-8000-00805f9b34fb.
                                            serviceUuids.add(new ParcelUuid(new UUID((shortUuid << 32) | 0x1000L, 0x800000805F9B34FBL)));
                                        }
                                    }
                                    break;
                                }
                                // Types 8 and 9 are the shortened and complete local name. A later
                                // one overwrites an earlier one, and the bytes are decoded with
                                // the platform default charset.
                                case 8:
                                case 9: {
                                    // A name field of length 1 yields an empty string, which still
                                    // replaces any earlier name.
                                    byte[] nameBytes = new byte[dataLength];
                                    System.arraycopy(scanRecordBytes, dataStart, nameBytes, 0, dataLength);
                                    deviceName = new String(nameBytes);
                                    break;
                                }
                                case 10: {
                                    byte txPowerLevel = scanRecordBytes[dataStart];
                                    break;
                                }
                                // Other types, such as flags, are skipped by the loop step alone.
                                default:
                                    break;
                            }
                        } else {
                            // Manufacturer specific data: 16-bit little-endian id, then payload
                            int manufacturerId = ((scanRecordBytes[currentPos + 3] & 0xff) << 8) + (0xff & scanRecordBytes[dataStart]);
                            // Example: 05 FF 34 12 AA BB gives id 0x1234 and payload AA BB, which
                            // is length - 3 bytes after the 4-byte header. The loop step uses
                            // dataStart from before this jump, so the next field is still 6 bytes
                            // on. A repeated id replaces the earlier payload.
                            currentPos += 4;
                            // A field of length 1 or 2 makes this size negative, so the allocation
                            // throws and the whole record falls back to the empty one.
                            length -= 3;
                            byte[] manufacturerBytes = new byte[length];
                            System.arraycopy(scanRecordBytes, currentPos, manufacturerBytes, 0, length);
                            manufacturerSpecificData.put(manufacturerId, manufacturerBytes);
                        }
                    }
                    // An empty list becomes null, so the event carries null serviceUuids rather
                    // than an empty list.
                    ArrayList<ParcelUuid> uuidList = serviceUuids.isEmpty() ? null : serviceUuids;
                    // The manufacturer SparseArray is passed even when empty; that case is turned
                    // into null below.
                    scanRecord = new A1.e(uuidList, manufacturerSpecificData, deviceName, 18);
                } catch (Exception e) {
                    Log.e("MyScanRecord", "unable to parse scan record: " + Arrays.toString(scanRecordBytes));
                    scanRecord = new A1.e(null, null, null, 18);
                }
            }
            // A record from the catch branch gives null here, the same as a missing record.
            List serviceUuidList = scanRecord == null ? null : (List) scanRecord.U;
            ParcelUuid[] uuids;
            if (serviceUuidList != null) {
                // The array is sized to the list, so toArray fills it instead of allocating a new
                // one.
                uuids = new ParcelUuid[serviceUuidList.size()];
                serviceUuidList.toArray(uuids);
            } else {
                uuids = null;
            }
            SparseArray manufacturerArray = scanRecord == null ? null : (SparseArray) scanRecord.V_3;
            // manufacturerData stays null, not empty, when no entries were found.
            if (manufacturerArray != null && manufacturerArray.size() > 0) {
                manufacturerData = new HashMap<>(manufacturerArray.size());
                int count = manufacturerArray.size();
                for (int index = 0; index < count; index++) {
                    // keyAt and valueAt walk the SparseArray in ascending id order, and each id
                    // becomes an Integer key.
                    manufacturerData.put(manufacturerArray.keyAt(index), (byte[]) manufacturerArray.valueAt(index));
                }
            }
            String deviceName = scanRecord == null ? null : (String) scanRecord.W;
            // The raw bytes are passed on even when parsing failed.
            this.plugin.notifyScanResult(device, rssi, scanRecordBytes, uuids, deviceName, manufacturerData);

        } else {
            // connectScannedDevice ignores every address except connectDeviceId, so the scan keeps
            // running until that device shows up.
            this.plugin.connectScannedDevice(device);
        }
    }
}
