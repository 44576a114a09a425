/*
 * Orders directories before files, then compares only the first character of each name,
 * case-insensitively. When those match, the higher raw character code comes first, e.g. "apple"
 * before "Apple", and names that share their first character compare equal. Names must be
 * non-empty.
 */
package net.jaldanix.AthenaFile;

import java.io.File;
import java.util.Comparator;

public class FileSystemSort implements Comparator<File> {

	  public int compare(File file1, File file2) {
	    if(file1.isDirectory()&&file2.isFile())
	      return -1;
	    else if(file1.isFile()&&file2.isDirectory())
	      return 1;
	    else {				//A>a
	    	if(file1.getName().toUpperCase().charAt(0)>=file2.getName().toUpperCase().charAt(0)){
	    		if(file1.getName().toUpperCase().charAt(0)>file2.getName().toUpperCase().charAt(0))return 1;
	    		else{
	    			if(file1.getName().toUpperCase().charAt(0)==file2.getName().toUpperCase().charAt(0)){
	    				if(file1.getName().charAt(0)<file2.getName().charAt(0))return 1;
	    				else if(file1.getName().charAt(0)>file2.getName().charAt(0))return -1;
	    			}
	    			return 0;
	    		}
	    	}else return -1;
	    }
	    
	  }

}
