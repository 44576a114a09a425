package net.jaldanix.AthenaFile;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Lists the folder names of PathListActivity, one pathlist_adapter row (folder icon and name) per name.
 */
public class PathListAdapter extends ArrayAdapter<String> {

	public PathListAdapter(Context context, List<String> m_list) {
		super(context, R.layout.pathlist_adapter, R.id.PL_Adapter_text, m_list);
	}
}
