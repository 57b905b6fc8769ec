/*
 * Asks for the password stored in RandomTalkConfig. An exact match clears the need-password flag,
 * returns RESULT_OK to the caller and finishes. Any other input does nothing, so the screen stays
 * open.
 */
package inlive.cocoa.randomtalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

public class PasswordCheck extends Activity implements OnClickListener {
	private RandomTalkConfig m_config;
	private Context m_context;
	private BBUtil m_util;
	private EditText m_input;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.passwordcheck);

		m_context = this;
		
        m_util = new BBUtil();
        m_config = new RandomTalkConfig(this);
		
		findViewById(R.id.ok).setOnClickListener(this);
		m_input = (EditText)findViewById(R.id.mypassword);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ok :
			if(m_config.getPassword().equals(m_input.getText().toString())) {
				m_config.saveNeedPassword(false);
				
				Intent i = new Intent();
		        setResult(RESULT_OK, i);
		        finish();
			}
			break;
		}
	}
}
