package net.jaldanix.AthenaFile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.jaldanix.SDK.libUniFileTransfer;
import net.jaldanix.WebServices.WebServicesApi;
import net.jaldanix.store.SharedPreferencesCredentialStore;
import net.jaldanix.stubs.HermesDdsServer;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** Runs the HermesDDS stand-in on a fresh data folder, and sets up its members through the app's web-service client. */
public class HermesDdsRule extends ExternalResource {

	File m_dataDir;
	private HermesDdsServer m_server;

	@Override
	protected void before() throws Throwable {
		File root = new File(System.getProperty("stubs.data", "target/stubs-data"));
		root.mkdirs();
		m_dataDir = Files.createTempDirectory(root.toPath(), "hermesdds").toFile();
		m_server = HermesDdsServer.start(m_dataDir);
	}

	@Override
	protected void after() {
		m_server.stop();
	}

	static String md5(String text) {
		return ((libUniFileTransfer) RuntimeEnvironment.getApplication()).MD5Encode(text);
	}

	/** One call as the given member; extra parameters as name, value pairs. */
	static JSONObject call(String api, String account, String password, String... params) throws Exception {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("account", account);
		p.put("password", md5(password));
		for (int i = 0; i < params.length; i += 2)
			p.put(params[i], params[i + 1]);
		return new JSONObject(new WebServicesApi(RuntimeEnvironment.getApplication(), api).webServiceRequest(p));
	}

	/** The code last mailed to the account, read from the outbox as a user reads mail. */
	String mailedCode(String account) throws Exception {
		String code = null;
		for (String line : Files.readAllLines(new File(m_dataDir, "outbox.txt").toPath()))
			if (line.startsWith(account + " "))
				code = line.substring(account.length() + 1);
		return code;
	}

	void member(String account, String password, String nickName, boolean confirmed) throws Exception {
		call("HDMemberAction", account, password, "nick_name", nickName, "gui", "1");
		if (confirmed)
			call("HDMemberRegisterCodeUp", account, password, "regcode", mailedCode(account));
	}

	/** A gateway of the member registers the device; gives the device's id. */
	String device(String account, String password, String name) throws Exception {
		assertTrue(HermesDdsServer.registerDevice(m_dataDir, account, md5(password), name));
		return call("HDQueryDeviceList", account, password).getJSONArray("hdobj").getJSONObject(0).getString("_id");
	}

	/** The account the app has stored, as after a login. */
	static void logIn(String account, String password) {
		SharedPreferencesCredentialStore store = SharedPreferencesCredentialStore.getInstance(
				PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
		store.setAccount(account);
		store.setPassword(password);
	}

	/** HermesDDS stood in for, until closed, by a server answering each API with its reply in the map, and any other with an HTML page. */
	AutoCloseable answering(Map<String, String> replies) throws IOException {
		m_server.stop();
		HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8200), 0);
		fake.createContext("/", exchange -> {
			String api = exchange.getRequestURI().getPath().replaceAll(".*/", "");
			byte[] body = replies.getOrDefault(api, "<html>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		fake.start();
		return () -> {
			fake.stop(0);
			m_server = HermesDdsServer.start(m_dataDir);
		};
	}

	/** How long the action holds this (the UI) thread while HermesDDS takes each call and answers none. */
	long heldMillis(Runnable action) throws Exception {
		m_server.stop();
		try {
			return heldMillis(8200, action);
		} finally {
			m_server = HermesDdsServer.start(m_dataDir);
		}
	}

	/** How long the action holds this (the UI) thread while a server on the port takes each call and drops it 3 s later unanswered. */
	static long heldMillis(int nPort, Runnable action) throws Exception {
		try (ServerSocket silent = new ServerSocket()) {
			silent.setReuseAddress(true);
			silent.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort));
			Thread holder = new Thread(() -> {
				while (!silent.isClosed())
					try (Socket call = silent.accept()) {
						Thread.sleep(3000);
					} catch (Exception e) {
					}
			});
			holder.start();
			long nStart = System.currentTimeMillis();
			action.run();
			long nHeld = System.currentTimeMillis() - nStart;
			silent.close();
			holder.interrupt();
			holder.join();
			return nHeld;
		}
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		boolean met = condition.getAsBoolean();
		for (int i = 0; i < 200 && !met; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			met = condition.getAsBoolean();
		}
		assertTrue(met);
	}
}
