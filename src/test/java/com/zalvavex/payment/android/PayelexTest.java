/*
 * Robolectric tests that drive Payelex, its channel-list and mall activities, and HttpUtils
 * against the loopback PaymentServer, which records every request's params and path. The server is
 * started once per JVM, so its recorded requests and held orders pile up across tests. Each test
 * therefore uses its own uid and order ids and filters through sent and paidTo. Work that Payelex
 * does off the test thread is awaited with waitFor, while work posted to the main looper is run by
 * call.
 */
package com.zalvavex.payment.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalvavex.payment.GlobalConstants;
import com.zalvavex.payment.model.Order;
import com.zalvavex.payment.utils.HttpUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import paymentserver.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class PayelexTest {
	private static final String APP = "app-1";
	private static final String API = "http://pay.vendor.example/payelex/api/mobile/";

	private PaymentServer server;
	/**
	 * Vectors, since the callbacks may add from other threads while waitFor reads.
	 */
	private final List<Order> paid = new Vector<>();
	private final List<Order> pending = new Vector<>();
	private final CallbackGame game = new CallbackGame() {
		public boolean onSuccess(Order order) { return paid.add(order); }
		public boolean onPending(Order order) { return pending.add(order); }
		public boolean onFailed(Order order) { return false; }
		public boolean onCancelled() { return false; }
	};

	/**
	 * After the first test, start returns the already running server, so nothing is reset between
	 * tests.
	 */
	@Before
	public void startServer() throws Exception {
		server = PaymentServer.start();
	}

	@Test
	public void initHandsPaidOrderToGameAndConfirmsIt() throws Exception {
		server.addPaidOrder(order("u-init", "o-1"));
		Payelex.init(APP, "u-init", game, true);
		// Two order fetches for this uid are awaited before asserting that the one held order
		// reached the game once.
		waitFor(() -> sent("servlet", "order", "uid", "u-init").size() == 2);

		assertEquals(1, paidTo("u-init").size());
		Order order = paidTo("u-init").get(0);
		assertEquals("o-1", order.getOrderId());
		// BigDecimal equality counts scale, so the order must carry exactly 4.99, not 4.990.
		assertEquals(new BigDecimal("4.99"), order.getGross());
		assertEquals(500, order.getAmount());
		assertEquals(Order.Status.SUCCESS, order.getStatus());
		assertEquals("gems", order.getProductId());
		assertEquals("payelex-sandbox", sent("servlet", "order_confirm", "order_id", "o-1").get(0).get("host"));
	}

	@Test
	public void channelListLoadsListSendsLogAndAnswersPage() throws Exception {
		Payelex.init(APP, "u-background", game, true);
		waitFor(() -> !sent("servlet", "order", "uid", "u-background").isEmpty());
		Payelex.setUid("u-channels");
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("+15550100");
		Thread main = Thread.currentThread();
		List<URI> onMain = new Vector<>();
		ProxySelector proxies = ProxySelector.getDefault();
		// Wraps the default selector to note every URI looked up on the test's main thread;
		// HttpURLConnection consults it for each connection, so any request made on the UI thread
		// shows up in onMain.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (Thread.currentThread() == main) {
					onMain.add(uri);
				}
				return proxies.select(uri);
			}
			public void connectFailed(URI uri, SocketAddress address, IOException e) {}
		});

		PayelexMobile activity = Robolectric.buildActivity(PayelexMobile.class).create().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Depends on the activity's layout: the content view's first child is a group whose first
		// child is the WebView.
		WebView webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		String url = shadowOf(webView).getLastLoadedUrl();
		assertTrue(url, url.startsWith(API + "list_channels_sandbox.php?"));
		// The phone number's leading + must arrive escaped as %2B.
		assertTrue(url, url.contains("app_id=app-1") && url.contains("uid=u-channels") && url.contains("phone=%2B15550100") && url.contains("type=mobile"));
		waitFor(() -> sent("path", "/payelex/api/mobile/log.php").stream().anyMatch(log -> log.get("params").contains("\"line1Number\":\"+15550100\"")));

		server.addPaidOrder(order("u-channels", "o-2"));
		Object bridge = shadowOf(webView).getJavascriptInterface("android");
		call(bridge, "call", "callback");
		waitFor(() -> !paidTo("u-channels").isEmpty());
		// Restored before the assertions below so that a failing one doesn't leave the wrapper in
		// place for later tests.
		ProxySelector.setDefault(proxies);
		assertEquals("the UI thread made requests", List.of(), onMain);
		assertEquals("o-2", paidTo("u-channels").get(0).getOrderId());
		call(bridge, "call", "back");
		assertTrue(activity.isFinishing());

		// With false instead of true, the page URL drops the _sandbox suffix.
		Payelex.init(APP, "u-channels", game, false);
		assertTrue(Payelex.paymentURL().startsWith(API + "list_channels.php?"));
	}

	@Test
	public void mallLoadsProductAndFollowsCheckout() throws Exception {
		Payelex.init(APP, "u-mall", game, true);
		Intent intent = new Intent().putExtra("vamount", 500).putExtra("description", "500 gems & more")
			.putExtra("gross", "4.99").putExtra("currency", "USD").putExtra("productId", "gems");
		PayelexMobileMall mall = Robolectric.buildActivity(PayelexMobileMall.class, intent).create().get();
		String url = shadowOf(mall.webView).getLastLoadedUrl();
		assertTrue(url, url.startsWith(API + "list_channels_mall_sandbox.php?"));
		// URLEncoder turns "500 gems & more" into 500+gems+%26+more; the leading & makes
		// amount=4.99 match its own parameter and not the tail of a longer name such as vamount.
		assertTrue(url, url.contains("description=500+gems+%26+more") && url.contains("vamount=500") && url.contains("&amount=4.99")
			&& url.contains("currency=USD") && url.contains("product_id=gems") && url.contains("uid=u-mall"));

		// Simulates the page reaching a checkout confirmation URL, after which the WebView must
		// show the success status page.
		shadowOf(mall.webView).getWebViewClient().onPageFinished(mall.webView, "https://checkout.google.com/m/confirmation?order=1");
		assertEquals(API + "status.php?status=success&request_only_locale=en", shadowOf(mall.webView).getLastLoadedUrl());
		call(shadowOf(mall.webView).getJavascriptInterface("mokredit"), "close");
		assertTrue(mall.isFinishing());

		// setup runs the activity to resumed; the following cycle stands for the user leaving and
		// coming back.
		ActivityController<PayelexMobileMall> shown = Robolectric.buildActivity(PayelexMobileMall.class, intent).setup();
		shown.pause().stop().restart().start().resume();
		PayelexMobileMall back = shown.get();
		assertFalse("the page is destroyed when the user comes back", shadowOf(back.webView).wasDestroyCalled());
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(back.isFinishing());

		intent.removeExtra("currency");
		// Without a currency extra, the activity is expected to create no WebView.
		assertNull(Robolectric.buildActivity(PayelexMobileMall.class, intent).create().get().webView);
	}

	@Test
	public void checkHandsEachOrderOnceToCallbackOfItsStatus() throws Exception {
		server.addPaidOrder(order("u-check", "o-3"));
		Payelex.init(APP, "u-check", game, true);
		// init with a held order may start its own check, so this call can overlap it; the order
		// must still be credited once.
		Payelex.check();
		assertEquals("two checks at once credit the order once", 1, paidTo("u-check").size());

		server.addPaidOrder(order("u-check", "o-4").put("status", "PENDING"));
		Payelex.check();
		assertEquals(1, paidTo("u-check").size());
		assertEquals("o-4", pending.get(0).getOrderId());

		JSONObject invalid = order("u-check", "o-5");
		// Dropping channel makes the reply count as invalid: it is logged and not credited.
		invalid.remove("channel");
		server.addPaidOrder(invalid);
		Payelex.check();
		assertEquals(1, paidTo("u-check").size());
		assertTrue(ShadowLog.getLogsForTag(GlobalConstants.PAYELEX_TAG).stream().anyMatch(log -> log.msg.startsWith("check transaction returns invalid result")));

		Payelex.setUid("u-unconfirmed");
		server.addPaidOrder(order("u-unconfirmed", "o-6"));
		// The server removes an order only on a confirmation it accepts, so o-6 keeps coming back
		// on every fetch; the 60 s join asserts that check still returns and credits it once.
		server.refuseConfirm("o-6");
		Thread check = new Thread(Payelex::check);
		check.start();
		check.join(60000);
		assertFalse("check keeps fetching the unconfirmed order", check.isAlive());
		assertEquals(1, paidTo("u-unconfirmed").size());
	}

	@Test
	public void finishOrderIsTrueOnlyForOrderServerHeld() throws Exception {
		Payelex.init(APP, "u-finish", game, true);
		server.addPaidOrder(order("u-finish", "o-4"));
		Order order = new Order();
		order.setAppId(APP);
		order.setOrderId("o-4");
		assertTrue(Payelex.finishOrder(order, 500, 600));
		// The server answers order_update with whether it holds that app_id/order_id pair, so the
		// known o-4 gives true and o-unknown gives false.
		assertEquals("600", sent("servlet", "order_update", "order_id", "o-4").get(0).get("newAmount"));
		order.setOrderId("o-unknown");
		assertFalse(Payelex.finishOrder(order, 500, 600));
	}

	@Test
	public void postRequestIsNullWhenServerCannotBeReached() {
		// The request to a loopback port is expected to fail, which postRequest reports as null
		// rather than an exception.
		assertNull(HttpUtils.postRequest("http://127.0.0.1:1/", new HashMap<String, String>(), 1));
	}

	/**
	 * Builds the JSON fields the server replies with for a fetched order; callers change the
	 * status or drop a field to test other outcomes.
	 */
	private static JSONObject order(String uid, String orderId) throws Exception {
		return new JSONObject().put("trans_id", "t-" + orderId).put("order_id", orderId).put("gross", "4.99").put("amount", 500)
			.put("app_id", APP).put("user_id", uid).put("status", "SUCCESS").put("channel", "card").put("currency", "USD")
			.put("created_time", 1000L).put("updated_time", 2000L).put("product_id", "gems");
	}

	/** The orders that reached the game for this user; background checks of other tests may hand it theirs. */
	private List<Order> paidTo(String uid) {
		List<Order> found = new ArrayList<>();
		for (Order order : paid) {
			if (uid.equals(order.getUid())) {
				found.add(order);
			}
		}
		return found;
	}

	/** The requests the stand-in received whose params hold every given key and value. */
	private List<Map<String, String>> sent(String... keysAndValues) {
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> request : server.requests()) {
			boolean matches = true;
			for (int i = 0; i < keysAndValues.length; i += 2) {
				// Keys and values alternate, e.g. sent("servlet", "order", "uid", "u-init"); a key
				// absent from a request yields null and so no match, and an odd count of arguments
				// throws.
				matches &= keysAndValues[i + 1].equals(request.get(keysAndValues[i]));
			}
			if (matches) {
				found.add(request);
			}
		}
		return found;
	}

	/** Calls a page bridge as the WebView does, then runs what it posted. */
	private static void call(Object bridge, String method, String... args) throws Exception {
		// Looks up a no-argument method or one taking a single String, which matches the bridge
		// methods used here.
		Method m = bridge.getClass().getMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[] {String.class});
		// Needed to invoke a public method declared on a class that is not itself public.
		m.setAccessible(true);
		m.invoke(bridge, (Object[]) args);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 600 sleeps of 100 ms, about 60 s; the final assert checks once more, so a
		// timeout fails the test.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
