// Stand-in for the in-app billing helper's product details from Google Play: the title (as the
// store gives it, "Name (App name)") and the price of one SKU.
package com.obnelix.topofmind.billing;

public class SkuDetails {

    private final String title;
    private final String price;

    SkuDetails(String title, String price) {
        this.title = title;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    // The price as the store shows it, e.g. "$1.99"
    public String getPriceText() {
        return price;
    }

    // The price to parse, e.g. "$1.99"
    public String getRawPrice() {
        return price;
    }
}
