/*
 * Ends a user's Shiro session inside the filter chain when the injected UserValidator says the
 * current principal should be logged out. On each request it reads the Shiro subject bound to the
 * current thread. If the subject is authenticated and userValidator.logout returns true for the
 * principal's string, the subject is logged out and the browser is redirected to the context root.
 * Otherwise the request continues down the chain unchanged.
 */
package mx.gob.belvanix.wso2.identity.saml_connector.shiro;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mx.gob.belvanix.wso2.identity.saml_connector.LogoutFilter;
import mx.gob.belvanix.wso2.identity.saml_connector.UserValidator;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.stereotype.Service;

/**
 * Implementa el filtro de logout para un sistema Shiro, este filtro se encarga
 * de matar la sesion de Shiro cuando el usuario esta marcado para logout
 * 
 * @see LogoutFilter
 * 
 *
 */
@Service("shiroLogoutFilter")
public class ShiroLogoutFilter extends LogoutFilter implements Filter {

	/**
	 * doFilter uses this without a null check, so it must be injected before the first request
	 * arrives.
	 */
	@Inject
	private UserValidator userValidator;
	
	@Override
	public void destroy() {}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain fc) throws IOException, ServletException {
		
		HttpServletRequest httpServletRequest = (HttpServletRequest)request;
		HttpServletResponse httpServletResponse = (HttpServletResponse)response;
		Subject subject = SecurityUtils.getSubject();
		
		
		// The && short-circuit means anonymous subjects never reach getPrincipal().toString() or
		// the validator call.
		if(subject.isAuthenticated() && userValidator.logout( subject.getPrincipal().toString() )){
			
			SecurityUtils.getSubject().logout();
			// Redirecting here skips fc.doFilter, so the requested resource is not served to the
			// user who was just logged out.
			httpServletResponse.sendRedirect(httpServletRequest.getContextPath());
		
		}else{
			
			fc.doFilter(request, response);
			
		}				
				
	}

	@Override
	public void init(FilterConfig fc) throws ServletException {
		
				
	}

}
