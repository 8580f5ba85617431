/*
 * Runs a single shared Apache HttpClient session against the Usernote web service. It signs in
 * with a form post, then fetches project lists, uploads prototypes, publishes tests and sends
 * generic GET, HEAD and POST requests through the same client and cookie store. The project,
 * upload and generic send methods go through doRequest, which follows 302 redirects itself, signs
 * in again once with the stored credentials, and retries once when a kept-alive connection gives
 * no response. HTTP statuses and the server's "usernoteClientErrors" JSON array are turned into
 * negative ERROR_ codes on a UsernoteResult. initProxySettings rebuilds the client for an HTTP or
 * SOCKS proxy and must run after the proxy setters.
 */
package com.synezo.usernoteclient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.apache.http.util.VersionInfo;
import org.apache.log4j.Logger;

public class UsernoteClient {

	private final static Logger log = Logger.getLogger(UsernoteClient.class);

	// Captures the quoted values of the "usernoteClientErrors" JSON array
	private static final Pattern pattern = Pattern.compile(
			"\"usernoteClientErrors\":\\[((?:\"(?:[^\\\\\"]|\\\\.)*\",?)*)\\]");

	/**
	 * Negative values are result statuses built on the client side. -400, -407 and -500 are the
	 * negated HTTP statuses they stand for, -200 marks a message for the user carried in the
	 * response, and STATUS_OK is plain HTTP 200. Codes parsed from the server's error array are
	 * stored as they are, so they share this number space.
	 */
	public static final int ERROR_CONNECTION = -1;
	public static final int ERROR_BAD_SIGNIN = -2;
	public static final int ERROR_INVALID_PARAMETER = -3;
	public static final int ERROR_PROTOTYPE_TOO_BIG = -4;
	public static final int ERROR_TOO_MANY_PROTOTYPES = -5;
	public static final int ERROR_TRIAL_EXPIRED = -6;
	public static final int ERROR_COMMERCIAL_EXPIRED = -7;
	public static final int ERROR_PROJECT_NAME_EXISTS = -8;
	public static final int ERROR_PROJECT_NAME_TOO_LONG = -9;
	public static final int ERROR_PROTOTYPE_IS_NOT_VP = -10;
	public static final int ERROR_PROTOTYPE_NAME_IS_EMPTY = -16;
	public static final int ERROR_SHOW_USERNOTE_MESSAGE = -200;
	public static final int ERROR_PROXY_AUTHENTICATION = -407;
	public static final int ERROR_INTERNAL_SERVER_ERROR = -500;
	public static final int ERROR_BAD_REQUEST_ERROR = -400;
	public static final int STATUS_OK = 200;

	/**
	 * Used by getInstance when initialize never ran; it already ends with "/", so
	 * setUsernoteRootURL keeps it unchanged.
	 */
	private static final String USERNOTE_ONDEMAND_ROOT_URL = "http://www.prototype-cloud.example/usernote/";

	private static UsernoteClient usernoteClient;

	/**
	 * BasicHttpClientConnectionManager holds a single connection, so each response entity must be
	 * consumed or closed before the next request can lease it. The direct client and the
	 * HTTP-proxy client share it, and initialize shuts it down.
	 */
	private HttpClientConnectionManager connManager = null;

	/**
	 * Stays null until initProxySettings runs with a proxy host. Every execute call in this class
	 * passes it when it is non-null, so proxy credentials and the "socks.address" attribute reach
	 * the auth layer and the SOCKS socket factories.
	 */
	private HttpClientContext context;
	/**
	 * Client-wide defaults. Redirects are off, so doRequest and the status mappers see 302
	 * responses with their Location header. Connects time out after 2000 ms, and proxy auth tries
	 * NTLM, then Digest, then Basic.
	 */
	private RequestConfig config;
	private CloseableHttpClient client;

	private String loginToken;
	/**
	 * Ends with "/" whenever it is set through setUsernoteRootURL; checkConnection sends its HEAD
	 * request to this address.
	 */
	private String usernoteRootURL;

	/**
	 * Set through the setters below and read only when initProxySettings rebuilds the client, so a
	 * change has no effect until that method runs again.
	 */
	private String proxy_host;
	private int proxy_port;
	private String proxy_username, proxy_password;

	/**
	 * Built once in initHttpClient and used by the https factory of the direct client and by the
	 * SOCKS TLS factory in initProxySettings.
	 */
	private SSLContext sslContext;

	/**
	 * Static so that initialize can set it before the constructor's initHttpClient reads it. A
	 * null or blank value makes initHttpClient use HttpClient's own agent string, which is based
	 * on the library version.
	 */
	private static String userAgent;

	// these are solely for the purpose of re-connecting if the connection is lost
	private String username, password;
	/**
	 * Set to true after a sign-in answered with 200 and to false after any other answer except
	 * 302. getLoginToken returns an empty token while this is false.
	 */
	private boolean signedIn = false;
	/**
	 * Makes the next sign-in send logDate=true. doForceSignIn clears the flag after adding the
	 * field and sets it again on a failed sign-in, as reset does, so a retry after a failure
	 * reports it again.
	 */
	private boolean logDate = true;

	/**
	 * When non-empty, sign-in posts it as "token" instead of username and password. It is kept so
	 * that a re-sign-in from doRequest can reuse it.
	 */
	private String tokenForSaml;

	/**
	 * Builds only the HTTP machinery and leaves usernoteRootURL null.
	 */
	protected UsernoteClient() {
		initHttpClient();
	}

	/**
	 * A null URL leaves the root unset instead of reaching setUsernoteRootURL, which calls
	 * endsWith on its argument.
	 */
	protected UsernoteClient(String usernoteRootURL) {
		if (usernoteRootURL != null) {
			setUsernoteRootURL(usernoteRootURL);
		}
		initHttpClient();
	}

	/**
	 * Sets the static user agent before constructing, because the constructor's initHttpClient
	 * reads it; a null agent falls back to a fixed string. The old singleton's connection manager
	 * is shut down so its open connection is closed before the instance is replaced.
	 */
	public static void initialize(String usernoteRootURL, String userAgentParam) {
		userAgent = userAgentParam != null ? userAgentParam.trim() : "Mockup Studio 4.6.1";
		if (usernoteClient != null) {
			usernoteClient.connManager.shutdown();
		}
		usernoteClient = new UsernoteClient(usernoteRootURL);
	}

