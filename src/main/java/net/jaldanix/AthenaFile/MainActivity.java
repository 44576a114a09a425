/*
 * Lets the user pick a gateway and log in, then hands over to LocalFileSystemActivity, or opens a
 * kept listing in OfflineActivity. Three lists share one screen, and only the current page's list
 * is shown. The device list and the LAN search run on threads and post their results to handler,
 * which swaps them into the adapters on the main thread. Tapping a device asks for a user and
 * password; LoginThread then logs in and posts the next activity's intent back to handler as
 * message 3.
 */
package net.jaldanix.AthenaFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.jaldanix.SDK.libUniFileTransfer;
import net.jaldanix.WebServices.WebServicesApi;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen: HermesDDS devices (page 0, opened through LoginViaHermes), gateways found on the LAN (page 1) and the listings
 * kept for offline browsing (page 2).
 */
public class MainActivity extends Activity {
	/**
	 * Page and selected rows, reset in onCreate; -1 means no row is selected.
	 */
	public static int g_nPage = 0;
	public static int g_nSelectedHDevice = -1;
	public static int g_nSelectedADevice = -1;

	public static class FileItem_Offline {
		public String Title;
		public String Subtitle;
		public String UserID;
		public String XmlFileName;
	}

	private libUniFileTransfer m_pSDK;
	private SharedPreferencesCredentialStore credentialStore;
	private ListView m_listHermesDDS, m_listAutoDiscovery, m_listHistory;
	private Button m_butRefresh;
	private List<DeviceItem> m_lstHDevice = new ArrayList<DeviceItem>();
	private List<DeviceItem> m_lstADevice = new ArrayList<DeviceItem>();
	private List<FileItem_Offline> m_lstOffline = new ArrayList<FileItem_Offline>();
	private DeviceList_Adapter m_adpHDevice, m_adpADevice;
	private String m_strHermesID;
	/**
	 * Filled from UniPCC2 extras to prefill the password dialog; empty otherwise.
	 */
	private String m_strUserID = "", m_strPassword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		m_pSDK = (libUniFileTransfer) getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
		m_strHermesID = credentialStore.getAccount();
		// Copies the account into the app's own preferences file each time the screen is created.
		getSharedPreferences("ATHENA_FILE_PREF", 0).edit().putString("HERMESID", m_strHermesID).commit();

		Bundle bundle = getIntent().getExtras();
		// Only an Action of UniPCC2 carries credentials to prefill.
		if (bundle != null && bundle.getString("Action", "").equals("UniPCC2")) {
			m_strUserID = bundle.getString("UserID");
			m_strPassword = bundle.getString("password");
		}

		g_nPage = 0;
		g_nSelectedHDevice = -1;
		g_nSelectedADevice = -1;

		m_listHermesDDS = (ListView) findViewById(R.id.listHermesDDS);
		m_listAutoDiscovery = (ListView) findViewById(R.id.listAutoDiscovery);
		m_listHistory = (ListView) findViewById(R.id.listHistory);
		m_adpHDevice = new DeviceList_Adapter(this, R.layout.item_device, m_lstHDevice);
		m_listHermesDDS.setAdapter(m_adpHDevice);
		m_adpADevice = new DeviceList_Adapter(this, R.layout.item_device, m_lstADevice);
		m_listAutoDiscovery.setAdapter(m_adpADevice);
		m_listHermesDDS.setOnItemClickListener(ItemClickListener);
		m_listAutoDiscovery.setOnItemClickListener(ItemClickListener);
		m_listHistory.setOnItemClickListener(ItemClickListener);

