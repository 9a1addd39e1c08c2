package mx.gob.belvanix.wso2.identity.saml_connector;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;

/**
 * A browser for the tests of the examples: it keeps cookies, follows redirects
 * and posts the IdP's auto-submitting forms.
 */
class Browser {

	static final String APP = "http://localhost:8080/app";
	static final String IDP = "http://localhost:9443";

	private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();

	/** A GET, or a POST of the form when there is one; nothing is followed. */
	HttpResponse<String> send(String url, String form) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form));
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Follows redirects and auto-submitting forms up to the first other page. */
	HttpResponse<String> follow(HttpResponse<String> response) throws Exception {
		while (true) {
			if (response.statusCode() == 302) {
				response = send(location(response), null);
			} else if (response.body().contains("document.forms[0].submit()")) {
				response = submit(response, "");
			} else {
				return response;
			}
		}
	}

	/** Opens the page of the application, signs in at the IdP as the user and follows. */
	HttpResponse<String> signIn(String path, String user) throws Exception {
		return follow(submit(follow(send(APP + path, null)), "user=" + user));
	}

	/** Posts the form of the page with its hidden fields and the extra ones. */
	HttpResponse<String> submit(HttpResponse<String> page, String extra) throws Exception {
		Matcher action = Pattern.compile("action='([^']*)'").matcher(page.body());
		Matcher field = Pattern.compile("type='hidden' name='([^']*)' value='([^']*)'").matcher(page.body());
		assertTrue(page.body(), action.find());
		StringBuilder form = new StringBuilder(extra);
		while (field.find()) {
			form.append('&').append(field.group(1)).append('=')
					.append(URLEncoder.encode(field.group(2), StandardCharsets.UTF_8));
		}
		return send(page.uri().resolve(action.group(1)).toString(), form.toString());
	}

	void cookie(String name, String value) {
		HttpCookie cookie = new HttpCookie(name, value);
		cookie.setPath("/app");
		cookies.getCookieStore().add(URI.create(APP), cookie);
	}

	static String location(HttpResponse<String> response) {
		return response.headers().firstValue("Location").orElse(null);
	}

	static String samlResponse(HttpResponse<String> page) {
		Matcher value = Pattern.compile("name='SAMLResponse' value='([^']*)'").matcher(page.body());
		return value.find() ? value.group(1) : null;
	}

}
