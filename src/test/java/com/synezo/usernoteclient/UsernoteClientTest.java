package com.synezo.usernoteclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import usernoteserver.UsernoteServer;

/**
 * The jobs of the client, each through its public calls against the stand-in Usernote server started in-process,
 * then the error paths that they rest on. Pages that the stand-in has no answer for are faked on its HTTP server.
 */
public class UsernoteClientTest {

	private static final String USER = "alice", PASSWORD = "secret";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private UsernoteServer stub;
	private HttpServer server;
	private String base, root;
	private UsernoteClient client;
	private Headers lastRequest;

	@Before
	public void start() throws IOException {
		stub = new UsernoteServer(false, USER + ":" + PASSWORD);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/usernote/", stub);
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
		root = base + "/usernote/";
		UsernoteClient.initialize(root, "Tester/1.0");
		client = UsernoteClient.getInstance();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	// the jobs

	@Test
	public void pointsAtServerAndSendsUserAgent() throws IOException {
		UsernoteClient.initialize(base + "/elsewhere", " Tester/2.0 ");
		assertEquals(base + "/elsewhere/", UsernoteClient.getInstance().getUsernoteRootURL());
		UsernoteClient.getInstance().setUsernoteRootURL(root);
		assertEquals(root + "signin.action", UsernoteURLS.SIGNIN_URL.getCompleteURL());

		UsernoteClient.getInstance().sendGetRequest(fake("/agent", 200, null, null, ""));
		assertEquals("Tester/2.0", lastRequest.getFirst("User-Agent"));
	}

	@Test
	public void signsInWithPasswordOrSamlToken() {
		assertEquals(UsernoteClient.STATUS_OK, client.doForceSignIn(root + "signin.action", USER, PASSWORD, null, 7L, true).getStatus());
		assertTrue(client.isSignedIn());
		String token = client.getListProjectsURL().replaceAll(".*token=", "");

		client.reset();
		assertFalse(client.isSignedIn());
		assertEquals(UsernoteClient.STATUS_OK, client.doForceSignIn(null, null, token).getStatus());
		assertTrue(client.isSignedIn());
		assertEquals(UsernoteClient.STATUS_OK, client.getProjectList().getStatus());
	}

	@Test
	public void signInFollowsRedirectToHttpsAndKeepsItsSecureCookieOnHttp() throws Exception {
		HttpsServer https = httpsServer(keystore("-1d", 30));
		fake("/usernote/signin.action", 302, "Location", "https://localhost:" + https.getAddress().getPort() + "/usernote/signin.action?from=http", "");
		try {
			assertEquals(UsernoteClient.STATUS_OK, client.doForceSignIn(USER, PASSWORD, null).getStatus());
			assertEquals(UsernoteClient.STATUS_OK, client.doPublishPrototype(vp("a.vp"), "d", "1", null, "Over http", "i").getStatus());

			final String[] form = new String[1];
			https.createContext("/account/signin.action", exchange -> {
				form[0] = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			});
			fake("/account/signin.action", 302, "Location", "https://localhost:" + https.getAddress().getPort() + "/account/signin.action", "");
			client.doForceSignIn(base + "/account/signin.action", USER, PASSWORD, null, 7L, true);
			assertTrue(form[0].contains("accountId=7"));
		} finally {
			https.stop(0);
		}
	}

	@Test
	public void signsInAgainWhenSessionIsLostAndFollowsOtherRedirects() {
		signIn();
		client.initProxySettings(false);
		assertEquals(UsernoteClient.STATUS_OK, client.doPublishPrototype(vp("a.vp"), "d", "1", null, "After a lost session", "i").getStatus());

		fake("/old/", 302, "Location", root + "doPublishPrototype.action", "");
		client.setUsernoteRootURL(base + "/old/");
		assertEquals(UsernoteClient.STATUS_OK, client.doPublishPrototype(vp("b.vp"), "d", "1", null, "Moved", "i").getStatus());
		client.setUsernoteRootURL(root);
		client.initProxySettings(false);
		assertTrue(((String) client.getProjectList().getResponse()).contains("name=\"Moved\""));
	}

	@Test
	public void listsProjects() {
		signIn();
		client.doPublishPrototype(vp("shop.vp"), "Shop", "1", null, "Shop", "i");
		client.doPublishPrototype(vp("blog.vp"), "Blog", "1", null, "Blog", "i");
		UsernoteResult list = client.getProjectList();
		assertEquals(UsernoteClient.STATUS_OK, list.getStatus());
		assertTrue(((String) list.getResponse()).matches(".*<project id=\"\\d+\" name=\"Shop\"><prototype id=\"\\d+\" name=\"shop.vp\".*"
				+ "<project id=\"\\d+\" name=\"Blog\"><prototype id=\"\\d+\" name=\"blog.vp\".*"));
	}

	@Test
	public void publishesToNewAndExistingProject() {
		signIn();
		UsernoteResult created = client.doPublishPrototype(vp("home.vp"), "Home page", "1", null, "Site", "i");
		assertEquals(UsernoteClient.STATUS_OK, created.getStatus());
		String projectId = client.getParameter((String) created.getResponse(), "projectId");
		assertTrue(created.getBeanData().matches(Pattern.quote(root + "listPrototypes.action?token=") + "\\w+&projectId=" + projectId));

		UsernoteResult added = client.doPublishPrototype(vp("about.vp"), "About page", "1", projectId, null, "i");
		assertEquals(UsernoteClient.STATUS_OK, added.getStatus());
		assertTrue(added.getBeanData().matches(Pattern.quote(root + "listProjects.action?token=") + "\\w+"));
		assertTrue(((String) client.getProjectList().getResponse()).matches(".*<project id=\"" + projectId + "\" name=\"Site\">"
				+ "<prototype [^>]*name=\"home.vp\"[^>]*/><prototype [^>]*name=\"about.vp\" version=\"1\" description=\"About page\"/></project>.*"));
	}

	@Test
	public void publishesForTest() throws IOException {
		signIn();
		String prototypeId = prototypeId(client.doPublishPrototype(vp("test.vp"), "d", "1", null, "Tested", "i"));
		UsernoteResult test = client.doPublishForTest("1", prototypeId, "i");
		assertEquals(UsernoteClient.STATUS_OK, test.getStatus());
		assertEquals(root + "test/" + prototypeId, test.getResponse());
		assertEquals("content of test.vp", read((File) client.sendGetRequest((String) test.getResponse()).getResponse()));
	}

	@Test
	public void uploadsNewVersions() {
		signIn();
		UsernoteResult created = client.doPublishPrototype(vp("app.vp"), "first", "1", null, "App", "i");
		String projectId = client.getParameter((String) created.getResponse(), "projectId");
		String prototypeId = prototypeId(created);

		assertEquals(UsernoteClient.STATUS_OK, client.doNewPrototypeVersion(vp("app.vp"), "second", "1", projectId, prototypeId, "i").getStatus());
		UsernoteResult third = client.doNewPrototypeVersion(vp("app.vp"), "third", true, "1", projectId, prototypeId, "i");
		assertEquals(UsernoteClient.STATUS_OK, third.getStatus());
		assertTrue(third.getBeanData().matches(Pattern.quote(root + "listPrototypes.action?token=") + "\\w+&projectId=" + projectId));
		assertTrue(((String) client.getProjectList().getResponse()).contains("name=\"app.vp\" version=\"3\" description=\"third\""));
	}

	@Test
	public void opensWebPagesWithLoginToken() {
		signIn();
		assertTrue(client.getListProjectsURL().matches(Pattern.quote(root + "listProjects.action?token=") + "\\w+"));
		assertTrue(client.getAccountSettingsURL().matches(Pattern.quote(root + "accountSettings.action?token=") + "\\w+"));
		assertTrue(client.getManageUsersURL().matches(Pattern.quote(root + "listUsers.action?token=") + "\\w+"));
		String token = client.getManageUsersAdminURL().replaceAll(Pattern.quote(root + "listUsersAdmin.action?token="), "");

		client.reset();
		assertEquals(UsernoteClient.STATUS_OK, client.doForceSignIn(null, null, token).getStatus());
	}

	@Test
	public void checksConnection() {
		assertTrue(client.checkConnection());
	}

	@Test
	public void checksSamlConfig() {
		assertFalse(client.checkSamlConfig());
		server.createContext("/saml/", new UsernoteServer(true));
		client.setUsernoteRootURL(base + "/saml/");
		assertTrue(client.checkSamlConfig());
	}

	@Test
	public void sendsReport() throws IOException {
		assertEquals(200, client.sendReport(new URL(root + "report.action"), "It broke"));
	}

	@Test
	public void sendsPlainRequests() throws IOException {
		signIn();
		client.doPublishPrototype(vp("plain.vp"), "d", "1", null, "Plain", "i");
		assertTrue(((String) client.sendGetRequest(root + "doGetProjects.action").getResponse()).contains("name=\"Plain\""));
		assertEquals(UsernoteClient.STATUS_OK, client.sendHeadRequest(root).getStatus());

		String echo = fake("/echo", 200, "Content-Type", "text/xml;charset=UTF-8", null);
		String posted = (String) client.sendPostRequest(echo, "<delete id=\"3\"/>", vp("sent.vp")).getResponse();
		assertTrue(posted.contains("<delete id=\"3\"/>") && posted.contains("content of sent.vp"));
		assertTrue(((String) client.sendDeleteRequest(echo, "<delete id=\"4\"/>").getResponse()).contains("<delete id=\"4\"/>"));
	}

	@Test
	public void executesJsonRequests() throws IOException {
		UsernoteResult result = client.executeJSONRequest(new HttpGet(root + "checkSaml.action"));
		assertEquals(200, result.getStatus());
		assertEquals("OK", result.getMessage());
		assertEquals("{\"saml\":false}", result.getResponse());

		assertEquals(201, client.executeJSONRequest(new HttpPost(fake("/json", 201, null, null, "")), true).getStatus());
		assertEquals("application/json", lastRequest.getFirst("Content-type"));
	}

	@Test
	public void goesThroughHttpProxyWithBasicSignIn() throws IOException {
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String expected = "Basic " + Base64.getEncoder().encodeToString("proxyuser:proxypass".getBytes(StandardCharsets.UTF_8));
		proxy.createContext("/usernote/", stub).getFilters().add(new Filter() {
			@Override
			public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
				if (expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
					chain.doFilter(exchange);
					return;
				}
				exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
				exchange.sendResponseHeaders(407, -1);
				exchange.close();
			}

			@Override
			public String description() {
				return "proxy sign-in";
			}
		});
		proxy.start();
		try {
			// only the proxy can answer for a host name that does not resolve
			UsernoteClient.initialize("http://usernote.proxied.invalid/usernote/", null);
			client = UsernoteClient.getInstance();
			client.setProxy_host("127.0.0.1");
			client.setProxy_port(proxy.getAddress().getPort());
			client.setProxy_username("proxyuser");
			client.setProxy_password("wrong");
			client.initProxySettings(false);
			assertEquals(UsernoteClient.ERROR_PROXY_AUTHENTICATION, client.doForceSignIn(USER, PASSWORD, null).getStatus());

			client.setProxy_password("proxypass");
			client.initProxySettings(false);
			assertEquals(UsernoteClient.STATUS_OK, client.doForceSignIn(USER, PASSWORD, null).getStatus());
			assertEquals(UsernoteClient.STATUS_OK, client.doPublishPrototype(vp("p.vp"), "d", "1", null, "Proxied", "i").getStatus());
		} finally {
			proxy.stop(0);
		}
	}

