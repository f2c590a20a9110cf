// Stand-in for the payment server (pay.vendor.example), a billing service that can't be had here.
// A loopback HTTP server that the library reaches through the JVM's proxy settings. It answers unpaid:
// it holds no paid order unless a test's own call to addPaidOrder puts one in.
package paymentserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PaymentServer {
	private static PaymentServer running;

	private final List<JSONObject> paid = new ArrayList<>();
	private final Set<String> held = new HashSet<>();
	private final Set<String> refused = new HashSet<>();
	private final List<Map<String, String>> requests = new ArrayList<>();

	/** Starts the stand-in once and points the JVM's HTTP proxy at it. */
	public static synchronized PaymentServer start() throws IOException {
		if (running == null) {
			running = new PaymentServer();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				Map<String, String> params = new HashMap<>();
				for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					String[] kv = pair.split("=", 2);
					params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
				params.put("path", exchange.getRequestURI().getPath());
				byte[] reply = running.answer(params).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(reply);
				}
			});
			server.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		}
		return running;
	}

	/** Holds a paid order, given as the fields that the server replies with (app_id, user_id, order_id, ...). */
	public synchronized void addPaidOrder(JSONObject order) {
		paid.add(order);
		held.add(order.optString("app_id") + "/" + order.optString("order_id"));
	}

	/** Answers the confirmation of this order with nothing, as when the request fails. */
	public synchronized void refuseConfirm(String orderId) {
		refused.add(orderId);
	}

	/** Every request received so far: its params and its "path". */
	public synchronized List<Map<String, String>> requests() {
		return new ArrayList<>(requests);
	}

	private synchronized String answer(Map<String, String> params) {
		requests.add(params);
		String order = params.get("app_id") + "/" + params.get("order_id");
		switch (params.get("path").endsWith("/check_trans.php") ? params.get("servlet") : "") {
		case "order":
			for (JSONObject o : paid) {
				if (o.optString("app_id").equals(params.get("app_id")) && o.optString("user_id").equals(params.get("uid"))) {
					return o.toString();
				}
			}
			return "";
		case "order_confirm":
			if (refused.contains(params.get("order_id"))) {
				return "";
			}
			paid.removeIf(o -> order.equals(o.optString("app_id") + "/" + o.optString("order_id")));
			return "true";
		case "order_update":
			return Boolean.toString(held.contains(order));
		default:
			return "";
		}
	}
}
