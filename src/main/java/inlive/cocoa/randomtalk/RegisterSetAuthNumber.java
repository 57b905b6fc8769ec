/*
 * Verifies the phone number with a code sent by SMS. On first arrival it saves step "3" and
 * requests a code; a screen created again while the step is already "3" skips the request, and the
 * resend button asks again. HTTPGET.Send with a handler delivers each server reply.
 * m_handler_request shows an alert for any reply not starting with "OK", while m_handler_check, on
 * "OK", saves step "4" and the auth flag and opens RandomTalkMain.
 */
package inlive.cocoa.randomtalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

///////////////////////////////////////////////////////////////////////////////
/// @class RegisterSetAuthNumber
///   @brief 인증번호입력
///////////////////////////////////////////////////////////////////////////////
public class RegisterSetAuthNumber extends Activity implements View.OnClickListener {
	private RandomTalkConfig m_config;
	private Context m_context;
	private HTTPGET m_http;	
	
	private TextView m_phonenumber;
	private EditText m_authnumber;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setauthnumber);
		
		m_context = this;
		m_config = new RandomTalkConfig(this);
		m_http = new HTTPGET(this);
		
		findViewById(R.id.next).setOnClickListener(this);
		findViewById(R.id.resend).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		
		m_phonenumber = (TextView)findViewById(R.id.notice0);
		m_authnumber = (EditText)findViewById(R.id.auth_number);
		// The header reads "+", the ncode and the typed number, as saved by RegisterGetAuthTarget.
		m_phonenumber.setText("+" + m_config.getCountryNumber() + " " + m_config.getPhoneNumber() + " " + getString(R.string.sms_sended));
		
		// The step check keeps a re-created screen from sending a second SMS; cancelling sets the
		// step back to "2", so the next visit requests again.
		if(!m_config.getRegistStep().equals("3")){
			m_config.saveRegistStep("3");
			requestAuthNumber();
		}	
	}
	
	public void onClick(View v){
		switch(v.getId()){
		case R.id.next:
			// An empty code is rejected locally without contacting the server.
			if(m_authnumber.getText().toString().equals("")){
				showDialog(getString(R.string.need_authnumber));
			} else {
				checkAuthNumber();
			}
			break;
		case R.id.cancel:
			Intent intent = new Intent(this, RegisterGetAuthTarget.class);
			startActivity(intent);
			finish();
			break;
		case R.id.resend:
			requestAuthNumber();
			break;
		}
	}
	
  private Handler m_handler_request = new Handler(){
    @Override
    public void handleMessage(Message msg) {
      // Only what 1 is handled, with the reply text in msg.obj; other messages fall through to the
      // base handler.
      switch (msg.what) {
        case 1:
          String result = msg.obj.toString();
          // A successful request shows nothing; a reply shorter than two characters makes
          // substring throw.
          if (!result.substring(0, 2).equals("OK")){
            // Keywords are tested in order and the first match wins, e.g. a reply containing both
            // "ARGUMENT" and "FAIL" shows the argument message.
            if (result.indexOf("ARGUMENT") != -1){
              showDialog(getString(R.string.sms_error_arg));
            } else if (result.indexOf("COUNTRY") != -1){
              showDialog(getString(R.string.sms_error_country));
            } else if (result.indexOf("FAIL") != -1){
              showDialog(getString(R.string.sms_error_fail));
            } else if (result.indexOf("OVERCOUNT") != -1){
              showDialog(getString(R.string.sms_error_overcount));
            } else {
              showDialog(getString(R.string.sms_error_etc));
            }
          }
          break;
      }
      super.handleMessage(msg);
      }
    };
  
  private Handler m_handler_check = new Handler(){
    @Override
    public void handleMessage(Message msg){
      switch(msg.what){
        case 1:
          String result = msg.obj.toString();
          if (result.substring(0, 2).equals("OK")){
            // Step "4" and the auth flag are saved before leaving, so later code can see that
            // verification finished.
            m_config.saveRegistStep("4");
            m_config.saveAuth(true);
    				Intent intent = new Intent(RegisterSetAuthNumber.this, RandomTalkMain.class);
    				startActivity(intent);
    				// Finishing keeps back from returning to code entry after verification.
    				finish();
          } else if (result.indexOf("ARGUMENT") != -1){
            showDialog(getString(R.string.sms_error_arg));
          } else if (result.indexOf("NOTFOUND") != -1){
            showDialog(getString(R.string.sms_error_notfound));
          } else if (result.indexOf("NOTMATCH") != -1){
            showDialog(getString(R.string.sms_error_notmatch));
          } else if (result.indexOf("FAIL") != -1){
            showDialog(getString(R.string.sms_error_fail));
          } else {
            showDialog(getString(R.string.sms_error_etc));
            }
          break;
        }
      super.handleMessage(msg);
      }
    };
    
    public void requestAuthNumber() {
      TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      String udid = manager.getDeviceId();
      // The query string joins udid, agent, phone, phone_human and country as stored, without URL
      // encoding.
      String data = "udid=" + udid + "&agent=ANDROID";
      data += "&phone=" + m_config.getPhoneNumber();
      data += "&phone_human=" + m_config.getPhoneFullNumber();
      data += "&country=" + m_config.getCountryCode();
      m_http.Send(getString(R.string.url_getauthcode), data, m_handler_request);
    }
    
    public void checkAuthNumber() {
      TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      String udid = manager.getDeviceId();
      String data = "udid=" + udid;
      // The typed code is sent as acode together with the same device id used for the request.
      data += "&acode=" + m_authnumber.getText().toString();
      m_http.Send(getString(R.string.url_checkauthcode), data, m_handler_check);
    }
  
  private void showDialog(String strMessage){
    new AlertDialog.Builder(this)
    .setTitle(R.string.title_alert)
    .setMessage(strMessage)
    .setCancelable(false)
    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    }).show();
  }
}
