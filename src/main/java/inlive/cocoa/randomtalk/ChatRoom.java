/*
 * Runs a one-to-one random chat screen. It binds to the chat service through ServiceManager and
 * registers m_callback. Server strings from the callback are moved onto the UI thread through
 * m_handler, and notiProc parses them into ChatBody rows that ChatBodyAdapter draws from m_alList.
 * The partner fields (m_tid, m_tgender, m_tlat, m_tlng, m_tcountry, m_tdraw) are filled when a
 * "randomtalkjoin" note arrives for another user. changeRoom and "randomtalkdetach" clear them
 * again, and friend, report and profile actions read them in between. onStop, onRestart and the
 * external-mode flag together decide when the password screen is shown again.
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ChatRoom extends Activity implements View.OnClickListener, View.OnKeyListener {
	/**
	 * IMAGE_DOWNLOAD_END, IMAGE_UPLOADED and MESSAGE_CHAT are Message.what codes switched on in
	 * m_handler, which is also handed to ImageUploader and DrawableManager. MESSAGE_FILTER is the
	 * id given to ServiceManager and accepted as a sender in receiveMessage. MESSAGE_CHAT and
	 * PASSWORD_INPUT share the value 5, but one is only a handler code and the other only an
	 * activity request code, so they never meet.
	 */
	private final int IMAGE_DOWNLOAD_END	 	  	= 1010;
	private final int IMAGE_UPLOADED	 	  		= 500;
	private final int MESSAGE_FILTER	 			= 110;
	private final int MESSAGE_CHAT					= 5;
	private final int PASSWORD_INPUT			  	= 5;
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them.
	 */
	private final int CAMERA_RESULT				  	= 6;
	private final int IMAGE_SELECT				  	= 7;
	private final int IMAGEVIEWER_CLOSE		  		= 8;
	
	/**
	 * Item ids added to the "more" context menu in onCreateContextMenu and compared in
	 * onContextItemSelected.
	 */
	private final int MENU_IMAGENEW			  		= 10;
	private final int MENU_IMAGEOPEN				= 11;
	private final int MENU_GPSSEND				  	= 12;
	private final int MENU_POLICE				  	= 13;
	
	private Context m_context = null;
	
	private BBUtil 				 m_util = null;
	private FriendDBAdapter		 m_frienddb = null;
	private RandomTalkConfig 	 m_config = null;
	private ServiceManager 		 m_service = null;
	private ImageUploader 		 m_uploader = null;
	public  DrawableManager 	 m_draw = null;
	private WaitDialog 			 m_waitdialog = null;
	
	/**
	 * Replaced by the GENDER intent extra in onCreate. It is sent with join and used as the gender
	 * of the user's own rows.
	 */
	private String				m_gender = "MALE";
	/**
	 * An empty m_tid means there is no partner; the friend actions check for that before calling
	 * the service.
	 */
	private String				m_tgender = "";
	private String				m_tid = "";
	private double				m_tlat = 0.0;
	private double				m_tlng = 0.0;
	/**
	 * Stored in lower case by notiProc. It names the flag asset file for partner rows and is
	 * upper-cased again for the country lookup.
	 */
	private String 				m_tcountry = "";
	private String 				m_country = "";
	
	/**
	 * Decoded from the configured profile picture file on each partner join. Own rows show it
	 * instead of the gender icon.
	 */
	public  Bitmap				m_myimage = null;
	/**
	 * Partner thumbnail cache. While it is null, notiProc fetches the thumbnail again and getView
	 * tries to load it from the fetched file.
	 */
	public  Drawable			m_tdraw = null;
	/**
	 * Set by getView when the partner thumbnail file is missing or too small; the gender icon is
	 * then drawn instead.
	 */
	public  boolean				m_bnoimage = false;
	/**
	 * MediaStore row created before the camera is launched; onActivityResult queries it to find
	 * the captured file.
	 */
	public	Uri					m_photoUri = null;	
	
	private TextView 			m_title = null;
	private EditText 			m_input = null;
	private ListView 			m_screen = null ;
	private Button 				m_more = null;
	private Button 				m_send = null;
	private Button 				m_addfriend = null;

	private boolean				m_joined = false;
	
	/**
	 * Backing list read directly by ChatBodyAdapter. Callers append ChatBody rows here and then
	 * call notifyDataSetChanged on m_aaList.
	 */
	public  ArrayList<ChatBody> m_alList = null;
	private ChatBodyAdapter     m_aaList = null;
	
	/**
	 * Filled once from country.xml by makeCountryList and searched by notiProc to turn a partner's
	 * country code into a display name.
	 */
	private ArrayList<Country> m_alCountry = new ArrayList<ChatRoom.Country>();
	
	/**
	 * One <data> entry of country.xml. toString returns fullname so the object can be shown
	 * directly in a list widget.
	 */
	public class Country {  
	    String country;  
	    String code;
	    String fullname;  
	    String ncode;
	    
	    @Override
	    public String toString() { 
	        return this.fullname; 
	    }
	}	
	
	/**
	 * Parses the country.xml asset and appends one Country per <data> element, taking the first
	 * text child of its country, code, fullname and ncode elements. Every exception is swallowed.
	 * A malformed entry stops the loop, keeps the rows added before it and drops the rest.
	 */
	private void makeCountryList(){

		try{
            //파서 팩토리 생성
            DocumentBuilderFactory dobf = DocumentBuilderFactory.newInstance();

            //도큐먼트 빌더 생성
            DocumentBuilder dob = dobf.newDocumentBuilder();

            //파싱해서 도큐먼트 객체로 받기
            Document dom = dob.parse(getAssets().open("country.xml"));

            NodeList nlRow = dom.getDocumentElement().getElementsByTagName("data");
            // A file with no <data> elements leaves m_alCountry empty; notiProc then finds no
            // country name.
            if( nlRow == null ) return;
            if( nlRow.getLength() <= 0 ) return;

            for(int i=0;i<nlRow.getLength();i++){
                Element entry = (Element) nlRow.item(i);
                Element elCountry = (Element)entry.getElementsByTagName("country").item(0);
                Element elCode = (Element)entry.getElementsByTagName("code").item(0);
                Element elFullname = (Element)entry.getElementsByTagName("fullname").item(0);
                Element elNCode = (Element)entry.getElementsByTagName("ncode").item(0);

                Country row = new Country();
                // An element with no text has a null first child. The resulting exception ends the
                // loop through the catch below.
                row.country  = elCountry.getFirstChild().getNodeValue();
                row.code  = elCode.getFirstChild().getNodeValue();
                row.fullname  = elFullname.getFirstChild().getNodeValue();
                row.ncode  = elNCode.getFirstChild().getNodeValue();
                
                m_alCountry.add(row);
            }
		} 
		catch (SAXException e) { 
		} 
		catch (IOException e) { 
		}
		catch (Exception e) { 
		}
	}	
	
	/**
	 * Builds the UI with a custom title bar and creates the helpers. It disables the action
	 * buttons until a partner joins, then binds the chat service. Joining a room starts later,
	 * from m_callback.onReady.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.chatroom);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.chatroom_title);
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        
        Intent intent = getIntent();
        // The caller must pass GENDER. finish() does not return early, so the setup below still
        // runs before the activity closes.
        m_gender = intent.getStringExtra("GENDER");
        if( m_gender == null ){
            finish();
        }
        
        m_context = this;
        
    	m_util = new BBUtil();
		m_frienddb = new FriendDBAdapter(this);
    	m_config = new RandomTalkConfig(this);
    	// MESSAGE_FILTER given here is the same sender value receiveMessage accepts.
    	m_service = new ServiceManager(this, MESSAGE_FILTER);
    	// m_handler is a field initializer, so it already exists when onCreate runs and can be
    	// handed to the uploader and drawable manager.
    	m_uploader = new ImageUploader(this, m_handler);
    	m_draw = new DrawableManager(this, m_handler);
    	m_waitdialog = new WaitDialog(this);
	    
    	m_draw.saveLocal(false, "randomtalk");
    	
	    m_frienddb.open();
	    m_frienddb.close();
	    
		findViewById(R.id.change).setOnClickListener(this);
		findViewById(R.id.addfriend).setOnClickListener(this);
		findViewById(R.id.send).setOnClickListener(this);
		findViewById(R.id.more).setOnClickListener(this);
		findViewById(R.id.checkBoxScroll).setOnClickListener(this);
		
		m_alList = new ArrayList<ChatBody>();
	    m_aaList = new ChatBodyAdapter();
	    
	    m_country = m_config.getConnectCountry();
	    
	    m_input = (EditText)findViewById(R.id.input);
	    m_title = (TextView)findViewById(R.id.title);
	    m_screen = (ListView)findViewById(R.id.screen);
	    m_more = (Button)findViewById(R.id.more);
	    m_send = (Button)findViewById(R.id.send);
	    m_addfriend = (Button)findViewById(R.id.addfriend);
	    
	    m_input.setOnKeyListener(this);
	    // afterTextChanged fires on every edit, including the setText("") calls made after sending
	    // or on join. Each one calls send_keyinput.
	    m_input.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s) {
		    	m_service.send_keyinput();
		    }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
	    });
	    
	    // Send, more and add-friend stay disabled until notiProc handles a partner's
	    // randomtalkjoin, and are disabled again on randomtalkdetach.
	    m_input.setText("");
	    m_more.setEnabled(false);
	    m_send.setEnabled(false);
	    m_addfriend.setEnabled(false);
	    
	    m_screen.setAdapter(m_aaList);
	    m_screen.setCacheColorHint(0);
	    m_screen.setDivider(null);
	    // Keeps the newest row in view. The scroll-lock checkbox in onClick switches between this
	    // mode and TRANSCRIPT_MODE_DISABLED.
	    m_screen.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	    m_screen.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		// The position indexes m_alList directly because the adapter's items are that list
	    		// in order.
	    		final ChatBody chat = m_alList.get(position);
	    		if(chat != null && chat.m_type.equals("image")) {
	    			final String url = chat.m_url;
	    			// The download runs on its own thread; the viewer is opened on the UI thread.
	    			new Thread(new Runnable() {
						public void run() {
							// 이미지다운로드.
							boolean remount = false;
							// remount is true when the image was not available through get before
							// the fetch. Only a newly fetched file triggers the media-mounted
							// broadcast, which asks the system to rescan external storage so the
							// viewer can find it.
							if( m_draw.get(url) == null ){
								remount = true;
							}
							if( m_draw.fetchDrawable(url) != null ){
								File f = m_draw.getFile(url);
								if( f != null ){
									if( remount == true ){
										m_context.sendBroadcast(
												new Intent(Intent.ACTION_MEDIA_MOUNTED, 
														Uri.parse("file://" + Environment.getExternalStorageDirectory())
												)
											);									
									}
									// External mode stops onStop from requiring the password while
									// the image viewer is in front. onActivityResult clears it
									// when IMAGEVIEWER_CLOSE returns.
									m_config.saveExternalMode(true);
									String type = "image/*";
									String path = f.getPath();
									final Intent intent = new Intent(Intent.ACTION_VIEW);
							        Uri uri = Uri.parse("file://"+path);
							        intent.setDataAndType(uri, type);
							        // This code runs on the download thread, so the viewer is
							        // started through a post to m_handler on the UI thread.
							        m_handler.post(new Runnable() {
							        	public void run() {
							        		startActivityForResult(intent, IMAGEVIEWER_CLOSE);
							        	}
							        });
								}
							}	    					
						}
	    			}).start();
	    		}
	    		else if(chat != null && chat.m_type.equals("gps")) {
	    			// geo URI centred on the user's own configured position at zoom 17, with the
	    			// query pin at the coordinates stored in the gps row.
	    			String addr = "geo:"+m_config.getLAT()+","+m_config.getLNG()+"?z=17&q="+chat.m_lat+","+chat.m_lng;
	    			Uri uri = Uri.parse(addr);
	    			Intent intent = new Intent(Intent.ACTION_VIEW, uri);    	     
	    			startActivity(intent);
	    		}
	    	}
		});
	    
	    // Registering the button lets onClick open its menu with showContextMenu on a normal tap.
	    registerForContextMenu(m_more);
	    
	    // The country list is loaded before binding so it is ready when join notes arrive.
	    makeCountryList();
	    // Without a bound service the screen cannot work, so it closes.
	    if( !m_service.bindService(m_callback) ){
	    	finish();
	    }
	    
	    // 패스워드 사용시 password 화면 보여주기.
	    if( m_config.isUsePassword() && m_config.getNeedPassword() ){
	    	Intent intent_auth = new Intent(this, PasswordCheck.class);
			startActivityForResult(intent_auth, PASSWORD_INPUT);
	    }
		
		// notiProc compares this value with "CHATROOM" to play a sound only while the chat screen
		// is not on top. onStop resets it.
		m_config.setTopWindow("CHATROOM");
    }

    @Override
    public void onRestart(){
    	super.onRestart();
		m_config.setTopWindow("CHATROOM");			 
		
	    // Only getNeedPassword is checked here, because onStop sets that flag only when a password
	    // is in use and no external activity was started.
	    if( m_config.getNeedPassword() ){
	    	Intent intent_auth = new Intent(this, PasswordCheck.class);
			startActivityForResult(intent_auth, PASSWORD_INPUT);
	    }
    }    
    
    @Override
    public void onStop(){
    	super.onStop();
		m_config.setTopWindow("");
		
	    // Leaving for the camera, gallery or image viewer sets external mode first, so those trips
	    // do not lock the chat. Any other stop does.
	    if( m_config.isUsePassword() && !m_config.isExternalMode() ){
	    	m_config.saveNeedPassword(true);
	    }
    }
    
    @Override
    public void onDestroy(){
    	// Clears the lock flag, then tells the service to quit before unbinding.
    	m_config.saveNeedPassword(false);
    	m_service.quit();
    	m_service.unbindService();
		super.onDestroy();
    }
    
    // Enter키 입력 처리.
	public boolean onKey(View v, int keyCode, KeyEvent event){
        // Returns true to consume Enter only when the "use Enter" setting is on, routing it to the
        // send button. Otherwise the key is left to the EditText.
        boolean process = false;
	    if(v == m_input && keyCode == KeyEvent.KEYCODE_ENTER){
			if(m_config.getUseEnter() ){
				// 엔터입력 처리.
				onClick(findViewById(R.id.send));
	            process = true;
			}
		}
 	    return process;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( requestCode == PASSWORD_INPUT ){
			// Any result other than RESULT_OK from the password screen, including back, closes the
			// chat.
			if( resultCode != RESULT_OK ){
				finish();
			}
		}
		else if( requestCode == IMAGEVIEWER_CLOSE ){
			m_config.saveExternalMode(false);
		}
		else if(requestCode == CAMERA_RESULT){
			// Each external result clears external mode first, so the next onStop can require the
			// password again.
			m_config.saveExternalMode(false);
			if(resultCode == RESULT_OK) {
				try{
				  // Reads column 1 of the first row as the file path for imageUpload. Upload
				  // completion comes back to m_handler as IMAGE_UPLOADED. Query errors are
				  // swallowed and nothing is sent.
				  Cursor c = getContentResolver().query(m_photoUri, null, null, null, null );
				  if( c != null ){
					  c.moveToFirst();
					  if( c.isAfterLast() == false ){
						  String strPath = c.getString(1);
						  m_uploader.imageUpload(strPath);
					  }
					   c.close();
				  }
				} catch(Exception e) {
				}
			}
		} else if(requestCode == IMAGE_SELECT){
			m_config.saveExternalMode(false);
			// A cancelled picker returns null data, so no upload is attempted.
			if( data != null ){
				try{
				   Uri curImgURI = data.getData();
				   Cursor c = getContentResolver().query(curImgURI, null, null, null, null );
				   if( c != null ){
					   c.moveToFirst();
					   if( c.isAfterLast() == false ){
						   String strPath = c.getString(1);
						   m_uploader.imageUpload(strPath);
					   }
					   c.close();
				   }
				} catch(Exception e) {
				}
			}
		}
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.chatroom, menu);
	    return true;
	} 
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) { 
        	case R.id.menu_showprofile:
        		// The "GETPROFILE1" tag comes back in the reply. receiveMessage sends any string
        		// containing "OK GETPROFILE1" to showProfile.
        		m_service.getprofile(m_tid, "GETPROFILE1");
        		break;
	        case R.id.menu_addfriend:
				if( m_tid.equals("") ){
					ChatBody body = new ChatBody();
					body.m_contents = getResources().getString(R.string.nofrienduser);
					body.m_userid = "ADMIN";
					m_alList.add(body);
					m_aaList.notifyDataSetChanged();
					return true;
				}
				else {
					m_frienddb.open();
					// A row for m_tid in the friend database means the partner is already a
					// friend, so only a notice is shown and no request is sent.
					Cursor c = m_frienddb.select(m_tid);
					if( c != null ){
						startManagingCursor(c);
						c.requery();
						
						boolean exist = c.moveToFirst();
						if( exist ){
							ChatBody body = new ChatBody();
							body.m_contents = getResources().getString(R.string.friendalreay);
							body.m_userid = "ADMIN";
							m_alList.add(body);
							m_aaList.notifyDataSetChanged();
							
					    	m_frienddb.close();
							return true;
						}
					}
			    	m_frienddb.close();
				    
					// Replies containing " FRIENDREQUEST" are handled later by
					// resProc_FRIENDREQUEST.
					m_service.request_addfriend(m_tid);						
				}
	            return true;
            case R.id.menu_police:
                // Reports the partner, adds a notice and moves to a new room. If auto-clean is on,
                // changeRoom clears the list, notice included, before adding its own row.
                m_service.police(m_tid);
				ChatBody body = new ChatBody();
				body.m_contents = getResources().getString(R.string.police_complete);
				body.m_userid = "ADMIN";
				m_alList.add(body);
                
                changeRoom();
            	break;
            case R.id.menu_deletemessage:
            	// Clears only the local list; the server and partner are not affected.
            	m_alList.clear();
            	m_aaList.notifyDataSetChanged();
            	break;
        } 
        return false; 
     } 	
    
    // 버튼 액션 이벤트.
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.more:
				m_more.showContextMenu();
				break;
			case R.id.send:
				if( m_input.getText().toString().length() > 0 ){
					// The input is cleared only when send_random_chat returns 1. The visible row
					// comes from the rnote note, which notiProc accepts for the user's own id too.
					if( m_service.send_random_chat(m_input.getText().toString()) == 1 ){
						m_input.setText("");
					}
				}
				break;
			case R.id.checkBoxScroll:
				final CheckBox check = (CheckBox)findViewById(R.id.checkBoxScroll);
				// A checked box freezes scrolling so earlier messages can be read while new ones
				// arrive.
				if( check.isChecked() == true ){
					m_screen.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					Toast.makeText(m_context, "Scroll locked", Toast.LENGTH_SHORT).show();	
				}
				else {
					m_screen.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					Toast.makeText(m_context, "Scroll unlocked", Toast.LENGTH_SHORT).show();	
				}
				break;
			case R.id.change:
				m_waitdialog.Show(3000);				
				// changeRoom resets the partner and either reconnects, reports not logged in, or
				// re-joins.
				changeRoom();
				break;
			case R.id.addfriend:
				m_waitdialog.Show(2000);
				// Same friend-request logic as the menu item, with break in place of return.
				if( m_tid.equals("") ){
					ChatBody body = new ChatBody();
					body.m_contents = getResources().getString(R.string.nofrienduser);
					body.m_userid = "ADMIN";
					m_alList.add(body);
					m_aaList.notifyDataSetChanged();
				}
				else {
					m_frienddb.open();
					Cursor c = m_frienddb.select(m_tid);
					if( c != null ){
						startManagingCursor(c);
						c.requery();
						
						boolean exist = c.moveToFirst();
						if( exist ){
							ChatBody body = new ChatBody();
							body.m_contents = getResources().getString(R.string.friendalreay);
							body.m_userid = "ADMIN";
							m_alList.add(body);
							m_aaList.notifyDataSetChanged();
							
					    	m_frienddb.close();
							break;
						}
					}
			    	m_frienddb.close();
				    
					m_service.request_addfriend(m_tid);						
				}
				break;
		}
	}

	// 컨텍스트 메뉴 생성 처리.
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		switch(v.getId()) {
			case R.id.more:
				menu.setHeaderTitle(R.string.menu_more_title);
				menu.add(0, MENU_IMAGENEW, 0, getResources().getString(R.string.menu_image_new));
				menu.add(0, MENU_IMAGEOPEN, 1, getResources().getString(R.string.menu_image_open));
				menu.add(0, MENU_GPSSEND, 2, getResources().getString(R.string.menu_gps_send));
				menu.add(0, MENU_POLICE, 3, getResources().getString(R.string.menu_police));
				break;
        }	
	}
	// 컨텍스트 메뉴 아이템 선택 처리.
	public boolean onContextItemSelected(MenuItem item) {
		// Creates a MediaStore image row titled with a timestamp (yyyyMMddHHmmssSS, e.g.
		// 2013010214300512) and passes its URI as EXTRA_OUTPUT so the camera writes there.
		// External mode is set first so onStop does not lock the chat.
		if (item.getItemId() == MENU_IMAGENEW){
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
		} else if (item.getItemId() == MENU_IMAGEOPEN){
			m_config.saveExternalMode(true);
			Intent intent = new Intent();
	        intent.setAction(Intent.ACTION_GET_CONTENT);
	        intent.setType("image/*");
	        startActivityForResult(intent, IMAGE_SELECT);
		} else if (item.getItemId() == MENU_GPSSEND){
			// A position of 0.0 in either coordinate is treated as no fix, and a notice asks the
			// user to turn on GPS instead of sending.
			final String lat = m_config.getLAT()+"";
			final String lng = m_config.getLNG()+"";
			
			if( lat.equals("") || lng.equals("") || lat.equals("0.0") || lng.equals("0.0") ){
				ChatBody body = new ChatBody();
				body.m_contents = getResources().getString(R.string.need_gps_on);
				body.m_userid = "ADMIN";
				m_alList.add(body);
				m_aaList.notifyDataSetChanged();
			}
			else {

				// 랜덤톡 메시지 전송.
				m_service.send_random_chat_gps(lat, lng);
			}
		} else if (item.getItemId() == MENU_POLICE){
            m_service.police(m_tid);
			ChatBody body = new ChatBody();
			body.m_contents = getResources().getString(R.string.police_complete);
			body.m_userid = "ADMIN";
			m_alList.add(body);
            
            changeRoom();
        }
		return true;
	}
    
    // 채팅 서비스 콜백.
    private IRandomTalkServiceCallback m_callback = new IRandomTalkServiceCallback.Stub() {
    	@Override
    	public void resultSendDirectMessage( String mkey ){}
    	@Override
    	public void onReady() {
    		// The service is started and the first room requested once it reports ready.
    		m_service.start();
    		changeRoom();
    	}
    	@Override
    	public void	receiveMessage( int sender, final String data ) {
    		// Only senders 0 and MESSAGE_FILTER are handled. MESSAGE_FILTER is the same value given
    		// to the ServiceManager in onCreate. Anything else is ignored.
    		if( sender == 0 || sender == MESSAGE_FILTER ){
	    		try{
	        		if(data.equals("CONNECT_START")) {
	        		} else if(data.equals("CONNECT_OK")) {
	        			m_handler.post(new Runnable() {
	        				public void run() {
	        					changeRoom();
	        				}
	        			});
	        		} else if(data.equals("CONNECT_END")) {
	        			m_handler.post(new Runnable() {
	        				public void run() {
			        			final ChatBody chat = new ChatBody();
								chat.m_contents = getResources().getString(R.string.disconnect);
								chat.m_userid = "ADMIN";
								m_alList.add(chat);
								m_aaList.notifyDataSetChanged();
	        				}
	        			});
	        		} else if(data.equals("BADUSER AUTH")) {
	        			// An authentication failure closes the screen at once.
	        			finish();
	               } else if(data.indexOf("OK GETPROFILE1") != -1){
	    				m_handler.post(new Runnable() {
	    					public void run() {
	    						showProfile(m_tid, data);
	    	                }
	    	            });   
	                }
					else {
	        			// Unrecognised replies go to the handler as MESSAGE_CHAT, with the raw
	        			// string in obj and the sender in arg1.
	        			Message m =  m_handler.obtainMessage( MESSAGE_CHAT, sender, 0 );
	        			m.obj = data;
	        			m_handler.sendMessage( m );
	        		}
	    		}catch(Exception e){
	    		}
    		}
    	}
    	public void	receiveDirectMessage( final String data  ) {
    	}
    };

    /**
     * 다른 클래스에서 자신의 핸들러에 메시지를 전달하기 위한 핸들러 
     */
    private Handler m_handler = new Handler(){
    	// Runs on the UI thread, so list and view changes made from here and from notiProc need no
    	// further posting.
    	public void handleMessage(Message msg){
	    	switch (msg.what) {
	        case MESSAGE_CHAT:{
	        	// The leading spaces require the keyword to follow another token, e.g. "OK
	        	// FRIENDREQUEST ..." matches. A string starting with "noti" goes to notiProc first
	        	// even if it also contains a keyword. A string of exactly "noti" (length 4)
	        	// matches none of the branches.
	        	final String PROTOCOL_FRIENDREQUEST  = " FRIENDREQUEST";
	        	final String PROTOCOL_FRIENDRESPONSE = " FRIENDRESPONSE";
	        	final String PROTOCOL_FRIENDALIAS    = " FRIENDALIAS";
	        	final String data = msg.obj.toString();
	              
		        if (data.length() > 4 && data.substring(0, 4).equals("noti") ) {
		    		notiProc(data);
		      	}
		        else if (data.indexOf(PROTOCOL_FRIENDREQUEST) != -1) {
		    		resProc_FRIENDREQUEST(data);
		    	}
		      	else if (data.indexOf(PROTOCOL_FRIENDRESPONSE) != -1) {
		            resProc_FRIENDRESPONSE(data);
		      	}
		      	else if (data.indexOf(PROTOCOL_FRIENDALIAS) != -1) {
		    		resProc_FRIENDALIAS(data);
				}
	        } break;
        	case IMAGE_DOWNLOAD_END:{
				// Thumbnails fetched in the background are drawn on the next getView pass, so the
				// list is refreshed.
				m_aaList.notifyDataSetChanged();
	        } break;
	        case IMAGE_UPLOADED: {
	        	// Only an "OK" result sends the uploaded image and thumbnail URLs stored on the
	        	// uploader. Failures send nothing and show nothing.
	        	if(msg.obj.toString().equals("OK")) {
	            	m_service.send_random_chat_image(m_uploader.m_url, m_uploader.m_thmurl);
	            }
	        } break;
	        default: {
	            super.handleMessage(msg);
	        } break;
	        }
	    }
    };
    
    /**
     * changeRoom
     * 채널 변경 요청. 
    */
    public void changeRoom() {
    	m_tgender = "";
    	m_tid = "";
    	m_tlat = 0.0;
    	m_tlng = 0.0;

    	if( m_config.getUseAutoClean() ){
    		m_alList.clear();
    	}
    	
    	// The title showing the partner's gender and distance is cleared until the next join.
    	m_title.setText("");
    	
    	// 연결 여부를 체크.
		if(!m_service.isConnect()) {
			ChatBody body = new ChatBody();
			body.m_contents = getResources().getString(R.string.connecting);
			body.m_userid = "ADMIN";
			m_alList.add(body);
			m_aaList.notifyDataSetChanged();
	    	m_service.reconnect();
		}
		else if(!m_service.isLogin()) {
			ChatBody body = new ChatBody();
			body.m_contents = getResources().getString(R.string.notlogined);
			body.m_userid = "ADMIN";
			m_alList.add(body);
			m_aaList.notifyDataSetChanged();
		}
		else {
			m_country = m_config.getConnectCountry();
			
			ChatBody body = new ChatBody();
			body.m_contents = getResources().getString(R.string.changeroom);
			body.m_userid = "ADMIN";
			m_alList.add(body);
			m_aaList.notifyDataSetChanged();

	    	m_service.send_gps(m_config.getLAT(), m_config.getLNG());
	    	m_service.join(m_gender, m_config.getUseWorldChat());
		}
    }
    
    /**
     * acceptFriend
     */
    public void acceptFriend() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.accept, null);
		AlertDialog dlg = new AlertDialog.Builder(this)
			 .setTitle(R.string.title_friend_request)
			 .setView(textEntryView)
			 .setPositiveButton(	getResources().getString(R.string.accept), 
					 				new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int whichButton) {
							        		m_frienddb.open();
							        		m_frienddb.delete(m_tid);
							        		m_frienddb.insert(m_tid, "", m_tgender, "", m_tlat+"", m_tlng+"", "ONLINE", m_tcountry);
							            	m_frienddb.close();
							            	m_service.response_addfriend(m_tid, "1");
							            }
					 				})
			 .setNegativeButton(	getResources().getString(R.string.rejection), 
					 				new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int whichButton) {
							            	m_service.response_addfriend(m_tid, "0");
							            }
					 				})	 				
			 .create();
	       
		dlg.show();
	}
        
    /**
     * aliasFriend
     */
    public void aliasFriend() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.alias, null);
		AlertDialog dlg = new AlertDialog.Builder(this)
			 .setTitle(R.string.title_friend_alias)
			 .setView(textEntryView)
			 .setPositiveButton(	getResources().getString(R.string.ok), 
					 				new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int whichButton) {
							            	EditText edit = (EditText)textEntryView.findViewById(R.id.name);
							            	String name = edit.getText().toString();
							            	if( name.equals("") ){
							            		aliasFriend();
							            	}
							            	else {
								            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
								                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
								                
								                m_frienddb.open();
								                m_frienddb.alias(name, m_tid);
								                m_frienddb.close();
								                
								            	m_service.change_friendalias(m_tid, name);							            		
							            	}
							            }
					 				})
			 .create();
	       
		dlg.show();
    }
    
    /**
     * notiProc
     * 메시지 noti 처리.
     * data : 메시지.
     */
    public void notiProc(String data) {
       	ResultMap row = new ResultMap(data);
    	String note = row.Get("note");
       	
       	if(row.Get("type").equals("info")) {
       		if(note.equals("written")) {
	    		Toast.makeText(m_context, "Partner is typing", Toast.LENGTH_SHORT).show();	
       		} else if(note.equals("randomtalkjoin")) {
	    		// 자동 키보드 내림.
	    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
    			if( m_config.getUseAutoKeyHide() ){
	                imm.hideSoftInputFromWindow(m_input.getWindowToken(), 0);
    			}
	            
	            // A join note for the user's own id means the room has no partner yet, so only a
	            // waiting notice is added.
	            if(row.Get("id").equals(m_config.getUserid()) ) {
	    			ChatBody body = new ChatBody();
		    		body.m_contents = getResources().getString(R.string.waitrandomuser);
		    		body.m_userid = "ADMIN";
		    		m_alList.add(body);
	    		} else if(!row.Get("id").equals(m_config.getUserid()) ) {
	    			m_service.playSound(1);
	    			
	    			m_joined = true;
	    			m_tgender = row.Get("gender");
	    			m_tid = row.Get("id");
	    			m_tdraw = null;
					m_tcountry = row.Get("country");
					m_tcountry = m_tcountry.toLowerCase();
	    			// An empty latitude or longitude becomes 0.0, so distance is still computed
	    			// instead of parsing failing.
	    			m_tlat = row.Get("latitude").length() > 0 ? Double.parseDouble(row.Get("latitude")):0.0;
	    			m_tlng = row.Get("longitude").length() > 0 ? Double.parseDouble(row.Get("longitude")):0.0;
	    			
	    			// Example: a male partner gives "(" + the male distance label + the
	    			// getDistanceKm result + ")", which becomes both the title text and the second
	    			// line of the join row.
	    			String info = "(";
	    			info += m_tgender.equals("MALE") ? getResources().getString(R.string.user_distance_male):getResources().getString(R.string.user_distance_female);
	    			info += m_util.getDistanceKm(m_config.getLAT(), m_config.getLNG(), m_tlat, m_tlng);
	    			info += ")";
	    			
	    			if( m_config.getUseAutoClean() ){
	    				m_alList.clear();
	    			}
	    			
		    		ChatBody body = new ChatBody();
		    		body.m_contents = getResources().getString(R.string.user_join);
		    		body.m_userid = row.Get("sid");
		    		body.m_contents += "\n";
		    		body.m_contents += info;
		    		m_alList.add(body);
		    		
		    		try{
		    			// The own photo is decoded again on each join. A missing file leaves
		    			// m_myimage as it was.
		    			File file = new File(m_config.getProfilePic());
		    			if(file.exists()){
		    				m_myimage = BitmapFactory.decodeFile(file.getPath());
		    			}		    			
		    		}
		    		catch(Exception e){
		    		}
		    		
		    		// With world chat on, the partner's upper-cased code is compared with each
		    		// Country.country. Every match adds a row with the full name and the partner
		    		// and own codes, e.g. "kr,us".
		    		if( m_config.getUseWorldChat() ){
		    			String countryUpper = m_tcountry;
		    			countryUpper = countryUpper.toUpperCase();
		    			for( int i = 0 ; i < m_alCountry.size() ; i++ ){
		    				Country c = m_alCountry.get(i);
		    				if( c.country.equals( countryUpper ) ){
			    				ChatBody body2 = new ChatBody();
					    		body2.m_contents = getResources().getString(R.string.from_join1) + " " + c.fullname + " " +
					    				getResources().getString(R.string.from_join2) + "/" + m_tcountry + "," +m_country;
					    		body2.m_userid = "ADMIN";
					    		m_alList.add(body2);		    					
		    				}
		    			}
		    		}
		    		
		    		m_title.setText(info);
		    		m_aaList.notifyDataSetChanged();
		    		m_input.setText("");	    			
				    // Enabling the actions here pairs with the disabling in onCreate and on
				    // detach.
				    m_more.setEnabled(true);
				    m_send.setEnabled(true);
				    m_addfriend.setEnabled(true);
					
		    		// The configured greeting is sent automatically to each new partner when that
		    		// setting is on.
		    		if( m_config.getUseAutoHello() ){
		    			m_service.send_random_chat(m_config.getHelloMessage());
		    		}
	    		}
	    	} else if(note.equals("randomtalkdetach")) {
	    		// Only a partner's departure clears the partner fields; a detach note for the
	    		// user's own id is ignored.
	    		if(!row.Get("id").equals(m_config.getUserid())) {
	    			m_joined = false;
	    			ChatBody body = new ChatBody();
		    		body.m_contents = getResources().getString(R.string.user_part);
		    		body.m_userid = row.Get("sid");
		    		m_title.setText("");
		    		
			    	m_tgender = "";
			    	m_tid = "";
	    			m_tdraw = null;
			    	m_tlat = 0.0;
			    	m_tlng = 0.0;
		    		
		    		m_alList.add(body);
		    		m_aaList.notifyDataSetChanged();
		    		m_input.setText("");	    			
				    m_more.setEnabled(false);
				    m_send.setEnabled(false);
				    m_addfriend.setEnabled(false);
	    		}
	    	}
       	} else if(row.Get("type").equals("operate")) {
       		if( row.Get("note").equals("friendrequest") ){
       			// Friend request and alias prompts appear only when they come from the current
       			// partner.
       			if( row.Get("sid").equals(m_tid) ){
       				acceptFriend();
       			}
       		}
       		else if( row.Get("note").equals("requestalias") ){
       			if( row.Get("sid").equals(m_tid) ){
       				aliasFriend();
       			}
       		}
       		else if( row.Get("note").equals("friendallow") ){
    	    	// The partner accepted, so the current partner fields are stored as an ONLINE
    	    	// friend, replacing any earlier row for m_tid.
    	    	ChatBody body = new ChatBody();
	    		body.m_contents = getResources().getString(R.string.friendallow);
	    		body.m_userid = "ADMIN";
	    		m_alList.add(body);
	    		m_aaList.notifyDataSetChanged();
	    		
	    		m_frienddb.open();
	    		m_frienddb.delete(m_tid);
	    		m_frienddb.insert(m_tid, "", m_tgender, "", m_tlat+"", m_tlng+"", "ONLINE", m_tcountry);
	    		m_frienddb.close();
       		}
       		else if( row.Get("note").equals("frienddeny") ){
    	    	ChatBody body = new ChatBody();
	    		body.m_contents = getResources().getString(R.string.frienddeny);
	    		body.m_userid = "ADMIN";
	    		m_alList.add(body);
	    		m_aaList.notifyDataSetChanged();
       		}
       	} else if(row.Get("type").equals("rnote")) {
       		// 랜덤톡 메시지 노티 수신.
       		if( m_tdraw == null ){
    			String thumbnail = "http://pf.profile-server.example/" + m_tid + "-128X128.JPG";
                m_draw.fetchDrawableOnThread(thumbnail, null);           			
       		}
	    	
       		// The message text is Base64 in the note field; it is decoded to bytes and turned into
       		// a String with the platform default charset.
       		String contents = new String(Base64.decodeBase64(note.getBytes()));
	    	String translate = "";
	    	if( !m_config.getTopWindow().equals("CHATROOM") ){
		    	m_service.playSound(2);
    		}
	    	// Only messages from others are translated; the translation is shown under the text by
	    	// getView.
	    	if( m_config.getUseTranslate() && !row.Get("sid").equals(m_config.getUserid()) ){
	    		translate = m_util.translate(this, contents);
	    	}
    	    ChatBody body = new ChatBody();
    		body.m_contents = contents;
    		body.m_translate = translate;
    		body.m_userid = row.Get("sid");
    		body.m_type = "note";
    		body.m_time = m_util.getNowTime();
    		// A row from the partner gets the partner's gender for its fallback icon; the user's
    		// own row gets m_gender.
    		if( body.m_userid.equals(m_config.getUserid()) == false ){
    			body.m_gender = m_tgender;
    		}
    		else {
    			body.m_gender = m_gender;
    		}
    		m_alList.add(body);
    		m_aaList.notifyDataSetChanged();    		
       	} else if(row.Get("type").equals("rimage")) {
       		// 이미지 노티 수신
       		if( m_tdraw == null ){
				String thumbnail = "http://pf.profile-server.example/" + m_tid + "-128X128.JPG"; 
				m_draw.fetchDrawableOnThread(thumbnail, null);
       		}

			if( !m_config.getTopWindow().equals("CHATROOM") ){
				m_service.playSound(2);
    		}
    	    ChatBody body = new ChatBody();
    		// The full image URL is opened by the list click handler. The thumbnail URL is what
    		// getView draws.
    		body.m_contents = row.Get("url");
    		body.m_userid = row.Get("sid");
    		body.m_type = "image";
    		body.m_url = row.Get("url");
    		body.m_thmurl = row.Get("thmurl");
    		body.m_time = m_util.getNowTime();
    		if( body.m_userid.equals(m_config.getUserid()) == false ){
    			body.m_gender = m_tgender;
    		}
    		else {
    			body.m_gender = m_gender;
    		}
    		m_alList.add(body);
    		m_aaList.notifyDataSetChanged();    		
       	} else if(row.Get("type").equals("rgps")) {
       		// GPS 노티 수신
       		if( m_tdraw == null ){
    			String thumbnail = "http://pf.profile-server.example/" + m_tid + "-128X128.JPG";      			
       			m_draw.fetchDrawableOnThread(thumbnail, null);
       		}

    		if( !m_config.getTopWindow().equals("CHATROOM") ){
    			m_service.playSound(2);
    		}
    	    ChatBody body = new ChatBody();
    		body.m_contents = "";
    		body.m_userid = row.Get("sid");
    		body.m_type = "gps";
    		// Current milliseconds give each map row its own key, passed with the map URL to the
    		// drawable manager's get and fetch calls.
    		body.m_seq = System.currentTimeMillis()+"";
    		body.m_lat = row.Get("latitude");
    		body.m_lng = row.Get("longitude");
    		body.m_time = m_util.getNowTime();
    		if( body.m_userid.equals(m_config.getUserid()) == false ){
    			body.m_gender = m_tgender;
    		}
    		else {
    			body.m_gender = m_gender;
    		}
    		m_alList.add(body);
    		m_aaList.notifyDataSetChanged();    		
       	}
       	m_aaList.notifyDataSetChanged();
    }
    
    /**
     * FRIENDREQUEST 프로토콜 비동기 응답 프로그램
     * args0 : 메시지 응답값.
     */
    public void resProc_FRIENDREQUEST(String data) {
		if(data.substring(0, 2).equals("OK")) {
    		ChatBody body = new ChatBody();
    		body.m_contents = getResources().getString(R.string.friendrequest);
    		body.m_userid = "ADMIN";
    		m_alList.add(body);    		    		
    		m_aaList.notifyDataSetChanged();
		}
		else {
			String reason = "";
			// Order matters: "TIDNOTONLINE" is tested only after "USERNOTONLINE", and "ACCEPT"
			// before the general "FRIEND".
			if( data.indexOf("USERNOTONLINE") != -1 ){
				reason = getResources().getString(R.string.friend_error_usernotonline);
			} else if( data.indexOf("TIDNOTONLINE") != -1 ){
				reason = getResources().getString(R.string.friend_error_tidnotonline);
			} else if( data.indexOf("DELIVERY") != -1 ){
				reason = getResources().getString(R.string.friend_error_delivery);
			} else if( data.indexOf("REJECT") != -1 ){
				reason = getResources().getString(R.string.friend_error_reject);
			} else if( data.indexOf("BLOCK") != -1 ){
				reason = getResources().getString(R.string.friend_error_block);
			} else if( data.indexOf("DELETE") != -1 ){
				reason = getResources().getString(R.string.friend_error_delete);
			} else if( data.indexOf("ACCEPT") != -1 ){
				reason = getResources().getString(R.string.friend_error_accept);
			} else if( data.indexOf("FRIEND") != -1 ){
				reason = getResources().getString(R.string.friend_error_friend);
			}
			
			if( !reason.equals("") ){
	    		ChatBody body = new ChatBody();
	    		body.m_contents = reason;
	    		body.m_userid = "ADMIN";
	    		m_alList.add(body);    		    		
	    		m_aaList.notifyDataSetChanged();
			}						
		}
    }    
 
    /**
     * FRIENDRESPONSE 응답 통지 프로세싱.
     */
    public void resProc_FRIENDRESPONSE(String data) {
		// A successful response adds nothing. A failure whose text matches none of the keywords is
		// also dropped silently.
		if(!data.substring(0, 2).equals("OK")) {
			String reason = "";
			if( data.indexOf("USERNOTONLINE") != -1 ){
				reason = getResources().getString(R.string.friend_error_usernotonline);
			} else if( data.indexOf("TIDNOTONLINE") != -1 ){
				reason = getResources().getString(R.string.friend_error_tidnotonline);
			} else if( data.indexOf("NOTFRIENDREQUEST") != -1 ){
				reason = getResources().getString(R.string.friend_error_notfriendrequest);
			} else if( data.indexOf("TIDNOTFRIEND") != -1 ){
				reason = getResources().getString(R.string.friend_error_tidnotfriend);
			} else if( data.indexOf("DELIVERY") != -1 ){
				reason = getResources().getString(R.string.friend_error_delivery);
			}
			
			if( !reason.equals("") ){
	    		ChatBody body = new ChatBody();
	    		body.m_contents = reason;
	    		body.m_userid = "ADMIN";
	    		m_alList.add(body);    		    		
	    		m_aaList.notifyDataSetChanged();
			}
		}
    }
    
    /**
     * FRIENDALIAS 프로토콜 비동기 응답 프로그램
     */
    public void resProc_FRIENDALIAS(String data) {
		// Only success is reported; an alias failure adds no row.
		if(data.substring(0, 2).equals("OK")) {
    		ChatBody body = new ChatBody();
    		body.m_contents = getResources().getString(R.string.friendcomplete);
    		body.m_userid = "ADMIN";
    		m_alList.add(body);    		    		
    		m_aaList.notifyDataSetChanged();
		}
    }

    /**
     * 상대방 프로필 정보 표시.
     */
    public void showProfile(String tid, String data) {
    	String nick = "";
    	String introduction = "";
    	
		String[] arr = data.split("\r\n");
		if( arr.length >= 3 ){
	   		ResultMap row = new ResultMap(arr[arr.length-1]);
	   		
	   		nick = row.GetBase64("nick");
	   		row.GetBase64("agent");
	   		introduction = row.GetBase64("introduction");
		}

		if( nick.equals("") ){
    		ChatBody body = new ChatBody();
    		body.m_contents = getResources().getString(R.string.hasnotprofile);
    		body.m_userid = "ADMIN";
    		m_alList.add(body);    		    		
    		m_aaList.notifyDataSetChanged();
		}
		else {
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.showprofile, null);
			AlertDialog dlg = new AlertDialog.Builder(this)
				 .setTitle(nick)
				 .setView(textEntryView)
				 .setPositiveButton(	getResources().getString(R.string.ok), 
						 				new DialogInterface.OnClickListener() {
								            public void onClick(DialogInterface dialog, int whichButton) {
								            }
						 				})
				 .create();
		       
		    // The thumbnail is built from the tid argument, not m_tid, and loaded into the
		    // dialog's image view in the background.
		    String thumbnail = "http://pf.profile-server.example/" + tid + "-128X128.JPG";
			ImageView profile_image = (ImageView)textEntryView.findViewById(R.id.gender_image);
			TextView profile_introduction = (TextView)textEntryView.findViewById(R.id.body_text);
			profile_introduction.setText(introduction);
		    m_draw.fetchDrawableOnThread(thumbnail, profile_image);
		    
			dlg.show();
		}
    }
    
    /**
     * Adapter over the enclosing m_alList. It reads the activity's partner and config state while
     * drawing, so it must be used from the UI thread.
     */
    public class ChatBodyAdapter extends BaseAdapter {
		public ChatBodyAdapter() {
		}
	
		@Override
		public int getCount() {
			return m_alList.size();
		}
	
		@Override
		public ChatBody getItem(int position) {
			return m_alList.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public class ViewHolder {
	        TextView label1;
	        TextView label2;
	        TextView label3;
	        ImageView image;
	        CheckedTextView check;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        // A fresh layout is inflated on every call rather than reusing convertView, so each
	        // row is rebuilt completely from the ChatBody.
	        View view;
			final ChatBody item = getItem(position);
			if(item == null) {
				view = null;
			} else {
				LayoutInflater vi = getLayoutInflater();
					
				String country = "";
				
				// ADMIN rows use the centred notice layout. The user's own rows use the right
				// layout with m_country, and all others the left layout with m_tcountry for the
				// flag.
				if(item.m_userid.equals("ADMIN")) {
					view = vi.inflate(R.layout.chatbody_center, null);
				} else {
					if(item.m_userid.equals(m_config.getUserid())) {
						country = m_country;
						view = vi.inflate(R.layout.chatbody_right, null);
					} else {
						country = m_tcountry;
						view = vi.inflate(R.layout.chatbody_left, null);
					}
				}
				
				// Any exception while filling the row is swallowed, leaving the row as far as it
				// was filled.
				try{
					if(item.m_userid.equals("ADMIN")) {
						TextView label= (TextView)view.findViewById(R.id.body_text);
						label.setText(item.m_contents);
					} else {
						TextView label = (TextView)view.findViewById(R.id.body_text);
						ImageView image = (ImageView)view.findViewById(R.id.body_image);
						ImageView map = (ImageView)view.findViewById(R.id.body_map);
						
						TextView time = (TextView)view.findViewById(R.id.time_text);
						time.setText(item.m_time);
		 				 
						if(item.m_type.equals("image")) {
							image.setVisibility(View.VISIBLE);
							label.setVisibility(View.GONE);
							map.setVisibility(View.GONE);
							
							Drawable d = m_draw.get(item.m_thmurl);
							if(d == null) {
								m_draw.fetchDrawableOnThread(item.m_thmurl, image);
							} else {
								image.setImageDrawable(d);
							}
						} else if(item.m_type.equals("gps")) {
							// The map thumbnail URL is rebuilt on each draw from the row's
							// coordinates: zoom 16, 252x252, one blue "D" marker. The drawable
							// manager keys it together with m_seq.
							item.m_thmurl = 
									"http://maps.google.com/maps/api/staticmap?" + 
									"zoom=16&size=252x252&maptype=roadmap&markers=color:blue|label:D|" + item.m_lat + "," + item.m_lng + "&sensor=false";
							map.setVisibility(View.VISIBLE);
							image.setVisibility(View.GONE);
							label.setVisibility(View.GONE);
							
							Drawable d = m_draw.get(item.m_thmurl, item.m_seq);
							if(d == null) {
								m_draw.fetchDrawableOnThread(item.m_thmurl, map,item.m_seq);
							} else {
								map.setImageDrawable(d);
							}
				    	} else {
							image.setVisibility(View.GONE);
							label.setVisibility(View.VISIBLE);
							
							// A non-empty translation is shown on its own line in parentheses
							// below the original text.
							if( item.m_translate.equals("") ){
								label.setText(item.m_contents);
							}
							else {
								label.setText(item.m_contents+"\n("+item.m_translate+")");
							}
						}
						
						// Flags are drawn only once a partner country is known and world chat is
						// on. The asset is flags/<code>.png; a missing file is caught and the flag
						// stays empty.
						if( !m_tcountry.equals("") && m_config.getUseWorldChat() ){
							ImageView imagecountry = (ImageView)view.findViewById(R.id.country_image);
							try{
								if( !country.equals("") ){
									InputStream flag = getResources().getAssets().open("flags/"+country+".png");
									imagecountry.setImageDrawable(BitmapDrawable.createFromStream(flag, country+".png"));
									flag.close();
								}
							}
							catch(Exception e){
							}
						}
				 	
						ImageView gender = (ImageView)view.findViewById(R.id.gender_image);	
						// Partner avatar: the thumbnail is loaded into m_tdraw at most once per
						// partner. Until then, or when it counts as no photo, the gender icon is
						// used.
						if( item.m_userid.equals(m_config.getUserid()) == false ){
							if( m_tdraw == null ){
				    			String thumbnail = "http://pf.profile-server.example/" + m_tid + "-128X128.JPG";
					        	
							    File f = m_draw.getFile(thumbnail);
								// A thumbnail not cached yet, or one of 1000 bytes or less, counts as
								// no photo. The gender icon is shown instead. Larger files are loaded
								// once into m_tdraw.
								if( f == null || f.length() <= 1000 ){
									m_bnoimage = true;
						        }
								else {        	
									m_tdraw = m_draw.get(thumbnail);  
									m_bnoimage = false;
						        }
				    		}
				    	    
				    	    if( m_bnoimage == false && m_tdraw != null) {
				    	    	gender.setImageDrawable(m_tdraw);
				    	    }
				    	    else {
				    	    	if( item.m_gender.equals("MALE") ){
						    	    gender.setImageResource(R.drawable.icon_man);				    	    			
				    	    	}
				    	    	else if( item.m_gender.equals("FEMALE") ){
						    	    gender.setImageResource(R.drawable.icon_women);				    	    			
				    	    	}
				    	    }    	    										    	    
						}
						else {
							// Own avatar: the decoded profile photo if one is configured and
							// loaded, otherwise the gender icon. A gender other than MALE or
							// FEMALE keeps the layout's default image.
							if( !m_config.getProfilePic().equals("") ){
								if( m_myimage != null ){
									gender.setImageBitmap(m_myimage);						    	    
								}
								else {
						    	    if( item.m_gender.equals("MALE") ){
							    	    gender.setImageResource(R.drawable.icon_man);				    	    			
					    	    	}
					    	    	else if( item.m_gender.equals("FEMALE") ){
							    	    gender.setImageResource(R.drawable.icon_women);				    	    			
					    	    	}				    	    
								}
							}
							else {
					    	    if( item.m_gender.equals("MALE") ){
						    	    gender.setImageResource(R.drawable.icon_man);				    	    			
				    	    	}
				    	    	else if( item.m_gender.equals("FEMALE") ){
						    	    gender.setImageResource(R.drawable.icon_women);				    	    			
				    	    	}								
							}
						}
					}
				}
				catch(Exception e){
				}
			}
			return view;
		}
    }	
}
