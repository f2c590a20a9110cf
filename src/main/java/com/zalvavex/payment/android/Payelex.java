/*
 * Static client for the payment server that shares the app id, user id, phone, callback and
 * sandbox flag across activities and background threads. init stores these values and starts a
 * first check. The activities call setPhone, then paymentURL or mallUrl to load the payment page,
 * and run sendLog on a worker thread. Checks go through beginCheck, which starts a new thread that
 * calls the synchronized check. check polls for one order, passes it to the matching CallbackGame
 * method, confirms it with finishOrder and, if the server answers, polls again for the next order.
 * isTest selects the sandbox page URLs and server host name.
 */
package com.zalvavex.payment.android;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalvavex.payment.GlobalConstants;
import com.zalvavex.payment.model.Order;
import com.zalvavex.payment.utils.HttpUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Payelex {
	private static final String PAYMENT_LOG_URL="http://pay.vendor.example/payelex/api/mobile/log.php";

	private static final String PAYMENT_URL_BASE="http://pay.vendor.example/payelex/api/mobile/list_channels.php";
	private static final String PAYMENT_TEST_URL_BASE="http://pay.vendor.example/payelex/api/mobile/list_channels_sandbox.php";

	private static final String PAYMENT_MALL_URL_BASE="http://pay.vendor.example/payelex/api/mobile/list_channels_mall.php";
	private static final String PAYMENT_TEST_MALL_URL_BASE="http://pay.vendor.example/payelex/api/mobile/list_channels_mall_sandbox.php";

	private static final String FINISH_ORDER="";
	private static final String CHECK_URL_BASE="http://pay.vendor.example/payelex/api/mobile/check_trans.php";

	private Payelex(){}

	private static String appId=null;
	private static String uid=null;
	private static String phone=null;
	private static CallbackGame callbackGame=null;
	/**
	 * Starts true, so any URL or check built before init uses the sandbox endpoints and host.
	 */
	private static boolean isTest = true;

	/**
	 * Init the API. This method MUST be called before any calling from the {@link CallbackGame}.
	 * @param appId application Id
	 * @param uid user Id (on game server side)
	 * @param callbackGame {@link CallbackGame} instance
	 * @param isTest whether it is test environment 
	 */
	public static void init(String appId, String uid, CallbackGame callbackGame, boolean isTest){
		Payelex.appId = appId;
		Payelex.uid = uid;
		Payelex.callbackGame = callbackGame;
		Payelex.isTest = isTest;
		// Asks for a single attempt with no start delay, although check itself still waits 2
		// seconds before posting.
		beginCheck(1,0);
	}

	/**
	 * !DO NOT CALL THIS! This method is used internally.
	 * @param context the context
	 */
	protected static void sendLog(Context context){
		// Does nothing until init has stored all three values.
		if(appId==null
			||uid==null
			||callbackGame==null){
			return;
		}
		
		JSONObject jo = new JSONObject();
		TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		try{						
			jo.put("appId", appId);
			jo.put("line1Number", tMgr.getLine1Number());
			jo.put("simOperator", tMgr.getSimOperator());
			jo.put("simOperatorName", tMgr.getSimOperatorName());
			jo.put("simCountryIso", tMgr.getSimCountryIso());
			jo.put("networkType", tMgr.getNetworkType());
			jo.put("phoneType", tMgr.getPhoneType());			
			jo.put("deviceSoftwareVersion", tMgr.getDeviceSoftwareVersion());

			// The whole device record goes to the server as one JSON string in the single form
			// field params, and the value 5 is passed through to HttpUtils.
			Map<String,String> params = new HashMap<String, String>();
			params.put("params", jo.toString());
			HttpUtils.postRequest(PAYMENT_LOG_URL, params, 5);
		}catch(JSONException e){
			// Only errors from building the JSON are caught here, and the post is not retried.
			Log.e(GlobalConstants.PAYELEX_TAG,"send log failed");				
		}
	}
	
	/**
	 * Builds the mall page URL from the purchase fields plus the stored app id, uid and phone.
	 * phone is whatever setPhone last stored, so callers run setPhone first. vamount is sent as
	 * decimal text, so 50 becomes "50".
	 */
	protected static String mallUrl(String productId, String description, String amount, String currency, int vamount) {
		Map<String,String> params = new HashMap<String,String>();
		params.put("app_id", appId);
		params.put("uid", uid);
		params.put("product_id",productId);
		params.put("vamount",Integer.toString(vamount));
		params.put("description",description);
		params.put("amount",amount);
		params.put("currency",currency);
		params.put("phone", phone);
		params.put("type", "mobile");

		if(isTest){
			return HttpUtils.buildUrl(PAYMENT_TEST_MALL_URL_BASE, params, "UTF-8");
		}

		return HttpUtils.buildUrl(PAYMENT_MALL_URL_BASE, params, "UTF-8");
	}

	/**
	 * Builds the same query as mallUrl without the product fields, against the plain or sandbox
	 * channel list.
	 */
	protected static String paymentURL(){
		Map<String,String> params = new HashMap<String,String>();
		params.put("app_id", appId);
		params.put("uid", uid);
		params.put("phone", phone);
		params.put("type", "mobile");

		if(isTest){
			return HttpUtils.buildUrl(PAYMENT_TEST_URL_BASE, params, "UTF-8");
		}

		return HttpUtils.buildUrl(PAYMENT_URL_BASE, params, "UTF-8");
	}

	/**
	 * check the transactions for config_check_times,<br/> 
	 * the default config_check_times is 1
	 */
	public static void check(){
		check(1);
	}

	/**
	 * !DO NOT CALL THIS! This method is used internally.
	 * @param num config_check_times
	 */
	protected static synchronized void check(int num){	
		// Counts outside 0..3 fall back to 1. A count of 0 is kept, but the do-while still makes
		// one attempt, so 0 and 1 behave the same.
		if(num<0 || num>3){
			num  = 1;
		}
		Log.d(GlobalConstants.PAYELEX_TAG,"check transaction started");
		Map<String,String> params = new HashMap<String,String>();

		params.put("mod", "appspot_proxy");
		params.put("servlet", "order");
		params.put("host", "payelex");
		// A HashMap put replaces the earlier value, so in test mode host ends up as the sandbox
		// name.
		if(isTest){
			params.put("host", "payelex-sandbox");
		}
		params.put("app_id", appId);
		params.put("uid", uid);
		String res = null;
		int count =0;
		// Sleeps 2^count seconds before every attempt. With num 3 and empty replies it waits 2, 4
		// and then 8 seconds around three posts. An interrupted sleep is only logged, and the post
		// still goes ahead.
		do{
			count++;			
			try {
				if(count>0){
					Thread.sleep(Math.round(Math.pow(2, count))*1000);
				}
			} catch (InterruptedException e) {
				Log.d(GlobalConstants.PAYELEX_TAG,"thread sleep interrupted");
			}			
			res = HttpUtils.postRequest(CHECK_URL_BASE, params, 10);			
			Log.d(GlobalConstants.PAYELEX_TAG,"check transaction returns:"+res);
		}while((res==null||res.length()<=0) && count<num);

		// If the reply is still null or empty after the last attempt, the check ends quietly and
		// no callback runs.
		if(res==null||res.length()<=0){
			return ;
		}

		try{
			// Every field read with get* is required. A missing key or a non-numeric value raises
			// JSONException, which is logged below and ends the check with no callback.
			// description and product_id are optional.
			JSONObject jo = new JSONObject(res);
			Order order = new Order();
			order.setTransId(jo.getString("trans_id"));
			order.setOrderId(jo.getString("order_id"));
			// gross is parsed from its string form into a BigDecimal, which keeps the exact
			// decimal text.
			order.setGross(new BigDecimal(jo.getString("gross")));
			order.setAmount(jo.getInt("amount"));
			order.setAppId(jo.getString("app_id"));
			order.setUid(jo.getString("user_id"));
			order.setStatus(Order.Status.valueOf(jo.getString("status")));
			order.setChannel(jo.getString("channel"));
			order.setCurrency(jo.getString("currency"));
			order.setTimestamp(jo.getLong("created_time"));
			order.setLastUpdate(jo.getLong("updated_time"));
			if(jo.has("description")){
				order.setDescription(jo.getString("description"));
			}
			if(jo.has("product_id")){
				order.setProductId(jo.getString("product_id"));
			}
			// Exactly one callback runs per order. Any status other than SUCCESS, PENDING or
			// FAILED goes to onCancelled, which receives no order.
			switch(order.getStatus()){
			case SUCCESS: callbackGame.onSuccess(order); break;
			case PENDING: callbackGame.onPending(order); break;
			case FAILED: callbackGame.onFailed(order); break;
			default: callbackGame.onCancelled();
			}
			// Polling continues only when the server answers the confirmation. Otherwise the order
			// stays unconfirmed and the chain stops.
			if(!finishOrder(order)){
				return ;
			}
		}catch(JSONException e){
			Log.e(GlobalConstants.PAYELEX_TAG,"check transaction returns invalid result: [" + res+"]");
			return ;
		}
		// look for further pending transactions
		check(1);
	}

	/**
	 * Posts an order_confirm request up to three times back to back, with no delay, until the
	 * reply is non-empty. A reply of true or false, in any letter case, counts as answered and
	 * returns true. A null, empty or other reply returns false.
	 */
	private static boolean finishOrder(Order order){
		Map<String,String> params = new HashMap<String,String>();

		params.put("mod", "appspot_proxy");
		params.put("servlet", "order_confirm");
		params.put("host", "payelex");
		if(isTest){
			params.put("host", "payelex-sandbox");
		}
		params.put("app_id", order.getAppId());
		params.put("order_id", order.getOrderId());
		String res = null;
		int count =0;
		do{
			count++;			
			res = HttpUtils.postRequest(CHECK_URL_BASE, params, 10);			
			Log.d(GlobalConstants.PAYELEX_TAG,"finish transaction returns:"+res);
		}while((res==null||res.length()<=0) && count<3);
		if(res!=null && (res.equalsIgnoreCase("true") || res.equalsIgnoreCase("false"))){
			return true;
		}
		return false;
	}

	/**
	 * Posts order_update with the old and new amounts as decimal text, using the same
	 * three-attempt loop. It returns true only for a reply of true, ignoring case, so a server
	 * reply of false also returns false.
	 */
	public static boolean finishOrder(Order order, int oldAmount, int newAmount) {
		Map<String,String> params = new HashMap<String,String>();

		params.put("mod", "appspot_proxy");
		params.put("servlet", "order_update");
		params.put("host", "payelex");
		if(isTest){
			params.put("host", "payelex-sandbox");
		}
		params.put("app_id", order.getAppId());
		params.put("order_id", order.getOrderId());
		params.put("oldAmount", oldAmount+"");
		params.put("newAmount", newAmount+"");
		String res = null;
		int count =0;
		do{
			count++;			
			res = HttpUtils.postRequest(CHECK_URL_BASE, params, 10);			
			Log.d(GlobalConstants.PAYELEX_TAG,"finish transaction returns:"+res);
		}while((res==null||res.length()<=0) && count<3);
		if(res!=null && res.equalsIgnoreCase("true")){
			return true;
		}
		return false;
	}

	/**
	 * Runs check(times) on a new thread after sleeping mills milliseconds, so callers on the UI
	 * thread never wait on the network. Because check is synchronized, overlapping calls queue and
	 * run one after another. If the sleep is interrupted, the check still runs.
	 */
	static void beginCheck(final int times, final long mills){

		new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					Thread.sleep(mills);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				check(times);
			}
		}).start();
	}

	protected static void setPhone(Context context){
		TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);  	 	
		phone = tMgr.getLine1Number();
	}

	public static String getAppId() {
		return appId;
	}

	public static String getUid() {
		return uid;
	}

	/**
	 * Changes the uid sent by later URLs and checks, including scheduled checks that have not yet
	 * built their parameters.
	 */
	public static void setUid(String uid) {
		Payelex.uid = uid;
	}

	public static CallbackGame getCallbackGame() {
		return callbackGame;
	}
}
