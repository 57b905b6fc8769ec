/*
 * Shows the chat tab and binds to the chat service through ServiceManager, tagged with this
 * screen's filter. When the service calls onReady, the screen starts it and asks for the user
 * count. The GETUSERCOUNT reply comes back through the callback, is parsed, and is posted to the
 * main thread to fill the counter. The local and world buttons save the mode in RandomTalkConfig
 * and redraw it. Stopping the screen arms the password lock when one is in use, and restarting
 * asks for the password before the tab can be used.
 */
package inlive.cocoa.randomtalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The random chat tab: the number of users online, the local or world mode, and the buttons that
 * open ChatRoom with the user's own gender.
 */
public class Chat extends Activity implements View.OnClickListener {
	
	/**
	 * Tag given to ServiceManager; a user-count reply is read only when it is tagged with this
	 * value or with 0.
	 */
	private final int MESSAGE_FILTER = 130;
	/**
	 * Request code for PasswordCheck, matched again in onActivityResult.
	 */
	private final int PASSWORD_INPUT = 5;
	
	private RandomTalkConfig m_config;
	private ServiceManager m_service;
	/**
	 * Created on the main thread together with the activity, so results posted here update views
	 * on that thread.
	 */
	private Handler m_handler = new Handler();
	
	private TextView m_usercount;
	private TextView m_notice_chatmode;
	private ImageButton m_local;
	private ImageButton m_world;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.chat);
		
		m_config = new RandomTalkConfig(this);
		m_service = new ServiceManager(this, MESSAGE_FILTER);
		
		// The callback is registered with the bind, and its onReady drives the first requests.
		if (m_service.bindService(m_callback) == false) {
			finish();
		}
		
		m_usercount = (TextView)findViewById(R.id.usercount);
		m_notice_chatmode = (TextView)findViewById(R.id.notice_chatmode);
		m_local = (ImageButton)findViewById(R.id.button_local);
		m_world = (ImageButton)findViewById(R.id.button_world);
		
		m_local.setOnClickListener(this);
		m_world.setOnClickListener(this);
		findViewById(R.id.button_male).setOnClickListener(this);
		findViewById(R.id.button_female).setOnClickListener(this);
		
		showChatMode();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		
		// onStop sets this flag whenever a password is in use, so coming back from the background
		// asks again each time.
		if (m_config.getNeedPassword() == true) {
			Intent intent_auth = new Intent(Chat.this, PasswordCheck.class);
			startActivityForResult(intent_auth, PASSWORD_INPUT);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if (m_config.isUsePassword() == true)
			m_config.saveNeedPassword(true);
	}
	
	@Override
	public void onDestroy() {
		m_service.unbindService();
		
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PASSWORD_INPUT) {
			// Any result other than RESULT_OK closes the tab, and backing out of PasswordCheck
			// without entering the password counts as such a result.
			if (resultCode != RESULT_OK) {
				finish();
			}
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_male:
			openChatRoom("MALE");
			break;
		case R.id.button_female:
			openChatRoom("FEMALE");
			break;
		case R.id.button_local:
			m_config.saveUseWorldChat(false);
			showChatMode();
			break;
		case R.id.button_world:
			m_config.saveUseWorldChat(true);
			showChatMode();
			break;
		}
	}
	
	private void openChatRoom(String gender) {
		Intent intent = new Intent(this, ChatRoom.class);
		// The extra carries "MALE" or "FEMALE", depending on which button was pressed.
		intent.putExtra("GENDER", gender);
		startActivity(intent);
	}
	
	private void showChatMode() {
		// Both buttons and the notice follow this one saved flag, so exactly one of the two
		// buttons shows its on image.
		boolean world = m_config.getUseWorldChat();
		m_local.setImageResource(world ? R.drawable.local_off : R.drawable.local_on);
		m_world.setImageResource(world ? R.drawable.world_on : R.drawable.world_off);
		m_notice_chatmode.setText(world ? R.string.notice_world_chat_main : R.string.notice_local_chat_main);
	}
	
	private IRandomTalkServiceCallback m_callback = new IRandomTalkServiceCallback.Stub() {
		@Override
		public void onReady() {
			m_service.start();
			m_service.getusercount();
		}
		
		@Override
		public void receiveMessage(int sender, String message) {
			// Asked again once logged in, since the first ask may come before the connection.
			if (message.equals("CONNECT_OK")) {
				m_service.getusercount();
			}
			else if ((sender == 0 || sender == MESSAGE_FILTER) && message.indexOf("OK GETUSERCOUNT") != -1) {
				ResultString result = new ResultString(message);
				ResultMap row;
				String count = "";
				// Every row is scanned and the last non-empty count wins; if no row has one, count
				// stays "" and the label shows the head and tail texts with nothing between them.
				while ((row = result.Next()) != null) {
					if (!row.Get("count").equals("")) count = row.Get("count");
				}
				final String text = getString(R.string.usercount_head) + count + getString(R.string.usercount_tale);
				// Views are set only on the main thread, so the label update is posted to
				// m_handler rather than done inside the callback.
				m_handler.post(new Runnable() {
					public void run() {
						m_usercount.setText(text);
					}
				});
			}
		}
		
		@Override
		public void resultSendDirectMessage(String message) {
		}
		
		@Override
		public void receiveDirectMessage(String message) {
		}
	};
}
