/*
 * Adapts Spring Security's pre-authentication filter to a SAML result kept in the session under
 * the attribute saml. doFilterHttp redirects any request without that attribute to the context
 * path plus /saml. Once the attribute is present, the parent filter runs and takes the principal
 * from the SamlDTO's user, with a fixed string as credentials. missingCredentialsRole is the
 * fallback principal when the attribute is absent.
 */
package mx.gob.belvanix.wso2.identity.saml_connector.spring;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mx.gob.belvanix.wso2.identity.saml_connector.SamlDTO;

import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.ui.preauth.AbstractPreAuthenticatedProcessingFilter;

public class CustomSpringFilter extends AbstractPreAuthenticatedProcessingFilter {
	
	private String missingCredentialsRole;
	
	public void setMissingCredentialsRole(String missingCredentialsRole) {
		this.missingCredentialsRole = missingCredentialsRole;
	}

	@Override
	protected Object getPreAuthenticatedPrincipal(HttpServletRequest request) {
		
		SamlDTO samlDTO= (SamlDTO) request.getSession().getAttribute("saml");
		
		if(samlDTO==null){
			// doFilterHttp redirects before the parent runs when saml is missing, so this fallback
			// applies only on other call paths; it is null unless setMissingCredentialsRole was
			// called.
			return missingCredentialsRole;
		}
		
		return samlDTO.getUser();
	}

	@Override
	protected Object getPreAuthenticatedCredentials(HttpServletRequest request) {
		// The credential is the same constant for every request; only the principal tells users
		// apart.
		return "CREDENTIALS";
	}
	
	@Override
	protected void successfulAuthentication(HttpServletRequest request,
			HttpServletResponse response, Authentication authResult) {
		super.successfulAuthentication(request, response, authResult);
	}
	
	@Override
	protected void unsuccessfulAuthentication(HttpServletRequest request,
			HttpServletResponse response, AuthenticationException failed) {
		super.unsuccessfulAuthentication(request, response, failed);
	}

    @Override
    public void doFilterHttp(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
                    throws IOException, ServletException {
    	
    	SamlDTO samlDTO= (SamlDTO) req.getSession().getAttribute("saml");
    	    	
    	if(samlDTO==null){
    		// The redirect ends the chain, so the parent filter never runs without a SAML result;
    		// for example, context /app sends the browser to /app/saml.
    		res.sendRedirect(req.getContextPath()+"/saml");
    	}else{
    		super.doFilterHttp(req, res, chain);
    	}    
    }
    
    public int getOrder() {
        return 1;
    }
	
}
