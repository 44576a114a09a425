package net.jaldanix.AthenaFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import net.jaldanix.SDK.libUniFileTransfer;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Browses the gateway's folders; each listing is also kept, under its backslash path, in the
 * preferences named DeviceName[U]ServerIP[U]UserID[U]MD5(password) for OfflineActivity.
 */
public class LocalFileSystemActivity extends Activity {

	public  List<String>      m_lstsz_ServerFolders      = new ArrayList<String>();
	public  List<JFileInfo>   m_lstJFileInfo_ServerFiles = new ArrayList<JFileInfo>();
	public  String            m_szServerDir = "\\";

	private libUniFileTransfer m_SDK;
	private TextView m_path;
	private ListView ItemList;
	private List<FileItem> m_lstFileItem_Server = new ArrayList<FileItem>();
	private ServerDirectoryHandler m_pSvrDirHandle;
	private SharedPreferences sdPf;
	private String HermesID, UserID, UserPWD, ServerIP, ServerPort;
	private String Currentpath = "\\";
	private String m_szQueryPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local);

		m_SDK = (libUniFileTransfer) getApplicationContext();
		m_path = (TextView) findViewById(R.id.txtPath);
		ItemList = (ListView) findViewById(R.id.itemlist);

		Bundle bundle = getIntent().getExtras();
		HermesID = bundle.getString("HermesID");
		UserID = bundle.getString("UserID");
		UserPWD = bundle.getString("UserPWD");
		ServerIP = bundle.getString("ServerIP");
		ServerPort = bundle.getString("ServerPort");
		sdPf = getSharedPreferences(bundle.getString("DeviceName") + "[U]" + ServerIP + "[U]" + UserID + "[U]" + m_SDK.MD5Encode(UserPWD), 0);

		ItemList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (position == 0) {
					int n = Currentpath.lastIndexOf("\\");
					QueryServerDirectory(n > 0 ? Currentpath.substring(0, n) : "\\");
				} else if (m_lstFileItem_Server.get(position).gettype().equals("folder")) {
					String szName = m_lstFileItem_Server.get(position).getname();
					QueryServerDirectory(Currentpath.equals("\\") ? Currentpath + szName : Currentpath + "\\" + szName);
				}
			}
		});

		QueryServerDirectory(Currentpath);
	}

	private void QueryServerDirectory(final String path) {
		new Thread() {
			public void run() {
				String szRet = m_SDK.SubmitRequest("GetServerFolderListByPath", "<UniMSG><Path>" + path + "</Path></UniMSG>");
				Message msg = handler.obtainMessage(0, new String[] { path, szRet });
				handler.sendMessage(msg);
			}
		}.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String[] result = (String[]) msg.obj;
			try {
				XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				if (m_pSvrDirHandle == null)
					m_pSvrDirHandle = new ServerDirectoryHandler();
				m_pSvrDirHandle.SetParam(LocalFileSystemActivity.this);
				m_pSvrDirHandle.m_nCmdType = 0;
				reader.setContentHandler(m_pSvrDirHandle);
				m_szQueryPath = result[0];
				reader.parse(new InputSource(new StringReader(result[1].replaceAll("&", "&amp;"))));
				sdPf.edit().putString(result[0], result[1]).commit();
			} catch (Exception e) {
				new AlertDialog.Builder(LocalFileSystemActivity.this).setTitle(R.string.app_name)
					.setNeutralButton(R.string.cOK, null).setMessage(R.string.lblQueryFail).show();
			}
		}
	};

	public void OnParserServerDirectory() {
		Currentpath = m_szQueryPath;
		m_lstFileItem_Server.clear();
		for (String szFolder : m_lstsz_ServerFolders)
			m_lstFileItem_Server.add(new FileItem(szFolder, szFolder, "", "", "", "folder", "", "", 0, "", false));
		for (JFileInfo info : m_lstJFileInfo_ServerFiles)
			m_lstFileItem_Server.add(new FileItem(info.m_szFilePath, info.m_szFilePath, "", "", info.m_szFileLength, "file", "", "", 0, "", false));
		Collections.sort(m_lstFileItem_Server, new FileSystemSortforServer());
		m_lstFileItem_Server.add(0, new FileItem("..", "..", getString(R.string.txtUp), getString(R.string.txtUp), "", "folder", "", "", 0, "", false));
		m_path.setText(Currentpath.replaceAll("\\\\", "/"));
		ItemList.setAdapter(new FileList_Adapter(this, R.layout.file_row, m_lstFileItem_Server, new Handler()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 1, 0, getString(R.string.lblMenuSetting));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			Intent intent = new Intent(this, SettingActivity.class);
			intent.putExtra("HermesID", HermesID);
			intent.putExtra("UserID", UserID);
			intent.putExtra("UserPWD", UserPWD);
			intent.putExtra("ServerIP", ServerIP);
			intent.putExtra("ServerPort", ServerPort);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}
}
