/*
 * Servlet form of the SAML login and logout exchange, with GET and POST handled alike. Each
 * request builds a fresh SamlAPI. A SAMLResponse parameter is turned into a SamlDTO, and a login
 * result is stored under the "saml" session attribute before redirecting to loggedURL. Without a
 * SAMLResponse, the servlet redirects to a login request URL. When a logout parameter is present,
 * it instead redirects to a logout request URL for the session user, after clearing and
 * invalidating the session.
 */
package mx.gob.belvanix.wso2.identity.saml_connector;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.xml.ConfigurationException;

public class SAMLAuthServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private SamlAPI consumer;
    private String loggedURL;
    private String unloggedURL;

    /**
     * Default constructor.
     */
    public SAMLAuthServlet() {

    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Both methods share one code path, so a SAMLResponse is accepted from either the query
        // string or a form body.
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

            String responseMessage = request.getParameter("SAMLResponse");
            if (responseMessage != null) {
                SamlDTO result;

                result = consumer.processResponseMessage(responseMessage);

                if (result != null && result.getType().equals("login")) {
                    request.getSession().setAttribute("saml", result);
                    response.sendRedirect(request.getContextPath() + loggedURL);
                } else {
                    response.sendRedirect(request.getContextPath() + unloggedURL);
                }

            } else {
                String requestMessage = null;
                try {

                    if (request.getParameter("logout") == null) {
                        requestMessage = consumer.loginRequest();
                    } else {
                        SamlDTO saml = (SamlDTO) request.getSession().getAttribute("saml");
                        // The user name is read here, before the next lines clear the session.
                        // With no login present, the redirect falls back to the local unloggedURL.
                        requestMessage = saml == null ? request.getContextPath() + unloggedURL : consumer.logoutRequest(saml.getUser());
                        request.getSession().removeAttribute("saml");
                        // Unlike the filter version, which only removes the attribute, this ends
                        // the whole session.
                        request.getSession().invalidate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                response.sendRedirect(requestMessage);

            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Both URLs are relative to the context path. A missing init parameter leaves the field
        // null, and string concatenation then appends the text "null".
        loggedURL = config.getInitParameter("loggedURL");
        unloggedURL = config.getInitParameter("unloggedURL");
    }

}
