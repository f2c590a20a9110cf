/*
 * Static helpers that form-encode a string map and either append it to a URL as a query or send it
 * as a POST body, reading the whole reply as UTF-8 text. Both paths go through encode, so keys and
 * values are escaped the same way in each.
 */
package com.zalvavex.payment.utils;

import android.util.Log;

import com.zalvavex.payment.GlobalConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {
	private HttpUtils(){}

	/**
	 * @return base?key=value&... with each value URL-encoded, a null value left empty
	 */
	public static String buildUrl(String base, Map<String,String> params, String encoding){
		// The ? is added even when params is empty, giving base followed by a bare ?.
		return base + "?" + encode(params, encoding);
	}

	/**
	 * POSTs the params form-encoded in UTF-8.
	 * @return the reply's body, or null when the request fails
	 */
	public static String postRequest(String url, Map<String,String> params, int timeoutSeconds){
		HttpURLConnection conn = null;
		try{
			conn = (HttpURLConnection)new URL(url).openConnection();
			// Seconds become milliseconds; a value of 0 disables the time limit in
			// HttpURLConnection.
			conn.setConnectTimeout(timeoutSeconds*1000);
			conn.setReadTimeout(timeoutSeconds*1000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(encode(params, "UTF-8").getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads until read returns -1 at the end of the stream.
			for(int n; (n = in.read(buffer)) > 0;){
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		}catch(IOException e){
			Log.e(GlobalConstants.PAYELEX_TAG,"post request failed: "+url+" "+e);
			return null;
		}finally{
			if(conn!=null){
				conn.disconnect();
			}
		}
	}

	private static String encode(Map<String,String> params, String encoding){
		StringBuilder sb = new StringBuilder();
		try{
			for(Map.Entry<String,String> param : params.entrySet()){
				if(sb.length()>0){
					sb.append('&');
				}
				sb.append(URLEncoder.encode(param.getKey(), encoding)).append('=');
				// A null value yields the key and = with nothing after it.
				if(param.getValue()!=null){
					sb.append(URLEncoder.encode(param.getValue(), encoding));
				}
			}
		}catch(UnsupportedEncodingException e){
			throw new IllegalArgumentException(encoding, e);
		}
		return sb.toString();
	}
}
