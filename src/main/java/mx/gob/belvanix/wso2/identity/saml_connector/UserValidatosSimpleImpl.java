/*
 * In-memory count of pending logouts per user name, held by each instance. Both methods are
 * synchronized on the instance, so addUser and logout calls from different requests never
 * interleave.
 */
package mx.gob.belvanix.wso2.identity.saml_connector;

import java.util.HashMap;
import java.util.Map;

public class UserValidatosSimpleImpl implements UserValidator {

	private Map<String, Integer> unloggedUsers= new HashMap<String, Integer>();
	
	@Override
	public synchronized boolean logout(String userName) {
		boolean result = false;
		
		if (unloggedUsers.get(userName) != null) {
			// Each logout consumes one count. For example, two addUser calls give 2; logout then
			// returns true twice and false on the third call.
			if (unloggedUsers.get(userName) == 1) {
				unloggedUsers.remove(userName);
				result = true;
			} else if (unloggedUsers.get(userName) > 1) {
				unloggedUsers.put(userName, unloggedUsers.get(userName) - 1);
				
				result = true;
			}
		}
		
		return result;
	}

	@Override
	public synchronized void addUser(String userName) {
		if (unloggedUsers.get(userName) != null) {
			unloggedUsers.put(userName, unloggedUsers.get(userName) + 1);
		} else {
			unloggedUsers.put(userName, 1);
		}
		
	}

}
