/*
 * Collects the user's country and mobile number for SMS verification. The country rows come from
 * the country.xml asset and fill m_alCountry, which CountryAdapter shows in the spinner; choosing
 * a row copies its code into a TextView. The initial selection follows the device locale's
 * country. On next, the input is checked, four values are saved into RandomTalkConfig and
 * RegisterSetAuthNumber is opened; the screen records registration step "2".
 */
package inlive.cocoa.randomtalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

///////////////////////////////////////////////////////////////////////////////
/// @class RegisterGetAuthTarget
///   @brief 전화번호입력
///////////////////////////////////////////////////////////////////////////////
public class RegisterGetAuthTarget extends Activity implements View.OnClickListener {
	private RandomTalkConfig m_config;
	private Spinner m_spinner;
	private EditText m_mobile;
	private TextView m_countrycode;
	private CountryAdapter m_adapter;
	/**
	 * Backing list shared with m_adapter; makeCountryList fills it in place, so the adapter shows
	 * the rows once notifyDataSetChanged runs.
	 */
	private ArrayList<Country> m_alCountry = new ArrayList<Country>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.getauthtarget);
		
		m_config = new RandomTalkConfig(this);
		findViewById(R.id.next).setOnClickListener(this);
		
		m_mobile = (EditText)findViewById(R.id.mobile_number);		
		m_countrycode = (TextView)findViewById(R.id.countrycode);		
		m_spinner = (Spinner)findViewById(R.id.country);
		
		// The listener reads m_adapter only when a selection event fires, so it works even though
		// the adapter is assigned below.
		m_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Country row = m_adapter.getItem(position);
				m_countrycode.setText(row.code);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		// The adapter must exist before makeCountryList, which calls notifyDataSetChanged on it.
		m_adapter = new CountryAdapter(this, android.R.layout.simple_spinner_item, m_alCountry);
		m_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinner.setAdapter(m_adapter);
		
		makeCountryList();
		
		Locale clsLocale = getResources().getConfiguration().locale;
		// The loop does not break, so if several rows share the locale's country the last one is
		// selected; if none match, the spinner keeps its first row.
		for(int i = 0 ; i < m_alCountry.size() ; i++){
			Country row = m_alCountry.get(i);
			if(row.country.equals(clsLocale.getCountry())){
				m_spinner.setSelection(i);
			}
		}
		
		m_config.saveRegistStep("2");
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	public void onClick(View v){
		switch(v.getId()){
		case R.id.next:
		  // The code view stays empty when nothing has been selected, for example when the country
		  // list failed to load.
		  if(m_countrycode.getText().length() == 0){
		    showDialog(getString(R.string.need_country_code));
		  } else if(m_mobile.getText().length() < 6){
				showDialog(getString(R.string.need_mobile_number));
			} else {
				Country country = (Country)m_spinner.getSelectedItem();
				if(country != null){
					String phone = m_mobile.getText().toString();
					String phone_human = m_mobile.getText().toString();
					// replace the leading zero with the country calling code
					if(phone_human.substring(0, 1).equals("0")){
						phone_human = country.ncode + phone_human.substring(1);
					}
					
					// The number as typed and the prefixed form are kept separately;
					// RegisterSetAuthNumber sends both to the server.
					m_config.savePhoneNumber(phone);
					m_config.savePhoneFullNumber(phone_human);
					m_config.saveCountryNumber(country.ncode);
					m_config.saveCountryCode(country.country);
					
					Intent intent = new Intent(this, RegisterSetAuthNumber.class);
					startActivity(intent);
					finish();
				}
			}
			break;
		}
	}
	
	/**
	 * One row of country.xml: country is matched against the locale's country, code is shown
	 * beside the number, and ncode is the prefix used for the full number; toString gives
	 * fullname, the text the spinner shows.
	 */
	public class Country {
		String country;
		String code;
		String fullname;
		String ncode;
		public String toString(){
			return fullname;
		}
	}
	
	public class CountryAdapter extends ArrayAdapter<Country>{
		/**
		 * Layout id given at construction; both getView and getDropDownView inflate it when no
		 * view can be recycled.
		 */
		int m_nResourceId = 0;
		 
		public CountryAdapter(Context context, int textViewResourceId,ArrayList<Country> items){
			 super(context, textViewResourceId, items);
			 m_nResourceId = textViewResourceId;
		 }
		 
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			 View v = convertView;
			 Country item = getItem(position);
			 
			 // A recycled convertView is reused as is, and only its text1 label is overwritten.
			 if(v == null){
			    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    v = vi.inflate(m_nResourceId, null);
			 }
			 if(item != null){
			    TextView text = (TextView)v.findViewById(android.R.id.text1);
			       
			    if(text != null){
			       text.setText(item.fullname);
			    }
			 }
			 return v;
		}
		
		@Override 
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
		    View v = convertView;
		    Country item = getItem(position);
		       
		    if(v == null){
		    	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	v = vi.inflate(m_nResourceId, null);
		    }
		    if(item != null){
		    	TextView text = (TextView)v.findViewById(android.R.id.text1);
		       
		    	if(text != null){
		    		text.setText(item.fullname);
		    	}
		    }
		    return v;
		}
	}
	
	private void makeCountryList(){
		try{
			DocumentBuilderFactory dobf = DocumentBuilderFactory.newInstance();
			DocumentBuilder dob = dobf.newDocumentBuilder();
			Document dom = dob.parse(getAssets().open("country.xml"));
			// Each data element must contain country, code, fullname and ncode children with text;
			// if one is missing, the dereference throws, the catch-all ends the loop, and the rows
			// added so far stay.
			NodeList nlRow = dom.getDocumentElement().getElementsByTagName("data");
			if(nlRow != null && nlRow.getLength() > 0){
				for(int i = 0 ; i < nlRow.getLength() ; i++){
					Element entry = (Element)nlRow.item(i);
					Element elCountry = (Element)entry.getElementsByTagName("country").item(0);
					Element elCode = (Element)entry.getElementsByTagName("code").item(0);
					Element elFullname = (Element)entry.getElementsByTagName("fullname").item(0);
					Element elNCode = (Element)entry.getElementsByTagName("ncode").item(0);
					Country row = new Country();
					row.country = elCountry.getFirstChild().getNodeValue();
					row.code = elCode.getFirstChild().getNodeValue();
					row.fullname = elFullname.getFirstChild().getNodeValue();
					row.ncode = elNCode.getFirstChild().getNodeValue();
					m_alCountry.add(row);
				}
			}
		} catch(SAXException e) {
		} catch(IOException e){
	  } catch(Exception e){
	  }
		// Runs whether or not parsing succeeded, so the spinner shows whatever rows were added,
		// possibly none.
		m_adapter.notifyDataSetChanged();
	}
	
	private void showDialog(String strMessage) {
		new AlertDialog.Builder(this).setTitle(R.string.title_alert)
		.setMessage(strMessage).setCancelable(false)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	    }
		}).show();
	}
}