	/**
	 * Builds the HTTP stack in dependency order: SSL context, user agent, socket factory registry
	 * for http and https, the single-connection manager, the default RequestConfig, and finally
	 * the client through buildBaseConnection. A GeneralSecurityException stops this sequence
	 * partway through.
	 */
	@SuppressWarnings("deprecation")
	protected void initHttpClient() {
		try {
			KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmfactory.init(null, null);
			TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmfactory.init((KeyStore) null);

			sslContext = SSLContexts.custom().loadTrustMaterial(MyTrustSelfSignedStrategy.INSTANCE).build();

			userAgent = (userAgent != null) && !userAgent.trim().isEmpty()
					? userAgent
					: VersionInfo.getUserAgent("Apache-HttpClient",
							"org.apache.http.client", //$NON-NLS-1$
							HttpClientBuilder.class);

			PlainConnectionSocketFactory factory = new PlainConnectionSocketFactory();
			SSLConnectionSocketFactory sslFactory = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			// Maps each URI scheme to a socket factory; initProxySettings builds a SOCKS version
			// of this registry.
			Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create().register("http", factory).register("https", sslFactory).build();

			connManager = new BasicHttpClientConnectionManager(registry);

			List<String> authSchemes = new ArrayList<String>();
			authSchemes.add(AuthSchemes.NTLM);
			authSchemes.add(AuthSchemes.DIGEST);
			authSchemes.add(AuthSchemes.BASIC);

			// setSocketTimeout = 0 means: Explicit infinite timeout
			config = RequestConfig.custom().setRedirectsEnabled(false).setProxyPreferredAuthSchemes(authSchemes).setSocketTimeout(0).setConnectTimeout(2000).build();

			// Must come last, because the client takes config, connManager and userAgent at build
			// time.
			buildBaseConnection();

		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the singleton on first use with the default root when initialize has not run. A
	 * later initialize replaces it, so this returns whichever instance is current.
	 */
	public static UsernoteClient getInstance() {
		if (usernoteClient == null) {
			usernoteClient = new UsernoteClient(USERNOTE_ONDEMAND_ROOT_URL);
		}
		return usernoteClient;
	}

	/**
	 * Signs in at the SIGNIN_URL endpoint and allows one https redirect.
	 */
	public UsernoteResult doForceSignIn(String usernameAttr, String passwordAttr, String tokenForSamlAttr) {
		return doForceSignIn(UsernoteURLS.SIGNIN_URL.getCompleteURL(), usernameAttr, passwordAttr, tokenForSamlAttr, true);
	}

	/**
	 * @param url the sign-in url of the usernote server
	 * @param redirect this parameter is to prevent infinite loop. on the first attempt set it to true, let this method call itself recursively with redirect = false
	 */
	public UsernoteResult doForceSignIn(String url, String usernameAttr, String passwordAttr, String tokenForSamlAttr, boolean redirect) {
		// Passes no account id, so no "accountId" form field is sent.
		return doForceSignIn(url, usernameAttr, passwordAttr, tokenForSamlAttr, null, redirect);
	}

	/**
	 * @param url the sign-in url of the usernote server
	 * @param accountId the account to sign in to, or null
	 * @param redirect this parameter is to prevent infinite loop. on the first attempt set it to true, let this method call itself recursively with redirect = false
	 */
	public synchronized UsernoteResult doForceSignIn(String url, String usernameAttr, String passwordAttr, String tokenForSamlAttr, Long accountId, boolean redirect) {
		// The synchronized method holds the instance lock, so concurrent sign-ins cannot
		// interleave their writes to username, password, tokenForSaml, signedIn and logDate. The
		// redirect hop and the stale-connection retry recurse into the private overload while the
		// same lock is held.
		return doForceSignIn(url, usernameAttr, passwordAttr, tokenForSamlAttr, accountId, redirect, 0);
	}

	/**
	 * count is 0 on a first attempt and 1 after a stale-connection retry, which limits that retry
	 * to one. The credentials are stored before the post so that doRequest can replay them later.
	 * Every outcome that is not followed as a redirect goes through getUsernoteResult; a caught
	 * exception ends in a connection-error result.
	 */
	private UsernoteResult doForceSignIn(String url, String usernameAttr, String passwordAttr, String tokenForSamlAttr, Long accountId, boolean redirect, int count) {
		CloseableHttpResponse response = null;
		try {

			this.username = usernameAttr;
			this.password = passwordAttr;
			this.tokenForSaml = tokenForSamlAttr;

			List<NameValuePair> formparams = new ArrayList<NameValuePair>();

			// A SAML token takes precedence. For example, with token "abc" and a username both
			// set, only token=abc is posted along with the fixed fields.
			if ((tokenForSaml != null) && !tokenForSaml.isEmpty()) {
				formparams.add(new BasicNameValuePair("token", tokenForSamlAttr));
			} else {
				formparams.add(new BasicNameValuePair("username", usernameAttr));
				formparams.add(new BasicNameValuePair("password", passwordAttr));
			}

			formparams.add(new BasicNameValuePair("checkAccount", "false"));
			formparams.add(new BasicNameValuePair("prototyper", "true"));

			if (logDate) {
				formparams.add(new BasicNameValuePair("logDate", "true"));
				logDate = false;
			}

			if (accountId != null) {
				formparams.add(new BasicNameValuePair("accountId", String.valueOf(accountId)));
			}

			UrlEncodedFormEntity form = new UrlEncodedFormEntity(formparams, "UTF-8");

			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(form);

			// A request-level config replaces the client default entirely, so this fresh one
			// carries only the cookie spec and not the 2000 ms connect timeout or the auth-scheme
			// order from config. getProjectList copies config first instead.
			httppost.setConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.NETSCAPE).build());

			response = context == null ? client.execute(httppost) : client.execute(httppost, context);

			final int httpStatus = response.getStatusLine().getStatusCode();

			if (httpStatus == 302) {

				// Closing the content stream frees the single managed connection before a
				// recursive sign-in needs it.
				response.getEntity().getContent().close();

				for (Header h : response.getAllHeaders()) {
					if (h.getName().equalsIgnoreCase("location")) {

						final String locationLowerCase = h.getValue().toLowerCase(Locale.ENGLISH);

						// Only a Location that uses https and contains signin.action is followed,
						// and only while redirect is true, so the recursion stops after one hop.
						// The query string is cut off, so the retry posts to the bare path.
						if (locationLowerCase.startsWith("https") && locationLowerCase.contains("signin.action") && redirect) {

							final int queryIndex = h.getValue().indexOf("?");
							final String newURL = queryIndex >= 0 ? h.getValue().substring(0, queryIndex) : h.getValue();

							response.close();

							return doForceSignIn(newURL, usernameAttr, passwordAttr, this.tokenForSaml, accountId, false, 0);

						}
					}
				}
			} else if (httpStatus == 200) {
				// Only a 200 counts as signed in; a 302 that is not followed leaves signedIn
				// unchanged.
				signedIn = true;
			} else {
				// Any other status ends the session and sets logDate again, so the next attempt
				// reports it.
				signedIn = false;
				logDate = true;
			}

			// getUsernoteResult maps a remaining 302 to an expiry code or
			// ERROR_INTERNAL_SERVER_ERROR.
			final UsernoteResult res = this.getUsernoteResult(response);

			response.getEntity().getContent().close();
			response.close();

			return res;
		} catch (UnsupportedEncodingException e) {
			log.error("Error in Usernote client: invalid parameter", e);
		} catch (ClientProtocolException e) {
			System.out.println(e.getClass().toString());
			log.error("Error connecting to Usernote.", e);
		} catch (IOException e) {
			// On the first try, a NoHttpResponseException is treated as a stale kept-alive
			// connection and retried once with count 1. A second failure falls through to the
			// connection-error result.
			if (count == 0 && e instanceof NoHttpResponseException) {
				log.error("----------Looks like connection was stale--------------");
				log.error("----------------Trying to reopen it.-------------------");
				return doForceSignIn(url, usernameAttr, passwordAttr, this.tokenForSaml, accountId, redirect, 1);
			}
			System.out.println(e.getClass().toString());
			log.error("Error connecting to Usernote.", e);
			e.printStackTrace();
		}

		return this.returnConnectionErrorResult();
	}

	/**
	 * Entry point for requests that may need a re-sign-in. It returns null on any caught failure,
	 * and callers check for that null.
	 */
	public HttpResponse doRequest(HttpRequestBase request) {
		return this.doRequest(request, false, 0);
	}

