/*
 * Edits the gateway's Hermes settings: account, password, device name and an optional static port.
 * onCreate fills the form by pulling tagged values out of the SDK's cached gateway setting. Edits
 * are checked live by CustomTextWatcher and chkListener, which keep the validity flags that Save
 * reads. The search button, and a save with Hermes enabled, both run getDeviceList on a worker
 * thread; it checks the typed credentials with a web service and posts a message type to its
 * handler, which then shows a dialog, fills the device name or calls Save on the UI thread. Save
 * sends the settings to the SDK as one XML command and closes the screen on success.
 */
package net.jaldanix.AthenaFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jaldanix.SDK.libUniFileTransfer;
import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.WebServices.WebServicesApi;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Form activity; its click handler covers the save, search and info buttons, plus the three header
 * views that close the screen.
 */
public class HermesActivity extends Activity implements View.OnClickListener {
	private Button m_btnSave = null;
	private Button m_btn_HDDSDevicesSearch = null;
	private Button m_btnInfo = null;
	private EditText m_txtHmsAccount = null;
	private EditText m_txtHmsPwd = null;
	private EditText m_txtHmsDevice = null;
	private EditText m_txtHmsStaticPort = null;
	private CheckBox m_chkEnableHermes = null;
	private CheckBox m_chkEnableStaticPor = null;
	/**
	 * Read from the launching intent's extras and shown by the about dialog; it is never assigned
	 * when the intent carries no extras.
	 */
	private String HermesID;
	private ImageView m_IVback, m_IV_Iclauncher;
	private TextView m_lblapp_name;
	private libUniFileTransfer m_SDK;
	private String m_szSysConfig;
	/**
	 * Stored password value read from the gateway setting; Save sends it back unchanged when the
	 * password box still holds m_szDispPwd.
	 */
	private String m_szHmsPwd;
	/**
	 * Y or N, set by chkUIInputIsNotNull and written into the Enable tag by Save.
	 */
	private String szEnableHermes;
	/**
	 * Text put in the password box in place of the stored value; it is static, so every instance
	 * compares against the same text.
	 */
	static String m_szDispPwd = "";
	private ProgressDialog m_progressDialogSearching;
	private ProgressDialog m_SaveprogressDialogSearching;
	private SharedPreferences prefs;
	private SharedPreferences m_share;
	/**
	 * Replaced with a new list on each worker run, filled there with device names, and read by the
	 * handler to build the choice list.
	 */
	private List<String> devList;
	private List<String> planlist;
	private HashMap<String, String> PlanMap = new HashMap<String, String>();
	/**
	 * Tells the shared worker which button started it; it must be set before the thread starts,
	 * because the worker branches on it after the credential check.
	 */
	private String threadEvent;
	/**
	 * Return code from a failed credential check; dialog 5 turns it into text.
	 */
	private String errorCodeValidator_message;
	/**
	 * Reset by onClick before each save and set only by chkUIInputIsNotNull when every check
	 * passes; it decides whether the worker starts.
	 */
	private boolean continueProcess = false;
	/**
	 * Stays -1 until the first configuration change, then holds the locked orientation.
	 */
	private int m_nOrientation = -1;
	/**
	 * Index picked in the device list dialog; it is reset to 0 before each display, so OK picks
	 * the first entry when nothing was tapped.
	 */
	private int which_device = 0;
	private String oriPasswprd = "";

	private boolean can = false;
	/**
	 * Validity flags written by the text watcher and the check listener and read by Save. The mail
	 * and special-character flags start true; the port flag starts false.
	 */
	private boolean isMailValid = true;
	private boolean isPortValid = false;
	private boolean isSpecialCharacter01 = true;
	private boolean isSpecialCharacter02 = true;

	/**
	 * Credential store values copied by the worker before it writes the typed account and
	 * password, and put back by the handler.
	 */
	private String tempacc = "";
	private String temppwd = "";
	private String tempcip = "";

