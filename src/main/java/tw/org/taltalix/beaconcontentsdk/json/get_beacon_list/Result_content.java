/*
 * Wraps the list of AppBeacon entries carried in a beacon-list answer.
 */
package tw.org.taltalix.beaconcontentsdk.json.get_beacon_list;

import java.util.List;

public class Result_content {

    private List<AppBeacon> listBeacons;

    public List<AppBeacon> getListBeacons() {
        return listBeacons;
    }
}