	/**
	 * reSignIn records that one re-sign-in has already happened for this request, and count
	 * records the one stale-connection retry. Because config disables automatic redirects, this
	 * method follows 302 chains itself. A Location containing login.action or signinagain triggers
	 * one sign-in with the stored credentials and then a replay. An expiry page is handed back
	 * unread. Any other Location becomes the new URI and is requested again with both flags reset.
	 * A 401 is handled like a login redirect, and a second one after re-sign-in is returned as it
	 * is.
	 */
	protected HttpResponse doRequest(HttpRequestBase request, boolean reSignIn, int count) {
		HttpResponse response = null;
		try {
			response = (context != null) ? client.execute(request, context) : client.execute(request);

			if (response.getStatusLine().getStatusCode() == 302) {
				for (Header h : response.getAllHeaders()) {
					if (h.getName().equalsIgnoreCase("location")) {

						String value = h.getValue();

						if (value.toLowerCase(Locale.ENGLISH).contains("login.action") || value.toLowerCase(Locale.ENGLISH).contains("signinagain")) {

							// Frees the connection before the nested sign-in uses it.
							response.getEntity().getContent().close();

							if (!reSignIn) {
								// The sign-in result is not checked; the replayed request shows
								// whether it worked.
								this.doForceSignIn(this.username, this.password, this.tokenForSaml);

								return doRequest(request, true, 0);
							}
						} else if (value.toLowerCase(Locale.ENGLISH).contains("accountexpired.action") || value.toLowerCase(Locale.ENGLISH).contains("trialexpired.action")) {

							// Returned unread, so callers can inspect the Location header and map
							// it to ERROR_COMMERCIAL_EXPIRED or ERROR_TRIAL_EXPIRED.
							return response;
						} else {

							response.getEntity().getContent().close();

							// The same request object, with its headers and entity, is sent again;
							// only the URI changes. A Location that is not a valid URI ends in the
							// URISyntaxException branch and a null result.
							request.setURI(new URI(value));

							return doRequest(request, false, 0);
						}

					}
				}
			} else if (response.getStatusLine().getStatusCode() == 401) {
				response.getEntity().getContent().close();
				if (!reSignIn) {
					this.doForceSignIn(this.username, this.password, this.tokenForSaml);

					return this.doRequest(request, true, 0);
				}
			}
			// Error statuses are logged at debug level and still returned for the caller to map.
			if (response.getStatusLine().getStatusCode() >= 400) {
				log.debug(response.toString());
			}
			return response;
		} catch (ClientProtocolException e) {
			log.error("Error connecting to Usernote.", e);
		} catch (IOException e) {

			if (count == 0 && e instanceof NoHttpResponseException) {
				log.error("----------Looks like connection was stale--------------");
				log.error("----------------Trying to reopen it.-------------------");
				return this.doRequest(request, reSignIn, 1);
			}

			log.error("Error connecting to Usernote.", e);
		} catch (URISyntaxException e) {
			log.error("Error in connection URL", e);
		}
		return null;
	}

	/**
	 * Sends the request with the JSON content-type header and allows one stale-connection retry.
	 */
	public UsernoteResult executeJSONRequest(HttpRequestBase request, boolean addJSONHeader) throws IOException {
		return this.executeJSONRequest(request, addJSONHeader, 0);
	}

