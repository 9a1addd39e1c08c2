package mx.gob.belvanix.wso2.identity.saml_connector.spring;

import org.springframework.security.GrantedAuthorityImpl;

/**
 * Perfil (GrantedAuthority de Spring Security) asignado a un usuario
 * 
 * @see RoleFinder
 */
public class CustomAuthority extends GrantedAuthorityImpl {

	private static final long serialVersionUID = 1L;

	public CustomAuthority(String role) {
		super(role);
	}

}
