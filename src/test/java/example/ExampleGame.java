/*
 * Shows a game's use of the library under Robolectric: it registers callbacks with Payelex, opens
 * the mall and channel-list pages, and prints the URL each WebView loaded. It then runs a check
 * and prints the device logs the server received. It asserts nothing; the output is for reading.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalvavex.payment.android.CallbackGame;
import com.zalvavex.payment.android.Payelex;
import com.zalvavex.payment.android.PayelexMobile;
import com.zalvavex.payment.android.PayelexMobileMall;
import com.zalvavex.payment.model.Order;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import paymentserver.PaymentServer;

/** A game's part, under Robolectric against the payment server stand-in: mvn -q test -Dtest=ExampleGame */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
	/**
	 * Counted by onSuccess, so the closing line reports how many orders the check credited.
	 */
	private int ordersPaid = 0;

	@Test
	public void play() throws Exception {
		PaymentServer server = PaymentServer.start();
		Payelex.init("example-app", "player-1", new CallbackGame() {
			public boolean onSuccess(Order order) {
				ordersPaid++;
				System.out.println("paid: order " + order.getOrderId() + ", " + order.getAmount() + " for " + order.getGross() + " " + order.getCurrency());
				return true;
			}
			public boolean onPending(Order order) { return true; }
			public boolean onFailed(Order order) { return true; }
			public boolean onCancelled() { return true; }
		}, true);

		// The mall reads these extras; the mall test shows that a missing currency leaves it
		// without a page.
		Intent buy = new Intent().putExtra("vamount", 100).putExtra("description", "100 gems")
			.putExtra("gross", "0.99").putExtra("currency", "USD").putExtra("productId", "gems-100");
		show("mall page", Robolectric.buildActivity(PayelexMobileMall.class, buy).create().get());
		show("channel list", Robolectric.buildActivity(PayelexMobile.class).create().get());

		// This test adds no paid order for player-1, so the server answers unpaid and ordersPaid
		// stays 0.
		Payelex.check();
		for (Map<String, String> request : server.requests()) {
			// The path is recorded beside the params, so log posts are picked out by the URL they
			// went to.
			if (request.get("path").endsWith("/log.php")) {
				System.out.println("device log: " + request.get("params"));
			}
		}
		System.out.println("check: " + (ordersPaid == 0 ? "no paid order, the server answers unpaid" : ordersPaid + " order(s) paid"));
	}

	private static void show(String name, Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		WebView page = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		System.out.println(name + ": " + shadowOf(page).getLastLoadedUrl());
	}
}
