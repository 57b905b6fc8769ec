/*
 * Shows the two terms texts fetched over HTTP and lets registration continue only when both
 * agreement boxes are checked. onCreate records registration step "1" and calls getAgree, which
 * fetches both texts on a worker thread and posts the results back through m_handler to the UI
 * thread. m_progress doubles as a liveness flag, so a result that arrives after onDestroy is
 * dropped. The two detail buttons open the same URLs in an external viewer, and next moves on to
 * RegisterGetAuthTarget.
 */
package inlive.cocoa.randomtalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

///////////////////////////////////////////////////////////////////////////////
/// @class RegisterAgree
///   @brief 이용약관동의
///////////////////////////////////////////////////////////////////////////////
public class RegisterAgree extends Activity implements View.OnClickListener{
	private Context m_context;
	private RandomTalkConfig m_config;
	private HTTPGET m_http;
	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper; getAgree uses it only to post runnables that touch views.
	 */
	private Handler m_handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
		}
	};
	
	/**
	 * The wait dialog while the terms are fetched; null once the screen is destroyed, so a late
	 * result is dropped.
	 */
	private ProgressDialog m_progress = null;
	
	private CheckBox m_agree1;
	private CheckBox m_agree2;
	private TextView m_text1;
	private TextView m_text2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		///화면설정
		setContentView(R.layout.agree);
		
		findViewById(R.id.detailview1).setOnClickListener(this);
		findViewById(R.id.detailview2).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		
		m_agree1 = (CheckBox)findViewById(R.id.acceptagree1);
		m_agree2 = (CheckBox)findViewById(R.id.acceptagree2);		
		m_text1 = (TextView)findViewById(R.id.contents1);
		m_text2 = (TextView)findViewById(R.id.contents2);
		m_text1.setMovementMethod(new ScrollingMovementMethod());
    m_text2.setMovementMethod(new ScrollingMovementMethod());
		m_context = this;
		
		m_config = new RandomTalkConfig(this);
		// RegisterSetAuthNumber reads this step value to decide whether a code request has already
		// been sent.
		m_config.saveRegistStep("1");
		
		m_http = new HTTPGET(this);
		
		getAgree();
	}
	
	@Override
	public void onDestroy(){
		if(m_progress != null) m_progress.dismiss();
		// Nulling the field makes any runnable still queued by getAgree return early instead of
		// touching views of a destroyed screen.
		m_progress = null;
		super.onDestroy();
	}
	
	public void onClick(View v){
		switch(v.getId()){
		case R.id.detailview1:
			Uri idUrl1 = Uri.parse(getString(R.string.url_agree1));
			Intent intent1 = new Intent(Intent.ACTION_VIEW, idUrl1);
			startActivity(intent1);
			break;
		case R.id.detailview2:
			Uri idUrl2 = Uri.parse(getString(R.string.url_agree2));
			Intent intent2 = new Intent(Intent.ACTION_VIEW, idUrl2);
			startActivity(intent2);
			break;
		case R.id.next:
			// Both boxes are required; with either unchecked a non-closing alert is shown and the
			// screen stays.
			if(m_agree1.isChecked() && m_agree2.isChecked()){
				Intent intent = new Intent(this, RegisterGetAuthTarget.class);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so back from the next step
				// does not return to the terms.
				finish();
			} else {
				showDialog(getString(R.string.need_accept_agree), false);
			}
			break;
		}
	}
	
	public void getAgree(){
		m_progress = ProgressDialog.show(this, "", getString(R.string.wait_request), true);
		
		Thread thread = new Thread(){
			public void run(){
				try{
					// The two requests run one after the other on the worker; if either throws,
					// neither text is shown and the error path closes the screen.
					final String agree1 = m_http.Send(getString(R.string.url_agree1), "");
					final String agree2 = m_http.Send(getString(R.string.url_agree2), "");
					m_handler.post(new Runnable(){
						public void run(){
							if(m_progress == null) return;
							m_text1.setText(agree1);
							m_text2.setText(agree2);
							m_progress.dismiss();
						}
					});
				}catch(Exception e){
					m_handler.post(new Runnable(){
						public void run(){
							if(m_progress == null) return;
							m_progress.dismiss();
							// Passing true makes the alert's OK button finish the activity, since
							// registration cannot proceed without the terms.
							showDialog(getString(R.string.cant_get_agree), true);
						}
					});
				}
			}
		};
		thread.start();
	}
	
	private void showDialog(String strMessage, final boolean end){
		new AlertDialog.Builder(this)
		.setTitle(R.string.title_alert)
		.setMessage(strMessage)
		.setCancelable(false)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				if(end) finish();
			}
		}).show();
	}
}
