/*
 * The answer to a beacon-content request: result, method, resource and error text, plus the
 * content, all public fields.
 */
package tw.org.taltalix.beaconcontentsdk.json.push_message;

public class Push_message {

    public String error_msg;
    public String method;
    public String resource;
    public String result;
    public Result_content result_content;

    public String getResource() {
        return resource;
    }
}
