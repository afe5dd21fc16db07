// Stand-in for Google Analytics' com.google.android.gms.analytics.ecommerce.Product: keeps the fields it is given.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {
    private final Map<String, String> mFields = new HashMap<String, String>();

    public Product setId(String value) {
        mFields.put("id", value);
        return this;
    }

    public Product setName(String value) {
        mFields.put("nm", value);
        return this;
    }

    /** The fields as hit parameters under the prefix, e.g. "&pr1id". */
    public Map<String, String> build(String prefix) {
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, String> field : mFields.entrySet())
            params.put(prefix + field.getKey(), field.getValue());
        return params;
    }
}
