package net.obretro.api.model;

/**
 * What the TV screen shows about a package: whether it is bought or can be bought, its price
 * and description.
 */
public class TvPackageStatus {

    /**
     * A plain holder filled through setters. Until set, the texts are null and both flags are
     * false. id has a setter but no getter.
     */
    private int id;
    private String price;
    private String description;
    private boolean canPurchase;
    private boolean purchased;

    public void setId(int id) {
        this.id = id;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean canPurchase() {
        return canPurchase;
    }

    public void setCanPurchase(boolean canPurchase) {
        this.canPurchase = canPurchase;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }
}
