/*
 * Second step of the reconnect sequence: run after the adapter was disabled, it turns Bluetooth
 * back on and schedules a ReconnectTask on the given timer 3000 ms later.
 */
package app.beacon;

import android.bluetooth.BluetoothAdapter;

import java.util.Timer;
import java.util.TimerTask;

class AdapterRestartTask extends TimerTask {
    final BeaconGattCallback callback;
    final BluetoothAdapter adapter;
    final Timer timer;

    AdapterRestartTask(BeaconGattCallback callback, BluetoothAdapter adapter, Timer timer) {
        this.callback = callback;
        this.adapter = adapter;
        this.timer = timer;
    }

    @Override
    public void run() {
        adapter.enable();

        timer.schedule(new ReconnectTask(this), 3000);
    }
}
