package com.synezo.usernoteclient;

import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * Keeps a connection alive for the timeout of the server's Keep-Alive header, never longer than 100 seconds,
 * and 100 seconds when the server gives none.
 */
public class Max100KeepAliveStrategy implements ConnectionKeepAliveStrategy {

	public final static Max100KeepAliveStrategy INSTANCE = new Max100KeepAliveStrategy();

	private static final long MAX_KEEP_ALIVE_MILLIS = 100 * 1000L;

	@Override
	public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
		long duration = DefaultConnectionKeepAliveStrategy.INSTANCE.getKeepAliveDuration(response, context);
		if ((duration < 0) || (duration > MAX_KEEP_ALIVE_MILLIS)) {
			return MAX_KEEP_ALIVE_MILLIS;
		}
		return duration;
	}

}
