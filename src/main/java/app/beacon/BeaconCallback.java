/*
 * Empty default handlers for connection, attribute read and write, and discovery events, so a
 * subclass overrides only those it needs.
 */
package app.beacon;

import java.util.HashMap;

public abstract class BeaconCallback {
    public void onConnectionFailure(){

    }
    public void onConnectionSuccess(){

    }

    public void onGetManagedAttributes(HashMap<BeaconDevice.BeaconAttribute, String> result){

    }
    public void onSetManagedAttribute(){

    }
    public void onDiscoveryBeacon(BeaconDevice beacon){

    }
}