	@Test
	public void readsParameterOfResponse() {
		assertEquals("12", client.getParameter("{\"projectId\":12,\"prototypeId\":13}", "projectId"));
		assertEquals("", client.getParameter("{\"prototypeId\":13}", "projectId"));
	}

	@Test
	public void trustsSelfSignedCertificateWhileValid() throws Exception {
		assertTrue(checkConnectionOverHttps(keystore("-1d", 30)));
		assertFalse(checkConnectionOverHttps(keystore("-10d", 1)));
	}

	// the error paths

	@Test
	public void wrongPasswordIsBadSignIn() {
		assertEquals(UsernoteClient.ERROR_BAD_SIGNIN, client.doForceSignIn(USER, "wrong", null).getStatus());
		assertFalse(client.isSignedIn());
	}

	@Test
	public void publishErrorsBecomeErrorCodes() {
		signIn();
		client.doPublishPrototype(vp("a.vp"), "d", "1", null, "Taken", "i");
		assertEquals(UsernoteClient.ERROR_PROJECT_NAME_EXISTS, client.doPublishPrototype(vp("b.vp"), "d", "1", null, "Taken", "i").getStatus());
		assertEquals(UsernoteClient.ERROR_INVALID_PARAMETER, client.doPublishPrototype(vp("c.vp"), "d", "1", null, "New", null).getStatus());
	}

