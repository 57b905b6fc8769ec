/*
 * The service keeps a line-based TCP session with a chat server open and relays what arrives to
 * bound clients. START_SERVICE starts a loop thread that repeats the same cycle. It fetches a
 * server list over HTTP, and connect/connectto try each ip:port until a socket opens. receive()
 * then sends an auth line and reads until the stream ends. After that come disconnect, a
 * five-second pause and another attempt. Incoming lines update the message and friend databases
 * and RandomTalkConfig, and broadcast helpers post them to registered callbacks through m_handler.
 * onCreate also starts a timer thread that sends periodic queries while logged in, and sets up
 * C2DM, wifi and wake locks, sounds and a country lookup.
 */
package inlive.cocoa.randomtalk;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class RandomTalkService extends Service {
	/**
	 * Acquired once by startWifiLock in onCreate and released in onDestroy; null means the lock is
	 * not held.
	 */
	private WifiManager.WifiLock m_wifiLock = null;
	private PowerManager.WakeLock m_wakeLock = null;
	
	private BBUtil m_util;
	private MessageDBAdapter m_messagedb;
	private FriendDBAdapter m_frienddb;	

	/**
	 * True while the loop thread in START_SERVICE should keep reconnecting; onDestroy clears it,
	 * so the loop ends after its current attempt and pause.
	 */
	private boolean    m_run = false;
	private boolean    m_run_timer = false;
	/**
	 * Set only when an "OK AUTH" reply carries limit=0, and cleared by disconnect; it gates the
	 * timer queries and i_islogin.
	 */
	private boolean    m_logined = false;
	/**
	 * Lock for send, so lines written from the loop thread, the timer thread and binder calls are
	 * not interleaved on the socket.
	 */
	private final Object m_waitting = new Object();
	
	/**
	 * Replaced by each successful connectto and nulled by disconnect; m_reader and m_writer keep
	 * their last references after a disconnect.
	 */
	private Socket     m_socket = null;
	private BufferedReader   m_reader = null;
	private BufferedWriter   m_writer = null;
	
	private int m_sender = 0;
	
	private Context m_context;
	
	private RandomTalkConfig m_config = null;
	private HTTPGET m_http;
	
	/**
	 * Registration id last confirmed by an "OK REGTOKEN" reply; any other reply compares it with
	 * the saved id to decide whether to post registertoken again.
	 */
	private String m_token = "";
	
	/**
	 * Sound ids in load order from onCreate, so playSound accepts an index from 0 to 3.
	 */
	private static int m_sound[];
	private static SoundPool	m_soundPool;
	
	private AudioManager m_audioManager; 
	private Vibrator m_vibe;
	private LocationListener m_gpsListener = null;
		
	/**
	 * Bound clients; the broadcast helpers walk this list on the handler's thread.
	 */
	final RemoteCallbackList<IRandomTalkServiceCallback> m_callbacks
    = new RemoteCallbackList<IRandomTalkServiceCallback>();
	
	/**
	 * No message codes are handled; the handler is used only to post runnables (toasts,
	 * broadcasts, database updates) to the thread that created the service.
	 */
	private final Handler  m_handler = new Handler(){			
		public void handleMessage(Message msg) {
			switch(msg.what){
				default : break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * These methods run on binder threads, concurrently with the loop and timer threads.
	 */
	private final IRandomTalkService.Stub m_binder = new IRandomTalkService.Stub() {
		public void registerCallback(IRandomTalkServiceCallback cb) {
            if (cb != null)
            	m_callbacks.register(cb);
	    }
        public void unregisterCallback(IRandomTalkServiceCallback cb) {
            if (cb != null)
            	m_callbacks.unregister(cb);
        }
        // Starts the connection loop; calls made while m_run is already true do nothing.
        public void i_start() {
        	START_SERVICE();
        }
        // Returns 1 when the line was written and flushed, -1 otherwise; sender is not used by
        // send.
        public int i_send(String data, int sender) {
        	return send(data, sender);
        }
        public void i_c2dm_unregistration() {
        	c2dm_unregistration();
        }
        public void i_c2dm_registration() {
        	c2dm_registration();
        }
        public boolean i_isconnect() {
        	if( m_socket != null && m_socket.isConnected() )
        		return true;
        	return false;
        }
        public boolean i_islogin() {
        	if( m_logined == true && m_socket != null && m_socket.isConnected() )
        		return true;
        	return false;	
        }
        public void i_playSound(int index) {
        	playSound(index);
        }
        // Only closes the socket; if the loop is running, the blocked readLine fails, receive
        // returns, and the loop reconnects after its five-second pause.
        public void i_reconnect() {
        	disconnect();
        }
	};
	@Override
	public void onCreate() {
		super.onCreate();
		m_context = this;
		m_util = new BBUtil();
		
		m_config = new RandomTalkConfig(this);
		m_http = new HTTPGET(this);
		m_frienddb = new FriendDBAdapter(this);
		m_messagedb = new MessageDBAdapter(this);
		m_audioManager = (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE);
		m_vibe = (Vibrator)m_context.getSystemService(Context.VIBRATOR_SERVICE);
		
		// An empty saved registration id starts a new C2DM registration request.
		if( m_config.getC2DM_regid().equals("") )
			c2dm_registration();
		
		// A missing SID, LSID or Auth value triggers a login on a separate thread, because
		// c2dm_auth does blocking network I/O.
		if( m_config.getC2DM_auth().equals("") || m_config.getC2DM_sid().equals("") || m_config.getC2DM_lsid().equals("") ){
			new Thread(){
				@Override
				public void run(){
					c2dm_auth();
				}
			}.start();
		}
		
		startWifiLock();
        startWakeLock();
        
        // Up to four simultaneous streams on the music stream; the m_sound indexes follow the load
        // order below.
        m_soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        m_sound = new int[4];
        m_sound[0] = m_soundPool.load(this, R.raw.onmessage, 1);
        m_sound[1] = m_soundPool.load(this, R.raw.join, 1);
        m_sound[2] = m_soundPool.load(this, R.raw.onchat, 1);
        m_sound[3] = m_soundPool.load(this, R.raw.confirm, 1);
                
        // Runs on the handler's thread after onCreate returns, and saves the connect country or an
        // empty string.
        m_handler.post(new Runnable(){
			@Override
			public void run() {
				String country = m_http.Send("http://info.countrylookup.example/BIN/get_countrycode.cgi", "");
				
				if( country.length() > 0 ){
					int n = country.indexOf("country=");
					if(n != -1)
					{
						// Two characters after the 8-character "country=" marker are kept; for
						// "...country=XY\n", substring(n+8, n+10) gives "XY". If fewer than two
						// characters follow, substring throws and nothing is saved.
						int m = n + 8 + 2;
						try {
							country = country.substring(n + 8, m);
							m_config.saveConnectCountry(country);
						}catch( Exception e ){ }
					}
					else
					{
						m_config.saveConnectCountry("");
					}
				}
				else
				{
					m_config.saveConnectCountry("");
				}
				
			}
		});        
        
        // The timer starts at creation, while the connection loop waits for i_start.
        START_TIMER();
	}
	@Override
	public void onDestroy() {
		// Both loop flags are cleared first, so the loop and timer threads stop at their next
		// check.
		m_run = false;
		m_run_timer = false;
		m_callbacks.kill();
		disconnect();
		stopWifiLock();
		stopWakeLock();
		if( m_gpsListener != null )
			((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(m_gpsListener);
		m_soundPool.release();
		super.onDestroy();
	}
	@Override
	public IBinder onBind(Intent intent) {
		return m_binder; 
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}	
	public float getNowVolume(){
		float volumeCurrent = m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float volumeMax 	= m_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Ratio of current to maximum music volume; for example 7 of 15 gives about 0.47, which
		// playSound uses for both channels.
		float volume 		= volumeCurrent / volumeMax;
		
		return volume;
	}
	
	/**
	 * Silent mode does nothing and vibrate mode vibrates for 100 ms. Normal mode plays the sound
	 * at the current music volume, or vibrates when that volume is zero. Playback uses priority 1,
	 * no loop and rate 1.
	 */
	public void playSound(int index){

        if( m_audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT ){
        
			if( m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE )
			{
				m_vibe.vibrate(100);
			}
			else if( m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ) 
			{
				float i = getNowVolume();
				if( i == 0.0f )
					m_vibe.vibrate(100);
				else
					m_soundPool.play(m_sound[index], i, i, 1, 0, 1);
			}
        }
	}

	/**
	 * Returns false only when no LocationManager is available; any other failure stores 0,0 and
	 * still returns true.
	 */
	public boolean registGPSManager(){
		boolean success = true;
		
		LocationListener listener = new LocationListener() {
	        public void onLocationChanged(Location location) {
	        	// 위치값이 변경 될때 호출됩니다.
	        	// location인자값에 현재의 위치 정보가 넘어옵니다.
	        	// location.getLatitude()위도, location.getLongitude()경도 
	        	try {
	        		m_config.saveGPS(location.getLatitude(), location.getLongitude());
		        } catch (Exception e) {
		        	m_config.saveGPS(0.0, 0.0);
		        }        		
	        }
	        @Override public void onProviderDisabled(String provider) {
	        	// 사용자가 GPS설정을 OFF로 했을 경우 호출됩니다.
	        }
	        @Override public void onProviderEnabled(String provider) {
	        	// 사용자가 GPS설정을 ON으로 했을 경우 호출됩니다. 
	        }
	        @Override public void onStatusChanged(String provider, int status, Bundle extras) {
	        
	        }
	    };
	    
	    try{
	    	// LocationManager 객체 생성
		    LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		    
		    if( manager == null )
        	{
		    	// 예외처리
        		m_config.saveGPS(0.0, 0.0);
		    	return false;	
        	}
		    // The last login's listener gives way to this one.
		    if( m_gpsListener != null )
		    	manager.removeUpdates(m_gpsListener);
		    m_gpsListener = listener;
        	
        	// For each enabled provider it requests updates every 60 s or 100 m and saves that
        	// provider's last fix. A later provider overwrites an earlier one's saved value, and
        	// with no last fix it writes 0,0.
        	List<String> enabledProviders = manager.getProviders(true);
	        for (String providerName : enabledProviders) {
			    // 위치정보를 사용자의 단말로 부터 받을 수 있는 LocationListener 등록
	        	manager.requestLocationUpdates(providerName, 60000, 100, listener);
			    // 해당 단말의 마지막 위치 정보값을 리턴한다.
			    Location location = manager.getLastKnownLocation(providerName);
			    // location이 null이 아니며 값을 받아오면 해당작업을 수행한다.
	        	if( location != null ){
	        		// 여기서 저장한다.
	        		m_config.saveGPS(location.getLatitude(), location.getLongitude());
			    }
	        	else
	        	{
	        		// 예외처리
	        		m_config.saveGPS(0.0, 0.0);
	        	}
	        }
	    }
	    catch (Exception e)
        {
        	// 예외처리 0, 0 값으로 대체한다.
	    	m_config.saveGPS(0.0, 0.0);
        }        
		return success;
	}
	
	/**
	 * Blocks on network calls, so it runs on the loop thread; the toast is posted to the handler.
	 */
	private boolean connect(){
		boolean success = false;
		
		m_handler.post(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(m_context, R.string.connecting, Toast.LENGTH_SHORT).show();
			}
		});
		
		String temp = HTTPGET(getString(R.string.url_getserver), "");
		
		// Expected reply: row 0 holds the server count and rows 1..count hold "ip:port,port,...".
		// For "host:7000,7001" it tries 7000 and then 7001, returning at the first open socket. A
		// parse failure leaves the result false.
		if( temp.length() > 0 ){
			try {
				ResultString server = new ResultString( temp );
				int client_count = m_util.str2integer(server.Get(0).GetBody());
				
				for( int i = 1 ; i <= client_count ; i++ ){
					ResultMap row = server.Get(i);
					if( row != null ){
						String data = row.GetBody();
						String ip;
						
						int n = data.indexOf(":");
						if( n != -1 ){
							ip = data.substring(0, n);
							data = data.substring(n+1, data.length());
							
							if( data.length() > 0 ){
								String[] port = data.split(",");
								for( int j = 0 ; j < port.length ; j++ ){
									int p = m_util.str2integer(port[j]);
									success = connectto(ip, p);
									if( success )
										return success;
								}
							}
						}
					}
				}
				
			}catch( Exception e ){ }
		}
		else
		{
			// An empty reply means HTTPGET failed or got a non-200 status.
			broadcast("SERVERLIST_ERR", 0);
		}
		return success;
	}
	
	private void c2dm_registration(){
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// The saved id is cleared before a new one is requested, so onCreate repeats the request
		// on the next start until an id is stored.
		m_config.saveC2DM_regid("");
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", "sender@push-account.example");
		startService(registrationIntent);
	}
    private void c2dm_unregistration() {
    	Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
    	unregIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
    	startService(unregIntent);
    }
    
    /**
     * Posts a ClientLogin form and saves the SID, LSID and Auth values from the response. Errors
     * are only logged, so missing values are requested again on the next onCreate.
     */
    private void c2dm_auth() {
    	String id = "sender@push-account.example";
		String pw = "YOUR_PASSWORD";
		
		try {
			StringBuffer postDataBuilder = new StringBuffer();
			postDataBuilder.append("accountType=").append("HOSTED_OR_GOOGLE");
			postDataBuilder.append("&Email=").append(id);
			postDataBuilder.append("&Passwd=").append(pw);
			postDataBuilder.append("&service=").append("ac2dm");
			postDataBuilder.append("&source=").append("inlive.cocoa.randomtalk");
			
			byte[] postData = postDataBuilder.toString().getBytes("UTF8");
			URL url = new URL("https://www.google.com/accounts/ClientLogin");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
			
			OutputStream out = conn.getOutputStream();
			out.write(postData);
			out.close();
			
			BufferedReader in = new  BufferedReader(new InputStreamReader(conn.getInputStream()));
			
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				// Lines are matched on a 4-character prefix. "SID=" already includes its '=', so
				// its value starts at 4, while "LSID" and "Auth" values start at 5 to skip the
				// '='. Lines of 5 or fewer characters are ignored.
				if( inputLine.length() > 5 )
				{
					if( inputLine.substring(0,4).equals("SID=")  ){
						m_config.saveC2DM_sid(inputLine.substring(4));
					}
					else if( inputLine.substring(0,4).equals("LSID") ){
						m_config.saveC2DM_lsid(inputLine.substring(5));
					}
					else if( inputLine.substring(0,4).equals("Auth") ){
						m_config.saveC2DM_auth(inputLine.substring(5));
					}
				}
			}
			in.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("C2DM", "ERROR : " + e.toString());
		}
           
    }	
	/**
	 * Returns true once the socket and both buffered streams exist; a failure is printed and
	 * returns false, so connect moves on to the next port.
	 */
	private boolean connectto(String ip, int port){
		try {
			m_socket = new Socket(ip, port);
			m_writer = new BufferedWriter(new OutputStreamWriter(m_socket.getOutputStream()));
			m_reader = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
			return true;
		} catch (UnknownHostException e) {
			System.out.println(e);
		} catch (IOException e) {
			System.out.println(e);
		}
		return false;
	}
	/**
	 * Called after every loop attempt, by onDestroy and by i_reconnect; the disconnect toast is
	 * shown only if a login had succeeded.
	 */
	private void disconnect(){
		try {
			if( m_socket != null ){
				m_socket.close();
				m_socket = null;
			}
		
			if( m_logined ){
				m_logined = false;
				m_handler.post(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(m_context, R.string.disconnect, Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch (IOException e1) {
		}
	}
	/**
	 * Appends CRLF as the line terminator. It returns -1 when no writer exists or the write fails,
	 * for example on a stream left over from a closed socket.
	 */
	private int send(String data, int sender){
		int success = -1;
		if( m_writer != null ){
			synchronized( m_waitting ) {
				try {
					m_writer.write(data+"\r\n");
					m_writer.flush();
				} catch (IOException e) {
					return success;
				}
				catch (NullPointerException e) {
					return success;
				}
				success = 1;
			}
		}
		return success;
	}
	private void registertoken(){

	}
	private void friendlist(){

		// The reply is handled in receive under "OK FRIENDLIST".
		send("friendlist|mkey="+"FRIENDLIST", 1);
	}
	
	
	/**
	 * Each tick sleeps 60 s, so count1 sends the notice-date query about hourly and count2 sends
	 * the user-count query about every five minutes, only while logged in. When both are due on
	 * one tick only the notice query goes out; count2 is not reset, so the user-count query
	 * follows on the next tick.
	 */
	private void START_TIMER(){
		Thread t = new Thread(){
			@Override
			public void run(){
				int count1 = 0;
				int count2 = 0;
				m_run_timer = true;
				while( m_run_timer ){
					if( m_logined && m_socket != null && m_socket.isConnected() ){
						if( count1 >= 60 ){
							count1 = 0;
							try{
								String data = "getlastnoticedate|mkey=NOTICEDATE";
								send(data, 0);
							}
							catch(Exception e){}
							
						}
						else if( count2 >= 5 ){
							count2 = 0;
							try{
								String data = "getrtalkusercount|mkey=GETUSERCOUNT";
								send(data, 0);
							}
							catch(Exception e){}
						}
					}
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					count1++;
					count2++;
				}
				m_run_timer = false;
			}
		};
		t.start();
	}
	/**
	 * Synchronized so two concurrent i_start calls cannot both see m_run false. m_run is set
	 * before start, so the loop condition holds on its first check.
	 */
	private synchronized void START_SERVICE(){
		if( !m_run ){
			Thread t_service = new Thread(){
				@Override
				public void run(){
					// One cycle: announce CONNECT_START, connect, run receive until the session
					// ends, disconnect, announce CONNECT_END, then wait 5 s before retrying.
					while( m_run ){
						m_handler.post(new Runnable(){
							@Override
							public void run() {
								broadcast("CONNECT_START", 0);
							}
						});
						try{
							if( connect() ){
								receive();
							}
						}
						catch( Exception e ){ }
						disconnect();
						
						m_handler.post(new Runnable(){
							@Override
							public void run() {
								broadcast("CONNECT_END", 0);
							}
						});
						
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					m_run = false;
				}
			};
			m_run = true;
			t_service.start();
		}
	}
	/**
	 * Two kinds of input are handled. Lines starting with "noti" are processed at once. All other
	 * lines accumulate in save until a blank line ends a reply block.
	 */
	private void receive() {
		String save = "";
		String data;
		
		try{
			// For device "abc" on release "4.0" the agent is "ANDROID.abc4.0" before Base64
			// encoding; force=1 is always sent.
			String agent = "ANDROID."+ Build.DEVICE + Build.VERSION.RELEASE;
			String code = new String(Base64.encodeBase64(agent.getBytes()));
			data = "auth|mkey=AUTH"+
				   "|id=" + m_config.getUserid() +
				   "|agent=" + code +
				   "|force=1";
				   
			send(data, 1);
									
			// A null writer means send could not write the auth line, so the session ends here.
			if(	m_writer == null )
				return;
			
			while( this.m_reader != null && (data = this.m_reader.readLine()) != null ){
				// NOTI|type=note|tid=...|sid=...|note=...|mkey=...|date=...
				try{
					// Note, image and gps notifications from another user are stored as received
					// by this user, and the sender's friend row is touched. The new-message flag
					// is set and clients are told; sound 0 plays unless the message room is on
					// top. Notifications whose sid is this user's own id are not stored.
					if( data.length() > 4 && data.substring(0, 4).equals("noti") )
					{
						ResultMap resultmap = new ResultMap(data);
						
						if( resultmap.Get("type").equals("note") )
						{
							String note = resultmap.Get("note");
							if( !note.equals(null) )
							{
								// The note text arrives Base64-encoded and is decoded with the
								// platform default charset.
								note = new String( Base64.decodeBase64(note.getBytes()) );
								
								if( !resultmap.Get("sid").equals(m_config.getUserid()) )
								{
									m_messagedb.open();
									m_messagedb.insert_receive("", resultmap.Get("sid"), m_config.getUserid(), "note", note, "", "", "", "");
									m_messagedb.close();
									
									m_frienddb.open();
									m_frienddb.chat(resultmap.Get("sid"));
									m_frienddb.close();
									
									m_config.setNewMessage(true);
									broadcastReceiveDirectMessage(data);
															
									if( !m_config.getTopWindow().equals("MESSAGEROOM")  )
										playSound(0);								
								}
							}
						}
						else if( resultmap.Get("type").equals("image") )
						{
							String url = resultmap.Get("url");
							if( !url.equals(null) )
							{
								if( !resultmap.Get("sid").equals(m_config.getUserid()) )
								{
									m_messagedb.open();
									m_messagedb.insert_receive("", resultmap.Get("sid"), m_config.getUserid(), "image", "", url, resultmap.Get("thmurl"), "", "");
									m_messagedb.close();
									
									m_frienddb.open();
									m_frienddb.chat(resultmap.Get("sid"));
									m_frienddb.close();
									
									m_config.setNewMessage(true);
									broadcastReceiveDirectMessage(data);
															
									if( !m_config.getTopWindow().equals("MESSAGEROOM")  )
										playSound(0);														
								}
							}
						}
						else if( resultmap.Get("type").equals("gps") )
						{
							String latitude = resultmap.Get("latitude");
							String longitude = resultmap.Get("longitude");
							
							if( !latitude.equals(null) || !longitude.equals(null) )
							{
								if( !resultmap.Get("sid").equals(m_config.getUserid()) )
								{
									m_messagedb.open();
									m_messagedb.insert_receive("", resultmap.Get("sid"), m_config.getUserid(), "gps", "", "", "", latitude, longitude);
									m_messagedb.close();
									
									m_frienddb.open();
									m_frienddb.chat(resultmap.Get("sid"));
									m_frienddb.close();
									
									m_config.setNewMessage(true);
									broadcastReceiveDirectMessage(data);
															
									if( !m_config.getTopWindow().equals("MESSAGEROOM")  )
										playSound(0);								
								}
							}
						}
						else if( resultmap.Get("type").equals("operate") )
						{
							if( resultmap.Get("note").equals("readmessage") )
							{
								final String midx = resultmap.Get("midx");
								
								if( midx.length() > 0 )
								{
									// This database update is posted before
									// broadcastResultSendDirectMessage posts its runnable, so on
									// the handler thread the read mark is stored before clients
									// hear of it.
									m_handler.post(new Runnable(){
										public void run() {
											m_messagedb.open();
											m_messagedb.update_read_midx(midx);
											m_messagedb.close();
										}
									});
									
									broadcastResultSendDirectMessage(midx);
								}
							}
							else if( resultmap.Get("note").equals("friendremove") ){
								
								m_frienddb.open();
								m_frienddb.delete( resultmap.Get("sid") );
								m_frienddb.close();
								
								m_config.setFriendListChanged(true);
							}							
						}
						// Every noti line is also broadcast raw, then skips the reply buffer.
						broadcast(data, 0);
						continue;
					}
				}
				catch( Exception e ){
					// 알림 처리 중 오류가 나면 아래의 응답 버퍼 처리로 넘어간다.
				}
						
				// readLine strips terminators, so each line gets "\r\n" back and an empty line
				// becomes "\r\n", which makes a block end in "\r\n\r\n". A lone leading blank line
				// is dropped, not kept in front of the next text.
				if( save.equals("\r\n") ){
					save =  data + "\r\n";
				}else{
					save += data + "\r\n";
				}
				
				while(true)
				{
					// For save "OK AUTH|limit=0\r\n\r\n", n is 15 and data becomes "OK
					// AUTH|limit=0".
					int n = save.indexOf("\r\n\r\n");
					
					if( n == -1 )
						break;
					
					data = save.substring(0, n);
												
					if( data.substring(0, 2).equals("OK") || data.substring(0, 3).equals("ERR") ){
						// USERNOTONLINE anywhere in a reply block ends the session, and the loop
						// disconnects and reconnects.
						if( data.indexOf("USERNOTONLINE") != -1 )
						{
							return;
						}
						else if( m_util.isEquals(data, 0, 6, "OK DM_") )
						{
							// On the main thread, after the screen that sent the message has stored it.
							final String reply = data;
							m_handler.post(new Runnable(){
								public void run() {
									updateMessageStatusOK(reply);
								}
							});
						}
						else if( m_util.isEquals(data, 0, 7, "ERR DM_") )
						{
							final String reply = data;
							m_handler.post(new Runnable(){
								public void run() {
									updateMessageStatusERR(reply);
								}
							});
						}
						else if( m_util.isEquals(data, 0, 13, "OK FRIENDLIST") )
						{
							String[] line = data.split("\r\n");
							if( line.length >= 3 ){
								m_frienddb.open();
								m_frienddb.update_unreg();
								
								// [OK FRIENDLIST|scode=...\r\nsid=...|tid=...|userpic=|img=|msg=...|enter=...|lang=...\r\n
								for( int i = 2 ; i < line.length ; i++ ){
									line[i] = line[i].replace("\r\n","");
									if( line[i].length() > 0 ){
										m_frienddb.update_row(line[i]);
									}
								}
								m_frienddb.close();
							}
						}
						else if( m_util.isEquals(data, 0, 14, "ERR FRIENDLIST") )
						{
							// A NOTFOUND error runs update_unreg with no rows to apply.
							if( data.indexOf("NOTFOUND") != -1 ){
								m_frienddb.open();
								m_frienddb.update_unreg();
								m_frienddb.close();
							}								
						}
						else if( m_util.isEquals(data, 0, 13, "OK NOTICEDATE") )
						{
							// The text after "time=" is compared with the saved notice time. A
							// change saves it, sets the new-notice flag and announces NOTICE_NEW.
							int pos = data.indexOf("time=");
							if( pos != -1 ){
								String newtime = data.substring(pos+5);
								newtime.replace("\r","");
								newtime.replace("\n","");
								
								if( !m_config.getNoticeTime().equals(newtime) ){
									m_config.saveNoticeTime(newtime);
									m_config.saveNoticeNew(true);
									
									broadcast("NOTICE_NEW", 0);
								}
							}
						}
						else if( m_util.isEquals(data, 0, 7, "OK AUTH") )
						{
							// The whole buffer is searched for the limit value. A reply without
							// "limit" changes nothing, and any other limit reports BADUSER AUTH.
							if( save.indexOf("limit") != -1 ){
								if( save.indexOf("limit=0") != -1 ) {
									
									// After login it announces CONNECT_OK and requests delayed
									// messages. Friend list, token and GPS setup are posted to the
									// handler, and then the notice date is requested.
									m_logined = true;
									m_handler.post(new Runnable(){
										@Override
										public void run() {
											Toast.makeText(m_context, R.string.logined, Toast.LENGTH_SHORT).show();
										}
									});											
									
									broadcast("CONNECT_OK", 0);
									
									send("getdelayedmessage|mkey=GETDELAYMESSAGE", 0);
									
									m_handler.post(new Runnable(){
										@Override
										public void run(){
											try{
												registertoken();
												friendlist();
												registGPSManager();
											}
											catch( Exception e ){}
										}
									});
									
									send("getlastnoticedate|mkey=NOTICEDATE", 0);
								}
								else {
									broadcast("BADUSER AUTH", 0);
								}
							}
						}
						else if( m_util.isEquals(data, 0, 8, "ERR AUTH") )
						{
							// An auth error ends the session; the loop retries after its pause.
							broadcast(data, 0);
							return;
						}
						else if( m_util.isEquals(data, 0, 18, "OK GETDELAYMESSAGE") )
						{
							// Rows start at index 2 and are stored with the row's own tid as
							// recipient. No sound or per-message broadcast follows, and one
							// GETDELAYMESSAGE_OK is sent after all rows. A row that throws is
							// skipped.
							String[] line = data.split("\r\n");
							
							if( line.length >= 3 ){
								// [OK GETDELAYMESSAGE|scode=...\r\nmsg1\r\nmsg2\r\n....
								for( int i = 2 ; i < line.length ; i++ ){
									line[i] = line[i].replace("\r\n","");
									if( line[i].length() > 0 ){
										try{
											ResultMap row = new ResultMap(line[i]);
											
											if( row.Get("type").equals("note") )
											{
												String note = row.Get("note");
												String real = new String( Base64.decodeBase64(note.getBytes()) );
												
												m_messagedb.open();
												m_messagedb.insert_receive("", row.Get("sid"), row.Get("tid"), "note", real, "", "", "", "");
												m_messagedb.close();
												
												m_frienddb.open();
												m_frienddb.chat(row.Get("sid"));
												m_frienddb.close();
											}
											else if( row.Get("type").equals("image") )
											{
												m_messagedb.open();
												m_messagedb.insert_receive("", row.Get("sid"), row.Get("tid"), "image", "", row.Get("url"), row.Get("thmurl"), "", "");
												m_messagedb.close();
												
												m_frienddb.open();
												m_frienddb.chat(row.Get("sid"));
												m_frienddb.close();												
											}
											else if( row.Get("type").equals("gps") )
											{
												String latitude = row.Get("latitude");
												String longitude = row.Get("longitude");
												
												m_messagedb.open();
												m_messagedb.insert_receive("", row.Get("sid"), row.Get("tid"), "gps", "", "", "", latitude, longitude);
												m_messagedb.close();												
												
												m_frienddb.open();
												m_frienddb.chat(row.Get("sid"));
												m_frienddb.close();	
											}
											else if( row.Get("type").equals("operate") )
											{
												String sid = row.Get("sid");
												String note = row.Get("note");
												String mkey = "";
												
												if( note.equals("friendremove") )
												{
													m_frienddb.open();
													m_frienddb.delete(sid);
													m_frienddb.close();													
												}
												else if( note.equals("readmessage") )
												{
													mkey = row.Get("midx");
													if( !mkey.equals("") )
													{
														
														m_messagedb.open();
														m_messagedb.update_read_midx(mkey);
														m_messagedb.close();												
													}
												}												
											}
										}
										catch( Exception e ){}
									}
								}
								broadcast("GETDELAYMESSAGE_OK", 0);
							}
						}
						else if( m_util.isEquals(data, 0, 11, "OK REGTOKEN") )
						{
							// Records the saved registration id as confirmed by the server.
							m_token = m_config.getC2DM_regid();
						}
						else
						{
							// Any other reply re-posts registertoken while a saved registration id
							// differs from the last confirmed one.
							if( m_config.getC2DM_regid().length() > 0 ){
								if( !m_token.equals(m_config.getC2DM_regid()) ){
									m_handler.post(new Runnable(){
										@Override
										public void run(){
											try{
												registertoken();
											}
											catch( Exception e ){}
										}
									});
								}
							}
						}
						// Every reply block is broadcast raw, including those handled above.
						broadcast(data, 0);
					}else{							
						broadcast(data, 0);								
					}
												
					// Drops the consumed block and its 4-character terminator, then any extra
					// terminator and leading CR/LF. For "A\r\n\r\n\r\nB\r\n", n is 1, substring(5)
					// leaves "\r\nB\r\n", and stripping leaves "B\r\n".
					save = save.substring(n + 4);
					if( save.length() >= 4 && save.substring(0, 4).equals("\r\n\r\n") )
						save = save.substring(4);
					// 남은 버퍼 앞의 개행 문자를 제거한다.
					int len = save.length();
					for( int i = 0 ; i < len ; i++ ){
						if( save.length() > 0 && (save.substring(0, 1).equals("\r") || save.substring(0, 1).equals("\n")) )
							save = save.substring(1);
						else
							break;
					}
					if( n == -1 )
						break;
				}
			}
		} catch (IOException e) {
			
		} catch (NullPointerException e) {
			
		}
	}
	
	
	/**
	 * Posting to the handler keeps each beginBroadcast/finishBroadcast pair on one thread, so
	 * pairs from different callers never overlap. A client that throws is skipped, and the rest
	 * still receive the message.
	 */
	private void broadcast(final String data, final int sender){
        m_handler.post(new Runnable(){
			@Override
			public void run() {
				final int N = m_callbacks.beginBroadcast();
		        for (int i=0; i<N; i++) {
		            try {
		                m_callbacks.getBroadcastItem(i).receiveMessage(sender, data);
		            } catch (Exception e) {
		            	
		            }
		        }
		        m_callbacks.finishBroadcast();				
			}
        });
    }
	
	/**
	 * Same posted pattern, delivering a message key or midx whose send status changed.
	 */
	private void broadcastResultSendDirectMessage(final String data){
        m_handler.post(new Runnable(){
			@Override
			public void run() {
				final int N = m_callbacks.beginBroadcast();
		        for (int i=0; i<N; i++) {
		            try {
		                m_callbacks.getBroadcastItem(i).resultSendDirectMessage(data);
		            } catch (Exception e) {
		            	
		            }
		        }
		        m_callbacks.finishBroadcast();				
			}
        });
    }
	
	/**
	 * Same posted pattern, delivering the raw notification line of a new direct message.
	 */
	public void broadcastReceiveDirectMessage(final String data){
        m_handler.post(new Runnable(){
			@Override
			public void run() {
				final int N = m_callbacks.beginBroadcast();
		        for (int i=0; i<N; i++) {
		            try {
		                m_callbacks.getBroadcastItem(i).receiveDirectMessage(data);
		            } catch (Exception e) {
		            	
		            }
		        }
		        m_callbacks.finishBroadcast();				
			}
        });
    }

	
	
	/**
	 * The query is appended after "?" even when empty, and the request uses HttpURLConnection's
	 * default method, GET. The body returns with "\n" after each line. A non-200 status or any
	 * exception gives "", which callers test by length.
	 */
	public String HTTPGET(String pageURL, String query){
		String output = "";
		try {
			URL url = new URL(pageURL + "?" + query);
			URLConnection uc = url.openConnection();
			uc.setRequestProperty("METHOD", "GET");
			HttpURLConnection huc = (HttpURLConnection)uc;
			
			if( huc.getResponseCode() == HttpURLConnection.HTTP_OK )
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(huc.getInputStream()));
				
				String inputLine;
				while ((inputLine = in.readLine()) != null){
					output += inputLine + "\n";
				}
				in.close();
				return output;
			}
		} catch (UnknownHostException e) {
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}catch(Exception e){
		}
		return "";
	}	
	/**
	 * Runs on the handler thread from a reply block "OK DM_x_y\r\nscode=...\r\nmidx=...". A block
	 * without the midx line is also accepted.
	 */
	public void updateMessageStatusOK( String data )
	{
		String[] line = data.split("\r\n");
		String mkey = "";
		
		if( line.length == 3 )
		{
			mkey = line[0]; 					// [OK DM_..._... ]
			String scode = line[1]; 			// [scode=AabbTs==];
			String midx = line[2];  			// [midx=142]
			
			// Dropping "OK" and spaces turns "OK DM_abc_1" into "DM_abc_1".
			mkey = mkey.substring(2, mkey.length());
			mkey = mkey.replace(" ","");
			mkey = mkey.replace("\r\n","");
			
			scode = scode.replace("\r\n","");
			scode = scode.replace("scode=","");
			
			midx = midx.replace("\r\n","");
			midx = midx.replace("midx=","");
			
			m_messagedb.open();
			m_messagedb.update_send(mkey, midx, scode, "");
			m_messagedb.close();			
						
			broadcastResultSendDirectMessage( mkey );
		}
		else if( line.length == 2 )
		{
			mkey = line[0]; 			// [OK DM_..._... ]
			String scode = line[1]; 	// [scode=AabbTs==];
			
			mkey = mkey.substring(2, mkey.length());
			mkey = mkey.replace(" ","");
			mkey = mkey.replace("\r\n","");
			
			scode = scode.replace("\r\n","");
			scode = scode.replace("scode=","");
			
			m_messagedb.open();
			m_messagedb.update_send(mkey, "", scode, "");
			m_messagedb.close();			
			
			broadcastResultSendDirectMessage( mkey );
		}
		
		try{
			// For "DM_abc_1" the tid is "abc". With any other line count mkey stays "", no "_" is
			// found, and nothing is touched.
			String tid = mkey.replace("DM_", "");
			
			int n = tid.indexOf("_");
			if( n != -1 ){
				tid = tid.substring(0, n);
				m_frienddb.open();
				m_frienddb.chat( tid );
				m_frienddb.close();
			}
		}
		catch( NullPointerException e ){
			
		}
	}
	
	public void updateMessageStatusERR( String data )
	{
		String[] line = data.split("\r\n");
		String mkey = "";
		
		// Drops the "ERR" prefix to get the message key. The reason comes from the first keyword
		// found in the listed order, and it stays empty when none matches.
		if( line.length > 1 )
		{
			mkey = line[0]; // [ERR DM_..._... ]
			
			mkey = mkey.substring(3, mkey.length());
			mkey = mkey.replace(" ", "");
			mkey = mkey.replace("\r\n", "");
			
			String reason = "";
			
			if( data.indexOf("TIDNOTFOUND") != -1 )
			{
				reason = getString(R.string.directtalk_error_tidnotfound);
			}
			else if( data.indexOf("NOTFRIEND") != -1 )
			{
				reason = getString(R.string.directtalk_error_notfriend);
			}
			else if( data.indexOf("DELIVERY") != -1 )
			{
				reason = getString(R.string.directtalk_error_delivery);
			}
			else if( data.indexOf("TIDNOTONLINE") != -1 )
			{
				reason = getString(R.string.directtalk_error_tidnotonline);
			}
						
			m_messagedb.open();
			m_messagedb.update_send(mkey, "", "", reason);
			m_messagedb.close();			
			
			broadcastResultSendDirectMessage( mkey );
		}
	}
	/**
	 * The null check makes it acquire only once. stopWifiLock releases it once and nulls it, which
	 * keeps the reference count balanced.
	 */
	public void startWifiLock(){
		if( m_wifiLock == null ){
			WifiManager manager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			m_wifiLock = manager.createWifiLock("wifilock");
			m_wifiLock.setReferenceCounted(true);
			m_wifiLock.acquire();  
		}
	}
	public void stopWifiLock(){
		if( m_wifiLock != null ){
			m_wifiLock.release();
			m_wifiLock = null;
		}
	}
	public void startWakeLock(){
		if( m_wakeLock == null ){
			PowerManager manager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running with the screen off until onDestroy calls
			// stopWakeLock.
			m_wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelock");
			m_wakeLock.acquire();
		}
	}
	public void stopWakeLock(){
		if( m_wakeLock != null ){
			m_wakeLock.release();
			m_wakeLock = null;
		}
	}
}
