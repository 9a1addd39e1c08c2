/*
 * Serves both legs of a SAML login for a Shiro application; GET takes the same path as POST.
 * Without a SAMLResponse parameter, it redirects the browser to the login request URL built by
 * SamlAPI. When the provider returns a SAMLResponse, the message is processed. A result of type
 * login logs the user into Shiro. The browser then goes to the URL saved in the session under
 * originalRequest, or else to the configured redirectURL.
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

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;

/**
 * Esta clase implementa una servlet para un servlet este creara un request SAML
 * 
 *
 */
public class ShiroSAMLLogin extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private SamlAPI consumer;
	private String redirectURL;

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		try {
			consumer = new SamlAPI();
			String responseMessage = request.getParameter("SAMLResponse");
			
			String originalRequest = (String)request.getSession().getAttribute("originalRequest");
			
			if(responseMessage!=null){
				
				SamlDTO result = consumer.processResponseMessage(responseMessage);				
				// A null result, or any type other than login, falls through without a redirect.
				if(result!=null && result.getType().equals("login")){
					
					
					Subject subject = SecurityUtils.getSubject();
					// The SAML user name fills both the username and the password of the token, so
					// login succeeds only if the configured Shiro realm accepts that pair.
					UsernamePasswordToken token = new UsernamePasswordToken(
							result.getUser(), result.getUser());
					// If login throws, control jumps to the catch block, which only prints the
					// stack trace and sends no redirect.
					subject.login(token);
										
					
					//Si existe una URL originalmente solicitada
					//Entonces forzar a una redireccion a dicha URL
					//Si no existe, entonces hacer redirect a la URL por default indicada para el recurso			
					if(originalRequest!=null){
						// Removing the attribute first keeps a later login that has no freshly
						// saved URL from reusing this one, so it falls back to redirectURL.
						request.getSession().removeAttribute("originalRequest");
						response.sendRedirect(originalRequest);
					}else{						
						// The init parameter is appended to the context path; for example, context
						// /app and redirectURL /home give /app/home.
						response.sendRedirect(request.getContextPath()+redirectURL);
					}
					
					
				}									
				
				
			}else{
				
				String requestMessage = consumer.loginRequest();
				response.sendRedirect(requestMessage);						
				
					
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		

	}
	
	@Override
	public void init(ServletConfig config) throws ServletException {		
		// Set once at servlet start and read by every later request.
		redirectURL = config.getInitParameter("redirectURL");
		super.init(config);
	}


}
