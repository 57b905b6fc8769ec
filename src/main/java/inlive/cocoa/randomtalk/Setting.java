/*
 * Settings screen that mirrors stored preferences in checkboxes and writes each change back to
 * RandomTalkConfig as soon as it is clicked. onCreate loads every value, and onClick saves the
 * toggled state, the greeting text, or the notice flag. The password option is saved only after
 * getPassword's dialog accepts a four-character entry. A ServiceManager is bound for the
 * activity's lifetime and unbound in onDestroy. A "new notice" marker follows the stored flag in
 * onCreate and onResume.
 */
package inlive.cocoa.randomtalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class Setting extends Activity implements OnClickListener{
	private RandomTalkConfig m_config;
	private ServiceManager m_service;
	private BBUtil m_util;	
	private Context m_context;
	private CheckBox m_checkboxUsePush;
	private CheckBox m_checkboxUsePassword;
	private CheckBox m_checkboxUseTranslate;
	private CheckBox m_checkboxUseEnter;
	private CheckBox m_checkboxUseChatClear;
	private CheckBox m_checkboxUseKeypadHidden;	
	private CheckBox m_checkboxUseFirstMessage;
	private EditText m_hello;
	private TextView m_notice_new;
	
	/**
	 * Passed to ServiceManager as its id.
	 */
	private final int MESSAGE_FILTER = 510;
	private final int MESSAGE_CHAT = 5;
	private final int PASSWORD_INPUT = 5;

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        
        m_context = this;
        m_util = new BBUtil();
        m_config = new RandomTalkConfig(this);       
        m_service = new ServiceManager(this, MESSAGE_FILTER);
        // Bound without a callback, so no onReady notification reaches this screen.
        m_service.bindService();
        
        findViewById(R.id.notice).setOnClickListener(this);
        findViewById(R.id.profile).setOnClickListener(this);        
        
        m_checkboxUsePush = (CheckBox)findViewById(R.id.use_push);
        m_checkboxUsePush.setOnClickListener(this);
        m_checkboxUsePassword = (CheckBox)findViewById(R.id.use_password);
        m_checkboxUsePassword.setOnClickListener(this);
        m_checkboxUseTranslate = (CheckBox)findViewById(R.id.use_translate);
        m_checkboxUseTranslate.setOnClickListener(this);
        m_checkboxUseEnter = (CheckBox)findViewById(R.id.use_enter); 
        m_checkboxUseEnter.setOnClickListener(this);
        m_checkboxUseChatClear = (CheckBox)findViewById(R.id.use_autoclean); 
        m_checkboxUseChatClear.setOnClickListener(this);
        m_checkboxUseKeypadHidden = (CheckBox)findViewById(R.id.use_autokeypadhidden);
        m_checkboxUseKeypadHidden.setOnClickListener(this);
        m_checkboxUseFirstMessage = (CheckBox)findViewById(R.id.use_autofirstmsg);
        m_checkboxUseFirstMessage.setOnClickListener(this);
        
        m_hello = (EditText)findViewById(R.id.firstmsg); 
        findViewById(R.id.save_hello_msg).setOnClickListener(this);
        
        m_notice_new = (TextView)findViewById(R.id.notice_new);
        
        // Checkboxes must start from the stored values, because each click saves the box's current
        // state rather than flipping the stored one.
        m_checkboxUsePush.setChecked(m_config.getUsePush());
        m_checkboxUsePassword.setChecked(m_config.getUsePassword());
        m_checkboxUseTranslate.setChecked(m_config.getUseTranslate());
        m_checkboxUseEnter.setChecked(m_config.getUseEnter());    
        m_checkboxUseChatClear.setChecked(m_config.getUseAutoClean());
        m_checkboxUseKeypadHidden.setChecked(m_config.getUseAutoKeyHide());   
        m_checkboxUseFirstMessage.setChecked(m_config.getUseAutoHello());
        m_hello.setText(m_config.getHelloMessage());
        if (m_config.getNoticeNew())
			m_notice_new.setVisibility(View.VISIBLE);
		else
			m_notice_new.setVisibility(View.GONE);
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshed on every return to this screen, so the marker disappears after the notice link
		// has cleared the flag.
		if (m_config.getNoticeNew())
			m_notice_new.setVisibility(View.VISIBLE);
		else
			m_notice_new.setVisibility(View.GONE);
	}
	
	public void onDestroy() {   	
    	m_service.unbindService();   	
		
        super.onDestroy();		
	}

	public void onClick(View v) {
		switch (v.getId()){
		case R.id.notice:
			// Cleared before leaving, so onResume hides the marker when the user comes back.
			m_config.saveNoticeNew(false);
			
			Locale clsLocale = getResources().getConfiguration().locale;
			// The locale's language code, such as "en", is appended directly after the url_notice
			// string, followed by the device field.
			Uri uri = Uri.parse(getString(R.string.url_notice) + clsLocale.getLanguage() + "&device=android");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
        	startActivity(it);
			break;
		case R.id.profile:
			Intent myprofile = new Intent();
			myprofile.setClass(this, MyProfile.class);
        	startActivity(myprofile);
        	
			break;
		case R.id.use_push:			
			// isChecked already holds the new state when onClick runs, so the click result is
			// saved directly.
			m_config.saveUsePush(m_checkboxUsePush.isChecked());
			break;
		case R.id.use_password:
			// Checking does not save anything yet; only a valid dialog entry saves true.
			// Unchecking saves false immediately.
			if(m_checkboxUsePassword.isChecked()){				
				getPassword();
			} else {
				m_config.saveUsePassword(false);
			}
			break;
		case R.id.use_translate:
			m_config.saveUseTranslate(m_checkboxUseTranslate.isChecked());
			break;
		case R.id.use_enter:
			m_config.saveUseEnter(m_checkboxUseEnter.isChecked());
			break;
		case R.id.use_autoclean:
			m_config.saveUseAutoClean(m_checkboxUseChatClear.isChecked());
			break;
		case R.id.use_autokeypadhidden:
			m_config.saveUseAutoKeyHide(m_checkboxUseKeypadHidden.isChecked());
			break;
		case R.id.use_autofirstmsg:
			m_config.saveUseAutoHello(m_checkboxUseFirstMessage.isChecked());
			break;
		case R.id.save_hello_msg:
			// The text is saved as typed, including empty. The keyboard is hidden using the
			// clicked button's window token.
			m_config.saveHelloMessage(m_hello.getText().toString());
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		default:
			break;
		}
	}
	
	public void getPassword()
    {
    	LayoutInflater factory = LayoutInflater.from( this);	    	
		// A fresh view is inflated on each call, so a retry starts with an empty field.
		final View textEntryView = factory.inflate( R.layout.password, null);
		
    	AlertDialog dlg = new AlertDialog.Builder( this)
    						.setTitle( getString( R.string.input_password_title))
    						.setView( textEntryView)
    						.setPositiveButton( getResources().getString( R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									EditText edit = (EditText)textEntryView.findViewById(R.id.mypassword);
									String password = edit.getText().toString();
									// Any length other than four reopens a new dialog; for
									// example, "123" or "12345" prompts again. Only a
									// four-character entry sets the flag and stores the password.
									if (password.length() != 4) {
										getPassword();
									}
									else {
										InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
										m_config.saveUsePassword(true);
										m_config.savePassword(password);
									}
								}
							})
				.setCancelable(false)
				.create();
    	
    	dlg.show();
    }
}
