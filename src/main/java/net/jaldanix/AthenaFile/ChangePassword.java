/*
 * Lets the user set a new admin password for the gateway. The save button starts disabled and is
 * enabled by a watcher on the confirm field whenever both fields have equal length; the actual
 * match is checked on click. On a match, the MD5 of the new password is wrapped in a SaveAdminPwd
 * XML message and submitted through the SDK, and only an exact Fail result counts as an error.
 * Back images, the title and the back key close the screen.
 */
package net.jaldanix.AthenaFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import net.jaldanix.SDK.libUniFileTransfer;

public class ChangePassword extends Activity implements View.OnClickListener
{
	private libUniFileTransfer m_pSDK = null;
	private String HermesID;
    private EditText edtText1,edtText2;
    private Button m_btn_save;
    private ImageView back1,back2;
    private TextView app_name;
    private ImageButton m_btnInfo;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepwd);
        
        m_pSDK = (libUniFileTransfer)getApplicationContext();
        
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null)
			HermesID = bundle.getString("HermesID");
        
        m_btn_save = (Button)findViewById(R.id.btn_save);
        // Stays disabled until the confirm field's watcher sees equal lengths.
        m_btn_save.setEnabled(false);
        m_btn_save.setOnClickListener(this);
        
        back1 = (ImageView)findViewById(R.id.CPBack1);
        back1.setOnClickListener(this);
        
        back2 = (ImageView)findViewById(R.id.CPBack2);
        back2.setOnClickListener(this);
       
        app_name = (TextView)findViewById(R.id.lblapp_name);
        app_name.setOnClickListener(this);
        
        m_btnInfo = (ImageButton)findViewById(R.id.btnInfo);
        m_btnInfo.setOnClickListener(this);
        
        edtText1 = (EditText) findViewById(R.id.New_Pwd);
        edtText2 = (EditText) findViewById(R.id.Confirm_Pwd);
        
    	edtText2.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{		
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after)
			{		
			}

			// Runs only on edits to the confirm field and compares lengths only: "abc" and "abd"
			// both have length 3 and enable the button, as do two empty fields; the click handler
			// does the real comparison.
			@Override
			public void afterTextChanged(Editable s)
			{
				int txt_length1 = edtText1.getText().length();
				int txt_length2 = edtText2.getText().length();
				
				if(txt_length2 == txt_length1)
				{
					m_btn_save.setEnabled(true);
				}
				else
				{
					m_btn_save.setEnabled(false);
				}
			}
    	});
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {       
        // Repeat events are skipped so a held key finishes once; the key still goes on to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        { 
        	ChangePassword.this.finish();
        }  
        return super.onKeyDown(keyCode, event); 
    }
    
    @Override
	public void onClick(View v)
    {
    	if (v == m_btn_save)
		{			
			String szPwd = edtText1.getText().toString();
			String szPwdConfirm = edtText2.getText().toString();
			// compareTo returns 0 only for identical strings, so any difference, including case,
			// shows the mismatch warning.
			if (szPwd.compareTo(szPwdConfirm) != 0)
			{
				showAlertDialog(getString(R.string.lblWarningTitle), getString(R.string.lblPDErrorMessage), R.drawable.ic_dialog_alert);
				return;
			}
			else
			{
				// Only the MD5 of the password is placed in the XML, not the typed text.
				String szPwdMd5 = m_pSDK.MD5Encode(szPwd);
				String szXML = "<UniMSG><Command>SaveAdminPwd</Command><Config><Admin>" + szPwdMd5 + "</Admin></Config></UniMSG>";

				String szResponse = m_pSDK.SubmitRequest("SaveAdminPwd", szXML);
				// Only this exact response counts as failure; any other reply is taken as success.
				if (szResponse.compareTo("<UniMSG><Result>Fail</Result></UniMSG>") == 0)
				{
					showAlertDialog(getString(R.string.lblWarningTitle), getString(R.string.lblPDChangeErrorMessage), R.drawable.ic_dialog_alert);
					return;
				}
				else
				{
					// The success dialog cannot be dismissed with back; its OK button closes the
					// screen.
					new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle(getString(R.string.lblSuccessedTitle)).setMessage(getString(R.string.lblPDChangeOKMessage)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							ChangePassword.this.finish();
						}
					}).show();
					return;
				}
			}
		}
		else if(v == back1 || v == back2 || v == app_name)
		{
			ChangePassword.this.finish();
		}
		else if (v == m_btnInfo)
		{
			// An empty HermesID is replaced by a bracketed placeholder in the about text.
			String strTmp = HermesID;
			if(HermesID.equals(""))
				strTmp = "("+getString(R.string.lblTitleNoHermes)+")";
			
			showAlertDialog(getString(R.string.app_name), getString(R.string.lblVersion)+" "+Common.m_strProductVer+"\n\n"+getString(R.string.lblHermesID)+":\n"+strTmp+"\n\n"+getString(R.string.lblCopyRights), R.drawable.ic_launcher);
			return;
		}
    }
    
	private void showAlertDialog(String Title, String message, int icLauncher)
	{	
		new AlertDialog.Builder(this).setTitle(Title)
		.setMessage(message)
		.setIcon(icLauncher)
		.setPositiveButton(android.R.string.ok, null).show();
	}
	
}
