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
        for (int i = 2; i <= 5 && i + 3 < scanRecord.length; i++) {
            if ((scanRecord[i + 2] & 0xFF) == 0x02 && (scanRecord[i + 3] & 0xFF) == 0x15) {
                s = i;
                status = true;
                break;
            }
        }

        if (status && s + 24 <= scanRecord.length) {
            byte[] hash = new byte[16];
            System.arraycopy(scanRecord, s + 4, hash, 0, 16);

            if (Arrays.equals(this.controller.hash, hash) && !this.controller.finished) {

                byte[] f = new byte[]{
                        scanRecord[s + 20],
                        scanRecord[s + 21]
                };

                byte[] lo = new byte[]{
                        scanRecord[s + 22],
                        scanRecord[s + 23]
                };

                if (this.controller.firstBytes[0] == f[0]) {
                    byte[] tmp1 = new byte[]{
                            f[1],
                            this.controller.firstBytes[1]
                    };

                    byte[] tmp2 = new byte[]{
                            lo[0],
                            lo[1],
                            this.controller.secondBytes[0],
                            this.controller.secondBytes[1]
                    };



                    byte[] numbers = controller.generateCode(tmp2, controller.deriveKey(tmp1));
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
