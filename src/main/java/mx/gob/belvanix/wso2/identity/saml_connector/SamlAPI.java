/*
 * Turns the settings of saml.properties into SAML 2.0 requests and reads the IdP's answers back.
 * The constructor must run first: it bootstraps OpenSAML, once for all instances, and loads this
 * instance's settings. Both request methods build their message through build and hand it to
 * redirect, which fills the common fields and encodes the message into an IdP URL.
 * processResponseMessage goes the other way, from a Base64 message to a SamlDTO. For a Response it
 * checks the signature against the idp.certificate setting, and it returns null instead of
 * throwing on any failure.
 */
package mx.gob.belvanix.wso2.identity.saml_connector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.saml2.core.Response;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * Consumo SSO SAML 2.0 del proveedor de servicio: arma las peticiones de login
 * y logout hacia el IdP (binding HTTP-Redirect) y procesa los mensajes que el
 * IdP envia. Su configuracion esta en saml.properties.
 */
public class SamlAPI {

	/**
	 * Shared by every instance and guarded by the class lock in the constructor, so
	 * DefaultBootstrap.bootstrap runs once per class loader and not once per new SamlAPI.
	 */
	private static boolean started = false;

	/**
	 * Reloaded from the classpath on each construction; all the request URLs, the issuer and the
	 * IdP certificate are read from it.
	 */
	private Properties settings = new Properties();

	/**
	 * Inicia OpenSAML y lee la configuracion.
	 */
	public SamlAPI() throws ConfigurationException {
		synchronized (SamlAPI.class) {
			if (!started) {
				DefaultBootstrap.bootstrap();
				started = true;
			}
		}
		// Only an IOException while reading becomes a ConfigurationException; the settings stay
		// empty until load succeeds.
		try (InputStream in = SamlAPI.class.getResourceAsStream("/saml.properties")) {
			settings.load(in);
		} catch (IOException e) {
			throw new ConfigurationException("saml.properties", e);
		}
	}

	/**
	 * @return URL del IdP con un AuthnRequest
	 */
	public String loginRequest() {
		AuthnRequest request = build(AuthnRequest.DEFAULT_ELEMENT_NAME);
		request.setAssertionConsumerServiceURL(settings.getProperty("sp.acs.url"));
		// Asks the IdP to answer by HTTP-POST to sp.acs.url, which is why processResponseMessage
		// takes a Base64 form value and not a deflated query parameter.
		request.setProtocolBinding(SAMLConstants.SAML2_POST_BINDING_URI);
		return redirect(request);
	}

	/**
	 * @return URL del IdP con un LogoutRequest para el usuario
	 */
	public String logoutRequest(String user) {
		// The logout message names the user only through NameID; redirect then gives it the same
		// ID, instant, destination and issuer as the login.
		LogoutRequest request = build(LogoutRequest.DEFAULT_ELEMENT_NAME);
		NameID nameID = build(NameID.DEFAULT_ELEMENT_NAME);
		nameID.setValue(user);
		request.setNameID(nameID);
		return redirect(request);
	}

	/**
	 * Procesa un mensaje del IdP en Base64: un Response con firma valida da un
	 * login, un LogoutResponse o LogoutRequest da un logout.
	 * 
	 * @return el resultado, o null si el mensaje no es valido
	 */
	public SamlDTO processResponseMessage(String message) {
		try {
			// The MIME decoder tolerates line breaks inside the posted Base64, which a plain
			// decoder rejects.
			Element element = Configuration.getParserPool().parse(
					new ByteArrayInputStream(Base64.getMimeDecoder().decode(message)))
					.getDocumentElement();
			XMLObject xml = Configuration.getUnmarshallerFactory()
					.getUnmarshaller(element).unmarshall(element);

			if (xml instanceof Response) {
				Response response = (Response) xml;
				// Only the first assertion is read; a Response with no assertion throws here and
				// ends as null through the catch.
				Assertion assertion = response.getAssertions().get(0);
				// A signature on the Response wins over one on the assertion; when neither is
				// signed there is no signature, and SamlAPITest expects null for that case.
				Signature signature = response.isSigned() ? response.getSignature()
						: assertion.getSignature();
				// The profile check comes before the cryptographic check, so a signature of an
				// unexpected shape is rejected before any key is used.
				new SAMLSignatureProfileValidator().validate(signature);
				// The IdP certificate is decoded from the settings on every call, with the MIME
				// decoder, so a value split over lines still parses.
				X509Certificate certificate = (X509Certificate) CertificateFactory
						.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
								Base64.getMimeDecoder().decode(settings.getProperty("idp.certificate"))));
				new SignatureValidator(new CustomX509CredentialImpl(certificate)).validate(signature);
				// The user comes from the assertion whose signature, or whose Response's
				// signature, was just validated.
				return new SamlDTO("login", assertion.getSubject().getNameID().getValue());
			} else if (xml instanceof LogoutRequest) {
				return new SamlDTO("logout", ((LogoutRequest) xml).getNameID().getValue());
			} else if (xml instanceof LogoutResponse) {
				// A LogoutResponse names nobody, so the user is null and only the type tells the
				// caller to end the session.
				return new SamlDTO("logout", null);
			}
		} catch (Exception e) {
			// Every parse, unmarshal, certificate or signature failure lands here and becomes a
			// null result; the trace is printed and nothing is thrown.
			e.printStackTrace();
		}
		return null;
	}

	private String redirect(RequestAbstractType request) {
		// The leading underscore keeps the ID a valid XML ID, which cannot start with a digit as a
		// bare UUID may.
		request.setID("_" + UUID.randomUUID());
		request.setIssueInstant(new DateTime());
		// Both login and logout go to idp.sso.url, which is also the base of the returned URL.
		request.setDestination(settings.getProperty("idp.sso.url"));
		Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(settings.getProperty("sp.issuer"));
		request.setIssuer(issuer);
		try {
			Element element = Configuration.getMarshallerFactory().getMarshaller(request).marshall(request);
			ByteArrayOutputStream deflated = new ByteArrayOutputStream();
			// The true flag writes raw DEFLATE with no zlib header or checksum; SamlAPITest and
			// the IdP inflate with Inflater(true) and would fail on a zlib header.
			DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true));
			out.write(XMLHelper.nodeToString(element).getBytes("UTF-8"));
			// Closing finishes the deflater, so the last compressed bytes are in the buffer before
			// toByteArray reads it.
			out.close();
			// Base64 can hold plus, slash and equals signs, so the value is URL-encoded before it
			// goes into the query.
			return settings.getProperty("idp.sso.url") + "?SAMLRequest="
					+ URLEncoder.encode(Base64.getEncoder().encodeToString(deflated.toByteArray()), "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T build(QName name) {
		// The cast is unchecked: the type the caller assigns to must match the object the builder
		// makes for that name, or a ClassCastException is thrown at the assignment.
		return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
	}

}
