// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders: builds a screen view's hit parameters.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen views with products and an action only; the SDK's builders also set custom dimensions and
 * metrics.
 */
public class HitBuilders {
    public static class ScreenViewBuilder {
        private final Map<String, String> mParams = new HashMap<String, String>();
        private int mProducts = 0;

        public ScreenViewBuilder() {
            mParams.put("&t", "screenview");
        }

        public ScreenViewBuilder addProduct(Product product) {
            mParams.putAll(product.build("&pr" + (++mProducts)));
            return this;
        }

        public ScreenViewBuilder setProductAction(ProductAction action) {
            mParams.putAll(action.build());
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }
}
