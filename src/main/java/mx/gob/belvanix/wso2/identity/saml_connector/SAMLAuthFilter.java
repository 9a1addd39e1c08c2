/*
 * Filter that guards protected resources. A session without the "saml" attribute is redirected to
 * /saml under the context root, and a session that holds it continues down the chain. It keeps no
 * state and reads no init parameters.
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

public class SAMLAuthFilter implements Filter {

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
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain fc) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;

        SamlDTO samlDTO = (SamlDTO) httpServletRequest.getSession().getAttribute("saml");

        if (samlDTO == null) {
            // The chain is not called on this branch, so the protected resource is never served to
            // a session that lacks a login result.
            httpServletResponse.sendRedirect(httpServletRequest.getContextPath() + "/saml");
        } else {
            fc.doFilter(request, response);
        }

    }

    /* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
    @Override
    public void init(FilterConfig fc) throws ServletException {

    }

}
