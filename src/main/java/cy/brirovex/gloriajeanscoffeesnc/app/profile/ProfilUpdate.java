/*
 * Lets the user edit their profile (name, surname, e-mail, city, birth date and an optional new
 * photo) and send the changes to the server. onCreate sizes the layout rows as fractions of the
 * screen height, fills the fields from APP.main_user and wires the pickers. The save button copies
 * the form into the user_* fields, checks them, and starts a background task. When a new photo was
 * cropped, Connection2 uploads it first and then starts Connection; otherwise Connection alone
 * posts the text fields. Both tasks write their results into shared fields that onPostExecute
 * reads, and net_error shows the outcome in an animated banner.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.USER;
import cy.brirovex.gloriajeanscoffeesnc.app.Main;
import cy.brirovex.gloriajeanscoffeesnc.app.PasswordChange;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import siclo.com.ezphotopicker.api.EZPhotoPick;
import siclo.com.ezphotopicker.api.EZPhotoPickStorage;
import siclo.com.ezphotopicker.api.models.EZPhotoPickConfig;
import siclo.com.ezphotopicker.api.models.PhotoSource;

import tr.brirovex.extras.GPSTracker;
import tr.brirovex.extras.MultipartRequest;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TouchImageView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;
import tr.brirovex.views.MyCropImageDialog;

public class ProfilUpdate extends Activity {
    EditText et_name,et_surname,et_mail;
    GPSTracker gps;
	private Activity m_activity;
	LinearLayout top_left,top_right;
	MyTextView tv_city,tv_birth,tv_phone,tv_login;
	RelativeLayout lay2;
	LinearLayout lay4,lay_status;
	LinearLayout lay3,lay5,lay6,lay7,lay8,lay9,lay10,lay11,lay12,lay13,lay14,lay15,lay16;
	/**
	 * Row heights in pixels, each a fixed fraction of 97% of the screen height, computed once in
	 * onCreate before setContentView.
	 */
	private int height,height1,height2,height3,height4,height5,height6,height7,height8,height9,height10,height11,height12,height13,height14,height15,height16;
	private TransparentProgressDialog pd;
	private TextView tv_baslik;
	private TextView tv_status_baslik;
	private TextView tv_status_message;
	/**
	 * Decoded part1, part2 and part3 of the image-upload reply, written on the background thread
	 * and read in Connection2.onPostExecute.
	 */
	public String addpart1,addpart2,addpart3;
	
	/**
	 * Device position from GPSTracker; both stay 0.0 when no location is available.
	 */
	double lat=0.0,lon=0.0;
	/**
	 * Per-field validation flags. checkValidation only ever sets them to true, so the save handler
	 * clears them before each check. show_status tracks whether the status banner is currently
	 * shown.
	 */
	boolean checkName=false,checkSurname=false,checkCity=false,checkMail=false,checkBirth=false,show_status=false;
	/**
	 * Administrative area and sub-area from reverse geocoding the GPS fix; each stays empty when
	 * no address or no value is found.
	 */
	private String city = "",sub_city="";
    private String baslik;
    /**
     * Form values captured on the UI thread when save is tapped and read by the background tasks.
     * user_birth is kept in the server format yyyy-MM-dd once the date picker sets it.
     */
    protected String user_mail="",user_name="",user_surname="",user_city="",user_birth="";
    /**
     * Format used for the birth date sent to the server, for example 1990-03-15.
     */
    SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd");
	EZPhotoPickStorage ezPhotoPickStorage;
	SimpleDraweeView img;
    /**
     * Name, path and crop-output URI of the chosen photo, filled only when the crop dialog returns
     * an output. is_new_image makes the next save upload the photo through Connection2 first.
     */
    String new_image_name="",new_image_path="";
    Uri new_image_uri;
    boolean is_new_image=false;
    /**
     * Format used to show a picked birth date in tv_birth, for example 15-03-1990; the server gets
     * the same date through mFormatter.
     */
    SimpleDateFormat picker_formatter = new SimpleDateFormat("dd-MM-yyyy");
    protected lazy_city adapter_filtre_city;
    /**
     * Decoded part1 (status) and part2 (message) of the profile-update reply, set in
     * Connection.doInBackground and used by onPostExecute.
     */
    public String sendPart1,sendPart2;
	
    /**
     * Hides any status banner still showing when the activity comes back to the front, for example
     * after returning from PasswordChange.
     */
    @Override
	protected void onResume() {
		super.onResume();
		if(lay_status != null){
			show_status=false;
			lay_status.setVisibility(View.GONE);
		}
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity=this;
        Bundle extras = getIntent().getExtras();
        // The starting Intent must carry extras with a "title" string; if it has no extras at all,
        // getExtras returns null and this line throws.
        baslik=extras.getString("title");
        pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
        is_new_image=false;
	   	ezPhotoPickStorage = new EZPhotoPickStorage(m_activity);
        
        Display display = getWindowManager().getDefaultDisplay(); 
        Point size = new Point();
        display.getSize(size);
        // Base height is 97% of the display height. On a 2000 px screen that is 1940, so lay2 gets
        // 0.21*1940 = 407.4, truncated to 407 px, and lay3 gets 0.02*1940 = 38 px.
        height=(int) (size.y*0.97f);

        height1=(int) (height*0.08f);
        height2=(int) (height*0.21f);
        height3=(int) (height*0.02f);
        height4=(int) (height*0.03f);
        height5=(int) (height*0.08f);
        height6=(int) (height*0.03f);
        height7=(int) (height*0.08f);
        height8=(int) (height*0.03f);
        height9=(int) (height*0.08f);
        height10=(int) (height*0.03f);
        height11=(int) (height*0.08f);
        height12=(int) (height*0.03f);
        height13=(int) (height*0.08f);
        height14=(int) (height*0.03f);
        height15=(int) (height*0.03f);
        height16=(int) (height*0.08f);

		setContentView(R.layout.z_change_profil_info);
        lay2=(RelativeLayout)findViewById(R.id.lay2);
        lay3=(LinearLayout)findViewById(R.id.lay3);
        lay4=(LinearLayout)findViewById(R.id.lay4);
        lay5=(LinearLayout)findViewById(R.id.lay5);
        lay6=(LinearLayout)findViewById(R.id.lay6);
        lay7=(LinearLayout)findViewById(R.id.lay7);
        lay8=(LinearLayout)findViewById(R.id.lay8);
        lay9=(LinearLayout)findViewById(R.id.lay9);
        lay10=(LinearLayout)findViewById(R.id.lay10);
        lay11=(LinearLayout)findViewById(R.id.lay11);
        lay12=(LinearLayout)findViewById(R.id.lay12);
        lay13=(LinearLayout)findViewById(R.id.lay13);
        lay14=(LinearLayout)findViewById(R.id.lay14);
        lay15=(LinearLayout)findViewById(R.id.lay15);
        lay16=(LinearLayout)findViewById(R.id.lay16);

        // Each row is given a fixed pixel height instead of the one in the XML, so the form keeps
        // the same proportions on every screen height.
        LinearLayout.LayoutParams parms2=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,height2);
        lay2.setLayoutParams(parms2);
        LinearLayout.LayoutParams parms3=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,height3);
        lay3.setLayoutParams(parms3);
        LinearLayout.LayoutParams parms4=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,height4);
        lay4.setLayoutParams(parms4);
        LinearLayout.LayoutParams parms5=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,height5);
        lay5.setLayoutParams(parms5);
        LinearLayout.LayoutParams parms6=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,height6);
        lay6.setLayoutParams(parms6);
        LinearLayout.LayoutParams parms7=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,height7);
        lay7.setLayoutParams(parms7);
        LinearLayout.LayoutParams parms8=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,height8);
        lay8.setLayoutParams(parms8);
        LinearLayout.LayoutParams parms9=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,height9);
        lay9.setLayoutParams(parms9);
        LinearLayout.LayoutParams parms10=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,height10);
        lay10.setLayoutParams(parms10);
        LinearLayout.LayoutParams parms11=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,height11);
        lay11.setLayoutParams(parms11);
        LinearLayout.LayoutParams parms12=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,height12);
        lay12.setLayoutParams(parms12);
        LinearLayout.LayoutParams parms13=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,height13);
        lay13.setLayoutParams(parms13);
        LinearLayout.LayoutParams parms14=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,height14);
        lay14.setLayoutParams(parms14);
        LinearLayout.LayoutParams parms15=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,height15);
        lay15.setLayoutParams(parms15);
        LinearLayout.LayoutParams parms16=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,height16);
        lay16.setLayoutParams(parms16);
        
        tv_baslik=(TextView)findViewById(R.id.tv_baslik);
        tv_baslik.setText(baslik);
        tv_status_baslik=(TextView)findViewById(R.id.tv_status_baslik);
        tv_status_message=(TextView)findViewById(R.id.tv_status_message);
        lay_status=(LinearLayout) findViewById(R.id.lay_status);
        img_status=(ImageView) findViewById(R.id.img_status);

        top_left=(LinearLayout) findViewById(R.id.top_left);
		top_left.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
        });

        top_right=(LinearLayout) findViewById(R.id.top_right);
		top_right.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The flags are reset first because checkValidation never sets them back to false.
				// Without this, a field that was filled on an earlier attempt would still count as
				// filled.
				checkName=false;checkSurname=false;checkBirth=false;checkMail=false;checkCity=false;
				user_mail=et_mail.getText().toString();
				user_name=et_name.getText().toString();
				user_surname=et_surname.getText().toString();
				user_city=tv_city.getText().toString();
				// If the picker was never used, user_birth takes the text already in tv_birth,
				// which is the stored birth string shown unchanged. Once a date is picked, the
				// yyyy-MM-dd value from the picker is kept.
				if(user_birth.length()==0)user_birth=tv_birth.getText().toString();
				if(checkValidation()){
					// Accepts one or more letters from any script or whitespace characters. For
					// example, "Ayşe Nur" passes, while "Ann-Marie" or "John2" fail.
					Pattern mypattern = Pattern.compile("[\\p{L}\\s]+");
					if(mypattern.matcher(user_name).matches()){
						if(mypattern.matcher(user_surname).matches()){
				    		pd.show();
							// With a new photo, the upload runs first and its success starts
							// Connection. In both paths the progress dialog stays up until a
							// task's onPostExecute dismisses it. The "IMAGE_IDS" argument is not
							// read by either task.
							if(is_new_image)	new Connection2().execute("IMAGE_IDS");
							else new Connection().execute("IMAGE_IDS");
						}else{net_error(2,getString(R.string.s_soyad_hata));}
					}else{net_error(2,getString(R.string.s_ad_hata));}
				}else{net_error(2,getString(R.string.s_form_hata));}
			}
        });

        tv_login=(MyTextView) findViewById(R.id.tv_login);
        tv_login.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(m_activity,PasswordChange.class));
			}
		});
        
        img=(SimpleDraweeView) findViewById(R.id.img);
        img.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				zoom();
			}
        });
        // The header avatar starts from the stored user image; a cropped photo replaces it locally
        // in onActivityResult before any upload.
        img.setImageURI(APP.main_user.image);
        
        img_photo=(ImageView)findViewById(R.id.img_photo);
        img_photo.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
		        menuDialog();
			}
        });
        
        
        
        /*
         * FORM ayarları
         */
        et_mail=(EditText) findViewById(R.id.et_mail);
        et_mail.setText(APP.main_user.email);
        
        tv_birth=(MyTextView) findViewById(R.id.tv_birth);
        // When the stored birth date equals the all-zero date string, the field is shown blank, so
        // validation fails until the user picks a date.
        tv_birth.setText(APP.main_user.birth.contentEquals("0000-00-00")?"":APP.main_user.birth);
        tv_birth.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Calendar c = Calendar.getInstance();
		   		c.setTime(new Date());
		   		c.add(Calendar.YEAR, -11);
		   		// Latest selectable birth date: today minus 11 years. Opened on 10 June of year Y,
		   		// the picker stops at 10 June of Y-11.
		   		Date fiveYearsLater = c.getTime();
				new SingleDateAndTimePickerDialog.Builder(m_activity)
                .backgroundColor(Color.WHITE)
                .mainColor(m_activity.getResources().getColor(R.color.a_orange21))
                .curved()
                .maxDateRange(fiveYearsLater)
                .setDayFormatter(picker_formatter)
                .displayMinutes(false)
                .displayHours(false)
                .displayDays(false)
                .displayMonth(true)
                .displayYears(true)
                .displayDaysOfMonth(true)
				.title(m_activity.getString(R.string.s_dogum))
                .listener(new SingleDateAndTimePickerDialog.Listener() {
                    @Override
                    public void onDateSelected(Date date) {
                    	// The picked date is stored in two formats: dd-MM-yyyy for display and
                    	// yyyy-MM-dd in user_birth for the server.
                    	tv_birth.setText(picker_formatter.format(date));
                    	user_birth=mFormatter.format(date);
                    }
                }).display();
			}
        });

        tv_phone=(MyTextView)findViewById(R.id.tv_phone);
        tv_phone.setText(APP.main_user.mobile);

        tv_city=(MyTextView)findViewById(R.id.tv_city);
        final List<String> list = new ArrayList<String>(Arrays.asList(Main.part_cities));
        // The stored city is shown only if it appears in Main.part_cities; otherwise the field is
        // blank, and save is refused until a city is chosen from the list.
        tv_city.setText(list.contains(APP.main_user.city)?APP.main_user.city:"");
        tv_city.setOnClickListener(new OnClickListener(){
	        @Override
	        public void onClick(View v){
	        	final ListPopupWindow popup = new ListPopupWindow(m_activity);
	        	popup.setAnchorView(tv_city);
	        	popup.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	        	popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
	        	popup.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        		@Override
					public void onItemClick(AdapterView<?> parent, View arg1, int position, long id){
	        			// The popup position indexes Main.part_cities directly, because lazy_city
	        			// lists that same array in order.
	        			user_city = Main.part_cities[position];
	        			tv_city.setText(user_city);
		        		popup.dismiss();
	        		}
	        	});
	        	adapter_filtre_city = new lazy_city();
	        	popup.setAdapter(adapter_filtre_city);
		        popup.show();
	        }
		});
        
        et_name=(EditText)findViewById(R.id.et_name);
        et_name.setText(APP.main_user.name);
        
        et_surname=(EditText)findViewById(R.id.et_surname);
        et_surname.setText(APP.main_user.surname);
        
        // Reverse geocoding runs synchronously on the UI thread during onCreate, and only the
        // first address is used. A geocoder IOException is printed and leaves city and sub_city
        // empty.
        gps = new GPSTracker(m_activity);
        if(gps.canGetLocation()){
            lat = gps.getLatitude();
            lon = gps.getLongitude();
            final Geocoder geocoder = new Geocoder(m_activity, Locale.getDefault());
	        List<Address> addresses;
			try {
				addresses = geocoder.getFromLocation(lat, lon, 1);
				if(addresses.size() > 0){
					city = ((addresses.get(0).getAdminArea()==null)?"":addresses.get(0).getAdminArea());
					sub_city = ((addresses.get(0).getSubAdminArea()==null)?"":addresses.get(0).getSubAdminArea());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }    
    /**
     * Opens a full-screen dialog with a zoomable copy of the profile photo, loaded asynchronously
     * by Ion from APP.main_user.getImage(). If the load yields no bitmap, the placeholder image is
     * shown. The close button, the back key and a touch outside all dismiss it.
     */
    private void zoom() {
		final Dialog code_dialog = new Dialog(m_activity,android.R.style.Theme_Black_NoTitleBar);
		code_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		code_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		code_dialog.setContentView(R.layout.z_activity_single_touchimageview2);
		code_dialog.setCancelable(true);
		code_dialog.setCanceledOnTouchOutside(true);
		final TouchImageView image = (TouchImageView)code_dialog.findViewById(R.id.img);
		Ion.with(m_activity).load(APP.main_user.getImage()).withBitmap().asBitmap().setCallback(new FutureCallback<Bitmap>() {
			@Override
			public void onCompleted(Exception e, Bitmap result) {
				if(result != null)image.setImageBitmap(result);
				else image.setImageResource(R.mipmap.ic_placeholder_profile);
			}
		});
		MyTextView name = (MyTextView)code_dialog.findViewById(R.id.name);
		LinearLayout lyt_close = (LinearLayout)code_dialog.findViewById(R.id.lyt_close);
		lyt_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				code_dialog.dismiss();
			}
		});
		name.setText(APP.main_user.name+" "+APP.main_user.surname);
		image.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
			@Override
			public void onMove() {
				image.getScrollPosition();
				image.getZoomedRect();
				image.getCurrentZoom();
				image.isZoomed();
			}
		});
		code_dialog.show();
	}
    /**
     * Returns true only when name, surname and e-mail are non-empty and both city and birth text
     * are non-blank. It checks the widgets' text, not the user_* copies, and only ever raises the
     * check flags.
     */
    public boolean checkValidation(){
    	if(et_name.getText().toString().length()>0)checkName=true;
    	if(et_surname.getText().toString().length()>0)checkSurname=true;
    	if(et_mail.getText().toString().length()>0)checkMail=true;
    	if(!tv_city.getText().toString().contentEquals(""))checkCity=true;
    	if(!tv_birth.getText().toString().contentEquals(""))checkBirth=true;
    	if(checkBirth && checkName && checkSurname && checkCity && checkMail)return true;
    	else return false;
    }
    /*
     * Network connection
     */
    private class Connection extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			HttpURLConnection conn1 = null;
			try {
	        	// A GET to APP.online is a reachability check. The update is sent only when the
	        	// whole body, with its lines joined without separators, is exactly "ONLINE"; any
	        	// other reply falls through to "false".
	        	URL url1 = new URL(APP.online);
	            conn1 = (HttpURLConnection)url1.openConnection();
	            conn1.setReadTimeout(10000);
	            conn1.setConnectTimeout(15000);
	            conn1.setRequestMethod("GET");
	            conn1.setDoInput(true);
	            conn1.connect();
	            InputStream is1 = conn1.getInputStream();
	            BufferedReader reader1 = new BufferedReader(new InputStreamReader(is1, "UTF-8"));
	            String result2 = "";
				String line2="";
				while((line2 = reader1.readLine()) != null)result2 += line2;
				reader1.close();
				if(result2.contentEquals("ONLINE")){
					XMLParser parser = new XMLParser();
					 String xml = null;
					 Document doc = null;
					 NodeList nl = null;
					 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();  
					 // All nine parameters are base64-encoded. Mobile and id come from the stored
					 // user because this screen does not edit them.
					 nameValuePairs.add(new BasicNameValuePair("param1",APP.base64Encode(APP.main_user.id)));
					 nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(user_name)));
					 nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(user_surname)));
					 nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(user_mail)));
					 nameValuePairs.add(new BasicNameValuePair("param5", APP.base64Encode(APP.main_user.mobile)));
					 nameValuePairs.add(new BasicNameValuePair("param6", APP.base64Encode(user_city)));
					 nameValuePairs.add(new BasicNameValuePair("param7", APP.base64Encode(user_birth)));
					 nameValuePairs.add(new BasicNameValuePair("param8",APP.base64Encode(APP.language_id)));
					 nameValuePairs.add(new BasicNameValuePair("param9",APP.base64Encode("A")));
					 xml = APP.post2(nameValuePairs,APP.path+"/account_panel/send_change_account_setting_request.php");
					 if(xml != null){
						 if(!xml.contentEquals("fail")){
							// Drops everything up to and including the first '>' before parsing.
							// For a reply starting with an XML declaration, that removes the
							// declaration so only the element content reaches the parser.
							int start = xml.indexOf(">");
							xml = xml.substring(start+1);
							doc = parser.getDomElement(xml);
							nl = doc.getElementsByTagName("row");
							// When several row elements come back, each overwrites sendPart1 and
							// sendPart2, so the last row decides the result.
							for(int i = 0; i < nl.getLength(); i++){
							    Element e = (Element) nl.item(i);
							    sendPart1 = APP.base64Decode(parser.getValue(e, "part1"));
							    sendPart2 = APP.base64Decode(parser.getValue(e, "part2"));
							  }
							if(sendPart1.contentEquals("OK")){
								// A new USER replaces APP.main_user, keeping id, image, mobile and
								// pass from the old one. It is then saved as JSON under the "USER"
								// preference key, so the change survives a restart.
								USER user = APP.main_user=new USER(APP.main_user.id, user_name, user_surname, user_mail, APP.main_user.image, APP.main_user.mobile, user_city, user_birth, APP.main_user.pass);
								String json = new Gson().toJson(user);
								APP.e.putString("USER", json);
								APP.e.commit();
								return "true";
							}else return "error";
						 }
					 }
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(conn1 != null)conn1.disconnect();
			}
			return "false";
		}
		@Override
		protected void onPostExecute(String result){
			// Maps the task result onto the banner: type 0 on success, type 2 with the server's
			// message on refusal, and type 1 with the retry text otherwise.
			if(pd != null)pd.dismiss();
			if(result.contentEquals("true")){
				net_error(0, sendPart2);
			}else if(result.contentEquals("error")){
				net_error(2, sendPart2);
			}else
				net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
		}
    }
    /*
     * RESULT
     */
    ImageView img_status;
    /**
     * Shows the status banner: type 0 is success, 1 is error and any other value is a warning,
     * each with its own icon, colour and title. A tap or the 3-second timer closes the activity on
     * success and only hides the banner otherwise. Each call posts its own timer, so back-to-back
     * calls each fire once.
     */
    public void net_error(final int type,String data){
        if(type == 0){
           img_status.setImageResource(R.drawable.s_success);
        	lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
        	tv_status_baslik.setText(getString(R.string.s_basarili));
        }else if(type==1){
           img_status.setImageResource(R.drawable.s_error);
           lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
           tv_status_baslik.setText(getString(R.string.s_hata));
        }else{ 
           img_status.setImageResource(R.drawable.s_warning);
           lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
           tv_status_baslik.setText(getString(R.string.s_uyari));
        }
        lay_status.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                if(type != 0)hideSetting();
                else finish();
            }
        });
        tv_status_message.setText(data);
        showSetting();
        new Handler().postDelayed(new Runnable(){
          public void run(){
             if(type != 0)hideSetting();
            else finish();
          }
        }, 3000);
     }
    /**
     * Plays the closing animation only while the banner is marked as shown, so a tap and the timer
     * both reaching here hide it only once. Clicks are disabled during the animation and restored
     * when it ends, together with GONE visibility.
     */
    protected void hideSetting(){
  	  if(show_status){
  			Animation fadeOut = AnimationUtils.loadAnimation(this,R.anim.grow_from_top);
  			fadeOut.setAnimationListener(new AnimationListener(){
  				@Override
  				public void onAnimationStart(Animation arg0) {
  					lay_status.setEnabled(false);
  					lay_status.setClickable(false);
  				}
  				@Override
  				public void onAnimationRepeat(Animation arg0) {}
  				@Override
  				public void onAnimationEnd(Animation arg0) {
  					show_status=false;
  					lay_status.setVisibility(View.GONE);
  					lay_status.setEnabled(true);
  					lay_status.setClickable(true);
  				}
  			});
  			lay_status.startAnimation(fadeOut);
  		}
    }
    /**
     * Makes the banner visible and marks it shown as the animation starts, but keeps it
     * unclickable until the animation ends, so a tap during the slide-in is ignored.
     */
    protected void showSetting(){
        Animation fadeIn = AnimationUtils.loadAnimation(this,R.anim.grow_from_bottom);
        fadeIn.setAnimationListener(new AnimationListener(){
        	@Override
        	public void onAnimationEnd(Animation arg0) {
        		lay_status.setEnabled(true);
  				lay_status.setClickable(true);
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationStart(Animation arg0) {
				lay_status.setVisibility(View.VISIBLE);
				show_status=true;
				lay_status.setClickable(false);
  				lay_status.setEnabled(false);
			}
        });
        lay_status.startAnimation(fadeIn);
    }
    /*
     * PHOTO MENU SELECTION DIALOG
     */
    ImageView img_photo;
    /**
     * Shows the photo-source menu. Each option dismisses the menu and starts the EZPhotoPick
     * activity; the chosen photo comes back through onActivityResult. Touching outside does not
     * cancel the dialog, but tapping ll_main or the close item does.
     */
    private void menuDialog() {
	    final Dialog cardDialog = new Dialog(m_activity,android.R.style.Theme_Black_NoTitleBar);
	    cardDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    cardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    cardDialog.setContentView(R.layout.z_action_curier);
	    cardDialog.setCancelable(true);
	    cardDialog.setCanceledOnTouchOutside(false);
	    LinearLayout ll_main = (LinearLayout) cardDialog.findViewById(R.id.ll_main);
	    ll_main.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            cardDialog.dismiss();
	        }
	    });
	    MyTextView close = (MyTextView) cardDialog.findViewById(R.id.op_close);
	    close.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            cardDialog.dismiss();
	        }
	    });
	    MyTextView opt1 = (MyTextView) cardDialog.findViewById(R.id.opt1);
	    opt1.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	cardDialog.dismiss();
	        	// Gallery pick: single selection, stored under APP.file_prefix, with a 200-size
	        	// thumbnail exported and the main image exported at size 1000.
	        	EZPhotoPickConfig config = new EZPhotoPickConfig();
				config.photoSource = PhotoSource.GALLERY;
				config.needToExportThumbnail = true;
				config.isAllowMultipleSelect=false;
				config.storageDir = APP.file_prefix;
				config.exportingThumbSize = 200;
				config.exportingSize = 1000;
				EZPhotoPick.startPhotoPickActivity(m_activity, config);
	        }
	    });
	    MyTextView opt2 = (MyTextView) cardDialog.findViewById(R.id.opt2);
	    opt2.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            cardDialog.dismiss();
	        	// Camera capture: stored under APP.file_prefix, added to the device gallery and
	        	// exported at size 1000, with no thumbnail export set.
	        	EZPhotoPickConfig config = new EZPhotoPickConfig();
				config.photoSource = PhotoSource.CAMERA;
				config.storageDir = APP.file_prefix;
				config.needToAddToGallery = true;
				config.exportingSize = 1000;
				EZPhotoPick.startPhotoPickActivity(m_activity, config);
	        }
	    });
	    cardDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so the current photo choice is left unchanged.
		if(resultCode != RESULT_OK)return;
		// request codes of the photo picker
		if (requestCode == 9068 || requestCode == 9067){
			final String photoName = data.getStringExtra("PICKED_PHOTO_NAME");
			// Resolves the picked photo's stored path from the name the picker returned, then
			// passes a file URI to the crop dialog.
			String gecici = ezPhotoPickStorage.getAbsolutePathOfStoredPhoto(APP.file_prefix, photoName);
			final Uri photo = Uri.fromFile(new File(gecici));
			final MyCropImageDialog alert = new MyCropImageDialog(m_activity,photo);
			alert.setOnDismissListener(new Dialog.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Only a crop that produced an output is accepted; dismissing without cropping
					// keeps any earlier choice. The upload uses the cropped file path but the
					// originally picked file name. is_new_image stays true afterwards, so every
					// later save on this screen uploads the photo again.
					if(alert.output_uri != null){
						img.setImageURI(alert.output_uri);
						new_image_uri=alert.output_uri;
						new_image_name=photoName;
						new_image_path=alert.output_path;
						is_new_image=true;
					}
				}
			});
			alert.show();
		}
    }
    /*
     * Network connection
     */
    private class Connection2 extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			
            MultipartRequest myreq = new MultipartRequest(m_activity);
            myreq.addString("param1",APP.base64Encode(APP.main_user.id));
            myreq.addString("param2",APP.base64Encode("A"));
            myreq.addString("param3",APP.base64Encode(APP.language_id));
      		myreq.addFile("file", new_image_path,new_image_name);
      		String result = myreq.execute(APP.path+"/account_panel/add_profile_image.php");
      		if(result != null){
      			if(!result.contentEquals("fail")){
	      			try{
	                    DocumentBuilder docb = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	                    // Unlike Connection, the reply is parsed whole with a DOM builder, without
	                    // stripping anything before the first '>'.
	                    Document doc = docb.parse(new ByteArrayInputStream(result.getBytes()));
		                NodeList ListSmsHeader = doc.getElementsByTagName("row");
		                for(int i=0;i<ListSmsHeader.getLength();i++){
		                	// The parts are looked up through APP.getElement on the whole document
		                	// rather than on the current row. They are set once per row, and
		                	// nothing is set when there is no row.
		                	addpart1 = APP.base64Decode(APP.getElement(doc,"part1"));
		                	addpart2 = APP.base64Decode(APP.getElement(doc,"part2"));
		                	addpart3 = APP.base64Decode(APP.getElement(doc,"part3"));
		                }
		                if(addpart1.contentEquals("OK")){
		                	USER user = APP.main_user;
		                	// The current user object is changed in place: only its image becomes
		                	// the server-returned part3. It is then saved as JSON under "USER",
		                	// the same key Connection uses.
		                	user.setImage(addpart3);
		                	APP.main_user=user;
							String json = new Gson().toJson(user);
		                	APP.e.putString("USER", json);
		        			APP.e.commit();
		        			return "true";
		                }else return "error";
	      			}catch (Exception e) {
	      				e.printStackTrace();
	      			}
      			}
      		}
			return "false";
		}
		@Override
		protected void onPostExecute(String result){
			// On a successful upload, the text update starts next and the progress dialog stays
			// open until it finishes. Failures close the dialog and report through
			// APP.show_status, not through this screen's banner.
			if(result.contentEquals("true"))new Connection().execute();
			else if(result.contentEquals("error")){
				if(pd != null)pd.dismiss();
				APP.show_status(m_activity, 2,addpart2);
			}else{
				if(pd != null)pd.dismiss();
				APP.show_status(m_activity, 1,getResources().getString(R.string.s_tekrar_deneyiniz));
			}
		}
    }
    /**
     * Adapter for the city popup, backed directly by the Main.part_cities array. Item ids are
     * array positions, which lets the popup's click handler index the array by position.
     */
    public class lazy_city extends BaseAdapter {
		private LayoutInflater inflater=null;
		public lazy_city(){
			inflater = LayoutInflater.from(m_activity);
		}
		public int getCount(){
            return Main.part_cities.length;
        }
        public Object getItem(int position) {
            return Main.part_cities[position];
        }
        public long getItemId(int position) {
            return position;
        }
        public class ViewHolder{
        	MyTextView title;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
			View vi=convertView;
            // Inflates a row only when no recycled view is given, and caches its title view in a
            // ViewHolder tag so later binds skip findViewById.
            if(convertView==null){

                vi = inflater.inflate(R.layout.z_friend_filter_row2, null);
                holder=new ViewHolder();
                holder.title=(MyTextView)vi.findViewById(R.id.title);
                vi.setTag(holder);
            }
            else
                holder=(ViewHolder)vi.getTag();
            holder.title.setText(Main.part_cities[position]);
            return vi;
        }
	}
}
