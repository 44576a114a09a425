package net.jaldanix.WebServices;

import android.content.Context;

import net.jaldanix.AthenaFile.R;

/**
 * Turns a HermesDDS return code into its message; the items of the three arrays read "CODE|message".
 */
public class ErrorMapping {

	private static final int[] m_arrays = { R.array.WebServicesError, R.array.WebServicesWarning, R.array.WebServicesInfo };

	public static String getErrorCodeString(Context context, String code) {
		for (int id : m_arrays) {
			for (String item : context.getResources().getStringArray(id)) {
				if (item.startsWith(code + "|"))
					return item.substring(code.length() + 1);
			}
		}
		return code;
	}
}