		m_butRefresh = (Button) findViewById(R.id.butRefresh);
		m_butRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SearchThread().start();
			}
		});
		((RadioGroup) findViewById(R.id.radioGroup1)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any other checked id, none included, shows page 0.
				ShowPage(checkedId == R.id.rbByAutoDiscovery ? 1 : checkedId == R.id.rbByHistory ? 2 : 0);
			}
		});
		ShowPage(0);

		// The HermesDDS list is fetched only when an account is stored.
		if (!m_strHermesID.equals(""))
			new DeviceListThread().start();
	}

	private void ShowPage(int nPage) {
		g_nPage = nPage;
		m_listHermesDDS.setVisibility(nPage == 0 ? View.VISIBLE : View.GONE);
		m_listAutoDiscovery.setVisibility(nPage == 1 ? View.VISIBLE : View.GONE);
		m_listHistory.setVisibility(nPage == 2 ? View.VISIBLE : View.GONE);
		// Refresh is offered only on the LAN page, and choosing that page starts a search, so each
		// visit searches again.
		m_butRefresh.setVisibility(nPage == 1 ? View.VISIBLE : View.GONE);
		if (nPage == 1)
			new SearchThread().start();
		else if (nPage == 2)
			LoadOfflineList();
	}

	/**
	 * The kept listings are the preference files named DeviceName[U]ServerIP[U]UserID[U]MD5, newest first.
	 */
	private void LoadOfflineList() {
		m_lstOffline.clear();
		// shared_prefs sits beside the files folder and holds one XML file per preferences name.
		File[] files = new File(getFilesDir().getParent(), "shared_prefs").listFiles();
		if (files != null) {
			Arrays.sort(files, new OfflineDeviceListSort());
			for (File file : files) {
				String[] part = file.getName().split("\\[U\\]");
				// Only names with exactly four [U] parts are listings; ATHENA_FILE_PREF and other
				// files are skipped.
				if (part.length != 4) continue;
				FileItem_Offline item = new FileItem_Offline();
				item.Title = part[0];
				item.Subtitle = part[1];
				item.UserID = part[2];
				// Dropping the .xml suffix gives back the preferences name:
				// Dev[U]host[U]u[U]hash.xml yields Dev[U]host[U]u[U]hash, with Title Dev, Subtitle
				// host and UserID u.
				item.XmlFileName = file.getName().substring(0, file.getName().length() - 4);
				m_lstOffline.add(item);
			}
		}
		m_listHistory.setAdapter(new OfflineList_Adapter(this, m_lstOffline));
	}

	private class DeviceListThread extends Thread {
		public void run() {
			HashMap<String, String> params = new HashMap<String, String>();
			// The service receives the MD5 of the stored password, not the password itself.
			params.put("password", m_pSDK.MD5Encode(credentialStore.getPassword()));
			params.put("mail", "1");
			String rst = new WebServicesApi(MainActivity.this, "HDQueryDeviceList").webServiceRequest(params);
			List<DeviceItem> list = new ArrayList<DeviceItem>();
			try {
				JSONObject jObject = new JSONObject(rst);
				if (jObject.getString("return_code").lastIndexOf("I") != -1) {
					JSONArray jsonArray = jObject.getJSONArray("hdobj");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject o = jsonArray.getJSONObject(i);
						if (o.getInt("role_type") == 9)
							list.add(new DeviceItem(o.getString("role_account"), o.getString("role_name"), "",
									o.getString("nick_name"), o.getString("status"), o.getString("_id"), o.getString("role_name")));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Posted even after a failed or rejected reply, in which case the page shows an empty
			// list.
			handler.sendMessage(handler.obtainMessage(0, list));
		}
	}

	private class SearchThread extends Thread {
		public void run() {
			m_pSDK.SearchServer(m_pSDK.GetLocalIP());
			List<DeviceItem> list = new ArrayList<DeviceItem>();
			// Positions in the posted list follow m_ServerInfoArray, which the page 1 click
			// handler indexes directly.
			for (ServerInfo info : m_pSDK.m_ServerInfoArray)
				list.add(new DeviceItem(info.Name, info.MAC, info.IP));
			handler.sendMessage(handler.obtainMessage(1, list));
		}
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0 || msg.what == 1) {
				// The adapters hold these same lists, so clearing and refilling them, then
				// notifying, updates the screen.
				List<DeviceItem> lst = (msg.what == 0) ? m_lstHDevice : m_lstADevice;
				lst.clear();
				lst.addAll((List<DeviceItem>) msg.obj);
				// A new search clears the LAN selection, since its old position may now point at
				// another gateway.
				if (msg.what == 1) g_nSelectedADevice = -1;
				((msg.what == 0) ? m_adpHDevice : m_adpADevice).notifyDataSetChanged();
			} else if (msg.what == 2) {
				showAlertDialog(getString(R.string.app_name), getString(R.string.sLoginFailed), android.R.drawable.ic_dialog_alert);
			} else if (msg.what == 3) {
				// Intents built by LoginThread are started here, on the main thread.
				startActivity((Intent) msg.obj);
			}
		}
	};

	private OnItemClickListener ItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (parent == m_listHermesDDS) {
				// This position is what the Share device menu item uses.
				g_nSelectedHDevice = position;
				m_adpHDevice.notifyDataSetChanged();
				AskPassword(null, m_lstHDevice.get(position));
			} else if (parent == m_listAutoDiscovery) {
				g_nSelectedADevice = position;
				m_adpADevice.notifyDataSetChanged();
				// Exactly one of info and device is set here; AskPassword passes both on to
				// LoginThread.
				AskPassword(m_pSDK.m_ServerInfoArray.get(position), null);
			} else {
				FileItem_Offline item = m_lstOffline.get(position);
				Intent intent = new Intent(MainActivity.this, OfflineActivity.class);
				intent.putExtra("XmlFileName", item.XmlFileName);
				intent.putExtra("Title", item.Title);
				intent.putExtra("Subtitle", item.Subtitle);
				intent.putExtra("User", item.UserID);
				startActivity(intent);
			}
		}
	};

	/** Asks the gateway's user and password, then logs in to a gateway found on the LAN (info) or a HermesDDS device. */
	private void AskPassword(final ServerInfo info, final DeviceItem device) {
		View view = getLayoutInflater().inflate(R.layout.askpassword, null);
		final EditText edtUserID = (EditText) view.findViewById(R.id.edtUserID);
		final EditText edtPassword = (EditText) view.findViewById(R.id.edtPassword);
		edtUserID.setText(m_strUserID);
		edtPassword.setText(m_strPassword);
		new AlertDialog.Builder(this)
			.setTitle(R.string.lblAskPwd)
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Login runs on a thread after the dialog has closed, so a failure comes back
					// as message 2.
					new LoginThread(info, device, edtUserID.getText().toString(), edtPassword.getText().toString()).start();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	private class LoginThread extends Thread {
		ServerInfo info;
		DeviceItem device;
		String user, pwd;

		LoginThread(ServerInfo info, DeviceItem device, String user, String pwd) {
			this.info = info;
			this.device = device;
			this.user = user;
			this.pwd = pwd;
		}

		public void run() {
			Intent intent = new Intent(MainActivity.this, LocalFileSystemActivity.class);
			if (device != null) {
				String version = "";
				try {
					// The version stays empty if the package lookup fails.
					version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (Exception e) {
				}
				// A false result posts message 2 and stops; no preferences are written.
				if (!m_pSDK.LoginViaHermes(device.getDeviceName(), m_strHermesID, Integer.parseInt(device.getDeviceStatus()), user, pwd,
						"Android", version, Build.MODEL)) {
					handler.sendEmptyMessage(2);
					return;
				}
				getSharedPreferences("ATHENA_FILE_PREF", 0).edit().putString("HERMESDEVICENAME", device.getDeviceName())
					.putBoolean("VIAIP", false).commit();
				// A HermesDDS login passes the device oid as ServerIP and an empty port, so
				// LocalFileSystemActivity hides Settings and builds its cache names with the oid.
				intent.putExtra("ServerIP", device.getOid());
				intent.putExtra("ServerPort", "");
				intent.putExtra("DeviceName", device.getDeviceName());
			} else {
				// LoginViaIP returns 0 on success; any other value is a failure.
				if (m_pSDK.LoginViaIP(info.IP, Integer.parseInt(info.Port), user, pwd) != 0) {
					handler.sendEmptyMessage(2);
					return;
				}
				getSharedPreferences("ATHENA_FILE_PREF", 0).edit().putString("HERMESDEVICENAME", info.Name)
					.putString("SERVERIP", info.IP).putBoolean("VIAIP", true).commit();
				intent.putExtra("ServerIP", info.IP);
				intent.putExtra("ServerPort", info.Port);
				intent.putExtra("DeviceName", info.Name);
			}
			intent.putExtra("HermesID", m_strHermesID);
			intent.putExtra("UserID", user);
			intent.putExtra("UserPWD", pwd);
			// The same user and password go on, because LocalFileSystemActivity builds its cache
			// name from them.
			handler.sendMessage(handler.obtainMessage(3, intent));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 1, 0, getString(R.string.lblMenuShareDevice));
		menu.add(0, 2, 0, getString(R.string.lblAcceptFriend));
		menu.add(0, 3, 0, getString(R.string.lblMenuLogout));
		menu.add(0, 4, 0, getString(R.string.lblAbout)).setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// The selection must still be a valid row, since a refreshed, shorter list can leave
			// it past the end.
			if (g_nSelectedHDevice < 0 || g_nSelectedHDevice >= m_lstHDevice.size()) {
				Toast.makeText(this, getString(R.string.lblNoDeviceWarning), Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, ShareDevice.class);
				intent.putExtra("deviceId", m_lstHDevice.get(g_nSelectedHDevice).getOid());
				intent.putExtra("HermesID", m_strHermesID);
				startActivity(intent);
			}
			break;
		case 2:
			startActivity(new Intent(this, s90_accept_friend.class));
			break;
		case 3:
			// Logout reopens s10_welcome with Action Reset and closes this screen.
			Intent intent = new Intent(this, s10_welcome.class);
			intent.putExtra("Action", "Reset");
			startActivity(intent);
			finish();
			break;
		case 4:
			try {
				// If the lookup fails, no About dialog is shown.
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
				showAlertDialog(getString(R.string.app_name),
						getString(R.string.lblVersion) + " " + info.versionName + "\n\n" + getString(R.string.lblCopyRights),
						R.drawable.ic_launcher);
			} catch (Exception e) {
			}
			break;
		}
		// Every item returns the super result rather than true.
		return super.onOptionsItemSelected(item);
	}

	private void showAlertDialog(String Title, String message, int Icon) {
		new AlertDialog.Builder(this)
		.setTitle(Title)
		.setMessage(message)
		.setIcon(Icon)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}
}
