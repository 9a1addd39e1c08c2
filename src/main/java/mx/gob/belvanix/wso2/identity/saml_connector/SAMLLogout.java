/*
 * Servlet that handles both directions of single logout. A SAMLResponse is processed, and the user
 * is sent to unloggedURL. A SAMLRequest is unescaped and parsed, and its user is recorded in the
 * userValidator bean, so that LogoutFilter or TuEmpresaLogoutFilter ends that user's session on a
 * later request. With neither parameter, a logged-in session is cleared and redirected to a logout
 * request URL, while an anonymous session goes to the context root.
 */
package mx.gob.belvanix.wso2.identity.saml_connector;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Servlet implementation class SAMLLogout
 */
public class SAMLLogout extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private SamlAPI consumer;
    private String loggedURL;
    private String unloggedURL;

    /**
     * Default constructor.
     */
    public SAMLLogout() {

    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        doPost(request, response);

    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {

            consumer = new SamlAPI();

            String requestMessage = request.getParameter("SAMLRequest");
            String responseMessage = request.getParameter("SAMLResponse");

            if (responseMessage != null) {
                // The parsed result is not kept; this branch only needs the redirect that follows.
                consumer.processResponseMessage(responseMessage);

                response.sendRedirect(request.getContextPath() + unloggedURL);

            } else if (requestMessage != null) {
                // The request is XML-unescaped before parsing, then passed to the same
                // processResponseMessage used for responses.
                requestMessage = StringEscapeUtils.unescapeXml(requestMessage);
                SamlDTO result;
                // This request's session is not touched. Instead, the user is queued in the shared
                // validator, whose count the logout filters consume on that user's next request.
                // No redirect is sent on this branch.
                result = consumer.processResponseMessage(requestMessage);

                if (result != null) {
                    ServletContext servletContext = getServletContext();
                    WebApplicationContext wac = WebApplicationContextUtils
                            .getRequiredWebApplicationContext(servletContext);
                    UserValidator userValidator = (UserValidator) wac.getBean("userValidator");
                    userValidator.addUser(result.getUser());
                }

            } else {
                String redirect = null;
                SamlDTO saml = (SamlDTO) request.getSession().getAttribute(
                        "saml");
                if (saml != null) {
                    // The logout URL is built before the session is dropped, because the user name
                    // comes from the session.
                    redirect = consumer.logoutRequest(saml.getUser());
                    request.getSession().removeAttribute("saml");
                    request.getSession().invalidate();
                    response.sendRedirect(redirect);
                } else {
                    response.sendRedirect(request.getContextPath());
                }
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
