/*
 * Checks, with no server, the logout marks of the user validator and the Spring Security profiles
 * derived from user names.
 */
package mx.gob.belvanix.wso2.identity.saml_connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import mx.gob.belvanix.wso2.identity.saml_connector.spring.CustomUserDetailsService;
import mx.gob.belvanix.wso2.identity.saml_connector.spring.RoleFinderSimpleImpl;

import org.junit.Test;
import org.springframework.security.GrantedAuthority;

/**
 * The rules behind the logout marks and the Spring Security profiles.
 */
public class RulesTest {

	@Test
	public void eachMarkEndsOneSession() {
		// Adding the same user twice leaves two marks; each logout takes one, so the third call
		// finds none.
		UserValidator validator = new UserValidatosSimpleImpl();
		validator.addUser("erin");
		validator.addUser("erin");
		// A user with no mark gets false, as does a marked user once all marks are used.
		assertFalse(validator.logout("frank"));
		assertTrue(validator.logout("erin"));
		assertTrue(validator.logout("erin"));
		assertFalse(validator.logout("erin"));
	}

	private static String[] profiles(String user) {
		CustomUserDetailsService service = new CustomUserDetailsService();
		service.setRoleFinder(new RoleFinderSimpleImpl());
		// Sorting the authority names makes the comparison independent of the order the service
		// returns them in.
		return Arrays.stream(service.loadUserByUsername(user).getAuthorities())
				.map(GrantedAuthority::getAuthority).sorted().toArray(String[]::new);
	}

	@Test
	public void profilesComeFromTheUsersName() {
		assertArrayEquals(new String[] { "ANONYMUS" }, profiles("alice"));
		assertArrayEquals(new String[] { "ANONYMUS", "SIAM" }, profiles("siam.user"));
		// Mixed case still gives MUA and SIAM, and every user, matching or not, gets ANONYMUS.
		assertArrayEquals(new String[] { "ANONYMUS", "MUA", "SIAM" }, profiles("Mua-Siam"));
	}

}
