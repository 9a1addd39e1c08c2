package mx.gob.belvanix.wso2.identity.saml_connector.spring;

import java.util.ArrayList;
import java.util.List;

/**
 * Esta clase se presenta como una implementacion simple para la interface
 * RoleFinder
 * 
 * @see RoleFinder
 * 
 *
 */
public class RoleFinderSimpleImpl implements RoleFinder {

	/**
	 * Solo como ejemplo este metodo agrega perfiles dependiendo del usuario
	 */
	public List<CustomAuthority> getRoles(String username) {
		
		List<CustomAuthority> result = new ArrayList<>();
		
		//Para todas las peticiones el usuario tendra acceso a un perfil 
		//llamado anonymus				
		result.add(new CustomAuthority("ANONYMUS"));
		
		username= username.toUpperCase();
		if(username.contains("SIAM"))
			result.add(new CustomAuthority("SIAM"));
		
		if(username.contains("MUA"))
			result.add(new CustomAuthority("MUA"));
		
		return result;
	}

}
