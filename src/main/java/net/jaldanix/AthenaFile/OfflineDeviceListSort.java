/*
 * Orders files newest first by last-modified time; equal times compare as 0, so a stable sort
 * keeps their original order.
 */
package net.jaldanix.AthenaFile;

import java.io.File;
import java.util.Comparator;

public class OfflineDeviceListSort implements Comparator<File>{

	@Override
	public int compare(File arg0, File arg1) {
		int Flag;
		if(arg0.lastModified() > arg1.lastModified()){
			Flag = -1;
        }else if(arg0.lastModified() < arg1.lastModified()){
        	Flag = 1;
        }else
        	Flag = 0;
		return Flag;
	}
	

}