	/**
	 * Re-enables the search button when dialog 5 or 6 is cancelled instead of confirmed, since the
	 * search click disabled it.
	 */
	private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			m_btn_HDDSDevicesSearch.setEnabled(true);
		}
	};

	/**
	 * Worker body shared by search and save. It runs off the UI thread, so its result reaches the
	 * screen only through gInnerHandler. Each run ends by sending one message whose messageType
	 * picks the handler's action: 1 bad credentials, 2 no devices, 3 devices found, 6 save. A type
	 * of 0, left when the list reply is not a JSON object, only dismisses the progress dialog.
	 */
	private Runnable getDeviceList = new Runnable() {

		@Override
		public void run() {
			int messageTypeNo = 0;
			m_share = getSharedPreferences("preferences", Context.MODE_PRIVATE);

			SharedPreferencesCredentialStore cs1 = SharedPreferencesCredentialStore
					.getInstance(prefs);
			devList = new ArrayList<String>();
			planlist = new ArrayList<String>();

			// Keep the stored values so the handler can restore them after the request.
			tempcip = cs1.getClientIp();
			tempacc = cs1.getAccount();
			temppwd = cs1.getPassword();

			// The typed credentials replace the stored ones for this request; the password is then
			// read back from the store and hashed for the query.
			cs1.setPassword(m_txtHmsPwd.getText().toString());
			cs1.setAccount(m_txtHmsAccount.getText().toString());

			WebServicesApi appValidator = new WebServicesApi(
					HermesActivity.this, "QueryUserInfo");
			HashMap<String, String> p = new HashMap<String, String>();
			// Both requests reuse this map, which holds the hashed password and a mail value of 2.
			p.put("password", m_SDK.MD5Encode(cs1.getPassword()));
			p.put("mail", "2");
			String rst = appValidator.webServiceRequest(p);
			String errorCodeValidator = "";
			// JSONTokener.nextValue lets a reply that is not an object, such as an array or plain
			// text, be detected without an exception; return_code is the only field read.
			JSONTokener jsonParser = new JSONTokener(rst);
			JSONObject jsonObj = null;
			try {
				Object obj = jsonParser.nextValue();
				if (obj instanceof JSONObject) {
					jsonObj = (JSONObject) obj;
					errorCodeValidator = jsonObj.getString("return_code");
				} else {
					// toasts must be shown on the UI thread
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									HermesActivity.this,
									ErrorMapping.getErrorCodeString(
											HermesActivity.this, "E00002"), Toast.LENGTH_LONG).show();
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// I00011 is the only code taken as valid credentials. An empty code also ends up here
			// as type 1; that happens when the reply was not an object or had no return_code.
			if (!errorCodeValidator.equals("I00011")) {
				errorCodeValidator_message = errorCodeValidator;
				messageTypeNo = 1;
			} else if (threadEvent.equals("m_btn_HDDSDevicesSearch")) {
				// The device search runs only after the credentials pass, and it sends the same
				// parameters.
				WebServicesApi DeviceList = new WebServicesApi(
						HermesActivity.this, "HDQueryDeviceList");
				String result = DeviceList.webServiceRequest(p);
				JSONTokener tokener = new JSONTokener(result);
				try {
					Object obj = tokener.nextValue();
					if (obj instanceof JSONObject) {
						jsonObj = (JSONObject) obj;
						String errorcode = jsonObj.getString("return_code");
						Boolean isDeviceExist = false;
						// Only I00007 leads to reading the hdobj array; any other code leaves the
						// list empty and reports no devices.
						if (errorcode.equals("I00007")) {
							JSONArray jsonArray = jsonObj
									.getJSONArray("hdobj");
							int total_number = jsonArray.length();
							for (int i = 0; i < total_number; i++) {
								int roly_type = jsonArray.getJSONObject(i)
										.getInt("role_type");
								String name = jsonArray.getJSONObject(i)
										.getString("role_name");
								// Only role type 9 entries are offered as devices. Example:
								// entries with role types 9, 3, 9 put two names in the list.
								if (roly_type == 9) {
									devList.add(name);
									isDeviceExist = true;
								}
							}
						}
						if (isDeviceExist == false) {
							messageTypeNo = 2;
						} else {
							messageTypeNo = 3;
						}
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(
										HermesActivity.this,
										ErrorMapping.getErrorCodeString(
												HermesActivity.this, "E00002"), Toast.LENGTH_LONG)
										.show();
							}
						});
					}

				} catch (JSONException e) {
					// a list cut short by a bad entry keeps the devices read so far
					messageTypeNo = devList.isEmpty() ? 2 : 3;
					e.printStackTrace();
				}
			} else if (threadEvent.equals("m_btnSave")) {
				// Save path: the credential check passed, so the handler runs Save on the UI
				// thread.
				messageTypeNo = 6;
			}

			// The handler does not check what; only the messageType int in the data bundle
			// matters.
			Message tMsg = new Message();
			tMsg.what = 0x4923;
			/* 建立傳遞資料的物件 */
			tMsg.obj = new Object();
			// 設定Handler要傳遞的內容
			Bundle b = new Bundle();
			b.putInt("messageType", messageTypeNo);
			tMsg.setData(b);
			/* 將訊息放入Handler */
			gInnerHandler.sendMessage(tMsg);
		}

		// Built with the no-argument constructor while the activity object is constructed, so it
		// is tied to that thread's looper, and handleMessage runs on the UI thread where dialogs
		// and views may be touched.
		private Handler gInnerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				SharedPreferencesCredentialStore cs1 = SharedPreferencesCredentialStore
						.getInstance(prefs);
				// The credential store is restored first, for every message type, so the typed
				// values do not stay in it after the request.
				cs1.setclientIp(tempcip);
				cs1.setAccount(tempacc);
				cs1.setPassword(temppwd);

				int messageType = msg.getData().getInt("messageType");
				// The progress dialog opened by onClick is closed before any result is shown.
				if (m_progressDialogSearching != null
						&& m_progressDialogSearching.isShowing()) {
					m_progressDialogSearching.dismiss();
				}
				if (messageType == 1) {
					bulideDialog(5);
				} else if (messageType == 2) {
					bulideDialog(6);
				} else if (messageType == 3) {

					// Copied into an array because the single-choice dialog takes a String array.
					final String[] devicelist_tmp = new String[devList
							.size()];
					for (int j = 0; j < devList.size(); j++) {
						devicelist_tmp[j] = devList.get(j);
					}
					which_device = 0;
					new AlertDialog.Builder(HermesActivity.this)
							.setIcon(R.drawable.ic_tab_btninfo_selected)
							.setTitle(R.string.cInformation)
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@SuppressWarnings("deprecation")
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// OK uses which_device, so when nothing was tapped it
											// fills in the first device, which is preselected at
											// index 0.
											m_txtHmsDevice
													.setText(devicelist_tmp[which_device]);
											m_btn_HDDSDevicesSearch
													.setEnabled(true);
										}
									})
							.setSingleChoiceItems(devicelist_tmp, 0,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// A tap fills the field at once; OK later applies the
											// same choice again.
											which_device = which;
											m_txtHmsDevice
													.setText(devicelist_tmp[which]);
											m_btn_HDDSDevicesSearch
													.setEnabled(true);
										}
									}).show();
				} else if (messageType == 4) {
					bulideDialog(11);
				} else if (messageType == 5) {
					bulideDialog(12);
				} else if (messageType == 6) {
					Log.i("test",
							"in handleMessage ,messageType==6, Save()");
					Save();
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hermes);
		setTitle(R.string.app_name);

		// The default preferences back the credential store used by the worker and the handler.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Bundle bundle = HermesActivity.this.getIntent().getExtras();
		if (bundle != null) {
			// getString returns null when the extras lack this key.
			HermesID = bundle.getString("HermesID");
		}

		// 取得SDK instance
		m_SDK = (libUniFileTransfer) getApplicationContext();
		// 取得config 設定
		m_SDK.GetGWConfig();
		// each component is binding with listener
		m_btnSave = (Button) findViewById(R.id.button1);
		m_btnSave.setOnClickListener(this);

		m_btn_HDDSDevicesSearch = (Button) findViewById(R.id.btn_HDDSDevicesSearch);
		m_btn_HDDSDevicesSearch.setOnClickListener(this);

		m_btnInfo = (Button) findViewById(R.id.btnInfo);
		m_btnInfo.setOnClickListener(this);

		// Fetches the shared store for prefs without keeping it; the worker and the handler fetch
		// it again when they need it.
		SharedPreferencesCredentialStore.getInstance(prefs);

		m_txtHmsAccount = (EditText) findViewById(R.id.editUserName2);
		// One watcher per field; afterTextChanged picks the check to run from the view id.
		m_txtHmsAccount.addTextChangedListener(new CustomTextWatcher(
				m_txtHmsAccount));

		m_txtHmsPwd = (EditText) findViewById(R.id.editText2);
		m_txtHmsPwd.addTextChangedListener(new CustomTextWatcher(m_txtHmsPwd));

		m_txtHmsDevice = (EditText) findViewById(R.id.editText3);
		m_txtHmsDevice
				.addTextChangedListener(new CustomTextWatcher(m_txtHmsDevice));

		m_txtHmsStaticPort = (EditText) findViewById(R.id.editText4);
		m_txtHmsStaticPort.addTextChangedListener(new CustomTextWatcher(
				m_txtHmsStaticPort));

		m_chkEnableHermes = (CheckBox) findViewById(R.id.checkBox1);
		m_chkEnableStaticPor = (CheckBox) findViewById(R.id.chk_StaticPortEnable);

		// Both boxes share chkListener, which tells them apart by the view it is passed.
		m_chkEnableHermes.setOnCheckedChangeListener(chkListener);
		m_chkEnableStaticPor.setOnCheckedChangeListener(chkListener);

		m_IVback = (ImageView) this.findViewById(R.id.IVback);
		m_IV_Iclauncher = (ImageView) this.findViewById(R.id.IV_Iclauncher);
		m_lblapp_name = (TextView) this.findViewById(R.id.lblapp_name);

		m_IVback.setOnClickListener(this);
		m_IV_Iclauncher.setOnClickListener(this);
		m_lblapp_name.setOnClickListener(this);

		String szValue;

		// When the box changes state, setChecked fires chkListener, which clears the password,
		// unchecks the static port box and writes 0 into the port. The saved values are filled in
		// only after that, so they take effect.
		if (GetValueByTag("Enable").compareTo("Y") == 0) {
			m_chkEnableHermes.setChecked(true);

			szValue = GetValueByTag("Account");
			m_txtHmsAccount.setText(szValue);

			szValue = GetValueByTag("Password");
			m_szHmsPwd = szValue;
			// The box shows m_szDispPwd, not the stored value kept in m_szHmsPwd; Save detects an
			// untouched password by that match.
			m_txtHmsPwd.setText(m_szDispPwd);

			szValue = GetValueByTag("DeviceName");
			m_txtHmsDevice.setText(szValue);

			szValue = GetValueByTag("StaticPort");
			m_txtHmsStaticPort.setText(szValue);
			// A saved port of 0 or empty means no static port; any other saved value turns the
			// static port box on and enables the field.
			if (szValue.equals("0") || szValue.equals("")) {
				m_chkEnableStaticPor.setChecked(false);
				m_txtHmsStaticPort.setEnabled(false);
			} else {
				isPortValid = true;
				m_chkEnableStaticPor.setChecked(true);
				m_txtHmsStaticPort.setEnabled(true);
				m_chkEnableStaticPor.setEnabled(true);
			}
		} else {
			m_chkEnableHermes.setChecked(false);
			m_txtHmsAccount.setEnabled(false);
			m_txtHmsPwd.setEnabled(false);
			m_txtHmsDevice.setEnabled(false);
			m_chkEnableStaticPor.setChecked(false);
			m_chkEnableStaticPor.setEnabled(false);
			m_txtHmsStaticPort.setEnabled(false);
			m_btn_HDDSDevicesSearch.setVisibility(View.GONE);

			szValue = GetValueByTag("Account");
			// Save writes this account when the box is empty, so here it is shown as an empty box.
			if (szValue.equals("someone@somewhere.com"))
				m_txtHmsAccount.setText("");
			else
				m_txtHmsAccount.setText(szValue);

			szValue = GetValueByTag("Password");
			m_szHmsPwd = szValue;
			m_txtHmsPwd.setText(m_szDispPwd);

			szValue = GetValueByTag("DeviceName");
			m_txtHmsDevice.setText(szValue);

			// Port 0 stands for no static port, matching the check made when Hermes is enabled.
			m_txtHmsStaticPort.setText("0");
		}
	}

	// 螢幕方向改變時鎖定為目前的方向
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the first change records an orientation, taken from the configuration after that
		// change; later changes reapply it. If the orientation is neither landscape nor portrait,
		// -1 is passed, which Android treats as unspecified.
		if (m_nOrientation == -1) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}
		setRequestedOrientation(m_nOrientation);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back key event, not its auto-repeats, sets result 10 and finishes; the
		// event still goes on to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			Intent intent = new Intent();
			setResult(10, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		try {
			// Item id 1 is the one onOptionsItemSelected maps to the about dialog.
			menu.add(0, 1, 0, getString(R.string.lblAbout)).setIcon(
					android.R.drawable.ic_menu_info_details);
		} catch (Exception err) {
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case 1:
			bulideDialog(1);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// 回應按鈕及圖示的點選事件
	@SuppressWarnings("static-access")
	public void onClick(View v) {
		// Validation comes first. A checked Hermes box with complete input starts the worker; with
		// the box unchecked, chkUIInputIsNotNull saves at once without a progress dialog.
		if (v == m_btnSave) {

			// Both are reset so a previous click's outcome cannot carry over.
			szEnableHermes = "";
			continueProcess = false;

			chkUIInputIsNotNull();// 檢查UI 欄位是否填妥

			if (continueProcess) {
				threadEvent = "m_btnSave";
				m_progressDialogSearching = new ProgressDialog(this);
				m_progressDialogSearching
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				m_progressDialogSearching
						.setMessage(getString(R.string.lblSave));
				m_progressDialogSearching.setMax(100);
				m_progressDialogSearching.setCancelable(false);
				m_progressDialogSearching.show();
				Thread mThread2 = new Thread(getDeviceList);
				mThread2.start();
			}
		} else if (v == m_IVback || v == m_IV_Iclauncher || v == m_lblapp_name) {
			Intent intent = new Intent();
			// 回傳處理結果
			setResult(10, intent);
			finish();
		} else if (v == m_btnInfo) {
			bulideDialog(1);
		} else if (v == m_btn_HDDSDevicesSearch) {
			// Search checks the password before the account, in the same order as
			// chkUIInputIsNotNull, and needs no device name.
			if (m_txtHmsPwd.getText().toString().equals("")) {
				bulideDialog(4);
			} else if (m_txtHmsAccount.getText().toString().equals("")) {
				bulideDialog(7);
			} else {
				m_progressDialogSearching = new ProgressDialog(this);
				m_progressDialogSearching
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				m_progressDialogSearching.setMessage(getString(R.string.lblSearching));
				m_progressDialogSearching.setMax(100);
				m_progressDialogSearching.setCancelable(false);
				m_progressDialogSearching.show();
				// Enabled again by the OK or cancel of the dialogs that report the search result.
				m_btn_HDDSDevicesSearch.setEnabled(false); // 先disable，結束時再enable
				threadEvent = "m_btn_HDDSDevicesSearch";
				Thread mThread1 = new Thread(getDeviceList);
				mThread1.start();
			}
		}
	}

	public void GetAFSSConfig() {
		// Sends a fixed command with no parameters and keeps the raw reply string in
		// m_szSysConfig.
		m_szSysConfig = m_SDK.SubmitRequest("GetAFSSConfig",
				"<UniMSG><Command>GetAFSSConfig</Command></UniMSG>");
	}

	/**
	 * Plain substring lookup with no XML parser. It returns the text between the first opening tag
	 * and the first closing tag in the cached gateway setting, or an empty string if either is
	 * absent. Example: for tag Enable and a setting holding <Enable>Y</Enable>, the start index
	 * lands just after the opening tag and the result is Y.
	 */
	public String GetValueByTag(String szTag) {
		int nPos1;
		int nPos2;
		String szTag1;
		String szTag2;

		szTag1 = "<" + szTag + ">";
		szTag2 = "</" + szTag + ">";
		nPos1 = m_SDK.m_szGWSetting.indexOf(szTag1);
		nPos2 = m_SDK.m_szGWSetting.indexOf(szTag2);
		if (nPos1 != -1 && nPos2 != -1)
			return m_SDK.m_szGWSetting.substring(nPos1 + szTag1.length(), nPos2);
		else
			return "";

	}

	/**
	 * Shows the dialog for the given id and always returns null, so callers use it only for its
	 * effect. Any open progress dialog is closed first so the result is not hidden behind the
	 * spinner. An id with no case shows nothing.
	 */
	protected Dialog bulideDialog(int id) {
		if (m_progressDialogSearching != null && m_progressDialogSearching.isShowing()) {
			m_progressDialogSearching.dismiss();
			Log.i("test", "bulideDialog 結束m_progressDialogSearching");
		}
		
		switch (id) {
		case 1:
			Log.i("test", "in bulideDialog 1");
			try {
				// Shows HermesID, or a no-Hermes label in parentheses when it is empty.
				String strTmp = HermesID;
				if (HermesID.equals("")) {
					strTmp = "(" + getString(R.string.lblTitleNoHermes) + ")";
				}

				showAlertDialog(
						getString(R.string.app_name),
						getString(R.string.lblVersion)
								+ " "
								+ Common.m_strProductVer
								+ "\n\n"
								+ getString(R.string.lblHermesID)
								+ ":\n"
								+ (strTmp)
								+ "\n\n"
								+ getString(R.string.lblCopyRights),
						R.drawable.ic_launcher);
			} catch (Exception err) {
			}
			break;

		case 2:
			Log.i("test", "in bulideDialog 2");
			showAlertDialog(getString(R.string.lblWarningTitle),
					getString(R.string.lblSaveHermessettingFailedMessage),
					android.R.drawable.ic_dialog_alert);
			break;

		case 3:
			Log.i("test", "in bulideDialog 3");
			// The success dialog cannot be cancelled; its OK sets result 10 and finishes, the same
			// exit as back.
			new AlertDialog.Builder(HermesActivity.this)
					.setIcon(R.drawable.ic_tab_btninfo_selected)
					.setTitle(getString(R.string.lblSuccessedTitle))
					.setMessage(
							getString(R.string.lblSaveHermessettingOKMessage))
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							setResult(10, intent);
							finish();
						}
					}).show();
			break;

		case 4:
			Log.i("test", "in bulideDialog 4");
			showAlertDialog(getString(R.string.cInformation),
					getString(R.string.lblNoPasswordWarning),
					android.R.drawable.ic_dialog_info);
			break;

		case 5:
			Log.i("test", "in bulideDialog 5");
			// Dialogs 5 and 6 report search outcomes, so both OK and cancel re-enable the search
			// button.
			new AlertDialog.Builder(HermesActivity.this)
					.setIcon(R.drawable.ic_tab_btninfo_selected)
					.setTitle(R.string.cInformation)
					.setOnCancelListener(onCancelListener)
					.setMessage(
							ErrorMapping.getErrorCodeString(this,
									errorCodeValidator_message))
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									m_btn_HDDSDevicesSearch.setEnabled(true);
								}
							}).show();

			break;

		case 6:
			Log.i("test", "in bulideDialog 6");
			new AlertDialog.Builder(HermesActivity.this)
					.setIcon(R.drawable.ic_tab_btninfo_selected)
					.setTitle(R.string.cInformation)
					.setMessage(R.string.lblnoDeviceExist)
					.setOnCancelListener(onCancelListener)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									m_btn_HDDSDevicesSearch.setEnabled(true);
								}
							}).show();
			break;

		case 7:
			Log.i("test", "in bulideDialog 7");
			showAlertDialog(getString(R.string.cInformation),
					getString(R.string.lblNoMemberIDWarning),
					android.R.drawable.ic_dialog_info);
			break;

		case 8:
			Log.i("test", "in bulideDialog 8");
			showAlertDialog(getString(R.string.cInformation),
					getString(R.string.lblNoDeviceWarning),
					android.R.drawable.ic_dialog_info);
			break;

		case 9:
			Log.i("test", "in bulideDialog 9");
			showAlertDialog(getString(R.string.cInformation),
					getString(R.string.lblNoStaticPortWarning),
					android.R.drawable.ic_dialog_info);
			break;

		case 10:
			Log.i("test", "in bulideDialog 10");
			showAlertDialog(getString(R.string.cInformation),
					getString(R.string.lblPortIsNotValid),
					android.R.drawable.ic_dialog_info);
			break;

		case 11:
			Log.i("test", "in bulideDialog 11");
			break;

		case 12:
			Log.i("test", "in bulideDialog 12");
			showAlertDialog(getString(R.string.cInformation),
					getString(R.string.lbltheSameName),
					android.R.drawable.ic_dialog_info);
			break;

		case 13:
			Log.i("test", "in bulideDialog 13");
			showAlertDialog(getString(R.string.lblWarningTitle),
					getString(R.string.FuncIncorrectValue),
					R.drawable.ic_launcher);
			break;

		case 14:
			Log.i("test", "in bulideDialog 14");
			showAlertDialog(getString(R.string.cInformation),
					getString(R.string.lblSuccessedTitle),
					android.R.drawable.ic_dialog_info);
			break;

		case 15:
			Log.i("test", "in bulideDialog 15");
			showAlertDialog(getString(R.string.lblWarningTitle),
					getString(R.string.FuncNetError), R.drawable.ic_launcher);
			break;
		}

		return null;
	}

	/**
	 * Generic OK-only dialog. It closes the spinner again before showing, so it also works when
	 * called directly rather than through bulideDialog.
	 */
	private void showAlertDialog(String Title, String message, int icLauncher) {
		if (m_progressDialogSearching != null
				&& m_progressDialogSearching.isShowing()) {
			m_progressDialogSearching.dismiss();
		}
		new AlertDialog.Builder(HermesActivity.this).setTitle(Title)
				.setMessage(message).setIcon(icLauncher)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Also decides the save path. With Hermes off it saves at once. With Hermes on it checks
	 * password, account and device in that order and reports the first one missing, then checks
	 * the port when the static box is ticked. Only a full pass sets continueProcess.
	 */
	private void chkUIInputIsNotNull() {
		if (!m_chkEnableHermes.isChecked()) {
			can = true;
			szEnableHermes = "N";
			Log.i("test", "in chkUIInputIsNotNull ,!m_chkEnableHermes.isChecked(), Save()");
			Save();
		} else {
			szEnableHermes = "Y";
			if (m_txtHmsPwd.getText().toString().equals("")) {
				bulideDialog(4);
			} else if (m_txtHmsAccount.getText().toString().equals("")) {
				bulideDialog(7);
			} else if (m_txtHmsDevice.getText().toString().equals("")) {
				bulideDialog(8);
			} else {
				if (m_chkEnableStaticPor.isChecked()) {
					if (m_txtHmsStaticPort.getText().toString().equals("")) {
						bulideDialog(9);
					} else {
						try {
							// Integer.valueOf accepts forms the watcher's pattern rejects, such as
							// 08080, which becomes 8080. Writing it back as text reruns the
							// watcher on the new value.
							int num_port = Integer.valueOf(m_txtHmsStaticPort
									.getText().toString());
							// Range check: 0 and 70000 show dialog 10; anything from 1 to 65535
							// passes.
							if (num_port < 1 || num_port > 65535) {
								bulideDialog(10);
							} else {
								m_txtHmsStaticPort.setText(String
										.valueOf(num_port));
								continueProcess = true;
							}
						} catch (Exception j) {
							bulideDialog(10);
						}
					}
				} else {
					continueProcess = true;
					can = true;
				}
			}
		}
	}

	/**
	 * Runs on the UI thread, called either from chkUIInputIsNotNull with Hermes off or from the
	 * handler after the credential check. With Hermes off the first test passes without looking at
	 * the flags. With Hermes on it needs a valid mail, plus a valid port when the static box is
	 * ticked; if that test fails, dialog 13 is shown.
	 */
	private void Save() {
		if (!m_chkEnableHermes.isChecked()
				|| (m_chkEnableHermes.isChecked()
						&& !m_chkEnableStaticPor.isChecked() && isMailValid) // 開啟hermes,不開靜態設定
				|| (m_chkEnableHermes.isChecked()
						&& m_chkEnableStaticPor.isChecked() && isMailValid && isPortValid)) // hermes
																							// 開
																							// static
																							// 開
		{
			if (isSpecialCharacter01 && isSpecialCharacter02) {

				String szHmsAccount = m_txtHmsAccount.getText().toString();

				String szHmsPwd = m_txtHmsPwd.getText().toString();
				// A password box still equal to m_szDispPwd is taken as untouched, so the stored
				// value in m_szHmsPwd is sent as is; any other text is hashed with MD5Encode
				// first.
				if (szHmsPwd.compareTo(m_szDispPwd) != 0)// 修改過
					szHmsPwd = m_SDK.MD5Encode(szHmsPwd);
				else
					szHmsPwd = m_szHmsPwd;

				String szHmsDevice = m_txtHmsDevice.getText().toString();

				String szHmsStaticPort = m_txtHmsStaticPort.getText()
						.toString();

				// An empty account is saved as this fixed text, which onCreate turns back into an
				// empty box.
				if (szHmsAccount.equals("")) {
					szHmsAccount = "someone@somewhere.com";
				}

				// Values are joined into the XML without escaping; isSpecialCharact keeps markup
				// characters such as < > & out of the typed password and the device name.
				String szXML = "<UniMSG><Command>SaveHermesSetting</Command><Config><Hermes><Enable>"
						+ szEnableHermes;
				szXML += "</Enable><Account>" + szHmsAccount + "</Account>";
				szXML += "<Password>";
				szXML += szHmsPwd;
				szXML += "</Password>";
				szXML += "<DeviceName>" + szHmsDevice + "</DeviceName>";
				szXML += "<StaticPort>" + szHmsStaticPort + "</StaticPort>";
				szXML += "</Hermes>";
				szXML += "</Config></UniMSG>";
				String szRet = m_SDK.SubmitRequest("SaveHermesSetting", szXML);
				Log.i("收到的資料mia", "szRet=" + szRet);
				// Success is an exact string match on the reply; anything else, including extra
				// whitespace, counts as failure and shows dialog 2.
				if (szRet
						.compareTo("<UniMSG><Result>OK</Result></UniMSG>") != 0) {
					if (m_progressDialogSearching != null) {
						m_progressDialogSearching.dismiss();
					}
					bulideDialog(2);
				} else {

					if (m_progressDialogSearching != null
							&& m_progressDialogSearching.isShowing()) {
						m_progressDialogSearching.dismiss();
					}
					bulideDialog(3);
				}
			} else {
				if (m_progressDialogSearching != null) {
					m_progressDialogSearching.dismiss();
				}
				Log.i("test", " isSpecialCharacter01 == false || isSpecialCharacter02  == false,bulideDialog(13)");
				bulideDialog(13);
			}
		} else {
			if (m_progressDialogSearching != null) {
				m_progressDialogSearching.dismiss();
			}
			Log.i("test", " XXX,bulideDialog(13),isMailValid=");
			bulideDialog(13);
		}

	}

	public boolean isEmailValid(String email) {
		// value cannot be blank
		String regExpn = "\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";

		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);

		if (matcher.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Accepts 0, or digits with no leading zero: 8080 passes, while 08080 and -1 fail. The caller
	 * checks the range.
	 */
	public boolean isNumberValid(String num) {
		// value cannot be blank
		String regExpn0 = "(0|[1-9][0-9]*)";
		CharSequence inputStr = num;

		Pattern pattern = Pattern.compile(regExpn0, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);

		if (matcher.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The character class rejects < > ' " & \ / : ? * | and also ^, because each ^ after the first
	 * inside the brackets is a literal. Empty text matches. Example: dev01 passes and dev/01
	 * fails.
	 */
	public boolean isSpecialCharact(String num) {
		String regExpn = "^[^<^>^'^\"^&^\\\\^/^:^?^\\*^|]*$";

		CharSequence inputStr = num;

		Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);

		if (matcher.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Toggling Hermes, either way, clears the password box, unchecks the static port box and
	 * writes 0 into the port; the static port box affects only the port field. The setChecked
	 * calls in onCreate and inside this listener also come through here when they change a box's
	 * state.
	 */
	private CompoundButton.OnCheckedChangeListener chkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1) {

			if (arg0 == m_chkEnableHermes) {
				if (m_chkEnableHermes.isChecked() == true) {
					Log.i("test", "chkListener,if( arg0 == m_chkEnableHermes ),if( m_chkEnableHermes.isChecked() == true ) >> isPortValid = true");
					// Port 0 is written below with the static box off, so the port flag is set to
					// valid to match.
					isPortValid = true;
					m_txtHmsAccount.setEnabled(true);
					m_txtHmsPwd.setEnabled(true);
					m_txtHmsPwd.setText("");
					m_chkEnableStaticPor.setEnabled(true);
					// When the static box was ticked, unchecking it here fires this listener again
					// for that box.
					m_chkEnableStaticPor.setChecked(false);
					m_txtHmsStaticPort.setText("0");
					m_btn_HDDSDevicesSearch.setVisibility(View.VISIBLE);
				} else {
					m_txtHmsAccount.setError(null);
					isPortValid = true;
					m_txtHmsStaticPort.setError(null);

					m_txtHmsAccount.setEnabled(false);
					m_txtHmsDevice.setEnabled(false);
					m_txtHmsPwd.setEnabled(false);
					m_txtHmsPwd.setText("");
					m_chkEnableStaticPor.setEnabled(false);
					m_chkEnableStaticPor.setChecked(false);
					m_txtHmsStaticPort.setText("0");
					m_txtHmsStaticPort.setEnabled(false);
					m_btn_HDDSDevicesSearch.setVisibility(View.GONE);
				}
			} else if (arg0 == m_chkEnableStaticPor) {
				if (m_chkEnableStaticPor.isChecked() == true) {
					Log.i("test", "chkListener,if( arg0 == m_chkEnableStaticPor ),if( m_chkEnableStaticPor.isChecked() ) >> isPortValid = false");
					// Ticking the static box marks the port invalid until the watcher accepts a
					// typed value, so Save refuses the 0 already in the field.
					isPortValid = false;
					m_txtHmsStaticPort.setEnabled(true);
				} else {
					isPortValid = true;
					m_txtHmsStaticPort.setError(null);
					m_txtHmsStaticPort.setEnabled(false);
					m_txtHmsStaticPort.setText("0");
				}
			}
		}
	};

	/**
	 * Routes each watched field to its check by view id and keeps the matching flag in step for
	 * Save. The account and port are checked only while their box is ticked; the password and
	 * device name are checked on every edit.
	 */
	public class CustomTextWatcher implements TextWatcher {

		private View m_view;

		public CustomTextWatcher(View view) {
			m_view = view;
		}

		@Override
		public void afterTextChanged(Editable arg0) {

			switch (m_view.getId()) {
			case R.id.editUserName2:
				if (m_chkEnableHermes.isChecked()) {
					// The field's error text is set or cleared on each edit; a valid account also
					// makes the save button visible.
					isMailValid = isEmailValid(arg0.toString());
					if (!isMailValid) {
						m_txtHmsAccount
								.setError(getString(R.string.lblHermesDDSMemberID)
										+ " "
										+ getString(R.string.lblIsNotValid));
					} else {
						m_txtHmsAccount.setError(null);
						m_btnSave.setVisibility(View.VISIBLE);

					}
				}
				break;

			case R.id.editText2:
				isSpecialCharacter01 = isSpecialCharact(arg0.toString());
				if (!isSpecialCharacter01) {
					m_txtHmsPwd.setError(getString(R.string.strUnAcceptable));
				} else {
					m_txtHmsPwd.setError(null);
				}
				break;

			case R.id.editText3:
				isSpecialCharacter02 = isSpecialCharact(arg0.toString());
				if (!isSpecialCharacter02) {
					m_txtHmsDevice.setError(getString(R.string.strUnAcceptable));
				} else {
					m_txtHmsDevice.setError(null);
				}
				break;

			case R.id.editText4:
				if (m_chkEnableStaticPor.isChecked()) {
					// Three stages: pattern, int parse, then range. Example: 8080 passes all
					// three; 99999999999 passes the pattern but overflows int; 70000 parses but is
					// out of range.
					isPortValid = isNumberValid(arg0.toString());
					Log.i("test", "isNumberValid(arg0.toString()); >> isPortValid = " + isPortValid);
					if (isPortValid) {
						try {
							int i = Integer
									.parseInt(m_txtHmsStaticPort.getText()
											.toString());
							if (i < 1 || i > 65535) {
								Log.i("test", "afterTextChanged,R.id.editText4,f( i < 1 || i > 65535 ) >> isPortValid = false");
								isPortValid = false;
							}
						} catch (NumberFormatException e) {
							// 數字過長超出int範圍
							isPortValid = false;
						}
					}
					if (!isPortValid) {
						Log.i("test", "!isPortValid  >> isPortValid = false");
						m_txtHmsStaticPort
								.setError(getString(R.string.lblPort) + " "
										+ getString(R.string.lblIsNotValid));
					} else {
						Log.i("test", "isPortValid  >> isPortValid = true");
						m_txtHmsStaticPort.setError(null);
						m_btnSave.setVisibility(View.VISIBLE);
					}
				}
				break;
			}
		}

		/**
		 * Only afterTextChanged is used; TextWatcher requires the other two callbacks.
		 */
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

	}

}
