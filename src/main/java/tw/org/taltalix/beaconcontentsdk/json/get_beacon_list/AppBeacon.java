/*
 * Holds one beacon entry from a beacon-list answer: uuid, major, minor and beacon ID. Minor can
 * only be set, and beaconID has no setter, so only a field-filling reader can give it a value.
 */
package tw.org.taltalix.beaconcontentsdk.json.get_beacon_list;

public class AppBeacon {

    private String uuid;
    private Integer major;
    private Integer minor;
    private String beaconID;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    public String getBeaconID() {
        return beaconID;
    }
}
