/*
 * Holds the name, path and type string of one listed file. The constructor sets these once, and
 * there are no setters. deleteFileList_Adapter compares the type with "file" to choose the row
 * icon.
 */
package net.jaldanix.AthenaFile;

public class footBarActionFileItem {
	
	private   String delete_str_name;
	private   String delete_str_path;
	private   String delete_str_filetype;
	private   String delete_str_thumbnail_path;

	/********** 
	 * constructor and getter methods
	 ****************************/

	public footBarActionFileItem(String delete_str_name ,String delete_str_path, String delete_str_filetype ) {
		this.delete_str_name = delete_str_name;
		this.delete_str_path =  delete_str_path;
		this.delete_str_filetype = delete_str_filetype;
		
	}
	
	 public String getdeletename()
	 {
		 return delete_str_name;
	 }
	 
	 public String getdeletefiletype()
	 {
		 return delete_str_filetype;
	 }
	 
	 public String getdeletepath()
	 {
		 return delete_str_path;
	 }
}