	/**
	 * Unlike doRequest, this does no redirect handling and no re-sign-in, and it returns the raw
	 * HTTP status and reason phrase without mapping them to ERROR_ codes. The body is read fully
	 * with EntityUtils before closing, which frees the connection. Any IOException other than a
	 * first NoHttpResponseException reaches the caller.
	 */
	public UsernoteResult executeJSONRequest(HttpRequestBase request, boolean addJSONHeader, int count) throws IOException {

		if (addJSONHeader) {
			request.addHeader("Content-type", "application/json");
		}
		CloseableHttpResponse response = null;
		try {
			response = (context != null) ? client.execute(request, context) : client.execute(request);
			String responseString = "";

			if ((response != null) && (response.getEntity() != null)) {
				responseString = EntityUtils.toString(response.getEntity());
			}

			UsernoteResult result = new UsernoteResult(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
			result.setResponse(responseString);

			response.close();

			return result;
		} catch (IOException ioe) {
			if (count == 0 && ioe instanceof NoHttpResponseException) {
				log.error("----------Looks like connection was stale--------------");
				log.error("----------------Trying to reopen it.-------------------");
				return this.executeJSONRequest(request, addJSONHeader, 1);
			}
			throw ioe;

		}

	}

	/**
	 * This default form always adds the application/json Content-type header.
	 */
	public UsernoteResult executeJSONRequest(HttpRequestBase request) throws IOException {
		return this.executeJSONRequest(request, true);
	}

	/**
	 * Send a report to the bug reporting end point given in listenerUrl.
	 * 
	 * @param listenerUrl
	 *            URL of the bug reporting end point where the report is sent.
	 * @param messageText
	 *            String containing the message to be reported.
	 * @return an int containing the status code.
	 * @throws IOException
	 */
	public int sendReport(URL listenerUrl, String messageText) throws IOException {
		return sendReport(listenerUrl, messageText, 0);
	}

	/**
	 * Posts the text as a single form field named ERROR and returns the raw HTTP status code. A
	 * first NoHttpResponseException is retried once and any other IOException reaches the caller.
	 * Any other exception, such as a RuntimeException, returns ERROR_CONNECTION.
	 */
	public int sendReport(URL listenerUrl, String messageText, int count) throws IOException {
		CloseableHttpResponse response = null;
		try {
			List<NameValuePair> formparams = new ArrayList<NameValuePair>();

			formparams.add(new BasicNameValuePair("ERROR", messageText));

			UrlEncodedFormEntity form = new UrlEncodedFormEntity(formparams, "UTF-8");

			HttpPost httppost = new HttpPost(listenerUrl.toString());
			httppost.setConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.NETSCAPE).build());
			httppost.setEntity(form);

			response = context == null ? client.execute(httppost) : client.execute(httppost, context);

			int result = response.getStatusLine().getStatusCode();
			response.close();

			return result;
		} catch (IOException ioe) {
			if (count == 0 && ioe instanceof NoHttpResponseException) {
				log.error("----------Looks like connection was stale--------------");
				log.error("----------------Trying to reopen it.-------------------");
				return this.sendReport(listenerUrl, messageText, 1);
			}
			throw ioe;
		} catch (Exception e) {
			return ERROR_CONNECTION;
		}
	}

	/**
	 * Fetches the project list through doRequest and stores the whole body as UTF-8 text. Statuses
	 * are checked in the order 500, 503, 407, any other status of 400 or above, then 302, so 407
	 * maps to ERROR_PROXY_AUTHENTICATION and not to ERROR_BAD_REQUEST_ERROR. A 302 that reaches
	 * this point was passed back by doRequest (an expiry page or a repeated login redirect). Any
	 * other status becomes STATUS_OK.
	 */
	public UsernoteResult getProjectList() {
		try {
			HttpGet httpget = new HttpGet(UsernoteURLS.DOGETPROJECTS_URL.getCompleteURL());
			// Copies the client defaults so the 2000 ms connect timeout and the proxy auth order
			// still apply; only the cookie spec is added.
			httpget.setConfig(RequestConfig.copy(config).setCookieSpec(CookieSpecs.NETSCAPE).build());
			HttpResponse response = doRequest(httpget);
			if (response == null) {
				return returnConnectionErrorResult();
			}
			UsernoteResult result = new UsernoteResult();

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream instream = entity.getContent();
				byte[] tmp = new byte[2048];
				StringBuffer xmlFile = new StringBuffer();
				int l;
				while ((l = instream.read(tmp)) != -1) {
					xmlFile.append(new String(tmp, 0, l, "UTF-8"));
				}
				instream.close();
				result.setResponse(xmlFile.toString());
			}

			if (response.getStatusLine().getStatusCode() == 500) {
				result.setStatus(ERROR_INTERNAL_SERVER_ERROR);
				return result;
			}

			if (response.getStatusLine().getStatusCode() == 503) {
				result.setStatus(ERROR_CONNECTION);
				return result;
			}

			if (response.getStatusLine().getStatusCode() == 407) {
				result.setStatus(ERROR_PROXY_AUTHENTICATION);
				return result;
			}

			if (response.getStatusLine().getStatusCode() >= 400) {
				result.setStatus(ERROR_BAD_REQUEST_ERROR);
				return result;
			}

			if (response.getStatusLine().getStatusCode() == 302) {
				for (Header h : response.getAllHeaders()) {
					if (h.getName().equalsIgnoreCase("location")) {
						if (h.getValue().contains("accountExpired.action")) {
							return new UsernoteResult(ERROR_COMMERCIAL_EXPIRED);
						} else if (h.getValue().contains("trialExpired.action")) {
							return new UsernoteResult(ERROR_TRIAL_EXPIRED);
						} else {
							return new UsernoteResult(ERROR_INTERNAL_SERVER_ERROR);
						}
					}
				}
				// Reached only when a 302 has no Location header; the result keeps the status that
				// UsernoteResult's no-argument constructor gave it.
				return result;
			}

			result.setStatus(STATUS_OK);
			return result;

		} catch (ClientProtocolException e) {
			log.error("Error connecting to Usernote.", e);
		} catch (IOException e) {
			log.error("Error connecting to Usernote.", e);
		}
		return returnConnectionErrorResult();
	}

	/**
	 * Uploads a prototype file through doRequest as a browser-compatible UTF-8 multipart post. The
	 * reply status is mapped for 500, 503 and 302, then the body is scanned for the
	 * usernoteClientErrors array, and its first code decides a failure. On success the result
	 * carries the raw response and, as bean data, a list URL that includes the login token.
	 */
	public UsernoteResult doPublishPrototype(File prototypeFile, String description, String accountId, String projectId, String projectName, String installId) {
		HttpPost httppost = new HttpPost(UsernoteURLS.DOPUBLISHPROTOTYPE_URL.getCompleteURL());
		httppost.setConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.NETSCAPE).build());
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.setCharset(StandardCharsets.UTF_8);

		try {
			ContentType utf8 = ContentType.create("text/plain", "UTF-8");

			builder.addPart("accountId", new StringBody(accountId, utf8));
			// A new project is requested only when no projectId is given and a name is; otherwise
			// the projectId part is sent.
			if ((projectId == null) && (projectName != null)) {
				builder.addPart("newProjectName", new StringBody(projectName, utf8));
			} else {
				builder.addPart("projectId", new StringBody(projectId, utf8));
			}

			builder.addPart("installId", new StringBody(installId, utf8));
			builder.addPart("bean.description", new StringBody(description, utf8));

		} catch (Exception e) {
			// Any exception while building a text part, for example from a null field value, is
			// reported as ERROR_INVALID_PARAMETER before any network traffic.
			log.error("Error in Usernote client: invalid parameter", e);
			return new UsernoteResult(ERROR_INVALID_PARAMETER, "Error in Usernote client: invalid parameter");
		}
		// The file part is added outside the try. A problem reading the file shows up while
		// doRequest writes the entity, where it becomes a null response and a connection-error
		// result.
		FileBody bin = new FileBody(prototypeFile);
		builder.addPart("file", bin);

		httppost.setEntity(builder.build());

		HttpResponse response = this.doRequest(httppost);
		if (response == null) {
			return returnConnectionErrorResult();
		}

		String responseString = "";

		try {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream instream = entity.getContent();
				byte[] tmp = new byte[2048];
				StringBuffer buffer = new StringBuffer();
				int l;
				while ((l = instream.read(tmp)) != -1) {
					buffer.append(new String(tmp, 0, l, "UTF-8"));
				}
				instream.close();

				responseString = buffer.toString();
			}
		} catch (IllegalStateException e) {
			log.error("Error in Usernote client: illegal state, probably response not consumed.", e);
			return returnConnectionErrorResult();
		} catch (IOException e) {
			log.error("Error connecting to Usernote.", e);
			return returnConnectionErrorResult();
		}

		if (response.getStatusLine().getStatusCode() == 500) {

			return new UsernoteResult(ERROR_INTERNAL_SERVER_ERROR);
		}

		if (response.getStatusLine().getStatusCode() == 503) {
			return new UsernoteResult(ERROR_CONNECTION);
		}

		// Only expiry redirects are told apart; any other 302 is reported as
		// ERROR_INTERNAL_SERVER_ERROR.
		if (response.getStatusLine().getStatusCode() == 302) {
			for (Header h : response.getAllHeaders()) {
				if (h.getName().equalsIgnoreCase("location")) {
					if (h.getValue().contains("accountExpired.action")) {
						return new UsernoteResult(ERROR_COMMERCIAL_EXPIRED);
					} else if (h.getValue().contains("trialExpired.action")) {
						return new UsernoteResult(ERROR_TRIAL_EXPIRED);
					}
				}
			}

			return new UsernoteResult(ERROR_INTERNAL_SERVER_ERROR);
		}

		// Finding no codes means success. For example, a body containing
		// "usernoteClientErrors":["-9"] gives status -9 through buildResultFromUsernoteErrorCode.
		String[] errorCodes = parseUsernoteClientErrors(responseString);

		if (errorCodes.length == 0) {
			UsernoteResult result = new UsernoteResult(STATUS_OK, "Prototype successfully uploaded.");

			// A body with "projectId":42, gives "42" and the prototype list of that project. A
			// missing key gives "", which selects the project list URL.
			String newProjectId = parseResponse(responseString, "projectId");

			String listPrototypesURL;
			if (!((newProjectId == null) || newProjectId.equals(""))) {
				// Is a new project.
				listPrototypesURL = UsernoteURLS.LISTPROTOTYPES_URL.getCompleteURL() + "?token="
						+ getLoginToken() + "&projectId=" + newProjectId;
			} else {
				listPrototypesURL = UsernoteURLS.LISTPROJECTS_URL.getCompleteURL() + "?token="
						+ getLoginToken();
			}

			result.setResponse(responseString);
			result.setBeanData(listPrototypesURL);
			return result;
		}

		return buildResultFromUsernoteErrorCode(errorCodes[0]);

	}

	/**
	 * Reads the value after the first match of a key, assuming the form "key":value, followed by a
	 * comma. The extra 2 skips the closing quote and the colon. In "id":42,"x" with parameter id,
	 * the key starts at index 1, plus 2 for its length and 2 more reaches index 5, the "4", and
	 * reading up to the comma gives "42". A response without the key gives "".
	 */
	public String getParameter(String response, String parameter) {
		if (response.contains(parameter)) {
			String first_section = response.substring(response.indexOf(parameter) + parameter.length() + 2, response.length());
			return first_section.substring(0, first_section.indexOf(","));

		}
		return "";
	}

	/**
	 * Asks for a test publish of an existing prototype, with tool fixed at "0". The reply gets the
	 * same status and error-array handling as doPublishPrototype. On success the response holds
	 * only the extracted test URL, not the whole body.
	 */
	public UsernoteResult doPublishForTest(String accountId, String prototypeId, String installId) {
		HttpPost httppost = new HttpPost(UsernoteURLS.PUBLISHFORTEST_URL.getCompleteURL());
		httppost.setConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.NETSCAPE).build());
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.setCharset(StandardCharsets.UTF_8);

		try {

			ContentType utf8 = ContentType.create("text/plain", "UTF-8");

			builder.addPart("accountId", new StringBody(accountId, utf8));
			builder.addPart("prototypeId", new StringBody(prototypeId, utf8));
			builder.addPart("tool", new StringBody("0", utf8));
			builder.addPart("installId", new StringBody(installId, utf8));

		} catch (Exception e) {
			log.error("Error in Usernote client: invalid parameter", e);
			return new UsernoteResult(ERROR_INVALID_PARAMETER, "Error in Usernote client: invalid parameter");
		}

		httppost.setEntity(builder.build());

		HttpResponse response = this.doRequest(httppost);
		if (response == null) {
			return returnConnectionErrorResult();
		}

		String responseString = "";

		try {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream instream = entity.getContent();
				byte[] tmp = new byte[2048];
				StringBuffer buffer = new StringBuffer();
				int l;
				while ((l = instream.read(tmp)) != -1) {
					buffer.append(new String(tmp, 0, l, "UTF-8"));
				}
				instream.close();

				responseString = buffer.toString();
			}
		} catch (IllegalStateException e) {
			log.error("Error in Usernote client: illegal state, probably response not consumed.", e);
			return returnConnectionErrorResult();
		} catch (IOException e) {
			log.error("Error connecting to Usernote.", e);
			return returnConnectionErrorResult();
		}

		if (response.getStatusLine().getStatusCode() == 500) {

			return new UsernoteResult(ERROR_INTERNAL_SERVER_ERROR);
		}

		if (response.getStatusLine().getStatusCode() == 503) {
			return new UsernoteResult(ERROR_CONNECTION);
		}

		if (response.getStatusLine().getStatusCode() == 302) {
			for (Header h : response.getAllHeaders()) {
				if (h.getName().equalsIgnoreCase("location")) {
					if (h.getValue().contains("accountExpired.action")) {
						return new UsernoteResult(ERROR_COMMERCIAL_EXPIRED);
					} else if (h.getValue().contains("trialExpired.action")) {
						return new UsernoteResult(ERROR_TRIAL_EXPIRED);
					}
				}
			}

			return new UsernoteResult(ERROR_INTERNAL_SERVER_ERROR);
		}

		String[] errorCodes = parseUsernoteClientErrors(responseString);

		if (errorCodes.length == 0) {
			UsernoteResult result = new UsernoteResult(STATUS_OK, "Prototype successfully uploaded.");
			// Backslashes are removed, so a body containing "test_url":"a\/b" gives a/b.
			String test_url = parseResponse(responseString, "test_url");
			result.setResponse(test_url);
			return result;
		}

		return buildResultFromUsernoteErrorCode(errorCodes[0]);

	}

	/**
	 * Extracts a value at a fixed offset of 11 from the start of the key. For "test_url", 8
	 * characters plus the quote, colon and opening quote land on the first value character, and
	 * reading up to the next quote without backslashes gives the value. For "projectId", 9
	 * characters plus quote and colon land on the first digit, and reading runs up to the next
	 * comma. Any other param, or a key that is absent, gives "".
	 */
	private String parseResponse(String response, String param) {
		if (param.equals("test_url")) {
			if (response.contains("test_url")) {
				String first_section = response.substring(response.indexOf("test_url") + 11, response.length());
				return first_section.substring(0, first_section.indexOf("\"")).replace("\\", "");

			}
			return "";
		}
		if (param.equals("projectId")) {
			if (response.contains("projectId")) {
				String first_section = response.substring(response.indexOf("projectId") + 11, response.length());
				return first_section.substring(0, first_section.indexOf(","));

			}
			return "";
		}
		return "";

	}

	/**
	 * Uploads the new version without notifying reviewers.
	 */
	public UsernoteResult doNewPrototypeVersion(File prototypeFile, String description, String accountId, String projectId, String prototypeId, String installId) {
		return doNewPrototypeVersion(prototypeFile, description, false, accountId, projectId, prototypeId, installId);
	}

	/**
	 * Uploads a new version of an existing prototype as multipart, with the same status and
	 * error-array handling as doPublishPrototype.
	 */
	public UsernoteResult doNewPrototypeVersion(File prototypeFile, String description, boolean notifyReviewers, String accountId, String projectId, String prototypeId, String installId) {
		HttpPost httppost = new HttpPost(UsernoteURLS.DONEWPROTOTYPEVERSION_URL.getCompleteURL());
		httppost.setConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.NETSCAPE).build());

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.setCharset(StandardCharsets.UTF_8);

		try {
			ContentType utf8 = ContentType.create("text/plain", "UTF-8");

			builder.addPart("accountId", new StringBody(accountId, utf8));
			builder.addPart("id", new StringBody(prototypeId, utf8));
			builder.addPart("description", new StringBody(description, utf8));
			builder.addPart("installId", new StringBody(installId, utf8));
			builder.addPart("notifyReviewers", new StringBody(Boolean.toString(notifyReviewers), utf8));

		} catch (Exception e) {
			log.error("Error in Usernote client: invalid parameter", e);
			return new UsernoteResult(ERROR_INVALID_PARAMETER, "Error in Usernote client: invalid parameter");
		}

		FileBody bin = new FileBody(prototypeFile);

		builder.addPart("file", bin);

		httppost.setEntity(builder.build());

		HttpResponse response = this.doRequest(httppost);
		if (response == null) {
			return returnConnectionErrorResult();
		}

		String responseString = "";

		try {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream instream = entity.getContent();
				byte[] tmp = new byte[2048];
				StringBuffer buffer = new StringBuffer();
				int l;
				while ((l = instream.read(tmp)) != -1) {
					buffer.append(new String(tmp, 0, l, "UTF-8"));
				}
				instream.close();

				responseString = buffer.toString();
			}
		} catch (IllegalStateException e) {
			log.error("Error in Usernote client: illegal state, probably response not consumed.", e);
			return returnConnectionErrorResult();
		} catch (IOException e) {
			log.error("Error connecting to Usernote.", e);
			return returnConnectionErrorResult();
		}

		if (response.getStatusLine().getStatusCode() == 500) {

			return new UsernoteResult(ERROR_INTERNAL_SERVER_ERROR);
		}

		if (response.getStatusLine().getStatusCode() == 503) {
			return new UsernoteResult(ERROR_CONNECTION);
		}

		if (response.getStatusLine().getStatusCode() == 302) {
			for (Header h : response.getAllHeaders()) {
				if (h.getName().equalsIgnoreCase("location")) {
					if (h.getValue().contains("accountExpired.action")) {
						return new UsernoteResult(ERROR_COMMERCIAL_EXPIRED);
					} else if (h.getValue().contains("trialExpired.action")) {
						return new UsernoteResult(ERROR_TRIAL_EXPIRED);
					}
				}
			}

			return new UsernoteResult(ERROR_INTERNAL_SERVER_ERROR);
		}

		String[] errorCodes = parseUsernoteClientErrors(responseString);

		if (errorCodes.length == 0) {
			UsernoteResult result = new UsernoteResult(STATUS_OK, "Prototype successfully uploaded.");
			// The list URL is built from the projectId argument, not from the response.
			String listPrototypesURL = UsernoteURLS.LISTPROTOTYPES_URL.getCompleteURL() + "?token=" + getLoginToken() + "&projectId=" + projectId;

			result.setBeanData(listPrototypesURL);

			result.setResponse(responseString);

			return result;
		}

		return buildResultFromUsernoteErrorCode(errorCodes[0]);

	}

	/**
	 * The shared failure result for connection errors, null responses and unreadable bodies.
	 */
	private UsernoteResult returnConnectionErrorResult() {
		return new UsernoteResult(ERROR_CONNECTION, "Error connecting to Usernote");
	}

	/**
	 * Rebuilds the direct client on the shared single-connection manager with the keep-alive
	 * strategy, the default config and a new cookie store, so cookies from earlier requests are
	 * dropped. It runs at start-up and from initProxySettings when no proxy host is set.
	 */
	private void buildBaseConnection() {
		client = HttpClients.custom().setKeepAliveStrategy(Max100KeepAliveStrategy.INSTANCE).setDefaultRequestConfig(config).setConnectionManager(connManager).setUserAgent(userAgent)
				.setDefaultCookieStore(new NonSecureCookieStore()).build();
	}

	/**
	 * A code starting with "-200:" carries a message for the user. The five-character prefix is
	 * cut off and the rest becomes the response, so "-200:Quota reached" gives status -200 with
	 * response "Quota reached". Any other code is parsed as an integer, so "-5" gives -5.
	 */
	private UsernoteResult buildResultFromUsernoteErrorCode(String errorCodeString) {
		UsernoteResult result = new UsernoteResult();
		if (errorCodeString.startsWith(Integer.toString(ERROR_SHOW_USERNOTE_MESSAGE) + ":")) {
			result.setStatus(ERROR_SHOW_USERNOTE_MESSAGE);
			result.setResponse(errorCodeString.substring(5));
		} else {
			result.setStatus(Integer.parseInt(errorCodeString));
		}
		return result;
	}

	/**
	 * Finds the first usernoteClientErrors array and returns its items without their surrounding
	 * quotes. The split breaks only at commas between a closing and an opening quote, so commas
	 * inside a message survive: "-5","-200:a, b" gives -5 and -200:a, b. Escape sequences inside
	 * items are kept as written. With no match the result is an empty array, which callers treat
	 * as success.
	 */
	private String[] parseUsernoteClientErrors(String responseString) {
		Matcher matcher = pattern.matcher(responseString);
		String valueString = "";

		if (matcher.find()) {
			valueString = matcher.group(1);

			String[] quotedValues = valueString.split("(?<=\"),(?=\")");
			String[] values = new String[quotedValues.length];

			for (int i = 0; i < quotedValues.length; i++) {

				if (quotedValues[i].length() >= 2) {
					values[i] = quotedValues[i].substring(1, quotedValues[i].length() - 1);
				} else {
					values[i] = quotedValues[i];
				}
			}

			return values;
		}

		return new String[0];
	}

	/**
	 * These URL builders add the current login token, which is empty when not signed in.
	 */
	public String getListProjectsURL() {
		return UsernoteURLS.LISTPROJECTS_URL.getCompleteURL() + "?token=" + getLoginToken();
	}

	public String getAccountSettingsURL() {
		return UsernoteURLS.ACCOUNTSETTINGS_URL.getCompleteURL() + "?token=" + getLoginToken();
	}

	public String getManageUsersURL() {
		return UsernoteURLS.LIST_USERS_URL.getCompleteURL() + "?token=" + getLoginToken();
	}

	public String getManageUsersAdminURL() {
		return UsernoteURLS.LIST_USERS_ADMIN_URL.getCompleteURL() + "?token=" + getLoginToken();
	}

	/**
	 * Returns "" when not signed in. While signed in, it returns loginToken if that is set;
	 * otherwise it asks the server through getNewLoginToken, which sends a request on each call
	 * while loginToken is null.
	 */
	private String getLoginToken() {
		if (signedIn) {
			if (loginToken != null) {
				return loginToken;
			} else {
				return getNewLoginToken();
			}
		}

		return "";
	}

	/**
	 * Fetches a token through doRequest and extracts it from a body of the exact form
	 * {"token":"value"}. The first 10 characters, {"token":", and the last 2, "}, are cut off, so
	 * {"token":"abc"} gives abc. Any other body shape, a null response or an I/O error gives "".
	 */
	private String getNewLoginToken() {
		try {
			HttpGet httpget = new HttpGet(UsernoteURLS.DOGETLOGINTOKEN_URL.getCompleteURL());
			httpget.setConfig(RequestConfig.copy(config).setCookieSpec(CookieSpecs.NETSCAPE).build());
			HttpResponse response = doRequest(httpget);
			if (response == null) {
				return "";
			}
			UsernoteResult result = new UsernoteResult();
			result.setStatus(response.getStatusLine().getStatusCode());
			result.setMessage(response.getStatusLine().getReasonPhrase());

			String jsonResponse = "";

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream instream = entity.getContent();
				byte[] tmp = new byte[2048];
				StringBuffer buffer = new StringBuffer();
				int l;
				while ((l = instream.read(tmp)) != -1) {
					buffer.append(new String(tmp, 0, l, "UTF-8"));
				}
				instream.close();
				jsonResponse = buffer.toString();
			}

			// {"token":"tokenstring"}
			if (!jsonResponse.startsWith("{\"token\":\"")) {
				return "";
			}

			return jsonResponse.substring(10, jsonResponse.length() - 2);

		} catch (ClientProtocolException e) {
			log.error("Error connecting to Usernote.", e);
		} catch (IOException e) {
			log.error("Error connecting to Usernote.", e);
		}
		return "";
	}

	/**
	 * Rebuilds the client for the proxy stored through the setters, so it must run after them and
	 * again after they change. With both a username and a password, NT credentials for the proxy
	 * host and port are put into a new context that every later request passes. socks=true routes
	 * both schemes through factories that open SOCKS sockets at "socks.address" and installs a
	 * JVM-wide Authenticator. socks=false sends requests through the host as an HTTP proxy and
	 * clears the default Authenticator. Without a proxy host, the direct client is rebuilt.
	 */
	public void initProxySettings(boolean socks) {
		if (proxy_host != null) {

			if (proxy_username != null && proxy_password != null) {
				Credentials creds = new NTCredentials(proxy_username, proxy_password, "", "");

				int domainIndex = proxy_username.indexOf("\\");
				if (domainIndex > 0) {
					String domain = proxy_username.substring(0, domainIndex);
					if (proxy_username.length() > domainIndex + 1) {
						String user = proxy_username.substring(domainIndex + 1);
						creds = new NTCredentials(user, proxy_password, "", domain);
					}
				}

				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(proxy_host, proxy_port), creds);
				context = HttpClientContext.create();
				context.setCredentialsProvider(credsProvider);
				context.setAttribute("socks.address", new InetSocketAddress(proxy_host, proxy_port));
			} else {
				context = HttpClientContext.create();
				context.setAttribute("socks.address", new InetSocketAddress(proxy_host, proxy_port));
			}

			HttpHost proxy = new HttpHost(proxy_host, proxy_port);
			DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);

			if (socks) {
				if ((proxy_username != null) && (proxy_password != null)) {
					Authenticator.setDefault(new Authenticator() {
						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							// The fields are read each time authentication is asked for, so later
							// setter changes reach SOCKS authentication as well.
							return new PasswordAuthentication(proxy_username, proxy_password.toCharArray());
						}
					});
				}

				ConnectionSocketFactory plainsf = new MyConnectionSocketFactory();

				MySSLConnectionSocketFactory factory = new MySSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

				Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create().register("http", plainsf).register("https", factory).build();

				// A separate single-connection manager serves the SOCKS registry; connManager
				// stays with the direct and HTTP-proxy clients.
				BasicHttpClientConnectionManager socksConnManager = new BasicHttpClientConnectionManager(registry);

				client = HttpClients.custom().setDefaultRequestConfig(config).setConnectionManager(socksConnManager).setDefaultCookieStore(new NonSecureCookieStore()).setUserAgent(userAgent).build();
			} else {
				Authenticator.setDefault(null);

				client = HttpClients.custom().setDefaultRequestConfig(config).setConnectionManager(connManager).setDefaultCookieStore(new NonSecureCookieStore()).setRoutePlanner(routePlanner)
						.setUserAgent(userAgent).build();
			}
		} else {
			buildBaseConnection();
		}
	}

	public String getProxy_host() {
		return proxy_host;
	}

	public void setProxy_host(String proxy_host) {
		this.proxy_host = proxy_host;
	}

	public int getProxy_port() {
		return proxy_port;
	}

	public void setProxy_port(int proxy_port) {
		this.proxy_port = proxy_port;
	}

	public String getProxy_username() {
		return proxy_username;
	}

	public void setProxy_username(String proxy_username) {
		this.proxy_username = proxy_username;
	}

	public String getProxy_password() {
		return proxy_password;
	}

	public void setProxy_password(String proxy_password) {
		this.proxy_password = proxy_password;
	}

	/**
	 * Sends a HEAD to the root URL directly, without doRequest, so there is no re-sign-in or
	 * redirect following. It returns true only when getUsernoteResult maps the reply to STATUS_OK,
	 * as it does for a 200 with no error array. A 302, 400, 404, 407, 500, 503 or an I/O error
	 * gives false.
	 */
	public boolean checkConnection() {

		final HttpHead httphead = new HttpHead(usernoteRootURL);
		httphead.setConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.NETSCAPE).build());
		// The second setConfig copies the first and turns redirects off. Because it starts from a
		// fresh builder, client defaults such as the 2000 ms connect timeout do not apply.
		httphead.setConfig(RequestConfig.copy(httphead.getConfig()).setRedirectsEnabled(false).build());

		HttpResponse response = null;
		try {
			response = (context != null) ? client.execute(httphead, context) : client.execute(httphead);

			if (response == null) {
				return false;
			}

			final UsernoteResult result = this.getUsernoteResult(response);

			if (result.getStatus() != STATUS_OK) {
				return false;
			}

			return true;
		} catch (IOException e) {
			log.error("Error connecting to Usernote while checking internet connection.", e);
		}

		return false;
	}

	/**
	 * Asks the server whether SAML sign-in is enabled, with 5000 ms limits on connecting, reading
	 * and waiting for the connection, instead of the client's infinite socket timeout. It returns
	 * true only for a mapped STATUS_OK reply whose body contains "saml":true with no space after
	 * the colon.
	 */
	public boolean checkSamlConfig() {
		final HttpGet httpGet = new HttpGet(UsernoteURLS.CHECK_SAML.getCompleteURL());
		RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(5000).setConnectTimeout(5000).setConnectionRequestTimeout(5000).setCookieSpec(CookieSpecs.NETSCAPE)
				.setRedirectsEnabled(false).build();
		httpGet.setConfig(requestConfig);

		HttpResponse response = null;
		try {
			response = (context != null) ? client.execute(httpGet, context) : client.execute(httpGet);

			if (response == null) {
				return false;
			}

			final UsernoteResult result = this.getUsernoteResult(response);

			if (result.getStatus() != STATUS_OK) {
				return false;
			}

			final String json = (String) result.getResponse();

			return json != null && json.contains("\"saml\":true");
		} catch (IOException e) {
			log.error("Error connecting to Usernote while checking is saml is active.", e);
		}

		return false;
	}

	/**
	 * A generic GET through doRequest, so it gets re-sign-in and redirect following;
	 * getUsernoteResult maps the body and status.
	 */
	public UsernoteResult sendGetRequest(String URL) throws FileNotFoundException, IOException {
		HttpGet httpget = new HttpGet(URL);
		httpget.setConfig(RequestConfig.copy(config).setCookieSpec(CookieSpecs.NETSCAPE).build());
		HttpResponse response = doRequest(httpget);
		if (response == null) {
			return returnConnectionErrorResult();
		}

		return getUsernoteResult(response);
	}

	/**
	 * The HEAD counterpart of sendGetRequest. No body is expected, so the mapped status is what
	 * matters.
	 */
	public UsernoteResult sendHeadRequest(String URL) throws FileNotFoundException, IOException {
		HttpHead httphead = new HttpHead(URL);
		httphead.setConfig(RequestConfig.copy(config).setCookieSpec(CookieSpecs.NETSCAPE).build());
		HttpResponse response = doRequest(httphead);
		if (response == null) {
			return returnConnectionErrorResult();
		}

		return getUsernoteResult(response);
	}

	/**
	 * Posts the request XML as a text part named requestXML and, when given, the attachment as a
	 * part named file. The reply is mapped like that of sendGetRequest.
	 */
	public UsernoteResult sendPostRequest(String URL, String xml, File attachment) throws FileNotFoundException, IOException {
		HttpPost httppost = new HttpPost(URL);
		httppost.setConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.NETSCAPE).build());

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.setCharset(StandardCharsets.UTF_8);

		try {
			builder.addPart("requestXML", new StringBody(xml, ContentType.create("text/plain", "UTF-8")));
			if (attachment != null) {
				FileBody bin = new FileBody(attachment);
				builder.addPart("file", bin);
			}
			httppost.setEntity(builder.build());

		} catch (Exception e) {
			log.error("Error in Usernote client: invalid parameter", e);
			return new UsernoteResult(ERROR_INVALID_PARAMETER, "Error in Usernote client: invalid parameter");
		}

		httppost.setEntity(builder.build());

		HttpResponse response = doRequest(httppost);
		if (response == null) {
			return returnConnectionErrorResult();
		}

		return getUsernoteResult(response);
	}

	/**
	 * Turns a response into a UsernoteResult, choosing how to read the body from its content type.
	 * The exact types application/zip and application/octet-stream with charset UTF-8 are saved to
	 * fixed files in the temp folder and returned as File. A type containing text/xml or json, or
	 * a missing content type, is read as a UTF-8 string. Any other type leaves the response as "".
	 * setResponse then maps the status.
	 */
	private UsernoteResult getUsernoteResult(HttpResponse response) {
		UsernoteResult result = new UsernoteResult();
		result.setStatus(response.getStatusLine().getStatusCode());

		Object responseValue = "";

		try {
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				if (entity.getContentType() != null) {
					if (entity.getContentType().getValue().equals("application/zip;charset=UTF-8")) {
						responseValue = getZipFile(entity);
					} else if (entity.getContentType().getValue().equals("application/octet-stream;charset=UTF-8")) {
						responseValue = getOctetStreamFile(entity);
					} else if (entity.getContentType().getValue().contains("text/xml")) {
						responseValue = getStringResult(entity);
					} else if (entity.getContentType().getValue().contains("json")) {
						responseValue = getStringResult(entity);
					}
				} else {
					responseValue = getStringResult(entity);
				}
				result.setResponse(responseValue);
			}
		} catch (IllegalStateException e) {
			log.error("Error in Usernote client: illegal state, probably response not consumed.", e);
			return returnConnectionErrorResult();
		} catch (IOException e) {
			log.error("Error connecting to Usernote.", e);
			return returnConnectionErrorResult();
		}

		setResponse(response, result, responseValue);

		try {
			// Consuming last releases the single managed connection. This matters when the content
			// type matched none of the readers and the stream was left unread.
			EntityUtils.consume(response.getEntity());
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Sends the XML as a multipart POST with no attachment; no HTTP DELETE method is used.
	 */
	public UsernoteResult sendDeleteRequest(String URL, String xml) throws FileNotFoundException, IOException {
		return sendPostRequest(URL, xml, null);
	}

	/**
	 * Maps the HTTP status onto result in this order: 500 to ERROR_INTERNAL_SERVER_ERROR, 503 to
	 * ERROR_CONNECTION, 302 to an expiry code or ERROR_INTERNAL_SERVER_ERROR, 400 and 404 to
	 * ERROR_BAD_REQUEST_ERROR, and 407 to ERROR_PROXY_AUTHENTICATION. For any other status, 200 or
	 * not, the body decides: no usernoteClientErrors entries give STATUS_OK, otherwise the first
	 * code sets status and response. A File body is never scanned, so a downloaded file with
	 * status 200 gives STATUS_OK.
	 */
	private void setResponse(HttpResponse response, UsernoteResult result, Object responseValue) {
		if (response.getStatusLine().getStatusCode() == 500) {
			result.setStatus(ERROR_INTERNAL_SERVER_ERROR);
			return;
		}

		if (response.getStatusLine().getStatusCode() == 503) {
			result.setStatus(ERROR_CONNECTION);
			return;
		}

		if (response.getStatusLine().getStatusCode() == 302) {
			for (Header h : response.getAllHeaders()) {
				if (h.getName().equalsIgnoreCase("location")) {
					if (h.getValue().contains("accountExpired.action")) {
						result.setStatus(ERROR_COMMERCIAL_EXPIRED);
						return;
					} else if (h.getValue().contains("trialExpired.action")) {
						result.setStatus(ERROR_TRIAL_EXPIRED);
						return;
					}
				}
			}
			result.setStatus(ERROR_INTERNAL_SERVER_ERROR);
			return;
		}

		if ((response.getStatusLine().getStatusCode() == 400) || (response.getStatusLine().getStatusCode() == 404)) {
			result.setStatus(ERROR_BAD_REQUEST_ERROR);
			return;
		}

		if (response.getStatusLine().getStatusCode() == 407) {
			result.setStatus(ERROR_PROXY_AUTHENTICATION);
		} else {
			String[] errorCodes = new String[0];

			if (responseValue instanceof String) {
				errorCodes = parseUsernoteClientErrors((String) responseValue);
			}

			if (errorCodes.length == 0) {
				result.setStatus(STATUS_OK);
				return;
			}

			final UsernoteResult res = buildResultFromUsernoteErrorCode(errorCodes[0]);

			result.setResponse(res.getResponse());
			result.setStatus(res.getStatus());

			return;
		}
	}

	/**
	 * Reads the whole stream as UTF-8 text in 2048-byte reads and closes it.
	 */
	private String getStringResult(HttpEntity entity) throws IllegalStateException, IOException {

		InputStream instream = entity.getContent();
		byte[] tmp = new byte[2048];
		StringBuffer buffer = new StringBuffer();
		int l;
		while ((l = instream.read(tmp)) != -1) {
			buffer.append(new String(tmp, 0, l, "UTF-8"));
		}
		instream.close();

		return buffer.toString();
	}

	/**
	 * Streams the body into the fixed file responseStream in the temp folder, overwriting any
	 * earlier download there, and returns a File for that path. Both streams are closed in the
	 * finally block even when a read or write fails.
	 */
	private File getOctetStreamFile(HttpEntity entity) throws IllegalStateException, IOException {
		FileOutputStream outStream = new FileOutputStream(getTempDir() + File.separator + "responseStream");
		InputStream instream = entity.getContent();

		BufferedOutputStream bos = new BufferedOutputStream(outStream);

		byte[] buff = new byte[2048];
		int bytesRead;

		try {
			while ((bytesRead = instream.read(buff, 0, buff.length)) > 0) {
				bos.write(buff, 0, bytesRead);
			}
			bos.flush();
		} finally {
			bos.close();
			instream.close();
		}

		return new File(getTempDir() + File.separator + "responseStream");
	}

	/**
	 * Works like getOctetStreamFile but writes to response.zip, so a zip download and an
	 * octet-stream download do not overwrite each other.
	 */
	private File getZipFile(HttpEntity entity) throws IllegalStateException, IOException {
		FileOutputStream outStream = new FileOutputStream(getTempDir() + File.separator + "response.zip");
		InputStream instream = entity.getContent();

		BufferedOutputStream bos = new BufferedOutputStream(outStream);

		byte[] buff = new byte[2048];
		int bytesRead;

		try {
			while ((bytesRead = instream.read(buff, 0, buff.length)) > 0) {
				bos.write(buff, 0, bytesRead);
			}
			bos.flush();
		} finally {
			bos.close();
			instream.close();
		}

		return new File(getTempDir() + File.separator + "response.zip");
	}

	/**
	 * Returns the JVM temp directory with exactly one separator and an application folder added,
	 * creating the folder if it does not exist yet.
	 */
	private static final String getTempDir() {
		String tempdir = System.getProperty("java.io.tmpdir");

		// Check to see if the path to the temp dir has a trailing separator
		if (!tempdir.endsWith(File.separator)) {
			tempdir = tempdir + File.separator;
		}

		// append the application specific folder to the temp dir
		tempdir = tempdir + "Mockup Studio";

		File tempDirFile = new File(tempdir);

		if (!tempDirFile.exists()) {
			tempDirFile.mkdirs();
		}

		return tempdir;
	}

	public String getUsernoteRootURL() {
		return usernoteRootURL;
	}

	/**
	 * Stores the URL with a trailing slash; a URL ending in /usernote becomes /usernote/. A null
	 * argument throws, which is why the constructor checks for null first.
	 */
	public void setUsernoteRootURL(String url) {

		if (url.endsWith("/")) {
			usernoteRootURL = url;
		} else {
			usernoteRootURL = url + "/";
		}

	}

	/**
	 * Clears the stored credentials and session flags so the next sign-in starts over and sends
	 * logDate again. tokenForSaml and loginToken are left as they are, and the client keeps its
	 * cookie store.
	 */
	public void reset() {

		this.username = null;
		this.password = null;
		this.signedIn = false;
		this.logDate = true;
	}

	/**
	 * TLS socket factory for the SOCKS route. createSocket returns an unconnected socket that goes
	 * through the SOCKS proxy at the context's "socks.address", and the inherited connect logic
	 * then runs the TLS handshake over it.
	 */
	public static class MySSLConnectionSocketFactory extends SSLConnectionSocketFactory {

		public MySSLConnectionSocketFactory(SSLContext sslContext, HostnameVerifier hostnameVerifier) {
			super(sslContext, hostnameVerifier);
		}

		public MySSLConnectionSocketFactory(SSLContext sslContext) {
			super(sslContext);
		}

		@Override
		public Socket createSocket(final HttpContext context) throws IOException {
			// The attribute comes from the context that initProxySettings creates whenever a proxy
			// host is set.
			final InetSocketAddress socksaddr = (InetSocketAddress) context.getAttribute("socks.address");
			final Proxy proxy = new Proxy(Proxy.Type.SOCKS, socksaddr);
			return new Socket(proxy);
		}

	}

	/**
	 * Plain-socket counterpart used for http, sending every connection through the same SOCKS
	 * proxy.
	 */
	public static class MyConnectionSocketFactory implements ConnectionSocketFactory {

		@Override
		public Socket createSocket(final HttpContext context) throws IOException {
			final InetSocketAddress socksaddr = (InetSocketAddress) context.getAttribute("socks.address");
			final Proxy proxy = new Proxy(Proxy.Type.SOCKS, socksaddr);
			return new Socket(proxy);
		}

		/**
		 * Uses the supplied socket or creates a SOCKS one, binds it to localAddress when one is
		 * given, and then connects with the given timeout. A SocketTimeoutException is rethrown as
		 * ConnectTimeoutException naming the host and the target address.
		 */
		@Override
		public Socket connectSocket(final int connectTimeout, Socket sock, final HttpHost host, final InetSocketAddress remoteAddress, final InetSocketAddress localAddress, final HttpContext context)
				throws IOException {
			Socket socket;
			if (sock != null) {
				socket = sock;
			} else {
				socket = createSocket(context);
			}
			if (localAddress != null) {
				socket.bind(localAddress);
			}
			try {
				socket.connect(remoteAddress, connectTimeout);
			} catch (SocketTimeoutException ex) {
				throw new ConnectTimeoutException(ex, host, new InetAddress[] { remoteAddress.getAddress() });
			}
			return socket;
		}
		
	}

	/**
	 * Returns the username stored by the last sign-in attempt, or null after reset; getPassword
	 * below works the same way.
	 */
	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isSignedIn() {
		return signedIn;
	}

	/**
	 * Lets outside code override the session flag, which decides whether getLoginToken returns a
	 * token or "".
	 */
	public void setSignedIn(boolean signed) {
		this.signedIn = signed;
	}

	public static class MyTrustSelfSignedStrategy implements TrustStrategy {

		/**
		 * The shared instance that initHttpClient passes to loadTrustMaterial.
		 */
		public final static MyTrustSelfSignedStrategy INSTANCE = new MyTrustSelfSignedStrategy();

		@Override
		public boolean isTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			chain[0].checkValidity(new Date());
			return true;
		}

	}

	/**
	 * The SAML token from the last sign-in attempt; reset does not clear it.
	 */
	public String getTokenForSaml() {
		return tokenForSaml;
	}

}
