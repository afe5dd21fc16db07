// Stand-in for Google Analytics' com.google.android.gms.analytics.ecommerce.ProductAction: keeps the action and fields it is given.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";

    private final Map<String, String> mParams = new HashMap<String, String>();

    public ProductAction(String action) {
        mParams.put("&pa", action);
    }

    public ProductAction setTransactionId(String value) {
        mParams.put("&ti", value);
        return this;
    }

    public ProductAction setTransactionRevenue(double value) {
        mParams.put("&tr", Double.toString(value));
        return this;
    }

    /** The action as hit parameters. */
    public Map<String, String> build() {
        return new HashMap<String, String>(mParams);
    }
}
