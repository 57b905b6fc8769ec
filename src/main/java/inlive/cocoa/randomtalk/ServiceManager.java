/*
 * Wraps the bound IRandomTalkService so activities can send it text commands. bindService stores
 * an optional callback and starts an asynchronous bind. onServiceConnected then fills m_service,
 * registers the callback and calls onReady. Each command method checks m_service, builds a
 * pipe-separated "command|key=value" string, passes it to i_send with m_id, and returns -1 when
 * unbound or when the remote call fails. Chat sends and typing notifications share m_bInputNoti
 * and m_lastChatTime, which throttle how often a typing notice goes out.
 */
package inlive.cocoa.randomtalk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Date;

import org.apache.commons.codec.binary.Base64;

public class ServiceManager{
	
	/**
	 * Null until onServiceConnected delivers the binder, and null again after
	 * onServiceDisconnected; a command made before the connection arrives does nothing and returns
	 * its default.
	 */
	private IRandomTalkService m_service = null;
	private Context m_context = null;
	/**
	 * Registered with the service on connect and unregistered in unbindService; when null,
	 * connecting registers nothing and onReady is never called.
	 */
	private IRandomTalkServiceCallback m_callback = null;
	/**
	 * Second argument of every i_send call here except send_gps, which passes the fixed value 10.
	 */
	private int m_id = 0;
	private long m_lastChatTime = 0 ;
	/**
	 * False right after any chat send, so the next keystroke sends a typing notice at once; set
	 * true once a notice has gone out.
	 */
	private boolean m_bInputNoti = false ;
	private BBUtil m_util;
	
