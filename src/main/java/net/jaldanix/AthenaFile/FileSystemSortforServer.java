/*
 * Sorts FileItem entries as FileSystemSort does, but by type string: "folder" before "file", then
 * by the first character of getname(), case-insensitively. On a tie the higher raw code comes
 * first, e.g. "b" before "B" before "c". Other type values skip the grouping step.
 */
package net.jaldanix.AthenaFile;

import java.util.Comparator;

public class FileSystemSortforServer implements Comparator<FileItem> {

	  public int compare(FileItem file1, FileItem file2) {
	    if(file1.gettype().equals("folder")&&file2.gettype().equals("file"))
	      return -1;
	    else if(file1.gettype().equals("file")&&file2.gettype().equals("folder"))
	      return 1;
	    else {				//A>a
	    	if(file1.getname().toUpperCase().charAt(0)>=file2.getname().toUpperCase().charAt(0)){
	    		if(file1.getname().toUpperCase().charAt(0)>file2.getname().toUpperCase().charAt(0))return 1;
	    		else{
	    			if(file1.getname().toUpperCase().charAt(0)==file2.getname().toUpperCase().charAt(0)){
	    				if(file1.getname().charAt(0)<file2.getname().charAt(0))return 1;
	    				else if(file1.getname().charAt(0)>file2.getname().charAt(0))return -1;
	    			}
	    			return 0;
	    		}
	    	}else return -1;
	    }
	    
	  }

}
