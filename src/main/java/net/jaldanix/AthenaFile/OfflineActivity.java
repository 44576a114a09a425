/*
 * Browses a directory tree stored offline in SharedPreferences, where each key is a backslash path
 * such as "\" or "\Docs" and each value is an XML listing. Moving to a path reads its XML and
 * parses it with OfflineDirectoryHandler, which refills m_lstsz_ServerFolders and
 * m_lstJFileInfo_ServerFiles. buildList then turns those lists into FileItem rows, and a new
 * FileList_Adapter shows them. Opening a file looks for a local copy under an OfflineTemp folder
 * named from the Title, Subtitle and User extras and hands it to a viewer app.
 * m_lstsz_PathHistory_server records visited paths for the Back key.
 */
package net.jaldanix.AthenaFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class OfflineActivity extends Activity implements OnClickListener{
		
		
	private ListView                ItemList;
    private FileList_Adapter        m_adpter;
    private TextView 		        m_path;
    private Button                  app_name;
    private Button          		m_back1,m_back2;
    private ImageButton             m_Info;
    private OfflineDirectoryHandler m_pSvrDirHandle;
    
    private String  Title;
    
	private SharedPreferences sdPf;
	private String FileName;
	
    /**
     * Paths start at the root "\" and join names with backslashes, for example "\Docs\Sub".
     */
    private String Currentpath = "\\";
    
    /**
     * Public so that OfflineDirectoryHandler can clear and refill these lists while parsing.
     */
    public  List<JFileInfo>      m_lstJFileInfo_ServerFiles = new ArrayList<JFileInfo>();	
	public  List<String>      m_lstsz_ServerFolders      = new ArrayList<String>();
	private List<FileItem> m_lstFileItem_Server = new ArrayList<FileItem>();
    private String PACKAGE_NAME= "";
    
    /**
     * Stack of visited paths; its first entry is the starting path, and the Back key pops entries
     * from the end.
     */
    private List<String>	m_lstsz_PathHistory_server = null;
    private String Subtitle, UserID;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offlinebrowser);
		
		PACKAGE_NAME = this.getApplicationContext().getPackageName();
		
		m_back1      = (Button) findViewById(R.id.butBack);
		m_back1.setOnClickListener(this);
		
		m_back2  = (Button) findViewById(R.id.butBack1);
		m_back2.setOnClickListener(this);
        app_name = (Button) findViewById(R.id.butBack2);
        app_name.setOnClickListener(this);

        m_path = (TextView) findViewById(R.id.txtPath);
        m_path.setBackgroundColor(Color.WHITE);
        m_path.setTextColor(Color.BLACK);
        

        ItemList = (ListView) findViewById(R.id.itemlist);
        ItemList.setBackgroundColor(Color.WHITE);
        
        Bundle bundle = getIntent().getExtras();
        // XmlFileName names the preferences file that holds every directory listing.
        FileName =bundle.getString("XmlFileName");
        Title = bundle.getString("Title");
        Subtitle = bundle.getString("Subtitle");
        UserID = bundle.getString("User");
        
        sdPf = getSharedPreferences(FileName, 0);
        
		
        // Parsing comes before the refresh so that buildList sees the root's folders and files.
        GetDirectoryFromXml();
        
    	refreshListItems_Server();
    	
	    m_lstsz_PathHistory_server       = new ArrayList<String>();
    	m_lstsz_PathHistory_server.add(Currentpath);
	}
 	
    private void GetDirectoryFromXml(){
    	
		// A path with no stored listing falls back to an empty UniMSG document, which shows as a
		// folder holding only the ".." row.
		String szRet = sdPf.getString(Currentpath, "<UniMSG></UniMSG>");
		if(szRet.contains("&")){
			// Escapes raw ampersands so the parser accepts stored names; an already escaped
			// "&amp;" would become "&amp;amp;".
			szRet = szRet.replaceAll("&", "&amp;");
		}
		
		ParseXML(0,szRet);

	}
    
    
    private void ParseXML(int nCmdType, String szXML)
	{
	    try {
			  SAXParserFactory factory = SAXParserFactory.newInstance();
			  factory.setNamespaceAware(false);
			  factory.setValidating(false);
			  SAXParser  parser  = factory.newSAXParser();
		      XMLReader  reader  = parser.getXMLReader();
	     
		      // The handler is created once and reused; SetParam points it at this activity every
		      // time, because the handler writes into this activity's lists.
		      if (m_pSvrDirHandle == null) {
		    	  m_pSvrDirHandle = new OfflineDirectoryHandler();
		      }
		      m_pSvrDirHandle.SetParam(this);
		      m_pSvrDirHandle.m_nCmdType = nCmdType;
		      reader.setContentHandler(m_pSvrDirHandle);
	
		      InputSource inputSource = new InputSource(new StringReader(szXML));
		      // Any parse, I/O or configuration failure is caught below and ignored, so the lists
		      // stay as far as the handler had filled them.
		      reader.parse(inputSource);
	    }catch(IOException e) {
	    }catch(SAXException e) {
	    }catch(ParserConfigurationException e1) {
	    }
	  }
	
	/**
	 * Rebuilds m_lstFileItem_Server from the parsed lists and keeps selections by name. The names
	 * of currently selected rows are joined into a string such as ",a.txt,Docs". Any new folder or
	 * file whose name equals one of its comma-separated parts starts out selected. Row 0 is always
	 * the ".." up entry, followed by the folders and then the files.
	 */
	public void buildList()
	{
		Log.i("BuildList_Offline", "start...");
    	Log.i("BuildList_Offline", "1");
    	FileItem tempitem;
    	String savePreSelected = "";
    	for(int i=0;i<m_lstFileItem_Server.size();i++){
            tempitem = m_lstFileItem_Server.get(i);
            if(tempitem.getselected()){
            	// A name that contains a comma is split apart here, so it will not match itself on
            	// the rebuild.
            	savePreSelected += ","+ tempitem.getname();
            }
    	}
    	
    	
    	m_lstFileItem_Server.clear();
        // The up entry uses the localized txtUp label, and the click handler treats position 0 as
        // this entry.
        FileItem itemparent = new FileItem("..", "..", getString(R.string.txtUp), getString(R.string.txtUp), "",  "folder","","",0,"",false);
        m_lstFileItem_Server.add(itemparent);
    	for(int i=0;i<m_lstsz_ServerFolders.size();i++){
    		boolean setSelected = false;
        	String[] temp = savePreSelected.split(",");
        	for(int j=0;j<temp.length;j++){
        		if(temp[j].equals(m_lstsz_ServerFolders.get(i))){
        			setSelected = true;
        			break;
        		}
        	}
            FileItem itemFolder = new FileItem(m_lstsz_ServerFolders.get(i), m_lstsz_ServerFolders.get(i), "", "", "", "folder","","",0,"",setSelected);
            m_lstFileItem_Server.add(itemFolder);
    	}
    	for(int i=0;i<m_lstJFileInfo_ServerFiles.size();i++){
    		boolean setSelected = false;
        	String[] temp = savePreSelected.split(",");
        	for(int j=0;j<temp.length;j++){
        		if(temp[j].equals(m_lstJFileInfo_ServerFiles.get(i).m_szFilePath)){
        			setSelected = true;
        			break;
        		}
        	}
    		// The size text formatted by the handler goes in the fifth argument; folder rows pass
    		// an empty string there.
    		FileItem itemFile = new FileItem( m_lstJFileInfo_ServerFiles.get(i).m_szFilePath, m_lstJFileInfo_ServerFiles.get(i).m_szFilePath, "", "", m_lstJFileInfo_ServerFiles.get(i).m_szFileLength, "file","","",0,"",setSelected);
            m_lstFileItem_Server.add(itemFile);

    	}      
    	
         
    	Log.i("BuildList_Server", "...end");
	}
	
	/**
	 * Passed to FileList_Adapter; with no handleMessage override, any message it receives is
	 * dropped.
	 */
	private Handler listCheckboxHandler = new Handler(){
};
	
    /**
     * Shows the path with forward slashes, rebuilds the rows, and replaces both the adapter and
     * the click listener on every call.
     */
    private void refreshListItems_Server() {
        String szPath = Currentpath;
        m_path.setText( BackslashToslash(szPath));       
        buildList();
        
        m_adpter = new FileList_Adapter(this, R.layout.file_row3, m_lstFileItem_Server, listCheckboxHandler);
        ItemList.setAdapter(m_adpter); //将ListView和adapter绑定
        
        ItemList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
                // Position 0 is the ".." row. Going up from the root stays at "\" because
                // GetParentDirectory_Server maps an empty result back to the root.
                if(position==0){
                	//request parents
                	Currentpath = GetParentDirectory_Server();
                	
                	GetDirectoryFromXml();
                	refreshListItems_Server();

                	// Going up pushes onto the history instead of popping it, so pressing Back
                	// afterwards returns to the child folder.
                	m_lstsz_PathHistory_server.add(Currentpath);
                    return;
                }else if(m_lstFileItem_Server.get(position).gettype().equals("folder")){
                	
                	String szName   = m_lstFileItem_Server.get(position).getname();
        	        String szServerPath = Currentpath;
        	        // Children of the root become "\Docs" and deeper folders become "\Docs\Sub",
        	        // which is the key form that GetDirectoryFromXml reads.
        	        if(szServerPath.equals("\\"))
        	        	Currentpath = szServerPath + szName;
        	        else
        	        	Currentpath = szServerPath + "\\" + szName;
                	GetDirectoryFromXml();
                	refreshListItems_Server();
                	
                	m_lstsz_PathHistory_server.add(Currentpath);

                }else{
                	
	            	FileNameMap fileNameMap = URLConnection.getFileNameMap();
	    			// The local copy lives at external
	    			// storage/Android/data/package/OfflineTemp/Title[U]Subtitle[U]User, followed
	    			// by the displayed slash path and the file name.
	    			String OfflineFolder = Title+"[U]"+Subtitle+"[U]"+UserID;
	            	String path =Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" +PACKAGE_NAME + "/OfflineTemp/" +  OfflineFolder;
	            	
	            	String filepath =  path +m_path.getText().toString();
	            	// The root is shown as "/", which already ends in a slash, while deeper paths
	            	// such as "/Docs" need one added.
	            	if(filepath.charAt(filepath.length()-1) != '/')
	            		filepath+="/";
	            	filepath +=m_lstFileItem_Server.get(position).getname(); 
	        		// The MIME type is looked up from the file name's extension and is null when
	        		// the extension is unknown.
	        		String filetype = fileNameMap.getContentTypeFor(filepath);
	        		
	            	File file = new File(filepath);
	            	
	            	if (file.exists()  ) {
		            			try{
		            				String videoPath = "file://" +filepath;
		                			Uri uri = Uri.parse(videoPath);	            		
		                			Intent it = new Intent(Intent.ACTION_VIEW);
		                			it.setDataAndType(uri, filetype);
		                			startActivity(it);
		            		}catch(Exception e){
		            			ShowAlert(getString(R.string.lblFailOpenFileTitle),getString(R.string.lblFaiOpenFileErrorMsg));
		            		}
                        
                	}else if(!file.exists()){                		
                		// A missing local copy reports a browse error instead of trying to open
                		// the file.
                		ShowAlert(getString(R.string.lblFailOpenFileTitle),getString(R.string.lblBrowerError));
                	}else if(filetype.equals("")){
                		ShowAlert(getString(R.string.lblFailOpenFileTitle),getString(R.string.lblFaiOpenFileErrorMsg));
                	}   

	            } 
			}
		});	
		
    }
    
    /**
     * Finds the last backslash by scanning forward with indexOf and cuts the path there. For
     * example, "\Docs\Sub" gives "\Docs", and "\Docs" gives "", which becomes "\".
     */
    public String GetParentDirectory_Server(){
    	
    	String szDir = Currentpath;
    	Log.e("szDir",""+szDir);
 		int nBegin = 0;
 		int nFound = -1;
 		do{
 			nBegin = szDir.indexOf("\\", nBegin);
 			if(nBegin>-1) nFound = nBegin;
 			else if(nBegin == -1){
 				Log.e("szDir",""+nFound);
 				szDir = szDir.substring(0,nFound);
 				if(szDir.isEmpty()) szDir = "\\";
 				return szDir;
 			}
 			// Steps past the separator just found so that the next indexOf searches further right.
 			nBegin+=1;
 		}while(true);
    }
    
    public void ShowAlert(String szTitle, String szAlert)
	{
		AlertDialog.Builder  dlg = new AlertDialog.Builder(this);	
		dlg.setTitle(szTitle);	
		dlg.setNeutralButton("OK", null);
		dlg.setMessage(szAlert);	
		dlg.show();
	}
    
    public String BackslashToslash(String source) {
    	// The regex "\\\\" matches a single backslash, so "\Docs\Sub" becomes "/Docs/Sub".
    	return source.replaceAll("\\\\", "/");
    }

	@Override
	public void onClick(View v) {
		// All three header buttons simply close this screen.
		if (v == m_back1||v == m_back2||v == app_name){
			this.finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Only logs the new orientation; the list is not rebuilt here.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			  Log.v("ola_log","landscape");
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			  Log.v("ola_log","portrait");
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK){
			// Back drops the current path and reloads the previous one. When only the starting
			// path is left, the key goes to the default handling instead.
			if(m_lstsz_PathHistory_server.size()>1){
				m_lstsz_PathHistory_server.remove(m_lstsz_PathHistory_server.size()-1);
				Currentpath =m_lstsz_PathHistory_server.get(m_lstsz_PathHistory_server.size()-1);
				GetDirectoryFromXml();
				
	        	refreshListItems_Server();
	        	return false;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	

}
