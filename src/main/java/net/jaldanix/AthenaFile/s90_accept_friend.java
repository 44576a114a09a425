/*
 * Shows the signed-in user's pending invitations and lets each one be accepted or refused through
 * web service calls. onCreate reads the stored HERMESID from preferences and checks connectivity,
 * and it loads the list only when a network is connected and an id is stored; the refresh button
 * repeats these checks and shows an alert when one fails. search_invitation_list fills
 * inviteMemberList and hands it, with both row listeners, to InviteList_Adapter. The listeners use
 * the same list to find the invitation id for the tapped row. Each web service call returns a
 * string, which is parsed as JSON right away.
 */
package net.jaldanix.AthenaFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.WebServices.WebServicesApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class s90_accept_friend extends Activity {
	private ImageView m_butBack;
	private Button m_butBack1;
	private Button m_butBack2;
	private Button m_butRefresh;
	private Button m_btnInfo;
	private SharedPreferences m_share;
	private ListView inviteListView;

	/**
	 * Rebuilt by search_invitation_list and read by both row listeners to map a row's email text
	 * to the invitation id sent to the service.
	 */
	private List<InviteItem> inviteMemberList;
	private String m_selectItem;
	private int m_nOrientation = -1;

	private String m_strHermesID = "";
	/**
	 * "na" means no connected network; checkNetwork replaces it with "WiFi" or "3G".
	 */
	private String m_strNetworkType = "na";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inviteMemberList = new ArrayList<InviteItem>();

		setContentView(R.layout.s90_accept_friend);

		m_share = getSharedPreferences("ATHENA_FILE_PREF", Context.MODE_PRIVATE); //0 or Context.MODE_PRIVATE : default setting , MODE_WORLD_READABLE : another app can read his file, MODE_WORLD_WRITEABLE : another app can write it.
		// Both branches of the ternary yield the stored value, so this is the empty string when no
		// id was saved, and that blocks the list load below.
		m_strHermesID= ((m_share.getString("HERMESID","").isEmpty()) ? "":m_share.getString("HERMESID","")).toString();

		m_butBack = (ImageView) findViewById(R.id.butBack);
		m_butBack.setOnClickListener(ButtonClickListener);

		m_butBack1 = (Button) findViewById(R.id.butBack1);
		m_butBack1.setOnClickListener(ButtonClickListener);

		m_butBack2 = (Button) findViewById(R.id.butBack2);
		m_butBack2.setOnClickListener(ButtonClickListener);

		m_butRefresh = (Button) findViewById(R.id.butRefresh);
		m_butRefresh.setOnClickListener(ButtonClickListener);

		m_btnInfo = (Button) findViewById(R.id.btnInfo);
		m_btnInfo.setOnClickListener(ButtonClickListener);

		inviteListView = (ListView) findViewById(R.id.listHermesDDS);
		inviteListView.setDividerHeight(0); // 強制線分隔區段,消彌!

		// Must run before the test, because m_strNetworkType starts as "na" and would otherwise
		// always skip the load.
		checkNetwork();
		if(m_strNetworkType.equals("na") || m_strHermesID.equals(""))
		{
			// With no network or no stored id, the list gets no adapter and no message is shown
			// until the user taps refresh.
			;
		}
		else
			search_invitation_list();
	}

	private View.OnClickListener ButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(v==m_butBack||v==m_butBack1||v==m_butBack2)
			{
				finish();
			}
			else
			if(v==m_butRefresh)
			{
				// Connectivity is checked again on each refresh, since it may have changed after
				// onCreate.
				checkNetwork();
				if(m_strNetworkType.equals("na"))
				{
					showAlertDialog(getString(R.string.lblNetworkIsNATitle), getString(R.string.lblNetworkIsNAMessage));
					
				}else
				if(m_strHermesID.equals(""))
				{
					showAlertDialog(getString(R.string.lblTitleNothingToAccept), getString(R.string.lblMessageNothingToAccept));
				}
				else
				{
					search_invitation_list();
				}
					
			}
			else
			if(v==m_btnInfo)
			{
				bulideDialog(1);
			}
		}
	};

	private View.OnClickListener acceptListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The clicked view's tag must be an InviteList_Adapter.InviteHolder; its fields are
			// the row views greyed out on success.
			InviteList_Adapter.InviteHolder holder = (InviteList_Adapter.InviteHolder)view.getTag();
			TextView name = holder.name;
			TextView email = holder.email;
			Button accept = holder.accept;
			Button refuse = holder.refuse;

			// Each member whose email equals the row's text triggers its own request, so duplicate
			// emails send one call per match.
			for(InviteItem member : inviteMemberList)
			{
				if(holder.email.getText().equals(member.getEmail()))
				{
					m_selectItem = member.getID();
					//Execute WebService
					WebServicesApi accept_invite = new WebServicesApi(s90_accept_friend.this, "HDInviteAccept");
					HashMap<String, String> mapParams = new HashMap<String, String>();
					mapParams.put("roleOid",m_selectItem);
					
					String result = accept_invite.webServiceRequest(mapParams);
					// Stays E00002 when the reply is not a JSON object or has no return_code, so
					// the error dialog below still appears, after the toast in the non-object
					// case.
					String errorCode = "E00002";
					// map to jason data
					JSONTokener jsonTokener = new JSONTokener(result);
					try {
						Object object = jsonTokener.nextValue();
						if (object instanceof JSONObject) {
							JSONObject jsonObject = (JSONObject) object;
							errorCode = jsonObject.getString("return_code");
						} else {
							Toast.makeText(s90_accept_friend.this,ErrorMapping.getErrorCodeString(s90_accept_friend.this, "E00002"), Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// A code containing no letter "I" counts as an error; for example "E00002"
					// opens the dialog, while "I00005" greys the name and email and disables both
					// buttons so the invitation cannot be answered twice.
					if (errorCode.lastIndexOf("I") == -1) {
						new AlertDialog.Builder(s90_accept_friend.this)
								.setTitle(getString(R.string.app_name))
								.setMessage(ErrorMapping.getErrorCodeString(s90_accept_friend.this, errorCode))
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(getString(android.R.string.ok), null)
								.show();
					}else {
						name.setTextColor(getResources().getColor(android.R.color.darker_gray));
						email.setTextColor(getResources().getColor(android.R.color.darker_gray));
						accept.setEnabled(false);
						refuse.setEnabled(false);

					}
				}
			}
		}
	};
	/**
	 * Follows the same flow as acceptListener but calls "HDInviteRefuse"; a successful refusal
	 * also greys the row and disables both of its buttons.
	 */
	private View.OnClickListener refuseListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			InviteList_Adapter.InviteHolder holder = (InviteList_Adapter.InviteHolder)view.getTag();
			TextView name = holder.name;
			TextView email = holder.email;
			Button accept = holder.accept;
			Button refuse = holder.refuse;
			
			for(InviteItem member : inviteMemberList)
			{
				if(holder.email.getText().equals(member.getEmail()))
				{
					m_selectItem = member.getID();
					//Execute WebService
					WebServicesApi accept_invite = new WebServicesApi(s90_accept_friend.this, "HDInviteRefuse");
					HashMap<String, String> mapParams = new HashMap<String, String>();
					mapParams.put("roleOid",m_selectItem);
					
					String result = accept_invite.webServiceRequest(mapParams);
					String errorCode = "E00002";
					// map to jason data
					JSONTokener jsonTokener = new JSONTokener(result);
					try {
						Object object = jsonTokener.nextValue();
						if (object instanceof JSONObject) {
							JSONObject jsonObject = (JSONObject) object;
							errorCode = jsonObject.getString("return_code");
						} else {
							Toast.makeText(s90_accept_friend.this,ErrorMapping.getErrorCodeString(s90_accept_friend.this, "E00002"), Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (errorCode.lastIndexOf("I") == -1) {
						new AlertDialog.Builder(s90_accept_friend.this)
								.setTitle(getString(R.string.app_name))
								.setMessage(ErrorMapping.getErrorCodeString(s90_accept_friend.this, errorCode))
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(getString(android.R.string.ok), null)
								.show();
					}else {
						name.setTextColor(getResources().getColor(android.R.color.darker_gray));
						email.setTextColor(getResources().getColor(android.R.color.darker_gray));
						accept.setEnabled(false);
						refuse.setEnabled(false);
					}
				}
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		try {
			// Item id 1 is the one onOptionsItemSelected matches; any exception while adding it is
			// swallowed and the menu is still shown.
			menu.add(0, 1, 0, getString(R.string.lblAbout)).setIcon(
					android.R.drawable.ic_menu_info_details);
		} catch (Exception e) {
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// Opens the same about dialog as the info button.
			bulideDialog(1);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}
	/**
	 * Calls "HDInviteFriendList" with no parameters, and only the code "I00005" replaces the list
	 * contents; on any other code or a parse failure the previous rows stay, yet the adapter is
	 * still rebuilt from the list.
	 */
	private void search_invitation_list() {
		//Execute WebService
		WebServicesApi invite_list = new WebServicesApi(this, "HDInviteFriendList");
		HashMap<String, String> mapParams = new HashMap<String, String>();
		String result = invite_list.webServiceRequest(mapParams);
		// map to jason data
		JSONTokener jsonTokener = new JSONTokener(result);
		try {
			Object object = jsonTokener.nextValue();
			if (object instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) object;
				String errorCode = jsonObject.getString("return_code");
				if(errorCode.equals("I00005")){
					JSONArray jsonArray = jsonObject.getJSONArray("hdobj");
					int member_count = jsonArray.length();
					// The list is cleared only after the success code and the "hdobj" array are
					// read, so a failed refresh keeps the old rows; if a later entry lacks a
					// field, the exception leaves only the entries read so far.
					inviteMemberList.clear();
					for (int i = 0; i < member_count; i++) {
						// Each entry must have nick_name, role_account and _id, passed to
						// InviteItem in that order.
						inviteMemberList.add(new InviteItem(jsonArray.getJSONObject(i).getString("nick_name"), jsonArray.getJSONObject(i).getString("role_account"),jsonArray.getJSONObject(i).getString("_id")));
					}
				}
				
			} else {
				Toast.makeText(s90_accept_friend.this,ErrorMapping.getErrorCodeString(s90_accept_friend.this, "E00002"), Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
		}

		// Giving both listeners to the adapter is how the row buttons reach acceptListener and
		// refuseListener.
		InviteList_Adapter inviteAdapter = new InviteList_Adapter(this,R.layout.item_invite, inviteMemberList ,acceptListener,refuseListener);
		inviteListView.setAdapter(inviteAdapter);
	}
	
	/**
	 * Any connected type other than WiFi is labelled "3G"; a missing or disconnected active
	 * network gives "na".
	 */
	private void checkNetwork()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		 
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if(activeNetwork != null && activeNetwork.isConnected()) {
			if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
				m_strNetworkType = "WiFi";
			else
				m_strNetworkType = "3G";
		}else
			m_strNetworkType = "na";
	}
	/**
	 * Uses the plain text "OK" for its button, while showAlertDialog2 uses the framework's OK
	 * string.
	 */
	private void showAlertDialog(String Title, String message)
	{
		new AlertDialog.Builder(this)
		.setTitle(Title)
		.setMessage(message)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton("OK", null)
		.show();
	}
	/**
	 * Only id 1 shows the about dialog built from the package's versionName; case 1 falls through
	 * to the empty default, and null is always returned.
	 */
	protected Dialog bulideDialog(int id) {
		switch (id) {
		case 1:
			try {
				PackageInfo info = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				int currentVerCode = info.versionCode;
				String currentVerName = info.versionName;
				showAlertDialog2(
						getString(R.string.app_name),
						getString(R.string.lblVersion) + " " + currentVerName + "\n\n"
								+ getString(R.string.lblCopyRights),										
						R.drawable.ic_launcher);
			} catch (Exception e) {
			}
		default:
			break;
		}

		return null;
	}
	/**
	 * Differs from showAlertDialog only by taking a caller-chosen icon resource.
	 */
	private void showAlertDialog2(String Title, String message, int Icon)
	{
		new AlertDialog.Builder(this)
		.setTitle(Title)
		.setMessage(message)
		.setIcon(Icon)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}
	/**
	 * Only logs the new orientation under the tag "ola_log"; nothing in the layout or the list is
	 * changed here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.v("ola_log", "landscape");
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.v("ola_log", "portrait");
		}
	}
}
