/*
 * One product in a push-message answer: seller, brief and detail descriptions, prices, discount,
 * counts, a photo URL and a validity window. Every field is public and has a plain setter with no
 * checks, so any value, null included, is stored as given. The validity dates are plain strings
 * and are never parsed.
 */
package tw.org.taltalix.beaconcontentsdk.json.push_message;

public class Products {

    public String sellerName;
    public String sellerDescription;
    public String productBriefDescription;
    public String productDetailDescription;
    public String others;
    /**
     * Prices and counts are typed Number so decimal or whole values fit, while discount is kept as
     * a string, not a number.
     */
    public Number originPrice;
    public Number sellPrice;
    public String discount;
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

    public void setProductBriefDescription(String productBriefDescription) {
        this.productBriefDescription = productBriefDescription;
    }

    public void setProductDetailDescription(String productDetailDescription) {
        this.productDetailDescription = productDetailDescription;
    }

    public void setOthers(String others) {
        this.others = others;
    }

    public void setOriginPrice(Number originPrice) {
        this.originPrice = originPrice;
    }

    public void setSellPrice(Number sellPrice) {
        this.sellPrice = sellPrice;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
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
