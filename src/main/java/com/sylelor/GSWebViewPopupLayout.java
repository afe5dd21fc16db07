/*
 * A full-size web view with JavaScript enabled, with a Close button over it at the top right.
 * Callers either load a URL or hand the web view to a window-open transport, and each call sets
 * the close listener again. onResume and onPause pass the host's lifecycle on to the web view.
 */
package com.sylelor;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * A popup over the purchase page: one web view and a close button. The button, and the page
 * closing its window, call the listener given with the page.
 */
public class GSWebViewPopupLayout extends FrameLayout
{
	private WebView mWebView;
	private Button mCloseButton;

	public GSWebViewPopupLayout(Context context)
	{
		super(context);
		mWebView = new WebView(context);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this web view instead of opening a
		// browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onCloseWindow(WebView window)
			{
				// Sends a page's window.close to the same listener as the button. mCloseButton is
				// assigned after this client is set, but before any page can load.
				mCloseButton.performClick();
			}
		});
		addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mCloseButton = new Button(context);
		mCloseButton.setText("Close");
		addView(mCloseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	public void setWebViewURL(String url, View.OnClickListener closeListener)
	{
		mCloseButton.setOnClickListener(closeListener);
		mWebView.loadUrl(url);
	}

	public void setWebViewTransport(WebView.WebViewTransport transport, View.OnClickListener closeListener)
	{
		mCloseButton.setOnClickListener(closeListener);
		transport.setWebView(mWebView);
	}

	public void onResume()
	{
		mWebView.onResume();
	}

	public void onPause()
	{
		mWebView.onPause();
	}
}
