/*
 * Filter that runs the whole SAML login and logout exchange itself. A request with no "saml"
 * session attribute, or with a logout parameter, is handled here and never reaches the chain. When
 * a SAMLResponse is present, SamlAPI processes it, and a login result is stored in the session
 * before redirecting to loggedURL. Without a SAMLResponse, the filter redirects to a login or
 * logout request URL built by SamlAPI. Requests from a logged-in session without a logout
 * parameter pass through unchanged.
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

import org.opensaml.xml.ConfigurationException;

public class SAMLAuthCompleteFilter implements Filter {

	private SamlAPI consumer;
	/**
	 * Read from filter init parameters and appended directly to the context path, e.g. "/app" +
	 * "/home.jsp".
	 */
	private String loggedURL;
	private String unloggedURL;

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {

	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain fc) throws IOException, ServletException {
		System.err.println("EN EL FILTRO *****************");
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		SamlDTO samlDTO = (SamlDTO) request.getSession().getAttribute("saml");

		if (samlDTO == null || request.getParameter("logout") != null) {

			String responseMessage = request.getParameter("SAMLResponse");
			if (responseMessage != null) {
				SamlDTO result;
				result = consumer.processResponseMessage(responseMessage);
				// Only a result whose type is "login" establishes the session. A null result or
				// any other type sends the user to unloggedURL.
				if (result != null && result.getType().equals("login")) {
					request.getSession().setAttribute("saml", result);
					System.err.println(result);
					response.sendRedirect(request.getContextPath() + loggedURL);
				} else {
					response
							.sendRedirect(request.getContextPath() + unloggedURL);
				}
			} else {
				try {
					consumer = new SamlAPI();
					String requestMessage = null;
					try {

						if (request.getParameter("logout") == null) {
							requestMessage = consumer.loginRequest();
						} else {
							SamlDTO saml = (SamlDTO) request.getSession()
									.getAttribute("saml");
							// With no login in the session, there is no user to log out at the
							// identity side, so the redirect falls back to the local unloggedURL.
							requestMessage = saml == null ? request.getContextPath()
									+ unloggedURL : consumer.logoutRequest(saml
									.getUser());
							// The attribute is removed only after logoutRequest has read the user
							// name from it.
							request.getSession().removeAttribute("saml");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					response.sendRedirect(requestMessage);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ConfigurationException e) {
					e.printStackTrace();
				}
			}
		} else {
			fc.doFilter(request, response);
		}

	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig fc) throws ServletException {
		loggedURL = fc.getInitParameter("loggedURL");
		unloggedURL = fc.getInitParameter("unloggedURL");
		try {
			consumer = new SamlAPI();
		} catch (ConfigurationException e) {
			throw new ServletException(e);
		}
	}

}
