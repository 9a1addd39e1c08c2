/*
 * Servlet that starts SAML login, handles the returned assertion, and sends the user back to the
 * page that LogoutFilter recorded. Without a SAMLResponse, it redirects to the login request URL
 * from SamlAPI. With one, a login result is stored under "saml", and the user goes to the saved
 * "originalRequest" or, failing that, to loggedURL.
 */
package mx.gob.belvanix.wso2.identity.saml_connector;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SAMLLogin extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private SamlAPI consumer;
	private String loggedURL;
	private String unloggedURL;

	public SAMLLogin() {

	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		doPost(request, response);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		try {

			consumer = new SamlAPI();

			String responseMessage = request.getParameter("SAMLResponse");

			String originalRequest = (String) request.getSession()
					.getAttribute("originalRequest");

			if (responseMessage != null) {
				SamlDTO result;

				result = consumer.processResponseMessage(responseMessage);

				if (result != null && result.getType().equals("login")) {
					request.getSession().setAttribute("saml", result);
					// A saved request containing home.do goes to loggedURL instead. The attribute
					// is removed only when it is followed, so "/app/list.do?id=3" is used once and
					// then forgotten.
					if (originalRequest != null
							&& !originalRequest.contains("home.do")) {
						request.getSession().removeAttribute("originalRequest");
						response.sendRedirect(originalRequest);
					} else {
						response.sendRedirect(request.getContextPath()
								+ loggedURL);
					}
				}
			} else {
				String requestMessage = consumer.loginRequest();
				response.sendRedirect(requestMessage);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		loggedURL = config.getInitParameter("loggedURL");
		unloggedURL = config.getInitParameter("unloggedURL");
	}

}
