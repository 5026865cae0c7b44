/*
 * The top of a beacon-list answer: a result string, an error message and the Result_content
 * carrying the beacons, all read-only through getters.
 */
package tw.org.taltalix.beaconcontentsdk.json.get_beacon_list;

public class Beacon_list {

    private String result;
    private String error_msg;
    private Result_content result_content;

    public String getResult() {
        return result;
    }

    public String getError_msg() {
        return error_msg;
    }

    public Result_content getResult_content() {
        return result_content;
    }
}
