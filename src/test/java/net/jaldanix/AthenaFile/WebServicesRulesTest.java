/*
 * Checks three parts of the web service layer. ErrorMapping turns codes into English strings and
 * gives unknown codes back unchanged. SharedPreferencesCredentialStore reports a first start with
 * only an account, no longer once password and nickname are set, and again after clearAccountInfo.
 * WebServicesApi posts form parameters to /hermesdds/<name>, adding the stored account, nickname,
 * client IP and an MD5 of the password. A password the caller supplies is sent in place of the
 * stored one. A loopback HttpServer on port 8200 records the path and decoded body of each
 * request.
 */
package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.WebServices.WebServicesApi;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebServicesRulesTest {

	/**
	 * JUnit builds one instance per test, so these are set up again for each one.
	 */
	private final Context m_context = RuntimeEnvironment.getApplication();
	private final SharedPreferencesCredentialStore m_store =
			SharedPreferencesCredentialStore.getInstance(PreferenceManager.getDefaultSharedPreferences(m_context));

	@Test
	public void errorMappingLooksUpEachArrayAndGivesUnknownCodesBack() {
		assertEquals("The HermesDDS service could not be reached. Please check the network and try again.",
				ErrorMapping.getErrorCodeString(m_context, "E00002"));
		assertEquals("Wrong account or password.", ErrorMapping.getErrorCodeString(m_context, "W10001"));
		assertEquals("The device was shared.", ErrorMapping.getErrorCodeString(m_context, "I000062"));
		// "I00006" has no entry and comes back as given, while the longer "I000062" has its own
		// message.
		assertEquals("I00006", ErrorMapping.getErrorCodeString(m_context, "I00006"));
	}

	@Test
	public void clearAccountInfoMakesTheNextStartAFirstOne() {
		assertTrue(m_store.getFirst());
		m_store.setAccount("ann@example.com");
		assertTrue(m_store.getFirst());
		m_store.setPassword("secret1");
		m_store.setNickName("ann");
		assertFalse(m_store.getFirst());
		m_store.clearAccountInfo();
		assertTrue(m_store.getFirst());
		// Concatenated so one assertion checks both are empty.
		assertEquals("", m_store.getAccount() + m_store.getNickName());
	}

	@Test
	public void requestCarriesTheStoredAccountUnlessTheCallerGaveItsOwn() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("mail", "1");
		// Before any account is stored and before the server starts, the request returns an empty
		// string.
		assertEquals("", new WebServicesApi(m_context, "QueryUserInfo").webServiceRequest(params));

		// An array so the handler lambda can record path and body for the assertions after the
		// call.
		final String[] seen = new String[2];
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8200), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			seen[0] = exchange.getRequestURI().getPath();
			// The body is decoded once as UTF-8, so "Ann Lee" and the '@' compare in plain form.
			seen[1] = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
			// Length 2 matches the "{}" written next.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes());
			exchange.close();
		});
		server.start();
		try {
			m_store.setAccount("ann@example.com");
			m_store.setPassword("secret1");
			m_store.setNickName("Ann Lee");
			m_store.setclientIp("127.0.0.1");
			assertEquals("{}", new WebServicesApi(m_context, "QueryUserInfo").webServiceRequest(params));
			assertEquals("/hermesdds/QueryUserInfo", seen[0]);
			List<String> body = Arrays.asList(seen[1].split("&"));
			// Five pairs: the caller's "mail" plus the four stored values. Order is not fixed,
			// hence containsAll.
			assertEquals(5, body.size());
			assertTrue(body.containsAll(Arrays.asList("mail=1", "account=ann@example.com", "nick_name=Ann Lee",
					"client_ip=127.0.0.1", "password=" + HermesDdsRule.md5("secret1"))));

			// params still holds mail=1. The added password must be sent as given rather than
			// replaced by the stored hash.
			params.put("password", "given");
			new WebServicesApi(m_context, "HDQueryDeviceList").webServiceRequest(params);
			assertTrue(seen[1].contains("password=given"));
		} finally {
			// Stopped in finally so port 8200 is released even when an assertion fails.
			server.stop(0);
		}
	}
}
