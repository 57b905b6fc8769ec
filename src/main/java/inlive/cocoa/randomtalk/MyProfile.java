/*
 * Lets the user edit a nickname, introduction, birth year, gender and profile photo, prefilled
 * from RandomTalkConfig, and sends the changes through a ServiceManager bound in onCreate. Saving
 * checks year and gender first. With a newly picked image it makes a thumbnail and uploads it
 * through ImageUploader, whose result reaches m_handler and then calls update_profile. Without one
 * it calls update_profile directly. The service answers through m_callback: "OK UPDATEPROFILE"
 * copies the m_temp values into the config, then opens RandomTalkMain if a profile was still
 * required, or shows a dialog that closes this screen.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyProfile extends Activity implements OnClickListener {
	/**
	 * Passed to ServiceManager. receiveMessage only handles senders 0 and this value.
	 */
	final private int MESSAGE_FILTER = 630;
	
	/**
	 * Codes matched against msg.what in m_handler; m_handler is the handler given to
	 * ImageUploader. IMAGE_UPLOADED and IMAGE_UPLOADOK are handled the same way.
	 */
	final private int IMAGE_UPLOADED = 500;

	final private int IMAGE_UPLOADOK = 501;

	final private int IMAGE_UPLOADFAIL = 502;

	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	final private int CAMERA_RESULT = 6;

	final private int IMAGE_SELECT = 7;

	/**
	 * Item ids of the context menu built for the profile picture.
	 */
	final private int MENU_IMAGENEW = 10;
	final private int MENU_IMAGEOPEN = 11;
	
	private Context m_context;
	
	private ServiceManager m_service;
	private BBUtil m_util;
	private ImageUploader m_uploader;

	private EditText m_edit_nick;
	private EditText m_edit_introduce;
	private ImageView m_image_profile;
	private Spinner m_spinner_year;
	private Spinner m_spinner_gender;
	private ArrayAdapter<CharSequence> m_adapterYear;

	private RandomTalkConfig m_config;

	/**
	 * Used as the newest year in the spinner when m_util.now() returns an empty string.
	 */
	private int m_lastyear = 2011;
	/**
	 * Adapter position, not a year: position 0 is the "select year" prompt, so 0 means no year
	 * chosen.
	 */
	private int m_selectyear = 0;
	/**
	 * Position in the gender spinner: 1 maps to "MALE", 2 to "FEMALE", 0 to unset.
	 */
	private int m_selectgender = 0;
	
	/**
	 * Values sent to the service and saved to the config once it confirms. An emptied edit field
	 * does not overwrite them, so a value from an earlier save attempt stays.
	 */
	String m_temp_nick = "";
	String m_temp_introduce = "";
	String m_temp_age = "";
	String m_temp_gender = "";
	/**
	 * A non-empty path makes save take the thumbnail-and-upload route.
	 */
	String m_temp_image_path = "";
	String m_resize_image_path = "";
	
	/**
	 * Content URI made just before the camera starts, queried again in onActivityResult.
	 */
	public Uri m_photoUri;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.profile);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.profile_title);

		m_context = this;
		
        m_util = new BBUtil();
        m_config = new RandomTalkConfig(this);
		m_uploader = new ImageUploader(this, m_handler);
		
		m_service = new ServiceManager(this, MESSAGE_FILTER);
		// The activity cannot work without the service, so a failed bind closes it; onReady in
		// m_callback then starts the service.
		if(!m_service.bindService(m_callback)) {
			finish();
		}
		
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.profile_pic).setOnClickListener(this);
		
		m_edit_nick = (EditText)findViewById(R.id.profile_nick);
		m_edit_introduce = (EditText)findViewById(R.id.profile_introduce);
		m_image_profile = (ImageView)findViewById(R.id.profile_pic);
		
		m_spinner_year = (Spinner)findViewById(R.id.profile_year);
		m_adapterYear = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        m_adapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        m_spinner_year.setAdapter(m_adapterYear);
        m_spinner_year.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(
					android.widget.AdapterView<?> parent,
					View view, int position, long id) {
				m_selectyear = position;
			}
			@Override
			public void onNothingSelected(
					android.widget.AdapterView<?> parent) {
			}
		});
        
        String date = m_util.now();
        // Takes the first four characters of m_util.now() as the year.
        if( date.equals("")==false ) m_lastyear = Integer.parseInt(date.substring(0,4));
        
        registerForContextMenu(m_image_profile);
        
        // The prompt sits at position 0, so the year m_lastyear-i lands at position i+1; hence
        // setSelection(i+1) below.
        m_adapterYear.add(getString(R.string.profile_year_select));
        m_adapterYear.notifyDataSetChanged();
        m_spinner_year.setSelection(0);
        
        // Lists m_lastyear down to m_lastyear-100. That is 101 entries, e.g. 2011 to 1911.
        for(int i=0; i<=100; i++) {
        	String year = (m_lastyear-i)+"";
        	m_adapterYear.add(year);
        	if(m_config.getProfileYear().equals("") == false && 
        			year.equals(m_config.getProfileYear()))
        		m_spinner_year.setSelection(i+1);
        }
		
		m_spinner_gender = (Spinner)findViewById(R.id.profile_gender);
		m_spinner_gender.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(
					android.widget.AdapterView<?> parent,
					View view, int position, long id) {
				m_selectgender = position;
			}
			@Override
			public void onNothingSelected(
					android.widget.AdapterView<?> parent) {
			}
		});
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.gender,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_spinner_gender.setAdapter(adapter);
        
        // Same mapping onClick uses to turn the spinner position back into a string.
        if(m_config.getProfileGender().equals("MALE")) {
        	m_spinner_gender.setSelection(1);
        }
        else if(m_config.getProfileGender().equals("FEMALE")) {
        	m_spinner_gender.setSelection(2);
        }
        else {
        	m_spinner_gender.setSelection(0);
        }
        
        m_edit_nick.setText(m_config.getProfileNick());
        m_edit_introduce.setText(m_config.getProfileIntro());
        
        setProfileImage(m_config.getProfilePic());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard for both text fields when the screen leaves the foreground.
		imm.hideSoftInputFromWindow(m_edit_nick.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(m_edit_introduce.getWindowToken(), 0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		m_service.unbindService();
		
		super.onDestroy();
	}
	
	@Override 
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.profile_pic:
			m_image_profile.showContextMenu();
			break;
		case R.id.cancel :
			finish();
			break;
		case R.id.save :
			if(m_edit_nick.getText().toString().length() >0 )	m_temp_nick = m_edit_nick.getText().toString();
			if(m_edit_introduce.getText().toString().length() >0 )	m_temp_introduce = m_edit_introduce.getText().toString();
			// Position 0 is the prompt. Position 1 gives m_lastyear, e.g. 2011; position 3 gives
			// 2009.
			if(m_selectyear>0) m_temp_age = m_adapterYear.getItem(m_selectyear).toString();
			if(m_selectgender == 1) {
                m_temp_gender = "MALE";
			}
			else if(m_selectgender == 2) {
                m_temp_gender = "FEMALE";
			}
			
			// Year and then gender are required; nickname and introduction may stay empty.
			if(m_temp_age.equals(""))
				showDialog(getString(R.string.profile_year_select), false);
			else if(m_temp_gender.equals(""))
				showDialog(getString(R.string.profile_gender_select), false);
			else if(m_temp_image_path.equals("") == false) {
				File newFile = m_uploader.makeProfileThumbnail(m_temp_image_path);
				if(newFile != null) {
					m_resize_image_path = newFile.getAbsolutePath();
					m_uploader.profileImageUpload(m_resize_image_path);	
				}
			}
			else {
				// The last argument is empty because no image changes. A return other than 1 means
				// the request failed here; success is only confirmed by the callback message.
				if(m_service.update_profile(m_temp_nick, m_temp_age, m_temp_introduce, "") != 1) {
					showDialog(m_context.getString(R.string.profile_error), false);
				}
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String strPath = "";
		
		if(requestCode == CAMERA_RESULT) {
			// Resets the external mode set to true just before the camera or gallery was started.
			m_config.saveExternalMode(false);
			
			if(resultCode==RESULT_OK) {
				try {
					// Column index 1 of the returned row is taken as the file path. Any exception
					// leaves the picture and m_temp_image_path unchanged.
					Cursor c = getContentResolver().query(m_photoUri, null, null, null, null);
					if(c != null) {
						c.moveToFirst();
						if( !c.isAfterLast() ) {
							strPath = c.getString(1);
							m_temp_image_path = strPath;
							setProfileImage(m_temp_image_path);
						}
						c.close();
					}
				} catch (Exception e) {
				}
			}
		}
		else if(requestCode == IMAGE_SELECT) {
			m_config.saveExternalMode(false);
			
			// data is null when the picker returns nothing, e.g. on cancel; the external mode has
			// already been reset above.
			if(data == null) return;
			try {
				Uri curImgURI = data.getData();
				Cursor c = getContentResolver().query(curImgURI, null, null, null, null);
				if(c != null) {
					c.moveToFirst();
					if( !c.isAfterLast() ) {
						strPath = c.getString(1);
						m_temp_image_path = strPath;
						setProfileImage(m_temp_image_path);
					}
					c.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		switch(v.getId()) {
		case R.id.profile_pic :
			menu.add(0, MENU_IMAGENEW, 0, getResources().getString(R.string.menu_image_new));
			menu.add(0, MENU_IMAGEOPEN, 1, getResources().getString(R.string.menu_image_open));
			break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_IMAGENEW) {
			m_config.saveExternalMode(true);
			
			// The timestamp becomes the title of a new MediaStore row whose URI is handed to the
			// camera as its output.
			SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
			String filename =  timeStampFormat.format(new Date());
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, filename);
			
			m_photoUri = MyProfile.this.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
					values);
			
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, m_photoUri);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);  //High quality
			startActivityForResult(intent, CAMERA_RESULT);
		}
		else if (item.getItemId() == MENU_IMAGEOPEN) {
			m_config.saveExternalMode(true);
			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, IMAGE_SELECT);
		}
		
		// Reports every item as handled, including ids not matched above.
		return true;
	}
	
	/**
	 * Shows the image at strPath, decoded at a reduced size so that a camera photo fits in memory.
	 * A missing file or decode error leaves the current image unchanged.
	 */
	private void setProfileImage(String strPath) {
		try {
			File file = new File(strPath);
			if(file.exists()) {
				// Sampled down to no less than the 158-pixel width of the profile thumbnail.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(strPath, options);
				options.inSampleSize = Math.max(1, options.outWidth / 158);
				options.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeFile(strPath, options);
				m_image_profile.setImageBitmap(bitmap);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Receives service events. Only sender 0 or MESSAGE_FILTER is acted on, matched by substring.
	 */
	private IRandomTalkServiceCallback m_callback = new IRandomTalkServiceCallback.Stub() {

		@Override
		public void onReady() throws RemoteException {
			m_service.start();
		}
		
		@Override
		public void receiveMessage(int sender, String message) throws RemoteException {
			if(sender == 0 || sender == MESSAGE_FILTER) {
				if(message.indexOf("OK UPDATEPROFILE") != -1) {
					 // Binder callbacks run off the main thread, so config writes and UI work are
					 // posted to m_handler.
					 m_handler.post(new Runnable() {

						@Override
						public void run() {
							m_config.saveProfileNick(m_temp_nick);
							m_config.saveProfileGender(m_temp_gender);
							m_config.saveProfileYear(m_temp_age);
							m_config.saveProfileIntro(m_temp_introduce);
							// Only a newly uploaded thumbnail replaces the stored picture path.
							if(!m_resize_image_path.equals(""))
								m_config.saveProfilePic(m_resize_image_path);
							
							// A profile still being required means this is first-time setup, so
							// the flow continues to the main screen instead of showing a dialog.
							if(m_config.getNeedProfile() == true) {
								m_config.setNeedProfile(false);
								
								Intent intendMain = new Intent(MyProfile.this, RandomTalkMain.class);
								startActivity(intendMain);
								MyProfile.this.finish();
							}
							else {
								showDialog(m_context.getString(R.string.profile_ok), true);
							}
						}
					 });
				}
				else if(message.indexOf("ERR UPDATEPROFILE") != -1) {
					 m_handler.post(new Runnable() {
						@Override
						public void run() {
							showDialog(m_context.getString(R.string.profile_error), false);
						}
					 });
				}
			}
		}

		@Override
		public void resultSendDirectMessage(String mkey)
				throws RemoteException {
		}
		
		@Override
		public void receiveDirectMessage(String message)
				throws RemoteException {
		}
	};
	
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case IMAGE_UPLOADED :
				// After an "OK" upload, the profile is sent with m_util.now() as the last argument
				// instead of an empty string.
				if(msg.obj.toString().equals("OK")) {
					if(m_service.update_profile(m_temp_nick, m_temp_age, m_temp_introduce, m_util.now()) != 1) {
						showDialog(m_context.getString(R.string.profile_error), false);
					}
				}
				break;
			case IMAGE_UPLOADOK :
				if(msg.obj.toString().equals("OK")) {
					if(m_service.update_profile(m_temp_nick, m_temp_age, m_temp_introduce, m_util.now()) != 1) {
						showDialog(m_context.getString(R.string.profile_error), false);
					}
				}
				break;
			case IMAGE_UPLOADFAIL :
				showDialog(m_context.getString(R.string.profile_image_error), false);
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Shows a modal alert with one button; with bClose true, pressing it also finishes the
	 * activity.
	 */
	private void showDialog(String strMessage, final boolean bClose) {
		new AlertDialog.Builder(this)
        .setTitle(R.string.title_alert)
        .setMessage(strMessage)
        .setCancelable(false)
        .setPositiveButton(R.string.ok, 
    		new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(bClose) MyProfile.this.finish();
				}
        })
		.show();
	}
}
