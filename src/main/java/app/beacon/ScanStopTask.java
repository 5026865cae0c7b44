/*
 * Stops the decryptor's LE scan using the same callback object that started it.
 */
package app.beacon;

class ScanStopTask implements Runnable {
    final BeaconDecryptor controller;

    ScanStopTask(BeaconDecryptor controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        this.controller.adapter.stopLeScan(this.controller.scanCallback);
    }
}
