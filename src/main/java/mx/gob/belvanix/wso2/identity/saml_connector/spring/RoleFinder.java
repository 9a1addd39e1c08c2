package mx.gob.belvanix.wso2.identity.saml_connector.spring;

import java.util.List;

/**
 * Esta clase se responsabilizara de buscar una lista de perfiles
 * 
 * @see CustomAuthority
 * 
 * @see CustomUserDetails
 * 
 *
 */
public interface RoleFinder {
    public List<CustomAuthority> getRoles(String userName);
}