	@Test
	public void serverAnswersBecomeErrorCodes() throws IOException {
		assertEquals(UsernoteClient.ERROR_INTERNAL_SERVER_ERROR, post(fake("/500", 500, null, null, "")).getStatus());
		assertEquals(UsernoteClient.ERROR_CONNECTION, post(fake("/503", 503, null, null, "")).getStatus());
		assertEquals(UsernoteClient.ERROR_TRIAL_EXPIRED, post(fake("/trial", 302, "Location", base + "/trialExpired.action", "")).getStatus());
		assertEquals(UsernoteClient.ERROR_COMMERCIAL_EXPIRED, post(fake("/account", 302, "Location", base + "/accountExpired.action", "")).getStatus());
		assertEquals(UsernoteClient.ERROR_BAD_REQUEST_ERROR, post(fake("/400", 400, null, null, "")).getStatus());
		assertEquals(UsernoteClient.ERROR_BAD_REQUEST_ERROR, post(root + "nowhere.action").getStatus());
		assertEquals(UsernoteClient.ERROR_PROXY_AUTHENTICATION, post(fake("/407", 407, null, null, "")).getStatus());
		client.setUsernoteRootURL(fake("/forbidden/", 403, null, null, "<html>Forbidden</html>"));
		assertEquals(UsernoteClient.ERROR_BAD_REQUEST_ERROR, client.getProjectList().getStatus());
		client.setUsernoteRootURL(root + "gone/");
		assertEquals(UsernoteClient.ERROR_BAD_REQUEST_ERROR, client.getProjectList().getStatus());

		UsernoteResult message = post(fake("/message", 200, "Content-Type", "application/json", "{\"usernoteClientErrors\":[\"-200:Down for maintenance\"]}"));
		assertEquals(UsernoteClient.ERROR_SHOW_USERNOTE_MESSAGE, message.getStatus());
		assertEquals("Down for maintenance", message.getResponse());
	}

