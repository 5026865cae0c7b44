/*
 * Rebuilds a BeaconDevice from a Parcel by handing the parcel to the BeaconDevice(Parcel)
 * constructor, and makes typed BeaconDevice arrays of the requested size.
 */
package app.beacon;

import android.os.Parcel;
import android.os.Parcelable;

class BeaconCreator implements Parcelable.Creator<BeaconDevice> {

    @Override
    public BeaconDevice createFromParcel(Parcel in) {
        return new BeaconDevice(in);
    }

    @Override
    public BeaconDevice[] newArray(int size) {
        return new BeaconDevice[size];
    }
}
