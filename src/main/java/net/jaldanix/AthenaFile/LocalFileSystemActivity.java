/*
 * Shows one gateway folder at a time and lets the user act on it. QueryServerDirectory fetches
 * each listing on a background thread and hands it to handler as message 0 for the screen or 1 for
 * the Move picker. handler parses the reply with ServerDirectoryHandler, handing it this activity,
 * and the screen list or the picker is then built from the public folder and file lists. Downloads
 * and Move or Delete requests also run on threads and report back as messages 2 and 3, so views
 * change only on the main thread. Currentpath changes only in OnParserServerDirectory, so a failed
 * query leaves the shown folder in place.
 */
package net.jaldanix.AthenaFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.StringReader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import net.jaldanix.SDK.libUniFileTransfer;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Browses the gateway's folders; each listing is also kept, under its backslash path, in the
 * preferences named DeviceName[U]ServerIP[U]UserID[U]MD5(password) for OfflineActivity. A tapped file is
 * downloaded to OfflineTemp/DeviceName[U]ServerIP[U]UserID, where OfflineActivity finds it, and opened;
 * ticked rows are moved or deleted from the menu.
 */
public class LocalFileSystemActivity extends Activity {

	/**
	 * Public so the parse step can reach them; the screen and the Move picker read the same lists,
	 * so each parse replaces what the last one left.
	 */
	public  List<String>      m_lstsz_ServerFolders      = new ArrayList<String>();
	public  List<JFileInfo>   m_lstJFileInfo_ServerFiles = new ArrayList<JFileInfo>();
	public  String            m_szServerDir = "\\";

	private libUniFileTransfer m_SDK;
	private TextView m_path;
	private ListView ItemList;
	/**
	 * Once a listing has arrived, row 0 is the .. entry and folders and files follow in sort
	 * order.
	 */
	private List<FileItem> m_lstFileItem_Server = new ArrayList<FileItem>();
	private ServerDirectoryHandler m_pSvrDirHandle;
	private SharedPreferences sdPf;
	private String HermesID, UserID, UserPWD, ServerIP, ServerPort, DeviceName;
	/**
	 * Backslash-separated, with the root as a single backslash; ServerPath and ParentPath depend
	 * on this form.
	 */
	private String Currentpath = "\\";
	/**
	 * Path of the screen listing being parsed; OnParserServerDirectory adopts it as Currentpath.
	 */
	private String m_szQueryPath;
	private ProgressDialog m_progressDialog;
	/**
	 * Folder the picker is showing; the Move OK button sends the ticked items here.
	 */
	private String m_szMovePath;
	private TextView m_txtMovePath;
	private ListView m_lstMove;
	private List<FileItem> m_lstMoveFolders = new ArrayList<FileItem>();
	/**
	 * The exact reply SubmitEach counts as success; any other text, even different spacing, counts
	 * as a failure.
	 */
	private static final String OK = "<UniMSG><Result>OK</Result></UniMSG>";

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
		DeviceName = bundle.getString("DeviceName");
		// The password's MD5 is part of the name, so logging in with a different password reads
		// and writes a separate listing cache.
		sdPf = getSharedPreferences(DeviceName + "[U]" + ServerIP + "[U]" + UserID + "[U]" + m_SDK.MD5Encode(UserPWD), 0);

