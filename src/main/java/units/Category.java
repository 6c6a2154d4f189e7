/*
 * A plain holder for one content category: a name, two purchase strings, a SKU, and an item count
 * that CategoryThumbAdapter shows beside the name.
 */
package units;

public class Category {
    private String mName;
    private String mPurchased;
    private String mSku;
    private String mPurchasedByUpgrade;
    private boolean bought = false;
    /**
     * Public and mutable. The adapter shows it in parentheses after the label, so it must be set
     * before the list is drawn.
     */
    public int count = 0;

    public Category(String name, String purchased, String sku, String pPurchasedByUpgrade) {
        mName = name;
        mPurchased = purchased;
        mSku = sku;
        mPurchasedByUpgrade = pPurchasedByUpgrade;
    }

    public String getName() {
        return mName;
    }

    public String getPurchased() {
        return mPurchased;
    }

    public String getPurchasedByUpgrade() {
        return mPurchasedByUpgrade;
    }

    public String getSku() {
        return mSku;
    }

    public void setBought(boolean bought) {
        this.bought = bought;
    }
}
