/*
 * Watches LE advertisements for one whose 16-byte block at a located offset equals the decryptor's
 * hash, then combines that advertisement's major and minor bytes with the stored firstBytes and
 * secondBytes to compute a new major and minor through deriveKey and generateCode. The result goes
 * to the listener once, since finished blocks any later match.
 */
package app.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

class KeyMatchScanCallback implements BluetoothAdapter.LeScanCallback {
    final BeaconDecryptor controller;

    KeyMatchScanCallback(BeaconDecryptor controller) {
        this.controller = controller;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

        int s = 0;
        boolean status = false;
        // The two-byte marker is searched for with i from 2 to 5, and the found i becomes s, the
        // anchor for every later offset.
        for (int i = 2; i <= 5 && i + 3 < scanRecord.length; i++) {
            if ((scanRecord[i + 2] & 0xFF) == 0x02 && (scanRecord[i + 3] & 0xFF) == 0x15) {
                s = i;
                status = true;
                break;
            }
        }

        // Needs 24 bytes from s: hash at s+4..s+19, major at s+20..21, minor at s+22..23; with s =
        // 5 the record must be at least 29 bytes.
        if (status && s + 24 <= scanRecord.length) {
            byte[] hash = new byte[16];
            System.arraycopy(scanRecord, s + 4, hash, 0, 16);

            if (Arrays.equals(this.controller.hash, hash) && !this.controller.finished) {

                byte[] majorBytes = new byte[]{
                        scanRecord[s + 20],
                        scanRecord[s + 21]
                };

                byte[] minorBytes = new byte[]{
                        scanRecord[s + 22],
                        scanRecord[s + 23]
                };

                // A match counts only when the first major byte equals firstBytes[0].
                if (this.controller.firstBytes[0] == majorBytes[0]) {
                    byte[] keyBytes = new byte[]{
                            majorBytes[1],
                            this.controller.firstBytes[1]
                    };

                    byte[] codeBytes = new byte[]{
                            minorBytes[0],
                            minorBytes[1],
                            this.controller.secondBytes[0],
                            this.controller.secondBytes[1]
                    };



                    byte[] numbers = controller.generateCode(codeBytes, controller.deriveKey(keyBytes));
                    // Big-endian: numbers starting {0x01, 0x02} give major 0x0102 = 258.
                    int major = (numbers[0] & 0xff) << 8;
                    major += (numbers[1] & 0xff);

                    int minor = (numbers[2] & 0xff) << 8;
                    minor += (numbers[3] & 0xff);
                    controller.listener.onSuccess(major, minor);
                    controller.finished = true;
                }
            }
        }
    }
}
