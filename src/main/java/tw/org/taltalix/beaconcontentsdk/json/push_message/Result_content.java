/*
 * The content part of a push message: its type plus product and coupon lists.
 */
package tw.org.taltalix.beaconcontentsdk.json.push_message;

import java.util.List;

public class Result_content {

    public String contentType;
    public List<Products> products;
    public List<Coupons> coupons;
}
