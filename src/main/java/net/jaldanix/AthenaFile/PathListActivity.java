/*
 * Lets the user browse folders on the server and pick one to send back to UserSettingActivity. The
 * first list comes from parsing the SDK's DefaultShareFolder text. After that, each tap builds a
 * child path, or the parent path for the "." row. The tap runs QueryServerDirectory on a
 * ProgressThread, and the UI-thread handler then redraws the list or rolls the path back.
 * Current_Path, doubleclick and checkQueryOk are shared by these steps, and doubleclick blocks new
 * taps until the handler runs. Select returns the share path joined with Current_Path; Back
 * returns the text "null"; both use result code 11.
 */
package net.jaldanix.AthenaFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.jaldanix.SDK.libUniFileTransfer;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PathListActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Server path being browsed, with backslash separators and a lone backslash as the root; it is
	 * changed before each query and rolled back by the handler if that query fails.
	 */
	private String Current_Path = "\\";
	private libUniFileTransfer m_SDK;
	
	private Button m_Select;
	private TextView m_Path;
	/**
	 * Public and not filled by anything in this class; BuildList_Server copies it after the "."
	 * row.
	 */
	public  List<String> m_lstItem = new ArrayList<String>(); 
	/**
	 * Rows given to the adapter: index 0 is always ".", so row i above 0 is m_lstItem entry i-1.
	 */
	private List<String> m_lstBuildItem = new ArrayList<String>();
	private ListView m_ListFolder;
	private PathListAdapter adapter;
	/**
	 * Stays 0 unless the SDK reports OS type "W", which makes it 1; at 0, Select turns backslashes
	 * into slashes.
	 */
	private int OStype = 0;
	
	 //處理Query XML
	private PathDirectoryHandler m_pSvrDirHandle;
	private ProgressDialog m_progressDialog = null;
		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pathlist);
		
		 m_SDK = (libUniFileTransfer) getApplicationContext();
		 m_Path = (TextView)findViewById(R.id.PL_Path);
		 if(m_SDK.m_szOSType.equals("W"))
			 OStype = 1;
		 m_ListFolder = (ListView)findViewById(R.id.PL_List);
		 m_Select = (Button)findViewById(R.id.PL_Select);
		   
		 m_Select.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PathListActivity.this,UserSettingActivity.class);
					Bundle bundle = new Bundle();
					if(OStype == 0)
					{
						// Converts Current_Path itself, e.g. \Docs\Sub becomes /Docs/Sub, before
						// it is appended to DefaultSharePath.
						Current_Path = BackslashToslash(Current_Path);
					}
					bundle.putString("ReturnPath",m_SDK.DefaultSharePath+Current_Path);		
					intent.putExtras(bundle);
					setResult(11, intent);
					finish();
				}
		 });

		 // The first listing is parsed from the SDK's DefaultShareFolder string with no server
		 // request; checkQueryOk stays null unless that parse finishes.
		 ParseXML(0,m_SDK.DefaultShareFolder);
		 if(checkQueryOk == null)
			 onCreateDialog(2);
		 refreshListItems_Server();
		
	}
	
	private ProgressDialog progDialog;
	private ProgressThread progThread;
	/**
	 * Null until a parse succeeds; the query thread sets it false before each request, and
	 * ParseXML sets it true only when parsing ends without an exception.
	 */
	private Boolean checkQueryOk;
	/**
	 * True while a query runs, so further taps are ignored; refreshListItems_Server or the failure
	 * branch of the handler resets it.
	 */
	private Boolean doubleclick = false;

	/**
	 * Runs one directory query off the main thread and posts only a success flag to the handler.
	 */
	private class ProgressThread extends Thread {
		String path;
		
		//Constructor with an argument that specifies Handler on main thread
		//to which messages will be sent by this thread.
		ProgressThread(Handler h) {
			mHandler = h;
		}
		public void setPath(String path)
		{
			this.path = path; 
		}
		
		//Thread's entry point
		public void run() {
			// Cleared first so that a failed parse, whose exceptions ParseXML drops, reports false
			// rather than a value from an earlier query.
			checkQueryOk = false;

			QueryServerDirectory(path);
			
			//Sending message to indicate SEARCHING IS COMPLETED.
            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("isOk", checkQueryOk);
            msg.setData(b);
            // Only the boolean crosses threads; all UI work happens in the handler on the main
            // thread.
            mHandler.sendMessage(msg);
		}

		//Reference to the Handler of main (UI) thread to which messages are sent.
	    Handler mHandler;
	}

	/**
	 * Blocks on the SDK request; in this class it is called only from ProgressThread.run.
	 */
	void QueryServerDirectory(String path) {
		String szXML = "<UniMSG>" + "<Path>" + path + "</Path>" + "</UniMSG>";
		Log.e("GETPATH", path);
		String szRet = m_SDK.SubmitRequest("GetServerFolderListByPath", szXML);
		Log.e("Query",""+szRet);
		// Every & in the reply becomes &amp; so the SAX parser does not reject it as a bad entity
		// reference.
		if ( szRet.contains("&")) {
			szRet = szRet.replaceAll("&", "&amp;");
		}
			
		ParseXML(0,szRet);
		
		
	}
	
	/**
	 * Parse exceptions are caught and dropped, so checkQueryOk is the only sign of failure.
	 */
	private void ParseXML(int nCmdType,String szXML) {
		try {
		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    spf.setNamespaceAware(false);
		    spf.setValidating(false);
		    SAXParser sp = spf.newSAXParser();

		    XMLReader xr = sp.getXMLReader();
		    // Do not resolve external entities; parsers without these features just go on
		    try {
		    	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    } catch(SAXException e) {
		    }
	
			// One handler is created lazily and reused for every parse; SetParam passes it this
			// activity each time.
			if ( m_pSvrDirHandle == null ) {
				m_pSvrDirHandle = new PathDirectoryHandler();
			} 
			m_pSvrDirHandle.SetParam(this);
			
			xr.setContentHandler(m_pSvrDirHandle);
	
			InputSource is = new InputSource(new StringReader(szXML));
			xr.parse(is);
			// Reached only when parse returns normally.
			checkQueryOk = true;
		} catch(IOException e) {
		} catch(SAXException e) {
		} catch(ParserConfigurationException e) {
		}
	}
	public void BuildList_Server() {
		Log.i("BuildList_Server","start...");
		
		if(m_SDK==null) return;
		
		Log.i("BuildList_Server","1");
		
		// Rebuilt in place: the adapter made in refreshListItems_Server holds this same list
		// object.
		m_lstBuildItem.clear();
			m_lstBuildItem.add(".");
		
		for (int i=0; i<m_lstItem.size(); i++) {
			m_lstBuildItem.add(m_lstItem.get(i));
		}
		
		for (int i=0; i<m_lstBuildItem.size(); i++) {
			Log.i("BuildList_Server",m_lstBuildItem.get(i));
		}
		
		Log.i("BuildList_Server","...end");
	}
	
	private void refreshListItems_Server()
	{
		
		// The label first shows the SDK's server path; after a successful query the handler
		// overwrites it with Current_Path.
		String szPath = m_SDK.m_szServerPath;
		
		
		m_Path.setText(szPath);
		doubleclick = false;
		BuildList_Server();
		// A new adapter and a new click listener are set on every refresh.
		adapter = new PathListAdapter(this,m_lstBuildItem);
		m_ListFolder.setAdapter(adapter);
		
		m_ListFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position,
						long id) {
					
					
					if(doubleclick == false)
					{
						// Set before the query starts, so a second tap during the query does
						// nothing until the handler resets it.
						doubleclick = true;
						// Row 0 is the "." entry that BuildList_Server puts first.
						if (position == 0) {
							String szParentPath = GetParentDirectory_Server();
							
							Current_Path = szParentPath;
							// onCreateDialog(1) only builds progDialog without showing it; the
							// visible spinner is the one that buildDialog shows.
							onCreateDialog(1);
							buildDialog(1, getString(R.string.lblProcessing));
							
							progThread = new ProgressThread(handler);
							progThread.setPath(Current_Path);
							progThread.start();
							
						} else {
							String szName = m_lstBuildItem.get(position);
							String szServerPath = Current_Path;
							// Avoids a doubled separator at the root: \ plus Docs gives \Docs,
							// while \Docs plus Sub gives \Docs\Sub.
							if(szServerPath.equals("\\"))
								Current_Path = szServerPath + szName;
							else
								Current_Path = szServerPath + "\\" +szName;
							
							onCreateDialog(1);
							buildDialog(1, getString(R.string.lblProcessing));
					        
							progThread = new ProgressThread(handler);
							progThread.setPath(Current_Path);
							progThread.start();
						} 
					
					}
				}
			});
		
	}
	
	//Define the Handler that receives messages from the thread and update the UI accordingly
	private Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
    		// Runs on the main thread, because the Handler is built with the activity object;
    		// getBoolean gives false if the key is absent.
    		Boolean flag = msg.getData().getBoolean("isOk");
    		
    		m_progressDialog.dismiss();
    		
    		if(flag)
    		{
    			// Refresh first, because refreshListItems_Server writes the SDK server path into
    			// the label that the next line replaces.
    			refreshListItems_Server();
    			m_Path.setText(Current_Path);
    		}
    		else
    		{
    			// back to the folder still shown, so the list takes taps again
    			Current_Path = m_Path.getText().toString();
    			doubleclick = false;
    			onCreateDialog(2);
    		}
    		progDialog.dismiss();
	    }
	};
	
	//非同步 交作業的Dialog
	private DialogInterface.OnCancelListener dlgCancelQueryListener=new DialogInterface.OnCancelListener()
	{
		public void onCancel(DialogInterface dialog)
		{
			progThread.interrupt();
		}
	};
	
	/**
	 * Cuts Current_Path before its last backslash: \Docs\Sub gives \Docs, and \Docs or \ gives an
	 * empty string that is replaced by the root. The loop always ends with start at -1 and end at
	 * the last backslash index.
	 */
	public String GetParentDirectory_Server() {
		String szDir = Current_Path;
		
		int end = -1;
		int start = 0;
		while(true) {
			start = szDir.indexOf("\\", start);
			
			if ( start > -1 ) {
				end = start;
			}
			else {
				break;
			}
			
			start++;
		}
		if ( start == -1 ) {
			szDir = szDir.substring(0, end);
			if ( szDir.isEmpty() ) {
				szDir = "\\";
			}
		}
		
		return szDir;
	}
	/**
	 * Empty; the Select button uses its own listener, set in onCreate.
	 */
	public void onClick(View arg0) {
			
		
	}
	
	//非同步 交作業的Dialog
		@Override
		protected Dialog onCreateDialog(int id) 
		{
			Dialog dialog = null;
			// Called directly here rather than through showDialog, so the activity does not manage
			// the returned dialog.
			switch(id) 
			{
				// Builds progDialog but does not show it.
				case 1:	
					progDialog = null;
					progDialog = new ProgressDialog(this);
					progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progDialog.setMessage(getString(R.string.lblQuery));
					progDialog.setOnCancelListener(dlgCancelQueryListener);
					progDialog.setCanceledOnTouchOutside(false);
					progDialog.setCancelable(true);
					dialog = progDialog;
				break;
				case 2:
					// show() displays the failure alert at once, and the neutral OK button just
					// closes it.
					dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_alert)
							.setTitle(R.string.app_name).setNeutralButton(R.string.cOK, null)
							.setMessage(R.string.lblQueryFail).show();
				break;
			}
			
			return dialog;
		}
		//parameter:int id ,String message
			protected Dialog buildDialog(int id, String info) 
			{
				// Only id 1 is handled and null is always returned; the dialog is kept in
				// m_progressDialog so the handler can dismiss it.
				switch(id) 
				{
					case 1:	
						
						m_progressDialog = new ProgressDialog(PathListActivity.this);
						m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						m_progressDialog.setMessage(info);
						m_progressDialog.setCanceledOnTouchOutside(false);
						// The Back key cancels the spinner, which interrupts the query thread;
						// touches outside it do not.
						m_progressDialog.setCancelable(true);
						m_progressDialog.setOnCancelListener
						(
							new DialogInterface.OnCancelListener()
							{
								public void onCancel(DialogInterface dialog) 
								{
									progThread.interrupt();
								}
					        }
					     );
						
						m_progressDialog.show();
						
					break;
				}
					
				
				return null;
			}
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if(keyCode != KeyEvent.KEYCODE_BACK)
				return super.onKeyDown(keyCode, event);

			Intent intent = new Intent(PathListActivity.this,UserSettingActivity.class);
			Bundle bundle = new Bundle();
			
			
			// The literal text "null", not a null reference, marks that no folder was chosen;
			// result code 11 is the same one that Select uses.
			bundle.putString("ReturnPath","null");									
			intent.putExtras(bundle);
			
			setResult(11, intent);
			
			finish();

			return super.onKeyDown(keyCode, event);

		}
		
		private String BackslashToslash(String source)
		{
			// The pattern string holds two backslashes, a regex for one literal backslash, so
			// every backslash becomes a slash.
			return source.replaceAll("\\\\", "/");
		}
		

}
