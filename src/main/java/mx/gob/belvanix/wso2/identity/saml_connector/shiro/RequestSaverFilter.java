package mx.gob.belvanix.wso2.identity.saml_connector.shiro;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import mx.gob.belvanix.wso2.identity.saml_connector.LogoutFilter;

/**
 * Esta clase almacenara en la sesion la URL que se solicito para acceder el
 * sistema, para que ShiroSAMLLogin pueda redireccionar a ella despues del login
 * 
 * @see ShiroSAMLLogin
 * 
 *
 */
public class RequestSaverFilter extends LogoutFilter{

	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain fc) throws IOException, ServletException {
		
		
		
		HttpServletRequest httpServletRequest = (HttpServletRequest)request;
		HttpSession session = httpServletRequest.getSession();
		if(validRedirect(httpServletRequest.getRequestURL().toString()))
			session.setAttribute("originalRequest", this.reconstructURL(httpServletRequest)); 
		fc.doFilter(request, response);		
		
	}
	

	@Override
	public void init(FilterConfig fc) throws ServletException {
		
				
	}

}
