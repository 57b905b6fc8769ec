/*
 * Hosts the app's three-tab main screen and ties it to the background chat service. onCreate
 * prepares storage folders and registers the device when no user id is stored. It then deletes
 * unread messages whose senders are missing from the friend list, binds the service through
 * ServiceManager with filter 820, and builds the tabs. The service calls back through m_callback,
 * possibly off the main thread, and every screen change is handed to m_handler. Password locking
 * spans the lifecycle: onStop marks the password as needed, onStart opens PasswordCheck, and
 * onActivityResult finishes the activity unless that returns RESULT_OK.
 */
package inlive.cocoa.randomtalk;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class RandomTalkMain extends TabActivity {
	
	/**
	 * Request code for PasswordCheck, matched in onActivityResult.
	 */
	private final int PASSWORD_INPUT = 5;
	/**
	 * Filter id given to ServiceManager; receiveMessage accepts only sender 0 or this value.
	 */
	private final int MESSAGE_FILTER = 820;
	/**
	 * Handler message code used by receiveDirectMessage to refresh the unread badge.
	 */
	private final int MESSAGE_CHAT   = 6;
	
	private TabHost m_tabHost;
	private TabHost.TabSpec m_tabspec1; 
	private Context m_context;
	private RandomTalkConfig m_config;
	private FriendDBAdapter m_frienddb;
	private MessageDBAdapter m_messagedb;
	private HTTPGET m_http;
	private BBUtil m_util;
	
	private ServiceManager m_service;
	
	private TextView m_msgcnt;
	private TextView m_notice_new;
	
	/**
	 * Prevents stacked alerts. It is set before posting, so a second error arriving before the
	 * first dialog shows is dropped. Only the OK button of a non-final dialog clears it.
	 */
	private boolean m_showDialog = false;
	
	private IRandomTalkServiceCallback m_callback = new IRandomTalkServiceCallback.Stub()
    {
    	@Override
    	public void onReady() {
    		// The service is started only once binding reports ready, not in onCreate.
    		m_service.start();
    	}

		@Override
		public void resultSendDirectMessage(String mkey) throws RemoteException {
		}
		
		@Override
		public void receiveMessage(int sender, String str) throws RemoteException {
			// Messages tagged for other listeners are ignored; only sender 0 and MESSAGE_FILTER
			// pass.
			if (sender!=0&&sender!=MESSAGE_FILTER) return;
			
			// The CONNECT_* notices are accepted without action, which also keeps them out of the
			// later branches.
			if (str.equals("CONNECT_START")) {
				
			} else if (str.equals("CONNECT_OK")) {
				
			} else if (str.equals("CONNECT_END")) {
				
			} else if (str.equals("NOTICE_NEW")) {
				m_handler.post(new Runnable() {
	                public void run() {
	                	showNoticeNewIcon();
	                }
	            });
				
			} else if (str.equals("SERVERLIST_ERR")) {
				final String msg = getString(R.string.serverlist_error);
				if (m_showDialog==false) {
					m_showDialog = true;
	                m_handler.post(new Runnable() {
	                    public void run() {
	                        showDialog(msg, false);
	                    }
	                });
				}
				
			} else if (m_util.isEquals(str, 0, 8, "ERR AUTH")) {
				String err = str;
				try {
					// Keeps the text after the 8-character prefix, flattening line breaks: "ERR
					// AUTH bad\r\nx" becomes " bad&x".
					err = str.substring(8);
					err = err.replace("\r", "");
					err = err.replace("\n", "&");
				} catch (Exception e) {}
				
				String errmsg = "";
				// A bare "ERR AUTH" leaves an empty detail, so only the generic login-failed text
				// is shown.
				if (!err.equals("")) {
					errmsg = getString(R.string.loginfailed) + err;	
					
				} else {
					errmsg = getString(R.string.loginfailed);
				}
				
				final String msg = errmsg;
				
				if (m_showDialog==false) {
					m_showDialog = true;
	                m_handler.post(new Runnable() {
	                    public void run() {
	                        showDialog(msg, false);
	                    }
	                });
				}
				
			} else if (str.equals("BADUSER AUTH")) {
				// This dialog passes end=true, so its OK button closes the activity.
				final String msg = getString(R.string.youbaduser);
				
				if (m_showDialog==false) {
					m_showDialog = true;
	                m_handler.post(new Runnable() {
	                    public void run() {
	                        showDialog(msg, true);
	                    }
	                });
				}
			}
			return;
		}

		@Override
		public void receiveDirectMessage(String str) throws RemoteException {
			// Only the notification is forwarded; handleMessage does not read the text placed in
			// obj.
			Message message = m_handler.obtainMessage(MESSAGE_CHAT, 0, 0);
    		message.obj = str;
    		m_handler.sendMessage(message);
    	}
    };
    
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) 
        {
        	switch (msg.what) {
            case MESSAGE_CHAT:
            	// The badge is recounted only while the NEWMESSAGE preference is true. Clearing
            	// the flag first means later chat notifications skip the database count until the
            	// flag is set again.
            	if (m_config.getNewMessage()) {
            		m_config.setNewMessage(false);
            		showMessageCount();
            	}
            	break;
            	
            default:
                super.handleMessage(msg);
            }
        }    
    };
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Runs before any other setup; the boolean result is not used.
        this.makeFolder();
        
        m_context = this;
        m_config = new RandomTalkConfig(this);
        m_http = new HTTPGET(this);
        m_util = new BBUtil();
        
        m_frienddb = new FriendDBAdapter(this);
        m_messagedb = new MessageDBAdapter(this);
        
        m_service = new ServiceManager(this, MESSAGE_FILTER);
        
        // An empty stored id means no registration has succeeded yet; register() runs here,
        // synchronously, and may store the id.
        if (m_config.getUserid().equals("")) {
        	register();
        }
        
        m_frienddb.open();
        m_frienddb.close();
        
        m_messagedb.open();
        m_messagedb.close();
        
        ArrayList<String> alTid = new ArrayList<String>();
        
        // Both databases stay open for the pass because each unread row is checked against the
        // friend table.
        m_frienddb.open();
        m_messagedb.open();
        try {
        	// Remove unread messages whose sender is no longer in the friend list
        	Cursor cursor = m_messagedb.select_noread();
        	if (cursor!=null) {
        		cursor.moveToFirst();
        		while (!cursor.isAfterLast()) {
        			String tid = cursor.getString(MessageDBAdapter.F_FRIEND);
            		
        			Cursor cursor_friend = m_frienddb.select(tid);
        			// A null friend cursor falls through, so that sender is treated like one with
        			// no friend row.
        			if (cursor_friend!=null) {
        				cursor_friend.moveToFirst();
                		if (cursor_friend.isAfterLast()) {
                			cursor_friend.close();
                			
                		} else {
                			cursor_friend.close();
                			cursor.moveToNext();
                			continue;
                		}
        			}
        			
        			// Deletions wait until the cursor is closed, so the rows being iterated are
        			// not changed underneath it.
        			alTid.add(tid);
        			cursor.moveToNext();
        		}
        		cursor.close();
        	}
        	
        	for (int i=0; i<alTid.size(); i++) {
        		String tid = alTid.get(i);
        		m_messagedb.delete(tid);
        	}
        	
        } catch (Exception e) {}
        // Also reached after any exception in the pass, which is swallowed, so both databases are
        // closed either way.
        m_messagedb.close();
        m_frienddb.close();
        
        // A failed bind finishes the activity, but the rest of onCreate still runs and builds the
        // tabs.
        if (m_service.bindService(m_callback)==false) {
        	finish();
        }
        
        // The tabs are added on every creation, a recreation from saved state included.
        {
        	m_tabHost = getTabHost();
        	
        	LayoutInflater inflater = LayoutInflater.from(this);
        	View view0 = inflater.inflate(R.layout.tabs_layout, null);
        	
    		TextView tv0 = (TextView) view0.findViewById(R.id.tabsText);
    		tv0.setText(this.getResources().getString(R.string.tab1));
    		
    		ImageView iv0 = (ImageView) view0.findViewById(R.id.tabsIcon);
    		iv0.setImageResource(R.drawable.tab1);
        	
    		m_tabHost.addTab(m_tabHost.newTabSpec("tab1").setIndicator(view0).setContent(new Intent(this, Chat.class)));
    		
        	View view1 = inflater.inflate(R.layout.tabs_layout_msg, null);
        	
    		TextView tv1 = (TextView) view1.findViewById(R.id.tabsText);
    		// Kept so showMessageCount can update the friends-tab badge later.
    		m_msgcnt = (TextView) view1.findViewById(R.id.msgcnt);
    		tv1.setText(this.getResources().getString(R.string.tab2));
    		
    		ImageView iv1 = (ImageView) view1.findViewById(R.id.tabsIcon);
    		iv1.setImageResource(R.drawable.tab2);
    		
    		// Hidden until showMessageCount below finds unread rows.
    		m_msgcnt.setVisibility(View.GONE);
        	
    		m_tabHost.addTab(m_tabHost.newTabSpec("tab2").setIndicator(view1).setContent(new Intent(this, MyFriend.class)));
    		
    		showMessageCount();
    		
        	View view2 = inflater.inflate(R.layout.tabs_layout_msg, null);
        	
    		TextView tv2 = (TextView) view2.findViewById(R.id.tabsText);
    		tv2.setText(this.getResources().getString(R.string.tab3));
    		
    		m_notice_new = (TextView) view2.findViewById(R.id.msgcnt);
    		// The settings tab reuses the badge layout to show a fixed "N" only while NOTICENEW is
    		// true; onResume and the NOTICE_NEW callback refresh it.
    		m_notice_new.setText("N");
    		if (m_config.getNoticeNew()==false) m_notice_new.setVisibility(View.GONE);
    		
    		ImageView iv2 = (ImageView) view2.findViewById(R.id.tabsIcon);
    		iv2.setImageResource(R.drawable.tab3);
        	
    		m_tabHost.addTab(m_tabHost.newTabSpec("tab3").setIndicator(view2).setContent(new Intent(this, Setting.class)));
    		
    		m_tabHost.setCurrentTab(0);
        }
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	// The stored top-window name is reset to empty each time this screen starts.
    	m_config.setTopWindow("");
    	// True after onStop re-locked the app, or on the first launch in a process with a password
    	// set; the result arrives in onActivityResult.
    	if (m_config.getNeedPassword()==true) {
    		Intent intent_auth = new Intent(this, PasswordCheck.class);
    		startActivityForResult(intent_auth, PASSWORD_INPUT);
    	}
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	
    	if (m_config.isUsePassword()==true) {
    		// While background mode is set, leaving the screen does not lock it again.
    		if (m_config.isBackgroundMode()==false) {
    			m_config.saveNeedPassword(true);
    		}
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        
        showMessageCount();
        
        showNoticeNewIcon();
    }
    
    @Override
    public void onDestroy() {
    	// Null selects the app's cache directory.
    	this.clearApplicationCache(null);
    	this.clearCacheImage();
    	
    	m_frienddb.close();
    	m_messagedb.close();
    	
    	// The service is told to quit before unbinding.
    	m_service.quit();
    	m_service.unbindService();
    	
    	super.onDestroy();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case PASSWORD_INPUT:
			// Any result but RESULT_OK, cancelling included, closes the main screen, so the tabs
			// cannot be used without the password.
			if (resultCode != RESULT_OK) {
				finish();
			}
			break;
		}
	}
    
    public boolean makeFolder() {
		boolean isSuccess = true;
		// Both folders sit on shared external storage; the temp folder is also emptied by
		// clearCacheImage on destroy.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/randomtalk";
		String temp = Environment.getExternalStorageDirectory().getAbsolutePath() + "/randomtalk/temp";
		
		File rtpath = new File(path);
		if (!rtpath.exists()) {
			if (rtpath.mkdirs() == false) isSuccess = false;
		}
		
		File temppath = new File(temp);
		// temp is tried only if the parent exists or was created; false means at least one folder
		// is missing.
		if (isSuccess && !temppath.exists()) {
			if (temppath.mkdirs() == false) isSuccess = false;
		}
		
		return isSuccess;
    }
    
    private boolean register () {
    	TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		String udid = manager.getDeviceId();
		
		String phone = m_config.getPhoneFullNumber();
		String query;
		// The query is "udid=<device id>", with "&phone=<full number>" appended when one is
		// stored.
		if (phone.equals("")) query = "udid=" + udid;
		else query = "udid=" + udid + "&phone=" + phone;
		
		String result = m_http.Send(getString(R.string.url_register_user), query);
		// An empty response counts as failure and leaves the user id unset, so the next onCreate
		// tries again.
		if (result.length()==0) {
			return false;
			
		} else {
			// On an OK reply the id comes from the row parsed by ResultString; an empty id still
			// returns true without saving anything.
			if (result.substring(0,2).equals("OK")) {
				ResultMap row = new ResultString(result).Get(2);
				if (row!=null) {
					String userid = row.Get("id");
					
					if (!userid.equals("")) {
						m_config.saveUserid(userid);
					}
					return true;
					
				} else {
					return false;
				}
				
			} else {
				// Already-registered reply: the id sits between "error=REGSTERED_" and the next
				// "|", e.g. "error=REGSTERED_123|x" yields "123".
				if (result.indexOf("error=REGSTERED")!=-1) {
					String userid = "";
					String temp = "error=REGSTERED_";
					
					int n1 = result.indexOf(temp);
					int n2 = result.indexOf("|", n1+1);
					userid = result.substring(n1+temp.length(), n2);
					
					if (!userid.equals("")) {
						m_config.saveUserid(userid);
						return true;
						
					} else {
						String err = result;
						try {
							err = result.replace("\r", "");
							err = err.replace("\n", "&");
						} catch (Exception e) {}
						
						// The raw reply is shown with line breaks turned into "&" after the
						// registration-failed text.
						final String msg = getString(R.string.regfailed) + err;
						if (m_showDialog==false) {
							m_showDialog = true;
			                m_handler.post(new Runnable() {
			                    public void run() {
			                        showDialog(msg, false);
			                    }
			                });
						}
						return false;
					}
					
				} else {
					// Any other reply records registration step "1" and returns false without an
					// id.
					m_config.saveRegistStep("1");
				}
			}
			return false;
		}
    }
    
    /**
     * Recursively deletes the files below dir. Directories are emptied but kept. A null listFiles
     * result or a failed delete ends in the empty catch.
     */
    private void clearApplicationCache(File dir){
    	if(dir==null) dir = this.getCacheDir();
    	if(dir==null) return;
   
    	File[] children = dir.listFiles();
    	try{
    		for(int i=0;i<children.length;i++){
    			if(children[i].isDirectory()) clearApplicationCache(children[i]);
    			else children[i].delete();
    		}
    	}catch(Exception e){}
    }
    
    /**
     * Empties the external randomtalk/temp folder, handing subfolders to clearApplicationCache; a
     * missing folder returns at once.
     */
    private void clearCacheImage() {
    	String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/randomtalk/temp";
    	File dir = new File(path);
    	if (!dir.exists()) return;
    	
    	File[] children = dir.listFiles();
    	try{
    		for(int i=0;i<children.length;i++){
    			if(children[i].isDirectory()) clearApplicationCache(children[i]);
    			else children[i].delete();
    		}
    	}catch(Exception e){}
    }
    
    /**
     * Counts unread rows: 3 shows "3" on the friends tab, 0 hides the badge. Any failure leaves
     * the badge as it was.
     */
    private void showMessageCount() {
    	try {
    		m_messagedb.open();
    		int cnt = m_messagedb.count_noread();
    		m_messagedb.close();
    		
    		if (cnt>0) {
    			m_msgcnt.setText(""+cnt);
    			m_msgcnt.setVisibility(View.VISIBLE);
    			
    		} else {
    			m_msgcnt.setVisibility(View.GONE);
    		}
    	} catch (Exception e) {}
    }
    
    /**
     * Mirrors the NOTICENEW preference onto the settings-tab badge; the catch covers a call before
     * the badge view exists.
     */
    private void showNoticeNewIcon() {
    	try {
    		if (m_config.getNoticeNew()) {
    			m_notice_new.setVisibility(View.VISIBLE);
    		} else {
    			m_notice_new.setVisibility(View.GONE);
    		}
    	} catch (Exception e) {}
    }
    
    private void showDialog(String str, final boolean end) 
    {
		// Stays true while the dialog is up; only the OK button below clears it, and only when end
		// is false.
		m_showDialog = true;
    	
		// Not cancelable, so OK is the only way to dismiss it and run the end handling.
		new AlertDialog.Builder(this)
			.setTitle(R.string.title_alert)
			.setMessage(str)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (end) {
						finish();
					} else {
						m_showDialog = false;
					}
				}})
			.show();
	}
}
