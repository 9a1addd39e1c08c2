package mx.gob.belvanix.wso2.identity.saml_connector;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

import idp.StandInIdP;

/**
 * Starts the stand-in IdP and an example web application of example/ ("session",
 * the default, or "shiro") in Jetty at http://localhost:8080/app.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		StandInIdP.start();
		start(args.length > 0 ? args[0] : "session").join();
	}

	public static Server start(String name) throws Exception {
		Server server = new Server(new InetSocketAddress("localhost", 8080));
		WebAppContext webApp = new WebAppContext("example/" + name, "/app");
		webApp.setParentLoaderPriority(true);
		webApp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webApp);
		server.start();
		return server;
	}

}
