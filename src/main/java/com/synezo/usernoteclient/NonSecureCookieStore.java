package com.synezo.usernoteclient;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.SetCookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * A cookie store that sends its cookies on plain http too: sign-in may be redirected to an https page, which
 * marks the session cookie Secure, while the other pages of the server stay on http.
 */
public class NonSecureCookieStore extends BasicCookieStore {

	private static final long serialVersionUID = 1L;

	@Override
	public synchronized void addCookie(Cookie cookie) {
		if (cookie instanceof SetCookie) {
			((SetCookie) cookie).setSecure(false);
		}
		super.addCookie(cookie);
	}

}
