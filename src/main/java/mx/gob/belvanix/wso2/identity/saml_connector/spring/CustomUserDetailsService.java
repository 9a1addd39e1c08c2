/*
 * Builds Spring Security user details from a user name alone, taking the user's authorities from
 * the configured RoleFinder.
 */
package mx.gob.belvanix.wso2.identity.saml_connector.spring;

import java.util.List;

import org.springframework.security.userdetails.UserDetails;
import org.springframework.security.userdetails.UserDetailsService;
import org.springframework.security.userdetails.UsernameNotFoundException;

/**
 * Esta clase carga los perfiles asignados en el UserDetails
 * 
 *
 */
public class CustomUserDetailsService implements UserDetailsService {
	
	private RoleFinder roleFinder;
	
	public void setRoleFinder(RoleFinder roleFinder) {
		this.roleFinder = roleFinder;
	}
	



	/**
	 * No password is looked up, and UsernameNotFoundException is never thrown here; roleFinder
	 * must be set through setRoleFinder before the first call.
	 */
	public UserDetails loadUserByUsername(String userName)throws UsernameNotFoundException {
									
		//Cargar los roles del usuario
		List<CustomAuthority> roles = roleFinder.getRoles(userName);
		
		return new CustomUserDetails(userName, true, true, true, true, roles);
	}

}
