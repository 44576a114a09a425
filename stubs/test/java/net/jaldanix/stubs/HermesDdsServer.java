/*
 * Stands in for the HermesDDS web service (members, mailed registration codes, devices, friends,
 * device sharing, invitations), which can't be had here. HTTP on 127.0.0.1:8200: a form POST to
 * /hermesdds/<API> gets a JSON object with "return_code" (and "hdobj" rows). State lives in the data
 * folder: hermesdds.properties, and outbox.txt where each mailed code is a line "account code".
 */
package net.jaldanix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeSet;

public class HermesDdsServer implements HttpHandler {

	private static final Object LOCK = new Object();
	private final File m_dataDir;
	private final HttpServer m_server;

	private HermesDdsServer(File dataDir) throws IOException {
		m_dataDir = dataDir;
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8200), 0);
		m_server.createContext("/hermesdds/", this);
	}

	public static HermesDdsServer start(File dataDir) throws IOException {
		dataDir.mkdirs();
		HermesDdsServer server = new HermesDdsServer(dataDir);
		server.m_server.start();
		return server;
	}

	public void stop() {
		m_server.stop(0);
	}

	/** A gateway's saved HermesDDS settings: its device joins a verified member's list. */
	public static boolean registerDevice(File dataDir, String account, String md5Password, String deviceName) {
		synchronized (LOCK) {
			try {
				Properties s = load(dataDir);
				String[] me = member(s, account);
				if (me == null || !me[1].equals(md5Password) || me[2].equals("0"))
					return false;
				for (String key : keys(s, "d."))
					if (s.getProperty(key).equals(account + "|" + deviceName))
						return true;
				s.setProperty("d." + nextId(s), account + "|" + deviceName);
				save(dataDir, s);
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String api = exchange.getRequestURI().getPath().substring("/hermesdds/".length());
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String answer;
		synchronized (LOCK) {
			Properties s = load(m_dataDir);
			answer = answer(s, api, p);
			save(m_dataDir, s);
		}
		byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/*
	 * Keys: "m.<account>" = id|md5 password|verified 0/1|code|nick name; "d.<id>" = owner|device name;
	 * "i.<id>" = inviter|invitee|device id|0 waiting, 1 accepted, 2 refused; "f.<a>|<b>" = b is a's
	 * friend; "s.<device id>|<account>" = shared with account and accepted; "next" = last id given.
	 */
	private String answer(Properties s, String api, Map<String, String> p) throws IOException {
		String account = p.get("account");
		if (account == null || account.equals("") || p.get("password") == null)
			return result("E00001", null);
		String[] me = member(s, account);
		if (api.equals("HDMemberAction")) {
			if (me != null)
				return result("W00002", null);
			String code = String.valueOf(100000 + new Random().nextInt(900000));
			s.setProperty("m." + account, nextId(s) + "|" + p.get("password") + "|0|" + code + "|" + p.get("nick_name"));
			Writer outbox = new FileWriter(new File(m_dataDir, "outbox.txt"), StandardCharsets.UTF_8, true);
			outbox.write(account + " " + code + "\n");
			outbox.close();
			return result("I00001", null);
		}
		if (me == null)
			return result("W00001", null);
		if (!me[1].equals(p.get("password")))
			return result("W00004", null);
		if (api.equals("HDMemberRegisterCodeUp")) {
			if (!me[3].equals(p.get("regcode")))
				return result("W00004", null);
			s.setProperty("m." + account, me[0] + "|" + me[1] + "|1|" + me[3] + "|" + me[4]);
			return result("I00002", null);
		}
		if (me[2].equals("0"))
			return result("W00002", null);
		List<String> rows = new ArrayList<String>();
		if (api.equals("QueryUserInfo")) {
			return result("I00011", null);
		} else if (api.equals("HDQueryDeviceList")) {
			for (String key : keys(s, "d.")) {
				String id = key.substring(2);
				String[] device = s.getProperty(key).split("\\|", 2);
				boolean mine = device[0].equals(account);
				if (mine || s.getProperty("s." + id + "|" + account) != null)
					rows.add(row("_id", id, "role_type", 9, "role_name", device[1], "role_account", device[0],
							"nick_name", member(s, device[0])[4], "status", mine ? "1" : "2"));
			}
			return result("I00007", rows);
		} else if (api.equals("HDShareFriendList")) {
			if (p.get("device_id") == null)
				return result("E00001", null);
			for (String key : keys(s, "f." + account + "|")) {
				String[] friend = member(s, key.substring(key.indexOf('|') + 1));
				rows.add(row("_id", friend[0], "role_account", key.substring(key.indexOf('|') + 1), "nick_name", friend[4]));
			}
			return result("I00004", rows);
		} else if (api.equals("HDDeviceShare")) {
			String device = s.getProperty("d." + p.get("device_id"));
			if (device == null || !device.startsWith(account + "|") || p.get("share_account") == null)
				return result("W00005", null);
			String[] accounts = p.get("share_account").split(",");
			for (String other : accounts)
				if (member(s, other) == null)
					return result("W00006", null);
			for (String other : accounts)
				s.setProperty("i." + nextId(s), account + "|" + other + "|" + p.get("device_id") + "|0");
			return result("I000062", null);
		} else if (api.equals("HDInviteFriendList")) {
			for (String key : keys(s, "i.")) {
				String[] invite = s.getProperty(key).split("\\|");
				if (invite[1].equals(account) && invite[3].equals("0"))
					rows.add(row("_id", key.substring(2), "nick_name", member(s, invite[0])[4], "role_account", invite[0]));
			}
			return result("I00005", rows);
		} else if (api.equals("HDInviteAccept") || api.equals("HDInviteRefuse")) {
			String key = "i." + p.get("roleOid");
			String[] invite = s.getProperty(key, "|||").split("\\|", -1);
			if (!invite[1].equals(account) || !invite[3].equals("0"))
				return result("W00007", null);
			boolean accept = api.equals("HDInviteAccept");
			s.setProperty(key, invite[0] + "|" + invite[1] + "|" + invite[2] + (accept ? "|1" : "|2"));
			if (!accept)
				return result("I00009", null);
			s.setProperty("f." + invite[0] + "|" + account, "");
			s.setProperty("f." + account + "|" + invite[0], "");
			s.setProperty("s." + invite[2] + "|" + account, "");
			return result("I00008", null);
		}
		return null;
	}

	private static String[] member(Properties s, String account) {
		String m = s.getProperty("m." + account);
		return m == null ? null : m.split("\\|", 5);
	}

	private static TreeSet<String> keys(Properties s, String prefix) {
		TreeSet<String> keys = new TreeSet<String>();
		for (String key : s.stringPropertyNames())
			if (key.startsWith(prefix))
				keys.add(key);
		return keys;
	}

	private static String nextId(Properties s) {
		String id = String.valueOf(Integer.parseInt(s.getProperty("next", "1000")) + 1);
		s.setProperty("next", id);
		return id;
	}

	private static String result(String code, List<String> rows) {
		return "{\"return_code\":\"" + code + "\"" + (rows == null ? "" : ",\"hdobj\":[" + String.join(",", rows) + "]") + "}";
	}

	private static String row(Object... keyValues) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2)
			sb.append(i == 0 ? "{" : ",").append(quote(keyValues[i])).append(':')
					.append(keyValues[i + 1] instanceof Integer ? keyValues[i + 1] : quote(keyValues[i + 1]));
		return sb.append('}').toString();
	}

	private static String quote(Object value) {
		return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Properties load(File dataDir) throws IOException {
		Properties s = new Properties();
		File file = new File(dataDir, "hermesdds.properties");
		if (file.exists()) {
			Reader in = new FileReader(file, StandardCharsets.UTF_8);
			s.load(in);
			in.close();
		}
		return s;
	}

	private static void save(File dataDir, Properties s) throws IOException {
		Writer out = new FileWriter(new File(dataDir, "hermesdds.properties"), StandardCharsets.UTF_8);
		s.store(out, "HermesDDS stand-in");
		out.close();
	}
}
