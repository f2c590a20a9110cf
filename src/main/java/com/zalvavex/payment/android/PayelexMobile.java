/*
 * Shows the plain payment channel page in a full-screen WebView and lets the page's script drive
 * the activity. onCreate stores the phone number before building the URL so that it goes into the
 * query. It also sends the device log on a worker thread. The page calls the android bridge with
 * callback to start a three-attempt order check, or with back to close the activity.
 */
package com.zalvavex.payment.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class PayelexMobile extends Activity {	

	private final Handler handler = new Handler();			
	final Activity context = this;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is called further down.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		Payelex.setPhone(this);
		WebView webView = new WebView(this);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(Payelex.paymentURL());		
		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));	
		ll.addView(webView);
		setContentView(ll);		
		webView.addJavascriptInterface(new AndroidBridge(), "android");
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// WebView reports progress from 0 to 100, while the activity progress bar runs
				// from 0 to 10000, so 45 percent becomes 4500.
				context.setProgress(progress * 100);
			}
		});
		// Keeps the log post off the UI thread.
		new Thread(new Runnable() {			
			@Override
			public void run() {
				Payelex.sendLog(context);
			}
		}).start();
	}

	private class AndroidBridge {
		@JavascriptInterface
		public void call(final String arg) {
			// Bridge methods arrive on a WebView thread. Posting to the handler, which was created
			// with the activity, runs the action on the UI thread where finish belongs.
			handler.post(new Runnable() {
				public void run() {
					if (arg==null) return;
					// check the status	
					if(arg.equals("callback")){
						Payelex.beginCheck(3,0);
					}else if (arg.equals("back")){
						finish();
					}
				}
			});
		}
	}

}
