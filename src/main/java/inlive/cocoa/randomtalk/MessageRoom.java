/*
 * Shows a one-to-one message room with the friend whose id arrives in the "tid" intent extra.
 * onCreate loads that friend from the friend database, binds to the background service through
 * ServiceManager, and fills the list through getList. getList rebuilds m_alList from the message
 * database, adds day separator rows, marks unread rows as read and trims old history. Text, image
 * and location messages go to the service first; they are stored locally only when the service
 * returns 1, and then the list is rebuilt. Service callbacks and downloader or uploader events
 * reach the UI thread as messages to m_handler. A shared config records the top window, the
 * external-app mode and whether a password check is due when the user returns.
 */
package inlive.cocoa.randomtalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessageRoom extends Activity implements OnClickListener, OnKeyListener {
	private RandomTalkConfig m_config;
	private Context m_context;
	private DrawableManager m_draw;
	private ServiceManager m_service;
	private ImageUploader m_uploader;
	private FriendDBAdapter m_frienddb;
	private MessageDBAdapter m_messagedb;
	private HTTPGET m_http;
	private BBUtil m_util ; 
	/**
	 * The codes from here to SHOW_LIST are Handler "what" values that m_handler.handleMessage
	 * switches on. The uploader and drawable manager receive m_handler in onCreate, which is how
	 * IMAGE_UPLOADED and IMAGE_DOWNLOAD_END can arrive.
	 */
	private final int IMAGE_DOWNLOAD_END = 1010;
	private final int IMAGE_UPLOADED = 500;
	private final int MESSAGE_FILTER = 220;
	private final int MESSAGE_CHAT = 5;
	private final int MESSAGE_DIRECT = 6;
	private final int SHOW_LIST = 7;
	/**
	 * The most message rows getList keeps. Separator rows are not counted; the trimming is traced
	 * in getList.
	 */
	private final int MAX_LINE = 50;
	/**
	 * Request codes for startActivityForResult, read back in onActivityResult. They share numbers
	 * with the Handler codes above, but the two sets are never compared with each other.
	 */
	private final int PASSWORD_INPUT = 5;
	private final int CAMERA_RESULT = 6;
	private final int IMAGE_SELECT = 7;
	private final int IMAGEVIEWER_CLOSE = 8;
	/**
	 * Item ids for the context menu on the "more" button, built in onCreateContextMenu and handled
	 * in onContextItemSelected.
	 */
	private final int MENU_IMAGENEW = 10;
	private final int MENU_IMAGEOPEN = 11;
	private final int MENU_GPSSEND = 12;
	private String m_gender = "MALE";
	private String m_tgender = "";
	/**
	 * m_tid, m_talias and m_tgender are copied from the friend row in onCreate and stay fixed for
	 * the life of the room.
	 */
	private String m_tid = "";
	private String m_talias = "";
	/**
	 * Prefix "DM_" + tid + "_". Each outgoing message key is this prefix plus a 14-digit time
	 * stamp. An incoming MESSAGE_CHAT text that contains the prefix is handled as a send result.
	 */
	private String m_mkey = "";
	/**
	 * Set just before the camera is launched and read again in onActivityResult for CAMERA_RESULT,
	 * so it must survive while the camera app is on top.
	 */
	public Uri m_photoUri;
	/**
	 * Backing list of the adapter. Rows whose m_userid is "ADMIN" are centered notices, such as
	 * date separators and error messages, rather than messages. Every change is followed by
	 * notifyDataSetChanged.
	 */
	public ArrayList<ChatBody> m_alList = new ArrayList<ChatBody>();
	private ChatBodyAdapter m_aaList = new ChatBodyAdapter();
	
	private EditText m_input;
	private ListView m_screen;
	private TextView m_title;
	private Button m_more;
	/**
	 * Partner picture cache filled lazily in getView. m_bnoimage records that the cached file was
	 * missing or too small, so the gender icon is used instead.
	 */
	public Drawable m_tdraw = null;
	public boolean m_bnoimage = false;
	/**
	 * Own profile picture decoded once in onCreate. It stays null if the file is missing or
	 * decoding fails, and getView then falls back to the gender icon.
	 */
	public Bitmap m_myimage = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requestWindowFeature has to run before setContentView. The custom title layout can
            // only be set after the content view.
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
            setContentView(R.layout.chatroom);
            
            getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.messageroom_title);
            // The volume keys adjust the music stream while this room is shown.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
			Intent intent = getIntent();
			String tid = intent.getStringExtra("tid");
			
			m_context = this;
			m_util = new BBUtil();
			m_frienddb = new FriendDBAdapter(this);
			m_messagedb = new MessageDBAdapter(this);
			m_config = new RandomTalkConfig(this);
			m_uploader = new ImageUploader(this, m_handler);
			m_draw = new DrawableManager(this,m_handler);
			// MESSAGE_FILTER is the sender code that receiveMessage accepts besides 0.
			m_service = new ServiceManager(this,MESSAGE_FILTER);
			m_http = new HTTPGET(this);
			
			m_frienddb.open();
			Cursor c;
			// The friend row must exist; when it does not, the else branch shows a dialog that
			// closes the room.
			c = m_frienddb.select(tid);
			if (c != null && c.moveToFirst()) {
					
					// finish() does not return from onCreate, so the rest of the setup still runs
					// even when binding fails.
					if (m_service.bindService(m_callback) == false) {
						finish();
					}

					// A false result only shows the no-disk toast; the room still opens.
					if (m_draw.saveLocal(true, "randomtalk") == false) {
						 Toast.makeText(this, getString(R.string.nodisk), Toast.LENGTH_SHORT).show();
					}
					m_tid = c.getString(FriendDBAdapter.F_TID);
					m_talias = c.getString(FriendDBAdapter.F_ALIAS);
					m_tgender = c.getString(FriendDBAdapter.F_GENDER);
					m_mkey = "DM_"+m_tid+"_";

					// The cursor and friend database are closed here on the success path. On the
					// not-found path they are closed in the else branch and its dialog.
					c.close();
					m_frienddb.close();
					findViewById(R.id.send).setOnClickListener(this);
					findViewById(R.id.more).setOnClickListener(this);
					
					m_input = (EditText)findViewById(R.id.input);

					m_screen = (ListView)findViewById(R.id.screen);
					m_title = (TextView)findViewById(R.id.screen_title);
					m_more = (Button)findViewById(R.id.more);

					m_title.setText("("+m_talias+")"+getString(R.string.titlebar_messageroom));
					
					m_input.setOnKeyListener(this);
					// Every edit of the input box sends a typing notice to the service for this
					// friend.
					m_input.addTextChangedListener(new TextWatcher() {
					    public void onTextChanged(CharSequence s, int start, int before, int count) { }
					    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
					    public void afterTextChanged(Editable s) {
							m_service.send_keyinput(m_tid);
					    }
					});
					m_input.setText("");
					
					m_screen.setAdapter(m_aaList);
					m_screen.setCacheColorHint(0);
					m_screen.setDivider(null);
					// ALWAYS_SCROLL keeps the newest row in view whenever the adapter reports new
					// data.
					m_screen.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					m_screen.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The position indexes m_alList directly, because getItemId returns
							// the position.
							ChatBody chat = m_alList.get(position);
							if (chat != null) {
								if (chat.m_type.equals("image") ) {
									final String url = chat.m_url;
									final String seq = chat.m_seq;
									// The download runs on its own thread; the viewer is opened
									// on the UI thread.
									new Thread(new Runnable() {
										public void run() {
											boolean remount = false;
											File f = null;
											// remount is true when the picture was not cached
											// before the fetch. Only a newly written file triggers
											// the media-mounted broadcast below.
											if (m_draw.get(url,seq+".JPG") == null) { remount = true; }
											if (m_draw.fetchDrawable(url,seq+".JPG") != null) {
												f = m_draw.getFile(url);
												if (f != null) {
													if (remount == true) {
													    // SDカード状態変化を他のアプリに伝える
													    Intent intentBc = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
													    m_context.sendBroadcast(intentBc);
													}
		
													// External mode stops onStop from requiring the
													// password while the image viewer is on top.
													// onActivityResult clears it for IMAGEVIEWER_CLOSE.
													m_config.saveExternalMode(true);

													String path = f.getPath();
													final Intent intent = new Intent(Intent.ACTION_VIEW);
													Uri uri = Uri.parse("file://" + path);
													intent.setDataAndType(uri, "image/*" );
													// startActivityForResult is posted through m_handler
													// so it runs on the UI thread, not on this download
													// thread.
													m_handler.post(new Runnable() {
														public void run() {
															startActivityForResult(intent,IMAGEVIEWER_CLOSE);
														}
													});
												}
											}
										}
									}).start();
								}
								else if (chat.m_type.equals("gps") ) {
									// Builds a geo URI centered near the user's own stored
									// location at zoom 17, with a query at the message's
									// coordinates. For example, own 10.0,20.0 and message
									// 11.5,21.5 give "geo:10.0,20.0?z=17&q=11.5,21.5".
									String geo = "geo:"+m_config.getLAT()+","+m_config.getLNG()+"?z=17&q="+chat.m_lat+","+chat.m_lng;
									Uri uri = Uri.parse(geo);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(intent);
								}
							}
						}
					});
					// The menu registered here is opened from onClick through showContextMenu, not
					// by a long press.
					registerForContextMenu(m_more);
					
					// The check runs only when a password is enabled and flagged as due. A result
					// other than RESULT_OK closes the room in onActivityResult.
					if (m_config.isUsePassword()) {
						if (m_config.getNeedPassword() == true) {
							Intent intent_auth = new Intent(this,PasswordCheck.class);
							startActivityForResult(intent_auth, PASSWORD_INPUT);
						}
					}
					// The list must be built before the selection is moved to its last row.
					getList();
					m_screen.setSelection(m_alList.size() - 1);
					// Marks this room as the top window. onStop clears the mark, and onRestart
					// sets it again.
					m_config.setTopWindow("MESSAGEROOM");

					// Prefetches the partner thumbnail into the local cache with no target view,
					// so getView can later find the file through getFile.
					String thumbnail = "http://pf.profiles.example/"+m_tid+"-128X128.JPG";
					m_draw.fetchDrawableOnThread(thumbnail, null);
					// Any failure while reading the own picture is ignored, and m_myimage stays
					// null.
					try {
						File file;
						file = new File(m_config.getProfilePic());
						if (file.exists() == true) {
							m_myimage = BitmapFactory.decodeFile(file.getPath());
						}
					}
					catch (Exception e) {	}
			}
			else {
				if (c != null) c.close();
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setTitle(R.string.title_alert).
				setMessage(R.string.notfoundfriend).
				setCancelable(false).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						m_frienddb.close();
						finish();
					}
				}).show();
			}
}
    /**
     * Runs when the user comes back after onStop. onStop set the need-password flag unless an
     * external app such as the camera, gallery or viewer was opened from here.
     */
    public void onRestart(){
    	Log.d("RANDOM TALK","onRestart");
    	super.onRestart();
		m_config.setTopWindow("MESSAGEROOM");
		if (m_config.getNeedPassword() == true) {
			Intent intent_auth = new Intent(this,PasswordCheck.class);
			startActivityForResult(intent_auth, PASSWORD_INPUT);
		}
	}
	public void onStop(){
    	Log.d("RANDOM TALK","onStop");
    	super.onStop();
    	// Clears the top-window mark. The flag is not set while external mode is on, so returning
    	// from the camera or gallery does not ask for the password.
    	m_config.setTopWindow("");
    	if (m_config.isUsePassword()) {
        	if (m_config.isExternalMode() == false) {
        		m_config.saveNeedPassword(true);
        	}
    	}
	}
	public void onDestroy(){
    	Log.d("RANDOM TALK","onDestroy");
		// The flag is cleared on destroy, so a later fresh open of the room asks for the password
		// only when the config says so.
		m_config.saveNeedPassword(false);
		m_service.unbindService();
		super.onDestroy();
	}
	/**
	 * When the config allows it, Enter acts as the send button. Enter both presses and releases
	 * reach this method; the first clears the input, so the second finds it empty and sends
	 * nothing.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean process = false;
		if (v == m_input) {
			 if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
				 if (m_config.getUseEnter() == true) {
						onClick(findViewById(R.id.send));
						process = true;
				 }
			 }
		}
		return process;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK from the password screen closes the room, including when
		// the user backs out.
		if (requestCode == PASSWORD_INPUT) {
			if (resultCode != Activity.RESULT_OK) {
				finish();
			}
		}
		else if (requestCode == IMAGEVIEWER_CLOSE) {
			m_config.saveExternalMode(false);
		}
		else if (requestCode == CAMERA_RESULT) {
			m_config.saveExternalMode(false);
			if (resultCode == Activity.RESULT_OK) {
				try {
			        Cursor c = getContentResolver().query(m_photoUri, null, null, null, null);
                    if ( c != null) {
                    	c.moveToFirst();
                    	{
	                    	if ( ! c.isAfterLast() ){
	                            String strPath = c.getString(1);
								m_uploader.imageUpload(strPath);
	                    	}
                    	}
                    	c.close();
                    }
			    } catch (Exception e) {
			    }
			}
		}
		else if (requestCode == IMAGE_SELECT) {
			// The gallery returns its pick in data.getData(). A null intent means nothing was
			// picked.
			m_config.saveExternalMode(false);
			if (data != null) {
				try {
			        Uri curImgURI = data.getData();
			        Cursor c = getContentResolver().query(curImgURI, null, null, null, null);
                    if ( c != null) {
                    	c.moveToFirst();
                    	{
	                    	if ( ! c.isAfterLast() ){
	                            String strPath = c.getString(1);
								m_uploader.imageUpload(strPath);
	                    	}
                    	}
                    	c.close();
                    }
			    }
			    catch (Exception ex) {
			    }
			}
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.messageroom, menu);
		return true;
	}
	/**
	 * Returns false for the profile item after sending the request. The reply comes back through
	 * receiveMessage as "OK GETPROFILE2" and is shown by showProfile.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_showprofile:
				m_service.getprofile(m_tid,"GETPROFILE2");
				return false;
			// First deletes each message's cached files, by type and seq, while the rows still
			// exist. Then it deletes the rows and rebuilds the now empty list.
			case R.id.menu_deletemessage:
				m_messagedb.open();
				Cursor c;
				c = m_messagedb.select(m_tid);
				if (c != null) {
					c.requery();
					if (c.moveToFirst()) {
						do {
							try {
								deleteMessageFile(c.getString(MessageDBAdapter.F_TYPE),c.getString(MessageDBAdapter.F_SEQ));
							}
							catch (Exception e) { }
						}
						while (c.moveToNext());
					}
					c.close();
				}
				m_messagedb.delete(m_tid);
				m_messagedb.close();
				getList();
				return true;
		}
		return false;
	}
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	switch (v.getId()) {
    		case R.id.more:
    			menu.setHeaderTitle(R.string.menu_more_title);
				menu.add(0, MENU_IMAGENEW, 0, this.getResources().getString(R.string.menu_image_new));
				menu.add(0, MENU_IMAGEOPEN, 1, this.getResources().getString(R.string.menu_image_open));
				menu.add(0, MENU_GPSSEND, 2, this.getResources().getString(R.string.menu_gps_send));
    			break;
    		default:
    			break;
    	}
	}
	public boolean onContextItemSelected(MenuItem item) {
		// Creates an empty MediaStore image entry titled with a time stamp and passes its URI as
		// EXTRA_OUTPUT, so the camera writes into it. External mode keeps the password check from
		// firing on return.
		if (item.getItemId() == MENU_IMAGENEW) {
			m_config.saveExternalMode(true);
			SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
			String filename = timeStampFormat.format(new Date());
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, filename);
			m_photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); 
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
			intent.putExtra(MediaStore.EXTRA_OUTPUT, m_photoUri);    
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);  
			startActivityForResult(intent, CAMERA_RESULT);
		}
		else if (item.getItemId() == MENU_IMAGEOPEN) {
			// Opens any app that can pick an image. The pick is handled under IMAGE_SELECT.
			m_config.saveExternalMode(true);
			Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, IMAGE_SELECT);
		}
		else if (item.getItemId() == MENU_GPSSEND) {
			// In this DateFormat pattern, "hh" is the 12-hour clock hour. The key is therefore the
			// prefix plus a 14-digit stamp.
			String time = DateFormat.format("yyyyMMddhhmmss",new Date()).toString();
			String mkey = m_mkey + time;
			// The coordinates are doubles turned into text, so an unset value reads as "0.0". A
			// zero in either coordinate counts as no position, and nothing is sent.
			String lat = ""+m_config.getLAT();
			String lng = ""+m_config.getLNG();
			if ((lat.equals("")) || (lng.equals(""))) {
			}
			else if ((lat.equals("0.0")) || (lng.equals("0.0"))) {
			}
			else {
				// The location is stored and shown only when the service returns 1. The row
				// carries lat and lng but no text.
				if (m_service.send_message_gps(m_tid, mkey, lat, lng) == 1 ) {
					m_messagedb.open();
					if (0 < m_messagedb.insert_send(mkey,"",m_config.getUserid(),m_tid,"gps","","","",lat,lng)) {
						getList();
					}
					m_messagedb.close();
				}

			}
		}
		return true;
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.send:
				// An empty input sends nothing.
				if (m_input.getText().toString().length() > 0) {
					String time = DateFormat.format("yyyyMMddhhmmss",new Date()).toString();
					String mkey = m_mkey + time;
					// On success, the row is stored and appended directly without a full getList.
					// The localized "request" text stands in the time field until the list is
					// rebuilt from the database.
					if (m_service.send_message(m_tid, mkey, m_input.getText().toString())  == 1 ) {
						m_messagedb.open();
						if (0 < m_messagedb.insert_send(mkey,"",m_config.getUserid(),m_tid,"note",m_input.getText().toString(),"","","","")) {
							ChatBody body = new ChatBody();
							body.m_contents = m_input.getText().toString();
							body.m_userid = m_config.getUserid();
							body.m_type = "note";
							body.m_time =  getString(R.string.trans_request);
							body.m_gender = "";
							m_alList.add(body);
							m_aaList.notifyDataSetChanged();
						}
						m_messagedb.close();

					}
					// The input is cleared whether or not the service accepted the message.
					m_input.setText("");
				}
				break;
			case R.id.more:
				m_more.showContextMenu();
				break;
			default:
				break;
		}
	}

	/**
	 * Removes the cache files that getView and the image viewer write under "randomtalk": seq.THM
	 * and seq.JPG for images, and gps_seq.JPG for map tiles. Other types have no files. Each
	 * delete is guarded separately, so one failure does not stop the other.
	 */
	private void deleteMessageFile(String type, String seq) {
		File file;

		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/randomtalk";
		if (type.equals("image")) {
			try {
				String filename = path+"/"+seq+".THM";
				file = new File(filename);
				if (file.exists() == true) {
			    	file.delete();
				}
			}
			catch (Exception e) {
			}
			try {
				String filename = path+"/"+seq+".JPG";
				file = new File(filename);
				if (file.exists() == true) {
			    	file.delete();
				}
			}
			catch (Exception e) {
			}
		}
		else if (type.equals("gps")) {
			try {
				String filename = path+"/gps_"+seq+".JPG";
				file = new File(filename);
				if (file.exists() == true) {
			    	file.delete();
				}
			}
			catch (Exception e) {
			}
		}
	}
	/**
	 * Rebuilds m_alList from every stored row for this friend in database order. The refresh runs
	 * through a SHOW_LIST message to m_handler at the end rather than directly.
	 */
	private void getList() {
		m_messagedb.open();
		try {
			Cursor c;
			c = m_messagedb.select(m_tid);
			// With no cursor, the list is left as it was and only redrawn.
			if (c == null) {
				m_messagedb.close();
				m_aaList.notifyDataSetChanged();
				return;
			}

			int no = 0;
			int loop ;
			m_alList.clear();
			c.requery();
			if (c.moveToFirst()) {
				String olddate = "";
				do {
					ChatBody row = new ChatBody();
					row.m_seq = c.getString(MessageDBAdapter.F_SEQ);
					row.m_code = c.getString(MessageDBAdapter.F_MKEY);
					row.m_midx =c.getString(MessageDBAdapter.F_MIDX);
					row.m_type =c.getString(MessageDBAdapter.F_TYPE);
					row.m_contents = c.getString(MessageDBAdapter.F_NOTE);
					row.m_translate = c.getString(MessageDBAdapter.F_TRANSLATE);
					row.m_url = c.getString(MessageDBAdapter.F_URL);
					row.m_thmurl = c.getString(MessageDBAdapter.F_THMURL);
					row.m_lat = c.getString(MessageDBAdapter.F_LATITUDE);
					row.m_lng = c.getString(MessageDBAdapter.F_LONGITUDE);
					
					// Rows sent by the user get an empty gender. getView does not use the partner
					// icon for them.
					if (c.getString(MessageDBAdapter.F_SID).equals(m_config.getUserid())) {
						row.m_gender = "";
					}
					else {
						row.m_gender = m_tgender;
					}
					row.m_time = c.getString(MessageDBAdapter.F_DATE);
					// The stored date starts with a yyyyMMdd day. When that day differs from the
					// previous row's day, a centered ADMIN separator is inserted first. For
					// example, a prefix "12345678" gives "1234.56.78".
					if (row.m_time.length() > 8) {
						if ( ! row.m_time.substring(0,8).equals(olddate)) {
							olddate = row.m_time.substring(0,8);
							ChatBody body = new ChatBody();
							body.m_seq = "";
							body.m_contents = olddate.substring(0,4)+"."+olddate.substring(4,6)+"."+olddate.substring(6,8);
							body.m_userid = "ADMIN";
							m_alList.add(body);
						}
					}
					row.m_time = m_util.parseChangeTime(row.m_time);
					// READ rows show only the time. SENDING, AFTER and ERROR rows get a localized
					// status after the time. NOREAD rows are marked read in the database by mkey,
					// else midx, else seq; the first non-empty one is used.
					if (c.getString(MessageDBAdapter.F_STATE).equals("READ")) {
						// 表示中
					}
					else {
						if (c.getString(MessageDBAdapter.F_STATE).equals("SENDING")) {
							// リクエスト中
							row.m_time += " "+getString(R.string.trans_request);
						}
						else if (c.getString(MessageDBAdapter.F_STATE).equals("AFTER")) {
							row.m_time += " "+getString(R.string.trans_complete_nocheck);
						}
						else if (c.getString(MessageDBAdapter.F_STATE).equals("ERROR")) {
							row.m_time += " "+getString(R.string.trans_error);
						}
						else if (c.getString(MessageDBAdapter.F_STATE).equals("NOREAD")) {
							if ( ! row.m_code.equals("")) {
								m_messagedb.update_read_mkey(row.m_code);
							}
							else if ( ! row.m_midx.equals("")) {
								m_messagedb.update_read_midx(row.m_midx);
							}
							else {
								if ( ! row.m_seq.equals("")) {
									m_messagedb.update_read_seq(row.m_seq);
								}
							}
						}
					}

					row.m_userid = c.getString(MessageDBAdapter.F_SID);
					m_alList.add(row);
					no++;
				} while (c.moveToNext());
				
				// Trims old history. For 53 message rows, the entry at index 2 of m_alList is
				// deleted from the database and its files, provided its seq is not empty
				// (separators have an empty seq). Then the first three entries are dropped from
				// the list.
				if (no > MAX_LINE) {
					ChatBody row = m_alList.get(no - MAX_LINE - 1);
					if ( ! row.m_seq.equals("")) {
						m_messagedb.delete(m_tid, row.m_seq);
						deleteMessageFile(row.m_type,row.m_seq);
					}
					for (loop = 0; loop < no - MAX_LINE; loop++) {
						m_alList.remove(0);
					}
				}
			}
			c.close();
		} catch (Exception e) { }
		m_messagedb.close();
		Message msg = m_handler.obtainMessage(SHOW_LIST,0,0);
		m_handler.sendMessage(msg);
	}
	/**
	 * AIDL stub the service calls back through. Each result is turned into a Handler message or
	 * post, so list and view changes happen on the UI thread.
	 */
	private IRandomTalkServiceCallback m_callback = new IRandomTalkServiceCallback.Stub() {
		// The service is started only after it reports ready following the bind.
		public void onReady() { m_service.start(); }
		public void resultSendDirectMessage(String mkey) {
			Message msg = m_handler.obtainMessage(MESSAGE_DIRECT,0,0);
			msg.obj = mkey;
			m_handler.sendMessage(msg);
		}
		public void receiveMessage(int sender, final String message) {
			// Only sender 0 and this room's MESSAGE_FILTER code are handled. Connection status
			// texts are ignored.
			if ((sender ==0) || (sender == MESSAGE_FILTER)) {
				try {
					if ((message.equals("CONNECT_START")) || (message.equals("CONNECT_OK")) || (message.equals("CONNECT_END"))) {
					}
					else if (message.equals("GETDELAYMESSAGE_OK")) {
						// The callback may run off the UI thread, so the list is rebuilt on
						// m_handler through MESSAGE_DIRECT.
						Message msg = m_handler.obtainMessage(MESSAGE_DIRECT,0,0);
						m_handler.sendMessage(msg);
					}
					else {
						if (message.indexOf("OK GETPROFILE2")  != -1) {
							m_handler.post(new Runnable() {
								public void run() {
									showProfile(m_tid,message);
								}
							});
						}
					}
				}
				catch (Exception e) {}
			}
		}
		// Direct messages are passed on as MESSAGE_CHAT. handleMessage tells notifications apart
		// from send results.
		public void receiveDirectMessage(String message) {
			Message msg = m_handler.obtainMessage(MESSAGE_CHAT,0,0);
			msg.obj = message;
			m_handler.sendMessage(msg);
		}
	};
	
	private Handler m_handler = new Handler() {
		public void handleMessage(Message msg) {
			String data;
			switch (msg.what) {
				case MESSAGE_CHAT:
					data = msg.obj.toString();
					// Texts starting with "noti" and longer than four characters are
					// notifications. Others count only when they contain this room's key prefix,
					// so results for other rooms are dropped.
					if ((data.length() > 4) && (data.substring(0,4).equals("noti"))) {
						notiProc(data);
					}
					else {
						if (data.indexOf(m_mkey) != -1) {
							resProc_SENDREQUEST(data);
						}
					}
					break;
				case MESSAGE_DIRECT:
					getList();
					break;
				case IMAGE_UPLOADED:
					// "OK" means the uploader has set m_url and m_thmurl. These are sent as an
					// image message, and the stored row is shown through a posted getList.
					if (msg.obj.toString().equals("OK")) {
					    String time = DateFormat.format("yyyyMMddhhmmss",new Date()).toString();
					    String mkey = m_mkey + time;
					    if (m_service.send_message_image(m_tid, mkey, m_uploader.m_url, m_uploader.m_thmurl) == 1) {
							m_messagedb.open();
							if (0 < m_messagedb.insert_send(mkey,"",m_config.getUserid(),m_tid,"image","",m_uploader.m_url,m_uploader.m_thmurl,"","")) {
								m_handler.post(new Runnable() {
									public void run() {
										getList();
									}
								});
							}
							m_messagedb.close();
					    }
					}
					break;
				case IMAGE_DOWNLOAD_END:
					m_aaList.notifyDataSetChanged();
					break;
				case SHOW_LIST:
					m_aaList.notifyDataSetChanged();
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		};
	
		/**
		 * Parses the notification into key/value pairs with ResultMap. The note, image and gps
		 * types rebuild the list from the database, which the service is expected to have filled.
		 */
		public void notiProc(String data) {
			ResultMap row = new ResultMap(data);
			String note = row.Get("note");
			if (row.Get("type").equals("info")) {
			}
			else if (row.Get("type").equals("operate")) {
				if (row.Get("note").equals("friendremove")) {
					row.Get("sid").equals(m_tid);
				}
			}
			else if (row.Get("type").equals("note")) {
				getList();
			}
			else if (row.Get("type").equals("image")) {
				getList();
			}
			else if (row.Get("type").equals("gps")) {
				getList();
			}
		}
		/**
		 * An "OK" reply is split on CRLF into the key line, an "scode=" line and a "midx=" line,
		 * each stripped of its label. Any other reply is matched to a localized error reason. For
		 * example, "ERROR NOTFRIEND\r\n" becomes the notfriend notice row.
		 */
		public void resProc_SENDREQUEST(String data) {
			String reason = "" ;
			if (data.substring(0,2).equals("OK")) {
				String[] arr = data.split("\r\n");
				if (arr.length > 2) {
					String mkey = arr[0].substring(2,arr[0].length());
					String scode = arr[1];
					String midx = arr[2];
					mkey = mkey.replace(" ", "").replace("\r\n", "");
					scode = scode.replace("\r\n", "").replace("scode=", "");
					midx = midx.replace("\r\n", "").replace("midx=", "");
				}
			}
			else {
				//ERROR TIDNOTFOUND\r\n, ERROR NOTFRIEND\r\n, ERROR DELIVERY\r\n, ERROR TIDNOTONLINE\r\n
				if (data.indexOf("TIDNOTFOUND") != -1) {
					reason = getString(R.string.directtalk_error_tidnotfound);
				}
				else if (data.indexOf("NOTFRIEND") != -1) {
					reason = getString(R.string.directtalk_error_notfriend);
				}
				else if (data.indexOf("DELIVERY") != -1) {
					reason = getString(R.string.directtalk_error_delivery);
				}
				else if (data.indexOf("TIDNOTONLINE") != -1) {
					reason = getString(R.string.directtalk_error_tidnotonline);
				}
				// An unknown error code leaves reason empty, and no notice is shown.
				if ( ! reason.equals("")) {
					ChatBody body = new ChatBody();
					body.m_contents = reason;
					body.m_userid = "ADMIN";
					m_alList.add(body);
					m_aaList.notifyDataSetChanged();
				}
			}
		}
		/**
		 * The reply needs at least three CRLF lines; its last line holds base64 nick, agent and
		 * introduction fields. An empty or missing nick shows a "no profile" notice instead of the
		 * dialog. Otherwise the dialog shows the nick and introduction, and the thumbnail loads
		 * into it on a thread.
		 */
		public void showProfile(String tid, String data) {
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.showprofile, null);
			String introduction = "";
			String nick = "";
			String agent = "";
			String[] arr = data.split("\r\n");
			if (arr.length >= 3) {
				ResultMap row = new ResultMap(arr[arr.length -1]);
				nick = row.GetBase64("nick");
				agent = row.GetBase64("agent");
				introduction = row.GetBase64("introduction");
			}
			if (nick.equals("")) {
				ChatBody body = new ChatBody();
				body.m_contents = getResources().getString(R.string.hasnotprofile);
				body.m_userid = "ADMIN";
				m_alList.add(body);
				m_aaList.notifyDataSetChanged();
			}
			else {
				AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle(nick)
				.setView(textEntryView)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
				
				String thumbnail = "http://pf.profiles.example/"+tid+"-128X128.JPG";
				ImageView profile_image = (ImageView)textEntryView.findViewById(R.id.gender_image);
				TextView profile_introduction = (TextView)textEntryView.findViewById(R.id.body_text);
				profile_introduction.setText(introduction);
				m_draw.fetchDrawableOnThread(thumbnail,profile_image);
				dlg.show();
			}
		}

	/**
	 * Shows m_alList. getItem returns null for a position outside the list.
	 */
	public class ChatBodyAdapter extends BaseAdapter {
		public int getCount() {
			return m_alList.size();
		}
		public ChatBody getItem(int position) {
			ChatBody row = null;

			try {
				row = m_alList.get(position);
			}
			catch (Exception e) {
			}
			return row;
		}
		public long getItemId(int position) {return position;	}
		/**
		 * Inflates one of three layouts on each call: centered for ADMIN rows, right for the
		 * user's own rows and left for the partner's. It then fills image, map or text depending
		 * on m_type.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			ChatBody row = getItem(position);
			if (row == null) {
				view = null;
			}
			else {
				LayoutInflater inflater = getLayoutInflater();
				if (row.m_userid.equals("ADMIN")) {
					view = inflater.inflate(R.layout.chatbody_center, null);
				}
				else {
					if (row.m_userid.equals(m_config.getUserid())) {
						view = inflater.inflate(R.layout.chatbody_right, null);
					}
					else {
						view = inflater.inflate(R.layout.chatbody_left, null);
					}
				}
				try {
					if (row.m_userid.equals("ADMIN")) {
						TextView label;
						label = (TextView)view.findViewById(R.id.body_text);
						label.setText(row.m_contents);
					}
					else {
						ImageView image;
						ImageView map;
						Drawable d;
						TextView label;
						label = (TextView)view.findViewById(R.id.body_text);
						image = (ImageView)view.findViewById(R.id.body_image);
						map = (ImageView)view.findViewById(R.id.body_map);
						if (row.m_type.equals("image")) {
							image.setVisibility(View.VISIBLE);
							label.setVisibility(View.GONE);
							map.setVisibility(View.GONE);
							// A cached thumbnail is shown at once. Otherwise it is fetched on a
							// thread into this view and saved as seq.THM.
							d = m_draw.get(row.m_thmurl);
							if (d == null) {
								m_draw.fetchDrawableOnThread(row.m_thmurl, image, row.m_seq+".THM");
							}
							else {
								image.setImageDrawable(d);
							}
						}
						else if (row.m_type.equals("gps")) {
							// The map tile URL is built from the row's coordinates and kept in
							// m_thmurl. The tile is cached as gps_seq.JPG, the name
							// deleteMessageFile removes.
							String filename = "gps_"+row.m_seq +".JPG";
							row.m_thmurl = "http://maps.google.com/maps/api/staticmap?zoom=16&size=252x252&maptype=roadmap&markers=color:blue|label:D|"+row.m_lat+","+row.m_lng+"&sensor=false";
							map.setVisibility(View.VISIBLE);
							image.setVisibility(View.GONE);
							label.setVisibility(View.GONE);
							d = m_draw.get(row.m_thmurl,filename);
							if (d == null) {
								m_draw.fetchDrawableOnThread(row.m_thmurl, map, filename);
							}
							else {
								map.setImageDrawable(d);
							}
						}
						else {
							image.setVisibility(View.GONE);
							map.setVisibility(View.GONE);
							label.setVisibility(View.VISIBLE);
							// A translation is shown under the text in parentheses. For example,
							// "A" with translation "B" shows "A\n(B)".
							if (row.m_translate.equals("")) {
								label.setText(row.m_contents);
							}
							else {
								label.setText(row.m_contents + "\n(" + row.m_translate + ")");
							}
						}
						TextView time;
						time = (TextView)view.findViewById(R.id.time_text);
						time.setText(row.m_time);
						ImageView gender;
						gender = (ImageView)view.findViewById(R.id.gender_image);
						if ( ! row.m_userid.equals(m_config.getUserid())) {
							if (m_tdraw == null) {
								String thumbnail = "http://pf.profiles.example/"+m_tid+"-128X128.JPG";
								File f = m_draw.getFile(thumbnail);
								// This check runs for every partner row while m_tdraw is still
								// null. A file not cached yet, or of 1000 bytes or less, counts as
								// no picture, and the gender icon is used instead.
								if (f == null || f.length() <= 1000) {
									m_bnoimage = true;
								}
								else {
									m_tdraw = m_draw.get(thumbnail);
									m_bnoimage = false;
								}
							}
							if ((m_bnoimage == true) || (m_tdraw == null)) {
								if (row.m_gender.equals("MALE")) {
									gender.setImageResource(R.drawable.icon_man);
								}
								else if (row.m_gender.equals("FEMALE")) {
									gender.setImageResource(R.drawable.icon_women);
								}
							}
							else {
								gender.setImageDrawable(m_tdraw);
							}
						}
						else {
							// The own picture is used only when a profile picture path is set and
							// decoded. Otherwise the gender icon is used, which shows nothing for
							// the empty gender getList gives own rows.
							if ((m_config.getProfilePic().equals("")) || (m_myimage == null)) {
								if (row.m_gender.equals("MALE")) {
									gender.setImageResource(R.drawable.icon_man);
								}
								else if (row.m_gender.equals("FEMALE")) {
									gender.setImageResource(R.drawable.icon_women);
								}
							}
							else {
								gender.setImageBitmap(m_myimage);
							}
						}
					}
				}
		        catch (NullPointerException e){
		        }
		        catch (Exception e) {
		        }
			}
			return view;
		}
		public class ViewHolder{  
			CheckedTextView check;
			TextView label1;
			TextView label2;
			TextView label3;
			ImageView image;
		}
	}
}
