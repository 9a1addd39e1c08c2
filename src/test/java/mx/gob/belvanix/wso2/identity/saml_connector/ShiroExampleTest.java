/*
 * Runs the shiro example application and the IdP, and drives the Shiro login, the return to the
 * first page, and logout from either side through Browser. The servers are shared by the class and
 * each test has its own Browser.
 */
package mx.gob.belvanix.wso2.identity.saml_connector;

import static mx.gob.belvanix.wso2.identity.saml_connector.Browser.APP;
import static mx.gob.belvanix.wso2.identity.saml_connector.Browser.IDP;
import static mx.gob.belvanix.wso2.identity.saml_connector.Browser.location;
import static mx.gob.belvanix.wso2.identity.saml_connector.Browser.samlResponse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import idp.StandInIdP;

/**
 * The Shiro variant, as the example web application of example/shiro maps it,
 * against the stand-in IdP.
 */
public class ShiroExampleTest {

	/**
	 * Started once for all the tests of the class and stopped after the last one.
	 */
	private static HttpServer idp;
	private static Server app;

	@BeforeClass
	public static void start() throws Exception {
		idp = StandInIdP.start();
		app = Example.start("shiro");
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
		idp.stop(0);
	}

	@Test
	public void servletLogsTheSubjectInAndOut() throws Exception {
		Browser browser = new Browser();
		// the IdP's Response is the first request that the servlet sees
		HttpResponse<String> idpPage = browser.follow(browser.send(APP + "/samlLogin", null));
		String response = samlResponse(browser.submit(idpPage, "user=alice"));
		// Posting the IdP's Response to /saml logs the Shiro subject in and redirects to the home
		// page.
		assertEquals(APP + "/pages/home.html", location(browser.send(APP + "/saml",
				"SAMLResponse=" + URLEncoder.encode(response, StandardCharsets.UTF_8))));
		assertEquals(200, browser.send(APP + "/pages/home.html", null).statusCode());

		HttpResponse<String> toIdP = browser.send(APP + "/saml?logout", null);
		assertTrue(location(toIdP).startsWith(IDP + "/samlsso?SAMLRequest="));
		// Following the logout through the IdP ends on index.html; home.html then starts a new
		// login at /samlLogin.
		assertEquals(APP + "/index.html", browser.follow(toIdP).uri().toString());
		assertTrue(location(browser.send(APP + "/pages/home.html", null)).startsWith(APP + "/samlLogin"));
		// A second /saml?logout, with no one logged in, goes straight to index.html and not to the
		// IdP.
		assertEquals(APP + "/index.html", location(browser.send(APP + "/saml?logout", null)));
	}

	@Test
	public void loginGoesBackToTheFirstPage() throws Exception {
		// The query string of the first page survives the round trip through the IdP.
		HttpResponse<String> page = new Browser().signIn("/pages/home.html?x=1", "siam");
		assertEquals(APP + "/pages/home.html?x=1", page.uri().toString());
		assertEquals(200, page.statusCode());
	}

	@Test
	public void logoutHereAndAtTheIdP() throws Exception {
		Browser browser = new Browser();
		browser.signIn("/pages/home.html", "alice");
		assertTrue(new Browser().send(IDP + "/logout?user=alice", null).body().contains("answered 200"));
		// After the IdP's server-to-server logout, the first request redirects to the root and the
		// next one starts a new login.
		assertEquals(APP, location(browser.send(APP + "/pages/home.html", null)));
		assertTrue(location(browser.send(APP + "/pages/home.html", null)).startsWith(APP + "/samlLogin"));

		browser.signIn("/pages/home.html", "alice");
		// Logout started here through /samlLogout also ends on index.html once the IdP's answer is
		// followed.
		assertEquals(APP + "/index.html", browser.follow(browser.send(APP + "/samlLogout", null)).uri().toString());
		assertTrue(location(browser.send(APP + "/pages/home.html", null)).startsWith(APP + "/samlLogin"));
	}

}
