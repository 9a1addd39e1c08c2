/*
 * Contract for marking users with a pending logout and for consuming that mark.
 */
package mx.gob.belvanix.wso2.identity.saml_connector;

public interface UserValidator {
	
	public boolean logout(String userName);
	
	public void addUser(String userName);

}