	@Test
	public void savesZipAndOctetStreamAnswersAsFiles() throws IOException {
		UsernoteResult zip = client.sendGetRequest(fake("/zip", 200, "Content-Type", "application/zip;charset=UTF-8", "zip bytes"));
		assertEquals("zip bytes", read((File) zip.getResponse()));
		UsernoteResult stream = client.sendGetRequest(fake("/stream", 200, "Content-Type", "application/octet-stream;charset=UTF-8", "stream bytes"));
		assertEquals("stream bytes", read((File) stream.getResponse()));
	}

	@Test
	public void checkConnectionFailsWhenNothingListens() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		client.setUsernoteRootURL("http://localhost:" + socket.getLocalPort() + "/usernote/");
		assertFalse(client.checkConnection());
	}

	@Test
	public void pageUrlsHaveEmptyTokenWhenSignedOut() {
		assertEquals(root + "listProjects.action?token=", client.getListProjectsURL());
		assertEquals(root + "accountSettings.action?token=", client.getAccountSettingsURL());
	}

	// helpers

	private void signIn() {
		assertEquals(UsernoteClient.STATUS_OK, client.doForceSignIn(USER, PASSWORD, null).getStatus());
	}

	private UsernoteResult post(String url) throws IOException {
		return client.sendPostRequest(url, "<request/>", null);
	}

	/**
	 * Adds a page to the test server that records the request's headers and answers the status, the header and the
	 * body given, or the request's body where the body is null.
	 */
	private String fake(String path, final int status, final String header, final String value, final String body) {
		server.createContext(path, exchange -> {
			lastRequest = exchange.getRequestHeaders();
			byte[] answer = (body != null ? body : new Scanner(exchange.getRequestBody(), "ISO-8859-1").useDelimiter("\\A").next())
					.getBytes(StandardCharsets.ISO_8859_1);
			if (header != null) {
				exchange.getResponseHeaders().add(header, value);
			}
			exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		return base + path;
	}

	private File vp(String name) {
		try {
			File file = new File(folder.getRoot(), name);
			Files.write(file.toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
			return file;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String prototypeId(UsernoteResult published) {
		Matcher matcher = Pattern.compile("\"prototypeId\":(\\d+)").matcher((String) published.getResponse());
		assertTrue(matcher.find());
		return matcher.group(1);
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** A keystore with a self-signed certificate for localhost, valid from the start given (keytool's form) for the days given. */
	private File keystore(String start, int days) throws Exception {
		File file = new File(folder.getRoot(), "server" + start + days + ".p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "server",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-startdate", start, "-validity", String.valueOf(days))
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		return file;
	}

	private HttpsServer httpsServer(File keystore) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/usernote/", stub);
		https.start();
		return https;
	}

	private boolean checkConnectionOverHttps(File keystore) throws Exception {
		HttpsServer https = httpsServer(keystore);
		try {
			UsernoteClient.initialize("https://localhost:" + https.getAddress().getPort() + "/usernote/", null);
			return UsernoteClient.getInstance().checkConnection();
		} finally {
			https.stop(0);
		}
	}

}
