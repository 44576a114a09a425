/*
 * Holds one entry of a file listing: display and full-byte name and path, size, type, date text,
 * thumbnail path, an image number, file type, and two mutable flags, selected and done.
 * FileList_Adapter and FileSystemSortforServer read these fields. A type of "file" or "folder"
 * decides the icon and sort group, and the name's first character decides sort order.
 */
package net.jaldanix.AthenaFile;

public class FileItem {
	public FileItem(String name,String nameFullByte, String path, String pathFullByte, String size, String type, String date, String thumbnailPath, int imgNo, String filetype, boolean selected)
	{
		str_name = name;
		str_nameFullByte = nameFullByte;
		
		str_path = path;
		str_pathFullByte = pathFullByte;
		
		str_size = size;
		str_type = type;
		str_date = date;
		
		// An empty path makes FileList_Adapter show the generic file icon; it must be non-null,
		// since the adapter calls equals on it.
		str_thumbnail_path=thumbnailPath;
		this.imgNo = imgNo;
		
		str_filetype=filetype;	
		
		b_selected = selected;
		
		// Starts at 0; FileList_Adapter treats done values 1 and 2 as finished and gives those
		// rows no checkbox listener.
		n_done = 0;
		
	}
	public String getname() { return str_name;}
	public String getfiletype() { return str_filetype; }
	public String getdate() { return str_date; }
	
	public String getnameFullByte() { return str_nameFullByte;}
	public String getpath() { return str_path; }
	
	public String getThumbnailPath() { return str_thumbnail_path; }
	
	public String getpathFullByte() { return str_pathFullByte; }
	public String getsize() { return str_size; }
	public String gettype() { return str_type; }
	public boolean getselected() { return b_selected; }
	public int getdone() { return n_done; }
	public int getimgNo() {	return imgNo; }
	
	
	public void selected(boolean selected) { b_selected = selected; }
	public void done(int done) { n_done = done; }
	public void setThumbnailPath(String thumbnailPath) {   str_thumbnail_path=thumbnailPath; } 
	public void setimgNo(int imgNo) {   this.imgNo = imgNo; }
	
	private String str_name;
	private String str_nameFullByte;
	
	
	private String str_path;
	private String str_pathFullByte;
	
	private String str_size;
	private String str_type;
	private String str_date;
	
	private String str_thumbnail_path;
	
	private int imgNo;
	
	private String str_filetype;
	
	
	private boolean b_selected;
	private int n_done;
}
