/*
 * Acts as the single SAML logout endpoint, choosing one of three cases by request parameter. A
 * SAMLResponse is the provider's answer to a logout this application started; it is processed and
 * the browser goes to the configured redirectURL. A SAMLRequest is a logout started by the
 * provider: it is XML-unescaped and parsed, and the named user is added to the Spring
 * userValidator bean, a UserValidator like the one ShiroLogoutFilter checks on each request. With
 * neither parameter, the local Shiro subject is logged out and sent to the provider's logout URL.
 */
package mx.gob.belvanix.wso2.identity.saml_connector.shiro;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mx.gob.belvanix.wso2.identity.saml_connector.SamlAPI;
import mx.gob.belvanix.wso2.identity.saml_connector.SamlDTO;
import mx.gob.belvanix.wso2.identity.saml_connector.UserValidator;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Esta clase implementa una servlet para un servlet para recibir request y
 * response de SAML
 * 
 *
 */
public class ShiroSAMLLogout extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private SamlAPI consumer;
	private String redirectURL;
	private UserValidator userValidator;	

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		try {
			consumer = new SamlAPI();
			String requestMessage = request.getParameter("SAMLRequest");
						
			String responseMessage = request.getParameter("SAMLResponse");
			
			
			// SAMLResponse is tested before SAMLRequest, so a request carrying both is handled as
			// a response.
			if(responseMessage!=null){
				
				//Respuesta del IDP al logout
				//Procesarla y redireccionar a la URL configurada
				consumer.processResponseMessage(responseMessage);
				
				response.sendRedirect(request.getContextPath()+this.redirectURL);				
				
			}else if(requestMessage!=null){
							
				//Solicitud de logout enviada por el IDP: marcar al usuario para logout
				requestMessage = StringEscapeUtils.unescapeXml(requestMessage);
				// The inbound logout request is parsed with processResponseMessage, the same call
				// used for responses.
				SamlDTO result = consumer.processResponseMessage(requestMessage);
				
				if(result!=null){
					// This branch sends no redirect and writes nothing to the response.
					userValidator.addUser(result.getUser());
				}				
				
			}else{
				
				Subject subject = SecurityUtils.getSubject();
				// The logout URL is built before subject.logout because the principal is cleared
				// once logout runs; with no principal, the browser just goes to the context root.
				String redirect = subject.getPrincipal() == null ? request.getContextPath()
						: consumer.logoutRequest(subject.getPrincipal().toString());				
				subject.logout();				
				response.sendRedirect(redirect);
					
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Cargar propiedades
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {		
		super.init(config);
		
		redirectURL = config.getInitParameter("redirectURL");
		
		// getRequiredWebApplicationContext throws IllegalStateException when no root Spring
		// context is loaded, so servlet start fails instead of leaving userValidator null.
		WebApplicationContext wac =
			        WebApplicationContextUtils.getRequiredWebApplicationContext(config.getServletContext());
		// A bean named userValidator must exist and be a UserValidator, or the lookup or cast
		// fails during init.
		userValidator = (UserValidator) wac.getBean("userValidator");
	}

}
