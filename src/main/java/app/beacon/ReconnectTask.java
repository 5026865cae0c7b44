/*
 * Runs on the timer thread after the adapter is re-enabled, replacing the connection's gatt with a
 * fresh connectGatt that reuses gattCallback.
 */
package app.beacon;

import java.util.TimerTask;

class ReconnectTask extends TimerTask {
    final AdapterRestartTask task;

    ReconnectTask(AdapterRestartTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.callback.connection.gatt = this.task.callback.connection.device.connectGatt(this.task.callback.connection.context, false, this.task.callback.connection.gattCallback);
    }
}
