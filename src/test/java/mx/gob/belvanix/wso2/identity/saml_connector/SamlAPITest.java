/*
 * Checks SamlAPI directly, with no IdP running: the redirect URLs it builds, the XML inside them,
 * and how a few messages are read.
 */
package mx.gob.belvanix.wso2.identity.saml_connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

/**
 * SamlAPI's messages, with no IdP.
 */
public class SamlAPITest {

	/** The XML of the SAMLRequest of an HTTP-Redirect URL. */
	private static String samlRequest(String url) throws Exception {
		// The 12 skips the length of "SAMLRequest=" itself; the rest is undone in reverse order:
		// URL decoding, Base64, then raw inflate.
		String encoded = URLDecoder.decode(url.substring(url.indexOf("SAMLRequest=") + 12), "UTF-8");
		return new String(new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(encoded)),
				new Inflater(true)).readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void requestsGoToTheIdPWithTheSettings() throws Exception {
		String login = new SamlAPI().loginRequest();
		// The expected URLs and issuer come from the saml.properties on the test classpath, so a
		// change there changes these tests.
		assertTrue(login.startsWith("http://localhost:9443/samlsso?SAMLRequest="));
		String xml = samlRequest(login);
		assertTrue(xml, xml.contains("<saml2p:AuthnRequest"));
		assertTrue(xml, xml.contains("AssertionConsumerServiceURL=\"http://localhost:8080/app/samlLogin\""));
		assertTrue(xml, xml.contains("Destination=\"http://localhost:9443/samlsso\""));
		assertTrue(xml, xml.contains(">saml_connector</saml2:Issuer>"));
	}

	@Test
	public void logoutRequestNamesTheUserAndTheIdPsGivesItsUser() throws Exception {
		String xml = samlRequest(new SamlAPI().logoutRequest("bob"));
		assertTrue(xml, xml.contains("<saml2p:LogoutRequest"));
		assertTrue(xml, xml.contains(">bob</saml2:NameID>"));
		// The XML is Base64-encoded without deflating, as a posted message is, because
		// processResponseMessage does not inflate.
		SamlDTO result = new SamlAPI().processResponseMessage(
				Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
		// SamlAPI's own LogoutRequest, read back, counts as a logout of the user it names.
		assertEquals("logout", result.getType());
		assertEquals("bob", result.getUser());
	}

	@Test
	public void unsignedResponseSignsNobodyIn() throws Exception {
		// Neither the Response nor its assertion carries a signature, so the result must be null
		// even though the user is present.
		String xml = "<samlp:Response xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol' ID='_r' Version='2.0'"
				+ " IssueInstant='2026-01-01T00:00:00Z'><saml:Assertion xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion'"
				+ " ID='_a' Version='2.0' IssueInstant='2026-01-01T00:00:00Z'><saml:Issuer>localhost</saml:Issuer>"
				+ "<saml:Subject><saml:NameID>alice</saml:NameID></saml:Subject></saml:Assertion></samlp:Response>";
		assertNull(new SamlAPI().processResponseMessage(
				Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8))));
	}

}
