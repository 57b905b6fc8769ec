/*
 * Splash activity that waits SPLASHTIME milliseconds, then asks HTTPGET for the country code and
 * routes to the main screen on reply. splashHandler fires the request after the delay, and
 * m_handler receives the response. A reply with an object saves registration step "4" and opens
 * RandomTalkMain; otherwise the activity simply finishes.
 */
package inlive.cocoa.randomtalk;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class Start extends Activity {

	private static final int STOPSPLASH = 0;
	
	private static final long SPLASHTIME = 1500;

	private RandomTalkConfig m_config;
	
	private HTTPGET m_http;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        
        m_config = new RandomTalkConfig(this);       
        m_http = new HTTPGET(this);
        
        Message msg = new Message();
		msg.what = STOPSPLASH;
		// The request is deferred through the main-thread handler so the splash layout shows for
		// 1.5 seconds first.
		splashHandler.sendMessageDelayed(msg, SPLASHTIME);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC); 
	}
	
	@Override
	public void onDestroy() {
		// Leaving during the splash cancels the country request that has not started yet.
		splashHandler.removeMessages(STOPSPLASH);
		super.onDestroy();
	}
	private Handler splashHandler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
				case STOPSPLASH:
				{					
					// HTTPGET delivers its result to m_handler, whose message object carries the
					// response.
					m_http.Send("http://countryinfo.example/BIN/get_countrycode.cgi", "", m_handler); 				
				}
				break;
			}

			super.handleMessage(msg);
		}
	};
	
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				try{
					// throws when no response arrived, which ends the activity
					msg.obj.toString();
					// Saved before starting RandomTalkMain, so the step is stored by the time the
					// next screen reads the config.
					m_config.saveRegistStep("4");
					Intent it = new Intent(Start.this, RandomTalkMain.class);
					startActivity(it);
					finish();
				}catch( Exception e){					
					finish();
				}
			}

			super.handleMessage(msg);
		}
	};
}
