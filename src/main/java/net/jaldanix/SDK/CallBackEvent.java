/*
 * Declares callbacks for progress reports, server-directory parsing, printer queries and menu item
 * clicks.
 */
package net.jaldanix.SDK;

import android.view.MenuItem;

public interface CallBackEvent {
	public void OnProcessReport(String szType, int nCurrent, int nTotal, int nPercent);

	public void OnParserServerDirectory();
	
	public void OnQueryPrinters();
	
	public boolean onMenuItemClick(MenuItem item);
}
