package com.bellemex.util;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Keeps a connection alive as long as the server's Keep-Alive timeout says,
 * or for a short default when it says nothing.
 */
public class AppHttpKeepAliveStrategy implements ConnectionKeepAliveStrategy {
	private static final long DEFAULT_KEEP_ALIVE = 5 * 1000; //5 seconds

	public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
		HeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator(HTTP.CONN_KEEP_ALIVE));
		while (it.hasNext()) {
			HeaderElement he = it.nextElement();
			if (he.getValue() != null && he.getName().equalsIgnoreCase("timeout")) {
				try {
					return Long.parseLong(he.getValue()) * 1000;
				} catch (NumberFormatException e) {
				}
			}
		}
		return DEFAULT_KEEP_ALIVE;
	}
}
