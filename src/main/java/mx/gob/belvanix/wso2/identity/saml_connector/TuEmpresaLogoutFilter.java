/*
 * Variant of LogoutFilter that also expires a "logeado" cookie when a pending logout is found for
 * the session user. It reuses validRedirect and reconstructURL from the parent. It looks up its
 * own userValidator in init, because the parent's field is private and this init does not call
 * super.init.
 */
package mx.gob.belvanix.wso2.identity.saml_connector;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class TuEmpresaLogoutFilter  extends LogoutFilter{

	/**
	 * Shadows the parent's private field of the same name; doFilter here uses this one.
	 */
	private UserValidator userValidator;

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain fc) throws IOException, ServletException {
		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		HttpServletResponse httpServletResponse = (HttpServletResponse) response;

		SamlDTO samlDTO = (SamlDTO) httpServletRequest.getSession()
				.getAttribute("saml");

		if (samlDTO != null && userValidator.logout(samlDTO.getUser())) {
			
			/*
			 *  Borramos la cookie
			 */
			Cookie myCookie = null;
			
			Cookie[] cookies = httpServletRequest.getCookies();
			if (cookies != null) {
				// If several cookies share the name, the last one found is the one expired.
				for (Cookie cookie : cookies) {  
					if ("logeado".equals(cookie.getName()))
						myCookie = cookie;  
				}  
			}

			if ( myCookie != null ) {  
				// A max age of zero in the added Set-Cookie header asks the browser to delete the
				// cookie.
				myCookie.setMaxAge(0);
			    myCookie.setValue(null);
			    httpServletResponse.addCookie(myCookie) ;
			} 
			
			// The cookie is added before sendRedirect commits the response, so it is sent along
			// with the redirect.
			httpServletRequest.getSession().invalidate();
			
			httpServletResponse.sendRedirect(httpServletRequest
					.getContextPath());
		} else if (samlDTO == null
				&& validRedirect(httpServletRequest.getRequestURL().toString())) {
			// guardar peticion original

			httpServletRequest.getSession().setAttribute("originalRequest",
					reconstructURL(httpServletRequest));

			fc.doFilter(request, response);
		} else {
			fc.doFilter(request, response);
		}

	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig fc) throws ServletException {
		WebApplicationContext wac = WebApplicationContextUtils
				.getRequiredWebApplicationContext(fc.getServletContext());
		userValidator = (UserValidator) wac.getBean("userValidator");

	}

}
