/*
 * Device helpers that read the platform directly and keep no state. They look up the Wi-Fi
 * hardware address from the network interfaces, classify the screen size from the current
 * configuration, and set a view's layer type.
 */
package com.godgame.ToolBox;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import java.net.NetworkInterface;
import java.util.Collections;

public class CodeUtility {

    /** The hardware address of the Wi-Fi interface (wlan0) as aa:bb:cc:dd:ee:ff, or null. */
    public static String getWifiMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0 is read; any other interface gives a null address
                // and is skipped, so the loop ends at the first wlan0 that reports a non-empty
                // address.
                byte[] mac = nif.getName().equalsIgnoreCase("wlan0") ? nif.getHardwareAddress() : null;
                if (mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // Each byte becomes two lower-case hex digits, and every byte but the
                        // first gets a colon before it; for example, bytes 0xA4 and 0x5E give
                        // "a4:5e".
                        sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                    }
                    return sb.toString();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** A large or extra-large screen. */
    public static boolean isPad(Context context) {
        // The mask keeps only the size bits of screenLayout. LARGE and XLARGE are the values at or
        // above LARGE, so small and normal screens give false.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void setViewLayerTypeHardwareAccelerated(View view, boolean accelerated) {
        view.setLayerType(accelerated ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }
}
