package mx.gob.belvanix.wso2.identity.saml_connector;

import java.io.Serializable;

/**
 * Resultado de un mensaje SAML del IdP: tipo ("login" o "logout") y usuario.
 * Se guarda en la sesion HTTP bajo el atributo "saml".
 */
public class SamlDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private String user;

	public SamlDTO(String type, String user) {
		this.type = type;
		this.user = user;
	}

	public String getType() {
		return type;
	}

	public String getUser() {
		return user;
	}

	@Override
	public String toString() {
		return "SamlDTO [type=" + type + ", user=" + user + "]";
	}

}
