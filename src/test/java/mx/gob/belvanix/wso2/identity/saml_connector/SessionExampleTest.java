/*
 * Runs the session example application and the IdP on their fixed ports and drives them through
 * Browser. Each test uses its own Browser, so cookies and sessions stay apart while the servers
 * are shared.
 */
package mx.gob.belvanix.wso2.identity.saml_connector;

import static mx.gob.belvanix.wso2.identity.saml_connector.Browser.APP;
import static mx.gob.belvanix.wso2.identity.saml_connector.Browser.IDP;
import static mx.gob.belvanix.wso2.identity.saml_connector.Browser.location;
import static mx.gob.belvanix.wso2.identity.saml_connector.Browser.samlResponse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import idp.StandInIdP;

/**
 * The session and Spring Security variants, as the example web application of
 * example/session maps them, against the stand-in IdP.
 */
public class SessionExampleTest {

	/**
	 * Started once for the class and shared by every test, so a test must not depend on sessions
	 * left by another.
	 */
	private static HttpServer idp;
	private static Server app;

	@BeforeClass
	public static void start() throws Exception {
		// The IdP starts first; the application's pages redirect to it from the first request.
		idp = StandInIdP.start();
		app = Example.start("session");
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
		idp.stop(0);
	}

	/**
	 * The Base64 of a SAMLResponse holds plus and slash signs, so it is URL-encoded into the form
	 * body.
	 */
	private static String form(String samlResponse) {
		return "SAMLResponse=" + URLEncoder.encode(samlResponse, StandardCharsets.UTF_8);
	}

	@Test
	public void servletSignsInWithTheIdPsResponse() throws Exception {
		Browser browser = new Browser();
		// Following from /saml ends on the IdP's user form, not on the application.
		HttpResponse<String> idpPage = browser.follow(browser.send(APP + "/saml", null));
		// Submitting without following keeps the IdP's auto-posting page, so the SAMLResponse can
		// be taken out and posted by hand.
		String response = samlResponse(browser.submit(idpPage, "user=alice"));

		assertEquals(APP + "/secure/home.html", location(browser.send(APP + "/saml", form(response))));
		assertEquals(200, browser.send(APP + "/secure/home.html", null).statusCode());
	}

	@Test
	public void logoutStartedHereEndsTheSession() throws Exception {
		Browser browser = new Browser();
		browser.signIn("/secure/home.html", "alice");
		HttpResponse<String> toIdP = browser.send(APP + "/saml?logout", null);
		assertTrue(location(toIdP).startsWith(IDP + "/samlsso?SAMLRequest="));
		// The IdP answers the LogoutRequest with a page that auto-posts a LogoutResponse.
		HttpResponse<String> idpPage = browser.send(location(toIdP), null);
		// the IdP's LogoutResponse: SAMLAuthServlet and SAMLLogout send it to unloggedURL
		assertEquals(APP + "/index.html", location(browser.send(APP + "/saml", form(samlResponse(idpPage)))));
		// Following the same page posts to the IdP's logout URL, /samlLogout by default, which
		// ends on the same page.
		assertEquals(APP + "/index.html", browser.follow(idpPage).uri().toString());
		assertEquals(APP + "/saml", location(browser.send(APP + "/secure/home.html", null)));

		browser.signIn("/secure/home.html", "alice");
		assertTrue(location(browser.send(APP + "/samlLogout", null)).startsWith(IDP + "/samlsso?SAMLRequest="));
		// A second /samlLogout, with the session already ended, redirects to the application root
		// instead of the IdP.
		assertEquals(APP, location(browser.send(APP + "/samlLogout", null)));
	}

	@Test
	public void guardSendsNobodyToSaml() throws Exception {
		assertEquals(APP + "/saml", location(new Browser().send(APP + "/secure/home.html", null)));
	}

	@Test
	public void filterSignsInAndOutAndLetsThePageThrough() throws Exception {
		Browser browser = new Browser();
		// the IdP's Response is the first request that the filter sees
		String response = samlResponse(browser.submit(browser.follow(browser.send(APP + "/saml", null)), "user=carol"));

		// The filter signs the user in from the posted Response and redirects to the same page,
		// now as a GET.
		assertEquals(APP + "/complete/page.html", location(browser.send(APP + "/complete/page.html", form(response))));
		assertEquals(200, browser.send(APP + "/complete/page.html", null).statusCode());
		assertTrue(location(browser.send(APP + "/complete/page.html?logout", null)).startsWith(IDP + "/samlsso?SAMLRequest="));
		// After logging out, the page starts a new login at the IdP instead of being served.
		assertTrue(location(browser.send(APP + "/complete/page.html", null)).startsWith(IDP + "/samlsso?SAMLRequest="));
	}

