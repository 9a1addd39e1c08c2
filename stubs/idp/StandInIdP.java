/*
 * A stand-in for WSO2 Identity Server, which can't be had here: a plain SAML 2.0
 * IdP on localhost:9443 (the port of idp.sso.url in saml.properties), for the
 * example web applications and their tests. It is no part of the library.
 *   GET  /samlsso?SAMLRequest=..  an AuthnRequest gets a form asking for the user;
 *                                 a LogoutRequest gets a LogoutResponse posted to the SP's logout URL
 *   POST /samlsso                 that form: a Response for the user, signed with stubs/idp.p12,
 *                                 posted to the AuthnRequest's AssertionConsumerServiceURL
 *   GET  /logout?user=U           a LogoutRequest for U, posted server to server to the SP's logout URL
 * The SP's logout URL is the system property sp.logout.url.
 */
package idp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.InflaterInputStream;
import java.util.zip.Inflater;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusResponseType;
import org.opensaml.saml2.core.Subject;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInIdP {

	private static final String SP_LOGOUT_URL = System.getProperty("sp.logout.url",
			"http://localhost:8080/app/samlLogout");

	private static final BasicX509Credential credential = new BasicX509Credential();

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in IdP at http://localhost:9443/samlsso");
	}

	public static HttpServer start() throws Exception {
		DefaultBootstrap.bootstrap();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/idp.p12")) {
			keyStore.load(in, "stand-in".toCharArray());
		}
		credential.setEntityCertificate((X509Certificate) keyStore.getCertificate("idp"));
		credential.setPrivateKey((PrivateKey) keyStore.getKey("idp", "stand-in".toCharArray()));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 9443), 0);
		server.createContext("/samlsso", StandInIdP::sso);
		server.createContext("/logout", StandInIdP::logout);
		server.start();
		return server;
	}

	private static void sso(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		try {
			if (params.containsKey("SAMLRequest")) {
				XMLObject request = unmarshall(new InflaterInputStream(new ByteArrayInputStream(
						Base64.getMimeDecoder().decode(params.get("SAMLRequest"))), new Inflater(true)).readAllBytes());
				if (request instanceof AuthnRequest) {
					AuthnRequest authnRequest = (AuthnRequest) request;
					// Only a user name is asked for, and the POST branch below signs a Response
					// for whatever user is posted, while an IdP in real use authenticates the user
					// before it issues a Response.
					reply(exchange, "<form method='post' action='/samlsso'>"
							+ "<input type='hidden' name='id' value='" + authnRequest.getID() + "'>"
							+ "<input type='hidden' name='acs' value='" + authnRequest.getAssertionConsumerServiceURL() + "'>"
							+ "User: <input name='user'> <button>Sign in</button></form>");
				} else {
					LogoutResponse logoutResponse = build(LogoutResponse.DEFAULT_ELEMENT_NAME);
					fill(logoutResponse, ((LogoutRequest) request).getID(), SP_LOGOUT_URL);
					reply(exchange, autoPost(SP_LOGOUT_URL, logoutResponse));
				}
			} else {
				reply(exchange, autoPost(params.get("acs"), response(params.get("user"), params.get("id"), params.get("acs"))));
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static void logout(HttpExchange exchange) throws IOException {
		String user = params(exchange).get("user");
		LogoutRequest request = build(LogoutRequest.DEFAULT_ELEMENT_NAME);
		request.setID("_" + UUID.randomUUID());
		request.setIssueInstant(new DateTime());
		request.setDestination(SP_LOGOUT_URL);
		request.setIssuer(issuer());
		request.setNameID(build(NameID.DEFAULT_ELEMENT_NAME));
		request.getNameID().setValue(user);
		HttpURLConnection connection = (HttpURLConnection) new URL(SP_LOGOUT_URL).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("SAMLRequest=" + URLEncoder.encode(encode(request), "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		reply(exchange, "LogoutRequest for " + user + ": the SP answered " + connection.getResponseCode());
	}

	/** A Response for the user, signed, with an assertion of his subject and authentication. */
	private static Response response(String user, String inResponseTo, String acs) throws Exception {
		Response response = build(Response.DEFAULT_ELEMENT_NAME);
		fill(response, inResponseTo, acs);
		Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
		assertion.setID("_" + UUID.randomUUID());
		assertion.setIssueInstant(new DateTime());
		assertion.setIssuer(issuer());
		Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
		subject.setNameID(build(NameID.DEFAULT_ELEMENT_NAME));
		subject.getNameID().setValue(user);
		assertion.setSubject(subject);
		AuthnStatement statement = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
		statement.setAuthnInstant(new DateTime());
		statement.setAuthnContext(build(AuthnContext.DEFAULT_ELEMENT_NAME));
		AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
		classRef.setAuthnContextClassRef(AuthnContext.PASSWORD_AUTHN_CTX);
		statement.getAuthnContext().setAuthnContextClassRef(classRef);
		assertion.getAuthnStatements().add(statement);
		response.getAssertions().add(assertion);
		sign(response);
		return response;
	}

	private static void sign(SignableSAMLObject object) throws Exception {
		Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
		signature.setSigningCredential(credential);
		signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
		signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		object.setSignature(signature);
		Configuration.getMarshallerFactory().getMarshaller(object).marshall(object);
		Signer.signObject(signature);
	}

	private static void fill(StatusResponseType response, String inResponseTo, String destination) {
		response.setID("_" + UUID.randomUUID());
		response.setIssueInstant(new DateTime());
		response.setInResponseTo(inResponseTo);
		response.setDestination(destination);
		response.setIssuer(issuer());
		Status status = build(Status.DEFAULT_ELEMENT_NAME);
		status.setStatusCode(build(StatusCode.DEFAULT_ELEMENT_NAME));
		status.getStatusCode().setValue(StatusCode.SUCCESS_URI);
		response.setStatus(status);
	}

	private static Issuer issuer() {
		Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue("localhost");
		return issuer;
	}

	/** A page that posts the message, as SAMLResponse, to the URL as soon as it loads (HTTP-POST binding). */
	private static String autoPost(String url, XMLObject message) throws Exception {
		return "<form method='post' action='" + url + "'><input type='hidden' name='SAMLResponse' value='"
				+ encode(message) + "'></form><script>document.forms[0].submit()</script>";
	}

	private static String encode(XMLObject message) {
		try {
			Element element = Configuration.getMarshallerFactory().getMarshaller(message).marshall(message);
			return Base64.getEncoder().encodeToString(XMLHelper.nodeToString(element).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static XMLObject unmarshall(byte[] xml) throws Exception {
		Element element = Configuration.getParserPool().parse(new ByteArrayInputStream(xml)).getDocumentElement();
		return Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
	}

	@SuppressWarnings("unchecked")
	private static <T> T build(QName name) {
		return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
	}

	/** The parameters of the query and of a posted form. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				params.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
			}
		}
		return params;
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

}