	public ServiceManager(Context context, int id){
		m_context = context;
		m_id = id;
		m_util = new BBUtil();
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			m_service = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			m_service = IRandomTalkService.Stub.asInterface(service);

			try {
				if (m_callback != null) {
					m_service.registerCallback(m_callback);
					// Reached only if registerCallback returned normally; a RemoteException from
					// registration skips onReady.
					m_callback.onReady();
				}
			} catch (RemoteException e) {

			}			

		}
	};
	
	public boolean bindService(){
		return bindService(null);
	}
	
	public boolean bindService(IRandomTalkServiceCallback callback) {
		
		m_callback = callback;
		
		// Binds through the application context with an Intent named by the interface's full class
		// name; BIND_AUTO_CREATE starts the service if needed. The boolean only reports whether
		// the bind was accepted, since m_service is set later.
		return m_context.getApplicationContext().bindService(
				new Intent(IRandomTalkService.class.getName()),
				serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
    public void unbindService() {
		// The callback is removed before unbinding, while the proxy can still reach the service.
		if (m_service != null) {
			try {
				if (m_callback != null) {
					m_service.unregisterCallback(m_callback);
				}
			} catch (RemoteException e) {
			}
		}

		try {
			// Android throws IllegalArgumentException when unbinding a connection that is not
			// bound; swallowing it lets this run after a failed or repeated bind.
			m_context.getApplicationContext().unbindService(serviceConnection);
		}  catch (Exception e) {

		}

	}
    
    public boolean isConnect() {

		boolean rc = false;

		try {
			// Returns false both when unbound and on RemoteException, so callers cannot tell these
			// apart from a real false.
			if (m_service != null)
				rc = m_service.i_isconnect();
		} catch (RemoteException e) {

		}

		return rc;

	}

	public boolean isLogin() {

		boolean rc = false;

		try {
			if (m_service != null)
				rc = m_service.i_islogin();
		} catch (RemoteException e) {

		}

		return rc;

	}
	
    public void reconnect() {

		try {
			if (m_service != null)
				m_service.i_reconnect();
		} catch (RemoteException e) {

		}

		return;

	}
	
    
    public void start() {

		try {
			if (m_service != null)
				m_service.i_start();
		} catch (RemoteException e) {

		}

		return;

	}
    
    public void c2dm_registration() {

		try {
			if (m_service != null)
				m_service.i_c2dm_registration();
		} catch (RemoteException e) {

		}

		return;

	}
    
    public void c2dm_unregistration() {

		try {
			if (m_service != null)
				m_service.i_c2dm_unregistration();
		} catch (RemoteException e) {

		}

		return;

	}
    
    public int getusercount() {

		int rc = -1;

		try {
			if (m_service != null)
				rc = m_service.i_send("getrtalkusercount|mkey=GETUSERCOUNT",m_id);
		} catch (RemoteException e) {

		}

		return rc;

	}
    
    public void send_keyinput() {

		try {
			if (m_service != null)
			{
				// A notice goes out on the first keystroke after a chat send, and afterwards only
				// once m_util.checkAfterSec(m_lastChatTime) exceeds 5. m_lastChatTime is then
				// reset, so notices are spaced out during continuous typing.
				if ( m_bInputNoti == false || m_util.checkAfterSec(m_lastChatTime) > 5 ){
					m_bInputNoti = true ;
					Date date = new Date();
					m_lastChatTime = date.getTime();
					m_service.i_send("randomtalknotify|type=info|note=written", m_id);
					Log.d("RANDOM TALK" , "randomtalknotify|type=info|note=written");
				}
					
			}
				
		} catch (RemoteException e) {

		}

		return;

	}
    
    /**
     * Shares the same throttle state as the random-chat variant, so typing in either chat resets
     * the other's timer.
     */
    public void send_keyinput(String tid ) {

		try {
			if (m_service != null)
			{
				if ( m_bInputNoti == false || m_util.checkAfterSec(m_lastChatTime) > 5 ){
					m_bInputNoti = true ;
					Date date = new Date();
					m_lastChatTime = date.getTime();
					m_service.i_send("directtalknotify|tid=" + tid + "|type=info|note=written", m_id);
					Log.d("RANDOM TALK" , "directtalknotify|tid=" + tid + "|type=info|note=written");
				}
					
			}
				
		} catch (RemoteException e) {

		}

		return;

	}
    
    public int join(String gender,boolean useworldchat) {

		int rc = -1;

		try {
			// The only difference between the branches is the world=1 field, added when
			// useworldchat is true.
			if (m_service != null)
				rc = useworldchat?m_service.i_send("randomtalkjoin|mkey=RTALKJOIN|world=1|gender=" + gender, m_id)
						:m_service.i_send("randomtalkjoin|mkey=RTALKJOIN|gender=" + gender, m_id);
		} catch (RemoteException e) {

		}

		return rc;

	}
    
    public int quit() {

		int rc = -1;

		try {
			if (m_service != null)
				rc = m_service.i_send("randomtalkdetach|mkey=RTALKPART",m_id);
		} catch (RemoteException e) {

		}

		return rc;

	}
    
    public int send_gps(double lat , double lng) {

		int rc = -1;

		try {
			if (m_service != null){
				
				// A zero latitude or longitude is treated as no fix: nothing is sent and 1 is
				// returned instead of -1.
				if ( lat != 0 && lng != 0 )
					rc = m_service.i_send("updatelocation|latitude="+lat +"|longitude="+lng,  10);
				else
					rc = 1 ;
			}
		} catch (RemoteException e) {

		}

		return rc;

	}
    
    public int send_random_chat(String msg) {

		int rc = -1;

		try {
			if (m_service != null){
				// The message is Base64-encoded from platform-default-charset bytes, which keeps
				// its characters out of the pipe-delimited command. A null msg throws
				// NullPointerException, which is not caught here.
				String note = new String(Base64.encodeBase64(msg.getBytes()));
				// Clears the typing flag and restarts the timer, so the next keystroke sends a
				// fresh notice.
				m_bInputNoti = false ;
				Date date = new Date();
				m_lastChatTime = date.getTime();
				rc = m_service.i_send("randomtalknotify|note="+note+"|type=rnote",m_id);
			}
		} catch (RemoteException e) {

		}

		return rc;

	}
    
    public int send_random_chat_image(String url,String thmurl) {

		int rc = -1;

		try {
			if (m_service != null){
				m_bInputNoti = false ;
				Date date = new Date();
				m_lastChatTime = date.getTime();
				// Unlike chat text, url and thmurl are inserted without encoding.
				rc = m_service.i_send("randomtalknotify|type=rimage|url="+url + "|thmurl="+thmurl,m_id);
			}
		} catch (RemoteException e) {

		} 

		return rc;

	}
    
    public int send_random_chat_gps(String lat,String lng) {

		int rc = -1;

		try {
			if (m_service != null){
				m_bInputNoti = false ;
				Date date = new Date();
				m_lastChatTime = date.getTime();
				rc = m_service.i_send("randomtalknotify|type=gps|latitude="+lat + "|longitude="+lng,m_id);
			}
		} catch (RemoteException e) {

		}

		return rc;

	}
    
    public int send_message(String tid, String mkey , String msg) {

		int rc = -1;

		try {
			if (m_service != null){
				// Same encoding and throttle reset as send_random_chat, with mkey and tid added
				// for a direct conversation.
				String note = new String(Base64.encodeBase64(msg.getBytes()));
				m_bInputNoti = false ;
				Date date = new Date();
				m_lastChatTime = date.getTime();
				rc = m_service.i_send("directtalknotify|mkey=" +mkey + "|tid=" + tid + "|note="+note+"|type=note",m_id);
			}
		} catch (RemoteException e) {

		}

		return rc;

	}
    
    public int send_message_image(String tid, String mkey ,String url , String thmurl) {

		int rc = -1;

		try {
			if (m_service != null){
				m_bInputNoti = false ;
				Date date = new Date();
				m_lastChatTime = date.getTime();
				rc = m_service.i_send("directtalknotify|mkey=" +mkey + "|tid=" + tid + "|type=image|url="+url+"|thmurl="+thmurl,m_id);
			}
		} catch (RemoteException e) {

		}

		return rc;

	}
    
    public int send_message_gps(String tid, String mkey ,String lat,String lng) {

		int rc = -1;

		try {
			if (m_service != null){
				m_bInputNoti = false ;
				Date date = new Date();
				m_lastChatTime = date.getTime();
				rc = m_service.i_send("directtalknotify|mkey=" +mkey + "|tid=" + tid + "|type=gps|latitude="+lat + "|longitude="+lng,m_id);
			}
		} catch (RemoteException e) {

		}

		return rc;

	}
    
    public int request_addfriend(String tid) {
    	
		int rc = -1;

		try {
			if (m_service != null){
				rc = m_service.i_send("friendrequest|mkey=FRIENDREQUEST|tid=" + tid, m_id);
			}
		} catch (RemoteException e) {

		}

		return rc;

	}
    
    public int response_addfriend(String tid , String allow) {
    	int rc = -1;

		try {
			if (m_service != null){
				rc = m_service.i_send("friendresponse|mkey=FRIENDRESPONSE|tid=" + tid + "|allow=" + allow, m_id);
			}
		} catch (RemoteException e) {

		}

		return rc;

	}
    
    public int change_friendalias(String tid , String alias) {
    	int rc = -1;

		try {
			if (m_service != null){
				// Only the alias is Base64-encoded; tid is inserted as given.
				String change = new String(Base64.encodeBase64(alias.getBytes()));
				rc = m_service.i_send("friendalias|mkey=FRIENDALIAS|tid=" + tid + "|alias=" + change, m_id);
			}
		} catch (RemoteException e) {

		}

		return rc;

	}
    
    public int remove_friend(String tid ) {
    	int rc = -1;

		try {
			if (m_service != null){
				rc = m_service.i_send("friendremove|mkey=FRIENDREMOVE|tid=" + tid , m_id);
			}
		} catch (RemoteException e) {

		}

		return rc;

	}
    
    public int friendlist( ) {

		int rc = -1;

		try {
			if (m_service != null){
				rc = m_service.i_send("friendlist|mkey=FRIENDLIST", m_id);
			}
		} catch (RemoteException e) {

		}

		return rc;

	}
    
    public int getprofile(String tid , String mkey) {

		int rc = -1;

		try {
			if (m_service != null ){
				// An empty tid returns -1 without sending; a null tid throws NullPointerException,
				// which escapes this method.
				if ( !tid.equals("") )
					rc = m_service.i_send("getprofile|mkey=" + mkey + "|tid=" + tid, m_id);
			}
		} catch (RemoteException e) {

		}

		return rc;

	}
    
    public int police(String tid) {

		int rc = -1;

		try {
			if (m_service != null){
				// Same empty and null tid behaviour as getprofile.
				if ( !tid.equals("") )
					rc = m_service.i_send("reportillegal|mkey=POLICE|suspect=" +tid , m_id);
			}
		} catch (RemoteException e) {

		}

		return rc;

	}
    
    public void playSound(int effect) {
    	try {
			if (m_service != null)
				m_service.i_playSound(effect);
		} catch (RemoteException e) {

		}
    	
    	return;
	}
    
    public int update_profile(String nick , String age , String introduction , String pictime) {
    	int rc = -1;
    	try {
			if (m_service != null){
				// Fields are appended only when non-empty; nick and introduction are
				// Base64-encoded. For example, nick "Kim" and pictime "123" with the other fields
				// empty give "updateprofile|mkey=UPDATEPROFILE|nick=S2lt|idphoto_utime=123". A
				// null argument throws NullPointerException.
				String cmd = "updateprofile|mkey=UPDATEPROFILE";
				if ( !nick.equals(""))
					cmd += "|nick="+this.encode_base64(nick);
				if ( !age.equals(""))
					cmd += "|age="+age;
				if ( !introduction.equals(""))
					cmd += "|introduction="+this.encode_base64(introduction);
				if ( !pictime.equals(""))
					cmd += "|idphoto_utime="+pictime;
				rc = m_service.i_send(cmd,m_id);				
			}
		} catch (RemoteException e) {

		}
    	
    	return rc;
    }
    
    public String encode_base64(String en)
    {
    	// Encodes the default-charset bytes, so the result contains only Base64 ASCII characters.
    	return new String(Base64.encodeBase64(en.getBytes()));
    	
    }
}
