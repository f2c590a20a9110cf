/*
 * Opens the mall purchase page for one product, taken from intent extras, in a full-screen
 * WebView. onCreate finishes at once if any extra is missing or invalid. Otherwise it stores the
 * phone number, builds the mall URL and sends the device log on a worker thread. A WebViewClient
 * shows a loading dialog for each page. When a checkout confirmation page loads, it swaps in the
 * status page and schedules a delayed order check. Two script bridges let the page close the
 * activity or start a check, and every onStop schedules another delayed check.
 */
package com.zalvavex.payment.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.zalvavex.payment.GlobalConstants;

public class PayelexMobileMall extends Activity {

	private final Handler handler = new Handler();
	final Activity context = this;
	//google checkout urls
	private final String googlecheckstart="checkout.google.com";
	private final String googlesandstart="sandbox.google.com";
	private final String googleurl="https://sandbox.google.com/checkout/confirmation?";	
	private final String googleurlonline="https://checkout.google.com/m/confirmation?";
	private final String successurl="http://pay.vendor.example/payelex/api/mobile/status.php?status=success&request_only_locale=en";
	private boolean needCheck = false;
	private ProgressDialog progress;
	WebView webView=null;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog is created before validation, so onStop can dismiss it even when onCreate
		// finishes early.
		progress = new ProgressDialog(this);
		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    progress.setMessage("Loading...");
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// vamount defaults to 1 when the extra is absent. The string extras have no default, so
		// any missing one fails the check below.
		int vamount = getIntent().getIntExtra("vamount", 1);
		String description = getIntent().getStringExtra("description");
		String gross = getIntent().getStringExtra("gross");
		String currency = getIntent().getStringExtra("currency");
		String productId = getIntent().getStringExtra("productId");

		// An explicit vamount of 0 or less also rejects the request: vamount=0 logs the values and
		// finishes without creating the WebView.
		if(vamount<=0 || description==null || gross==null || currency==null|| productId==null){
			Log.e(GlobalConstants.PAYELEX_TAG,"params error: [vamount="+vamount+","
				+"description="+description
				+",gross="+gross
				+",currency="+currency
				+",productId="+productId+"]");			
			finish();
			return;
		}		

		Payelex.setPhone(this);
		webView = new WebView(this);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));		
		webView.getSettings().setJavaScriptEnabled(true);		
		webView.setVerticalScrollBarEnabled(false);
		
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progress.show();
				// Reset for each page, then set only when the URL contains one of the checkout
				// host strings.
				needCheck = false;
				if(url.contains(googlecheckstart) || url.contains(googlesandstart)){
					needCheck = true;
				}
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				progress.hide();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				progress.hide();
				// Uses a substring match, so a confirmation URL with any query after the prefix
				// qualifies. The status page then replaces the current page, and a three-attempt
				// check starts after 30000 ms.
				if(url.contains(googleurl) || url.contains(googleurlonline)){
					view.loadUrl(successurl);
					needCheck = false;
					Payelex.beginCheck(3,30000);
				}
				super.onPageFinished(view, url);
			}
		});
		
		webView.loadUrl(Payelex.mallUrl(productId,description,gross,currency,vamount));		
		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));	
		ll.addView(webView);
		setContentView(ll);			
		webView.addJavascriptInterface(new AndroidBridge(), "android");
		// Second script bridge, named mokredit, whose close method calls finish directly.
		webView.addJavascriptInterface(new MokreditJS(), "mokredit");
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

	private class MokreditJS {						        	
		@JavascriptInterface
		public void close() {
			finish();
		}
	}

	/**
	 * The back key closes the whole activity rather than stepping back through the WebView's page
	 * history.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		Log.i(GlobalConstants.PAYELEX_TAG,"Payment onKeyDown "+keyCode);								
			if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i(GlobalConstants.PAYELEX_TAG,"Payment finish");
			finish();
			return true;
		}			
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		// Dismissing here releases the dialog's window before the activity stops.
		if(progress!=null){
			progress.dismiss();
		}
		if(webView!=null){
			needCheck=true;
		}
		// Runs on every stop, including after an early finish with bad extras and when the user
		// simply leaves the app. Each time, a check starts at least 30 seconds later.
		Payelex.beginCheck(3,30000);
		Log.i(GlobalConstants.PAYELEX_TAG,"Payment onStop");
		super.onStop();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {		
		Log.i(GlobalConstants.PAYELEX_TAG,"Payment onDestroy");
		// webView stays null when onCreate returned early.
		if(webView!=null){
			webView.destroy();
		}
		super.onDestroy();		
	}
}
