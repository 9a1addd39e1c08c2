/*
 * Servlet filter that ends the local session when the shared UserValidator reports a pending
 * logout for the session's user, and otherwise remembers the page that an unauthenticated user
 * asked for. init fetches the userValidator bean from the Spring web application context, so that
 * context must be loaded before the filter starts. doFilter reads the "saml" session attribute set
 * at login. If a logout is pending, it invalidates the session and redirects to the context root.
 * Otherwise it passes the request down the chain, first storing "originalRequest" when there is no
 * login and validRedirect accepts the URL.
 */
package mx.gob.belvanix.wso2.identity.saml_connector;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class LogoutFilter implements Filter {

	private UserValidator userValidator;

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {

	}

	/**
	 * Rejects URLs that end in a static-resource extension and any URL that contains samlLogin, so
	 * only ordinary pages are saved as the original request. For example, "/app/style.css" returns
	 * false and "/app/list.do" returns true. A null url throws NullPointerException.
	 */
	public boolean validRedirect(String url) {
		// No hacer redirect si no es la pagina, si es css, js o imagen
		if (url.contains(".")
				&& (url.endsWith(".png") || url.endsWith(".jpg")
						|| url.endsWith(".gif") || url.endsWith(".bmp")
						|| url.endsWith(".css") || url.endsWith(".js"))) {
			return false;
		}

		if (url.contains("samlLogin")) {
			return false;
		}

		return true;
	}

	/**
	 * Reconstruye la URL original de la peticion,
	 * 
	 * @param request
	 *            petcion original http
	 * @return URL original
	 */
	public String reconstructURL(HttpServletRequest request) {
		// getRequestURI already includes the context path but no scheme or host, so the result is
		// a path such as "/app/list.do?id=3". Without a query string, it is the bare URI.
		String query = request.getQueryString();
		String fullRequest = request.getRequestURI();

		if (query != null) {
			fullRequest = fullRequest.concat("?" + query);
		}

		return fullRequest;
	}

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

		// The null check comes first so that logout is never called without a session user. Each
		// true answer from logout also consumes one pending-logout mark in the validator.
		if (samlDTO != null && userValidator.logout(samlDTO.getUser())) {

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
