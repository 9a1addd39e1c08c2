/*
 * Wraps an X509Certificate as an OpenSAML X509Credential that carries only the certificate's
 * public key. The key is read once in the constructor. getPublicKey is the only accessor that
 * returns a value, and every other accessor throws UnsupportedOperationException, so an instance
 * can only be handed to code that asks for nothing but the public key.
 */
package mx.gob.belvanix.wso2.identity.saml_connector;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.crypto.SecretKey;

import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.credential.CredentialContextSet;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.x509.X509Credential;

class CustomX509CredentialImpl implements X509Credential {

    /**
     * Set once by the constructor and never reassigned, since the class has no setter.
     */
    private PublicKey publicKey = null;

    /**
     * Only the key is kept, not the certificate itself, so getEntityCertificate cannot return it
     * later. A null certificate makes this constructor throw NullPointerException.
     */
    public CustomX509CredentialImpl(X509Certificate certificate) {
        this.publicKey = certificate.getPublicKey();
    }

    public X509Certificate getEntityCertificate() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Collection<X509Certificate> getEntityCertificateChain() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Collection<X509CRL> getCRLs() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getEntityId() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public UsageType getUsageType() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Collection<String> getKeyNames() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public PrivateKey getPrivateKey() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public SecretKey getSecretKey() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public CredentialContextSet getCredentalContextSet() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Class<? extends Credential> getCredentialType() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
