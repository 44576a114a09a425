// Stands in for Google's sign-in service: the OAuth2 token endpoint (accounts.google.com/o/oauth2/token), userinfo
// (www.googleapis.com/oauth2/v1/userinfo) and Google+ people/me, over HTTPS on 127.0.0.1:443 with the key store
// named by system property signin.keystore (password changeit). Any authorization code gets a new token; a token's
// account is system property google.account ("email|true" verified, "email|false" not); with none the code is refused.
package net.jaldanix.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class SignInServer {
	private HttpsServer m_server;
	private Set<String> m_tokens = Collections.synchronizedSet(new HashSet<String>());

	public static SignInServer start() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(System.getProperty("signin.keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);

		SignInServer server = new SignInServer();
		server.m_server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.m_server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.m_server.createContext("/", server::answer);
		server.m_server.start();
		return server;
	}

	public void stop() {
		m_server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String[] account = System.getProperty("google.account", "").split("\\|");
		String json = null;
		if (path.equals("/o/oauth2/token")) {
			String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			// A refresh request sends refresh_token, not code, so it gets 400 here, while Google
			// trades it for a new access token.
			if (account.length == 2 && param(form, "code") != null) {
				String token = UUID.randomUUID().toString();
				m_tokens.add(token);
				// Tokens never expire here despite expires_in, unlike Google's.
				json = "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\"r" + token + "\"}";
			}
		} else if (path.equals("/oauth2/v1/userinfo")) {
			// Only the access_token query parameter counts; a token in an Authorization Bearer
			// header, which Google accepts, gets 401 here.
			if (m_tokens.contains(param(exchange.getRequestURI().getRawQuery(), "access_token")))
				json = "{\"id\":\"1\",\"email\":\"" + account[0] + "\",\"verified_email\":" + account[1] + "}";
		} else if (path.equals("/plus/v1/people/me")) {
			String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
			if (m_tokens.contains(authorization.substring(authorization.indexOf(' ') + 1)))
				json = "{\"kind\":\"plus#person\",\"id\":\"1\"}";
		}
		byte[] body = (json != null ? json : "{\"error\":\"invalid_request\"}").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(json != null ? 200 : path.startsWith("/o/") ? 400 : 401, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static String param(String query, String name) throws IOException {
		for (String pair : String.valueOf(query).split("&"))
			if (pair.startsWith(name + "="))
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
		return null;
	}
}
