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
import org.opensaml.xml.ConfigurationException;

/**
 * ShiroSAMLAuthServlet incorpora la autenticacion SAML con los servidores de
 * identity server haciendo login y reenviando a las paginas correspondientes
 * usando Shiro como framework de seguridad, por tanto emite un acceso al
 * sistema para el usuario para que pueda acceder a todos los recursos.
 */
public class ShiroSAMLAuthServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Instancia que hara las llamadas y consumo SSO.
	 */
	private SamlAPI consumer;

	/**
	 * URL para indicar donde se redireccionara el usuario una vez logueado.
	 */
	private String loggedURL;

	/**
	 * URL para indicar donde se redireccionara el usuario una vez deslogueado.
	 */
	private String unloggedURL;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		doPost(request, response);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		/* Parsearemos el sitio para aplicar las respectivas acciones. */
		String responseMessage = request.getParameter("SAMLResponse");

		if (responseMessage != null) {

			/* Puede venir un login o un logout */
			SamlDTO result = consumer.processResponseMessage(responseMessage);

			/* Si viene un login hacer el respectivo tracker al modulo login */
			if (result != null && result.getType().equals("login")) {

				Subject subject = SecurityUtils.getSubject();
				UsernamePasswordToken token = new UsernamePasswordToken(result.getUser(), result.getUser());
				subject.login(token);
				System.err.println(SecurityUtils.getSubject().getPrincipal());
				response.sendRedirect(request.getContextPath() + this.loggedURL);

			} else {

				// Si es otro tipo no importara
				response.sendRedirect(request.getContextPath() + this.unloggedURL);

			}

		} else {

			try {

				/* Consumo SSO para el servidor. */
				consumer = new SamlAPI();
				String requestMessage = null;

				try {

					/* Loguea o desloguea y reenvia. */
					if (request.getParameter("logout") == null) {

						requestMessage = consumer.loginRequest();

					} else {

						Subject subject = SecurityUtils.getSubject();
						requestMessage = subject.getPrincipal() == null ? request.getContextPath() + this.unloggedURL
								: consumer.logoutRequest(subject.getPrincipal().toString());
						subject.logout();

					}

				} catch (Exception e) {

					e.printStackTrace();

				}

				/* Enviando peticion con los parametros correspondientes */
				System.out.println(requestMessage);
				response.sendRedirect(requestMessage);

			} catch (IOException e) {

				e.printStackTrace();

			} catch (ConfigurationException e) {

				e.printStackTrace();

			}

		}

	}

	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		
		super.init(config);
		this.loggedURL = config.getInitParameter("loggedURL");
		this.unloggedURL = config.getInitParameter("unloggedURL");
		try {
			this.consumer = new SamlAPI();
		} catch (ConfigurationException e) {
			throw new ServletException(e);
		}
		
	}

}