	@Test
	public void loginGoesBackToTheFirstPage() throws Exception {
		Browser browser = new Browser();
		HttpResponse<String> idpPage = browser.follow(browser.send(APP + "/pages/page.html?x=1", null));
		// A request for a stylesheet between the first page and the login must not replace the
		// page that the login returns to.
		browser.send(APP + "/pages/style.css", null);
		HttpResponse<String> page = browser.follow(browser.submit(idpPage, "user=dave"));
		assertEquals(APP + "/pages/page.html?x=1", page.uri().toString());
		assertEquals(200, page.statusCode());

		// A .do page does not become the page the login returns to; this login ends on
		// /secure/home.html.
		assertEquals(APP + "/secure/home.html", new Browser().signIn("/pages/home.do", "dave").uri().toString());
	}

	@Test
	public void logoutStartedAtTheIdPEndsTheUsersSession() throws Exception {
		Browser erin = new Browser();
		erin.signIn("/pages/page.html", "erin");
		Browser frank = new Browser();
		frank.signIn("/pages/page.html", "frank");

		// The IdP posts its LogoutRequest server to server, with none of erin's cookies, and the
		// body only reports the status the application answered.
		assertTrue(new Browser().send(IDP + "/logout?user=erin", null).body().contains("answered 200"));
		// erin's session ends on her next request, which redirects to the root; the following one
		// starts a new login, while frank's session is untouched.
		assertEquals(APP, location(erin.send(APP + "/pages/page.html", null)));
		assertEquals(APP + "/saml", location(erin.send(APP + "/pages/page.html", null)));
		assertEquals(200, frank.send(APP + "/pages/page.html", null).statusCode());
	}

	@Test
	public void tuEmpresaFilterAlsoExpiresTheCookie() throws Exception {
		Browser browser = new Browser();
		browser.signIn("/tu/page.html", "gina");
		// The cookie is set with the /app path so that it is sent with the page request below.
		browser.cookie("logeado", "si");
		new Browser().send(IDP + "/logout?user=gina", null);

		HttpResponse<String> response = browser.send(APP + "/tu/page.html", null);
		assertEquals(APP, location(response));
		// Max-Age=0 in a Set-Cookie header tells the browser to drop the cookie.
		assertTrue(response.headers().allValues("Set-Cookie").stream()
				.anyMatch(cookie -> cookie.startsWith("logeado=") && cookie.contains("Max-Age=0")));
	}

	@Test
	public void alteredResponseSignsNobodyIn() throws Exception {
		Browser browser = new Browser();
		HttpResponse<String> idpPage = browser.follow(browser.send(APP + "/saml", null));
		String xml = new String(Base64.getDecoder().decode(samlResponse(browser.submit(idpPage, "user=alice"))),
				StandardCharsets.UTF_8);
		// Swapping the user name inside the signed XML breaks the signature.
		String altered = Base64.getEncoder().encodeToString(xml.replace(">alice<", ">admin<").getBytes(StandardCharsets.UTF_8));

		// /samlLogin gives no redirect at all for the altered Response, while /saml sends it to
		// index.html; either way, no session is opened.
		assertNull(location(browser.send(APP + "/samlLogin", form(altered))));
		assertEquals(APP + "/index.html", location(browser.send(APP + "/saml", form(altered))));
		assertEquals(APP + "/saml", location(browser.send(APP + "/secure/home.html", null)));
	}

	@Test
	public void springSecurityTakesTheSessionsUser() throws Exception {
		Browser browser = new Browser();
		// Without a session the Spring Security page sends the visitor to /saml; after signing in
		// through the IdP it is served.
		assertEquals(APP + "/saml", location(browser.send(APP + "/spring/page.html", null)));
		browser.signIn("/spring/page.html", "alice");
		assertEquals(200, browser.send(APP + "/spring/page.html", null).statusCode());
	}

	@Test
	public void siamPageNeedsTheSiamProfile() throws Exception {
		Browser siam = new Browser();
		siam.signIn("/secure/home.html", "siam.user");
		assertEquals(200, siam.send(APP + "/spring/siam/page.html", null).statusCode());
		Browser other = new Browser();
		other.signIn("/secure/home.html", "mua.user");
		// Per RulesTest, mua.user gets MUA and ANONYMUS but not SIAM, so the SIAM page is
		// forbidden.
		assertEquals(403, other.send(APP + "/spring/siam/page.html", null).statusCode());
	}

}
