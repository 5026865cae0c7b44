/*
 * One coupon in a push-message answer: seller, brief and detail descriptions, remaining counts, a
 * photo URL and a validity window. Every field is public and has a plain setter, so callers such
 * as HostExample read couponBriefDescription directly. The two dates are plain strings and are
 * never parsed here.
 */
package tw.org.taltalix.beaconcontentsdk.json.push_message;

public class Coupons {

    public String sellerName;
    public String sellerDescription;
    public String couponBriefDescription;
    public String couponDetailDescription;
    public String others;
    /**
     * Number rather than int, so a whole or decimal value can be held as received, and null when
     * absent.
     */
    public Number quantity;
    public Number surplus;
    public String photoUrl;
    public String validStartDate;
    public String validEndDate;

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public void setSellerDescription(String sellerDescription) {
        this.sellerDescription = sellerDescription;
    }

    public void setCouponBriefDescription(String couponBriefDescription) {
        this.couponBriefDescription = couponBriefDescription;
    }

    public void setCouponDetailDescription(String couponDetailDescription) {
        this.couponDetailDescription = couponDetailDescription;
    }

    public void setOthers(String others) {
        this.others = others;
    }

    public void setQuantity(Number quantity) {
        this.quantity = quantity;
    }

    public void setSurplus(Number surplus) {
        this.surplus = surplus;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setValidStartDate(String validStartDate) {
        this.validStartDate = validStartDate;
    }

    public void setValidEndDate(String validEndDate) {
        this.validEndDate = validEndDate;
    }
}
