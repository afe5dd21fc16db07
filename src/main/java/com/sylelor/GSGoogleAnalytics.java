/*
 * Sends screen views to Google Analytics, attaching any product and purchase action set since the
 * previous screen view. Both are held in static fields and cleared on each send, so each is
 * reported at most once.
 */
package com.sylelor;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

/**
 * Google Analytics reports. The product and purchase set by the purchase page go out with the
 * next screen view.
 */
public class GSGoogleAnalytics
{
	private static final String TRACKING_ID = "UA-00000000-1"; // placeholder

	private static Tracker sTracker = null;
	private static Product sProduct = null;
	private static ProductAction sProductAction = null;

	public static void setProduct_(String id, String name)
	{
		sProduct = new Product().setId(id).setName(name);
	}

	public static void setProductAction_(String id, double price)
	{
		sProductAction = new ProductAction(ProductAction.ACTION_PURCHASE).setTransactionId(id).setTransactionRevenue(price);
	}

	public static void googleAnalyticLogScreen_(String screen)
	{
		// The tracker is made on first use from the shared game activity's application context, so
		// that activity's onCreate must already have run.
		if (sTracker == null)
			sTracker = GoogleAnalytics.getInstance(GSGameInstance.getSharedInstance().getApplicationContext()).newTracker(TRACKING_ID);

		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
		if (sProduct != null)
			builder.addProduct(sProduct);
		if (sProductAction != null)
			builder.setProductAction(sProductAction);
		// Both are cleared whether or not they were set, so a later screen view does not repeat
		// the purchase.
		sProduct = null;
		sProductAction = null;

		sTracker.setScreenName(screen);
		sTracker.send(builder.build());
	}
}
