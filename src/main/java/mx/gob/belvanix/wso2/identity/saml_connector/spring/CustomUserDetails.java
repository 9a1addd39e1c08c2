package mx.gob.belvanix.wso2.identity.saml_connector.spring;

import java.util.List;

import org.springframework.security.GrantedAuthority;
import org.springframework.security.userdetails.User;

/**
 * UserDetails de Spring Security para un usuario autenticado por SAML; la
 * contrasena no se usa, el usuario llega pre-autenticado
 * 
 * @see CustomUserDetailsService
 */
public class CustomUserDetails extends User {

	private static final long serialVersionUID = 1L;

	public CustomUserDetails(String userName, boolean enabled,
			boolean accountNonExpired, boolean credentialsNonExpired,
			boolean accountNonLocked, List<CustomAuthority> authorities) {
		super(userName, "N/A", enabled, accountNonExpired,
				credentialsNonExpired, accountNonLocked, authorities
						.toArray(new GrantedAuthority[authorities.size()]));
	}

}