		ItemList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Position 0 is the .. row, so it goes up; at the root, ParentPath gives the root
				// again.
				if (position == 0) {
					QueryServerDirectory(ParentPath(Currentpath), 0);
				} else if (m_lstFileItem_Server.get(position).gettype().equals("folder")) {
					QueryServerDirectory(ServerPath(Currentpath, m_lstFileItem_Server.get(position).getname()), 0);
				} else {
					DownloadFile(m_lstFileItem_Server.get(position).getname());
				}
			}
		});

		QueryServerDirectory(Currentpath, 0);
	}

	private static String ServerPath(String szDir, String szName) {
		// At the root the separator is already present: the root plus a gives \a, and \a plus b
		// gives \a\b.
		return szDir.equals("\\") ? szDir + szName : szDir + "\\" + szName;
	}

	private static String ParentPath(String szDir) {
		// \a\b gives \a; in \a the only backslash is at index 0, so \a, like the root, gives the
		// root.
		int n = szDir.lastIndexOf("\\");
		return n > 0 ? szDir.substring(0, n) : "\\";
	}

	/** Lists a folder: for the screen (nCmdType 0) or for the move target picker (1). */
	private void QueryServerDirectory(final String path, final int nCmdType) {
		new Thread() {
			public void run() {
				// The reply travels with its path, so the handler knows which folder it describes
				// even when queries finish out of order.
				String szRet = m_SDK.SubmitRequest("GetServerFolderListByPath", "<UniMSG><Path>" + path + "</Path></UniMSG>");
				Message msg = handler.obtainMessage(nCmdType, new String[] { path, szRet });
				handler.sendMessage(msg);
			}
		}.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages 2 and 3 are handled here; 0 and 1 fall through to parsing.
			if (msg.what == 2) {
				m_progressDialog.dismiss();
				if (msg.obj == null)
					ShowMessage(R.string.txtDownload_Failed_general);
				else
					OpenFile((File) msg.obj);
				return;
			} else if (msg.what == 3) {
				ShowMessage(msg.arg1);
				QueryServerDirectory(Currentpath, 0);
				return;
			}
			String[] result = (String[]) msg.obj;
			try {
				XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				// One parse handler is made and reused, and its command type is reset for each
				// message.
				if (m_pSvrDirHandle == null)
					m_pSvrDirHandle = new ServerDirectoryHandler();
				m_pSvrDirHandle.SetParam(LocalFileSystemActivity.this);
				m_pSvrDirHandle.m_nCmdType = msg.what;
				reader.setContentHandler(m_pSvrDirHandle);
				if (msg.what == 0)
					m_szQueryPath = result[0];
				// A bare & would stop the SAX parse, so it is escaped first; the copy stored below
				// keeps the reply as it arrived.
				reader.parse(new InputSource(new StringReader(result[1].replaceAll("&", "&amp;"))));
				if (msg.what == 0)
					sdPf.edit().putString(result[0], result[1]).commit();
				else
					OnParserMoveDirectory(result[0]);
			} catch (Exception e) {
				ShowMessage(R.string.lblQueryFail);
			}
		}
	};

	private void ShowMessage(int nMessage) {
		new AlertDialog.Builder(this).setTitle(R.string.app_name).setNeutralButton(R.string.cOK, null).setMessage(nMessage).show();
	}

	/** Downloads a file into the local copy OfflineActivity opens, showing the progress, then opens it. */
	private void DownloadFile(String szName) {
		// The shown path uses slashes, with / for the root, and the local folder mirrors it under
		// OfflineTemp: for /docs and x.pdf the file is
		// OfflineTemp/DeviceName[U]ServerIP[U]UserID/docs/x.pdf.
		String szPath = m_path.getText().toString();
		final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName()
				+ "/OfflineTemp/" + DeviceName + "[U]" + ServerIP + "[U]" + UserID + szPath + (szPath.endsWith("/") ? "" : "/") + szName);
		final String szXML = "<UniMSG><SourcePath>" + ServerPath(Currentpath, szName) + "</SourcePath><TargetPath>"
				+ file.getParent() + "</TargetPath></UniMSG>";
		m_progressDialog = new ProgressDialog(this);
		m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_progressDialog.setMessage(getString(R.string.txtDownloading));
		m_progressDialog.setCanceledOnTouchOutside(false);
		m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Cancelling asks the SDK to stop the transfer; the thread still posts message 2
				// when SubmitAction returns.
				m_SDK.BreakFiletransfer();
			}
		});
		m_progressDialog.show();
		// From here on, progress messages from the SDK go to progressHandler.
		m_SDK.SetMessageHandle(progressHandler);
		new Thread() {
			public void run() {
				boolean bOK = m_SDK.SubmitAction("Download", szXML);
				// A null file tells the handler that the download failed.
				handler.sendMessage(handler.obtainMessage(2, bOK ? file : null));
			}
		}.start();
	}

	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each progress message's MESSAGE string replaces the second line of the dialog.
			m_progressDialog.setMessage(getString(R.string.txtDownloading) + "\n" + msg.getData().getString("MESSAGE"));
		}
	};

	private void OpenFile(File file) {
		try {
			Intent it = new Intent(Intent.ACTION_VIEW);
			// The MIME type is guessed from the file name; if startActivity fails, for example
			// because no app takes the type, the alert shows instead.
			it.setDataAndType(Uri.parse("file://" + file.getPath()), URLConnection.getFileNameMap().getContentTypeFor(file.getPath()));
			startActivity(it);
		} catch (Exception e) {
			new AlertDialog.Builder(this).setTitle(R.string.lblFailOpenFileTitle).setNeutralButton(R.string.cOK, null)
				.setMessage(R.string.lblFaiOpenFileErrorMsg).show();
		}
	}

	private List<FileItem> SelectedItems() {
		List<FileItem> lst = new ArrayList<FileItem>();
		for (FileItem item : m_lstFileItem_Server)
			if (item.getselected())
				lst.add(item);
		return lst;
	}

	/** The folder picker for Move: ".." and the folders of m_szMovePath; OK moves the ticked items there. */
	private void ShowMoveDialog(final List<FileItem> lstSelected) {
		// The picker's views are kept in fields so OnParserMoveDirectory can fill them when a
		// listing arrives.
		View view = getLayoutInflater().inflate(R.layout.footbar_action_movepath, null);
		m_txtMovePath = (TextView) view.findViewById(R.id.MovetxtPath);
		m_lstMove = (ListView) view.findViewById(R.id.Moveitemlist);
		m_lstMove.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Position 0 is .. and goes up from the picker's folder, while other rows open
				// that folder. Each tap queries with type 1, so the screen listing and Currentpath
				// stay unchanged.
				QueryServerDirectory(position > 0 ? ServerPath(m_szMovePath, m_lstMoveFolders.get(position).getname())
						: ParentPath(m_szMovePath), 1);
			}
		});
		new AlertDialog.Builder(this).setTitle(R.string.lblCut).setView(view)
			.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// m_szMovePath is read when OK is clicked, so the target is the last folder
					// the picker showed.
					List<String> lstXML = new ArrayList<String>();
					for (FileItem item : lstSelected)
						lstXML.add("<UniMSG><SourcePath>" + ServerPath(Currentpath, item.getname()) + "</SourcePath><TargetPath>"
								+ m_szMovePath + "</TargetPath></UniMSG>");
					SubmitEach("MoveFile", lstXML, R.string.txtCutOK, R.string.lblQueryFail);
				}
			})
			.setNegativeButton(android.R.string.cancel, null).show();
		// The picker starts at the current folder.
		QueryServerDirectory(Currentpath, 1);
	}

	public void OnParserMoveDirectory(String szPath) {
		m_szMovePath = szPath;
		m_lstMoveFolders.clear();
		// .. goes first, so any picker position n above 0 is folder n-1 of the listing.
		m_lstMoveFolders.add(new FileItem("..", "..", getString(R.string.txtUp), getString(R.string.txtUp), "", "folder", "", "", 0, "", false));
		for (String szFolder : m_lstsz_ServerFolders)
			m_lstMoveFolders.add(new FileItem(szFolder, szFolder, "", "", "", "folder", "", "", 0, "", false));
		m_txtMovePath.setText(szPath.replaceAll("\\\\", "/"));
		m_lstMove.setAdapter(new MoveFileList_Adapter(this, R.layout.footbar_action_movepath_row, m_lstMoveFolders));
	}

	/** Lists the ticked items for confirmation; OK deletes each on the gateway. */
	private void ShowDeleteDialog(List<FileItem> lstSelected) {
		final List<footBarActionFileItem> lstDelete = new ArrayList<footBarActionFileItem>();
		for (FileItem item : lstSelected)
			lstDelete.add(new footBarActionFileItem(item.getname(), ServerPath(Currentpath, item.getname()), item.gettype()));
		View view = getLayoutInflater().inflate(R.layout.confirm_delete_list, null);
		((ListView) view.findViewById(R.id.deleteList)).setAdapter(new deleteFileList_Adapter(this, R.layout.confirm_delete_list_row, lstDelete));
		new AlertDialog.Builder(this).setTitle(R.string.lblDelete).setView(view)
			.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					List<String> lstXML = new ArrayList<String>();
					for (footBarActionFileItem item : lstDelete)
						lstXML.add("<UniMSG><Path>" + item.getdeletepath() + "</Path></UniMSG>");
					SubmitEach("DeleteFile", lstXML, R.string.txtDeleteOK, R.string.txtDeleteFail);
				}
			})
			.setNegativeButton(android.R.string.cancel, null).show();
	}

	/** Sends each request on a thread, then says nOK when the gateway took them all (else nFail) and lists the folder again. */
	private void SubmitEach(final String szCommand, final List<String> lstXML, final int nOK, final int nFail) {
		new Thread() {
			public void run() {
				boolean bOK = true;
				// &= does not stop early, so every request is sent even after one has failed.
				for (String szXML : lstXML)
					bOK &= OK.equals(m_SDK.SubmitRequest(szCommand, szXML));
				// arg1 carries the message id; handler shows it and then lists the folder again.
				handler.sendMessage(handler.obtainMessage(3, bOK ? nOK : nFail, 0));
			}
		}.start();
	}

	public void OnParserServerDirectory() {
		Currentpath = m_szQueryPath;
		m_lstFileItem_Server.clear();
		for (String szFolder : m_lstsz_ServerFolders)
			m_lstFileItem_Server.add(new FileItem(szFolder, szFolder, "", "", "", "folder", "", "", 0, "", false));
		for (JFileInfo info : m_lstJFileInfo_ServerFiles)
			m_lstFileItem_Server.add(new FileItem(info.m_szFilePath, info.m_szFilePath, "", "", info.m_szFileLength, "file", "", "", 0, "", false));
		Collections.sort(m_lstFileItem_Server, new FileSystemSortforServer());
		// Added after sorting, so .. stays first whatever the sort order.
		m_lstFileItem_Server.add(0, new FileItem("..", "..", getString(R.string.txtUp), getString(R.string.txtUp), "", "folder", "", "", 0, "", false));
		m_path.setText(Currentpath.replaceAll("\\\\", "/"));
		ItemList.setAdapter(new FileList_Adapter(this, R.layout.file_row, m_lstFileItem_Server, new Handler()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Settings appears only for LAN logins, because MainActivity passes an empty port for
		// HermesDDS devices.
		if (ServerPort != null && !ServerPort.equals(""))
			menu.add(0, 1, 0, getString(R.string.lblMenuSetting));
		menu.add(0, 2, 0, getString(R.string.lblCut));
		menu.add(0, 3, 0, getString(R.string.lblDelete));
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
		} else if (item.getItemId() == 2 || item.getItemId() == 3) {
			// Move and Delete act on the rows ticked in the current listing; with none ticked,
			// only a message is shown.
			List<FileItem> lstSelected = SelectedItems();
			if (lstSelected.isEmpty())
				ShowMessage(R.string.lblNoSelectedFile);
			else if (item.getItemId() == 2)
				ShowMoveDialog(lstSelected);
			else
				ShowDeleteDialog(lstSelected);
		}
		return super.onOptionsItemSelected(item);
	}
}
